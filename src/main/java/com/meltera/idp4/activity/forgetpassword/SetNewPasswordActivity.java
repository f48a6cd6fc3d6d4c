/*
 * Lets a user set a password in one of two modes, chosen by the "from" extra. Forgot-password mode
 * posts the new password together with the username, device and verification-code identifiers.
 * Modify mode ("needModifyPwd") shows an old-password field and posts encrypted old, new and
 * repeat values with a bearer token. onCreate reads the intent extras, resolves a SIM subscriber
 * id with a fallback, wires the views and then picks the mode, and onResume fetches the company
 * password policy to show as a hint. Both requests run on OkHttp threads and return to the UI
 * thread to hide the loading stub and show a toast. On code "0" they may clear lock and
 * certificate state and start an automatic login through LoginFragmentTwo.instance, and a
 * CloseEvent of 4 or 5 finishes the screen.
 */
package com.meltera.idp4.activity.forgetpassword;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.meltera.idp4.R;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.db.UserLoginAndLockManager;
import com.meltera.idp4.domain.AccountAndPTwelve;
import com.meltera.idp4.domain.IDPUser;
import com.meltera.idp4.domain.ModifyBean;
import com.meltera.idp4.domain.SubmitNewPswBean;
import com.meltera.idp4.domain.UserState;
import com.meltera.idp4.fragments.LoginFragmentTwo;
import com.meltera.idp4.net.response.BaseResponse;
import com.meltera.idp4.net.response.CompanyBaseInfoBean;
import com.meltera.idp4.net.response.LoginResponse;
import com.meltera.idp4.utils.JzytJin;
import com.meltera.idp4.view.MyNormalActionBar;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.regex.Pattern;

import unnamed.AuthInterceptor;
import unnamed.CertStatusStore;
import unnamed.CipherUtils;
import unnamed.CompanyConfig;
import unnamed.DeviceIdUtils;
import unnamed.AccountUtil;
import unnamed.ErrorReporter;
import org.greenrobot.eventbus.EventBus;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.Request;
import unnamed.LogUtils;
import okhttp3.MediaType;
import unnamed.ProgressDialogUtils;
import okhttp3.RequestBody;
import unnamed.AppInfoUtil;
import unnamed.ToastUtils;
import unnamed.ApiConfig;
import unnamed.CloseEvent;
import org.greenrobot.eventbus.Subscribe;
import unnamed.CompanyBaseInfoTask;
import unnamed.CompanyBaseInfoCallback;


public class SetNewPasswordActivity extends AppCompatActivity implements View.OnClickListener {
    @Bind(R.id.my_top_bar)
    MyNormalActionBar mTopBar;
    @Bind(R.id.et_psw)
    EditText etPsw;
    @Bind(R.id.et_psw_again)
    EditText etPswAgain;
    @Bind(R.id.btn_sure_psw)
    Button btnSurePsw;
    /**
     * Made visible while a request is running; the first setVisibility(VISIBLE) on a ViewStub
     * inflates its layout, and later calls toggle the inflated view.
     */
    @Bind(R.id.vs_loading)
    ViewStub vsLoading;

    /**
     * SIM subscriber id, or the DeviceIdUtils fallback when the telephony lookup throws or returns
     * empty; sent only in the forgot-password request.
     */
    private String subscriberId;
    /**
     * Verification-code identifier passed in by the previous screen and forwarded unchanged to the
     * forgot-password endpoint.
     */
    private String codeUuid;
    /**
     * Name of the screen that started the flow; after success it decides whether lock and
     * certificate data are reset, and it is handed back to VerifyAccountActivity on back
     * navigation.
     */
    private String fromActivity;
    private TelephonyManager telephonyManager;
    private UserLoginAndLockManager userLoginAndLockManager;
    private String userName;
    /**
     * Raw "from" extra; only the exact value "needModifyPwd" selects modify mode, while null or
     * any other value keeps forgot-password mode.
     */
    private String fromPage;
    /**
     * Set in handleIntent from fromPage; true shows the old-password field, makes it mandatory in
     * onClick, routes submit to resetPassword and stops onBackPressed from reopening
     * VerifyAccountActivity.
     */
    private boolean needModifyPwd;
    @Bind(R.id.et_oldpwd)
    EditText etOldPwd;
    /**
     * Login result handed over in modify mode; read only on the USER_SMS path after a successful
     * change, to complete the login with its secret, user info and token.
     */
    private LoginResponse loginResponse;
    /**
     * Shows the password policy hint built in onResume from the company info response.
     */
    @Bind(R.id.tv_psw_verify)
    TextView tvPswVerify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_new_password);
        MelteRaApplication.getInstance().addActivity(this);
        ButterKnife.bind(this);
        // Registration lets onEvent receive CloseEvent posts while this screen lives; the guard
        // keeps a second registration of the same object from happening.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Local store used after a successful change to write the gesture value, the user state
        // and an emptied certificate record.
        userLoginAndLockManager = new UserLoginAndLockManager(this);
        Intent intent = getIntent();
        userName = intent.getStringExtra("username");
        codeUuid = intent.getStringExtra("codeUuid");
        fromActivity = intent.getStringExtra("fromActivity");
        fromPage = intent.getStringExtra("from");
        // Used only by resetPassword, where it becomes the bearer Authorization header.
        accessToken = intent.getStringExtra("accessToken");
        telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // getSubscriberId can throw, for example a SecurityException when phone-state
            // permission is missing; the exception is reported and the fallback below takes over.
            subscriberId = telephonyManager.getSubscriberId();
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        // Example: on a device without a SIM, or after the call above threw and left subscriberId
        // null, the fallback id is used instead.
        if (TextUtils.isEmpty(subscriberId)) {
            subscriberId = DeviceIdUtils.getFallbackId();
        }
        // Both calls use the bound view fields, so they must come after ButterKnife.bind;
        // handleIntent then decides whether etOldPwd is shown.
        initViews();
        handleIntent(intent);
    }

    private void handleIntent(Intent data) {
        // In modify mode the serialized LoginResponse extra is kept for the USER_SMS login path;
        // in forgot-password mode loginResponse stays null and the old-password field is removed
        // from layout with GONE.
        if (fromPage!=null&&fromPage.equals("needModifyPwd")) {
            loginResponse = (LoginResponse) data.getSerializableExtra("loginResponse");
            needModifyPwd = true;
            etOldPwd.setVisibility(View.VISIBLE);
        } else {
            needModifyPwd = false;
            etOldPwd.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        mTopBar.setVisibility(View.VISIBLE);
        mTopBar.setCenterStr(getString(R.string.set_new_passwrod));
        mTopBar.setLeftRes(R.drawable.ba_back);
        mTopBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is set on the whole bar and filters by the clicked view's id, so
                // only the two left-side ids react.
                switch (v.getId()) {
                    case R.id.btn_actionbar_left:
                    case R.id.ll_actionbar_left:
                        LogUtils.logInfo("SetNewPasswordActivity", "TAG-->btn_actionbar_left");
                        // In forgot-password mode, back returns to VerifyAccountActivity with the
                        // same fromActivity; in modify mode the screen simply finishes.
                        if ((fromPage==null)||!fromPage.equals("needModifyPwd")) {
                            Intent intent = new Intent(SetNewPasswordActivity.this, VerifyAccountActivity.class);
                            intent.putExtra("fromActivity", fromActivity);
                            startActivity(intent);
                        }
                        finish();
                        break;
                }
            }
        });
        btnSurePsw.setOnClickListener(this);
        // Starts disabled so the button only becomes clickable once both watchers have seen text
        // in both fields.
        setSubmitEnabled(false);
        // Both watchers recompute the button in onTextChanged and afterTextChanged, so any edit,
        // including clearing a field, updates its state at once.
        etPsw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButtonState();
            }
        });
        etPswAgain.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButtonState();
            }
        });
    }

    /**
     * Only emptiness is tested here, so "a" and "b" already enable the button; matching is checked
     * in onClick. Whitespace-only input also enables it, and onClick then rejects it because it
     * trims etPsw.
     */
    private void updateSubmitButtonState() {
        // 判断按钮是否可用
        if (TextUtils.isEmpty(etPsw.getText().toString()) || TextUtils.isEmpty(etPswAgain.getText().toString())) {
            setSubmitEnabled(false);
        } else {
            setSubmitEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // The policy hint is refreshed on every resume; onFailure and onError leave the current
        // hint text as it is.
        new CompanyBaseInfoTask(this,new CompanyBaseInfoCallback() {
            @Override
            public void onFailure() {

            }

            @Override
            public void onError(int code) {

            }

            @Override
            public void onSuccess(String json) {
                // Example: a policy bean with passwordLength 8 gives a hint ending in ",至少8位。",
                // preceded by its policy type text.
                CompanyBaseInfoBean bean = new Gson().fromJson(json, CompanyBaseInfoBean.class);
                if (bean!=null){
                    tvPswVerify.setText("注意："+bean.getPwdPolicyType()+",至少"+bean.getPasswordLength()+"位。");
                }
            }
        }).execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 控制提交按钮是否可用
     */
    private void setSubmitEnabled(boolean enabled) {
        // The state is shown only through setClickable and the two background drawables;
        // setEnabled is not used.
        if (!enabled) {
            // 不可用
            btnSurePsw.setClickable(false);
            btnSurePsw.setBackgroundResource(R.drawable.btn_verify_code_less);
        } else {
            //可用
            btnSurePsw.setClickable(true);
            btnSurePsw.setBackgroundResource(R.drawable.btn_verify_code);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Checks run in this order: old password in modify mode, repeat field non-empty, trimmed
        // new password non-empty, then the trimmed values equal. The first failure shows a toast
        // and nothing is sent.
        if (id == R.id.btn_sure_psw) {
            Pattern pattern = Pattern.compile("^(?![^A-Z]+$)(?![^a-z]+$)(?!\\D+$).{8,}$");
            String psw = etPsw.getText().toString().trim();
            String oldPsw = etOldPwd.getText().toString().trim();
            // The repeat value is tested for emptiness untrimmed but compared trimmed, so "
            // Abc12345" and "Abc12345 " count as a match.
            String againPsw = etPswAgain.getText().toString();
            //需要修改密码
            if (needModifyPwd&&TextUtils.isEmpty(oldPsw)){
                ToastUtils.show(this,"旧密码不能为空");
                return;
            }
            if (TextUtils.isEmpty(againPsw)){
                ToastUtils.show(this,"再次输入不能为空");
                return;
            }
            if (!TextUtils.isEmpty(psw)) {
                // Example: "Abcdefg1" twice goes on to a request, while "Abcdefg1" against
                // "Abcdefg2" only shows the mismatch toast.
                if (psw.equals(etPswAgain.getText().toString().trim())) {
                    // Modify mode sends old, new and repeat values; forgot-password mode passes
                    // only the repeat value, and submitNewPassword reads etPsw itself for the
                    // other field.
                    if (needModifyPwd){
                        resetPassword(oldPsw,psw,etPswAgain.getText().toString().trim());
                    }else{
                        submitNewPassword(etPswAgain.getText().toString().trim());
                    }

                } else {
                    ToastUtils.show(this, R.string.again_psw_is_inconformity);
                }
            } else {
                ToastUtils.show(this,"新密码不能为空");
            }

        }
    }

    /**
     * 提交新密码
     *
     * @param newPassword 新密码
     */
    private void submitNewPassword(final String newPassword) {
        // All three preconditions are checked before the loading stub appears, so an early return
        // leaves the screen idle with only a toast.
        if (TextUtils.isEmpty(userName)) {
            ToastUtils.show(this, R.string.phone_or_email_is_null);
            return;
        }
        // Empty here only if the fallback in onCreate also produced nothing.
        if (TextUtils.isEmpty(subscriberId)) {
            ToastUtils.show(this, R.string.no_simid);
            return;
        }
        if (TextUtils.isEmpty(DeviceIdUtils.getDeviceId())) {
            // Push is resumed before returning, and no request is queued; the user has to tap
            // again.
            JPushInterface.resumePush(MelteRaApplication.getAppContext());
            // 未获取设备id
            ToastUtils.show(MelteRaApplication.getAppContext(), R.string.no_deviceId);
            return;
        }
        // Shown here and hidden again in every callback path: failure, non-200 and 200 responses.
        vsLoading.setVisibility(View.VISIBLE);
        String url = CompanyConfig.getHttpUrl(MelteRaApplication.getAppContext()) + ApiConfig.forgetPasswordSubmitPath;
        OkHttpClient client;
        // The auth and header interceptors are added only when AppInfoUtil asks for them;
        // otherwise a plain client with default settings is created for this one call.
        if (AppInfoUtil.needsInterceptors(this)) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addInterceptor(new AuthInterceptor().create(this));
            builder.addInterceptor(new MelteRaApplication.HeaderInterceptor());
            client = builder.build();
        } else {
            client = new OkHttpClient();
        }

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        // Arguments in constructor order: username, enterprise id from the scanned data, bind
        // code, device id, the platform "ANDROID", subscriber id, code uuid, trimmed etPsw text
        // and the repeat value.
        SubmitNewPswBean submitNewPswBean = new SubmitNewPswBean(userName, AccountUtil.getScanData(MelteRaApplication.getAppContext()).enterpriseId, AccountUtil.getBindCode(MelteRaApplication.getAppContext()), DeviceIdUtils.getDeviceId(), "ANDROID", subscriberId, codeUuid, etPsw.getText().toString().trim(), newPassword);
        LogUtils.logInfo("SetNewPasswordActivity", url + "=submitNewPswBean=");
        // Gson turns the bean into JSON, which is posted with a UTF-8 JSON media type.
        RequestBody body = RequestBody.create(mediaType, new Gson().toJson(submitNewPswBean));
        Request request = new Request.Builder().url(url).post(body).build();
        // enqueue runs the call on OkHttp's dispatcher thread, so every view and toast change
        // below is posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                LogUtils.logInfo("SetNewPasswordActivity", "error-->" + e.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog is dismissed only on this failure path.
                        ProgressDialogUtils.dismiss();
                        vsLoading.setVisibility(View.GONE);
                        ToastUtils.show(MelteRaApplication.getAppContext(), R.string.net_word_error_info);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                LogUtils.logInfo("SetNewPasswordActivity", "response1.code()-->" + response.code());
                // Only HTTP 200 is parsed; any other status gets the same network-error toast as a
                // failed call.
                if (response.code() == 200) {
                    // The body is read here on the background thread, since string() does blocking
                    // I/O and can be consumed once.
                    final String result = response.body().string();
                    LogUtils.logInfo("SetNewPasswordActivity", "result-->" + result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vsLoading.setVisibility(View.GONE);
                            Gson gson = new Gson();
                            // An empty body hides the loading stub but shows no message.
                            if (TextUtils.isEmpty(result)) {
                                return;
                            }
                            BaseResponse baseResponse = gson.fromJson(result, BaseResponse.class);
                            // The code field inside the JSON decides the outcome: "0" is success,
                            // "400" and "469" show their toasts, and anything else is only logged.
                            switch (baseResponse.code) {
                                case "0":
                                    // 重置密码成功
                                    ToastUtils.show(SetNewPasswordActivity.this, R.string.set_new_psw_success);
                                    // For the five listed callers, lock and certificate state is
                                    // reset and login type 2 starts. Any other non-empty
                                    // fromActivity hits the break and no login runs. Only a null
                                    // or empty fromActivity reaches the type 1 login below.
                                    if (!TextUtils.isEmpty(fromActivity)) {

                                        if (fromActivity.equals("GestureActivity")
                                                || fromActivity.equals("UnlockByFingerPrintActivity")
                                                || fromActivity.equals("SecurityCenterActivity")
                                                || fromActivity.equals("FaceCameraActivity")       //人脸认证
                                                || fromActivity.equals("VoicePrintActivity")

                                                ) {

                                            // Writes 0 as the gesture value and a UserState of 0,
                                            // 0 and an empty string for the current IDPUser id.
                                            userLoginAndLockManager.saveFiveGesture(IDPUser.getIDPUser(SetNewPasswordActivity.this).userId, 0);

                                            // 保存用户状态
                                            UserState softLockState = new UserState(IDPUser.getIDPUser(MelteRaApplication.getAppContext()).userId, 0, 0, "");
                                            userLoginAndLockManager.saveUserState(softLockState);

                                            // 重置密码成功之后自动登录
                                            LoginFragmentTwo.instance = new LoginFragmentTwo();
                                            // A new LoginFragmentTwo replaces any existing static
                                            // instance before logging in with the new password.
                                            LoginFragmentTwo.instance.startLoginWithType(userName, newPassword, 2);
                                            // 忘记密码后清空证书数据
                                            AccountAndPTwelve accountAndPTwelve = new AccountAndPTwelve();
                                            // The record saved with empty uuid, P12 data and P12
                                            // password, plus the blanked my_cert entry, overwrites
                                            // the certificate data stored before the reset.
                                            accountAndPTwelve.setAccountUuid("");
                                            accountAndPTwelve.setP12Data("");
                                            accountAndPTwelve.setP12Pwd("");
                                            userLoginAndLockManager.saveAccountAndP12(IDPUser.getIDPUser(SetNewPasswordActivity.this).userId, accountAndPTwelve);
                                            CertStatusStore.putString(SetNewPasswordActivity.this, "my_cert", "");
                                        }
                                        break;
                                    }
                                    // Unlike the branch above, an existing instance is reused and
                                    // a new one is created only when none exists.
                                    if (LoginFragmentTwo.instance != null) {
                                        LoginFragmentTwo.instance.startLoginWithType(userName, newPassword, 1);
                                    } else {
                                        LoginFragmentTwo.instance = new LoginFragmentTwo();
                                        LoginFragmentTwo.instance.startLoginWithType(userName, newPassword, 1);
                                    }
                                    break;
                                case "400":
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.parameter_error);
                                    break;
                                case "469":
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.verify_code_failde);
                                    break;
                                default:
                                    LogUtils.logInfo("SetNewPasswordActivity", "baseResponse.errorNumber-->" + baseResponse.code);
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vsLoading.setVisibility(View.GONE);
                            ToastUtils.show(MelteRaApplication.getAppContext(), R.string.net_word_error_info);
                        }
                    });
                }
            }
        });
    }


    /**
     * 重置密码
     */
    private void resetPassword(String oldPwd, final String newPwd, String reNewPwd) {
        // Unlike submitNewPassword there are no precondition checks; the loading stub appears at
        // once and the values come straight from onClick.
        vsLoading.setVisibility(View.VISIBLE);
        OkHttpClient client;
        if (AppInfoUtil.needsInterceptors(this)) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addInterceptor(new AuthInterceptor().create(this));
            builder.addInterceptor(new MelteRaApplication.HeaderInterceptor());
            client = builder.build();
        } else {
            client = new OkHttpClient();
        }
        //加密部分
        String realOldPwd = CipherUtils.encrypt(oldPwd,new JzytJin().keyFromJNI());
        String realNewPwd = CipherUtils.encrypt(newPwd,new JzytJin().keyFromJNI());
        String realRenewPwd = CipherUtils.encrypt(reNewPwd,new JzytJin().keyFromJNI());

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        ModifyBean param = new ModifyBean();
        param.setOldPwd(realOldPwd);
        param.setNewPwd(realNewPwd);
        param.setReNewPwd(realRenewPwd);
        RequestBody body = RequestBody.create(mediaType, new Gson().toJson(param));
        String url = CompanyConfig.getHttpUrl(MelteRaApplication.getAppContext()) + ApiConfig.modifyPasswordPath;
        // The Authorization header is the accessToken extra read in onCreate, prefixed with
        // "bearer ".
        Request request = new Request.Builder().url(url).addHeader("Authorization", "bearer " + accessToken).post(body).build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, final IOException e) {
                // A failed call only hides the loading stub and shows the network toast.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        vsLoading.setVisibility(View.GONE);
                        ToastUtils.show(MelteRaApplication.getAppContext(), R.string.net_word_error_info);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.code() == 200) {
                    final String result = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vsLoading.setVisibility(View.GONE);
                            Gson gson = new Gson();
                            if (TextUtils.isEmpty(result)) {
                                return;
                            }
                            BaseResponse baseResponse = gson.fromJson(result, BaseResponse.class);
                            // "0" runs the login handling below; "400", "808", "809", "837" and
                            // "838" each show their own toast; other codes are only logged.
                            switch (baseResponse.code) {
                                case "0":
                                    ToastUtils.show(SetNewPasswordActivity.this, "重置密码成功，自动登录中");

                                    // Same caller handling as submitNewPassword: the five listed
                                    // screens get the reset and a type 2 login, and any other
                                    // non-empty name stops at the break.
                                    if (!TextUtils.isEmpty(fromActivity)) {

                                        if (fromActivity.equals("GestureActivity")
                                                || fromActivity.equals("UnlockByFingerPrintActivity")
                                                || fromActivity.equals("SecurityCenterActivity")
                                                || fromActivity.equals("FaceCameraActivity")       //人脸认证
                                                || fromActivity.equals("VoicePrintActivity")

                                                ) {

                                            userLoginAndLockManager.saveFiveGesture(IDPUser.getIDPUser(SetNewPasswordActivity.this).userId, 0);

                                            // 保存用户状态
                                            UserState softLockState = new UserState(IDPUser.getIDPUser(MelteRaApplication.getAppContext()).userId, 0, 0, "");
                                            userLoginAndLockManager.saveUserState(softLockState);

                                            // 重置密码成功之后自动登录
                                            LoginFragmentTwo.instance = new LoginFragmentTwo();
                                            LoginFragmentTwo.instance.startLoginWithType(userName, newPwd, 2);
                                            // 忘记密码后清空证书数据
                                            AccountAndPTwelve accountAndPTwelve = new AccountAndPTwelve();
                                            accountAndPTwelve.setAccountUuid("");
                                            accountAndPTwelve.setP12Data("");
                                            accountAndPTwelve.setP12Pwd("");
                                            userLoginAndLockManager.saveAccountAndP12(IDPUser.getIDPUser(SetNewPasswordActivity.this).userId, accountAndPTwelve);
                                            CertStatusStore.putString(SetNewPasswordActivity.this, "my_cert", "");
                                        }
                                        break;
                                    }
                                    // Here an existing instance is kept and one is created only
                                    // when absent.
                                    if (LoginFragmentTwo.instance == null) {
                                        LoginFragmentTwo.instance = new LoginFragmentTwo();
                                    }
                                    // With a USER_SMS login type, login type 3 starts and
                                    // onLoginSuccess then receives the secret, user info, token
                                    // and admin flag from the LoginResponse passed into this
                                    // screen; otherwise login type 1 runs with the new password.
                                    if (AccountUtil.getLoginType(MelteRaApplication.getAppContext()).equals("USER_SMS")){
                                        LoginFragmentTwo.instance.startLoginWithType(userName, newPwd, 3);
                                        LoginFragmentTwo.instance.onLoginSuccess("",loginResponse.secret,loginResponse.userInfo,loginResponse.accessTokenDto,loginResponse.isAdmin(),false);
                                    }else{
                                        LoginFragmentTwo.instance.startLoginWithType(userName, newPwd, 1);
                                    }
                                    break;
                                case "400":
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.parameter_error);
                                    break;
                                case "808":
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.old_new_difference);
                                    break;
                                case "809":
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.oldpwd_faile);
                                    break;
                                case "837":
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.old_new_not_same);
                                    break;
                                case "838":
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.old_new_not_strategy);
                                    break;
                                default:
                                    LogUtils.logInfo("SetNewPasswordActivity", "baseResponse.errorNumber-->" + baseResponse.code);
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vsLoading.setVisibility(View.GONE);
                            ToastUtils.show(MelteRaApplication.getAppContext(), R.string.net_word_error_info);
                        }
                    });
                }
            }
        });
    }

    private String accessToken;

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity. In forgot-password mode VerifyAccountActivity
        // is then reopened with the same fromActivity, as the top bar's back button does.
        super.onBackPressed();
        if (!needModifyPwd){
            Intent toVerifyAccount = new Intent(SetNewPasswordActivity.this, VerifyAccountActivity.class);
            toVerifyAccount.putExtra("fromActivity", fromActivity);
            startActivity(toVerifyAccount);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the guarded registration in onCreate, so the bus stops delivering CloseEvent to
        // a destroyed activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe
    public void onEvent(CloseEvent event) {
        // Values 4 and 5 close this screen and all other values are ignored; isFinishing keeps an
        // already-closing activity from being finished twice. With the default subscribe mode this
        // runs on the posting thread.
        switch (event.getValue()) {
            case 4:
            case 5:
                if (!isFinishing()) {
                    finish();
                }
                break;
            default:
                break;
        }
    }


}
