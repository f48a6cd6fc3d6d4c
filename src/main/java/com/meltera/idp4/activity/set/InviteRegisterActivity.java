/*
 * Registers a new user through an enterprise invitation. On creation it reads the invitation
 * values (host, enterpriseId, state, enterpriseuuid, creator) from the launching Intent and loads
 * the company's logo, name and username and password policy from that host. When the register
 * button is tapped, onClick checks the form and passes the email, username and confirmed password
 * to submitRegister. submitRegister encrypts the password and POSTs a JSON InviteRegisterBean; a
 * "0" response carries encrypted binding data that applyScanData stores before login starts. The
 * from field chooses where back navigation leads, and a CloseEvent with value 5 closes the screen.
 */
package com.meltera.idp4.activity.set;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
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
import com.meltera.idp4.activity.BindDeviceActivity;
import com.meltera.idp4.activity.login.AccountActivity;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.domain.InviteRegisterBean;
import com.meltera.idp4.domain.InviteRegisterResponse;
import com.meltera.idp4.domain.ScanData;
import com.meltera.idp4.domain.VerifyInviteQrCodeBean;
import com.meltera.idp4.fragments.LoginFragmentTwo;
import com.meltera.idp4.net.response.CompanyBaseInfoBean;
import com.meltera.idp4.utils.JzytJin;
import com.meltera.idp4.view.MyNormalActionBar;
import com.meltera.idp4.widget.CircleImageView;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AccountUtil;
import unnamed.ApiConfig;
import unnamed.AppInfoUtil;
import unnamed.AuthInterceptor;
import unnamed.CipherUtils;
import unnamed.CloseEvent;
import unnamed.CompanyConfig;
import unnamed.CompanyDecoder;
import unnamed.CompanyBaseInfoCallback;
import unnamed.CompanyBaseInfoTask;
import unnamed.DeviceIdUtils;
import unnamed.ErrorReporter;
import org.greenrobot.eventbus.EventBus;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import unnamed.LogUtils;
import okhttp3.MediaType;
import unnamed.ProgressDialogUtils;
import okhttp3.RequestBody;
import org.greenrobot.eventbus.Subscribe;
import unnamed.ToastUtils;

public class InviteRegisterActivity extends AppCompatActivity implements View.OnClickListener {
    @Bind(R.id.my_top_bar)
    MyNormalActionBar mTopBar;
    @Bind(R.id.iv_invite_register_header_company)
    CircleImageView ivHeaderCompany;
    @Bind(R.id.tv_company_full_name)
    TextView tvCompanyFullName;
    @Bind(R.id.et_input_email)
    EditText etInputEmail;
    @Bind(R.id.et_input_username)
    EditText etInputUserName;
    @Bind(R.id.et_input_psw)
    EditText etInputPsw;
    @Bind(R.id.et_input_psw_again)
    EditText etInputPswAgain;
    @Bind(R.id.btn_register)
    Button btnRegister;
    @Bind(R.id.vs_loading)
    ViewStub vsLoading;
    @Bind(R.id.tv_username_rule)
    TextView tvUsernameRule;
    @Bind(R.id.tv_psw_verify)
    TextView tvPswVerify;

    /**
     * Read from the "from" extra with 1 as the default. Any value other than 1 or 2 makes back
     * navigation only finish, without opening another screen.
     */
    private int from;//来源界面--1、绑定设备界面；2、登入界面；
    /**
     * Server address from the Intent. It is used for the company-info request and the registration
     * URL, and is saved as the app host after a "0" response.
     */
    private String host;
    private String enterpriseId;

    /**
     * state, enterpriseUuid and creator come straight from the Intent and are packed into
     * inviteQrCodeBean on each submit, together with host.
     */
    private String state;
    private String enterpriseUuid;
    private String creator;
    /**
     * Rebuilt on every submit attempt, but saved through AccountUtil.saveInviteInfo only after a
     * "0" response.
     */
    private VerifyInviteQrCodeBean inviteQrCodeBean;

    private TelephonyManager telephonyManager;
    /**
     * Sent in the registration request. It is replaced by DeviceIdUtils.getFallbackId() when the
     * telephony lookup throws or returns null or empty.
     */
    private String subscriberId;//订户id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_register);
        MelteRaApplication.getInstance().addActivity(this);
        ButterKnife.bind(this);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing extra falls back to 1, the bind-device origin.
        from = getIntent().getIntExtra("from", 1);
        host = getIntent().getStringExtra("host");
        enterpriseId = getIntent().getStringExtra("enterpriseId");
        state = getIntent().getStringExtra("state");
        enterpriseUuid = getIntent().getStringExtra("enterpriseuuid");
        creator = getIntent().getStringExtra("creator");
        setupTopBar();
        // Registers the click listener and the EventBus subscription; onDestroy undoes the
        // subscription.
        registerListeners();
        // getSubscriberId can throw, for example a SecurityException without phone-state
        // permission. The error is reported and the fallback id is used instead.
        try {
            subscriberId = telephonyManager.getSubscriberId();
        } catch (Exception e) {
            ErrorReporter.report(e);
            subscriberId = DeviceIdUtils.getFallbackId();
        }
        // Also covers a null result, for example when no SIM is present.
        if (TextUtils.isEmpty(subscriberId)) {
            subscriberId = DeviceIdUtils.getFallbackId();
        }
        loadCompanyInfo();
    }

    /**
     * 发起请求--请求公司基础信息
     */
    private void loadCompanyInfo() {
        // The loading stub is shown first. Every callback below hides it again on the UI thread
        // before it updates any view.
        vsLoading.setVisibility(View.VISIBLE);
        CompanyBaseInfoTask companyInfoRequest = new CompanyBaseInfoTask(host, enterpriseId, this, new CompanyBaseInfoCallback() {
            @Override
            public void onSuccess(String data) {
                // The JSON is parsed on the callback's thread; only the view updates are posted
                // with runOnUiThread.
                final CompanyBaseInfoBean info = new Gson().fromJson(data, CompanyBaseInfoBean.class);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        vsLoading.setVisibility(View.GONE);
                        // errorNumber 0 means success; any other value shows the server's error
                        // list as toast text.
                        if (info.getErrorNumber() == 0) {
                            // The logo URL goes through ProgressDialogUtils.formatUrl and is fitted
                            // into 200x200. The bundled logo is shown while loading and on error.
                            Picasso.with(InviteRegisterActivity.this).load(ProgressDialogUtils.formatUrl(info.getLogoUrl())).placeholder(R.drawable.logo).resize(200, 200).error(R.drawable.logo).centerInside().into(ivHeaderCompany);
                            tvCompanyFullName.setText(info.getEnterpriseName());
                            // Each policy hint replaces the layout's rule text only when the
                            // server supplies it. For example, type "letters and digits" with
                            // length 8 gives "注意：letters and digits,至少8位。".
                            if (!TextUtils.isEmpty(info.getUsernamePolicy())) {
                                tvUsernameRule.setText("注意：" + info.getUsernamePolicy());
                            }
                            if (!TextUtils.isEmpty(info.getPwdPolicyType())) {
                                tvPswVerify.setText("注意：" + info.getPwdPolicyType() + ",至少" + info.getPasswordLength() + "位。");
                            }
                        } else {
                            ToastUtils.show(MelteRaApplication.getAppContext(), info.getErrors().toString());
                        }
                    }
                });
            }

            // An error code and a failed request end the same way: the loader is hidden and a
            // generic network-error toast is shown.
            @Override
            public void onError(int code) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        vsLoading.setVisibility(View.GONE);
                        ToastUtils.show(MelteRaApplication.getAppContext(), R.string.net_word_error_info);
                    }
                });
            }

            @Override
            public void onFailure() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        vsLoading.setVisibility(View.GONE);
                        ToastUtils.show(MelteRaApplication.getAppContext(), R.string.net_word_error_info);
                    }
                });
            }
        });
        // The result arrives only through the callback above.
        companyInfoRequest.execute();
    }

    /**
     * The isRegistered check keeps EventBus from registering this activity twice; onDestroy does a
     * matching guarded unregister.
     */
    private void registerListeners() {
        btnRegister.setOnClickListener(this);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * 设置顶部导航栏
     */
    private void setupTopBar() {
        // The listener is set on mTopBar and switches on the clicked view's id. Only the left
        // button ids react, with the same navigation as onBackPressed.
        mTopBar.setVisibility(View.VISIBLE);
        mTopBar.setCenterStr(getString(R.string.register_user));
        mTopBar.setLeftRes(R.drawable.ba_back);
        mTopBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_actionbar_left:
                    case R.id.ll_actionbar_left:
                        //  点击左边的按钮--返回登入或者绑定界面
                        LogUtils.logInfo("TAG", "TAG-->btn_actionbar_left");
                        // from 1 returns to BindDeviceActivity, from 2 to AccountActivity in Login
                        // mode, and any other value only finishes.
                        if (from == 1) {
                            startActivity(new Intent(InviteRegisterActivity.this, BindDeviceActivity.class));
                        } else if (from == 2) {
                            Intent intent = new Intent(InviteRegisterActivity.this, AccountActivity.class);
                            intent.putExtra("open_type", AccountActivity.OpenType.Login);
                            startActivity(intent);
                        }
                        finish();
                        break;
                }
            }
        });
    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed() runs first, then the origin screen is started according to from.
        super.onBackPressed();
        if (from == 1) {
            //  回绑定设备界面
            startActivity(new Intent(this, BindDeviceActivity.class));
        } else if (from == 2) {
            //  回登入界面
            Intent intent = new Intent(this, AccountActivity.class);
            intent.putExtra("open_type", AccountActivity.OpenType.Login);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // MobclickAgent analytics needs onResume and onPause called in pairs, so both lifecycle
        // methods report.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded so that destroying the activity does not unregister a subscriber that was never
        // registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The checks run in a fixed order and stop at the first failure with its own toast: empty
        // email, empty username, username length, empty password, empty confirmation, mismatch,
        // email format, password strength.
        switch (v.getId()) {
            case R.id.btn_register://注册
                String email = etInputEmail.getText().toString().trim();
                String userName = etInputUserName.getText().toString().trim();
                String psw = etInputPsw.getText().toString().trim();
                String pswAgain = etInputPswAgain.getText().toString().trim();
                if (TextUtils.isEmpty(email)) {
                    ToastUtils.show(this, R.string.hint_input_email);
                    return;
                }
                if (TextUtils.isEmpty(userName)) {
                    ToastUtils.show(this, R.string.hint_input_username);
                    return;
                }
                // Length is counted after trim and must be 4 to 18 inclusive: "abc" fails and
                // "abcd" passes.
                if (userName.length() < 4 || userName.length() > 18) {
                    ToastUtils.show(this, R.string.hint_input_username_length);
                    return;
                }
                if (TextUtils.isEmpty(psw)) {
                    ToastUtils.show(this, R.string.hint_input_psw);
                    return;
                }
                if (TextUtils.isEmpty(pswAgain)) {
                    ToastUtils.show(this, R.string.hint_input_psw_again);
                    return;
                }
                if (!psw.equals(pswAgain)) {
                    ToastUtils.show(this, R.string.again_psw_is_inconformity);
                    return;
                }
                //  邮箱验证
                Pattern emailPattern = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
                Matcher emailMatcher = emailPattern.matcher(email);
                if (!emailMatcher.find()) {
                    ToastUtils.show(this, R.string.email_no_lawful);
                    return;
                }
                //  密码验证
                Pattern pswPattern = Pattern.compile("^(?![^A-Z]+$)(?![^a-z]+$)(?!\\D+$).{8,}$");
                // The lookaheads reject a password with no uppercase letter, no lowercase letter
                // or no digit, and .{8,} needs at least 8 characters. "Abcdefg1" passes;
                // "abcdefg1" fails because it has no uppercase letter.
                Matcher pswMatcher = pswPattern.matcher(psw);
                if (!pswMatcher.find()) {
                    ToastUtils.show(this, R.string.psw_no_lawful);
                    return;
                }


                LogUtils.logInfo("InviteRegisterActivity", "btn_register");
                // psw and pswAgain are equal at this point, so the confirmation value is passed
                // on.
                submitRegister(email, userName, pswAgain);
                break;
            default:
                break;
        }
    }

    /**
     * Stops with a toast when no device id exists yet. Otherwise it encrypts the password with the
     * key from jin.keyFromJNI(), builds inviteQrCodeBean, shows the loader and enqueues a JSON
     * POST to ApiConfig.submitUserInfoUrl(host). Codes 400, 422, 429 and 430 in the response each
     * show their own message.
     */
    private void submitRegister(final String email, final String userName, final String psw) {
        String deviceId = DeviceIdUtils.getDeviceId();
        // Nothing is sent without a device id. JPush is resumed and the user has to tap register
        // again.
        if (TextUtils.isEmpty(deviceId)) {
            JPushInterface.resumePush(MelteRaApplication.getAppContext());//JPush 重启推送服务
            ToastUtils.show(MelteRaApplication.getAppContext(), R.string.no_deviceId);
            return;
        }
        //密码加密
        JzytJin jin = new JzytJin();
        String keyFromJNI = jin.keyFromJNI();
        String pwdRes = CipherUtils.encrypt(psw, keyFromJNI);
        //关联的信息
        inviteQrCodeBean = new VerifyInviteQrCodeBean(state, enterpriseUuid, creator, host);

        vsLoading.setVisibility(View.VISIBLE);
        String userInfoUrl = ApiConfig.submitUserInfoUrl(host);

        OkHttpClient client;
        // When interceptors are enabled, the AuthInterceptor-created interceptor is added first
        // and the application's HeaderInterceptor second. Otherwise a plain client is used.
        if (AppInfoUtil.needsInterceptors(this)) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            AuthInterceptor interceptor = new AuthInterceptor();
            builder.addInterceptor(interceptor.create(this));
            builder.addInterceptor(new MelteRaApplication.HeaderInterceptor());
            client = builder.build();
        } else {
            client = new OkHttpClient();
        }
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        // Arguments follow the InviteRegisterBean constructor order. The platform is fixed to
        // "ANDROID", and the last argument is an empty string.
        InviteRegisterBean inviteRegisterBean = new InviteRegisterBean(inviteQrCodeBean.getCreator(), inviteQrCodeBean.getEnterpriseUuid(), inviteQrCodeBean.getState(),
                "ANDROID", DeviceIdUtils.getDeviceId(), subscriberId, email, userName, pwdRes, "");

        LogUtils.logInfo("InviteRegisterActivity", userInfoUrl + "inviteRegisterBean-->" + inviteRegisterBean.toString());
        RequestBody requestBody = RequestBody.create(mediaType, new Gson().toJson(inviteRegisterBean));
        // The URL passes through ProgressDialogUtils.formatUrl, as the logo URL does.
        Request request = new Request.Builder().url(ProgressDialogUtils.formatUrl(userInfoUrl))
                .post(requestBody).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException error) {
                LogUtils.logInfo("InviteRegisterActivity", "error-->" + error.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        vsLoading.setVisibility(View.GONE);
                        ProgressDialogUtils.dismiss();
                        ToastUtils.show(MelteRaApplication.getAppContext(), R.string.net_word_error_info);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtils.logInfo("InviteRegisterActivity", "response1.code()" + response.code());
                // Only an HTTP 200 body is parsed; any other status gets the generic network-error
                // toast. The body is read on the callback thread, before the UI work is posted.
                if (response.code() == 200) {
                    final String result = response.body().string();

                    LogUtils.logInfo("InviteRegisterActivity", "result-->" + result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vsLoading.setVisibility(View.GONE);
                            Gson gson = new Gson();
                            // An empty body only hides the loader and shows no message.
                            if (TextUtils.isEmpty(result)) {
                                return;
                            }
                            InviteRegisterResponse baseResponse = gson.fromJson(result, InviteRegisterResponse.class);
                            // code is compared as text such as "0", not as a number. Unknown codes
                            // are only logged.
                            switch (baseResponse.code) {
                                case "0":
                                    JzytJin jin = new JzytJin();
                                    // info is decrypted with the key that jin.getValueData derives
                                    // from authKey. The result is the JSON that applyScanData
                                    // parses.
                                    String key = jin.getValueData(baseResponse.authKey);
                                    String data = CompanyDecoder.decode(baseResponse.info, key);

                                    //加载信息
                                    applyScanData(data);

                                    //注册成功后登录
                                    if (LoginFragmentTwo.instance == null) {
                                        // A LoginFragmentTwo is created when no instance exists,
                                        // so both branches start login with type 2.
                                        LoginFragmentTwo.instance = new LoginFragmentTwo();
                                        LoginFragmentTwo.instance.startLoginWithType(email, psw, 2);
                                    } else {
                                        LoginFragmentTwo.instance.startLoginWithType(email, psw, 2);
                                    }
                                    //创建数据持久化配置文件
                                    ApiConfig.baseUrl = host;
                                    // These steps run after applyScanData, so baseUrl and both
                                    // saved hosts end up as the invitation host. That overrides
                                    // the enterpriseHost that applyScanData stored.
                                    CompanyConfig.saveHost(InviteRegisterActivity.this, host);
                                    CompanyConfig.setBaseUrl(InviteRegisterActivity.this, host);
                                    AccountUtil.saveInviteInfo(InviteRegisterActivity.this, inviteQrCodeBean);
                                    AccountUtil.saveEnterpriseId(InviteRegisterActivity.this, enterpriseId);
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.invite_register_success);
                                    break;
                                case "400":
                                    //请求参数错误
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.parameter_error);
                                    break;
                                case "422":
                                    //邮箱已经被注册
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.email_has_register);
                                    break;
                                case "429":
                                    //手机号存在
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.phone_exist);
                                    break;
                                case "430":
                                    //账号存在
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.account_exist);
                                    break;
                                default:
                                    LogUtils.logInfo("InviteRegisterActivity", "baseResponse.errorNumber-->" + baseResponse.code);
                                    break;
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

    @Subscribe
    public void onEvent(CloseEvent event) {
        // Only value 5 closes this screen; the isFinishing check avoids calling finish twice.
        if (event.getValue() == 5) {
            if (!isFinishing()) {
                finish();
            }
        }
    }

    /**
     * Parses the decrypted data as ScanData and saves the app key, app secret, login type,
     * enterprise host, scan data and pki code, plus a bound state of true. Any exception, such as
     * malformed JSON or a null or empty enterpriseHost (charAt(-1)), is reported and shows the
     * QR-error toast. Values saved before the exception stay saved.
     */
    private void applyScanData(String scanResult) {
        try {
            Gson gson = new Gson();
            ScanData scanData = gson.fromJson(scanResult, ScanData.class);

            AccountUtil.setAppKey(MelteRaApplication.getAppContext(), scanData.appKey);
            AccountUtil.setAppSecret(MelteRaApplication.getAppContext(), scanData.appSecret);
            AccountUtil.setLoginType(MelteRaApplication.getAppContext(), scanData.loginType);

            LogUtils.logInfo("InviteRegisterActivity", "绑定公司！");
            // Only one trailing slash is removed: "h/" becomes "h", and "h//" becomes "h/".
            if (scanData.enterpriseHost.charAt(scanData.enterpriseHost.length() - 1) == '/') {
                scanData.enterpriseHost = scanData.enterpriseHost.substring(0, scanData.enterpriseHost.length() - 1);
                LogUtils.logInfo("InviteRegisterActivity", "9999->" + scanData.enterpriseHost);
            }
            LogUtils.logInfo("TAG", "scanData.enterpriseHost-->" + scanData.enterpriseHost);
            LogUtils.logInfo("HTTP_URL", "scanData.enterpriseHost-->" + scanData.enterpriseHost);
            // The trimmed host is set as the in-memory base URL and saved as both the host and the
            // server host.
            ApiConfig.baseUrl = scanData.enterpriseHost;
            CompanyConfig.saveHost(this, scanData.enterpriseHost);
            CompanyConfig.setBaseUrl(this, scanData.enterpriseHost);
            LogUtils.logInfo("httpUrl", "4444" + scanData.enterpriseHost);
            AccountUtil.saveScanData(MelteRaApplication.getAppContext(), scanData);
            AccountUtil.savePkiCode(MelteRaApplication.getAppContext(), scanData.pkiCode);
            AccountUtil.setLoginFlag(MelteRaApplication.getAppContext(), true);

        } catch (Exception e) {
            ToastUtils.show(MelteRaApplication.getAppContext(), getString(R.string.qr_error));
            ErrorReporter.report(e);
        }
    }
}
