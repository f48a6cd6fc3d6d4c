/*
 * Runs the account screen, which hosts either the login fragment or the master-password fragment
 * and handles QR codes scanned from it. Static launch helpers start it with an OpenType extra, and
 * the static currentOpenType keeps a second login or master-password screen from being stacked
 * while one is open. A scan result comes back through onActivityResult and is decrypted. The
 * decoded text is then routed to one of four flows: link-based company binding, VPN certificate
 * notice, invite registration or direct company binding. Binding stores the enterprise host, app
 * key and secret, then restarts the activity on the login screen; the invite flow posts to the
 * enterprise host and, on success, opens the invite-registration screen.
 */
package com.meltera.idp4.activity.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import butterknife.ButterKnife;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.meltera.idp4.R;
import com.meltera.idp4.activity.base.BaseNoDrawerActivity;
import com.meltera.idp4.activity.main.IDPMainActivity;
import com.meltera.idp4.activity.set.InviteRegisterActivity;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.db.UserLoginAndLockManager;
import com.meltera.idp4.domain.AccountAndPTwelve;
import com.meltera.idp4.domain.IDPUser;
import com.meltera.idp4.domain.ScanData;
import com.meltera.idp4.domain.User;
import com.meltera.idp4.domain.VPNScanBean;
import com.meltera.idp4.domain.VerifyInviteQrCodeBean;
import com.meltera.idp4.domain.VerifyInviteQrCodeRequest;
import com.meltera.idp4.fragments.LoginFragmentTwo;
import com.meltera.idp4.fragments.MasterPasswordSettingFragment;
import com.meltera.idp4.net.response.QRResponse;
import com.meltera.idp4.net.response.VerifyInviteQrCodeResponse;
import com.meltera.idp4.utils.JzytJin;
import com.sangfor.ssl.SangforAuth;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AuthDialogs;
import unnamed.AuthInterceptor;
import unnamed.CertStatusStore;
import unnamed.ChannelUtils;
import unnamed.CompanyConfig;
import unnamed.CompanyDecoder;
import unnamed.DeviceIdUtils;
import unnamed.AccountUtil;
import unnamed.JsonParser;
import unnamed.LogUtils;
import unnamed.HttpManager;
import unnamed.ToastUtils;
import unnamed.AppInfoUtil;
import unnamed.VpnManager;
import unnamed.SangforLoginTask;
import unnamed.ProgressDialogUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.greenrobot.eventbus.EventBus;
import unnamed.ConfirmDialog;
import unnamed.LoadingEvent;
import unnamed.LifecycleCallback;
import unnamed.ApiConfig;
import unnamed.ScreenUtils;
import unnamed.ErrorReporter;

public class AccountActivity extends BaseNoDrawerActivity
        implements LoginFragmentTwo.LoginListener, MasterPasswordSettingFragment.Listener, LifecycleCallback {
    /**
     * URL read from a link-type QR code in handleQrLink, which then fetches it to get the
     * encrypted company data.
     */
    private String qrCodeLinkUrl;
    /**
     * Most recent decrypted payload from fetchQrLinkInfo, kept so it can be passed on to
     * bindEnterprise.
     */
    private String decodedInfo = "";
    /**
     * Created lazily in initVpnConnection and reused after that; the reconnect dialog builds its
     * own separate instance instead.
     */
    SangforLoginTask vpnHelper;
    /**
     * Invite code parsed in handleInviteQrCode; the asynchronous verify callback reads its state,
     * UUID and creator again, so it must stay set until that response arrives.
     */
    private VerifyInviteQrCodeBean inviteQrCode;
    /**
     * Enterprise host from the invite code, with one trailing slash removed, shared with the
     * verify callback.
     */
    private String host;
    /**
     * SIM subscriber ID when READ_PHONE_STATE is granted, otherwise the fallback ID from
     * DeviceIdUtils; sent with the invite verification.
     */
    private String subscriberId;
    private TelephonyManager telephonyManager;
    /**
     * The one confirmation dialog shared by both dialog methods; while it is showing, neither
     * method opens another.
     */
    private ConfirmDialog dialog;

    @Override
    public void showLoading() {
        super.showLoading();
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
    }

    /**
     * Selects what the activity shows: only Login and MasterPassword map to a fragment in
     * showFragment, and None marks that no screen is open.
     */
    public enum OpenType {
        None,
        Register,
        Login,
        ChangePassword,
        MasterPassword,
        FirstLogin,
    }

    /**
     * Latest created instance, cleared in onDestroy only when it still points to this object, so
     * an older instance being destroyed cannot clear a newer one.
     */
    public static AccountActivity instance;

    private static String pendingInfo = "";

    /**
     * Intent extra key under which launch stores the OpenType and onCreate reads it back.
     */
    private static String openTypeKey = "open_type";
    /**
     * Process-wide guard read by launchLogin, launchMasterPassword and onKeyDown; finish sets it
     * to null and onDestroy to None, so after either call a new login launch is no longer blocked.
     */
    private static OpenType currentOpenType = OpenType.None;

    /**
     * On the "SPG" channel with a stored true "SPG_Cert_Status" and login type "USER_SMS", the SMS
     * login screen opens and the caller is finished. Otherwise this activity starts with the open
     * type as an extra and no transition animation.
     */
    public static void launch(Activity activity, OpenType openType, int[] position) {
        if ("SPG".equals(ChannelUtils.getChannel(activity))
                && CertStatusStore.getBoolean(activity, "SPG_Cert_Status")
                && ChannelUtils.getLoginType(activity).equals("USER_SMS")) {
            Intent intent = new Intent();
            intent.setClass(activity, SMSLoginActivity.class);
            activity.startActivity(intent);
            activity.finish();
        } else {
            Intent intent = new Intent(activity, AccountActivity.class);
            intent.putExtra(openTypeKey, openType);
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
        }

    }

    /**
     * Returns at once if a login screen is already marked open, so repeated triggers (for example
     * several expired sessions) do not stack screens. Otherwise it marks Login and launches with
     * the screen centre, e.g. 1080x1920 gives {540, 960}.
     */
    public static void launchLogin(Activity activity) {
        if (currentOpenType == OpenType.Login) {
            return;
        }
        currentOpenType = OpenType.Login;
        int x = ScreenUtils.getScreenWidth(activity) / 2;
        int y = ScreenUtils.getScreenHeight(activity) / 2;
        launchLoginAt(activity, new int[]{x, y});
    }

    /**
     * Same as launchLogin without the duplicate check, for callers that must show login even while
     * currentOpenType is already Login.
     */
    public static void forceLaunchLogin(Activity activity) {
        currentOpenType = OpenType.Login;
        int x = ScreenUtils.getScreenWidth(activity) / 2;
        int y = ScreenUtils.getScreenHeight(activity) / 2;
        launchLoginAt(activity, new int[]{x, y});
    }

    public static void launchLoginAt(Activity activity, int[] position) {
        launch(activity, OpenType.Login, position);
    }

    /**
     * Guarded like launchLogin, using OpenType.MasterPassword as the marker.
     */
    public static void launchMasterPassword(Activity activity) {
        if (currentOpenType == OpenType.MasterPassword) {
            return;
        }
        currentOpenType = OpenType.MasterPassword;
        int x = ScreenUtils.getScreenWidth(activity) / 2;
        int y = ScreenUtils.getScreenHeight(activity) / 2;
        launchMasterPasswordAt(activity, new int[]{x, y});
    }

    public static void launchMasterPasswordAt(Activity activity, int[] position) {
        launch(activity, OpenType.MasterPassword, position);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        // Published before the fragment is shown so the binding flows can finish this instance.
        instance = this;
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        ButterKnife.bind(this);
        Intent intent = getIntent();
        // The open type comes from the extra written in launch; showFragment switches on it.
        OpenType openType = (OpenType) intent.getSerializableExtra(openTypeKey);
        showFragment(openType);
    }

    private void showFragment(OpenType openType) {
        // Only Login and MasterPassword place a fragment in rl_content; other types leave the
        // container empty.
        switch (openType) {
            case Login:
                // The login fragment is added with its class name as tag so it can be looked up
                // later; the master-password fragment has no tag.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.rl_content, LoginFragmentTwo.newInstance(this), LoginFragmentTwo.class.getSimpleName())
                        .commit();
                break;
            case MasterPassword:
                getSupportFragmentManager().beginTransaction().replace(R.id.rl_content, MasterPasswordSettingFragment.newInstance(this)).commit();
                break;
            default:
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        super.finish();
        // Clearing the marker here, and not only in onDestroy, lets a new login launch pass the
        // guard as soon as this screen starts closing.
        currentOpenType = null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        currentOpenType = OpenType.None;
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Pops the fragment back stack after the default back handling has run.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onLoginFinished(boolean isSuccess) {
        if (isSuccess) {
            showFragment(OpenType.MasterPassword);
        } else {
            IDPMainActivity.startWithGesture(this, false);
            finish();
        }

    }

    @Override
    public void onMasterPasswordFinished() {
        // Shows the current login state as the text "true" or "false" before closing.
        ToastUtils.show(this.getApplicationContext(), User.isLogin(this.getApplicationContext()) + "");
        finish();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press while the login screen is marked open goes to the application's
        // handler and is consumed. Repeats and other screens get the default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((event.getRepeatCount() == 0) && (currentOpenType == OpenType.Login)) {
                MelteRaApplication.getInstance().handleBackPress();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onShowLogin() {
        showFragment(OpenType.Login);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 belongs to the VPN SDK's own authentication and is forwarded unchanged;
        // every other request needs RESULT_OK and non-null data.
        if (requestCode == 1) {
            SangforAuth.getInstance().onActivityResult(requestCode, resultCode);
        } else {
            if (data == null) {
                return;
            }
            if (resultCode != Activity.RESULT_OK) {

                return;
            }
            // 273 is the scanner's request code; the scanned text is JSON with an "authKey" and an
            // encrypted "info" field.
            if (requestCode == 273) { //识别成功
                String result = data.getStringExtra("RESULT_SCAN");
                LogUtils.logInfo(getLogTag(), getLogTag() + " contents:" + result);
                try {
                    JSONObject object = new JSONObject(result);
                    // An 8-character authKey is first turned into the real key by JzytJin; any
                    // other length is used as the key directly. Missing fields, bad JSON or a
                    // decode error all fall to the catch below, which shows the QR error toast.
                    String authKey = object.getString("authKey");
                    /**
                     * 8位的key需先解密，其余直接使用；解密后的data
                     */
                    String decodeData = CompanyDecoder.decode(object.getString("info"),
                            authKey.length() == 8 ? new JzytJin().getValueData(authKey) : authKey);

                    // Routing is by substring over the whole decoded text, in this order, so a
                    // link code wins over VPN, invite or bind markers. Only when no marker matches
                    // is a 16-character authKey treated as a direct company-bind code.
                    if (decodeData.contains("qrCodeLinkUrl")) {
                        handleQrLink(decodeData);
                    } else if (decodeData.contains("vh") && decodeData.contains("vp") && decodeData.contains("un") && decodeData.contains("us")) {
                        // The VPN fields lead only to a notice dialog when VPN is enabled; with
                        // VPN off the user is told the company has no VPN.
                        if (VpnManager.getInstance(AccountActivity.this).isEnabledVPN()) {
                            showCertRebindDialog(decodeData);
                        } else {
                            ToastUtils.show(MelteRaApplication.getAppContext(),
                                    getString(R.string.company_no_vpn));
                        }
                    } else if (decodeData.contains("state") && decodeData.contains("enterpriseUuid") &&
                            decodeData.contains("creator") && decodeData.contains("host")) {
                        handleInviteQrCode(decodeData);
                    } else if (TextUtils.equals(authKey.length() + "", "16")) {
                        handleScanBind(decodeData);
                    } else {
                        ToastUtils.show(MelteRaApplication.getAppContext(), getString(R.string.qr_error));
                    }
                } catch (Exception e) {
                    ErrorReporter.report(e);
                    ToastUtils.show(MelteRaApplication.getAppContext(), getString(R.string.qr_error));
                }
            }
        }
    }

    private void showCertRebindDialog(final String data) {
        // Skips a dialog on a closing activity and does not open a second one over the shared
        // dialog; both buttons only dismiss it.
        if (isFinishing()) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = new ConfirmDialog(
                this,
                null,
                "如果您需要重新下载证书请先扫描绑定公司二维码，" +
                        "然后在VPN连接页面扫码下载证书，此时会删除您手机中已经存在的证书，请确定您的操作。",
                getString(R.string.cancel),
                getString(R.string.confirm),
                new AuthDialogs.HintCallback() {
                    @Override
                    public void onConfirm() {
                        if (dialog != null)
                            dialog.dismiss();
                    }

                    @Override
                    public void onIgnore() {
                        if (dialog != null)
                            dialog.dismiss();
                    }
                });
    }

    /**
     * Creates the VPN login helper once, re-initializes it on every call, and closes any progress
     * dialog that is still open; failures are reported and not rethrown.
     */
    private void initVpnConnection() {
        try {
            if (vpnHelper == null) {
                vpnHelper = new SangforLoginTask(this, this);
            }
            vpnHelper.init();
            if (ProgressDialogUtils.isShowing()) {
                ProgressDialogUtils.dismiss();
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    private void handleInviteQrCode(final String data) {
        // Resumes push if it was stopped, and again below when there is no device ID.
        if (JPushInterface.isPushStopped(this)) {
            JPushInterface.resumePush(this);

        }
        Gson gson = new Gson();
        inviteQrCode = gson.fromJson(data, VerifyInviteQrCodeBean.class);
        host = inviteQrCode.getHost();
        if (inviteQrCode.getHost().charAt(host.length() - 1) == '/') {
            host = host.substring(0, host.length() - 1);
            LogUtils.logInfo("AccountActivity", "host->" + host);
        }

        try {
            if (telephonyManager == null) {
                telephonyManager = (TelephonyManager)
                        getSystemService(TELEPHONY_SERVICE);
            }
            // 无权限时使用下方的备用标识
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                // Stays null or keeps its earlier value when the permission is missing; the empty
                // check below then supplies the fallback ID.
                subscriberId = telephonyManager.getSubscriberId();
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }

        if (TextUtils.isEmpty(subscriberId)) {
            subscriberId = DeviceIdUtils.getFallbackId();
        }

        // Without a device ID the request cannot identify the phone, so the flow stops before the
        // loading indicator is shown.
        if (TextUtils.isEmpty(DeviceIdUtils.getDeviceId())) {
            JPushInterface.resumePush(MelteRaApplication.getAppContext());
            ToastUtils.show(MelteRaApplication.getAppContext(), R.string.no_deviceId);
            return;
        }
        showLoading();
        final String url = host + ApiConfig.verifyInviteQrCodePath;
        LogUtils.logInfo("1111", "2222url===" + inviteQrCode.getEnterpriseUuid());
        // The request carries the code's state, enterprise UUID and creator, the fixed platform
        // "ANDROID", the device ID and the subscriber ID.
        final VerifyInviteQrCodeRequest verifyInviteQrCodeRequest = new VerifyInviteQrCodeRequest(inviteQrCode.getState(), inviteQrCode.getEnterpriseUuid(),
                inviteQrCode.getCreator(), "ANDROID", DeviceIdUtils.getDeviceId(), subscriberId);

        OkHttpClient httpClient = null;
        // Some builds need the auth and header interceptors on this client; otherwise a plain
        // client is used.
        if (AppInfoUtil.needsInterceptors(this)) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addInterceptor(new AuthInterceptor().create(this));
            builder.addInterceptor(new MelteRaApplication.HeaderInterceptor());
            httpClient = builder.build();
        } else {
            httpClient = new OkHttpClient();
        }

        final String requestBody = new Gson().toJson(verifyInviteQrCodeRequest);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody);
        httpClient.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only HTTP 200 is parsed. The body is read here on the network thread before
                // switching to the UI thread, and an empty body just hides the loading indicator.
                if (response.code() == 200) {
                    final String responseBody = response.body().string();
                    LogUtils.logInfo("AccountActivity", "result-->" + responseBody);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            Gson gson = new Gson();
                            if (TextUtils.isEmpty(responseBody)) {
                                return;
                            }
                            VerifyInviteQrCodeResponse baseResponse = gson.fromJson(responseBody, VerifyInviteQrCodeResponse.class);
                            // Business code "0" opens invite registration with the invite fields
                            // and the returned enterprise ID, then closes this screen. "400" shows
                            // the expired-code toast, and any other code is only logged.
                            switch (baseResponse.code) {
                                case "0":
                                    Intent intent = new Intent(AccountActivity.this, InviteRegisterActivity.class);
                                    intent.putExtra("from", 2);
                                    intent.putExtra("host", host);
                                    intent.putExtra("enterpriseId", baseResponse.enterpriseId);
                                    intent.putExtra("state", inviteQrCode.getState());
                                    intent.putExtra("enterpriseuuid", inviteQrCode.getEnterpriseUuid());
                                    intent.putExtra("creator", inviteQrCode.getCreator());
                                    startActivity(intent);
                                    AccountActivity.this.finish();
                                    break;
                                case "400":
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.qr_code_lose_efficacy);
                                    break;
                                default:
                                    LogUtils.logInfo("AccountActivity", "baseResponse.errorNumber-->" + baseResponse.code);

                            }

                        }
                    });
                } else {
                    // Any non-200 HTTP status is reported as a network error.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            ToastUtils.show(MelteRaApplication.getAppContext(), R.string.net_word_error_info);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.logInfo("AccountActivity", "error-->" + e.getMessage());
                // Transport failure: clears both the activity's loading indicator and the global
                // progress dialog before showing the network error.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        ProgressDialogUtils.dismiss();
                        ToastUtils.show(MelteRaApplication.getAppContext(), R.string.net_word_error_info);
                    }
                });

            }
        });


    }

    /**
     * Binds a company directly from decoded data. Unlike bindEnterprise it keeps the host as given
     * (including any trailing slash) and does not require a PKI code.
     */
    private void handleScanBind(String decodeData) {

        /* 一次性登录码需先登录 */
        if (decodeData.contains("oneTimeLoginCode")) {
            ToastUtils.show(MelteRaApplication.getAppContext(), getString(R.string.login_must_login));
            return;
        }

        try {
            Gson gson = new Gson();
            final ScanData scanData = gson.fromJson(decodeData, ScanData.class);
            LogUtils.logInfo(getLogTag(), getLogTag() + " jsonObject:" + scanData.toString());
            // Credentials, login type, base URL, scan data and the bound flag are all stored
            // before the completeness check. A code missing fields therefore still leaves the
            // company bound.
            AccountUtil.setAppKey(MelteRaApplication.getAppContext(), scanData.appKey);
            AccountUtil.setAppSecret(MelteRaApplication.getAppContext(), scanData.appSecret);
            AccountUtil.setLoginType(MelteRaApplication.getAppContext(), scanData.loginType);
            LogUtils.logInfo("HTTP_URL", "scanData.enterpriseHost2-->" + scanData.enterpriseHost);
            ApiConfig.baseUrl = scanData.enterpriseHost;
            CompanyConfig.saveHost(this, scanData.enterpriseHost);
            CompanyConfig.setBaseUrl(this, scanData.enterpriseHost);
            LogUtils.logInfo("httpUrl", "3333" + scanData.enterpriseHost);
            AccountUtil.saveScanData(MelteRaApplication.getAppContext(), scanData);
            AccountUtil.setLoginFlag(MelteRaApplication.getAppContext(), true);//系统已经绑定
            // With appKey, appSecret, host and logoUrl all present, this screen and the published
            // instance are finished and login is launched anew. If any is empty the user stays
            // here without a message.
            if (TextUtils.isEmpty(scanData.appKey) || TextUtils.isEmpty(scanData.appSecret) || TextUtils.isEmpty(scanData.enterpriseHost) || TextUtils.isEmpty(scanData.logoUrl)
                    ) {
            } else {
                finish();
                if (instance != null)
                    instance.finish();
                launchLoginAt(this, null);
            }
        } catch (Exception e) {
            ToastUtils.show(MelteRaApplication.getAppContext(), getString(R.string.qr_error));
            ErrorReporter.report(e);
        }
    }

    /**
     * 处理带链接的二维码：需要VPN时提示重连，否则获取公司配置
     *
     * @param decodeData
     * @throws JSONException
     */
    private void handleQrLink(String decodeData) throws JSONException {
        // Throws JSONException when the URL field is missing; onActivityResult catches it and
        // shows the QR error.
        JSONObject object = new JSONObject(decodeData);
        qrCodeLinkUrl = object.getString("qrCodeLinkUrl");
        // The substring check keeps getBoolean from running when the flag is absent; only an
        // explicit true asks to drop the current VPN.
        if (decodeData.contains("enabledVPN") && object.getBoolean("enabledVPN")) {
            showVpnReconnectDialog(decodeData, object);
        } else {
            initVpnConnection();
            // Without VPN, the VPN flag and channel are cleared and the scanned VPN settings are
            // saved before fetching the link, so the fetched company data is bound under those
            // settings.
            CertStatusStore.putBoolean(this,
                    "is_geer_vpn", false);
            ChannelUtils.setChannel(this, "");
            VPNScanBean vpnScanBean = new Gson().fromJson(decodeData, VPNScanBean.class);
            VpnManager.save(this, vpnScanBean);
            ChannelUtils.clearChannel(this);
            fetchQrLinkInfo(qrCodeLinkUrl);
        }


    }

    private void showVpnReconnectDialog(final String data, final JSONObject object) {
        // Same guards as showCertRebindDialog. Confirm drops the current account and starts a new
        // VPN login from the scanned data; ignore only dismisses.
        if (isFinishing()) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = new ConfirmDialog(
                this,
                null,
                "重新扫码绑定公司会断开您当前的VPN连接，您需要重新连接VPN或者重新扫码下载证书连接VPN。请确定您的操作。",
                getString(R.string.cancel),
                getString(R.string.confirm),
                new AuthDialogs.HintCallback() {
                    @Override
                    public void onConfirm() {
                        if (dialog != null)
                            dialog.dismiss();
                        try {
                            initVpnConnection();
                            AccountUtil.clearAccount(AccountActivity.this);
                            // A separate helper from the vpnHelper field, used only for this login
                            // call.
                            SangforLoginTask vpnHelper = new SangforLoginTask(AccountActivity.this, AccountActivity.this);
                            vpnHelper.login(data, object,
                                    "AccountActivity");
                        } catch (JSONException e) {
                            ErrorReporter.report(e);
                        }

                        // Closes the screen on confirm even when the VPN login threw a
                        // JSONException.
                        finish();
                    }

                    @Override
                    public void onIgnore() {
                        if (dialog != null)
                            dialog.dismiss();
                    }
                });
    }

    /**
     * Fetches the encrypted company data behind a link QR code; an empty formatted URL stops the
     * flow after hiding the loading indicator.
     */
    private void fetchQrLinkInfo(String fetchLinkInfoUrl) {
        showLoading();
        final String url = ProgressDialogUtils.formatUrl(
                fetchLinkInfoUrl);
        if (TextUtils.isEmpty(url)) {
            hideLoading();
            return;
        }
        final OkHttpClient httpClient = HttpManager.getInstance().buildClient();
        final Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        final Call httpCall = httpClient.newCall(request);
        httpCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the network thread for every HTTP status; the JSON code
                // inside it, not the HTTP status, decides the outcome.
                final String responseBody = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        QRResponse result = JsonParser.fromJson(responseBody, QRResponse.class);
                        // No parseable response at all is shown as a QR error.
                        if (result == null) {
                            ToastUtils.show(AccountActivity.this, R.string.qr_error);
                        } else {
                            String code = result.code;
                            // With no code field, the response itself holds authKey and info at
                            // top level. Here the key is always run through JzytJin, unlike the
                            // scan path where only 8-character keys are.
                            if (code == null) {
                                CertStatusStore.putBoolean(AccountActivity.this, "WiFiLoginState", false);
                                /**
                                 * 解密获取key
                                 */
                                String authKey = new JzytJin().getValueData(result.getAuthKey());
                                /**
                                 * 解密后的data
                                 */
                                String decodeData = CompanyDecoder.decode(result.getInfo(), authKey);
                                decodedInfo = decodeData;
                                bindEnterprise(decodedInfo);
                            } else {
                                // With code "200" the payload is inside the "data" field, which is
                                // parsed as a nested response and decoded the same way.
                                if (code.equals("200")) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(responseBody);
                                        String data = jsonObject.getString("data");
                                        QRResponse response = new Gson().fromJson(data, QRResponse.class);
                                        CertStatusStore.putBoolean(AccountActivity.this, "WiFiLoginState", false);
                                        /**
                                         * 解密获取key
                                         */
                                        String authKey = new JzytJin().getValueData(response.getAuthKey());
                                        String info = response.getInfo();
                                        /**
                                         * 解密后的data
                                         */
                                        String decodeData = CompanyDecoder.decode(info, authKey);
                                        decodedInfo = decodeData;
                                        bindEnterprise(decodedInfo);
                                    } catch (JSONException e) {
                                        ErrorReporter.report(e);
                                        // Posts a loading event with value 1 before the error
                                        // toast when the wrapped payload cannot be read.
                                        EventBus.getDefault().post(new LoadingEvent(1));
                                        ToastUtils.show(AccountActivity.this, R.string.qr_error);
                                    }
                                } else if (code.equals("401")) {
                                    ToastUtils.show(AccountActivity.this, R.string.toast_qr_no_our_company);
                                } else if (code.equals("425")) {
                                    ToastUtils.show(AccountActivity.this, R.string.toast_qr_useless);
                                } else if (code.equals("426")) {
                                    ToastUtils.show(AccountActivity.this, R.string.toast_qr_out_time);
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call call, final IOException e) {
                // Network failure: logs the message, hides the loading indicator and reports no
                // network.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.logInfo("AccountActivity", e.getMessage());
                        hideLoading();
                        ToastUtils.show(AccountActivity.this, R.string.no_net);
                    }
                });

            }
        });
    }

    /**
     * Binds the company from decrypted link data, which requires a non-empty host and a PKI code.
     * appKey, appSecret and login type are saved first, so they remain stored even when binding
     * then fails.
     */
    private void bindEnterprise(String decodeData) {
        try {
            ScanData scanData = JsonParser.fromJson(decodeData, ScanData.class);
            LogUtils.logInfo(getLogTag(), getLogTag() + " jsonObject:" + scanData.toString());
            AccountUtil.setAppKey(MelteRaApplication.getAppContext(), scanData.appKey);
            AccountUtil.setAppSecret(MelteRaApplication.getAppContext(), scanData.appSecret);
            AccountUtil.setLoginType(MelteRaApplication.getAppContext(), scanData.loginType);
            LogUtils.logInfo("AccountActivity", "绑定公司！");
            if (!TextUtils.isEmpty(scanData.enterpriseHost) && scanData.enterpriseHost.charAt(scanData.enterpriseHost.length() - 1) == '/') {
                scanData.enterpriseHost = scanData.enterpriseHost.substring(0, scanData.enterpriseHost.length() - 1);
                LogUtils.logInfo("AccountActivity", "9999->" + scanData.enterpriseHost);
            }
            LogUtils.logInfo("HTTP_URL", "scanData.enterpriseHost2-->" + scanData.enterpriseHost);

            if (TextUtils.isEmpty(scanData.enterpriseHost)) {
                ToastUtils.show(this, R.string.bind_failed);
                return;
            }
            if (scanData != null) {
                // A PKI code is required. Before binding, the current user's stored account UUID,
                // P12 data and password are set to empty strings, "my_cert" is cleared and the
                // lock type is reset to "0".
                if (!TextUtils.isEmpty(scanData.pkiCode)) {
                    AccountAndPTwelve accountAndPTwelve = new AccountAndPTwelve();
                    accountAndPTwelve.setAccountUuid("");
                    accountAndPTwelve.setP12Data("");
                    accountAndPTwelve.setP12Pwd("");
                    UserLoginAndLockManager manager = new UserLoginAndLockManager(this);
                    manager.saveAccountAndP12(IDPUser.getIDPUser(this).userId, accountAndPTwelve);
                    CertStatusStore.putString(this,
                            "my_cert", "");
                    manager.updateLockType(IDPUser.getIDPUser(this).userId, "0");

                    // The in-memory base URL and the saved host are both set, so requests made in
                    // this process and after a restart use the new company.
                    ApiConfig.baseUrl = scanData.enterpriseHost;
                    CompanyConfig.saveHost(this, scanData.enterpriseHost);
                    CompanyConfig.setBaseUrl(this, scanData.enterpriseHost);
                    LogUtils.logInfo("httpUrl", "2222" + scanData.enterpriseHost);
                    AccountUtil.saveScanData(MelteRaApplication.getAppContext(), scanData);

                    AccountUtil.savePkiCode(MelteRaApplication.getAppContext(), scanData.pkiCode);
                    AccountUtil.setLoginFlag(MelteRaApplication.getAppContext(), true);//系统已经绑定
                    ToastUtils.show(this, R.string.bind_success);
                    // Same completeness rule as handleScanBind: with all four fields present the
                    // screens close and login opens anew; otherwise the screen stays after the
                    // success toast.
                    if (TextUtils.isEmpty(scanData.appKey) || TextUtils.isEmpty(scanData.appSecret) || TextUtils.isEmpty(scanData.enterpriseHost) || TextUtils.isEmpty(scanData.logoUrl)
                            ) {
                    } else {
                        finish();
                        if (instance != null)
                            instance.finish();
                        launchLoginAt(this, null);
                    }
                } else {
                    // A missing PKI code leaves the earlier credentials stored but does not set
                    // the host or the bound flag.
                    ToastUtils.show(this, R.string.bind_failed);
                }
            } else {
                ToastUtils.show(this, R.string.bind_failed);
            }
        } catch (Exception e) {
            ToastUtils.show(MelteRaApplication.getAppContext(), getString(R.string.qr_error));
            ErrorReporter.report(e);
        }
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

}
