/*
 * Runs the account check of a password reset: the user enters an email or an 11-character phone
 * number, asks the server to send a code, then submits the received code. requestVerifyCode stores
 * the server reply in codeResponse, and checkVerifyCode sends that reply's codeUuid back with the
 * typed code. On success the activity opens SetNewPasswordActivity, passing along the account,
 * codeUuid and fromActivity, and then finishes. Both requests are posted as JSON through OkHttp
 * without blocking, and their callbacks hop to the UI thread before touching views. After a
 * successful send, countdownTask reposts itself each second to run a 60-second resend countdown on
 * the send button.
 */
package com.meltera.idp4.activity.forgetpassword;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import com.meltera.idp4.domain.GetForgetPswCode;
import com.meltera.idp4.domain.GetForgetPswCodeResponse;
import com.meltera.idp4.domain.VerifyCodeBean;
import com.meltera.idp4.net.response.BaseResponse;
import com.meltera.idp4.view.MyNormalActionBar;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.DeviceIdUtils;
import unnamed.JsonParser;
import unnamed.LogUtils;
import unnamed.AccountUtil;
import unnamed.ToastUtils;
import unnamed.AppInfoUtil;
import unnamed.ProgressDialogUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import unnamed.ErrorReporter;
import unnamed.ApiConfig;
import unnamed.AuthInterceptor;

public class VerifyAccountActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * These view fields are filled by VerifyAccountActivity$$ViewBinder when
     * ButterKnife.bind(this) runs in onCreate, and they are null before that.
     */
    @Bind(R.id.my_top_bar)
    MyNormalActionBar mTopBar;
    @Bind(R.id.et_account_verify)
    EditText etAccountVerify;
    @Bind(R.id.et_code_verify)
    EditText etCodeVerify;
    @Bind(R.id.tv_get_verify_code)
    TextView tvGetVerifyCode;
    @Bind(R.id.btn_next_verify)
    Button btnNextVerify;
    @Bind(R.id.vs_loading)
    ViewStub vsLoading;

    /**
     * Seconds left before the send button is re-enabled. It is set to 60 on a successful send,
     * lowered by one on each countdownTask run, and set to 0 on every failed send path.
     */
    private int countdownSeconds;
    private Resources resources;
    private TelephonyManager telephonyManager;
    /**
     * Read on each send-code click from the SIM, or from DeviceIdUtils.getFallbackId when that
     * comes back empty. checkVerifyCode reuses the value from the latest send click.
     */
    private String subscriberId;
    /**
     * Reply of the latest send-code request. It is null until a non-empty body has been parsed,
     * and it is overwritten even when the reply reports an error code.
     */
    private GetForgetPswCodeResponse codeResponse;
    /**
     * getStringExtra gives null when the caller did not put this extra, so the "" default does not
     * survive onCreate in that case. The value is only forwarded to SetNewPasswordActivity.
     */
    private String fromActivity = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_account);
        MelteRaApplication.getInstance().addActivity(this);
        // Binding must follow setContentView, because the views are looked up in the inflated
        // layout. It must also precede initTopBar and initListeners, which use the bound fields.
        ButterKnife.bind(this);
        Intent intent = getIntent();
        fromActivity = intent.getStringExtra("fromActivity");
        resources = getResources();
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        initTopBar();
        initListeners();
    }

    private void initListeners() {
        tvGetVerifyCode.setOnClickListener(this);
        btnNextVerify.setOnClickListener(this);
        // This call must come after setOnClickListener, because Android's setOnClickListener makes
        // the view clickable again. The next button therefore starts disabled until both fields
        // hold text.
        setNextButtonEnabled(false);
    }

    /**
     * Besides configuring the action bar, this method attaches the text watchers that keep the
     * next button in step with both input fields.
     */
    private void initTopBar() {
        mTopBar.setVisibility(View.VISIBLE);
        mTopBar.setCenterStr(getString(R.string.sure_account));
        mTopBar.setLeftRes(R.drawable.ba_back);
        // The activity finishes only when the clicked view's id is one of the two left-button ids;
        // a click reporting any other id does nothing.
        mTopBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_actionbar_left:
                    case R.id.ll_actionbar_left:
                        LogUtils.logInfo("TAG", "TAG-->btn_actionbar_left");
                        finish();
                        break;
                    default:
                        break;
                }
            }
        });
        // Both watchers re-evaluate the button on every edit. Running it twice per edit only sets
        // the same state again.
        etAccountVerify.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateNextButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateNextButtonState();
            }

        });
        etCodeVerify.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateNextButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateNextButtonState();
            }
        });
    }

    /**
     * The text is checked untrimmed here, while onClick trims it. For example, an account of three
     * spaces plus a code enables the button, but clicking it then shows input_account.
     */
    private void updateNextButtonState() {
        if (TextUtils.isEmpty(etCodeVerify.getText().toString()) || TextUtils.isEmpty(etAccountVerify.getText().toString())) {
            setNextButtonEnabled(false);
        } else {
            setNextButtonEnabled(true);
        }

    }

    /**
     * Clickability stands in for the enabled state, because the next-button branch of onClick
     * checks isClickable. The background drawable is swapped to match.
     */
    private void setNextButtonEnabled(boolean enabled) {
        if (!enabled) {
            btnNextVerify.setClickable(false);
            btnNextVerify.setBackgroundResource(R.drawable.btn_verify_code_less);
        } else {
            btnNextVerify.setClickable(true);
            btnNextVerify.setBackgroundResource(R.drawable.btn_verify_code);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The analytics agent is notified in onResume and onPause as a pair, so each visible
        // period of this screen is reported.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_get_verify_code:
                try {
                    // getSubscriberId can throw, for example without the phone-state permission.
                    // The exception is only reported, and the fallback below covers the empty
                    // result.
                    subscriberId = telephonyManager.getSubscriberId();
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
                if (TextUtils.isEmpty(subscriberId)) {
                    subscriberId = DeviceIdUtils.getFallbackId();
                }
                if (!TextUtils.isEmpty(etAccountVerify.getText().toString().trim())) {
                    Pattern pattern = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
                    Matcher matcher = pattern.matcher(etAccountVerify.getText().toString().trim());
                    if (matcher.find()) {
                        LogUtils.logInfo("VerifyAccountActivity", "邮箱合法");
                        requestVerifyCode();
                    } else {
                        LogUtils.logInfo("VerifyAccountActivity", "邮箱不合法");
                        // Input that fails the email pattern is sent as a phone number whenever
                        // its trimmed length is exactly 11. For example, "13800000000" is sent,
                        // while a 10-character entry shows username_no_lawful.
                        if (etAccountVerify.getText().toString().trim().length() == 11) {
                            requestVerifyCode();
                            LogUtils.logInfo("VerifyAccountActivity", "手机号合法");
                        }else {
                            ToastUtils.show(this, R.string.username_no_lawful);
                        }
                    }
                } else {
                    ToastUtils.show(this, R.string.input_account);
                }
                break;
            case R.id.btn_next_verify:
                // This guard repeats the enabled state kept by setNextButtonEnabled, so a click
                // while disabled does nothing.
                if (btnNextVerify.isClickable()) {
                    if (!TextUtils.isEmpty(etAccountVerify.getText().toString().trim())
                            && !TextUtils.isEmpty(etCodeVerify.getText().toString().trim())) {
                        // A code is only checked after a send reply carrying a non-empty codeUuid
                        // has arrived. This also guarantees that codeResponse is non-null inside
                        // checkVerifyCode.
                        if (codeResponse != null && !TextUtils.isEmpty(codeResponse.getCodeUuid())) {
                            checkVerifyCode(etCodeVerify.getText().toString().trim());
                        } else {
                            ToastUtils.show(this, R.string.code_is_error);
                        }
                    } else if (TextUtils.isEmpty(etAccountVerify.getText().toString().trim())) {
                        ToastUtils.show(this, R.string.input_account);
                    } else if (TextUtils.isEmpty(etCodeVerify.getText().toString().trim())) {
                        ToastUtils.show(this, R.string.input_verify_code);
                    }
                }
                break;
        }
    }

    /**
     * 检查验证码是否正确
     *
     * @param code 用户输入 验证码
     */
    private void checkVerifyCode(String code) {
        // Without a device id, no request is sent: push is resumed, the user is told, and the
        // loading stub is never shown.
        if (TextUtils.isEmpty(DeviceIdUtils.getDeviceId())) {
            JPushInterface.resumePush(MelteRaApplication.getAppContext());
            ToastUtils.show(MelteRaApplication.getAppContext(), R.string.no_deviceId);
            return;
        }

        // The first setVisibility call inflates the ViewStub. Every callback path below hides it
        // again.
        vsLoading.setVisibility(View.VISIBLE);
        String url = ApiConfig.getVerifyCodeUrl();
        OkHttpClient httpClient;
        // An https company host gets a client with the auth and request interceptors, any other
        // host a plain client.
        if (AppInfoUtil.needsInterceptors(this)) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addInterceptor(new AuthInterceptor().create(this));
            builder.addInterceptor(new MelteRaApplication.HeaderInterceptor());
            httpClient = builder.build();
        } else {
            httpClient = new OkHttpClient();
        }
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // The body carries the trimmed account, the enterprise id from the scan data, the bind
        // code, the device id, the fixed platform "ANDROID", subscriberId, the typed code, and the
        // codeUuid from the send reply.
        VerifyCodeBean verifyCodeBean = new VerifyCodeBean(etAccountVerify.getText().toString().trim(), AccountUtil.getScanData(MelteRaApplication.getAppContext()).enterpriseId,
                AccountUtil.getBindCode(MelteRaApplication.getAppContext()), DeviceIdUtils.getDeviceId(), "ANDROID", subscriberId, code, codeResponse.getCodeUuid());
        RequestBody body = RequestBody.create(JSON, new Gson().toJson(verifyCodeBean));
        // The value returned by ProgressDialogUtils.formatUrl is the URL the request is posted to.
        Request request = new Request.Builder()
                .url(ProgressDialogUtils.formatUrl(url))
                .post(body)
                .build();

        // enqueue returns at once, and its callbacks run on an OkHttp worker thread. For that
        // reason, every view change inside them is wrapped in runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.logInfo("VerifyAccountActivity", "error-->" + e.getMessage());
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
                // Only HTTP 200 is parsed. Any other status, such as 500, shows the same
                // network-error toast as a failed connection.
                if (response.code() == 200) {
                    // The body is read here on the worker thread, because string() does I/O and
                    // can consume the body only once. It is kept as a final local so the UI
                    // runnable can use it.
                    final String body = response.body().string();
                    LogUtils.logInfo("VerifyAccountActivity", "result-->" + body);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vsLoading.setVisibility(View.GONE);
                            Gson gson = new Gson();
                            // An empty body ends the check silently, with only the loader hidden.
                            if (TextUtils.isEmpty(body)) {
                                return;
                            }
                            BaseResponse baseResponse = gson.fromJson(body, BaseResponse.class);
                            // Result codes arrive as strings, so "0" and 0 are different values
                            // here.
                            switch (baseResponse.code) {
                                case "0": // 成功
                                    Intent intent = new Intent(VerifyAccountActivity.this, SetNewPasswordActivity.class);
                                    intent.putExtra("username", etAccountVerify.getText().toString().trim());
                                    intent.putExtra("codeUuid", codeResponse.getCodeUuid());
                                    intent.putExtra("fromActivity", fromActivity);
                                    startActivity(intent);
                                    // Finishing removes this screen from the back stack, so going
                                    // back from the new-password screen does not return here.
                                    finish();
                                    break;
                                case "400": // 参数错误
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.parameter_error);
                                    break;
                                case "469": // 验证码错误
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.verify_error);
                                    break;
                                default:
                                    // Any code other than "0", "400" and "469" is only logged, and
                                    // the user sees no message.
                                    LogUtils.logInfo("VerifyAccountActivity", "baseResponse.errorNumber-->" + baseResponse.code);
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

    /**
     * 发送验证码
     */
    private void requestVerifyCode() {
        // This is the same device-id guard as in checkVerifyCode. Without an id, no code is sent
        // and no countdown starts.
        if (TextUtils.isEmpty(DeviceIdUtils.getDeviceId())) {
            JPushInterface.resumePush(MelteRaApplication.getAppContext());
            ToastUtils.show(MelteRaApplication.getAppContext(), R.string.no_deviceId);
            return;
        }

        vsLoading.setVisibility(View.VISIBLE);
        String url = ApiConfig.getSendCodeUrl();
        OkHttpClient httpClient;
        if (AppInfoUtil.needsInterceptors(this)) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addInterceptor(new AuthInterceptor().create(this));
            builder.addInterceptor(new MelteRaApplication.HeaderInterceptor());
            httpClient = builder.build();
        } else {
            httpClient = new OkHttpClient();
        }
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // This body is the one checkVerifyCode sends, minus the code and codeUuid. The account is
        // trimmed the same way, so both requests name the same user.
        GetForgetPswCode forgetPsw = new GetForgetPswCode(etAccountVerify.getText().toString().trim(), AccountUtil.getScanData(MelteRaApplication.getAppContext()).enterpriseId,
                AccountUtil.getBindCode(MelteRaApplication.getAppContext()), DeviceIdUtils.getDeviceId(), "ANDROID", subscriberId);
        RequestBody body = RequestBody.create(JSON, new Gson().toJson(forgetPsw));
        Request request = new Request.Builder()
                .url(ProgressDialogUtils.formatUrl(url))
                .post(body)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Clearing the counter here runs on the worker thread, before the UI runnable is
                // posted.
                countdownSeconds = 0;
                LogUtils.logInfo("VerifyAccountActivity", "error-->" + e.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogUtils.dismiss();
                        vsLoading.setVisibility(View.GONE);
                        ToastUtils.show(MelteRaApplication.getAppContext(), R.string.net_word_error_info);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    final String body = response.body().string();
                    LogUtils.logInfo("VerifyAccountActivity", "result-->" + body);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vsLoading.setVisibility(View.GONE);
                            // An empty 200 body is reported to the user as an unregistered
                            // account.
                            if (TextUtils.isEmpty(body)) {
                                ToastUtils.show(MelteRaApplication.getAppContext(), R.string.account_is_not_register);
                                return;
                            }
                            // The parsed reply replaces any earlier one, so a later code check
                            // uses the codeUuid of the latest send.
                            codeResponse = JsonParser.fromJson(body, GetForgetPswCodeResponse.class);
                            if (codeResponse == null) {
                                ToastUtils.show(MelteRaApplication.getAppContext(), R.string.result_error);
                                return;
                            }
                            switch (codeResponse.code) {
                                case "0": // 成功
                                    // The button is disabled at once, and posting countdownTask
                                    // runs its first tick on the UI thread.
                                    tvGetVerifyCode.setClickable(false);
                                    countdownSeconds = 60;
                                    tvGetVerifyCode.setTextColor(resources.getColor(R.color.tv_verify));
                                    tvGetVerifyCode.post(countdownTask);
                                    break;
                                case "400": // 没有注册此用户
                                    // Non-success replies zero the counter, so no countdown is
                                    // left pending.
                                    countdownSeconds = 0;
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.account_is_not_register);
                                    break;
                                default:
                                    countdownSeconds = 0;
                                    LogUtils.logInfo("VerifyAccountActivity", "baseResponse.errorNumber-->" + codeResponse.code);
                                    break;
                            }
                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            countdownSeconds = 0;
                            vsLoading.setVisibility(View.GONE);
                            ToastUtils.show(MelteRaApplication.getAppContext(), R.string.net_word_error_info);
                        }
                    });
                }
            }
        });
    }

    /**
     * Each run shows the remaining seconds, lowers the counter and reschedules itself one second
     * later. Starting from 60, the label reads "(60)" down to "(1)" over about 59 seconds. The run
     * about 60 seconds after the first finds 0 and restores the send_again label, its colour and
     * clickability.
     */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Zeroing countdownSeconds elsewhere ends the loop at the next tick, because that run
            // takes the else branch.
            if (countdownSeconds > 0) {
                tvGetVerifyCode.setClickable(false);
                tvGetVerifyCode.setTextColor(resources.getColor(R.color.tv_verify_less));
                tvGetVerifyCode.setText(getString(R.string.send_again) + "(" + countdownSeconds + ")");
                countdownSeconds--;
                tvGetVerifyCode.postDelayed(countdownTask, 1000);
            } else {
                tvGetVerifyCode.setTextColor(resources.getColor(R.color.tv_verify));
                tvGetVerifyCode.setText(getString(R.string.send_again));
                tvGetVerifyCode.setClickable(true);
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
