/*
 * Runs the signed-in home screen: a three-page ViewPager for grid, OTP and settings, kept in step
 * with three radio tabs and the options menu through currentPage and the static pageState.
 * onCreate reads the launch extras, registers the event bus and two broadcast receivers, and, when
 * a login is recorded, starts the VPN check that leads to the app-version request. onResume
 * handles a recent unread push, closes open unlock screens, runs the company contract check until
 * it gets HTTP 200, and sets up certificate login. Bus events drive the certificate-download
 * dialog and page switches. The lock flags live in static fields and are raised again on pause and
 * when the user leaves the app.
 */
package com.meltera.idp4.activity.main;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.meltera.certificateloginlibrary.certificatelogin.CertificateLogin;
import com.meltera.idp4.R;
import com.meltera.idp4.activity.ExpireActivity;
import com.meltera.idp4.activity.base.BaseLoadActivity;
import com.meltera.idp4.activity.face.FaceCameraActivity;
import com.meltera.idp4.activity.face.FaceVerifyActivity;
import com.meltera.idp4.activity.finger.UnlockByFingerPrintActivity;
import com.meltera.idp4.activity.gesture.GestureActivity;
import com.meltera.idp4.activity.login.AccountActivity;
import com.meltera.idp4.activity.set.SecurityCenterActivity;
import com.meltera.idp4.activity.voice.VoicePrintActivity;
import com.meltera.idp4.activity.wifi.WiFiConnectActivity;
import com.meltera.idp4.adapter.IDPMainFragmentPagerAdapter;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.db.UserLoginAndLockManager;
import com.meltera.idp4.domain.AccessTokenDto;
import com.meltera.idp4.domain.CheckVersion;
import com.meltera.idp4.domain.IDPUser;
import com.meltera.idp4.domain.PushInfo;
import com.meltera.idp4.domain.UserState;
import com.meltera.idp4.domain.push.PushBaseMessage;
import com.meltera.idp4.gestureutils.LockPatternUtils;
import com.meltera.idp4.net.response.CheckVersionResponse;
import com.meltera.idp4.net.response.CompanyBaseInfoBean;
import com.meltera.idp4.net.response.EnterpriseRealPersonSetting;
import com.meltera.idp4.receiver.LockBroadcastReceiver;
import com.meltera.idp4.receiver.NetworkListeningBroadcastReceiver;
import com.meltera.idp4.service.DownFileService;
import com.meltera.idp4.service.PushMessageHandleService;
import com.meltera.idp4.utils.VersionChangeUtils;

import java.io.File;
import java.io.IOException;

import unnamed.AppInfoUtil;
import unnamed.AuthDialogs;
import unnamed.AccountUtil;
import unnamed.AppVersionUtils;
import unnamed.AppUtils;
import unnamed.AuditLogger;
import unnamed.CertStatusStore;
import unnamed.ChannelUtils;
import unnamed.CompanyConfig;
import unnamed.DeviceIdUtils;
import unnamed.DownloadNotifier;
import unnamed.ErrorReporter;
import org.greenrobot.eventbus.EventBus;
import unnamed.ForceUpdateDialog;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import unnamed.JsonParser;
import unnamed.LockUtils;
import unnamed.LockManager;
import unnamed.LogUtils;
import unnamed.LoginCallback;
import unnamed.LoginStateEvent;
import unnamed.CloseEvent;
import unnamed.MasterPasswordUtil;
import okhttp3.MediaType;
import unnamed.MessageEvent;
import unnamed.NetStateUtils;
import unnamed.ProgressDialogUtils;
import unnamed.PushMessageParser;
import okhttp3.RequestBody;
import unnamed.SangforManager;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import unnamed.AuthInterceptor;
import unnamed.ToastUtils;
import unnamed.UpdateAppVersionDialog;
import unnamed.ApiConfig;
import unnamed.VpnManager;

/**
 * 描述：主页面
 */
public class IDPMainActivity extends BaseLoadActivity implements LoginCallback {
    /**
     * Filled by ButterKnife.bind in onCreate and null before that call, so initViewPager, which
     * attaches click listeners to these tabs, must run after binding.
     */
    @Bind(R.id.rb_grid)
    RadioButton rbGrid;
    @Bind(R.id.rb_otp)
    RadioButton rbOTP;
    @Bind(R.id.rb_setting)
    RadioButton rbSetting;

    /**
     * Static and reassigned in every onCreate; page index 0 is the grid, 1 is OTP and 2 is
     * settings, matching the tab ids used in checkTab and onClick.
     */
    public static ViewPager viewPager;
    /**
     * 二、三级界面状态ppt显隐 0默认，1二级，2三级
     */
    public static int pageState = 0;


    /**
     * Set to the running activity in both onCreate and onResume and never cleared in this class.
     */
    public static IDPMainActivity instance = null;
    /**
     * Both are read from the need_gesture_action extra with a default of true; onUserLeaveHint and
     * onPause set them back to true.
     */
    public static boolean needGestureLock = true;
    public static boolean needUnlockVerify = true;

    /**
     * Static, written through the static setter and read through the instance getter, so every
     * instance sees the same value.
     */
    private static boolean verifyRequired = false;


    /**
     * Created at most once by checkVpnStatus; once it is non-null, later checkVpnStatus calls on
     * the SANGFOR path do nothing.
     */
    private SangforManager sangforVpn;

    private VersionChangeUtils versionChangeUtils;
    /**
     * Set to true in onCreate and cleared only when the contract request returns HTTP 200, so each
     * onResume retries the check until then.
     */
    private boolean needCompanyCheck;

    /**
     * Read inside the update-dialog callbacks after the UI runnable has stored it, so a newer
     * response replaces the URL and version those callbacks use.
     */
    private CheckVersionResponse checkVersionResponse;


    /**
     * 0 grid, 1 OTP, 2 settings; onPrepareOptionsMenu chooses the visible items from it, so it
     * must be updated before the menu is refreshed.
     */
    private int currentPage = 0;
    private Menu optionsMenu;


    /**
     * Taken from the demo_login_action extra and also forced to true in onCreate when the stored
     * user id matches the fixed id; it picks the title shown for page 0.
     */
    private boolean demoLogin = false;
    /**
     * Recreated on every onResume; onPause and showCertDialog call it without a null check and
     * rely on onResume having run first.
     */
    private UserLoginAndLockManager userLockManager = null;

    private NetworkListeningBroadcastReceiver networkReceiver;
    private LockBroadcastReceiver lockReceiver;

    private UpdateAppVersionDialog updateDialog;
    /**
     * Kept after a type 2 version response; onResume checks whether it is still showing before
     * clearing forceApkVersion.
     */
    private ForceUpdateDialog forceUpdateDialog;

    private String vendor;


    PushMessageParser<PushBaseMessage> pushMessageParser = new PushMessageParser<PushBaseMessage>(PushBaseMessage.class);

    /**
     * Writes the shared static field, so the value affects the options menu of whichever instance
     * refreshes it next.
     */
    public void setPageState(int pageState) {
        this.pageState = pageState;
    }


    /**
     * Adds FLAG_ACTIVITY_NEW_TASK, so the context may be a service, receiver or application rather
     * than an Activity.
     */
    public static void startWithGesture(Context context, boolean needGesture) {
        Intent intent = new Intent(context, IDPMainActivity.class);
        intent.putExtra("need_gesture_action", needGesture);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Sets no FLAG_ACTIVITY_NEW_TASK, unlike startWithGesture, so the context passed should be an
     * Activity.
     */
    public static void startWithGestureAndDemo(Context context, boolean needGesture, boolean isDemo) {
        Intent intent = new Intent(context, IDPMainActivity.class);
        intent.putExtra("need_gesture_action", needGesture);
        intent.putExtra("demo_login_action", isDemo);
        context.startActivity(intent);
    }

    @Override
    protected String getLogTag() {
        return IDPMainActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        // The extras are read before super.onCreate, so the flags and demoLogin are already set
        // when the base class and VersionChangeUtils run.
        needGestureLock = getIntent().getBooleanExtra("need_gesture_action", true);
        needUnlockVerify = getIntent().getBooleanExtra("need_gesture_action", true);
        demoLogin = getIntent().getBooleanExtra("demo_login_action", false);
        versionChangeUtils = new VersionChangeUtils(IDPMainActivity.this);
        int curVersion = AppVersionUtils.getVersionCode(getApplicationContext());
        // Runs the version-change check with the installed version code before the superclass is
        // created or any layout is set.
        versionChangeUtils.checkVersionChange(curVersion, demoLogin);
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppBaseTheme);
        setContentView(R.layout.activity_idp_main);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // In demo mode the stored demo_login_url replaces ApiConfig.baseUrl before any request
        // this activity makes.
        if (CertStatusStore.getBoolean(MelteRaApplication.getAppContext(), "DemoLogin")) {
            ApiConfig.baseUrl = CertStatusStore.getString(MelteRaApplication.getAppContext(), "demo_login_url");
        }

        LogUtils.logInfo("IDPMainActivity", "IDPUser.isLogin(MelteRaApplication.getAppContext())->" +
                IDPUser.isLogin(MelteRaApplication.getAppContext()) + ";->"
                + CertStatusStore.getBoolean(MelteRaApplication.getAppContext(), "DemoLogin") + ";->" + LockManager.getStatus(MelteRaApplication.getAppContext()));

        // Binding comes before initViewPager, which needs the tab views; the bus registration is
        // guarded so it happens once and is undone in onDestroy.
        ButterKnife.bind(this);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Push delivery is switched back on if it was stopped, so messages arrive while the home
        // screen is open.
        if (JPushInterface.isPushStopped(IDPMainActivity.this)) {
            JPushInterface.resumePush(IDPMainActivity.this);
        }

        viewPager = (ViewPager) findViewById(R.id.main2_vp);
        initViewPager();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
        }

        // This check runs after initViewPager, so the page 0 title set there follows the extra
        // alone; later page selections see the updated demoLogin.
        if ("683777773951403015".equals(IDPUser.getIDPUser(MelteRaApplication.getAppContext()).userId)) {
            demoLogin = true;
        }
        // Must run before checkVpnStatus, because checkVersion reads DeviceIdUtils.getDeviceId for
        // its request body.
        DeviceIdUtils.init();

        // Both receivers registered here are unregistered in onDestroy; keep registration and
        // removal in step.
        networkReceiver = new NetworkListeningBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(networkReceiver, intentFilter);


        lockReceiver = new LockBroadcastReceiver();
        IntentFilter lockFilter = new IntentFilter();
        lockFilter.addAction("android.intent.action.LOCK");
        this.registerReceiver(lockReceiver, lockFilter);
        // The VPN check, and the version request behind it, runs only when islogin_status is
        // stored as true.
        if (CertStatusStore.getBoolean(MelteRaApplication.getAppContext(), "islogin_status")) {
            checkVpnStatus();
        }
        versionChangeUtils.init();
        // Writes an ACTIVE audit entry only when the stored actviteData time lies more than
        // 86,400,000 ms (24 h) ahead of the current time.
        if ((CertStatusStore.getLong(this, "actviteData") - System.currentTimeMillis()) > 24 * 60 * 60 * 1000L) {
            AuditLogger.log(this,
                    AccountUtil.getScanData(this).enterpriseFullName,
                    IDPUser.getIDPUser(MelteRaApplication.getAppContext()).username,
                    "ACTIVE");
        }
        if (CertStatusStore.getBoolean(MelteRaApplication.getAppContext(), "islogin_status")) {
            // For a logged-in user other than the fixed id, a stored WiFiLoginState opens
            // WiFiConnectActivity, adding print_success=1 when wifi_login_type is set; both
            // branches reset wifi_login_type, so it applies to one launch only.
            if (CertStatusStore.getBoolean(this, "WiFiLoginState") && !"683777773951403015".equals(IDPUser.getIDPUser(MelteRaApplication.getAppContext()).userId)) {
                Intent intent = new Intent();
                intent.setClass(IDPMainActivity.this, WiFiConnectActivity.class);
                if (CertStatusStore.getBoolean(this, "wifi_login_type")) {
                    intent.putExtra("print_success", 1);
                }
                startActivity(intent);
                CertStatusStore.putBoolean(this, "wifi_login_type", false);
            } else {
                CertStatusStore.putBoolean(this, "wifi_login_type", false);
            }
        }
        // 这里不判断任何，冷启动需要检查公司合同是否过期。
        needCompanyCheck = true;


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the menu so tab changes can call onPrepareOptionsMenu directly.
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Checked on every start: without a stored login the account screen opens in Login mode
        // and this activity finishes.
        if (!IDPUser.isLogin(MelteRaApplication.getAppContext())) {
            AccountActivity.launch(this, AccountActivity.OpenType.Login, null);
            IDPMainActivity.this.finish();
        }
    }

    /**
     * Created on the thread that builds the activity, so showCertDialog runs on the main thread
     * even when a message is sent from elsewhere.
     */
    Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The fixed user id never sees the certificate dialog.
                    if (!"683777773951403015".equals(IDPUser.getIDPUser(IDPMainActivity.this).userId)) {
                        showCertDialog();
                    }
                    break;
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginStateEvent loginStateEvent) {
        // Login states 0 and 1 both post message 0; other values are ignored.
        switch (loginStateEvent.getValue()) {
            case 0:
            case 1:
                mainHandler.sendEmptyMessage(0);
                break;
        }
    }

    private AlertDialog mAlert;

    /**
     * Records whether the last check found an account with a P12 certificate, and picks the
     * success or failure text.
     */
    private boolean certDownloaded = false;

    /**
     * 显示 用户证书下载后的提示消息
     */
    private void showCertDialog() {
        // The Frist_P12Data_Dialog flag makes the dialog a one-time prompt; it is stored only
        // after the finishing and already-showing checks, so an early return leaves it unset and
        // the next event tries again.
        if (!CertStatusStore.getBoolean(this, "Frist_P12Data_Dialog")) {
            String certDownloadStatus;

            if (userLockManager.hasAccountAndP12(IDPUser.getIDPUser(this).userId)) {
                certDownloadStatus = getString(R.string.cert_down_success);
                certDownloaded = true;
            } else {
                certDownloadStatus = getString(R.string.cert_down_failed);
                certDownloaded = false;
            }

            if (isFinishing()) {
                return;
            }

            if (mAlert != null && mAlert.isShowing()) {
                return;
            }

            // Marked as shown before the dialog opens; on success the login type is set to "1"
            // whether or not the user confirms.
            CertStatusStore.putBoolean(this, "Frist_P12Data_Dialog", true);
            if (certDownloaded) {
                userLockManager.updateLoginType(IDPUser.getIDPUser(this).userId, "1");
            }
            // Confirm opens the security center and then dismisses; ignore only dismisses.
            mAlert = AuthDialogs.getInstance().showHintDialog(certDownloadStatus, IDPMainActivity.this, new AuthDialogs.HintCallback() {
                @Override
                public void onConfirm() {
                    Intent intent = new Intent();
                    intent.setClass(IDPMainActivity.this, SecurityCenterActivity.class);
                    startActivity(intent);
                    mAlert.dismiss();
                }

                @Override
                public void onIgnore() {
                    mAlert.dismiss();
                }
            });
        } else {
            //检查loginType的一致性
            String loginType = userLockManager.getLoginType(IDPUser.getIDPUser(this).userId);
            if (userLockManager.hasAccountAndP12(IDPUser.getIDPUser(this).userId)
                    && TextUtils.isEmpty(loginType)) {
                userLockManager.updateLoginType(IDPUser.getIDPUser(this).userId, "1");
            }
        }
    }

    private void initViewPager() {

        // The adapter gets the application context, so it never holds this activity through its
        // context.
        viewPager.setAdapter(new IDPMainFragmentPagerAdapter(getApplicationContext(),
                        getSupportFragmentManager())
        );
        // With three pages, a limit of 3 keeps every page alive while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(0);
        // The page listener is attached only below, so the state for the first page is applied
        // here by hand instead of through onPageSelected.
        showNoticeIcon();
        currentPage = 0;
        if (demoLogin) {
            setHeaderTitle(new String[]{getString(R.string.jz_company)});
        } else {
            setHeaderTitle(new String[]{AccountUtil.getScanData(MelteRaApplication.getAppContext()).enterpriseShortName});
        }

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int index) {
                LogUtils.logInfo("IDPMainActivity", "position->" + index);
                // Each selection updates the title, the checked tab, currentPage and the grid or
                // other-tab hook in the same order as onClick; indexes other than 0 to 2 change
                // nothing but still refresh the menu.
                switch (index) {
                    case 0:
                        if (demoLogin) {
                            setHeaderTitle(new String[]{getString(R.string.jz_company)});
                        } else {
                            setHeaderTitle(new String[]{AccountUtil.getScanData(MelteRaApplication.getAppContext()).enterpriseShortName});
                        }
                        checkTab(R.id.rb_grid);
                        currentPage = 0;
                        showNoticeIcon();
                        break;
                    case 1:
                        setHeaderTitle(new String[]{getString(R.string.idp_main_activity_otp)});
                        checkTab(R.id.rb_otp);
                        currentPage = 1;
                        hideNoticeIcon();

                        break;
                    case 2:
                        setHeaderTitle(new String[]{getString(R.string.my_setting)});
                        checkTab(R.id.rb_setting);
                        currentPage = 2;
                        hideNoticeIcon();
                        break;
                }
                // Refreshes menu visibility for the new currentPage; it is skipped until
                // onCreateOptionsMenu has stored a menu.
                if (optionsMenu != null) {
                    onPrepareOptionsMenu(optionsMenu);
                }
            }
        });
        // The tabs route clicks to this activity's onClick, which moves the pager and so also
        // triggers onPageSelected when the page changes.
        rbGrid.setOnClickListener(this);
        rbOTP.setOnClickListener(this);
        rbSetting.setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        super.initViews();
    }

    /**
     * 根据id选中某一界面
     *
     * @param id
     */
    private void checkTab(int id) {
        // All three are cleared first so exactly one tab stays checked; an unknown id leaves all
        // unchecked.
        rbOTP.setChecked(false);
        rbGrid.setChecked(false);
        rbSetting.setChecked(false);
        switch (id) {
            case R.id.rb_grid:
                rbGrid.setChecked(true);
                break;
            case R.id.rb_otp:
                // Leaving the grid posts CloseEvent(10); this class's own CloseEvent handler
                // reacts only to 13 and 14, so it ignores this one.
                EventBus.getDefault().post(new CloseEvent(10));
                rbOTP.setChecked(true);
                break;
            case R.id.rb_setting:
                EventBus.getDefault().post(new CloseEvent(10));
                rbSetting.setChecked(true);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The master password expiry is refreshed and every unlock screen is closed when the home
        // screen goes away.
        MasterPasswordUtil.refreshExpireTime(this);
        LockUtils.closeAllUnlockScreens();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        unregisterReceiver(networkReceiver);
        unregisterReceiver(lockReceiver);
        // The destroy time is stored as unlock_time in milliseconds.
        CertStatusStore.putLong(this, "unlock_time", System.currentTimeMillis());
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the app with the gesture lock enabled raises both flags, so the next return is
        // treated as locked.
        if (LockPatternUtils.getInstance(IDPMainActivity.this).isLockEnabled(IDPMainActivity.this)) {
            needGestureLock = true;
            needUnlockVerify = true;
        } else {
            LogUtils.logInfo("HOME", "0000");
        }
        super.onUserLeaveHint();
    }

    @Override
    protected void onResume() {
        // Created again if missing, because refresh below is called without a null check.
        if (versionChangeUtils == null) {
            versionChangeUtils = new VersionChangeUtils(IDPMainActivity.this);
        }
        userLockManager = new UserLoginAndLockManager(IDPMainActivity.this);
        UserState userState = userLockManager.getUserState(IDPUser.getIDPUser(IDPMainActivity.this).userId);
        // Unread pushes are handled only when the user's lock type is 0. Any unread push cancels
        // notification 1 and marks all pushes read, but only one under 30,000 ms old is handed on:
        // one received 20 s ago is enqueued, one 45 s old is dropped. The datetime is parsed as
        // milliseconds; a non-numeric value throws NumberFormatException.
        if (userState.getLockType() == 0) {
            PushInfo pushInfo = userLockManager.getUnreadPush();
            if (pushInfo.getDatetime() != null) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
                userLockManager.markAllPushRead();
                if (System.currentTimeMillis() - Long.valueOf(pushInfo.getDatetime()) <= 30000) {
                    PushMessageHandleService.enqueue(IDPMainActivity.this, pushInfo.getMessage());
                }
            }
        }
        versionChangeUtils.refresh();
        super.onResume();
        // Any gesture, fingerprint, face or voice unlock screen still open is closed once the home
        // screen is resumed.
        GestureActivity.finishInstance();
        UnlockByFingerPrintActivity.finishInstance();
        vendor = EnterpriseRealPersonSetting.getVendor(MelteRaApplication.getAppContext());
        // The vendor match ignores case; ALI_CLOUD closes the face-verify screen and any other
        // value closes the face-camera screen.
        if ("ALI_CLOUD".equalsIgnoreCase(vendor)) {
            FaceVerifyActivity.finishInstance();
        } else {
            FaceCameraActivity.finishInstance();
        }
        VoicePrintActivity.finishInstance();

        instance = this;
        // A stored forceApkVersion that differs from the installed version name is cleared, and
        // the check rerun, only when the force dialog exists and is not showing; with no dialog
        // object nothing happens.
        if (!TextUtils.isEmpty(CertStatusStore.getString(IDPMainActivity.this, "forceApkVersion"))
                && !AppUtils.getVersionName(this).equals(CertStatusStore.getString(IDPMainActivity.this, "forceApkVersion"))) {
            if (forceUpdateDialog != null && !forceUpdateDialog.isDialogShowing()) {
                CertStatusStore.putString(IDPMainActivity.this, "forceApkVersion", "");
                checkVpnStatus();
            }
        }

        // Retries on every resume until a contract response with HTTP 200 clears the flag.
        if (needCompanyCheck) {
            checkCompanyExpiry();
        }


        String appIDForCertificate = AccountUtil.getBindCode(IDPMainActivity.this);
        String appSecretForCertificate = AccountUtil.getBindToken(IDPMainActivity.this);
        String enterpriseIdForCertificate = AccountUtil.getCompanyId(IDPMainActivity.this);

        String certificateUserAttrKey = CompanyConfig.getTenantKey(IDPMainActivity.this);

        // Certificate login is set up only when the app id, secret, company id and tenant key are
        // all non-empty; with any one missing the call is skipped.
        if (!TextUtils.isEmpty(appIDForCertificate) && !TextUtils.isEmpty(appSecretForCertificate) && !TextUtils.isEmpty(enterpriseIdForCertificate) && !TextUtils.isEmpty(certificateUserAttrKey)) {
            CertificateLogin.init(IDPMainActivity.this, appIDForCertificate, appSecretForCertificate, certificateUserAttrKey, enterpriseIdForCertificate);
        }

    }

    private void checkVpnStatus() {
        // VPN on with the SANGFOR channel creates the manager once and checks the version when it
        // is ready, otherwise connects. VPN on with any other channel does nothing. VPN off checks
        // the version directly.
        if (VpnManager.getInstance(IDPMainActivity.this).isEnabledVPN() && "SANGFOR".equals(ChannelUtils.getChannel(IDPMainActivity.this))) {
            if (sangforVpn == null) {
                sangforVpn = new SangforManager(IDPMainActivity.this, getApplication(), 0);
                if (sangforVpn.isReady()) {
                    checkVersion();
                } else {
                    sangforVpn.connect(IDPMainActivity.this);
                }
            }
        } else if (!VpnManager.getInstance(IDPMainActivity.this).isEnabledVPN()) {
            checkVersion();
        }

    }

    private void checkVersion() {
        String api = ApiConfig.checkAndroidVersionUrl();
        OkHttpClient httpClient = null;
        // With SSL enabled the client gets the SslConfig socket factory and the application header
        // interceptor; otherwise a default client is used.
        if (AppInfoUtil.needsInterceptors(IDPMainActivity.this)) {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            AuthInterceptor sslConfig = new AuthInterceptor();
            clientBuilder.sslSocketFactory(sslConfig.createSslSocketFactory(IDPMainActivity.this));
            clientBuilder.addInterceptor(new MelteRaApplication.HeaderInterceptor());
            httpClient = clientBuilder.build();
        } else {
            httpClient = new OkHttpClient();

        }
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // The body is the JSON of the device id and installed version name, posted with a bearer
        // token read from the stored access token.
        CheckVersion checkVersion = new CheckVersion(DeviceIdUtils.getDeviceId(), AppUtils.getVersionName(IDPMainActivity.this));
        String json = new Gson().toJson(checkVersion);
        String accessToken = AccessTokenDto.getAccessTokenDto(MelteRaApplication.getAppContext()).accessToken;
        RequestBody requestBody = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(ProgressDialogUtils.formatUrl(api))
                .addHeader("Authorization", "bearer " + accessToken)
                .post(requestBody)
                .build();
        // Both callbacks run off the main thread, so every UI change is posted through
        // runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                LogUtils.logInfo("IDPMainActivity", "error-->" + exception.getMessage());
                IDPMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogUtils.dismiss();
                        ToastUtils.show(MelteRaApplication.getAppContext(), R.string.net_word_error_info);
                    }
                });

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Only HTTP 200 is handled; other status codes end with no message and leave the
                // loading view as it is.
                if (response.code() == 200) {
                    final String result = response.body().string();
                    LogUtils.logInfo("IDPMainActivity", "result-->" + result);
                    if (isFinishing()) {
                        return;
                    }

                    IDPMainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.setVisibility(View.GONE);
                            // An empty body stops here. An unparseable body shows an error toast
                            // only when IDaaS_Cert/jzyt.pfx exists in the files directory.
                            if (TextUtils.isEmpty(result)) return;
                            checkVersionResponse = JsonParser.fromJson(result, CheckVersionResponse.class);
                            if (checkVersionResponse == null) {
                                String certFile = MelteRaApplication.getAppContext().getFilesDir().getAbsolutePath() +
                                        "/IDaaS_Cert/jzyt.pfx";
                                File file = new File(certFile);
                                if (file.exists()) {
                                    Toast.makeText(IDPMainActivity.this, R.string.result_error, Toast.LENGTH_SHORT).show();
                                }
                                return;
                            }
                            // The code is compared as a string: "400" means bad parameters, "0" is
                            // success, anything else shows the server message.
                            switch (checkVersionResponse.code) {
                                case "400":
                                    //invalid
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.parameter_error);
                                    break;
                                case "0":
                                    // Network type 0 is named mobile and 1 Wi-Fi; any other value
                                    // leaves the name empty.
                                    int netType = NetStateUtils.getNetworkType();
                                    String netWorkName = "";
                                    if (netType == NetStateUtils.MOBILE) {
                                        netWorkName = getResources().getString(R.string.net_state_mobile);
                                    } else if (netType == NetStateUtils.WIFI) {
                                        netWorkName = getResources().getString(R.string.net_state_wifi);
                                    }
                                    if (isFinishing()) {
                                        return;
                                    }
                                    // Type 1 offers an optional update unless its version equals
                                    // the stored ignoreApkVersion. An ignored type 1 also fails
                                    // the type 2 test below, so no dialog opens.
                                    if (checkVersionResponse.getType() == 1 && !checkVersionResponse.getNewVersion().equals(CertStatusStore.getString(IDPMainActivity.this, "ignoreApkVersion"))) {
                                        // The optional dialog opens only while
                                        // DownloadNotifier.downloadId is 0.
                                        if (DownloadNotifier.downloadId == 0) {
                                            updateDialog = new UpdateAppVersionDialog(IDPMainActivity.this, checkVersionResponse.getVersionInfo(), netWorkName,
                                                    new AuthDialogs.ConnectionCallback() {

                                                        @Override
                                                        public void onDismiss() {
                                                            updateDialog.dismiss();
                                                        }

                                                        @Override
                                                        public void onRetry() {
                                                            // Starts the download service with the APK URL and
                                                            // update type.
                                                            Intent intent = new Intent(IDPMainActivity.this, DownFileService.class);
                                                            intent.putExtra("apkUrl", checkVersionResponse.getDownloadURL());
                                                            intent.putExtra("type", checkVersionResponse.getType());
                                                            startService(intent);
                                                            updateDialog.dismiss();
                                                        }

                                                        @Override
                                                        public void onSuccess() {
                                                            // Storing the version as ignoreApkVersion stops this
                                                            // version from being offered again.
                                                            CertStatusStore.putString(IDPMainActivity.this, "ignoreApkVersion", checkVersionResponse.getNewVersion());
                                                            updateDialog.dismiss();
                                                        }
                                                    }
                                            );
                                        }
                                        break;
                                    } else if (checkVersionResponse.getType() == 2) {
                                        // The forced version is stored first, so onResume can find
                                        // it again after the dialog closes.
                                        CertStatusStore.putString(IDPMainActivity.this, "forceApkVersion", checkVersionResponse.getNewVersion());
                                        forceUpdateDialog = new ForceUpdateDialog(IDPMainActivity.this, checkVersionResponse.getVersionInfo(), netWorkName,
                                                new AuthDialogs.HintCallback() {


                                                    @Override
                                                    public void onConfirm() {
                                                        Intent forceUpdateIntent = new Intent(IDPMainActivity.this, DownFileService.class);
                                                        forceUpdateIntent.putExtra("apkUrl", checkVersionResponse.getDownloadURL());
                                                        forceUpdateIntent.putExtra("type", checkVersionResponse.getType());
                                                        startService(forceUpdateIntent);
                                                        forceUpdateDialog.dismiss();
                                                    }

                                                    // Ignore does nothing, so the forced dialog stays
                                                    // open until the user confirms.
                                                    @Override
                                                    public void onIgnore() {
                                                    }
                                                }
                                        );
                                    }
                                    break;
                                default:
                                    // Adding an empty string turns a null message into the text
                                    // "null" rather than throwing.
                                    ToastUtils.show(MelteRaApplication.getAppContext(), checkVersionResponse.message + "");
                                    LogUtils.logInfo("IDPMainActivity", "baseResponse.errorNumber-->" + checkVersionResponse.code);
                                    break;
                            }
                        }
                    });

                }
            }
        });

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Lock type 1 raises needGestureLock and 2 raises needUnlockVerify. userLockManager comes
        // from onResume, which always runs before onPause.
        UserState state = userLockManager.getUserState(IDPUser.getIDPUser(IDPMainActivity.this).userId);
        if (state.getLockType() == 1) {
            needGestureLock = true;
        }
        if (state.getLockType() == 2) {
            needUnlockVerify = true;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reset after super, so the next menu refresh treats the OTP page as top level.
        pageState = 0;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        // Sets the page and currentPage directly; setCurrentItem also fires onPageSelected when
        // the page changes, which repeats the same updates.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.rb_grid:
                viewPager.setCurrentItem(0);
                showNoticeIcon();
                LogUtils.logInfo("IDPMainActivity", "onClick 1currentPage->" + currentPage);
                currentPage = 0;
                break;
            case R.id.rb_otp:
                viewPager.setCurrentItem(1);
                LogUtils.logInfo("IDPMainActivity", "onClick 2 currentPage->" + currentPage);
                currentPage = 1;
                hideNoticeIcon();

                break;
            case R.id.rb_setting:
                viewPager.setCurrentItem(2);
                LogUtils.logInfo("IDPMainActivity", "onClick 3 currentPage->" + currentPage);
                currentPage = 2;
                hideNoticeIcon();
                break;
        }
        if (optionsMenu != null) {
            onPrepareOptionsMenu(optionsMenu);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CloseEvent closeEvent) {
        // Values 13 and 14 both move to the OTP page with animation; other values, including 10,
        // are ignored.
        if (closeEvent.getValue() == 14) {
            viewPager.setCurrentItem(1, true);
        } else if (closeEvent.getValue() == 13) {
            viewPager.setCurrentItem(1, true);
        }
    }

    @Subscribe
    public void onEventVersion(MessageEvent messageEvent) {
        // Value 0 starts the app update handling; other values are ignored.
        if (messageEvent.getValue() == 0) {
            AppUtils.handleUpdate(IDPMainActivity.this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for the install-permission request repeats the update handling, whatever the
        // result code.
        if (requestCode == AppUtils.REQUEST_INSTALL_PERMISSION) {
            AppUtils.handleUpdate(IDPMainActivity.this);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        optionsMenu = menu;
        LogUtils.logInfo("IDPMainActivity", "点中。。");
        LogUtils.logInfo("IDPMainActivity", "currentPage->" + currentPage);
        // Settings hides all four items. OTP hides about, search and scan, and shows add-app only
        // when pageState is 1 or 2. Any other page shows about, search and scan and hides add-app.
        if (currentPage == 2) {
            menu.findItem(R.id.action_about).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_add_app).setVisible(false);
            menu.findItem(R.id.action_scan).setVisible(false);

        } else if (currentPage == 1) {
            menu.findItem(R.id.action_about).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_scan).setVisible(false);
            if (pageState == 1 || pageState == 2) {
                menu.findItem(R.id.action_add_app).setVisible(true);
            } else {
                menu.findItem(R.id.action_add_app).setVisible(false);
            }

        } else {
            menu.findItem(R.id.action_about).setVisible(true);
            menu.findItem(R.id.action_search).setVisible(true);
            menu.findItem(R.id.action_add_app).setVisible(false);
            menu.findItem(R.id.action_scan).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        // Back with fragments on the stack pops every entry in one press (null name with
        // INCLUSIVE), so three entries all go at once, and the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && count > 0) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    public static void setVerifyRequired(boolean required) {
        verifyRequired = required;
    }

    public boolean isVerifyRequired() {
        return verifyRequired;
    }

    private void checkCompanyExpiry() {
        // The company id is appended to the announcement list URL and sent as a GET with no auth
        // header added here.
        final String companyId = AccountUtil.getCompanyId(IDPMainActivity.this);
        String api = ApiConfig.announcementListUrl() + companyId;
        OkHttpClient httpClient = null;
        if (AppInfoUtil.needsInterceptors(IDPMainActivity.this)) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            AuthInterceptor sslConfig = new AuthInterceptor();
            builder.sslSocketFactory(sslConfig.createSslSocketFactory(IDPMainActivity.this));
            builder.addInterceptor(new MelteRaApplication.HeaderInterceptor());
            httpClient = builder.build();
        } else {
            httpClient = new OkHttpClient();
        }

        Request request = new Request.Builder()
                .url(api)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                IDPMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The network error toast is skipped when the enterprise id equals "fgw".
                        if (!"fgw".equals(AccountUtil.getScanData(MelteRaApplication.getAppContext()).enterpriseId))
                            ToastUtils.show(MelteRaApplication.getAppContext(), R.string.net_word_error_info);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (response.code() == 200) {
                    // Cleared before the body is read, so a failed parse or an expiry message
                    // still stops later retries.
                    needCompanyCheck = false;
                    try {
                        final String re = response.body().string();
                        // A body containing either expiry phrase shows the contract-expired toast
                        // and skips JSON parsing.
                        if (re.contains("到期") || re.contains("公司合同期限")) {
                            IDPMainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.show(IDPMainActivity.this, "公司合同期限已经到期，请联系IDaas平台团队处理");
                                }
                            });
                            return;
                        }
                        final CompanyBaseInfoBean info = new Gson().fromJson(re, CompanyBaseInfoBean.class);
                        // The showPKIMobile setting is stored on the callback thread, before the
                        // UI runnable runs.
                        CertStatusStore.setShowPkiMobile(MelteRaApplication.getAppContext(), info.isShowPKIMobile());
                        IDPMainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (info.getErrorNumber() == 0) {
                                    // ExpireActivity opens only when the company is expired and
                                    // its status is not ENABLED; an expired but ENABLED company
                                    // sees nothing.
                                    if (info.isExpired() && !info.getStatus().equals("ENABLED")) {
                                        ToastUtils.show(MelteRaApplication.getAppContext(), R.string.company_has_expired);
                                        Intent intent = new Intent(IDPMainActivity.this, ExpireActivity.class);
                                        intent.putExtra("action_ex_bean", info);
                                        IDPMainActivity.this.startActivity(intent);
                                    }
                                } else {
                                    ToastUtils.show(MelteRaApplication.getAppContext(), info.getErrors().toString());
                                }
                            }
                        });
                    } catch (Exception e) {
                        ErrorReporter.report(e);
                        IDPMainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(IDPMainActivity.this, "合同数据数据有误");
                            }
                        });
                    }
                } else {
                    // A non-200 status only dismisses the progress dialog; the flag stays set, so
                    // the next onResume retries.
                    IDPMainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialogUtils.dismiss();
                        }
                    });
                }
            }
        });
    }

}
