/*
 * Runs a login screen that offers password login, SMS code login, a certificate login gated by a
 * local unlock step, and a demo login. Button clicks record pendingAction and pass through
 * permission checks to loginWithCredentials or loginWithCert. The credential paths end in
 * handleLoginResponse; the certificate path runs importP12Cert, submitLoginRequest, the signing
 * handler and then submitAuthToken. Most accepted replies reach onLoginSuccess, which stores token
 * and user and then calls loginListener or posts a CloseEvent. Static flags, loginType and
 * awaitingDeviceConfirm are shared across these paths, and local broadcasts and EventBus events
 * resume or repeat a login.
 */
package com.meltera.idp4.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meltera.idp4.R;
import com.meltera.idp4.activity.BindDeviceActivity;
import com.meltera.idp4.activity.face.FaceCameraActivity;
import com.meltera.idp4.activity.face.FaceVerifyActivity;
import com.meltera.idp4.activity.finger.UnlockByFingerPrintActivity;
import com.meltera.idp4.activity.forgetpassword.SetNewPasswordActivity;
import com.meltera.idp4.activity.forgetpassword.VerifyAccountActivity;
import com.meltera.idp4.activity.gesture.GestureActivity;
import com.meltera.idp4.activity.main.IDPMainActivity;
import com.meltera.idp4.activity.scan.CaptureActivity;
import com.meltera.idp4.activity.voice.VoicePrintActivity;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.constants.ErrorNumberConstants;
import com.meltera.idp4.db.UserLoginAndLockManager;
import com.meltera.idp4.domain.AccessTokenDto;
import com.meltera.idp4.domain.AccountAndIdToken;
import com.meltera.idp4.domain.AccountAndPTwelve;
import com.meltera.idp4.domain.GetVerifyCodeBean;
import com.meltera.idp4.domain.IDPUser;
import com.meltera.idp4.domain.P12Bean;
import com.meltera.idp4.domain.P12LoginBean;
import com.meltera.idp4.domain.ParamsBean;
import com.meltera.idp4.domain.ScanData;
import com.meltera.idp4.domain.UserState;
import com.meltera.idp4.net.MyVolleyError;
import com.meltera.idp4.net.response.BaseResponse;
import com.meltera.idp4.net.response.EnterpriseRealPersonSetting;
import com.meltera.idp4.net.response.LoginResponse;
import com.meltera.idp4.net.response.PResponse;
import com.meltera.idp4.otputils.OtpProvider;
import com.meltera.idp4.service.LocationService;
import com.meltera.idp4.utils.JzytJin;
import com.sangfor.ssl.SangforAuth;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.stunnel.sdk.core.TunnelStatus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.EasyPermissions;

import unnamed.LoginPrefs;
import unnamed.AppUtils;
import unnamed.DeviceIdUtils;
import unnamed.AuthDialogs;
import unnamed.AccountIdUtil;
import unnamed.P12Importer;
import unnamed.JsonParser;
import unnamed.CompanyConfig;
import unnamed.UuidGenerator;
import unnamed.CipherUtils;
import unnamed.CompanyDecoder;
import unnamed.LogUtils;
import unnamed.NetworkUtils;
import unnamed.CertLoginHelper;
import unnamed.TokenRefresher;
import unnamed.CertStatusStore;
import unnamed.AccountUtil;
import unnamed.AuditLogger;
import unnamed.ToastUtils;
import unnamed.AppInfoUtil;
import unnamed.VpnManager;
import unnamed.ChannelUtils;
import unnamed.RequestTracker;
import unnamed.SangforLoginTask;
import unnamed.ProgressDialogUtils;
import unnamed.SangforManager;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import pub.devrel.easypermissions.AfterPermissionGranted;
import com.bumptech.glide.Glide;
import unnamed.ErrorReporter;
import unnamed.ConfirmDialog;
import unnamed.CertDialog;
import unnamed.LoginStateEvent;
import unnamed.CloseEvent;
import unnamed.RefreshEvent;
import unnamed.LockManager;
import unnamed.FingerprintCallback;
import unnamed.AccountChecker;
import unnamed.LoginCallback;
import unnamed.LifecycleCallback;
import unnamed.JsonGetRequest;
import unnamed.JsonPostRequest;
import unnamed.ApiConfig;
import unnamed.RequestQueueProvider;
import unnamed.AuthInterceptor;
import unnamed.CredentialChecker;

/**
 * Acts as the click listener for every tappable view it binds, receives tunnel status through a(),
 * and takes the EasyPermissions callbacks. The login methods read the account, password and code
 * fields directly, so they need createContentView to have run first.
 */
public class LoginFragmentTwo extends BaseLoadingFragment implements View.OnClickListener, TunnelStatus.a,
        EasyPermissions.PermissionCallbacks, LoginCallback, LifecycleCallback {
    /**
     * Bound by ButterKnife.bind in createContentView; these fields stay null until then, and
     * fillLastAccount and loadCompanyInfo write to several of them right after binding.
     */
    @Bind(R.id.login_iv_logo) ImageView imageView;
    @Bind(R.id.login_et_account) EditText mEtAccount;
    @Bind(R.id.login_et_password) EditText mEtPassword;
    @Bind(R.id.img_cancel_username) ImageView imgCancelName;
    @Bind(R.id.img_cancel_psw) ImageView imgCancelPsw;
    @Bind(R.id.iv_gif_bg) ImageView mGifImageView;
    @Bind(R.id.tv_re_bind) TextView mReBind;
    @Bind(R.id.tv_account_psw_login) Button butAccountPswLogin;
    @Bind(R.id.login_btn_no_psw_login) TextView tvNoPswLogin;
    @Bind(R.id.login_psw_question) TextView tvQuestion;
    @Bind(R.id.tv_company_name) TextView mTvCompanyName;
    @Bind(R.id.tv_bottom_company) TextView tvBottomCompany;
    @Bind(R.id.login_tv_get_demo) TextView tvGetDemo;

    /**
     * Registered in onCreate for five local broadcast actions and removed in onDestroy. Lets
     * events from elsewhere in the app repeat or cancel the login the user last started on this
     * screen.
     */
    public class OtherDeviceLoginReceiver extends BroadcastReceiver {

        /**
         * The company URL is checked before the action, so with no bound company every action only
         * shows the scan-to-bind toast. Actions that match no branch below have no effect.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.logInfo("TAG", "intent.getAction()-->" + intent.getAction());
            if (TextUtils.isEmpty(CompanyConfig.getHttpUrl(MelteRaApplication.getInstance()))) {
                ToastUtils.show(LoginFragmentTwo.this.getActivity(), R.string.plean_scan_bind_company);
                LogUtils.logInfo("httpUrl", "1111e");
            } else if (intent.getAction().equals("other_device_login_action")) {
                LoginFragmentTwo.this.hideLoading();
                if (AccountUtil.getLoginType(MelteRaApplication.getInstance()).equals("USER_SMS")) {
                    String username = LoginFragmentTwo.this.mEtAccount.getText().toString().trim();
                    String codeverify = LoginFragmentTwo.this.et_codeverify.getText().toString().trim();
                    if (TextUtils.isEmpty(codeverify)) {
                        ToastUtils.show(MelteRaApplication.getInstance(), R.string.hint_verify_code);
                        return;
                    } else {
                        LoginFragmentTwo.this.loginWithSms(username, codeverify);
                        return;
                    }
                }
                // isAccountLogin is set true by loginWithCredentials and false by loginWithCert,
                // so it records which path the user chose last. The certificate branch resumes at
                // importP12Cert and skips the unlock step.
                if (LoginFragmentTwo.this.isAccountLogin) {
                    String username = LoginFragmentTwo.this.mEtAccount.getText().toString().trim();
                    String pwd = LoginFragmentTwo.this.mEtPassword.getText().toString().trim();
                    LoginFragmentTwo.this.loginWithPassword(username, pwd);
                } else {
                    LoginFragmentTwo.this.importP12Cert();
                }
            } else if (intent.getAction().equals("hand_success_action")) {
                if (LoginFragmentTwo.isDemoMode) {
                    LoginFragmentTwo.isDemoMode = false;
                }
            } else if (intent.getAction().equals("other_device_login_REJECT")) {
                LoginFragmentTwo.this.hideLoading();
            } else if (!intent.getAction().equals("finger_print_success_action") && intent.getAction().equals("demo_hand_success_action")) {
                LoginFragmentTwo.this.startDemoMode();
            }
        }
    }

    /**
     * Receives fingerprint results from the FingerprintCallback built in showFingerprintDialog,
     * and messages from P12Importer when importP12Cert hands it this handler. The weak reference
     * lets handleMessage drop messages once the fragment has been collected.
     */
    class AuthHandler extends Handler {
        WeakReference<LoginFragmentTwo> fragmentRef;

        public AuthHandler(LoginFragmentTwo fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LoginFragmentTwo fragment = this.fragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    // On fingerprint success the unlock activity and the dialog close. The bound
                    // user's UserState is then rewritten with the same login type and gesture and
                    // 2 as its third value, and read back so the field matches storage before the
                    // certificate login is submitted.
                    case 100:
                        LogUtils.logInfo(LoginFragmentTwo.logTag, "MSG_AUTH_SUCCESS");
                        UnlockByFingerPrintActivity.finishInstance();
                        LoginFragmentTwo.this.fingerprintDialog.dismiss();
                        if (LoginFragmentTwo.this.loginLockManager == null) {
                            LoginFragmentTwo.this.loginLockManager = new UserLoginAndLockManager(LoginFragmentTwo.this.getActivity());
                        }
                        LoginFragmentTwo.this.userState = LoginFragmentTwo.this.loginLockManager.getUserState(IDPUser.getBindUsername(MelteRaApplication.getInstance()));
                        UserState userState = new UserState(IDPUser.getBindUsername(MelteRaApplication.getInstance()), LoginFragmentTwo.this.userState.getLoginType(), 2, LoginFragmentTwo.this.userState.getGesture());
                        LoginFragmentTwo.this.loginLockManager.saveUserState(userState);
                        LoginFragmentTwo.this.userState = LoginFragmentTwo.this.loginLockManager.getUserState(IDPUser.getBindUsername(MelteRaApplication.getInstance()));
                        LoginFragmentTwo.this.submitLoginRequest();
                        return;
                    // A failed match only shows a toast. The dialog and the cancellation signal
                    // are left as they are, so the framework keeps listening for another try.
                    case 101:
                        LogUtils.logInfo(LoginFragmentTwo.logTag, "MSG_AUTH_FAILED");
                        ToastUtils.show(LoginFragmentTwo.this.getActivity(), R.string.fingerprint_not_recognized);
                        return;
                    // Errors and help hints carry the framework code in arg1, which LockManager
                    // turns into a message for the user.
                    case 102:
                        LogUtils.logInfo(LoginFragmentTwo.logTag, "MSG_AUTH_ERROR");
                        LockManager.showAuthError(msg.arg1, LoginFragmentTwo.this.getActivity());
                        return;
                    case 103:
                        LogUtils.logInfo(LoginFragmentTwo.logTag, "MSG_AUTH_HELP");
                        LockManager.showAuthHelp(msg.arg1, LoginFragmentTwo.this.getActivity());
                        return;
                    // Goes straight to submitLoginRequest, without the dialog and UserState
                    // handling of 100.
                    case 104:
                        LoginFragmentTwo.this.submitLoginRequest();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Bind(R.id.sms_login_tv_get_verify_code) TextView tv_getcode;//验证码
    @Bind(R.id.sms_login_et_code_verify) EditText et_codeverify;
    @Bind(R.id.ll_account_psw) LinearLayout llAccountPsw;//账号密码登录
    @Bind(R.id.login_fragemnt_sms) LinearLayout ll_sms;//验证码登录
    @Bind(R.id.login_fragemnt_pwd) RelativeLayout rl_pws;
    /**
     * Reused by showCodeSentDialog: a new dialog is built only when this one is null or no longer
     * showing.
     */
    CertDialog certDialog;
    /**
     * Static, so it outlives any single fragment. startDemoMode sets it true; loginWithPassword,
     * loginWithSms and submitLoginRequest set it false before passing it to
     * ApiConfig.configureBaseUrl.
     */
    public static boolean handSuccessPending;
    private UserState userState = null;
    public static boolean loginBlocked;
    AlertDialog fingerprintDialog;
    LoginListener loginListener;
    /**
     * Shared by showFingerprintDialog, its two links and onDestroy. Null means no scan is running,
     * so the next dialog creates a fresh signal.
     */
    private CancellationSignal cancellationSignal;
    private FingerprintCallback fingerprintCallback;
    /**
     * Set only by startLoginWithType. Value 2 suppresses showLoading and hideLoading in the
     * password, SMS and error paths. While awaitingDeviceConfirm is set, values 1, 2 and 3 choose
     * the CloseEvent posted by onLoginSuccess; the default 0 posts nothing.
     */
    private int loginType = 0;
    private static final String logTag = "LoginFragmentTwo";
    public static LoginFragmentTwo instance;
    public static boolean isDemoMode;
    private UserLoginAndLockManager loginLockManager = null;
    private boolean isAccountLogin;
    private final int cameraRequestCode = 123;
    private final int permissionsRequestCode = 124;
    /**
     * 1 for account login and 2 for certificate login, set by the two login buttons. It is read
     * again when permissions come back and when the tunnel reports its proxy started; 0 means
     * nothing is pending.
     */
    private int pendingAction = 0;
    /**
     * Set by startLoginWithType and cleared by onLoginSuccess once the matching CloseEvent is
     * posted, so each call produces at most one event.
     */
    private boolean awaitingDeviceConfirm;
    private EventBus eventBus;
    /**
     * Created in onResume; submitP12Login uses it to compute the one-time code.
     */
    private OtpProvider otpProvider;
    /**
     * A static one-element array lets anonymous callbacks increment it. It is set back to 0 when
     * the retry chain ends: on any other reply and after the second 401.
     */
    private static final int[] retryCounter = {0};
    private TelephonyManager telephonyManager;
    /**
     * Sent as simId by the certificate login. It is read from TelephonyManager, and
     * DeviceIdUtils.getFallbackId replaces it when that throws or returns empty.
     */
    private String subscriberId;
    private AlertDialog verifyCodeDialog;
    /**
     * Created with the field initialisers, so it exists before onCreate and can be handed to
     * FingerprintCallback and P12Importer at any time.
     */
    private AuthHandler authHandler = new AuthHandler(this);
    OtherDeviceLoginReceiver otherDeviceReceiver = new OtherDeviceLoginReceiver();
    /**
     * Created in onResume only for the SANGFOR channel; startSangforLogin starts its
     * SangforLoginTask only when this is set.
     */
    private SangforManager sangforManager;
    // arg1 == 1 carries the signed id token of the certificate login, anything else an error message
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.arg1 == 1) {
                String submitString = (String) msg.obj;
                // An empty text, or one containing "Exception", counts as a failed signature, and
                // the user is told to fall back to password login.
                if (!TextUtils.isEmpty(submitString) && !submitString.contains("Exception")) {
                    LoginFragmentTwo.this.submitAuthToken(submitString);
                    return;
                } else {
                    ToastUtils.show(LoginFragmentTwo.this.getActivity(), "免密登录失败，请使用账号密码登录");
                    LoginFragmentTwo.this.hideLoading();
                    return;
                }
            }
            // For any other arg1, msg.obj is shown as a long toast and the spinner stops.
            String message = (String) msg.obj;
            Toast.makeText(LoginFragmentTwo.this.getActivity(), "message=" + message, Toast.LENGTH_LONG).show();
            LoginFragmentTwo.this.hideLoading();
        }
    };
    private AlertDialog.Builder verifyCodeDialogBuilder;
    private View verifyCodeDialogView;
    /**
     * Seconds left before a new code can be requested. requestVerifyCode sets it to 60, and
     * setting it to 0 anywhere ends countdownRunnable on its next tick.
     */
    private int countdownSeconds;
    private ConfirmDialog confirmDialog;
    private LocationService locationService;
    /**
     * Shows the account clear icon while the field has text. All three callbacks apply the same
     * rule; afterTextChanged runs last and sees the final text, so it decides the end state.
     */
    private TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (TextUtils.isEmpty(s)) {
                LoginFragmentTwo.this.imgCancelName.setVisibility(View.GONE);
            } else {
                LoginFragmentTwo.this.imgCancelName.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (TextUtils.isEmpty(s)) {
                LoginFragmentTwo.this.imgCancelName.setVisibility(View.GONE);
            } else {
                LoginFragmentTwo.this.imgCancelName.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s)) {
                LoginFragmentTwo.this.imgCancelName.setVisibility(View.GONE);
            } else {
                LoginFragmentTwo.this.imgCancelName.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Same rule as accountWatcher, applied to the password clear icon.
     */
    private TextWatcher pwdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (TextUtils.isEmpty(charSequence)) {
                LoginFragmentTwo.this.imgCancelPsw.setVisibility(View.GONE);
            } else {
                LoginFragmentTwo.this.imgCancelPsw.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (TextUtils.isEmpty(charSequence)) {
                LoginFragmentTwo.this.imgCancelPsw.setVisibility(View.GONE);
            } else {
                LoginFragmentTwo.this.imgCancelPsw.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable charSequence2) {
            if (TextUtils.isEmpty(charSequence2)) {
                LoginFragmentTwo.this.imgCancelPsw.setVisibility(View.GONE);
            } else {
                LoginFragmentTwo.this.imgCancelPsw.setVisibility(View.VISIBLE);
            }
        }
    };
    private FingerprintManager fingerprintManager;

    /**
     * Entry point for other components that need a login with supplied credentials. It always sets
     * awaitingDeviceConfirm and stores the type first, so onLoginSuccess can post the right
     * CloseEvent later. Type 3 stops there; type 1 first deletes every stored user record; any
     * other type goes straight to loginWithPassword. For example, type 2 posts the request without
     * a spinner.
     */
    public void startLoginWithType(String username, String password, int type) {
        this.awaitingDeviceConfirm = true;
        this.loginType = type;
        if (type == 3) {
            return;
        }
        if (type == 1 && this.loginLockManager != null) {
            LogUtils.logInfo(logTag, "delAllUserData");
            this.loginLockManager.clearAllUsers();
        }
        loginWithPassword(username, password);
    }

    /**
     * Tunnel status callback. It can arrive off the main thread, so the text is built here and
     * handled on the UI thread. Nothing happens when the activity is gone or finishing.
     */
    @Override
    public void a(TunnelStatus.EVENT_STATUS event_status, String message) {
        Log.d(logTag, "event_status-=>" + event_status.toString() + "++s-" + message);
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginFragmentTwo.this.handleTunnelMessage("\nevent:" + event_status + "\nmessage:" + message);
            }
        });
    }

    // Continues the pending login once the tunnel reports that the proxy service has started
    private void handleTunnelMessage(String message) {
        // Matches the tunnel's success message text; any other event text is ignored, as is
        // pendingAction 0.
        if (message.contains("代理服务启动成功")) {
            switch (pendingAction) {
                case 1:
                    loginWithCredentials();
                    break;
                case 2:
                    loginWithCert();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The listener is kept until onLoginSuccess calls it once and clears it.
     */
    public static LoginFragmentTwo newInstance(LoginListener listener) {
        LoginFragmentTwo fragment = new LoginFragmentTwo();
        fragment.loginListener = listener;
        return fragment;
    }

    /**
     * One receiver is registered five times, each with a single-action filter.
     * LocalBroadcastManager.unregisterReceiver in onDestroy removes all five registrations at
     * once. Registering here rather than in createContentView keeps the receiver for the whole
     * fragment lifetime.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(MelteRaApplication.getInstance()).registerReceiver(this.otherDeviceReceiver, new IntentFilter("other_device_login_action"));
        LocalBroadcastManager.getInstance(MelteRaApplication.getInstance()).registerReceiver(this.otherDeviceReceiver, new IntentFilter("hand_success_action"));
        LocalBroadcastManager.getInstance(MelteRaApplication.getInstance()).registerReceiver(this.otherDeviceReceiver, new IntentFilter("other_device_login_REJECT"));
        LocalBroadcastManager.getInstance(MelteRaApplication.getInstance()).registerReceiver(this.otherDeviceReceiver, new IntentFilter("finger_print_success_action"));
        LocalBroadcastManager.getInstance(MelteRaApplication.getInstance()).registerReceiver(this.otherDeviceReceiver, new IntentFilter("demo_hand_success_action"));
    }

    /**
     * Binding must come first because fillLastAccount and loadCompanyInfo write into the bound
     * views. EventBus registration is guarded with isRegistered because EventBus rejects a second
     * registration of the same subscriber. On Android M and later, location waits for runtime
     * permissions; earlier versions grant them at install, so the service starts at once.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_two, container, false);
        ButterKnife.bind(this, view);
        fillLastAccount();
        this.loginLockManager = new UserLoginAndLockManager(getActivity());
        instance = this;
        loadCompanyInfo();
        tvGetDemo.setText(Html.fromHtml(getString(R.string.login_please_press)));
        this.eventBus = EventBus.getDefault();
        if (!this.eventBus.isRegistered(this)) {
            this.eventBus.register(this);
        }
        this.mReBind.setOnClickListener(this);
        tvGetDemo.setOnClickListener(this);
        tvNoPswLogin.setOnClickListener(this);
        butAccountPswLogin.setOnClickListener(this);
        tvQuestion.setOnClickListener(this);
        imgCancelName.setOnClickListener(this);
        imgCancelPsw.setOnClickListener(this);
        this.tv_getcode.setOnClickListener(this);
        this.mEtAccount.addTextChangedListener(this.accountWatcher);
        // Enterprise id "fgw" hides the demo link. The same id also changes the logo, the rebind
        // button and expired-certificate handling elsewhere.
        String enterpriseId = AccountUtil.getScanData(MelteRaApplication.getInstance()).enterpriseId;
        if ("fgw".equals(enterpriseId)) {
            tvGetDemo.setVisibility(View.GONE);
        }
        this.mEtPassword.addTextChangedListener(this.pwdWatcher);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.fingerprintManager = LockManager.getFingerprintManager(MelteRaApplication.getInstance());
        }

        this.telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestLocationPermissions();
        } else {
            startLocationService();
        }
        return view;
    }

    /**
     * Re-run by EasyPermissions once every permission of request 124 is granted. It only checks
     * and does not ask; when either permission is missing it does nothing.
     */
    @AfterPermissionGranted(permissionsRequestCode)
    public void requestLocationPermissions() {
        String[] perms = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            startLocationService();
        }
    }

    /**
     * Uses the LocationService owned by the application object, so the listener and options apply
     * app-wide. It is stopped again in onPause, onDestroy and onLoginSuccess.
     */
    private void startLocationService() {
        this.locationService = ((MelteRaApplication) getActivity().getApplicationContext()).locationService;
        //注册监听
        this.locationService.registerListener(MelteRaApplication.locationListener);
        this.locationService.setOption(this.locationService.getDefaultOption());
        this.locationService.start();
    }

    // USER_SMS login shows ll_sms, every other login type shows rl_pws
    private void updateLoginModeView() {
        if (AccountUtil.getLoginType(MelteRaApplication.getInstance()).equals("USER_SMS")) {
            //验证码登录
            rl_pws.setVisibility(View.GONE);
            ll_sms.setVisibility(View.VISIBLE);
        } else {
            //密码登录
            rl_pws.setVisibility(View.VISIBLE);
            ll_sms.setVisibility(View.GONE);
        }
    }


    /**
     * Starts location for any grant; neither the request code nor the list is examined.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        startLocationService();
    }

    /**
     * Only shows a toast; location stays off.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        ToastUtils.show(getActivity(), R.string.gps_no_permissions);
    }

    /**
     * The logo comes from the scan data URL with NetworkPolicy.NO_CACHE, so it is fetched again
     * each time; fgw uses its own placeholder and error drawable. The bottom label reads app name,
     * "V" and the version name, then on a new line the full enterprise name between "- " and " -".
     */
    private void loadCompanyInfo() {
        ScanData data = AccountUtil.getScanData(MelteRaApplication.getInstance());
        String enterpriseId = AccountUtil.getScanData(MelteRaApplication.getInstance()).enterpriseId;
        if ("fgw".equals(enterpriseId)) {
            Picasso.with(getActivity()).load(data.logoUrl).networkPolicy(NetworkPolicy.NO_CACHE).placeholder(R.drawable.fgw_logo).error(R.drawable.fgw_logo).into(this.imageView);
        } else {
            Picasso.with(getActivity()).load(data.logoUrl).networkPolicy(NetworkPolicy.NO_CACHE).placeholder(R.drawable.company_logo).error(R.drawable.company_logo).into(this.imageView);
        }
        this.mTvCompanyName.setText(data.enterpriseFullName);
        this.tvBottomCompany.setText(getString(R.string.app_name) + ("V" + AppUtils.getVersionName(getActivity())) + "\n- " + data.enterpriseFullName + " -");
        // The GIF background is loaded on the UI thread, and Glide keeps the source data in its
        // disk cache (DiskCacheStrategy.SOURCE).
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Glide.with(LoginFragmentTwo.this.getActivity()).load(R.drawable.bg2).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(LoginFragmentTwo.this.mGifImageView);
            }
        });
    }

    /**
     * Refreshes the password or SMS layout on every start, since the stored login type can change
     * while another screen is in front.
     */
    @Override
    public void onStart() {
        super.onStart();
        updateLoginModeView();
    }

    /**
     * Volley tag shared by the password, verification code and device requests built in this
     * class.
     */
    @Override
    protected String getRequestTag() {
        return LoginFragmentTwo.class.getName();
    }

    /**
     * Below Android M the camera counts as granted. A refusal is answered in
     * onRequestPermissionsResult under request code 123.
     */
    @SuppressLint({"WrongConstant"})
    private void checkCameraPermissionAndScan() {
        int hasCameraPermission = PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasCameraPermission = getActivity().checkSelfPermission(Manifest.permission.CAMERA);
        }
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, this.cameraRequestCode);
        } else {
            startScanOrBind();
        }
    }

    /**
     * A prompt appears when any of camera, phone state and storage is missing. With all three
     * granted, the pending login goes ahead immediately.
     */
    @SuppressLint({"WrongConstant"})
    private void checkPermissionsThenLogin() {
        int checkCameraPermission = getActivity().checkSelfPermission(Manifest.permission.CAMERA);
        int checkPhonePermission = getActivity().checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
        int checkStoragePermission = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkCameraPermission != PackageManager.PERMISSION_GRANTED || checkPhonePermission != PackageManager.PERMISSION_GRANTED || checkStoragePermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, this.permissionsRequestCode);
        } else if (this.pendingAction == 1) {
            loginWithCredentials();
        } else {
            loginWithCert();
        }
    }

    /**
     * Needs a network. Without a stored account it opens device binding; with one it opens the
     * scanner with scan_type 5. The scanner is started from the activity, so result 273 goes to
     * the activity's onActivityResult, not this fragment's.
     */
    private void startScanOrBind() {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            if (!AccountUtil.hasAccount(getActivity(), false)) {
                LogUtils.logInfo("TAG", "是第一次扫描");
                BindDeviceActivity.start(getActivity());
            } else {
                LogUtils.logInfo("TAG", "不是第一次扫描");
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                intent.putExtra("title", getString(R.string.string_scan_code));
                intent.putExtra("content", getResources().getString(R.string.idp_zxing_msg_default_status));
                intent.putExtra("scan_type", 5);
                getActivity().startActivityForResult(intent, 273);
            }
        } else {
            ToastUtils.show(getActivity(), R.string.no_net);
        }
    }

    /**
     * Only grantResults[0] decides each case, and 0 is PERMISSION_GRANTED. The arrays are
     * forwarded to EasyPermissions at the end, so its callbacks onPermissionsGranted and
     * onPermissionsDenied also run for code 124.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request 111 runs the certificate unlock for the current user id. The stored record
            // must have uuid, certificate data and password, and the bound user's lock type picks
            // the step: 1 gesture, 2 fingerprint, 3 face, 4 voice, anything else imports directly.
            case 111:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AccountAndPTwelve accountAndPTwelve = this.loginLockManager.getAccountAndP12(IDPUser.getIDPUser(getActivity()).userId);
                    if (!TextUtils.isEmpty(accountAndPTwelve.getAccountUuid()) && !TextUtils.isEmpty(accountAndPTwelve.getP12Data()) && !TextUtils.isEmpty(accountAndPTwelve.getP12Pwd())) {
                        this.userState = this.loginLockManager.getUserState(IDPUser.getBindUsername(getActivity()));
                        LogUtils.logInfo(logTag, "userState.getLockType()-->" + this.userState.getLockType());
                        switch (this.userState.getLockType()) {
                            case 1:
                                openGestureActivity(getActivity());
                                break;
                            case 2:
                                showFingerprintDialog();
                                break;
                            case 3:
                                // Face checks use FaceVerifyActivity only when the enterprise
                                // vendor is ALI_CLOUD in any letter case; otherwise they use
                                // FaceCameraActivity.
                                String vendor = EnterpriseRealPersonSetting.getVendor(MelteRaApplication.getInstance());
                                if ("ALI_CLOUD".equalsIgnoreCase(vendor)) {
                                    FaceVerifyActivity.startWithFromType(getActivity(), AccountIdUtil.toFaceId(IDPUser.getIDPUser(getActivity()).userId), 1);
                                    break;
                                } else {
                                    FaceCameraActivity.startWithFromType(getActivity(), AccountIdUtil.toFaceId(IDPUser.getIDPUser(getActivity()).userId), 1);
                                    break;
                                }
                            case 4:
                                VoicePrintActivity.start(getActivity(), "jz" + AccountIdUtil.toVoiceId(IDPUser.getIDPUser(getActivity()).userId), 1);
                                break;
                            default:
                                importP12Cert();
                                break;
                        }
                    } else {
                        ToastUtils.show(getActivity(), getString(R.string.cert_login));
                    }
                } else {
                    ToastUtils.show(getActivity(), R.string.phone_no_permissions);
                }
                break;
            // Camera only, from checkCameraPermissionAndScan; a grant continues to scan or bind.
            case cameraRequestCode:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScanOrBind();
                } else {
                    ToastUtils.show(getActivity(), R.string.camera_no_permissions);
                }
                break;
            // 124 is shared by checkPermissionsThenLogin and the @AfterPermissionGranted method. Only
            // the first permission, camera, decides here.
            case permissionsRequestCode:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (this.pendingAction == 1) {
                        loginWithCredentials();
                        break;
                    } else {
                        loginWithCert();
                        break;
                    }
                } else {
                    ToastUtils.show(getActivity(), "请手动在设置中给APP授权相机，手机卡信息，存储读写权限。");
                    break;
                }
        }
        // Forwarded after the switch, so the cases above act before super and EasyPermissions see
        // the result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, getActivity());
    }

    @Override
    public void onClick(View v) {
        //判断vpn是否开启
        VpnManager.getInstance(MelteRaApplication.getInstance()).isEnabledVPN();

        switch (v.getId()) {
            case R.id.img_cancel_psw:
                this.mEtPassword.setText("");
                break;
            case R.id.img_cancel_username:
                this.mEtAccount.setText("");
                break;
            // Records the certificate choice so a later permission reply or tunnel event can
            // resume it.
            case R.id.login_btn_no_psw_login:
                //免密登录（证书登录）
                this.pendingAction = 2;
                checkPermissionsThenLogin();
                break;
            // Clears any demo base URL first. With a stored certificate for the current user, the
            // user must confirm before VerifyAccountActivity opens; otherwise it opens directly.
            case R.id.login_psw_question:
                ApiConfig.configureBaseUrl(MelteRaApplication.getInstance(), false);
                if (this.loginLockManager != null && this.loginLockManager.hasAccountAndP12(IDPUser.getIDPUser(MelteRaApplication.getInstance()).userId)) {
                    this.confirmDialog = new ConfirmDialog(getActivity(), null, getString(R.string.cert_isbind), getString(R.string.cancel), getString(R.string.confirm), new AuthDialogs.HintCallback() {
                        @Override
                        public void onConfirm() {
                            if (LoginFragmentTwo.this.confirmDialog != null) {
                                LoginFragmentTwo.this.confirmDialog.dismiss();
                            }
                            LoginFragmentTwo.this.startActivity(new Intent(LoginFragmentTwo.this.getActivity(), VerifyAccountActivity.class));
                        }

                        @Override
                        public void onIgnore() {
                            if (LoginFragmentTwo.this.confirmDialog != null) {
                                LoginFragmentTwo.this.confirmDialog.dismiss();
                            }
                        }
                    });
                    return;
                }
                if (this.confirmDialog != null) {
                    this.confirmDialog.dismiss();
                }
                startActivity(new Intent(getActivity(), VerifyAccountActivity.class));
                return;
            // Refused while the VPN is on. Otherwise the Sangfor login runs when a manager exists,
            // then the demo login starts.
            case R.id.login_tv_get_demo:
                if (VpnManager.getInstance(MelteRaApplication.getInstance()).isEnabledVPN()) {
                    ToastUtils.show(MelteRaApplication.getInstance(), R.string.vpn_company_not_demo);
                    return;
                } else {
                    startSangforLogin();
                    startDemoMode();
                    return;
                }
            case R.id.tv_account_psw_login:
                //账号密码登录
                this.pendingAction = 1;
                checkPermissionsThenLogin();
                break;
            // Enterprise fgw always gets the reauthorize dialog, which wipes the device data.
            // Other enterprises rescan, with a camera permission check on M and later.
            case R.id.tv_re_bind:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if ("fgw".equals(AccountUtil.getScanData(MelteRaApplication.getInstance()).enterpriseId)) {
                        showReauthorizeCertDialog();
                    } else {
                        checkCameraPermissionAndScan();
                    }
                } else {
                    if ("fgw".equals(AccountUtil.getScanData(MelteRaApplication.getInstance()).enterpriseId)) {
                        showReauthorizeCertDialog();
                    } else {
                        startScanOrBind();
                    }
                }
                break;
            // Needs an account name. subscriberId is refreshed from TelephonyManager; after an
            // exception (which is reported) or an empty value, the fallback id is used.
            case R.id.sms_login_tv_get_verify_code:
                String username = this.mEtAccount.getText().toString().trim();
                if (TextUtils.isEmpty(username)) {
                    ToastUtils.show(getActivity(), getResources().getString(R.string.please_write_gonghao));
                    return;
                }
                try {
                    this.subscriberId = this.telephonyManager.getSubscriberId();
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
                if (TextUtils.isEmpty(this.subscriberId)) {
                    this.subscriberId = DeviceIdUtils.getFallbackId();
                }
                requestVerifyCode(username);
                break;
        }
    }


    /**
     * Skipped while the activity is finishing or a confirm dialog is already up. Confirm wipes
     * certificate, users and account through resetDeviceAndLogout; cancel only closes.
     */
    private void showReauthorizeCertDialog() {
        if (getActivity().isFinishing()) {
            return;
        }
        if (this.confirmDialog == null || !this.confirmDialog.isShowing()) {

            this.confirmDialog = new ConfirmDialog(getActivity(), null, "如果您需要重新下载证书,此时会删除您手机中已经存在的证书，您需要重新扫码下载。请确定您的操作。", getString(R.string.cancel), getString(R.string.confirm), new AuthDialogs.HintCallback() {
                @Override
                public void onConfirm() {
                    if (LoginFragmentTwo.this.confirmDialog != null) {
                        LoginFragmentTwo.this.confirmDialog.dismiss();
                    }
                    resetDeviceAndLogout();
                }

                @Override
                public void onIgnore() {
                    if (LoginFragmentTwo.this.confirmDialog != null) {
                        LoginFragmentTwo.this.confirmDialog.dismiss();
                    }
                }
            });

        }
    }

    /**
     * Order matters: clearCertData looks up the current IDPUser id, so it must run before
     * deleteIDPUserInfo removes that user. The activity finishes after BindDeviceActivity is
     * started, leaving binding as the next screen.
     */
    private void resetDeviceAndLogout() {
        AppInfoUtil.clearAppInfo(getActivity());
        clearCertData();
        //清空vpn用户数据
        new UserLoginAndLockManager(MelteRaApplication.getInstance()).clearAllUsers();
        //清空本地用户数据
        IDPUser.deleteIDPUserInfo(getActivity());
        AccountUtil.clearAccount(getActivity());
        BindDeviceActivity.start(getActivity());
        getActivity().finish();
    }

    /**
     * On channels other than SANGFOR, sangforManager is null, so the task is built but never
     * started. Any progress dialog is dismissed either way.
     */
    private void startSangforLogin() {
        SangforLoginTask task = new SangforLoginTask(this, getActivity());
        if (this.sangforManager != null) {
            task.start();
        }

        if (ProgressDialogUtils.isShowing()) {
            ProgressDialogUtils.dismiss();
        }
    }

    /**
     * A uuid is generated once and kept under "uuid"; handleLoginResponse later replaces it. The
     * VPN check applies only when the VPN is on and its configured username is non-empty and
     * differs from the typed one, e.g. VPN user user1 with user2 typed. Then a missing host or
     * port asks for a new QR code; otherwise the mismatch dialog opens.
     */
    private void loginWithCredentials() {
        String uuid = CertStatusStore.getString(MelteRaApplication.getInstance(), "uuid");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UuidGenerator.generate();
            CertStatusStore.putString(MelteRaApplication.getInstance(), "uuid", uuid);
        }

        this.isAccountLogin = true;
        String username = this.mEtAccount.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            ToastUtils.show(MelteRaApplication.getInstance(), R.string.account_empty);
        } else if (VpnManager.getInstance(MelteRaApplication.getInstance()).isEnabledVPN() && !username.equals(ChannelUtils.getVpnConfig(MelteRaApplication.getInstance()).getUsername()) && !TextUtils.isEmpty(ChannelUtils.getVpnConfig(MelteRaApplication.getInstance()).getUsername())) {
            if (TextUtils.isEmpty(ChannelUtils.getVpnConfig(MelteRaApplication.getInstance()).getVpnHost()) || TextUtils.isEmpty(ChannelUtils.getVpnConfig(MelteRaApplication.getInstance()).getVpnPort())) {
                ToastUtils.show(MelteRaApplication.getInstance(), R.string.scan_admin_send_qrcode);
            } else {
                showVpnMismatchDialog();
            }
        } else if (AccountUtil.getLoginType(MelteRaApplication.getInstance()).equals("USER_SMS")) {
            String codetext = this.et_codeverify.getText().toString().trim();
            if (TextUtils.isEmpty(codetext)) {
                ToastUtils.show(MelteRaApplication.getInstance(), R.string.hint_verify_code);
                return;
            }
            loginWithSms(username, codetext);
        } else {
            String password = this.mEtPassword.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                ToastUtils.show(MelteRaApplication.getInstance(), R.string.password_empty);
            } else {
                loginWithPassword(username, password);
            }
        }
    }

    /**
     * For user id 683777773951403015 the certificate is looked up under getNonAdminUsername, and a
     * VPN configured for another user opens the mismatch dialog. Every path needs a stored
     * certificate and login type "1", which clearCertData resets to "0"; otherwise a toast
     * explains the refusal.
     */
    private void loginWithCert() {
        this.isAccountLogin = false;
        if ("683777773951403015".equals(IDPUser.getIDPUser(getActivity()).userId)) {
            String bindAccount = this.loginLockManager.getNonAdminUsername();
            if (!this.loginLockManager.hasAccountAndP12(bindAccount)) {
                ToastUtils.show(getActivity(), getString(R.string.cert_login));
            } else if ("1".equals(this.loginLockManager.getLoginType(bindAccount))) {
                if (VpnManager.getInstance(getActivity()).isEnabledVPN() && !bindAccount.equals(ChannelUtils.getVpnConfig(getActivity()).getUsername())) {
                    showVpnMismatchDialog();
                    return;
                }
                loginWithCertForAccount(bindAccount);
            } else {
                ToastUtils.show(getActivity(), getString(R.string.close_cert_login));
            }
        } else if (!this.loginLockManager.hasAccountAndP12(IDPUser.getIDPUser(getActivity()).userId)) {
            ToastUtils.show(getActivity(), getString(R.string.login_down_cert));
        } else if ("1".equals(this.loginLockManager.getLoginType(IDPUser.getIDPUser(getActivity()).userId))) {
            loginWithCertForAccount(IDPUser.getIDPUser(getActivity()).userId);
        } else {
            ToastUtils.show(getActivity(), getString(R.string.close_cert_login));
        }
    }

    /**
     * Both buttons only close the dialog; the login is not resumed.
     */
    private void showVpnMismatchDialog() {
        if (getActivity().isFinishing()) {
            return;
        }
        if (this.confirmDialog == null || !this.confirmDialog.isShowing()) {

            this.confirmDialog = new ConfirmDialog(getActivity(), getString(R.string.reminder), getString(R.string.vpn_account_inconformity), getString(R.string.cancel), getString(R.string.confirm), new AuthDialogs.HintCallback() {
                @Override
                public void onConfirm() {
                    if (LoginFragmentTwo.this.confirmDialog != null) {
                        LoginFragmentTwo.this.confirmDialog.dismiss();
                    }
                }

                @Override
                public void onIgnore() {
                    if (LoginFragmentTwo.this.confirmDialog != null) {
                        LoginFragmentTwo.this.confirmDialog.dismiss();
                    }
                }
            });

        }
    }

    /**
     * The lock type comes from the bound username, while face and voice ids are derived from
     * accountName; voice ids get a "jz" prefix. Face and voice screens open with from type 1. A
     * RefreshEvent with value 1 resumes this fragment at importP12Cert.
     */
    private void loginWithCertForAccount(String accountName) {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            AccountAndPTwelve accountAndPTwelve = this.loginLockManager.getAccountAndP12(accountName);
            if (TextUtils.isEmpty(accountAndPTwelve.getAccountUuid()) || TextUtils.isEmpty(accountAndPTwelve.getP12Data()) || TextUtils.isEmpty(accountAndPTwelve.getP12Pwd())) {
                ToastUtils.show(getActivity(), getString(R.string.cert_login));
                return;
            }
            this.userState = this.loginLockManager.getUserState(IDPUser.getBindUsername(getActivity()));
            LogUtils.logInfo(logTag, "userState.getLockType()-->" + this.userState.getLockType());
            switch (this.userState.getLockType()) {
                case 1:
                    openGestureActivity(getActivity());
                    return;
                case 2:
                    showFingerprintDialog();
                    return;
                case 3:
                    String vendor = EnterpriseRealPersonSetting.getVendor(MelteRaApplication.getInstance());
                    if ("ALI_CLOUD".equalsIgnoreCase(vendor)) {
                        FaceVerifyActivity.startWithFromType(getActivity(), AccountIdUtil.toFaceId(accountName), 1);
                        return;
                    } else {
                        FaceCameraActivity.startWithFromType(getActivity(), AccountIdUtil.toFaceId(accountName), 1);
                        return;
                    }
                case 4:
                    VoicePrintActivity.start(getActivity(), "jz" + AccountIdUtil.toVoiceId(accountName), 1);
                    return;
                default:
                    importP12Cert();
                    return;
            }
        } else {
            ToastUtils.show(getActivity(), R.string.no_net);
        }
    }

    private static void openGestureActivity(Activity activity) {
        Intent intent = new Intent(activity, GestureActivity.class);
        intent.putExtra("fromByLogin", true);
        activity.startActivity(intent);
    }

    /**
     * Delivered on the main thread. Value 1 continues the certificate login at importP12Cert;
     * value 2, posted when the fingerprint dialog switches to password login, refills the last
     * account.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshEvent event) {
        LogUtils.logInfo(logTag, "event.getTag()-->" + event.getValue());
        if (event.getValue() == 1) {
            importP12Cert();
        } else if (event.getValue() == 2) {
            fillLastAccount();
        }
    }


    /**
     * The certificate file lives under the app's files dir. When it is missing, the stored base64
     * certificate is decoded and imported on a worker thread with a null password and authHandler,
     * so completion comes back as a message. When it exists, submitLoginRequest runs at once. User
     * id 683777773951403015 again maps to getNonAdminUsername.
     */
    private void importP12Cert() {
        String dirPath = MelteRaApplication.getInstance().getFilesDir().getAbsolutePath() + "/IDaaS_Cert/jzyt.pfx";
        File file = new File(dirPath);
        if (!file.exists()) {
            String accountName = "683777773951403015".equals(IDPUser.getIDPUser(getActivity()).userId) ? this.loginLockManager.getNonAdminUsername() : IDPUser.getIDPUser(getActivity()).userId;
            final AccountAndPTwelve accountAndPTwelve = this.loginLockManager.getAccountAndP12(accountName);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (accountAndPTwelve.getP12Data() != null) {
                        // NO_WRAP, matching how the bundle is decoded in decryptAuthResponse.
                        byte[] decodedCertData = Base64.decode(accountAndPTwelve.getP12Data(), Base64.NO_WRAP);
                        P12Importer.importCert(new ByteArrayInputStream(decodedCertData), new ParamsBean(null, LoginFragmentTwo.this.authHandler));
                        Log.v(LoginFragmentTwo.logTag, "文件被清了正在生成新的文件");
                    }
                }
            }).start();
            return;
        }
        submitLoginRequest();
    }

    /**
     * builder.show creates and displays the dialog in one step, so fingerprintDialog is valid
     * before the links are wired. Both links cancel and null the CancellationSignal so the next
     * call makes a fresh one; the password link also posts RefreshEvent(2). authenticate runs only
     * on M and later, with no crypto object and flags 0, and any exception is reported rather than
     * thrown.
     */
    public void showFingerprintDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_dialog_authenticate_finger, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        this.fingerprintDialog = builder.show();
        view.findViewById(R.id.view_line).setVisibility(View.VISIBLE);
        TextView authenticateTv = (TextView) view.findViewById(R.id.tv_content);
        authenticateTv.setText(getString(R.string.finger_verify));
        authenticateTv.setVisibility(View.VISIBLE);
        TextView gotoPswTv = (TextView) view.findViewById(R.id.tv_goto_verify_psw_dialog);
        gotoPswTv.setText(R.string.account_psw_login);
        gotoPswTv.setVisibility(View.VISIBLE);
        gotoPswTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginFragmentTwo.this.cancellationSignal != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    LoginFragmentTwo.this.cancellationSignal.cancel();
                }
                LoginFragmentTwo.this.cancellationSignal = null;
                EventBus.getDefault().post(new RefreshEvent(2));
                if (LoginFragmentTwo.this.fingerprintDialog != null) {
                    LoginFragmentTwo.this.fingerprintDialog.dismiss();
                }
            }
        });
        TextView cancelBtn = (TextView) view.findViewById(R.id.tv_cancel_authenticate_dialog);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginFragmentTwo.this.fingerprintDialog != null) {
                    LoginFragmentTwo.this.fingerprintDialog.dismiss();
                }
                if (LoginFragmentTwo.this.cancellationSignal != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    LoginFragmentTwo.this.cancellationSignal.cancel();
                }
                LoginFragmentTwo.this.cancellationSignal = null;
            }
        });
        try {
            this.fingerprintCallback = new FingerprintCallback(this.authHandler);
            if (this.cancellationSignal == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.cancellationSignal = new CancellationSignal();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.fingerprintManager.authenticate(null, this.cancellationSignal, 0, this.fingerprintCallback, null);
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Stops early, hiding the spinner, when the device id, company URL, bind code and token, or
     * stored certificate is missing. Otherwise it fills map, decrypts the stored certificate
     * password with the JNI key and signs. The signed token returns through handler with arg1 1,
     * which calls submitAuthToken.
     */
    @SuppressLint({"MissingPermission"})
    private void submitLoginRequest() {
        showLoading();
        if (TextUtils.isEmpty(DeviceIdUtils.getDeviceId())) {
            JPushInterface.resumePush(MelteRaApplication.getInstance());
            ToastUtils.show(MelteRaApplication.getInstance(), R.string.no_deviceId);
            hideLoading();
            return;
        }
        CertStatusStore.putBoolean(getActivity(), "DemoLogin", false);
        handSuccessPending = false;
        // Session key and base URL come from the bound company URL, with the demo flag now false.
        ApiConfig.setSessionKey(CompanyConfig.getHttpUrl(getActivity()));
        ApiConfig.configureBaseUrl(getActivity(), handSuccessPending);

        // An exception from TelephonyManager (for example a SecurityException without phone
        // permission) and an empty result both end in the fallback id.
        try {
            this.subscriberId = this.telephonyManager.getSubscriberId();
        } catch (Exception e) {
            this.subscriberId = DeviceIdUtils.getFallbackId();
        }
        if (TextUtils.isEmpty(this.subscriberId)) {
            this.subscriberId = DeviceIdUtils.getFallbackId();
        }

        if (TextUtils.isEmpty(CompanyConfig.getHttpUrl(MelteRaApplication.getInstance()))) {

            ToastUtils.show(getActivity(), R.string.plean_scan_bind_company);
            LogUtils.logInfo("httpUrl", "1111d");
            hideLoading();
            return;
        }
        // The bind code and bind token stored at binding, held here as mobileBrand and
        // mobileModel, must both be present, else the user is sent back to scan.
        String mobileBrand = AccountUtil.getBindCode(getActivity());
        String mobileModel = AccountUtil.getBindToken(getActivity());
        if (!TextUtils.isEmpty(mobileBrand) && !TextUtils.isEmpty(mobileModel)) {
            Map<String, Object> map = new HashMap<>();
            map.put("deviceId", DeviceIdUtils.getDeviceId());
            map.put("pushId", DeviceIdUtils.getDeviceId());
            map.put("timestamp", System.currentTimeMillis());
            // USER_SMS sends the device id as simId; other types send the subscriber id.
            if (AccountUtil.getLoginType(MelteRaApplication.getInstance()).equals("USER_SMS")) {
                map.put("simId", DeviceIdUtils.getDeviceId());
            } else {
                map.put("simId", this.subscriberId);
            }
            // As in importP12Cert and submitAuthToken, user id 683777773951403015 reads the
            // certificate stored under getNonAdminUsername.
            String accountName = "683777773951403015".equals(IDPUser.getIDPUser(getActivity()).userId) ? this.loginLockManager.getNonAdminUsername() : IDPUser.getIDPUser(getActivity()).userId;
            final AccountAndPTwelve accountAndPTwelve = this.loginLockManager.getAccountAndP12(accountName);
            if (TextUtils.isEmpty(accountAndPTwelve.getP12Data())) {
                ToastUtils.show(getActivity(), getString(R.string.need_re_bind));
                hideLoading();
                return;
            }
            // A throw from sign asks the user to bind again. Otherwise the outcome arrives later
            // through handler.
            CertLoginHelper certLoginHelper = new CertLoginHelper(accountAndPTwelve.getP12Data(), map);
            String p12Pwd = CipherUtils.decrypt(accountAndPTwelve.getP12Pwd(), new JzytJin().keyFromJNI());
            try {
                certLoginHelper.sign(p12Pwd, map, false, this.handler);
            } catch (Exception e2) {
                ToastUtils.show(getActivity(), getString(R.string.need_re_bind));
                hideLoading();
            }
        } else {
            ToastUtils.show(getActivity(), R.string.plean_scan_bind_company);
            hideLoading();
        }
    }

    /**
     * Builds the login payload from the signed token and posts it to the PKI logon URL. The reply
     * comes on an OkHttp worker thread, so every UI change goes through runOnUiThread.
     */
    private void submitAuthToken(String idToken) {
        ScanData scanData = AccountUtil.getScanData(MelteRaApplication.getInstance());
        final String enterpriseId = scanData.enterpriseId;
        String mobileBrand = AccountUtil.getBindCode(getActivity());
        String mobileModel = AccountUtil.getBindToken(getActivity());
        if (!TextUtils.isEmpty(mobileBrand) && !TextUtils.isEmpty(mobileModel)) {
            OkHttpClient client = buildHttpClient();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            Map<String, Object> map = new HashMap<>();
            map.put("deviceId", DeviceIdUtils.getDeviceId());
            map.put("pushId", DeviceIdUtils.getDeviceId());
            map.put("timestamp", System.currentTimeMillis());
            LogUtils.logInfo(logTag, "simId-->" + this.subscriberId);
            if (AccountUtil.getLoginType(MelteRaApplication.getInstance()).equals("USER_SMS")) {
                map.put("simId", DeviceIdUtils.getDeviceId());
            } else {
                map.put("simId", this.subscriberId);
            }
            String accountName = "683777773951403015".equals(IDPUser.getIDPUser(getActivity()).userId) ? this.loginLockManager.getNonAdminUsername() : IDPUser.getIDPUser(getActivity()).userId;
            final AccountAndPTwelve accountAndPTwelve = this.loginLockManager.getAccountAndP12(accountName);
            if (TextUtils.isEmpty(accountAndPTwelve.getP12Data())) {
                ToastUtils.show(getActivity(), getString(R.string.need_re_bind));
                hideLoading();
                return;
            }
            // AccountAndIdToken pairs the certificate's account uuid with the signed token. The
            // JSON is base64 with NO_WRAP so no line breaks enter the request, then wrapped in
            // P12LoginBean with bind code, bind token, enterprise id, client version (empty when
            // null), stored longitude and latitude, and ANDROID.
            AccountAndIdToken uuidAndIdToken = new AccountAndIdToken(accountAndPTwelve.getAccountUuid(), idToken);
            byte[] encodedIdTokenBytes = Base64.encode(new Gson().toJson(uuidAndIdToken).getBytes(), Base64.NO_WRAP);
            String encodedIdToken = new String(encodedIdTokenBytes);

            P12LoginBean bean = new P12LoginBean(mobileBrand, mobileModel, encodedIdToken, enterpriseId, AppInfoUtil.getClientVersion() == null ? "" : AppInfoUtil.getClientVersion(), CertStatusStore.getString(getActivity(), "lontitude"), CertStatusStore.getString(getActivity(), "latitude"), "ANDROID");
            String url = ApiConfig.pkiLogonUrl();
            RequestBody body = RequestBody.create(JSON, new Gson().toJson(bean));
            Request request = new Request.Builder().url(url).post(body).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogUtils.logInfo(LoginFragmentTwo.logTag, "e-->" + e.getMessage());
                    if (LoginFragmentTwo.this.getActivity() != null) {
                        LoginFragmentTwo.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoginFragmentTwo.this.hideLoading();
                                ProgressDialogUtils.dismiss();
                                ToastUtils.show(LoginFragmentTwo.this.getContext(), R.string.net_word_error_info);
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    // response.body().string() consumes the body, so it is read exactly once here.
                    // A null activity means the fragment is detached, and the reply is dropped.
                    final String errorBodyAsString = response.body().string();
                    if (LoginFragmentTwo.this.getActivity() == null) {
                        return;
                    }
                    LoginResponse loginResponse = JsonParser.fromJson(errorBodyAsString, LoginResponse.class);
                    if (loginResponse == null) {
                        LoginFragmentTwo.this.showErrorToast(R.string.result_error, true);
                        return;
                    }
                    // The server code is a string. 200 stores the server time when present and
                    // calls onLoginSuccess with an empty password and isSiliFreeLogin false, which
                    // skips syncLoginLockState. 427 with "Verify Signature failed" and 428 both
                    // offer the expired-certificate dialog; other 427 replies blame the device or
                    // SIM id.
                    switch (loginResponse.code) {
                        case "200":
                            if (!TextUtils.isEmpty(loginResponse.serverTime)) {
                                AccessTokenDto.storeFirstLogin(MelteRaApplication.getInstance(), true);
                                AccessTokenDto.storeServerTime(MelteRaApplication.getInstance(), loginResponse.serverTime);
                            }
                            final LoginResponse loginData = loginResponse.data;
                            LoginFragmentTwo.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // first_click_login_by_p12 goes from 0 to 1 on the first
                                    // successful certificate login and then stays 1.
                                    if (CertStatusStore.getInt(LoginFragmentTwo.this.getActivity(), "first_click_login_by_p12") == 0) {
                                        CertStatusStore.putInt(LoginFragmentTwo.this.getActivity(), "first_click_login_by_p12", 1);
                                    }
                                    // On the UI thread, a missing token object or a null access
                                    // token shows login_error; otherwise onLoginSuccess runs.
                                    if (loginData.accessTokenDto == null) {
                                        ToastUtils.show(MelteRaApplication.getInstance(), LoginFragmentTwo.this.getResources().getString(R.string.login_error));
                                        LoginFragmentTwo.this.hideLoading();
                                    } else if (loginData.accessTokenDto.accessToken != null) {
                                        LoginFragmentTwo.this.onLoginSuccess("", loginData.secret, loginData.userInfo, loginData.accessTokenDto, loginData.isAdmin(), false);
                                    } else {
                                        LoginFragmentTwo.this.hideLoading();
                                        ToastUtils.show(MelteRaApplication.getInstance(), LoginFragmentTwo.this.getResources().getString(R.string.login_error));
                                    }
                                }
                            });

                            return;
                        case "400":
                            LoginFragmentTwo.this.showErrorToast(R.string.parameter_error, false);
                            return;
                        case "424":
                            LoginFragmentTwo.this.showErrorToast(R.string.admin_not_allowed_login, false);
                            return;
                        case "427":
                            if (errorBodyAsString.contains("Verify Signature failed")) {
                                LoginFragmentTwo.this.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoginFragmentTwo.this.hideLoading();
                                        // After the expired-certificate dialog, fgw resets the
                                        // device and returns to binding, while other enterprises
                                        // rescan.
                                        AuthDialogs.getInstance().showCertOutTimeDialog(LoginFragmentTwo.this.getActivity(), new AuthDialogs.CertOutTimeCallback() {
                                            @Override
                                            public void onCertOutTime(String pkiCode) {
                                                ScanData scanData = AccountUtil.getScanData(MelteRaApplication.getInstance());
                                                String enterpriseId = scanData.enterpriseId;
                                                if ("fgw".equals(enterpriseId)) {
                                                    resetDeviceAndLogout();
                                                } else {
                                                    startScanOrBind();
                                                }
                                            }
                                        });
                                    }
                                });
                                return;
                            }
                            LoginFragmentTwo.this.showErrorToast(R.string.deviceId_or_simId_error, false);
                            return;
                        case "428":
                            LoginFragmentTwo.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoginFragmentTwo.this.hideLoading();
                                    AuthDialogs.getInstance().showCertOutTimeDialog(LoginFragmentTwo.this.getActivity(), new AuthDialogs.CertOutTimeCallback() {
                                        @Override
                                        public void onCertOutTime(String pkiCode) {
                                            ScanData scanData = AccountUtil.getScanData(MelteRaApplication.getInstance());
                                            String enterpriseId = scanData.enterpriseId;
                                            if ("fgw".equals(enterpriseId)) {
                                                resetDeviceAndLogout();
                                            } else {
                                                startScanOrBind();
                                            }
                                        }
                                    });
                                }
                            });
                            return;
                        case "431":
                            LoginFragmentTwo.this.showErrorToast(R.string.user_no_exist, false);
                            return;
                        case "435":
                            LoginFragmentTwo.this.showErrorToast(R.string.app_password_modify, false);
                            return;
                        case "442":
                            LoginFragmentTwo.this.showErrorToast(R.string.account_locked, false);
                            return;
                        case "501":
                            LoginFragmentTwo.this.showErrorToast(R.string.psw_or_name_incorrect, false);
                            return;
                        case "503":
                            LoginFragmentTwo.this.showErrorToast(R.string.nonsupport_developer_login, false);
                            return;
                        // Unknown codes end the spinner with a generic server error message.
                        default:
                            LoginFragmentTwo.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoginFragmentTwo.this.hideLoading();
                                    ToastUtils.show(MelteRaApplication.getInstance(), "服务器内部错误!");
                                }
                            });
                            return;
                    }
                }
            });
        } else {
            ToastUtils.show(getActivity(), R.string.plean_scan_bind_company);
            hideLoading();
        }
    }

    /**
     * Hides the spinner and shows the toast on the UI thread, so the OkHttp callbacks can call it
     * directly.
     */
    private void showErrorToast(final int msg, final boolean retry) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginFragmentTwo.this.hideLoading();
                ToastUtils.show(LoginFragmentTwo.this.getContext(), msg);
                if (retry) {
                    return;
                }
            }
        });
    }

    /**
     * Overwrites the current user's certificate record with empty strings and sets its login type
     * to "0", so loginWithCert reports certificate login as closed; my_cert is emptied as well.
     */
    private void clearCertData() {
        AccountAndPTwelve accountAndPTwelve = new AccountAndPTwelve();
        accountAndPTwelve.setAccountUuid("");
        accountAndPTwelve.setP12Data("");
        accountAndPTwelve.setP12Pwd("");
        this.loginLockManager.saveAccountAndP12(IDPUser.getIDPUser(getActivity()).userId, accountAndPTwelve);
        this.loginLockManager.updateLoginType(IDPUser.getIDPUser(getActivity()).userId, "0");
        CertStatusStore.putString(getActivity(), "my_cert", "");
    }


    /**
     * Sets DemoLogin and handSuccessPending true, then replaces ApiConfig.baseUrl with the trial
     * host before configureBaseUrl runs with DemoLogin read back as true. The fixed demo
     * credentials are posted. A reply with an access token goes to onLoginSuccess, one without
     * shows login_error, and Volley errors go to handleLoginError.
     */
    public void startDemoMode() {
        CertStatusStore.putBoolean(getActivity(), "DemoLogin", true);
        handSuccessPending = true;
        ApiConfig.baseUrl = "https://trial.example";
        ApiConfig.configureBaseUrl(getActivity(), CertStatusStore.getBoolean(getActivity(), "DemoLogin"));
        showLoading();
        LogUtils.logInfo(logTag, "NetService.LOGIN_URL-->" + ApiConfig.logonUrl);

        RequestQueue queue = RequestQueueProvider.getRequestQueue(getActivity());
        JsonPostRequest request = new JsonPostRequest(ApiConfig.logonUrl, LoginResponse.class, ApiConfig.demoLoginParams(), new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                LoginResponse loginResponse = (LoginResponse) response;
                LogUtils.logInfo("TAG", "loginResponse.isAdmin()->" + loginResponse.isAdmin());
                LogUtils.logInfo(LoginFragmentTwo.logTag, "loginResponse.userInfo-->" + loginResponse.userInfo);
                if (loginResponse.accessTokenDto == null) {
                    ToastUtils.show(MelteRaApplication.getInstance(), LoginFragmentTwo.this.getResources().getString(R.string.login_error));
                    LoginFragmentTwo.this.hideLoading();
                } else if (loginResponse.accessTokenDto.accessToken != null) {
                    LoginFragmentTwo.this.onLoginSuccess("<DEMO_PASSWORD>", loginResponse.secret, loginResponse.userInfo, loginResponse.accessTokenDto, loginResponse.isAdmin(), false);
                } else {
                    LoginFragmentTwo.this.hideLoading();
                    ToastUtils.show(MelteRaApplication.getInstance(), LoginFragmentTwo.this.getResources().getString(R.string.login_error));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LoginFragmentTwo.this.handleLoginError("user@trial.example", "<DEMO_PASSWORD>", error);
            }
        });
        // Tagged with BindDeviceActivity's simple name rather than getRequestTag.
        RequestTracker.track(request);
        request.setTag(BindDeviceActivity.class.getSimpleName());
        queue.add(request);
    }


    /**
     * Demo state and base URL are reset before any validation, so even a rejected attempt leaves
     * the company configuration in place. CredentialChecker, the bind code and token, the company
     * URL and the device id must all pass; each failure shows its own toast and returns without
     * sending.
     */
    private void loginWithPassword(final String username, final String password) {
        handSuccessPending = false;
        ApiConfig.setSessionKey(CompanyConfig.getHttpUrl(MelteRaApplication.getInstance()));
        CertStatusStore.putBoolean(MelteRaApplication.getInstance(), "DemoLogin", false);
        ApiConfig.configureBaseUrl(MelteRaApplication.getInstance(), handSuccessPending);
        if (!CredentialChecker.check(MelteRaApplication.getInstance(), username, password)) {
            return;
        }
        if (TextUtils.isEmpty(AccountUtil.getBindCode(MelteRaApplication.getInstance())) || TextUtils.isEmpty(AccountUtil.getBindToken(MelteRaApplication.getInstance()))) {
            ToastUtils.show(MelteRaApplication.getInstance(), R.string.no_bind_company);
            return;
        } else if (TextUtils.isEmpty(CompanyConfig.getHttpUrl(MelteRaApplication.getInstance()))) {

            ToastUtils.show(MelteRaApplication.getInstance(), R.string.plean_scan_bind_company);
            LogUtils.logInfo("httpUrl", "1111c");
            return;
        } else if (TextUtils.isEmpty(DeviceIdUtils.getDeviceId())) {
            JPushInterface.resumePush(MelteRaApplication.getInstance());
            ToastUtils.show(MelteRaApplication.getInstance(), R.string.no_deviceId);
            return;
        } else {
            if (this.loginType != 2) {
                showLoading();
            }
            RequestQueue queue = RequestQueueProvider.getRequestQueue(MelteRaApplication.getInstance());
            String enterpriseId = AccountUtil.getScanData(MelteRaApplication.getInstance()).enterpriseId;
            LogUtils.logInfo("NetService.LOGIN_URL", "--" + ApiConfig.logonUrl);
            // The enterprise id goes in the _enterprise_id query parameter and is also passed to
            // ApiConfig.loginParams.
            String loginUrl = ApiConfig.logonUrl + ("?_enterprise_id=" + enterpriseId);
            JsonPostRequest request = new JsonPostRequest(loginUrl, LoginResponse.class, ApiConfig.loginParams(username, password, enterpriseId), new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    LoginResponse loginResponse = (LoginResponse) response;
                    LogUtils.logInfo(LoginFragmentTwo.logTag, "loginResponse.errorNumber->" + loginResponse.code);
                    LoginFragmentTwo.this.handleLoginResponse(username, password, loginResponse);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LoginFragmentTwo.this.handleLoginError(username, password, error);
                }
            });

            // A 30 s timeout, 0 retries and a 0 backoff multiplier: the login POST is sent once
            // and never repeated by Volley.
            request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0.0f));
            request.setTag(getRequestTag());
            queue.add(request);
        }
    }

    /**
     * Fills the account field from the stored user only when the remember-account preference is
     * on; an empty stored name clears the field.
     */
    private void fillLastAccount() {
        String userName = IDPUser.getIDPUser(MelteRaApplication.getInstance()).username;
        boolean isLockerOn = LoginPrefs.isRememberAccount(getActivity().getApplication());
        if (isLockerOn) {
            if (TextUtils.isEmpty(userName)) {
                this.mEtAccount.setText("");
            } else {
                this.mEtAccount.setText(userName);
            }
        }
    }

    /**
     * The access token is stored first because submitP12Login, reached through syncLoginLockState,
     * reads it for its Authorization header. loginLockManager and eventBus are created here when
     * missing, so the method also works on an instance whose view was never created. The
     * CloseEvent and listener calls come after the state is saved, so receivers see the new login.
     */
    public void onLoginSuccess(String psw, String secret, IDPUser idpUser, AccessTokenDto accessTokenDto, boolean isAdmin, boolean isSiliFreeLogin) {
        AccessTokenDto.storeAccessTokenDtoInfo(MelteRaApplication.getInstance(), accessTokenDto);
        if (this.locationService != null) {
            this.locationService.stop();
        }
        if (this.loginLockManager == null) {
            this.loginLockManager = new UserLoginAndLockManager(MelteRaApplication.getInstance());
        }
        if (this.eventBus == null) {
            this.eventBus = EventBus.getDefault();
            if (!this.eventBus.isRegistered(this)) {
                this.eventBus.register(this);
            }
        }
        LoginPrefs.setFlag(MelteRaApplication.getInstance(), true);
        if (!TextUtils.isEmpty(idpUser.userId) || !TextUtils.isEmpty(psw)) {
            if (getActivity() == null) {
                IDPMainActivity main = IDPMainActivity.instance;
            } else {
                getActivity();
            }
            // syncLoginLockState runs only when the auth type is not CERT, the VPN is off, the
            // login type is not USER_SMS and isSiliFreeLogin is true; of the calls shown, only
            // handleLoginResponse passes true.
            if (!"CERT".equals(ChannelUtils.getAuthType(getActivity())) && !VpnManager.getInstance(getActivity()).isEnabledVPN() && !AccountUtil.getLoginType(MelteRaApplication.getInstance()).equals("USER_SMS") && isSiliFreeLogin) {
                syncLoginLockState(idpUser, psw);
            }
        }
        CertStatusStore.putBoolean(MelteRaApplication.getInstance(), "islogin_status", true);
        // Push is resumed here because onResume stops it while the login screen is in front.
        if (JPushInterface.isPushStopped(MelteRaApplication.getInstance())) {
            JPushInterface.resumePush(MelteRaApplication.getInstance());
        }
        CertStatusStore.putBoolean(getActivity(), "wifi_login_type", true);
        CertStatusStore.applyLoginState(getActivity(), CertStatusStore.LOGIN_STATE);
        IDPUser.storeIDPUserInfo(MelteRaApplication.getInstance(), idpUser);
        // The bind username becomes the new user id, so later certificate and lock lookups use
        // this account.
        IDPUser.storeBindUsername(MelteRaApplication.getInstance(), idpUser.userId);
        if (!TextUtils.isEmpty(idpUser.userId) && idpUser.userId.equals(IDPUser.getBindUsername(MelteRaApplication.getInstance()))) {
            this.loginLockManager.saveFiveGesture(IDPUser.getBindUsername(MelteRaApplication.getInstance()), 0);
        }
        // The audit entry records the enterprise name, the username and the action LOGIN.
        AuditLogger.log(MelteRaApplication.getInstance(), AccountUtil.getScanData(MelteRaApplication.getInstance()).enterpriseFullName, idpUser.username, "LOGIN");
        CertStatusStore.putLong(getActivity(), "token_time", System.currentTimeMillis());
        LoginResponse.storeIsAdmin(MelteRaApplication.getInstance(), isAdmin);
        if (IDPAppAuthenticationFragment.instance != null) {
            LogUtils.logInfo(logTag, "拉取IDP应用数据");
            IDPAppAuthenticationFragment.instance.refreshIdpApps();
        } else {
            LogUtils.logInfo(logTag, "拉取IDP应用数据");
            new IDPAppAuthenticationFragment().refreshIdpApps();
        }
        if (this.loginType != 2) {
            hideLoading();
        }
        // While awaitingDeviceConfirm is set, loginType 1 posts CloseEvent(4), and 2 and 3 post
        // CloseEvent(5); type 2 with no listener also opens the main activity.
        if (this.awaitingDeviceConfirm) {
            if (this.loginType == 1) {
                this.eventBus.post(new CloseEvent(4));
                this.awaitingDeviceConfirm = false;
            } else if (this.loginType == 2) {
                this.eventBus.post(new CloseEvent(5));
                this.awaitingDeviceConfirm = false;
                if (this.loginListener == null) {
                    IDPMainActivity.startWithGesture(MelteRaApplication.getInstance(), false);
                }
            } else if (this.loginType == 3) {
                this.eventBus.post(new CloseEvent(5));
                this.awaitingDeviceConfirm = false;
            }
        }
        // The listener gets false and is then cleared, so it fires once per newInstance.
        if (this.loginListener != null) {
            this.loginListener.onLoginFinished(false);
            this.loginListener = null;
        }
        ToastUtils.show(MelteRaApplication.getInstance(), R.string.login_success);
        if (getActivity() == null) {
            return;
        }
    }

    /**
     * With no earlier user id, the stored users are reset to only the new one. When AccountChecker
     * reports 1, the certificate is fetched through submitP12Login, which gets the password or
     * code the caller passed as psw in its idToken position.
     */
    private void syncLoginLockState(IDPUser idpUser, String secret) {
        if (this.loginLockManager == null) {
            this.loginLockManager = new UserLoginAndLockManager(MelteRaApplication.getInstance());
        }
        IDPUser preIdpUser = IDPUser.getIDPUser(MelteRaApplication.getInstance());
        if (preIdpUser == null || preIdpUser.userId == null) {
            this.loginLockManager.clearAllUsers();
            this.loginLockManager.addUser(idpUser.userId);
        }
        AccountChecker checker = new AccountChecker(idpUser.userId, preIdpUser.userId);
        if (checker.compare() == 1) {
            submitP12Login(idpUser.username, idpUser.userId, secret);
        }
    }

    /**
     * Sends the device details, the idToken value encrypted with the JNI key and an OTP to the
     * certificate endpoint, with the stored access token as bearer. Without a company URL it posts
     * LoginStateEvent(1) after two seconds; a transport failure or non-200 reply posts the same
     * event at once. A 200 hands the data to decryptAuthResponse, which posts LoginStateEvent(0).
     */
    @SuppressLint({"MissingPermission"})
    private void submitP12Login(String account, String userId, String idToken) {
        ScanData scanData = AccountUtil.getScanData(MelteRaApplication.getInstance());
        String enterpriseId = scanData.enterpriseId;
        try {
            if (this.telephonyManager == null) {
                this.telephonyManager = (TelephonyManager) MelteRaApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            }
            this.subscriberId = this.telephonyManager.getSubscriberId();
        } catch (Exception e) {
            this.subscriberId = DeviceIdUtils.getFallbackId();
        }
        if (TextUtils.isEmpty(this.subscriberId)) {
            this.subscriberId = DeviceIdUtils.getFallbackId();
        }
        String pkiCode = AccountUtil.getPkiCode(MelteRaApplication.getInstance());
        if (TextUtils.isEmpty(pkiCode)) {
            pkiCode = "pkiCode";
        }
        if (TextUtils.isEmpty(CompanyConfig.getHttpUrl(MelteRaApplication.getInstance()))) {
            showSuccessfulDelay();
            return;
        }
        String url = ApiConfig.pkiLoadCertUrl();
        OkHttpClient client = buildHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        String encodeData = null;
        try {
            // If the OTP cannot be computed, the error is reported and null is sent in its place.
            encodeData = this.otpProvider.getCode(LoginResponse.getNewSecret(MelteRaApplication.getInstance()));
        } catch (Exception e2) {
            ErrorReporter.report(e2);
        }
        P12Bean bean = new P12Bean(DeviceIdUtils.getDeviceInfo(), DeviceIdUtils.getDeviceId(), "ANDROID", account, CipherUtils.encrypt(idToken, new JzytJin().keyFromJNI()), this.subscriberId, enterpriseId, pkiCode, "", encodeData);
        String params = new Gson().toJson(bean);
        RequestBody body = RequestBody.create(JSON, params);
        String accessToken = AccessTokenDto.getAccessTokenDto(MelteRaApplication.getInstance()).accessToken;
        // The bearer token is the one onLoginSuccess stored just before this request.
        Request request = new Request.Builder().url(url).post(body).header("Authorization", "bearer " + accessToken).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EventBus.getDefault().post(new LoginStateEvent(1));
                ProgressDialogUtils.dismiss();
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                int code = response.code();
                String string = response.body().string();
                if (code != 200) {
                    EventBus.getDefault().post(new LoginStateEvent(1));
                    return;
                }
                Type baseType = new TypeToken<BaseResponse<PResponse>>() {
                }.getType();
                BaseResponse<PResponse> baseResponse = new Gson().fromJson(string, baseType);
                PResponse pResponse = baseResponse.getData();
                LoginFragmentTwo.this.decryptAuthResponse(pResponse, userId);
            }
        });
    }

    /**
     * Posts the same LoginStateEvent(1) as a failed fetch, two seconds later on a new thread; if
     * the sleep is interrupted, the interrupt is reported and no event is sent.
     */
    private void showSuccessfulDelay() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000L);
                    EventBus.getDefault().post(new LoginStateEvent(1));
                } catch (InterruptedException e) {
                    ErrorReporter.report(e);
                }
            }
        }).start();
    }

    /**
     * Expects a MyVolleyError so it can read errorConstant; codes are compared by their number
     * field. AuthorizationError opens the waiting dialog in mode 1 and, when cancelView exists,
     * lets it cancel the request by id. DeviceHasRequest opens mode 2.
     */
    private void handleLoginError(String username, final String password, VolleyError error) {
        if (getActivity() == null) {
            return;
        }
        if (error != null) {
            final MyVolleyError myError = (MyVolleyError) error;
            final ErrorNumberConstants errorConstant = myError.errorConstant;
            if (errorConstant.number.equals(ErrorNumberConstants.AuthorizationError.number)) {
                if (JPushInterface.isPushStopped(MelteRaApplication.getInstance())) {
                    JPushInterface.resumePush(MelteRaApplication.getInstance());
                }
                showWaitingDialog(username, password, 1);
                if (cancelView != null) {
                    cancelView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LoginFragmentTwo.this.cancelDeviceBinding(myError.getRequestId());
                        }
                    });
                }
            } else if (errorConstant.number.equals(ErrorNumberConstants.DeviceHasRegister.number)) {
                Toast.makeText(MelteRaApplication.getInstance(), R.string.device_has_registered, Toast.LENGTH_LONG).show();
            } else if (errorConstant.number.equals(ErrorNumberConstants.DeviceHasRequest.number)) {
                hideLoading();
                showWaitingDialog("", "", 2);
            }
        }
        // Messages containing JSONException become the generic result_error text; others are shown
        // as they are.
        if (!TextUtils.isEmpty(error.getMessage())) {
            if (error.getMessage().contains("JSONException")) {
                ToastUtils.show(MelteRaApplication.getInstance(), R.string.result_error);
            } else {
                ToastUtils.show(MelteRaApplication.getInstance(), error.getMessage());
            }
        }
        ErrorNumberConstants errorConstant = ((MyVolleyError) error).errorConstant;
        // The spinner stays up for AuthorizationError and for loginType 2; the broadcast receiver
        // hides it once the other device answers.
        if (this.loginType != 2 && !ErrorNumberConstants.AuthorizationError.equals(errorConstant)) {
            hideLoading();
        }
    }

    /**
     * Undoes what onCreate and createContentView set up: the receiver is unregistered, a running
     * fingerprint scan cancelled, the dialog closed, location stopped and EventBus unregistered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(MelteRaApplication.getInstance()).unregisterReceiver(this.otherDeviceReceiver);
        // The JELLY_BEAN check matches the API level where android.os.CancellationSignal appeared.
        if (this.cancellationSignal != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.cancellationSignal.cancel();
        }
        this.cancellationSignal = null;

        if (this.confirmDialog != null) {
            this.confirmDialog.dismiss();
        }
        if (this.locationService != null) {
            this.locationService.stop();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * A 401 refreshes the access token and retries. retryCounter counts the 401s of one chain:
     * the first 401 makes it 1 and retries, the second makes it 2 and shows the error instead;
     * that or any other reply sets it back to 0.
     */
    protected void cancelDeviceBinding(final String requestId) {
        RequestQueue queue = RequestQueueProvider.getRequestQueue(MelteRaApplication.getInstance());
        // The request id taken from the failed login is appended to the cancel URL.
        final String url = ApiConfig.deviceAuthCancelUrl + requestId;
        JsonGetRequest request = new JsonGetRequest(url, BaseResponse.class, ApiConfig.bearerAuthHeader(), new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                LoginFragmentTwo.retryCounter[0] = 0;
                ToastUtils.show(MelteRaApplication.getInstance(), MelteRaApplication.getInstance().getString(R.string.cancel_success));
                LoginFragmentTwo.this.hideLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LoginFragmentTwo.this.hideLoading();
                // Only a 401 with a network response starts the refresh and retry; a timeout or
                // connection error has no networkResponse and goes straight to the toast.
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    LoginFragmentTwo.retryCounter[0]++;
                    TokenRefresher.getInstance().refreshAccessToken(MelteRaApplication.getInstance(), new TokenRefresher.RefreshCallback() {
                        @Override
                        public void onSuccess() {
                            if (LoginFragmentTwo.retryCounter[0] < 2) {
                                LoginFragmentTwo.this.cancelDeviceBinding(requestId);
                            } else {
                                LoginFragmentTwo.retryCounter[0] = 0;
                                ToastUtils.show(MelteRaApplication.getInstance(), error.getMessage());
                            }
                        }
                    });
                } else {
                    LoginFragmentTwo.retryCounter[0] = 0;
                    ToastUtils.show(MelteRaApplication.getInstance(), error.getMessage());
                }
            }
        }, queue);

        request.setTag(LoginFragmentTwo.class.getName());
        queue.add(request);
    }

    /**
     * Push is stopped while this screen is in front, and onLoginSuccess resumes it. The
     * no-password label names the WiFi or VPN variant. A fresh OtpProvider is made on each resume
     * for submitP12Login, and a Sangfor manager only for the SANGFOR channel. The clear icons
     * follow any text restored into the fields.
     */
    @Override
    public void onResume() {
        super.onResume();
        JPushInterface.stopPush(getActivity());
        if (CertStatusStore.getBoolean(getActivity(), "WiFiLoginState")) {
            this.tvNoPswLogin.setText(getResources().getString(R.string.nopassword_login_wifi));
        } else if (VpnManager.getInstance(getActivity()).isEnabledVPN()) {
            this.tvNoPswLogin.setText(getResources().getString(R.string.nopassword_login_vpn));
        } else {
            this.tvNoPswLogin.setText(getResources().getString(R.string.no_psw_login));
        }
        String username = this.mEtAccount.getText().toString();
        this.otpProvider = new OtpProvider(getActivity());
        String channel = ChannelUtils.getChannel(getActivity());
        if ("SANGFOR".equals(channel)) {
            this.sangforManager = new SangforManager(getActivity(), getActivity().getApplication(), 0);
            this.sangforManager.setCallback(this);
        }
        if (!TextUtils.isEmpty(username)) {
            this.imgCancelName.setVisibility(View.VISIBLE);
        } else {
            this.imgCancelName.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(this.mEtPassword.getText().toString())) {
            this.imgCancelPsw.setVisibility(View.VISIBLE);
        } else {
            this.imgCancelPsw.setVisibility(View.GONE);
        }
    }

    /**
     * Location stops whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.locationService != null) {
            this.locationService.stop();
        }
    }

    /**
     * Runs the same precondition chain as loginWithPassword but posts through OkHttpClient. The
     * callbacks arrive off the main thread, so both outcomes move to the UI thread before touching
     * views.
     */
    private void loginWithSms(final String usernametext, final String codetext) {
        handSuccessPending = false;
        ApiConfig.setSessionKey(CompanyConfig.getHttpUrl(MelteRaApplication.getInstance()));
        CertStatusStore.putBoolean(MelteRaApplication.getInstance(), "DemoLogin", false);
        ApiConfig.configureBaseUrl(MelteRaApplication.getInstance(), handSuccessPending);
        if (!CredentialChecker.check(MelteRaApplication.getInstance(), usernametext, codetext)) {
            return;
        }
        if (TextUtils.isEmpty(AccountUtil.getBindCode(MelteRaApplication.getInstance())) || TextUtils.isEmpty(AccountUtil.getBindToken(MelteRaApplication.getInstance()))) {
            ToastUtils.show(MelteRaApplication.getInstance(), R.string.no_bind_company);
            return;
        } else if (TextUtils.isEmpty(CompanyConfig.getHttpUrl(MelteRaApplication.getInstance()))) {

            ToastUtils.show(MelteRaApplication.getInstance(), R.string.plean_scan_bind_company);
            LogUtils.logInfo("httpUrl", "1111c");
            return;
        } else if (TextUtils.isEmpty(DeviceIdUtils.getDeviceId())) {
            JPushInterface.resumePush(MelteRaApplication.getInstance());
            ToastUtils.show(MelteRaApplication.getInstance(), R.string.no_deviceId);
            return;
        } else {
            // The spinner is skipped for loginType 2, matching loginWithPassword.
            if (this.loginType != 2) {
                showLoading();
            }
            CertStatusStore.putBoolean(MelteRaApplication.getInstance(), "DemoLogin", false);
            OkHttpClient client = buildHttpClient();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            ScanData scanData = AccountUtil.getScanData(MelteRaApplication.getInstance());
            String enterpriseId = scanData.enterpriseId;
            // The captcha URL is built with an empty argument, and the enterprise id is added as
            // the _enterprise_id query parameter.
            String baseUrl = ApiConfig.verifyCaptchaUrlFor("");
            String url1 = baseUrl + ("?_enterprise_id=" + enterpriseId);
            Map<String, String> params = ApiConfig.captchaLoginParams(usernametext, codetext, enterpriseId);
            RequestBody body = RequestBody.create(JSON, new Gson().toJson(params));
            Request request = new Request.Builder().url(url1).post(body).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (LoginFragmentTwo.this.getActivity() == null) {
                        return;
                    }
                    LoginFragmentTwo.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoginFragmentTwo.this.hideLoading();
                            ToastUtils.show(MelteRaApplication.getInstance(), R.string.net_word_error_info);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) {
                    Gson gson = new Gson();
                    String responseBody = null;
                    try {
                        responseBody = response.body().string();
                    } catch (IOException e) {
                        ErrorReporter.report(e);
                    }
                    // Parsing happens on the OkHttp thread; only the parsed LoginResponse crosses
                    // to the UI thread.
                    final LoginResponse loginResponse = gson.fromJson(responseBody, LoginResponse.class);
                    if (LoginFragmentTwo.this.getActivity() == null) {
                        return;
                    }
                    LoginFragmentTwo.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An unreadable or empty body parses to null and ends the spinner
                            // with result_error, as the certificate login does.
                            if (loginResponse == null) {
                                LoginFragmentTwo.this.hideLoading();
                                ToastUtils.show(MelteRaApplication.getInstance(), R.string.result_error);
                                return;
                            }
                            LoginFragmentTwo.this.handleLoginResponse(usernametext, codetext, loginResponse);
                        }
                    });
                }
            });
        }
    }

    /**
     * Stores a fresh uuid and the reply's secret before anything else; submitP12Login later
     * derives its OTP from that secret. When needModifyPwd is set, USER_SMS saves the certificate
     * data first. SetNewPasswordActivity then gets the token, username and full response, and
     * onLoginSuccess is not called on this path.
     */
    private void handleLoginResponse(final String usernametext, final String codetext, LoginResponse loginResponse) {
        CertStatusStore.putString(MelteRaApplication.getInstance(), "uuid", UuidGenerator.generate());
        LoginResponse.storeNewSecret(MelteRaApplication.getInstance(), loginResponse.secret);
        if (loginResponse.needModifyPwd) {
            hideLoading();
            this.countdownSeconds = 0;
            if (AccountUtil.getLoginType(MelteRaApplication.getInstance()).equals("USER_SMS")) {
                decryptAuthResponse(loginResponse.authKeyDto, loginResponse.userInfo.userId);
            }
            ToastUtils.show(getActivity(), "首次登录请您重置密码");
            Intent intent = new Intent(getActivity(), SetNewPasswordActivity.class);
            intent.putExtra("from", "needModifyPwd");
            intent.putExtra("accessToken", loginResponse.accessTokenDto.accessToken);
            intent.putExtra("username", usernametext);
            intent.putExtra("loginResponse", loginResponse);
            getActivity().startActivity(intent);
        } else {
            if (!TextUtils.isEmpty(loginResponse.serverTime)) {
                AccessTokenDto.storeFirstLogin(MelteRaApplication.getInstance(), true);
                AccessTokenDto.storeServerTime(MelteRaApplication.getInstance(), loginResponse.serverTime);
            }
            // A reply with no token object or a null access token counts as a failed login.
            if (loginResponse.accessTokenDto == null) {
                ToastUtils.show(MelteRaApplication.getInstance(), getResources().getString(R.string.login_error));
                hideLoading();
                return;
            } else if (loginResponse.accessTokenDto.accessToken == null) {
                ToastUtils.show(MelteRaApplication.getInstance(), getResources().getString(R.string.login_error));
                hideLoading();
                return;
            } else {
                ScanData scanData = AccountUtil.getScanData(MelteRaApplication.getInstance());
                String enterpriseId = scanData.enterpriseId;
                // With fgw and the VPN on, the login stops when the stored user id is set, is not
                // 683777773951403015, and differs from the replying user's id.
                if ("fgw".equals(enterpriseId) && VpnManager.getInstance(getActivity()).isEnabledVPN()) {
                    if (IDPUser.getIDPUser(getActivity()).userId != null && !"683777773951403015".equals(IDPUser.getIDPUser(getActivity()).userId) & !IDPUser.getIDPUser(getActivity()).userId.equals(loginResponse.userInfo.userId)) {
                        hideLoading();
                        ToastUtils.show(MelteRaApplication.getInstance(), "登录账号与证书拥有者不一致，请使用证书账号登录。");
                        return;
                    }
                }
                // Zeroing the countdown ends a running resend timer on its next tick. For USER_SMS
                // the certificate is saved before onLoginSuccess, which receives the typed
                // password or code and isSiliFreeLogin true.
                this.countdownSeconds = 0;
                if (AccountUtil.getLoginType(MelteRaApplication.getInstance()).equals("USER_SMS")) {
                    decryptAuthResponse(loginResponse.authKeyDto, loginResponse.userInfo.userId);
                }
                onLoginSuccess(codetext, loginResponse.secret, loginResponse.userInfo, loginResponse.accessTokenDto, loginResponse.isAdmin(), true);
            }
        }
    }


    /**
     * getValueData derives the key from authKey, and CompanyDecoder turns info into
     * AccountAndPTwelve JSON. The certificate password arrives base64 NO_WRAP and is re-encrypted
     * with the JNI key before saving, matching the CipherUtils.decrypt in submitLoginRequest. The
     * certificate is imported on a worker thread with the plain password and no handler. Then the
     * stored secret is emptied, the bind username set and LoginStateEvent(0) posted.
     */
    private void decryptAuthResponse(PResponse pResponse, String bindUserId) {
        Gson gson = new Gson();
        if (pResponse == null) {
            return;
        }
        final String authKey = new JzytJin().getValueData(pResponse.getAuthKey());
        String json = CompanyDecoder.decode(pResponse.getInfo(), authKey);
        final AccountAndPTwelve accountAndPTwelve = gson.fromJson(json, AccountAndPTwelve.class);
        byte[] decodedPwd = Base64.decode(accountAndPTwelve.getP12Pwd(), Base64.NO_WRAP);
        final String pwd = new String(decodedPwd);
        accountAndPTwelve.setP12Pwd(CipherUtils.encrypt(pwd, new JzytJin().keyFromJNI()));
        if (this.loginLockManager != null) {
            this.loginLockManager.saveAccountAndP12(bindUserId, accountAndPTwelve);
        } else {
            this.loginLockManager = new UserLoginAndLockManager(MelteRaApplication.getInstance());
            this.loginLockManager.saveAccountAndP12(bindUserId, accountAndPTwelve);
        }
        final byte[] certBytes = Base64.decode(accountAndPTwelve.getP12Data(), Base64.NO_WRAP);
        new Thread(new Runnable() {
            @Override
            public void run() {
                P12Importer.importCert(new ByteArrayInputStream(certBytes), new ParamsBean(pwd, null));
            }
        }).start();
        AccountUtil.setStoredSecret(MelteRaApplication.getInstance(), "");
        IDPUser.storeBindUsername(MelteRaApplication.getInstance(), bindUserId);
        EventBus.getDefault().post(new LoginStateEvent(0));
    }

    /**
     * Builds a new client for every call with 60 s connect, read and write timeouts. Only an https
     * company host adds the auth and logging interceptors.
     */
    protected OkHttpClient buildHttpClient() {
        OkHttpClient client;
        if (AppInfoUtil.needsInterceptors(MelteRaApplication.getInstance())) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addInterceptor(new AuthInterceptor().create());
            builder.connectTimeout(60L, TimeUnit.SECONDS);
            builder.readTimeout(60L, TimeUnit.SECONDS);
            builder.writeTimeout(60L, TimeUnit.SECONDS);
            builder.addInterceptor(new MelteRaApplication.HeaderInterceptor());
            client = builder.build();
        } else {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(60L, TimeUnit.SECONDS);
            builder.readTimeout(60L, TimeUnit.SECONDS);
            builder.writeTimeout(60L, TimeUnit.SECONDS);
            client = builder.build();
        }
        return client;
    }

    /**
     * Requires a device id. Code "0" means the SMS was sent: the button is disabled, the countdown
     * starts at 60 and a dialog shows the masked phone number. Other codes reset the countdown and
     * show a toast; Volley errors with an empty message show nothing.
     */
    private void requestVerifyCode(String usernametext) {
        if (TextUtils.isEmpty(DeviceIdUtils.getDeviceId())) {
            JPushInterface.resumePush(MelteRaApplication.getInstance());
            ToastUtils.show(MelteRaApplication.getInstance(), R.string.no_deviceId);
            return;
        }
        ApiConfig.setSessionKey(CompanyConfig.getHttpUrl(MelteRaApplication.getInstance()));
        showLoading();
        RequestQueue queue = RequestQueueProvider.getRequestQueue(MelteRaApplication.getInstance());
        String enterpriseId = AccountUtil.getScanData(MelteRaApplication.getInstance()).enterpriseId;
        String url = ApiConfig.obtainCaptchaUrl();
        LogUtils.logInfo("NetService.LOGIN_URL", "--" + url);
        Map<String, Object> params = ApiConfig.adminLoginParams(usernametext, enterpriseId);
        JsonPostRequest request = new JsonPostRequest(url, GetVerifyCodeBean.class, params, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                LoginFragmentTwo.this.hideLoading();
                GetVerifyCodeBean code = (GetVerifyCodeBean) response;
                switch (code.code) {
                    case "0":
                        LoginFragmentTwo.this.tv_getcode.setClickable(false);
                        LoginFragmentTwo.this.countdownSeconds = 60;
                        LoginFragmentTwo.this.tv_getcode.setTextColor(LoginFragmentTwo.this.getResources().getColor(R.color.tv_verify));
                        LoginFragmentTwo.this.tv_getcode.post(LoginFragmentTwo.this.countdownRunnable);
                        LoginFragmentTwo.this.showCodeSentDialog(code.getPhoneNumber());
                        return;
                    case "400":
                        LoginFragmentTwo.this.countdownSeconds = 0;
                        ToastUtils.show(MelteRaApplication.getInstance(), R.string.parameter_error);
                        return;
                    case "431":
                        LoginFragmentTwo.this.countdownSeconds = 0;
                        ToastUtils.show(MelteRaApplication.getInstance(), R.string.account_is_not_register);
                        return;
                    default:
                        LoginFragmentTwo.this.countdownSeconds = 0;
                        ToastUtils.show(MelteRaApplication.getInstance(), R.string.net_word_error_info);
                        return;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!TextUtils.isEmpty(error.getMessage())) {
                    if (error.getMessage().contains("JSONException")) {
                        ToastUtils.show(MelteRaApplication.getInstance(), R.string.result_error);
                    } else {
                        MyVolleyError.toast(error);
                    }
                }
                LoginFragmentTwo.this.hideLoading();
            }
        });
        // Sent once with a 30 s timeout and no automatic retries, so one tap yields at most one
        // request.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0.0f));
        request.setTag(getRequestTag());
        queue.add(request);
    }

    // Counts down the resend button once per second
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: with 60, the first run shows (60) and leaves 59. Each run reposts itself
            // one second later, so after 60 ticks the value is 0 and the next run restores the
            // button, about 60 seconds in all.
            if (LoginFragmentTwo.this.countdownSeconds > 0) {
                LoginFragmentTwo.this.tv_getcode.setClickable(false);
                LoginFragmentTwo.this.tv_getcode.setTextColor(LoginFragmentTwo.this.getResources().getColor(R.color.tv_verify_less));
                LoginFragmentTwo.this.tv_getcode.setText(LoginFragmentTwo.this.getString(R.string.send_again) + "(" + LoginFragmentTwo.this.countdownSeconds + ")");
                LoginFragmentTwo.this.countdownSeconds--;
                LoginFragmentTwo.this.tv_getcode.postDelayed(LoginFragmentTwo.this.countdownRunnable, 1000L);
                return;
            }
            LoginFragmentTwo.this.tv_getcode.setTextColor(LoginFragmentTwo.this.getResources().getColor(R.color.tv_verify));
            LoginFragmentTwo.this.tv_getcode.setText(LoginFragmentTwo.this.getString(R.string.send_again));
            LoginFragmentTwo.this.tv_getcode.setClickable(true);
        }
    };

    /**
     * A new dialog is built only when none is showing. Confirm closes it, and ignore does nothing.
     */
    private void showCodeSentDialog(String phoneNumber) {
        if (this.certDialog == null || !this.certDialog.isShowing()) {
            String code = String.format(MelteRaApplication.getInstance().getString(R.string.code_is_send), AppInfoUtil.maskPhone(phoneNumber));
            this.certDialog = new CertDialog(getActivity(), null, code, getString(R.string.cancel), getString(R.string.confirm), new AuthDialogs.HintCallback() {
                @Override
                public void onConfirm() {
                    if (LoginFragmentTwo.this.certDialog != null) {
                        LoginFragmentTwo.this.certDialog.dismiss();
                    }
                }

                @Override
                public void onIgnore() {
                }
            });
        }
    }


    /**
     * The dialog view is inflated and the dialog created only on the first call, then reused. Mode
     * 1 shows the request and confirm buttons with the wait-for-main-device text; any other mode
     * shows only the I-know button. Listeners are reattached on every call so the request button
     * uses the latest credentials; mode 2 callers pass empty strings while that button is hidden.
     */
    private void showWaitingDialog(final String username, final String password, final int retry) {
        if (verifyCodeDialogView == null) {
            verifyCodeDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_waitingbysy_confrim_loading, null);
            verifyCodeDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.dialog_round);
            verifyCodeDialogBuilder.setView(verifyCodeDialogView);
            waitingConfirmButton = (Button) verifyCodeDialogView.findViewById(R.id.btn_waiting_confirm);
            waitingRequestButton = (Button) verifyCodeDialogView.findViewById(R.id.btn_waitingbysy_request);
            buttonLayout = (LinearLayout) verifyCodeDialogView.findViewById(R.id.lin_showbutton);
            iKnowLayout = (LinearLayout) verifyCodeDialogView.findViewById(R.id.lin_iknow);
            iKnowButton = (Button) verifyCodeDialogView.findViewById(R.id.bt_iknow);
            otherPhoneText = (TextView) verifyCodeDialogView.findViewById(R.id.tv_other_phone);
            verifyCodeDialog = verifyCodeDialogBuilder.show();
        }
        // A dismissed dialog is shown again rather than rebuilt.
        if (!verifyCodeDialog.isShowing()) {
            verifyCodeDialog.show();
        }
        if (retry == 1) {
            buttonLayout.setVisibility(View.VISIBLE);
            iKnowLayout.setVisibility(View.GONE);
            otherPhoneText.setText(R.string.wait_main_device_doing);
        } else {
            buttonLayout.setVisibility(View.GONE);
            iKnowLayout.setVisibility(View.VISIBLE);
            otherPhoneText.setText(R.string.device_has_submit_wait);
        }
        waitingRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginFragmentTwo.this.requestDeviceConfirm(username, password);
            }
        });
        iKnowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginFragmentTwo.this.verifyCodeDialog.dismiss();
            }
        });
        waitingConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginFragmentTwo.this.hideLoading();
                LoginFragmentTwo.this.verifyCodeDialog.dismiss();
            }
        });
    }


    /**
     * Posts the same login parameters to the apply-device endpoint. Success switches the waiting
     * dialog to mode 2, and failures are reported as toasts.
     */
    private void requestDeviceConfirm(final String username, final String password) {
        ApiConfig.setSessionKey(CompanyConfig.getHttpUrl(MelteRaApplication.getInstance()));
        RequestQueue queue = RequestQueueProvider.getRequestQueue(MelteRaApplication.getInstance());
        String enterpriseId = AccountUtil.getScanData(MelteRaApplication.getInstance()).enterpriseId;
        String url = ApiConfig.applyDeviceUrl();
        JsonPostRequest request = new JsonPostRequest(url, BaseResponse.class, ApiConfig.loginParams(username, password, enterpriseId), new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                LoginFragmentTwo.this.showWaitingDialog("", "", 2);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An empty message also goes to MyVolleyError.toast, so every failure gives some
                // feedback; JSONException text shows result_error.
                if (TextUtils.isEmpty(error.getMessage())) {
                    MyVolleyError.toast(error);
                } else if (error.getMessage().contains("JSONException")) {
                    ToastUtils.show(MelteRaApplication.getInstance(), R.string.result_error);
                } else {
                    MyVolleyError.toast(error);
                }
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0.0f));
        request.setTag(getRequestTag());
        queue.add(request);
    }

    /**
     * Only request code 1 is forwarded to SangforAuth; other results are ignored here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            SangforAuth.getInstance().onActivityResult(requestCode, resultCode);
        }
    }

    /**
     * Implemented by whoever calls newInstance; onLoginSuccess calls it with false.
     */
    public interface LoginListener {
        void onLoginFinished(boolean isSuccess);
    }

    /**
     * Empty; nothing in this class reacts to this callback.
     */
    @Override
    public void onLoginDone() {
    }

    /**
     * Empty; nothing in this class reacts to this callback.
     */
    @Override
    public void onLoginReady() {
    }
}
