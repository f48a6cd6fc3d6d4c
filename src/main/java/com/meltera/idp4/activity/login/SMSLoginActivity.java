/*
 * Runs the SMS verification-code login screen: the user enters an account, asks the server for a
 * code, types the six digits and logs in, or rescans a company QR code to rebind. onCreate binds
 * the views, registers one receiver for several local broadcasts and starts location once
 * permissions allow. Taps route through onClick to requestVerifyCode, loginWithAccount or
 * startQrScan. Both server calls go through the shared Volley queue, show the ViewStub overlay
 * while pending and hide it on every response path. A successful login stores user, token and
 * flags in onLoginSucceeded before opening the main screen and finishing. The account and code
 * fields, countdownSeconds and the dialogs are shared by the click handlers, the receiver and the
 * network callbacks, all of which run on the main thread.
 */
package com.meltera.idp4.activity.login;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meltera.idp4.R;
import com.meltera.idp4.activity.base.BaseLoadNoRevealActivity;
import com.meltera.idp4.activity.main.IDPMainActivity;
import com.meltera.idp4.activity.scan.CaptureActivity;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.db.UserLoginAndLockManager;
import com.meltera.idp4.domain.AccessTokenDto;
import com.meltera.idp4.domain.CertVpnInfoBean;
import com.meltera.idp4.domain.GetVerifyCodeBean;
import com.meltera.idp4.domain.IDPUser;
import com.meltera.idp4.domain.ScanData;
import com.meltera.idp4.fragments.IDPAppAuthenticationFragment;
import com.meltera.idp4.net.MyVolleyError;
import com.meltera.idp4.net.response.LoginResponse;
import com.meltera.idp4.service.LocationService;
import com.meltera.idp4.utils.JzytJin;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import unnamed.AppUtils;
import unnamed.AuthDialogs;
import unnamed.CompanyBinder;
import unnamed.CompanyConfig;
import unnamed.CompanyDecoder;
import unnamed.ApiConfig;
import unnamed.AccountUtil;
import unnamed.AppInfoUtil;
import unnamed.AuditLogger;
import unnamed.CertDialog;
import unnamed.CertStatusStore;
import unnamed.ChannelUtils;
import unnamed.DeviceIdUtils;
import unnamed.ErrorReporter;
import unnamed.JsonParser;
import unnamed.JsonPostRequest;
import unnamed.LifecycleCallback;
import unnamed.LogUtils;
import unnamed.LoginPrefs;
import unnamed.NetworkUtils;
import pub.devrel.easypermissions.AfterPermissionGranted;
import unnamed.ProgressDialogUtils;
import unnamed.WaitingSmsConfirmDialog;
import unnamed.RequestQueueProvider;
import unnamed.SangforLoginTask;
import unnamed.ToastUtils;

/**
 * Implements EasyPermissions.PermissionCallbacks so the result of the request made in
 * requestPhonePermission comes back to onPermissionsGranted or onPermissionsDenied.
 */
public class SMSLoginActivity extends BaseLoadNoRevealActivity implements EasyPermissions.PermissionCallbacks, LifecycleCallback {

    /**
     * The bound views are filled by ButterKnife.bind in onCreate and stay null until then.
     */
    @Bind(R.id.sms_login_iv_logo)
    ImageView smsLoginIvLogo;
    @Bind(R.id.sms_tv_company_name)
    TextView smsTvCompanyName;
    @Bind(R.id.sms_login_account)
    EditText smsLoginAccount;
    @Bind(R.id.sms_login_et_code_verify)
    EditText smsLoginEtCodeVerify;
    @Bind(R.id.sms_login_tv_get_verify_code)
    TextView smsLoginTvGetVerifyCode;
    @Bind(R.id.sms_login_tv_account_psw_login)
    Button smsLoginTvAccountPswLogin;
    @Bind(R.id.sms_login_tv_re_bind)
    TextView smsLoginTvReBind;
    @Bind(R.id.tv_change_gesture)
    TextView tvChangeGesture;
    @Bind(R.id.tv_bottom_company)
    TextView tvBottomCompany;
    @Bind(R.id.vs_loading)
    ViewStub vsLoading;
    /**
     * account and verifyCode hold the trimmed field text last read by onClick or the receiver.
     * subscriberId is filled only when a code is requested, either from the SIM or from a fallback
     * id.
     */
    private String verifyCode;
    private String account;
    private String subscriberId;
    private TelephonyManager telephonyManager;
    private WaitingSmsConfirmDialog otherDeviceDialog;
    /**
     * Seconds left before the get-code text can be tapped again. countdownTask reads and
     * decrements it, and the code-request callback sets it to 60 or 0.
     */
    private int countdownSeconds;
    private static final int[] defaultCode = {0};
    private LocationService locationService;
    private CertDialog sendCodeDialog;
    /**
     * Read from the formGestureLogin extra, defaulting to 0, and used by onResume to show or hide
     * the change-gesture text.
     */
    private int gestureLoginMode;// demo 模式下跳转的登录界面需要有更改 手势密码设置的功能 1 由手势登录页跳转过来
    /**
     * Static, so every instance shares it. The receiver clears it on hand_success_action, and only
     * while it is true.
     */
    public static boolean handSuccessPending = false;

    /**
     * Inner, non-static receiver that reads this activity's fields and calls loginWithAccount. It
     * must be unregistered when the activity is destroyed, which onDestroy does.
     */
    public class OtherDeviceLoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            LogUtils.logInfo("TAG", "intent.getAction()-->" + intent.getAction());
            // While no company HTTP URL is stored, any broadcast is answered with a rebind prompt
            // and ignored, before its action is even checked.
            if (TextUtils.isEmpty(CompanyConfig.getHttpUrl(MelteRaApplication.getAppContext()))) {
                ToastUtils.show(SMSLoginActivity.this, getResources().getString(R.string.plean_scan_bind_company));
                LogUtils.logInfo("httpUrl", "1111e");
                return;
            }
            if (intent.getAction().equals("other_device_login_action")) {//其他设备登录
                if (otherDeviceDialog != null) {
                    otherDeviceDialog.dismiss();
                }
                // The account and code are read afresh from the fields instead of from the
                // broadcast. They are then passed to loginWithAccount, which applies its binding
                // and device-id checks.
                account = smsLoginAccount.getText().toString().trim();
                verifyCode = smsLoginEtCodeVerify.getText().toString().trim();
                loginWithAccount(account, verifyCode);
            } else if (intent.getAction().equals("hand_success_action") && handSuccessPending ) {//手势密码登录成功
                handSuccessPending = false;
            } else if (intent.getAction().equals("other_device_login_REJECT")) {//拒绝登录
                if (otherDeviceDialog != null) {
                    otherDeviceDialog.dismiss();
                }
            } else if (intent.getAction().equals("finger_print_success_action")) {//指纹登录成功
            }
        }
    }

    /**
     * One receiver instance is registered for all five actions, so the single unregister call in
     * onDestroy removes every registration.
     */
    OtherDeviceLoginReceiver loginReceiver = new OtherDeviceLoginReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_login);
        ButterKnife.bind(this);

        // The login flag starts false on every creation. onLoginSucceeded is the only place in
        // this class that sets it to true.
        LoginPrefs.setFlag(this, false);

        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        gestureLoginMode = getIntent().getIntExtra("formGestureLogin", 0);
        registerReceivers();
        fillSavedUsername();
        loadCompanyInfo();
        // From API 23, phone-state and location are runtime permissions and must be granted first.
        // Below that they are granted at install, so location starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPhonePermission();
        } else {
            startLocationService();
        }
    }

    // 注册获取广播
    private void registerReceivers() {
        // Registration uses the application's LocalBroadcastManager, so these broadcasts come only
        // from inside this app and are delivered on the main thread.
        LocalBroadcastManager.getInstance(MelteRaApplication.getAppContext()).registerReceiver(loginReceiver, new IntentFilter("other_device_login_action"));
        LocalBroadcastManager.getInstance(MelteRaApplication.getAppContext()).registerReceiver(loginReceiver, new IntentFilter("hand_success_action"));
        LocalBroadcastManager.getInstance(MelteRaApplication.getAppContext()).registerReceiver(loginReceiver, new IntentFilter("other_device_login_REJECT"));
        LocalBroadcastManager.getInstance(MelteRaApplication.getAppContext()).registerReceiver(loginReceiver, new IntentFilter("finger_print_success_action"));
        LocalBroadcastManager.getInstance(MelteRaApplication.getAppContext()).registerReceiver(loginReceiver, new IntentFilter("demo_hand_success_action"));
    }

    private void loadCompanyInfo() {
        // Logo, name and footer all come from the stored scan data. The logo skips Picasso's
        // cache, so it is fetched anew each time, and the bundled company_logo is shown while
        // loading and on error.
        ScanData scanData = AccountUtil.getScanData(MelteRaApplication.getAppContext());
        Picasso.with(this).load(scanData.logoUrl).networkPolicy(NetworkPolicy.NO_CACHE).placeholder(R.drawable.company_logo).error(R.drawable.company_logo).into(smsLoginIvLogo);
        smsTvCompanyName.setText(scanData.enterpriseFullName);
        // The footer shows the app name with "V" and the version name on the first line, and the
        // company name between dashes on a second line.
        tvBottomCompany.setText(getString(R.string.app_name) + "V" + AppUtils.getVersionName(this) + "\n" + "- " + scanData.enterpriseFullName + " -");
    }

    /**
     * Request code 124 ties this method to the permission request below, so EasyPermissions calls
     * it again once both permissions are granted, and location then starts.
     */
    @AfterPermissionGranted(124)
    public void requestPhonePermission() {
        String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (EasyPermissions.hasPermissions(this, permissions)) {
            startLocationService();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.gps_phone_status),
                    124, permissions);
        }
    }

    /**
     * Starts location for any request code, even if only some of the requested permissions were
     * granted.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        startLocationService();
    }


    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denial only shows a toast; the screen keeps working without location.
        ToastUtils.show(this, R.string.gps_no_permissions);
    }

    /**
     * The service object belongs to the application and is kept in a field so onPause and
     * onLoginSucceeded can stop it. Nothing in this class restarts it after a pause.
     */
    private void startLocationService() {
        // -----------location config ------------
        locationService = ((MelteRaApplication) getApplicationContext()).locationService;
        locationService.registerListener(MelteRaApplication.locationListener);
        locationService.setOption(locationService.getDefaultOption());
        locationService.start();
    }

    /**
     * The saved username is filled in only when remember-account is on; otherwise the field keeps
     * whatever text the layout gave it.
     */
    private void fillSavedUsername() {
        String username = IDPUser.getIDPUser(MelteRaApplication.getAppContext()).username;
        if (LoginPrefs.isRememberAccount(this)) {
            if (TextUtils.isEmpty(username)) {
                smsLoginAccount.setText("");
            } else {
                smsLoginAccount.setText(username);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //云推送相关
        JPushInterface.stopPush(this);
        // Push has just been stopped and stays stopped while this screen is in front.
        // onLoginSucceeded resumes it, and both server requests resume it when no device id is
        // available. The Gesture_Login_SMS flag is cleared on every resume.
        CertStatusStore.putBoolean(this, "Gesture_Login_SMS", false);

        // Only the values 0 and 1 change visibility; any other value leaves the view as it is.
        if (gestureLoginMode == 0) {
            tvChangeGesture.setVisibility(View.GONE);
        } else if (gestureLoginMode == 1) {
            tvChangeGesture.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Null until startLocationService has run, for example while the permission request is
        // still open.
        if (locationService != null) {
            // 关闭定位
            locationService.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver registered in onCreate is removed, so a screen that was left no longer
        // answers the broadcasts.
        LocalBroadcastManager.getInstance(MelteRaApplication.getAppContext()).unregisterReceiver(loginReceiver);
    }

    /**
     * Each case reads the fields itself, so text typed after an earlier tap is always picked up.
     */
    @OnClick({R.id.sms_login_tv_get_verify_code, R.id.sms_login_tv_account_psw_login, R.id.sms_login_tv_re_bind, R.id.tv_change_gesture})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sms_login_tv_get_verify_code:
                account = smsLoginAccount.getText().toString().trim();
                // An empty account stops here with a prompt, and no code request is sent.
                if (TextUtils.isEmpty(account)) {
                    ToastUtils.show(this, getResources().getString(R.string.please_write_gonghao));
                    return;
                }

                // getSubscriberId can throw, for example a SecurityException without
                // READ_PHONE_STATE. The error is reported and the fallback below takes over.
                try {
                    subscriberId = telephonyManager.getSubscriberId();
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }

                if (TextUtils.isEmpty(subscriberId)) {
                    subscriberId = DeviceIdUtils.getFallbackId();
                }

                requestVerifyCode(account);
                break;

            case R.id.sms_login_tv_account_psw_login:
                account = smsLoginAccount.getText().toString().trim();
                verifyCode = smsLoginEtCodeVerify.getText().toString().trim();
                if (TextUtils.isEmpty(account)) {
                    ToastUtils.show(this, getResources().getString(R.string.please_write_gonghao));
                    return;
                }
                // After trimming, the code must be exactly six characters. For example, "12345" or
                // "1234567" gets a prompt and no request is sent.
                if (TextUtils.isEmpty(verifyCode) || verifyCode.length() != 6) {
                    ToastUtils.show(this, getResources().getString(R.string.please_write_code));
                    return;
                }

                loginWithAccount(account, verifyCode);
                break;

            case R.id.sms_login_tv_re_bind:
                startQrScan();
                break;
        }
    }

    /**
     * Without a network the scanner is not opened; only a toast is shown.
     */
    private void startQrScan() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            Intent intent = new Intent(this, CaptureActivity.class);
            intent.putExtra("title", getString(R.string.string_scan_code));
            intent.putExtra("scan_type", 2);
            // Request code 273 is matched in onActivityResult to pick up the scanned text. The
            // certificate_of_failure flag that follows is set as soon as the scanner opens,
            // whether or not a code is later returned.
            startActivityForResult(intent, 273);
            //设置证书未生效状态
            CertStatusStore.putBoolean(this, "certificate_of_failure", true);
        } else {
            ToastUtils.show(this, R.string.no_net);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for request 273 that carries data is handled; a cancelled scan
        // does nothing here.
        if (data != null && resultCode == RESULT_OK && requestCode == 273) {
            String scanResult = data.getStringExtra("RESULT_SCAN");
            try {
                // The scanned text must be JSON with the string keys authKey and info. A missing
                // key or non-JSON text throws JSONException and ends in the qr_error toast.
                JSONObject jsonObject = new JSONObject(scanResult);
                String authKey = jsonObject.getString("authKey");
                String encrypted = jsonObject.getString("info");
                // An eight-character key is first passed through JzytJin.getValueData; keys of any
                // other length go to CompanyDecoder unchanged.
                if (authKey != null && authKey.length() == 8) authKey = new JzytJin().getValueData(authKey);
                String decrypt = CompanyDecoder.decode(encrypted, authKey);
                //SPG
                JSONObject jObject = new JSONObject(decrypt);
                LogUtils.logError("SPGScan", "decrypt===" + decrypt);
                // The branches are tried in order and use substring tests on the whole decrypted
                // text, not key lookups. This first one needs both qrCodeLinkUrl and enabledVPN in
                // the text, the stored SPG_Cert_Status flag set, and enabledVPN true. It clears
                // the saved account, starts SangforLoginTask with the text and closes this screen.
                if (decrypt.contains("qrCodeLinkUrl") && decrypt.contains("enabledVPN") && CertStatusStore.getBoolean(this, "SPG_Cert_Status") && jObject.getBoolean("enabledVPN")) {
                    JSONObject jsonObjects = new JSONObject(decrypt);
                    jsonObjects.getString("qrCodeLinkUrl");
                    AccountUtil.clearAccount(this);
                    //SPG Scan
                    SangforLoginTask sangforTask = new SangforLoginTask(this, this);
                    // Cancelling the task and dismissing any showing progress dialog both happen
                    // before login. An exception here is reported and the login still goes ahead.
                    try {
                        if (sangforTask != null) {
                            sangforTask.cancel();
                        }
                        if (ProgressDialogUtils.isShowing()) {
                            ProgressDialogUtils.dismiss();
                        }
                    } catch (Exception e) {
                        ErrorReporter.report(e);
                    }
                    sangforTask.login(decrypt, jsonObjects, "SMSLoginActivity");
                    finish();
                } else if (decrypt.contains("ru") && decrypt.contains("lt") && decrypt.contains("un") && decrypt.contains("us")) {
                    CertVpnInfoBean certBean = JsonParser.fromJson(decrypt, CertVpnInfoBean.class);
                    if (certBean == null) {
                        ToastUtils.show(this, R.string.qr_error);
                        return;
                    }
                    showLoading();
                    new SangforLoginTask(this, this).login(certBean);
                } else if (!decrypt.contains("enabledVPN")) {//普通EMM
                    loginByQrCode(decrypt);
                } else if (decrypt.contains("enabledVPN") && jObject.getBoolean("enabledVPN")) {
                    ToastUtils.show(this, R.string.qr_error);
                } else { //普通EMM
                    loginByQrCode(decrypt);
                }
            } catch (JSONException e) {
                ErrorReporter.report(e);
                ToastUtils.show(this, R.string.qr_error);
            }
        }
    }

    /**
     * Needs qrCodeLinkUrl in the JSON. The stored channel is emptied before CompanyBinder requests
     * the company from that URL. Any exception, including a missing key, ends in the qr_error
     * toast.
     */
    private void loginByQrCode(String decrypt) {
        try {
            JSONObject jsonObjects = new JSONObject(decrypt);
            String qrCodeLinkUrl = jsonObjects.getString("qrCodeLinkUrl");

            //清空老数据
            ChannelUtils.setChannel(this, "");
            ChannelUtils.clearChannel(this);

            new CompanyBinder(this, this).requestCompanyByUrl(qrCodeLinkUrl, true);
        } catch (Exception e) {
            ToastUtils.show(this, R.string.qr_error);
        }
    }


    //获取短信验证码
    private void requestVerifyCode(final String username) {
        // Without a device id no request is made: push is resumed, a toast is shown and loading
        // never appears. Otherwise the session key is set from the stored company URL before the
        // request URL and parameters are built.
        if (TextUtils.isEmpty(DeviceIdUtils.getDeviceId())) {
            JPushInterface.resumePush(MelteRaApplication.getAppContext());
            ToastUtils.show(MelteRaApplication.getAppContext(), R.string.no_deviceId);
            return;
        } else {
            ApiConfig.setSessionKey(CompanyConfig.getHttpUrl(MelteRaApplication.getAppContext()));
        }

        showLoading();

        RequestQueue queue = RequestQueueProvider.getRequestQueue(MelteRaApplication.getAppContext());
        JsonPostRequest<GetVerifyCodeBean> request;
        ScanData scanData = AccountUtil.getScanData(MelteRaApplication.getAppContext());
        String enterpriseId = scanData.enterpriseId;
        String httpUrl = ApiConfig.obtainCaptchaUrl();

        LogUtils.logInfo("NetService.LOGIN_URL", "--" + httpUrl);

        // Posts the account and the enterprise id from the stored scan data to the captcha URL,
        // and parses the response body into GetVerifyCodeBean.
        request = new JsonPostRequest<>(httpUrl, GetVerifyCodeBean.class,
                ApiConfig.adminLoginParams(username, enterpriseId),
                new Response.Listener<GetVerifyCodeBean>() {
                    @Override
                    public void onResponse(GetVerifyCodeBean response) {
                        // Loading is hidden first, so every branch below runs with the overlay
                        // gone.
                        hideLoading();
                        String code = response.code;
                        switch (code) {
                            // Code 0 means the code was sent: the button is locked and a 60-second
                            // countdown starts. It shows (60), then (59) a second later, down to
                            // (1), and the tick after that restores the text and makes the button
                            // clickable again.
                            case "0":
                                smsLoginTvGetVerifyCode.setClickable(false);
                                countdownSeconds = 60;
                                smsLoginTvGetVerifyCode.setTextColor(getResources().getColor(R.color.tv_verify));
                                smsLoginTvGetVerifyCode.post(countdownTask);//确保主线程执行

                                showCodeSentDialog(response.getPhoneNumber());
                                break;

                            // Failure codes set countdownSeconds to 0, so a countdown still
                            // running from an earlier request stops at its next tick and
                            // re-enables the button.
                            case "400":
                                countdownSeconds = 0;
                                ToastUtils.show(MelteRaApplication.getAppContext(), R.string.parameter_error);
                                break;

                            case "431":
                                countdownSeconds = 0;
                                ToastUtils.show(MelteRaApplication.getAppContext(), R.string.account_is_not_register);
                                break;

                            default:
                                countdownSeconds = 0;
                                ToastUtils.show(MelteRaApplication.getAppContext(), R.string.net_word_error_info);
                                break;
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleRequestError(error);
                    }
                });
        // 30000 ms timeout, zero retries and no backoff: the request is sent once, and a timeout
        // goes to onErrorResponse.
        request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, 0f));
        // The tag marks this as one of this screen's requests in the shared queue, so Volley's
        // cancelAll can match it.
        request.setTag(getRequestTag());
        queue.add(request);

    }

    // 显示验证码已发送提示
    private void showCodeSentDialog(String phoneNumber) {
        // Nothing is shown when the activity is finishing or an earlier dialog is still showing,
        // so repeated code requests do not stack dialogs.
        if (isFinishing()) {
            return;
        }
        if (sendCodeDialog != null && sendCodeDialog.isShowing()) {
            return;
        }
        // The phone number from the response is masked by AppInfoUtil before it is placed into the
        // code_is_send text.
        String strPhone = String.format(MelteRaApplication.getAppContext().getString(R.string.code_is_send), AppInfoUtil.maskPhone(phoneNumber));
        // Confirm dismisses the dialog through the field; ignore does nothing.
        sendCodeDialog = new CertDialog(this, null, strPhone, getString(R.string.cancel), getString(R.string.confirm), new AuthDialogs.HintCallback() {
            @Override
            public void onConfirm() {
                if (sendCodeDialog != null) {
                    sendCodeDialog.dismiss();
                }
            }

            @Override
            public void onIgnore() {
            }
        });
    }

    /**
     * An error with an empty message gets no toast at all, but the loading overlay is hidden in
     * every case.
     */
    private void handleRequestError(VolleyError error) {
        if (!TextUtils.isEmpty(error.getMessage())) {
            // A message mentioning JSONException is shown as result_error; MyVolleyError turns any
            // other message into a toast.
            if (error.getMessage().contains("JSONException")) {
                ToastUtils.show(MelteRaApplication.getAppContext(), R.string.result_error);
            } else {
                MyVolleyError.toast(error);
            }
        }

        hideLoading();
    }


    //短信验证码登录
    private void loginWithAccount(final String username, final String captcha) {
        // The session key, the cleared DemoLogin flag and the base URL are all set before the
        // checks, so they change even when a check below stops the login.
        ApiConfig.setSessionKey(CompanyConfig.getHttpUrl(MelteRaApplication.getAppContext()));
        CertStatusStore.putBoolean(MelteRaApplication.getAppContext(), "DemoLogin", false);
        ApiConfig.configureBaseUrl(MelteRaApplication.getAppContext(), false);
        // Bind code and token, company URL and device id must all be present. Each failure shows
        // its own toast and returns before loading is shown.
        if (TextUtils.isEmpty(AccountUtil.getBindCode(MelteRaApplication.getAppContext()))
                || TextUtils.isEmpty(AccountUtil.getBindToken(MelteRaApplication.getAppContext()))) {
            ToastUtils.show(MelteRaApplication.getAppContext(), R.string.no_bind_company);
            return;
        }
        if (TextUtils.isEmpty(CompanyConfig.getHttpUrl(MelteRaApplication.getAppContext()))) {
            ToastUtils.show(MelteRaApplication.getAppContext(), R.string.plean_scan_bind_company);
            return;
        }
        if (TextUtils.isEmpty(DeviceIdUtils.getDeviceId())) {
            JPushInterface.resumePush(MelteRaApplication.getAppContext());
            ToastUtils.show(MelteRaApplication.getAppContext(), R.string.no_deviceId);
            return;
        }

        showLoading();

        RequestQueue queue = RequestQueueProvider.getRequestQueue(MelteRaApplication.getAppContext());
        JsonPostRequest<LoginResponse> request;
        ScanData scanData = AccountUtil.getScanData(MelteRaApplication.getAppContext());
        String enterpriseId = scanData.enterpriseId;
        // logonUrl is only logged; the request goes to the verifyCaptchaUrl assigned below.
        String httpUrl = ApiConfig.logonUrl;
        LogUtils.logInfo("NetService.LOGIN_URL", "--" + httpUrl);

        httpUrl = ApiConfig.verifyCaptchaUrl();
        // Sends the account, the code and the enterprise id, and parses the body into
        // LoginResponse.
        request = new JsonPostRequest<>(httpUrl, LoginResponse.class,
                ApiConfig.captchaLoginParams(username, captcha, enterpriseId),
                new Response.Listener<LoginResponse>() {
                    @Override
                    public void onResponse(LoginResponse response) {

                        String code = response.code;
                        switch (code) {

                            case "0":
                                // Server time, when present, is stored together with the
                                // first-login flag before the token checks, so it is kept even if
                                // a check below rejects the login.
                                if (!TextUtils.isEmpty(response.serverTime)) {
                                    AccessTokenDto.storeFirstLogin(MelteRaApplication.getAppContext(), true);
                                    AccessTokenDto.storeServerTime(MelteRaApplication.getAppContext(), response.serverTime);
                                }

                                if (response.accessTokenDto == null) {
                                    hideLoading();
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.login_error);
                                    return;
                                }

                                if (response.accessTokenDto.accessToken == null) {
                                    hideLoading();
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.login_error);
                                    return;
                                }

                                // The returned user id must equal the stored user's id. Otherwise
                                // the hard-coded mismatch message is shown and no login state is
                                // saved.
                                if (!IDPUser.getIDPUser(SMSLoginActivity.this).userId.equals(response.userInfo.userId)) {
                                    hideLoading();
                                    ToastUtils.show(MelteRaApplication.getAppContext(), "登录账号与使用证书账号不一致");
                                    return;
                                }

                                // This is the only path that keeps the overlay up;
                                // onLoginSucceeded hides it after storing the session.
                                onLoginSucceeded(response.secret, response.userInfo, response.accessTokenDto, response.isAdmin());
                                break;

                            // Each remaining code hides the overlay and shows its own toast;
                            // unknown codes get login_error.
                            case "431":
                                hideLoading();
                                ToastUtils.show(MelteRaApplication.getAppContext(), R.string.user_no_exist);
                                break;

                            case "439":
                                hideLoading();
                                ToastUtils.show(MelteRaApplication.getAppContext(), R.string.verify_error);
                                break;

                            case "442":
                                hideLoading();
                                ToastUtils.show(MelteRaApplication.getAppContext(), R.string.account_locked);
                                break;

                            //设备已经在线（账号在其他设备登录）
                            case "601":
                                hideLoading();
                                ToastUtils.show(MelteRaApplication.getAppContext(), R.string.other_device_online);
                                break;

                            default:
                                hideLoading();
                                ToastUtils.show(MelteRaApplication.getAppContext(), R.string.login_error);
                                break;
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleRequestError(error);
                    }
                });

        request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, 0f));
        request.setTag(getRequestTag());
        queue.add(request);
    }

    @Override
    public int getLoadingLayoutId() {
        return 0;
    }

    /**
     * The first VISIBLE call inflates the stub's layout, and ViewStub passes later calls on to the
     * inflated view. The null check covers calls made after the bound fields have been cleared.
     */
    @Override
    public void showLoading() {
        if (vsLoading != null) {
            vsLoading.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideLoading() {
        if (vsLoading != null) {
            vsLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Protected, so a subclass can give its requests a different tag.
     */
    protected String getRequestTag() {
        return SMSLoginActivity.class.getName();
    }

    /**
     * Each run shows the current count, decrements it and reposts itself on the same view one
     * second later. At 0 it restores the text and colour, makes the view clickable and stops
     * reposting.
     */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (countdownSeconds > 0) {
                smsLoginTvGetVerifyCode.setClickable(false);
                smsLoginTvGetVerifyCode.setTextColor(getResources().getColor(R.color.tv_verify_less));
                smsLoginTvGetVerifyCode.setText(getString(R.string.send_again) + "(" + countdownSeconds + ")");
                countdownSeconds--;
                smsLoginTvGetVerifyCode.postDelayed(countdownTask, 1000);
            } else {
                smsLoginTvGetVerifyCode.setTextColor(getResources().getColor(R.color.tv_verify));
                smsLoginTvGetVerifyCode.setText(getString(R.string.send_again));
                smsLoginTvGetVerifyCode.setClickable(true);
            }
        }
    };

    /**
     * Created on the first successful login and reused afterwards.
     */
    private UserLoginAndLockManager userLoginLockManager = null;

    /**
     * Stops location, sets the login flags and resumes push if it was stopped. It then stores the
     * user, an audit entry, the token time, the token, the admin flag and the secret, refreshes
     * the app list and opens the main screen.
     */
    private void onLoginSucceeded(String secret, IDPUser idpUser, AccessTokenDto accessTokenDto, boolean isAdmin) {
        if (locationService != null) {
            // 关闭定位
            locationService.stop();
        }

        if (userLoginLockManager == null) {
            userLoginLockManager = new UserLoginAndLockManager(MelteRaApplication.getAppContext());
        }

        LoginPrefs.setFlag(MelteRaApplication.getAppContext(), true);
        CertStatusStore.putBoolean(MelteRaApplication.getAppContext(), "islogin_status", true);

        //开启云推送
        if (JPushInterface.isPushStopped(MelteRaApplication.getAppContext())) {
            JPushInterface.resumePush(MelteRaApplication.getAppContext());
        }

        //登录成功存储用户信息
        IDPUser.storeIDPUserInfo(MelteRaApplication.getAppContext(), idpUser);
        // The bind username is set to the user id here, so the check below compares the user id
        // with the value just written, and saveFiveGesture then stores 0 for that user.
        IDPUser.storeBindUsername(MelteRaApplication.getAppContext(), idpUser.userId);

        if (!TextUtils.isEmpty(idpUser.userId) && idpUser.userId.equals(IDPUser.getBindUsername(MelteRaApplication.getAppContext()))) {
            userLoginLockManager.saveFiveGesture(IDPUser.getBindUsername(MelteRaApplication.getAppContext()), 0);
        }

        // The audit LOGIN entry records the stored company name and the user's name.
        AuditLogger.log(MelteRaApplication.getAppContext(), AccountUtil.getScanData(MelteRaApplication.getAppContext()).enterpriseFullName, idpUser.username, "LOGIN");

        //存储 token 当前时间
        CertStatusStore.putLong(this, "token_time", System.currentTimeMillis());
        // The token is stored right after token_time, which holds the device clock in milliseconds
        // at this login.
        AccessTokenDto.storeAccessTokenDtoInfo(MelteRaApplication.getAppContext(), accessTokenDto);
        LoginResponse.storeIsAdmin(MelteRaApplication.getAppContext(), isAdmin);
        LoginResponse.storeNewSecret(MelteRaApplication.getAppContext(), secret);

        // Refreshes the live app-list fragment when one exists; otherwise a new, unattached
        // fragment is created only to call refreshIdpApps.
        if (IDPAppAuthenticationFragment.instance != null) {
            IDPAppAuthenticationFragment.instance.refreshIdpApps();
        } else {
            IDPAppAuthenticationFragment authenticationFragment = new IDPAppAuthenticationFragment();
            authenticationFragment.refreshIdpApps();
        }
        hideLoading();
        ToastUtils.show(MelteRaApplication.getAppContext(), R.string.login_success);
        // The main screen opens with false passed to startWithGesture, and finish removes this
        // screen from the back stack.
        IDPMainActivity.startWithGesture(this, false);
        finish();


    }
}
