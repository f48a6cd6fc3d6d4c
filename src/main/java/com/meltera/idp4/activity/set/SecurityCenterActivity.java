/*
 * Runs the security-center screen: a list of login-type entries (gesture, fingerprint, and face
 * when the enterprise enables real-person checks), a password-free login checkbox, a certificate
 * label and a real-name row. onCreate reads the user's stored lock type, builds the list and wires
 * the checkbox. Turning the checkbox on marks password-free login directly when a certificate is
 * already saved; otherwise it asks for the password and downloads one over OkHttp. Volley requests
 * fetch enterprise settings and the user's real-name record, and start and submit an RPSDK face
 * check. The lock and login types stored in UserLoginAndLockManager are the shared state: EventBus
 * events, item clicks and lifecycle callbacks write or reread them, and refreshLockState rebuilds
 * the list and checkbox from them.
 */
package com.meltera.idp4.activity.set;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.alibaba.security.rp.RPSDK;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.meltera.idp4.R;
import com.meltera.idp4.activity.base.BaseLoadNoRevealActivity;
import com.meltera.idp4.activity.forgetpassword.VerifyAccountActivity;
import com.meltera.idp4.adapter.SecurityCenterAdapter;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.db.UserLoginAndLockManager;
import com.meltera.idp4.domain.AccountAndPTwelve;
import com.meltera.idp4.domain.IDPUser;
import com.meltera.idp4.domain.P12Bean;
import com.meltera.idp4.fingerprintutils.ETASFingerprint;
import com.meltera.idp4.net.MyVolleyError;
import com.meltera.idp4.net.response.BaseResponse;
import com.meltera.idp4.net.response.EnterpriseRealPersonSetting;
import com.meltera.idp4.net.response.EnterpriseSettingInfoResponse;
import com.meltera.idp4.net.response.LoginResponse;
import com.meltera.idp4.net.response.PResponse;
import com.meltera.idp4.net.response.RealPersonAuthRecordResponse;
import com.meltera.idp4.net.response.RealPersonVerifyToken;
import com.meltera.idp4.otputils.OtpProvider;
import com.meltera.idp4.securitymodule.face.CloudAuthErrorEnum;
import com.meltera.idp4.securitymodule.face.FaceSetting;
import com.meltera.idp4.utils.JzytJin;
import com.meltera.idp4.view.MyNormalActionBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AuthDialogs;
import unnamed.AccountUtil;
import unnamed.AppInfoUtil;
import unnamed.AuthInterceptor;
import unnamed.CertEncoder;
import unnamed.CertStatusStore;
import unnamed.CipherUtils;
import unnamed.CompanyConfig;
import unnamed.CompanyDecoder;
import unnamed.ConfirmDialog;
import unnamed.CloseEvent;
import unnamed.DeviceIdUtils;
import unnamed.ErrorReporter;
import org.greenrobot.eventbus.EventBus;
import unnamed.FaceLoginItem;
import unnamed.FaceVerifyCallbacks;
import unnamed.FingerprintLoginItem;
import unnamed.GestureLoginItem;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import unnamed.JsonGetRequest;
import unnamed.JsonParser;
import unnamed.JsonPostRequest;
import unnamed.LogUtils;
import okhttp3.MediaType;
import unnamed.ApiConfig;
import unnamed.ProgressDialogUtils;
import unnamed.RefreshEvent;
import okhttp3.RequestBody;
import unnamed.RequestHolder;
import unnamed.RequestQueueProvider;
import unnamed.RequestTracker;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import unnamed.ToastUtils;

public class SecurityCenterActivity extends BaseLoadNoRevealActivity implements SecurityCenterAdapter.OnItemClickListener {

    public static String KEY_NEEDLESS_LOGIN_TYPE = "needless_login_type";
    public static String KEY_NEEDLESS_LOGIN_CHECKBOX = "needless_login_checkbox";
    private static final int[] selectedLockType = new int[]{ 0 };
    /**
     * Assigned by ButterKnife.bind in onCreate; initTopBar looks mTopBar up again by the same id.
     */
    @Bind(R.id.my_top_bar) MyNormalActionBar mTopBar;
    @Bind(R.id.recycler_login_type) RecyclerView mRecyclerLoginType;
    @Bind(R.id.chk_needless_psw_login) CheckBox mCheckBox;
    @Bind(R.id.scl_login_type) ScrollView sclLoginType;
    @Bind(R.id.certify_type) TextView certifyType;
    @Bind(R.id.rl_certifytype) RelativeLayout rlCertifytype;
    @Bind(R.id.ll_auth_real_name) LinearLayout llAuthRealName;
    @Bind(R.id.tv_auth_real_name) TextView tvAuthRealName;
    /**
     * Display names for the list entries, loaded in onCreate. Entries 0 and 1 name gesture and
     * fingerprint, and entry 2 names the face entry added by checkEnterpriseRealNameSetting.
     */
    String[] loginTypeNames;
    /**
     * Every state check on this screen goes through this manager, keyed by the current user's id:
     * lock type, login type, and the saved account-and-certificate record.
     */
    private UserLoginAndLockManager loginAndLockManager = null;
    private SecurityCenterAdapter adapter;
    private LinearLayoutManager layoutManager;
    private EventBus eventBus;
    private RequestHolder requestHolder;
    private AlertDialog alertDialog;
    private Resources resources;
    /**
     * The password dialog opened before a certificate download. It is kept so showVerifyDialog
     * does not open a second one and onDestroy can dismiss it.
     */
    private AlertDialog authDialog;
    /**
     * Set by the checkbox listener just before the password dialog opens, and read later by
     * downloadCertificate for the request body.
     */
    private String subscriberId;
    private TelephonyManager telephonyManager;
    /**
     * Cached lock type of the current user: 1 gesture, 2 fingerprint, 3 face, as the list entries
     * compare it. refreshLockState rereads it from the store.
     */
    private int lockType;
    /**
     * The same list object is passed to the adapter and to item.select. setupLoginTypes clears and
     * refills it in place rather than replacing it.
     */
    private List<FaceVerifyCallbacks> loginItems = new ArrayList<>();
    private ETASFingerprint fingerprint;
    /**
     * Real-person settings read from EnterpriseRealPersonSetting in onCreate and again after each
     * enterprise check. authConfigJson holds Base64 JSON that submitFaceVerify decodes.
     */
    private String vendor;
    private String authConfigJson;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_center);
        // Binding must come before initTopBar and any use of the annotated views below.
        ButterKnife.bind(this);
        initTopBar();
        loginAndLockManager = new UserLoginAndLockManager(this);
        // The lock type is read before setupLoginTypes so the matching entry starts out selected.
        lockType = loginAndLockManager.getUserState(IDPUser.getIDPUser(this).userId).getLockType();
        resources = getResources();
        loginTypeNames = resources.getStringArray(R.array.needless_psw_login_type);
        layoutManager = new LinearLayoutManager(this);
        mRecyclerLoginType.setLayoutManager(layoutManager);
        eventBus = EventBus.getDefault();
        // EventBus rejects registering the same subscriber twice, so registration is guarded.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        sclLoginType.smoothScrollTo(0, 20);
        vendor = EnterpriseRealPersonSetting.getVendor(this);
        authConfigJson = EnterpriseRealPersonSetting.getAuthConfigJson(this);
        // The enterprise check started here answers later on the main thread. By then the adapter
        // below exists, so that response's adapter.refresh() has a target.
        setupLoginTypes(lockType);
        // The checkbox is synced before its listener is attached, so setting the initial state
        // cannot start a download.
        syncCheckBoxState();

        adapter = new SecurityCenterAdapter(this, loginItems, this);
        mRecyclerLoginType.setAdapter(adapter);
        // Any setChecked call made from inside this listener re-enters it with the new value. The
        // final syncCheckBoxState therefore can flip the box back off, which runs the off branch
        // once more.
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("MissingPermission") @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtils.logInfo("SecurityCenterActivity", "isChecked" + isChecked);
                // For this one fixed user id the box is forced off and the listener returns before
                // any state is written.
                if ("683777773951403015".equals(IDPUser.getIDPUser(SecurityCenterActivity.this).userId)) {
                    mCheckBox.setChecked(false);
                    ToastUtils.show(SecurityCenterActivity.this, R.string.demo_no_cert);
                    return;
                }
                if (isChecked) {
                    // With a stored certificate, turning the box on only sets login type "1" and
                    // needs no network.
                    if (loginAndLockManager.hasAccountAndP12(IDPUser.getIDPUser(SecurityCenterActivity.this).userId)) {//有加密证书
                        loginAndLockManager.updateLoginType(IDPUser.getIDPUser(SecurityCenterActivity.this).userId, "1");
                    } else {//没有证书，需要下载
                        // getSubscriberId can throw (for example SecurityException without
                        // phone-state permission) or return an empty value. Both cases fall back
                        // to DeviceIdUtils.getDeviceId().
                        try {
                            subscriberId = telephonyManager.getSubscriberId();
                        } catch (Exception e) {
                            subscriberId = DeviceIdUtils.getDeviceId();
                        }
                        if (TextUtils.isEmpty(subscriberId)) {
                            subscriberId = DeviceIdUtils.getDeviceId();
                        }
                        // The stored secret reaches downloadCertificate through showVerifyDialog
                        // as its certType argument.
                        String secret = AccountUtil.getStoredSecret(MelteRaApplication.getAppContext());
                        // Without a company http url no download can be sent, so the box is reset
                        // and a toast is shown before any dialog opens.
                        if (TextUtils.isEmpty(CompanyConfig.getHttpUrl(MelteRaApplication.getAppContext()))) {
                            mCheckBox.setChecked(false);
                            ToastUtils.show(SecurityCenterActivity.this, R.string.plean_scan_bind_company);
                            return;
                        }
                        // The dialog opens asynchronously. The sync below still finds login type
                        // not equal to 1, so the box turns off until the download's success path
                        // checks it again.
                        showVerifyDialog(secret);
                    }
                } else {//关闭免密登录
                    loginAndLockManager.updateLoginType(IDPUser.getIDPUser(SecurityCenterActivity.this).userId, "0");
                }
                syncCheckBoxState();
            }
        });
        updateCertifyType();
        llAuthRealName.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                IDPUser user = IDPUser.getIDPUser(SecurityCenterActivity.this);
                // A user already flagged is only told so. Otherwise the server record is checked,
                // which can lead on to face verification.
                if (user != null && user.realNameFlag) {
                    ToastUtils.show(SecurityCenterActivity.this, R.string.real_name_already);
                } else {
                    checkRealNameAuth();
                }
            }
        });
    }

    /**
     * 校验当前用户是否已经实名
     */
    private void checkRealNameAuth() {
        // GET of the user's successful-verification record with the bearer header. Only a response
        // with a non-empty username counts as verified.
        RequestQueue queue = RequestQueueProvider.getRequestQueue(getApplicationContext());
        JsonGetRequest<RealPersonAuthRecordResponse> request = new JsonGetRequest<>(ApiConfig.authSuccessRecordUrl(),
            RealPersonAuthRecordResponse.class, ApiConfig.bearerAuthHeader(), new Response.Listener<RealPersonAuthRecordResponse>() {
            @Override public void onResponse(RealPersonAuthRecordResponse response) {
                hideLoading();
                // On success the label changes and realNameFlag is stored, so later taps and
                // refreshRealNameView skip this request.
                if (response != null && !TextUtils.isEmpty(response.getUsername())) {
                    tvAuthRealName.setText(getText(R.string.real_name_already));
                    IDPUser user = IDPUser.getIDPUser(SecurityCenterActivity.this);
                    user.realNameFlag = true;
                    IDPUser.storeIDPUserInfo(SecurityCenterActivity.this, user);
                }
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                hideLoading();
                if (error instanceof MyVolleyError) {
                    String msg = ((MyVolleyError) error).getExceptionMessage();
                    ToastUtils.show(SecurityCenterActivity.this, msg);
                    // Only this exact server message opens the verification prompt; any other
                    // error is shown as a toast only.
                    if ("该账号还没通过实人认证".equals(msg)) {
                        tvAuthRealName.setText(getText(R.string.un_auth_real_name));
                        showRealNameDialog();
                    }
                }
            }
        });
        // Every Volley request in this class is passed to RequestTracker.track before queue.add.
        RequestTracker.track(request);
        queue.add(request);
    }

    private void showRealNameDialog() {
        // Confirming starts face verification. Ignoring does nothing beyond a log line.
        new ConfirmDialog(this, null, "是否现在去实人", getString(R.string.cancel), getString(R.string.confirm), new AuthDialogs.HintCallback() {
            @Override public void onConfirm() {
                Log.d("SecurityCenterActivity", "onNext: ");
                startFaceVerify();
            }

            @Override public void onIgnore() {
                Log.d("SecurityCenterActivity", "onCancle: ");
            }
        });
    }

    /**
     * First step of the face check. The server returns a verify token and a bizId, RPSDK runs the
     * check with the token, and the bizId is then passed to submitFaceVerify.
     */
    private void startFaceVerify() {
        showLoading();
        RequestQueue queue = RequestQueueProvider.getRequestQueue(getApplicationContext());
        Map<String, String> map = new HashMap<>();
        // This holds the user's username, not the user id, and is sent under the key username
        // together with the cached vendor.
        String userId = IDPUser.getIDPUser(MelteRaApplication.getAppContext()).username;
        map.put("username", userId);
        map.put("vendor", vendor);
        JsonPostRequest<RealPersonVerifyToken> request = new JsonPostRequest<>(ApiConfig.startAuthUrl(), RealPersonVerifyToken.class,
            ApiConfig.bearerAuthHeader(), map, new Response.Listener<RealPersonVerifyToken>() {
            @Override public void onResponse(RealPersonVerifyToken response) {
                // 拿到活体认证初始化需要的参数, 并执行活体认证.
                hideLoading();
                String verifyToken = response.getVerifyToken();
                final String bizId = response.getBizId();
                // The bizId is captured as a final local so the RPSDK callback can pass it on
                // after the check ends.
                RPSDK.start(verifyToken, SecurityCenterActivity.this, new RPSDK.RPCompletedListener() {
                    @Override public void onAuditResult(RPSDK.AUDIT audit, String code) {
                        // 在这里获取认证最终结果
                        Toast.makeText(SecurityCenterActivity.this, audit + "", Toast.LENGTH_SHORT).show();
                        Log.d("SecurityCenterActivity", "onAuditResult: " + audit + "=" + code);
                        // Both pass and fail submit the result to the server. Only an unfinished
                        // check (AUDIT_NOT) stays local and shows the message
                        // CloudAuthErrorEnum.load finds for the returned code.
                        if (audit == RPSDK.AUDIT.AUDIT_PASS) {
                            // 认证通过
                            submitFaceVerify(bizId);
                        } else if (audit == RPSDK.AUDIT.AUDIT_FAIL) {
                            // 认证不通过
                            submitFaceVerify(bizId);
                        } else if (audit == RPSDK.AUDIT.AUDIT_NOT) {
                            // 此次认证未完成
                            CloudAuthErrorEnum error = CloudAuthErrorEnum.load(code);
                            ToastUtils.show(SecurityCenterActivity.this, error.getMessage());
                        }
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                if (error instanceof MyVolleyError) {
                    String msg = ((MyVolleyError) error).getExceptionMessage();
                    ToastUtils.show(SecurityCenterActivity.this, msg);
                }
                hideLoading();
            }
        }, queue);
        RequestTracker.track(request);
        queue.add(request);
    }

    /**
     * Rebuilds the enterprise face settings around this bizId and posts them. authConfigJson is
     * Base64-decoded, parsed into FaceSetting, given the bizId, serialized again and
     * Base64-encoded as verifyJsonStr.
     */
    private void submitFaceVerify(String bizId) {
        showLoading();
        RequestQueue queue = RequestQueueProvider.getRequestQueue(getApplicationContext());
        Map<String, String> map = new HashMap<>();
        String userId = IDPUser.getIDPUser(MelteRaApplication.getAppContext()).username;
        // authConfigJson must hold valid Base64 text; java.util.Base64's decoder throws
        // IllegalArgumentException otherwise.
        byte[] bytes = Base64.getDecoder().decode(authConfigJson);
        // new String(bytes) here and getBytes() below both use the platform default charset.
        String settingJson = new String(bytes);
        Gson gson = new Gson();
        FaceSetting faceSetting = gson.fromJson(settingJson, FaceSetting.class);
        faceSetting.setBizId(bizId);
        String verifyJson = gson.toJson(faceSetting);
        byte[] encode = Base64.getEncoder().encode(verifyJson.getBytes());
        map.put("username", userId);
        map.put("vendor", vendor);
        map.put("verifyJsonStr", new String(encode));
        JsonPostRequest<BaseResponse> request = new JsonPostRequest<>(ApiConfig.authResultUrl(), BaseResponse.class,
            ApiConfig.bearerAuthHeader(), map, new Response.Listener<BaseResponse>() {
            // Any successful response only changes the label. The stored realNameFlag is written
            // by checkRealNameAuth, not here.
            @Override public void onResponse(BaseResponse response) {
                Log.d("SecurityCenterActivity", response.toString());
                hideLoading();
                tvAuthRealName.setText(getText(R.string.real_name_already));
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                if (error instanceof MyVolleyError) {
                    String msg = ((MyVolleyError) error).getExceptionMessage();
                    ToastUtils.show(SecurityCenterActivity.this, msg);
                }
                hideLoading();
            }
        }, queue);
        RequestTracker.track(request);
        queue.add(request);
    }

    /**
     * The certificate row is shown only when a certificate is set, the enterprise id is not "fgw"
     * and the stored name is non-empty. For "fgw" it is hidden; in every other case its visibility
     * stays as the layout set it.
     */
    private void updateCertifyType() {
        if (CertStatusStore.isCertSet(MelteRaApplication.getAppContext())) {//已经有证书
            if ("fgw".equals(AccountUtil.getScanData(MelteRaApplication.getAppContext()).enterpriseId)){
                this.rlCertifytype.setVisibility(View.GONE);
            }else{
                String certName = CertStatusStore.getCertName(MelteRaApplication.getAppContext());
                // getCertName must return non-null here, since equals is called on its result.
                if (!certName.equals("")) {
                    this.rlCertifytype.setVisibility(View.VISIBLE);
                    certifyType.setText(certName + "证书");
                }
            }
        }
    }

    /**
     * lockType 1 marks gesture and 2 marks fingerprint as selected. The face entry, marked when
     * lockType is 3, is added later only if the enterprise enables real-person checks.
     * loginTypeNames needs at least three entries.
     */
    private void setupLoginTypes(int lockType) {
        // Clearing first leaves exactly two entries until the enterprise response decides on the
        // face entry.
        loginItems.clear();
        loginItems.add(new GestureLoginItem(loginTypeNames[0], lockType == 1, true, this));
        loginItems.add(new
            FingerprintLoginItem(loginTypeNames[1], lockType == 2, true,
            this));
        // This runs on every refresh, so each call to refreshLockState also sends a new
        // enterprise-setting request.
        checkEnterpriseRealNameSetting();
    }

    /**
     * Rebuilds in order: stored lock type, list entries, checkbox, then adapter redraw. The face
     * entry drops out until the request started by setupLoginTypes answers enabled again.
     */
    private void refreshLockState() { //刷新免密登录状态
        lockType = loginAndLockManager
            .getUserState(IDPUser.getIDPUser(this).userId)
            .getLockType();
        setupLoginTypes(lockType);
        syncCheckBoxState();
        adapter.refresh();
    }

    private void showVerifyDialog(final String secret) {
        // A finishing activity cannot show a dialog, so the request is dropped.
        if (isFinishing()) {
            return;
        }
        // Prevents stacking a second dialog while one is on screen. A dismissed dialog is replaced
        // by a new one.
        if (null == authDialog || !authDialog.isShowing()) {
            this.authDialog = AuthDialogs.getInstance().showAuthenticateDialog(SecurityCenterActivity.this, new AuthDialogs.AuthenticateCallback() {
                @Override public void onSubmitPassword(String password) {
                    LogUtils.logInfo("SecurityCenterActivity", "确定。。。");
                    // The typed password and the stored secret go to downloadCertificate, which
                    // queues the request asynchronously, and then the dialog closes.
                    downloadCertificate(password, secret);
                    authDialog.dismiss();
                }

                @Override public void onForgetPassword() {
                    if (authDialog != null) {
                        authDialog.dismiss();
                    }

                    Intent intent = new Intent(SecurityCenterActivity.this, VerifyAccountActivity.class);
                    // The extra fromActivity names this screen for VerifyAccountActivity.
                    intent.putExtra("fromActivity", "SecurityCenterActivity");
                    SecurityCenterActivity.this.startActivity(intent);
                }

                // Nothing to undo here: syncCheckBoxState had already turned the box off when the
                // dialog opened.
                @Override public void onCancel() {

                }
            });
        }
    }

    /**
     * 检查企业是否有： 启动实人功能
     */
    private void checkEnterpriseRealNameSetting() {
        // GET of the enterprise real-person settings. The response updates the cached vendor and
        // authConfigJson and may append the face entry.
        RequestQueue queue = RequestQueueProvider.getRequestQueue(getApplicationContext());
        JsonGetRequest<EnterpriseRealPersonSetting> request = new JsonGetRequest<>(ApiConfig.realPersonConfigUrl(),
            EnterpriseRealPersonSetting.class, ApiConfig.bearerAuthHeader(), new Response.Listener<EnterpriseRealPersonSetting>() {
            @Override public void onResponse(EnterpriseRealPersonSetting response) {
                // The settings are stored before the enabled check, and read back for the face
                // verification started from this screen. When enabled is true, the flag is also
                // saved to the enterprise settings so refreshRealNameView shows the real-name row
                // on a later resume.
                EnterpriseRealPersonSetting.storeRealNameSetting(SecurityCenterActivity.this, response);
                vendor = EnterpriseRealPersonSetting.getVendor(SecurityCenterActivity.this);
                authConfigJson = EnterpriseRealPersonSetting.getAuthConfigJson(SecurityCenterActivity.this);
                Log.d("SecurityCenterActivity", "onResponse() called with: response = [" + response.toString() + "]");
                if (response.isEnabled()) {
                    // The size check stops a duplicate face entry. After setupLoginTypes the list
                    // holds 2 entries, so the first enabled response adds a third; another
                    // response for that same list sees 3 and skips.
                    if (loginItems.size() <= 2) {
                        // The face entry starts selected when the cached lockType is 3 at the time
                        // the response arrives.
                        loginItems.add(new FaceLoginItem(loginTypeNames[2], lockType == 3, true, SecurityCenterActivity.this));
                    }
                    adapter.refresh();

                    EnterpriseSettingInfoResponse setting = CertStatusStore.getEnterpriseSetting(SecurityCenterActivity.this);
                    setting.setEnableRealName(true);
                    CertStatusStore.saveEnterpriseSetting(SecurityCenterActivity.this, setting);
                }
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                // Failures are only logged, and the list keeps gesture and fingerprint only.
                LogUtils.logError("SecurityCenterActivity", "checkEnterpriseSetClouldAuth,e:" + error.getMessage());
            }
        });
        RequestTracker.track(request);
        queue.add(request);
    }

    /**
     * Posts device info, username and the encrypted password to the PKI bind-device url. On
     * success it stores the returned account and certificate data and turns password-free login
     * on. certType receives the stored secret from the checkbox listener. OkHttp runs the
     * callbacks on a background thread, so UI work is posted with runOnUiThread.
     */
    private void downloadCertificate(String userPassword, String certType) {
        String enterpriseId = AccountUtil.getScanData(MelteRaApplication.getAppContext()).enterpriseId;
        try {
            String certUrl = ApiConfig.pkiBindDeviceUrl();
            OkHttpClient client;
            // For a company host that is not https the client is built without the auth and app
            // interceptors.
            if (AppInfoUtil.needsInterceptors(this)) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.addInterceptor(new AuthInterceptor().create(this));
                builder.addInterceptor(new MelteRaApplication.HeaderInterceptor());
                client = builder.build();
            } else {
                client = new OkHttpClient();
            }
            RequestBody body;
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            P12Bean pkiRequest;
            // If the one-time code cannot be produced, the error is reported and the request is
            // still built with key left null.
            String key = null;
            try {
                OtpProvider otpProvider = new OtpProvider(this);
                key = otpProvider.getCode(LoginResponse.getNewSecret(MelteRaApplication.getAppContext()));
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
            // Argument order follows P12Bean's constructor. The password is encrypted with
            // CipherUtils and the key from JzytJin.keyFromJNI() before it is serialized, and
            // subscriberId is the value chosen in the checkbox listener.
            pkiRequest = new P12Bean(DeviceIdUtils.getDeviceInfo(), DeviceIdUtils.getDeviceId(),
                "ANDROID", IDPUser.getIDPUser(this).username, CipherUtils.encrypt(userPassword, new JzytJin().keyFromJNI()), subscriberId, enterpriseId,
                certType, "", key);
            LogUtils.logInfo("SecurityCenterActivity", certUrl);
            // The body is the Gson JSON of pkiRequest, sent as UTF-8 application/json.
            body = RequestBody.create(mediaType, new Gson().toJson(pkiRequest));
            Request request = new Request.Builder().url(certUrl).post(body).build();
            client.newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            ProgressDialogUtils.dismiss();
                            ToastUtils.show(SecurityCenterActivity.this, R.string.net_word_error_info);
                        }
                    });
                }

                @Override public void onResponse(Call call, okhttp3.Response response) {
                    Gson gson = new Gson();
                    // Only a 200 response has its body read. Status codes other than 401, 403, 511
                    // and 200 fall to the generic download-failed toast at the end.
                    if (response.code() == 401) {// 401表示设备已经绑定
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                ToastUtils.show(SecurityCenterActivity.this, R.string.user_binded);
                            }
                        });
                    } else if (response.code() == 403) { //403表示用户名或密码错误
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                ToastUtils.show(SecurityCenterActivity.this, R.string.psw_or_name_incorrect);
                            }
                        });
                    } else if (response.code() == 511) { //511表示未找到用户
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                ToastUtils.show(SecurityCenterActivity.this, R.string.not_find_user);
                            }
                        });
                    } else if (response.code() == 200) { //绑定成功
                        String json = null;
                        try {
                            // An OkHttp response body can be read only once. A read failure is
                            // reported and the callback returns.
                            json = response.body().string();
                        } catch (IOException e) {
                            LogUtils.logInfo("SecurityCenterActivity", "aaae--->" + e.getMessage());
                            ErrorReporter.report(e);
                            return;
                        }
                        try {
                            JSONObject jsonObj = new JSONObject(json);
                            // Only a body containing a success key is acted on. A false value
                            // shows the server's own message.
                            if (jsonObj.has("success")) {
                                boolean success = jsonObj.getBoolean("success");
                                if (!success) {
                                    final String message = jsonObj.getString("message");
                                    runOnUiThread(new Runnable() {
                                        @Override public void run() {
                                            Toast.makeText(SecurityCenterActivity.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                } else {
                                    // data is parsed into PResponse. Its authKey is turned into a
                                    // value by JzytJin.getValueData, and CompanyDecoder.decode
                                    // applies that value to info to produce the account JSON.
                                    String data = jsonObj.getString("data");
                                    PResponse pResponse = JsonParser.fromJson(data, PResponse.class);
                                    if (pResponse == null) {
                                        ToastUtils.show(SecurityCenterActivity.this, R.string.result_error);
                                        return;
                                    }
                                    JzytJin decodeUtil = new JzytJin();
                                    String valueData = decodeUtil.getValueData(pResponse.getAuthKey());
                                    json = CompanyDecoder.decode(pResponse.getInfo(), valueData);
                                    AccountAndPTwelve accountAndPTwelve = gson.fromJson(json, AccountAndPTwelve.class);
                                    String p12PWD = accountAndPTwelve.getP12Pwd();
                                    // The returned p12 password arrives Base64 (NO_WRAP). It is
                                    // decoded and then re-encrypted with CipherUtils before
                                    // saving, so the saved record holds the encrypted form.
                                    byte[] bytes = android.util.Base64.decode(p12PWD, android.util.Base64.NO_WRAP);
                                    String p12 = new String(bytes);
                                    p12PWD = CipherUtils.encrypt(p12, new JzytJin().keyFromJNI());
                                    accountAndPTwelve.setP12Pwd(p12PWD);
                                    loginAndLockManager.saveAccountAndP12(IDPUser.getIDPUser(SecurityCenterActivity.this).userId, accountAndPTwelve);
                                    // The same encrypted password is also stored, passed through
                                    // CertEncoder, under the key my_cert.
                                    String encode = CertEncoder.encode(p12PWD);
                                    CertStatusStore.putString(SecurityCenterActivity.this, "my_cert", encode);
                                    runOnUiThread(new Runnable() {
                                        @Override public void run() {
                                            // The posted setChecked(true) fires the checkbox
                                            // listener on the main thread. Because
                                            // saveAccountAndP12 already ran, the listener takes
                                            // the stored-certificate branch and writes login type
                                            // "1", the same value written just below.
                                            mCheckBox.setChecked(true);
                                        }
                                    });
                                    loginAndLockManager.updateLoginType(IDPUser.getIDPUser(SecurityCenterActivity.this).userId, "1");
                                    // The stored secret is cleared once this bind succeeds, and
                                    // the bound username is recorded for the current user.
                                    AccountUtil.setStoredSecret(MelteRaApplication.getAppContext(), "");
                                    CertStatusStore.putBoolean(SecurityCenterActivity.this, "certificate_of_failure", true);
                                    IDPUser.storeBindUsername(SecurityCenterActivity.this, IDPUser.getIDPUser(SecurityCenterActivity.this).userId);
                                }
                            }
                        } catch (JSONException e) {
                            ErrorReporter.report(e);
                            runOnUiThread(new Runnable() {
                                @Override public void run() { //证书下载失败
                                    Toast
                                        .makeText(SecurityCenterActivity.this, R.string.toast_cert_down_failed, Toast.LENGTH_LONG)
                                        .show();
                                }
                            });
                        }

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                ToastUtils.show(SecurityCenterActivity.this, R.string.toast_cert_down_failed);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    ToastUtils.show(SecurityCenterActivity.this, R.string.toast_cert_down_failed);
                }
            });
        }
    }

    /**
     * The checkbox mirrors the stored login type, and only value 1 checks it. A change re-enters
     * the checkbox listener; unchecking there writes login type "0".
     */
    private void syncCheckBoxState() {
        if (loginAndLockManager
            .getUserState(IDPUser.getIDPUser(this).userId)
            .getLoginType() == 1) {
            this.mCheckBox.setChecked(true);
        } else {
            this.mCheckBox.setChecked(false);
        }
    }

    private void initTopBar() {
        // Runs right after ButterKnife.bind, looking up the same id that ButterKnife already
        // assigned.
        mTopBar = (MyNormalActionBar) findViewById(R.id.my_top_bar);
        mTopBar.setVisibility(View.VISIBLE);
        mTopBar.setCenterStr(getString(R.string.tab_security_center));
        mTopBar.setLeftRes(R.drawable.ba_back);
        mTopBar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Both left-button ids close the screen; any other id is ignored.
                switch (v.getId()) {
                    case R.id.btn_actionbar_left://普通的左边
                    case R.id.ll_actionbar_left:
                        finish();
                        break;
                }
            }
        });
    }

    /**
     * Items that need verification run it first, and only a successful verification rebuilds from
     * the stored state; cancelling changes nothing. Other items select themselves through
     * item.select over the shared list.
     */
    @Override public void onItemClick(View view, final FaceVerifyCallbacks item) {
        // step1: check lock
        if (item.needVerify()) {
            item.verify(new FaceVerifyCallbacks.FaceVerifyCallback() {
                @Override public void onSuccess() {
                    refreshLockState();
                }

                @Override public void onCancel() {

                }
            });
        } else {
            item.select(item.getType(), loginItems);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN) public void onEventMainThread(RefreshEvent event) {
        LogUtils.logInfo("SecurityCenterActivity", "event.getTag()-->" + event.getValue());
        // Maps event values to stored lock types: 6 to 3, 8 to 2, 10 to 4, 11 to 6. Each is saved
        // with an empty gesture string and followed by a refresh; other values save nothing.
        if (event.getValue() == 6) {//设置人脸成功
            LogUtils.logInfo("SecurityCenterActivity", "设置人脸成功");
            loginAndLockManager.saveLockAndGesture(IDPUser.getIDPUser(MelteRaApplication.getAppContext()).userId, 3, "");
            refreshLockState();
        } else if (event.getValue() == 8) {
            loginAndLockManager.saveLockAndGesture(IDPUser.getIDPUser(MelteRaApplication.getAppContext()).userId, 2, "");
            refreshLockState();
        } else if (event.getValue() == 10) {
            loginAndLockManager.saveLockAndGesture(IDPUser.getIDPUser(MelteRaApplication.getAppContext()).userId, 4, "");
            refreshLockState();
        } else if (event.getValue() == 11) {
            loginAndLockManager.saveLockAndGesture(IDPUser.getIDPUser(MelteRaApplication.getAppContext()).userId, 6, "");
            refreshLockState();
        } else {
            event.getValue();
        }

        // After any event, a stored lock type other than 2 clears the fingerprint callback, if one
        // is set, and refreshes again. For example, value 6 stores 3, then refreshes at the branch
        // and once more here.
        if (loginAndLockManager
            .getUserState(IDPUser.getIDPUser(this).userId)
            .getLockType() != 2) {
            if (fingerprint != null) {
                fingerprint.setCallback(null);
            }
            refreshLockState();
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Cancels a held request if one exists, so its response does not reach this destroyed
        // screen.
        if (requestHolder != null && requestHolder.getRequest() != null) {
            requestHolder
                .getRequest()
                .cancel();
        }
        // An open password dialog is dismissed so its window is not leaked once the activity is
        // gone.
        if (null != authDialog && authDialog.isShowing()) {
            authDialog.dismiss();
        }
        // Pairs with the registration in onCreate.
        EventBus.getDefault().unregister(this);

    }

    @Override protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, so the list, checkbox and real-name row are reread on
        // every return to the screen.
        refreshLockState();
        refreshRealNameView();

    }

    private void refreshRealNameView() {
        // Either the setting or the user may be null, and each check is skipped in that case. The
        // row is only made visible here, never hidden.
        EnterpriseSettingInfoResponse setting = CertStatusStore.getEnterpriseSetting(this);
        if (setting != null && setting.isEnableRealName()) {
            llAuthRealName.setVisibility(View.VISIBLE);
        }
        IDPUser user = IDPUser.getIDPUser(this);
        if (user != null && user.realNameFlag) {
            tvAuthRealName.setText(getText(R.string.real_name_already));
        }
    }

    @Override protected void onRestart() {
        super.onRestart();

        // Android calls onResume after onRestart, so returning from the background rebuilds the
        // lock state twice.
        refreshLockState();
    }

    /**
     * Delivered on the posting thread. The same RefreshEvent also reaches onEventMainThread, where
     * value 5 saves nothing and only the final lock-type check runs.
     */
    @Subscribe public void onEvent(RefreshEvent refreshEvent) {
        if (refreshEvent.getValue() == 5) {
            // Value 5 closes the screen unless it is already finishing.
            if (!isFinishing()) {
                finish();
            }
        }
    }
}
