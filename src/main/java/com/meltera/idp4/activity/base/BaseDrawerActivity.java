/*
 * Base activity that wraps each subclass's layout in a drawer-and-toolbar frame, keeps the drawer
 * header in step with the login state, and routes QR-code scans to the matching login or
 * app-adding flow. setContentView moves the subclass content into the frame, binds the toolbar,
 * notice icon and header, then fills the header. Toolbar actions start the capture screen with
 * request code 273. onActivityResult either fetches remote content first or goes straight to
 * handleScanContent, which picks a handler from substrings of the scanned text. Two handlers post
 * to the server with OkHttp, retry after a token refresh on 401, and share the static
 * retryCounter.
 */
package com.meltera.idp4.activity.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.meltera.idp4.R;
import com.meltera.idp4.activity.login.AccountActivity;
import com.meltera.idp4.activity.login.ScanLoginActivity;
import com.meltera.idp4.activity.main.IDPMainActivity;
import com.meltera.idp4.activity.main.NoticeListActivity;
import com.meltera.idp4.activity.main.SearchActivityNewActivity;
import com.meltera.idp4.activity.scan.CaptureActivity;
import com.meltera.idp4.activity.wifi.ScanWiFiLoginActivity;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.domain.AccessTokenDto;
import com.meltera.idp4.domain.AddNetWorkOtp;
import com.meltera.idp4.domain.AddNetwordOtpRespone;
import com.meltera.idp4.domain.IDPUser;
import com.meltera.idp4.domain.OneTimeLoginCode;
import com.meltera.idp4.domain.ScanLoginBean;
import com.meltera.idp4.domain.ScanWifiLoginBean;
import com.meltera.idp4.domain.push.PostScanBean;
import com.meltera.idp4.net.response.BaseResponse;
import com.meltera.idp4.receiver.SystemEventReceiver;
import com.meltera.idp4.utils.JzytJin;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppInfoUtil;
import unnamed.AuthDialogs;
import unnamed.DeviceIdUtils;
import unnamed.JsonParser;
import unnamed.CompanyDecoder;
import unnamed.LogUtils;
import unnamed.MasterPasswordUtil;
import unnamed.SecretUtils;
import unnamed.QRCodeHandler;
import unnamed.TokenRefresher;
import unnamed.AccountUtil;
import unnamed.ToastUtils;
import unnamed.AppUtils;
import unnamed.ProgressDialogUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import unnamed.ErrorReporter;
import unnamed.IdpAppManager;
import unnamed.SecurityGoonDialog;
import unnamed.CloseEvent;
import unnamed.ApiConfig;
import unnamed.AuthInterceptor;
import unnamed.ViewHintUtils;
import unnamed.ViewStatePrefs;

/**
 * the basic activity class with a left side-bar
 *
 */
public class BaseDrawerActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = BaseDrawerActivity.class.getSimpleName();

    /**
     * Set in onCreate, so with several such activities alive it points at the one created last.
     */
    public static BaseDrawerActivity instance;

    // region Fields
    private Menu menu;

    private Resources resources;
    /**
     * Set in startCapture just before the scanner launches, and read in onActivityResult only to
     * log how long the scan took.
     */
    private long scanStartTime;

    /**
     * Cached copy of the stored view state, reread from ViewStatePrefs each time updateListIcon
     * runs. There 4 selects the list icon and 1 the grid icon.
     */
    private int viewMode;
    /**
     * The action_about menu item, whose icon shows the view mode; it stays null until
     * onCreateOptionsMenu runs.
     */
    private MenuItem aboutItem;

    // 渲染侧滑页面的 header
    private DrawerHeaderViewHolder headerViewHolder;

    // region views
    protected Toolbar toolbar;
    protected DrawerLayout drawerLayout;
    protected LinearLayout drawerHeader;
    private ImageView noticeIcon;
    // endregion

    // 当前显示模式
    private int displayMode = 4;

    // 应用的数据处理类
    private IdpAppManager idpAppManager;

    private Handler handler = new Handler();

    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();

    /**
     * Registered in onCreate for the local broadcast action "init_drawer". Any such broadcast
     * redraws the header from the stored login state.
     */
    public class InitViewReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshHeader();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window and the views created
        // afterwards.
        setTheme(R.style.AppBaseTheme);
        super.onCreate(savedInstanceState);


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        initViewReceiver = new InitViewReceiver();
        viewMode = ViewStatePrefs.getViewState(MelteRaApplication.getAppContext());
        LogUtils.logInfo(TAG, "state=>"+viewMode);

        // Uses local in-process broadcasts only; it is unregistered in onDestroy through the same
        // manager.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(initViewReceiver, new IntentFilter("init_drawer"));

        // Broadcasts for closing system dialogs and for screen off, on and unlock go to
        // SystemEventReceiver, which is registered below and unregistered in onDestroy.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);


        // Guarded because EventBus throws if the same subscriber registers twice. onEvent receives
        // the CloseEvent posts.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        instance = this;

        systemEventReceiver = new SystemEventReceiver();
        registerReceiver(systemEventReceiver, intentFilter);

        resources = this.getResources();
    }


    @Override
    public void setContentView(int layoutResID) {
        // The order matters. super inflates the subclass layout into the content frame,
        // wrapContent then moves it into the drawer layout and binds the views, and setupToolbar
        // needs the toolbar and header those bindings produce. idpAppManager is set only here, so
        // the OTP handling needs setContentView to have run first.
        super.setContentView(layoutResID);
        wrapContent();
        setupToolbar();
        idpAppManager = IdpAppManager.getInstance(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cancels any pending clearing of the master password each time the activity becomes
        // visible.
        MasterPasswordUtil.cancelClearMasterPassword(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes every registration from onCreate: the local receiver, the system receiver and the
        // EventBus subscription.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(initViewReceiver);

        unregisterReceiver(systemEventReceiver);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    // region Toolbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Kept so updateListIcon can change the about item's icon later; the icon is set at once
        // from the stored view mode.
        this.menu = menu;
        aboutItem = this.menu.findItem(R.id.action_about);
        updateListIcon();
        return true;
    }

    /**
     * Reads the stored view state each time instead of trusting the cached field. Any value other
     * than 4 or 1 leaves the icon as it is. It assumes onCreateOptionsMenu has already set
     * aboutItem.
     */
    private void updateListIcon() {
        viewMode = ViewStatePrefs.getViewState(MelteRaApplication.getAppContext());
        if (viewMode == 4) {//list
            aboutItem.setIcon(R.drawable.icon_list);
        } else if (viewMode == 1) {//grid
            aboutItem.setIcon(R.drawable.icon_grid);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_about: {// grid/ list
                // The view-mode change is left to the CloseEvent(9) subscriber; the icon is then
                // reread from the stored state.
                EventBus.getDefault().post(new CloseEvent(9));
                updateListIcon();
                return true;
            }
            case R.id.action_add_app:
                LogUtils.logInfo(TAG, "IDPMainActivity.position=" + IDPMainActivity.pageState);
                // The scan type sent to the capture screen depends on the main page state: state 1
                // gives type 3 and state 2 gives type 4. Any other state does nothing but still
                // consumes the click.
                if (IDPMainActivity.pageState == 1) {
                    startCapture(getString(R.string.add_app), resources.getString(R.string.otp_zxing_msg_add_mfa_app_status), 3);
                } else if (IDPMainActivity.pageState == 2) {
                    startCapture(getString(R.string.add_app), resources.getString(R.string.otp_zxing_msg_add_app_status), 4);
                }
                return true;
            case R.id.action_scan:
            case R.id.action_qr_code: {
                // The scan item and the QR-code item both open the same login scan, with type 1.
                startCapture(getString(R.string.scan_login), resources.getString(R.string.idp_zxing_msg_default_login), 1);
                return true;
            }

            case R.id.action_search: {
                startActivity(new Intent(this, SearchActivityNewActivity.class));
                return true;
            }

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void wrapContent() {
        // Builds the drawer frame around the content already set. The first child of
        // android.R.id.content, the subclass layout, is detached and added to base_content. The
        // frame then becomes the content view's child. This only works after super.setContentView
        // has placed that child.
        final View layout = View.inflate(this, R.layout.activity_base_drawer, null);
        bindViews(layout);

        FrameLayout baseContainerLayout = (FrameLayout) layout.findViewById(R.id.base_content);
        ViewGroup container = (ViewGroup) findViewById(android.R.id.content);
        View content = container.getChildAt(0);
        container.removeView(content);
        baseContainerLayout.addView(content);
        container.addView(layout);
    }

    private void bindViews(View layout) {
        toolbar = (Toolbar) layout.findViewById(R.id.base_toolbar);
        noticeIcon = (ImageView) layout.findViewById(R.id.img_notice_toolbar_left);
        noticeIcon.setOnClickListener(this);
        drawerLayout = (DrawerLayout) layout.findViewById(R.id.base_dl);
        drawerHeader = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.navigation_header, null);
        // The header is inflated separately and given the height from AppUtils.getHeaderHeight. It
        // is appended to base_drawer before the view holder binds its fields.
        drawerHeader.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.getHeaderHeight(this)));
        ((ViewGroup) layout.findViewById(R.id.base_drawer)).addView(drawerHeader);
        headerViewHolder = new DrawerHeaderViewHolder(drawerHeader);
        headerTitle = (TextView) layout.findViewById(R.id.tv_header_main);
    }

    /**
     * For one hard-coded user id, shows a fixed demo-company title whatever result holds.
     * Otherwise it shows result[0], falling back to the same demo title when result is null. A
     * non-null empty array throws on result[0].
     */
    protected void setHeaderTitle(String[] result) {
        if ("683777773951403015".equals(IDPUser.getIDPUser(MelteRaApplication.getAppContext()).userId)) {
            headerTitle.setText(R.string.jzyt_demo_company);
            return;
        }

        if (result == null) {
            result = new String[]{getString(R.string.jzyt_demo_company)};
        }

        headerTitle.setText(result[0]);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);

        // Locked closed, so user gestures do not open the drawer. The header is filled once here,
        // and again on each refresh or "init_drawer" broadcast.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        refreshHeader();
    }
    protected TextView headerTitle;
    protected SystemEventReceiver systemEventReceiver;

    InitViewReceiver initViewReceiver;


    @Override
    protected void onRefresh() {
        super.onRefresh();
        // Redraws the header whenever the base class refresh runs.
        refreshHeader();
    }

    /**
     * When logged in, shows the user's full name and the logged-in block and hides the other
     * block; when logged out, it does the reverse. The logo from the stored scan data is loaded at
     * 150x150, with the default logo as placeholder and on error. The click listeners are set
     * again on every call, replacing the earlier ones.
     */
    public void refreshHeader() {
        if (IDPUser.isLogin(getApplicationContext())) {
            headerViewHolder.tvPhone.setText(IDPUser.getIDPUser(getApplicationContext()).fullName);
            headerViewHolder.llHasLogin.setVisibility(View.VISIBLE);
            headerViewHolder.llNotLogin.setVisibility(View.GONE);
        } else {
            headerViewHolder.llNotLogin.setVisibility(View.VISIBLE);
            headerViewHolder.llHasLogin.setVisibility(View.GONE);
        }
        Picasso.with(this).load(AccountUtil.getScanData(MelteRaApplication.getAppContext()).logoUrl).resize(150, 150).placeholder(R.drawable.logo).error(R.drawable.logo).into(headerViewHolder.ivProfile);
        headerViewHolder.btnLogin.setOnClickListener(this);
        headerViewHolder.btnShare.setOnClickListener(this);
    }

    // endregion

    // region Header extracted elements
    static class DrawerHeaderViewHolder {

        @Bind(R.id.me_ll_root)
        LinearLayout llRoot;

        @Bind(R.id.setting_ll_login)
        LinearLayout llLogin;

        @Bind(R.id.setting_ll_has_login)
        LinearLayout llHasLogin;

        @Bind(R.id.setting_ll_not_login)
        LinearLayout llNotLogin;

        @Bind(R.id.setting_iv_profile)
        ImageView ivProfile;

        @Bind(R.id.me_btn_login)
        Button btnLogin;

        @Bind(R.id.me_btn_share)
        Button btnShare;

        @Bind(R.id.me_tv_phone)
        TextView tvPhone;


        View view;

        /**
         * ButterKnife.bind fills the annotated fields from view through the companion ViewBinder,
         * which fails if any of the ids is missing from the header layout.
         */
        public DrawerHeaderViewHolder(View view) {
            this.view = view;
            ButterKnife.bind(this, view);
        }
    }

    // endregion


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        long scanTime = System.currentTimeMillis() - scanStartTime;
        LogUtils.logInfo(TAG, "scanTime=" + scanTime);
        // Only scanner results are handled: request code 273, RESULT_OK, with data. An empty
        // RESULT_SCAN is ignored. Content holding the OTP QR-data endpoint path is a URL whose
        // response body is the real QR content; it is fetched first and then passed to
        // handleScanContent.
        if (data != null && resultCode == RESULT_OK && requestCode == 273) {
            String contents = data.getStringExtra("RESULT_SCAN");
            LogUtils.logInfo(TAG, TAG + " contents received");
            if (TextUtils.isEmpty(contents)) {
                return;
            }
            if (contents.contains("api/public/view/otp/qr_code_data")) {
                fetchQrContent(contents);
            } else {
                handleScanContent(contents);
            }
        }
    }

    /**
     * Picks a handler by substring tests on the raw text, and the first match wins, so the order
     * matters. Content with authKey and both info and details goes to handleAuthInfo. verifyCode
     * content is skipped if it also contains "result". Unmatched content shows qr_error, and so
     * does any exception a handler lets through; exceptions are also reported.
     */
    private void handleScanContent(String contents) {
        try {
            if (contents.contains("type") && contents.contains("wifiApplicationUuid") && contents.contains("code")) {
                handleWifiLogin(contents);
            } else if (contents.contains("authKey") && contents.contains("info")) {
                handleAuthInfo(contents);
            } else if (contents.contains("verifyCode") && !contents.contains("result")) {
                handleTwoFactor(contents);
            } else if (contents.contains("authKey") && contents.contains("details")) {

                handleAuthDetails(contents);

                // Posted after handleAuthDetails returns, even when that method caught its own
                // error.
                EventBus.getDefault().post(new CloseEvent(13));

            } else if (contents.contains("otpauth:")) {
                // 添加网络类型的二维码
                handleOtpAuthUri(contents);

                // Posted after handleOtpAuthUri returns, including when it returned early or only
                // queued the network request.
                EventBus.getDefault().post(new CloseEvent(14));
            } else {
                ToastUtils.show(this, R.string.qr_error);
            }
        } catch (Exception e) {
            ToastUtils.show(this, R.string.qr_error);
            ErrorReporter.report(e);
        }
    }

    private void handleWifiLogin(String contents) {
        // wifi登录的二维码
        ScanWifiLoginBean scanWifiLoginBean = JsonParser.fromJson(contents, ScanWifiLoginBean.class);
        // A null parse result shows qr_error. Otherwise the bean goes to ScanWiFiLoginActivity
        // under "scanWifiLoginBean".
        if (scanWifiLoginBean == null) {
            ToastUtils.show(this, R.string.qr_error);
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, ScanWiFiLoginActivity.class);
        intent.putExtra("scanWifiLoginBean", scanWifiLoginBean);
        startActivity(intent);
    }

    private void handleOtpAuthUri(String uriContent) {
        // Rejects schemes other than otpauth and returns early if the same URI is already stored.
        // It then takes the account name and issuer from the path and the issuer query parameter,
        // and sends them with the secret to submitNetworkOtp. A null scheme throws here, and
        // handleScanContent catches it.
        Uri uri = SecretUtils.parseUri(uriContent);

        String scheme = uri.getScheme().toLowerCase();
        String path = uri.getPath();
        uri.getAuthority();
        if (!"otpauth".equals(scheme)) {
            ToastUtils.show(MelteRaApplication.getAppContext(), getString(R.string.qr_error));
            return;
        }
        // Duplicate check on the full scanned string. A match posts CloseEvent(1) and shows
        // qr_code_exist without sending any request.
        boolean isHave = idpAppManager.isExist(uriContent);

        if (isHave) {

            EventBus.getDefault().post(new CloseEvent(1));

            ToastUtils.show(MelteRaApplication.getAppContext(), getString(R.string.qr_code_exist));
            return;
        }
        String cachedAccountName = uri.getQueryParameter("issuer");
        // An empty issuer parameter counts as absent; a prefix in the label below may still
        // replace it.
        if (TextUtils.isEmpty(cachedAccountName)) {
            cachedAccountName = null;
        }
        // get account name from uri path
        String networkName = "";
        // If extractPath throws, networkName stays "" and processing goes on.
        try {
            networkName = extractPath(path);
        } catch (Exception e) {

        }
        // A path containing "secret=" is not used as a name; the name becomes blank.
        if (networkName != null && networkName.contains("secret=")) {
            networkName = "";
        }

        // 去掉发行者,
        if (networkName != null) {
            // Splits "issuer:account" labels. "Acme:bob" gives issuer "Acme" and name "bob".
            // ":bob" splits to ["", "bob"] and gives issuer "" and name "bob". "a:b:c" gives
            // issuer "a:b" and name "c". "bob:" splits to ["bob"] and falls to the last branch,
            // giving issuer "bob" and an empty name. Labels without ":" keep the query issuer.
            if (networkName.contains(":")) {
                try {
                    String[] splitString = networkName.split(":");
                    if (splitString.length > 2) {
                        for (int i = 0; i < splitString.length - 1; i++) {
                            // the issuer is every segment before the last, joined by ":"
                            cachedAccountName = (i == 0 ? "" : cachedAccountName + ":") + splitString[i];
                        }
                        networkName = splitString[splitString.length - 1];
                    } else if (splitString.length == 2
                            && networkName.substring(0, 1).equals(":")) {
                        cachedAccountName = "";
                        networkName = splitString[1];
                    } else if (splitString.length == 2) {
                        cachedAccountName = splitString[0];
                        networkName = splitString[1];
                    } else if (splitString.length == 1
                            && networkName.substring(0, 1).equals(":")) {
                        networkName = networkName.replace(":", "");
                        cachedAccountName = "";
                    } else {
                        cachedAccountName = networkName.replace(":", "");
                        networkName = "";
                    }
                } catch (Exception e) {
                    // If splitting throws, a blank name also blanks the issuer; otherwise the name
                    // becomes null.
                    if (networkName.equals("")) {
                        networkName = "";
                        cachedAccountName = "";
                    } else {
                        networkName = null;
                    }
                }
            }
        } else {
            // A null name means extractPath found no usable path: it was missing, had no leading
            // "/", or was blank. The scan is rejected.
            ToastUtils.show(MelteRaApplication.getAppContext(), getString(R.string.qr_error));
            return;
        }
        // get secret from uri string
        String secret = SecretUtils.getSecret(uri, uriContent);
        if (TextUtils.isEmpty(secret)) {
            ToastUtils.show(MelteRaApplication.getAppContext(), getString(R.string.qr_error));
            return;
        }

        // 添加网络类型应用
        submitNetworkOtp(networkName, cachedAccountName, secret, uriContent);
    }


    /**
     * 网络类型应用添加
     *
     * @param networkName       网络类型应用的名称
     * @param cachedAccountName 发行者
     * @param secret            应用的密钥
     * @param uriContent        二维码的内容
     */
    private void submitNetworkOtp(final String networkName, final String cachedAccountName, final String secret, final String uriContent) {
        // Sends the OTP entry as JSON, with a bearer token taken from the stored access token. The
        // interceptor chain is added only when AppInfoUtil.needsInterceptors says so; otherwise a
        // plain client is used. The callbacks run on OkHttp worker threads, so UI work is posted
        // with runOnUiThread.
        OkHttpClient otpNetworkAddHttpClient;
        final String otpNetworkApplicationAddUrl = ApiConfig.otpNetworkApplicationAddUrl();
        if (AppInfoUtil.needsInterceptors(this)) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addInterceptor(new AuthInterceptor().create(this));
            builder.addInterceptor(new MelteRaApplication.HeaderInterceptor());
            otpNetworkAddHttpClient = builder.build();
        } else {
            otpNetworkAddHttpClient = new OkHttpClient();
        }

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody otpNetworkAddRequestBody = RequestBody.create(JSON, new Gson().toJson(new AddNetWorkOtp(
                networkName,
                cachedAccountName, secret, uriContent)));
        String accessToken = AccessTokenDto.getAccessTokenDto(MelteRaApplication.getAppContext()).accessToken;

        Request otpNetworkAddRequest = new Request.Builder().url(otpNetworkApplicationAddUrl).header(
                "Authorization", "bearer " + accessToken).post(otpNetworkAddRequestBody).build();
        otpNetworkAddHttpClient.newCall(otpNetworkAddRequest).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.logInfo(TAG, "error-->" + e.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogUtils.dismiss();
                        ToastUtils.show(MelteRaApplication.getAppContext(), R.string.net_word_error_info);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read once up front, because an OkHttp response body can be consumed
                // only once.
                final String result = response.body().string();
                LogUtils.logInfo(TAG, "result-->" + result);
                // On 401 the shared counter is raised and the token refreshed. A successful
                // refresh resubmits while the counter is below 2. Trace: the first 401 makes it 1
                // and retries; a second 401 makes it 2, so the refresh resets it to 0 and stops. A
                // 200 response also resets it.
                if (response.code() == 401) {
                    ++retryCounter[0];
                    TokenRefresher.getInstance().refreshAccessToken(MelteRaApplication.getAppContext(), new TokenRefresher.RefreshCallback() {
                        @Override
                        public void onSuccess() {
                            if (retryCounter[0] < 2) {
                                submitNetworkOtp(networkName, cachedAccountName, secret, uriContent);
                            } else {
                                retryCounter[0] = 0;
                            }
                        }
                    });
                } else if (response.code() == 200) {
                    retryCounter[0] = 0;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Parsed on the UI thread. Code "0" stores the returned entry through
                            // idpAppManager and posts CloseEvent(1). The known error codes each
                            // map to their own message, and any other code is only logged.
                            AddNetwordOtpRespone networkOtpRespone = new Gson().fromJson(result, AddNetwordOtpRespone.class);
                            switch (networkOtpRespone.code) {
                                case "0":
                                    idpAppManager.save(networkOtpRespone);

                                    EventBus.getDefault().post(new CloseEvent(1));
                                    break;
                                case "456":
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.not_find_user_info);
                                    break;
                                case "451":
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.not_find_idp_app);
                                    break;
                                case "457":
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.idp_username_had_bind_other_device);
                                    break;
                                case "459":
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.device_type_is_null);
                                    break;
                                case "458":
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.idp_username_is_null);
                                    break;
                                case "460":
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.iso_uuid_is_null);
                                    break;
                                case "473":
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.network_secret_null);
                                    break;
                                case "476":
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.network_secret_existed);
                                    break;
                                default:
                                    LogUtils.logInfo(TAG, "baseResponse.errorNumber-->" + networkOtpRespone.code);
                                    break;
                            }
                        }
                    });
                }

            }

        });
    }

    private boolean isApiServerUrl(String url) {
        Uri target = Uri.parse(url);
        Uri api = Uri.parse(ApiConfig.qrScanConfirmUrl());
        return target.getHost() != null
                && target.getHost().equalsIgnoreCase(api.getHost())
                && target.getScheme() != null
                && target.getScheme().equalsIgnoreCase(api.getScheme())
                && target.getPort() == api.getPort();
    }

    /**
     * Drops the leading "/" and trims. It returns null for a null path, for one not starting with
     * "/", or for one that is blank after that. For example, "/ Acme:bob " gives "Acme:bob".
     */
    private String extractPath(String path) {
        if (path == null || !path.startsWith("/")) {
            return null;
        }
        String pathString = path.substring(1).trim();
        if (pathString.length() == 0) {
            return null;
        }
        return pathString;
    }

    /**
     * Decodes the "details" field with the "authKey" field. It hands the result, with the original
     * scanned text, to QRCodeHandler under "add_idp_app". Every exception is caught here, shown as
     * qr_error and reported.
     */
    private void handleAuthDetails(String contents) {
        try {
            JSONObject jsonObject = new JSONObject(contents);
            String authKey = jsonObject.getString("authKey");
            String details = jsonObject.getString("details");
            String decryptData = CompanyDecoder.decode(details, authKey);
            new QRCodeHandler().handleWithSource(this, decryptData, "add_idp_app", contents);
        } catch (Exception e) {
            ToastUtils.show(MelteRaApplication.getAppContext(), getString(R.string.qr_error));
            ErrorReporter.report(e);
        }
    }

    /**
     * Passes the verifyCode field to QRCodeHandler as a "2factor_login" scan. Only JSONException
     * is caught here; other exceptions reach the catch in handleScanContent.
     */
    private void handleTwoFactor(String contents) {
        try {
            JSONObject jsonObject = new JSONObject(contents);
            // 解析二维码
            String verifyCode = jsonObject.getString("verifyCode");
            new QRCodeHandler().handle(this, verifyCode, "2factor_login");
        } catch (JSONException e) {
            ToastUtils.show(MelteRaApplication.getAppContext(), R.string.two_authentication_failed);
            ErrorReporter.report(e);
        }
    }

    /**
     * Kept so that a failed auth-info scan does not build a second error dialog while one is
     * showing, and so the callbacks can dismiss it.
     */
    private SecurityGoonDialog securityGoonDialog;

    /**
     * Decodes the "info" field with "authKey"; an 8-character key is first passed through
     * JzytJin.getValueData. If the decoded text contains "type" and "url", it is joined as
     * code&type&url and handled as oneTimeLoginType; for example code "c1", type "web" and url "u"
     * give "c1&web&u". "type" without "url" means a scan-login bean, sent to postScanLogin. Text
     * without "type" supplies oneTimeLoginCode for the same one-time handler.
     */
    private void handleAuthInfo(String contents) {
        try {
            JSONObject jsonObject = new JSONObject(contents);
            String authKey = jsonObject.getString("authKey");
            if (authKey.length() == 8) {
                authKey = new JzytJin().getValueData(authKey);
            }
            String info = jsonObject.getString("info");
            String decryptData = CompanyDecoder.decode(info, authKey);
            if (decryptData.contains("type")) {
                if (decryptData.contains("url")) {
                    jsonObject = new JSONObject(decryptData);
                    String oneTimeCode = jsonObject.getString("code");
                    String oneTimeType = jsonObject.getString("type");
                    String oneTimeUrl = jsonObject.getString("url");
                    decryptData = oneTimeCode + "&" + oneTimeType + "&" + oneTimeUrl;
                    new QRCodeHandler().handle(this, decryptData, "oneTimeLoginType");
                } else {
                    ScanLoginBean scanLoginBean = new Gson().fromJson(decryptData, ScanLoginBean.class);
                    postScanLogin(scanLoginBean);
                }
            } else {
                jsonObject = new JSONObject(decryptData);
                OneTimeLoginCode oneTimeLoginCode = new OneTimeLoginCode();
                oneTimeLoginCode.oneTimeLoginCode = jsonObject.getString("oneTimeLoginCode");
                decryptData = oneTimeLoginCode.oneTimeLoginCode;
                new QRCodeHandler().handle(this, decryptData, "oneTimeLoginType");
            }
        } catch (JSONException e) {
            // A JSON error builds an error dialog unless the activity is finishing or one is
            // already showing, and both of its buttons just dismiss it. Other exceptions go up to
            // handleScanContent.
            if (isFinishing()) {
                return;
            }
            if (securityGoonDialog != null && securityGoonDialog.isShowing()) {
                return;
            }
            securityGoonDialog = new SecurityGoonDialog(this, getString(R.string.error), getString(
                    R.string.qr_is_error), getString(R.string.cancel), getString(R.string.confirm),
                    new AuthDialogs.HintCallback() {
                        @Override
                        public void onConfirm() {
                            if (securityGoonDialog != null) {
                                securityGoonDialog.dismiss();
                            }
                        }

                        @Override
                        public void onIgnore() {
                            if (securityGoonDialog != null) {
                                securityGoonDialog.dismiss();
                            }

                        }
                    });
            ErrorReporter.report(e);
        }
    }

    /**
     * 手机扫码登陆
     *
     * @param scanLoginBean
     */
    private void postScanLogin(final ScanLoginBean scanLoginBean) {
        // Confirms a scan login using the bean's code and state, the device id sent twice, and the
        // platform "ANDROID". The client setup, bearer header and 401 retry follow
        // submitNetworkOtp. Both share retryCounter, so both requests count against the same
        // limit.
        OkHttpClient postScanConfirmHttpClient;
        final String postScanLoginUrl = ApiConfig.qrScanConfirmUrl();
        if (AppInfoUtil.needsInterceptors(this)) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addInterceptor(new AuthInterceptor().create(this));
            builder.addInterceptor(new MelteRaApplication.HeaderInterceptor());
            postScanConfirmHttpClient = builder.build();
        } else {
            postScanConfirmHttpClient = new OkHttpClient();
        }
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody postScanConfirmRequestBody = RequestBody.create(JSON, new Gson().toJson(new PostScanBean(scanLoginBean.getCode(), scanLoginBean.getState(), DeviceIdUtils.getDeviceId(), DeviceIdUtils.getDeviceId(), "ANDROID")));
        String accessToken = AccessTokenDto.getAccessTokenDto(MelteRaApplication.getAppContext()).accessToken;

        Request postScanConfirmRequest = new Request.Builder().url(postScanLoginUrl).header("Authorization", "bearer " + accessToken).post(postScanConfirmRequestBody).build();
        postScanConfirmHttpClient.newCall(postScanConfirmRequest).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.logInfo(TAG, "error-->" + e.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogUtils.dismiss();
                        ToastUtils.show(MelteRaApplication.getAppContext(), R.string.net_word_error_info);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String result = response.body().string();
                LogUtils.logInfo(TAG, "result-->" + result);
                if (response.code() == 401) {
                    ++retryCounter[0];
                    TokenRefresher.getInstance().refreshAccessToken(MelteRaApplication.getAppContext(), new TokenRefresher.RefreshCallback() {
                        @Override
                        public void onSuccess() {
                            if (retryCounter[0] < 2) {
                                postScanLogin(scanLoginBean);
                            } else {
                                retryCounter[0] = 0;
                            }
                        }
                    });
                } else if (response.code() == 200) {
                    retryCounter[0] = 0;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A body code of "0" opens ScanLoginActivity with the code, the state,
                            // and the name passed as webname. Any other code asks the user to
                            // refresh the QR code.
                            BaseResponse baseResponse = new Gson().fromJson(result, BaseResponse.class);
                            if (baseResponse.code.equals("0")) {
                                Intent intent = new Intent();
                                intent.setClass(BaseDrawerActivity.this, ScanLoginActivity.class);
                                intent.putExtra("code", scanLoginBean.getCode());
                                intent.putExtra("state", scanLoginBean.getState());
                                intent.putExtra("webname", scanLoginBean.getName());
                                startActivity(intent);
                            } else {
                                ToastUtils.show(BaseDrawerActivity.this, getString(R.string.refresh_qrcode));
                            }
                        }
                    });
                }

            }

        });
    }


    @Override
    public void onClick(View v) {
        // The location is taken before the switch and captured for the delayed login launch.
        final int[] location = AppUtils.getLocation(v);
        switch (v.getId()) {
            case R.id.img_notice_toolbar_left:
                startActivity(new Intent(this, NoticeListActivity.class));
                break;
            case R.id.me_btn_login: {
                // The drawer closes first, and the login screen starts 250 ms later through a new
                // Handler on this thread.
                drawerLayout.closeDrawers();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AccountActivity.launchLoginAt(BaseDrawerActivity.this, location);
                    }
                }, 250);
            }

            break;

            case R.id.me_btn_share:
                shareApp();
                break;
            default:

                break;
        }

    }


    private void startCapture(String title, String msg, int scanType) {

        // Only logged-in users reach the scanner; others get a login_before_option hint on the
        // decor view. Request code 273 is the one onActivityResult checks.
        if (IDPUser.isLogin(MelteRaApplication.getAppContext())) {
            scanStartTime = System.currentTimeMillis();
            Intent intent = new Intent(this, CaptureActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("scan_type", scanType);
            startActivityForResult(intent, 273);
        } else {
            ViewHintUtils.show(getWindow().getDecorView(), R.string.login_before_option);
        }
    }

    /**
     * Opens the system chooser with a plain-text share message.
     */
    public void shareApp() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.string_share_content));
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, getString(R.string.string_share)));
    }

    @Override
    protected void onSecondClick() {
        super.onSecondClick();
        LogUtils.logInfo("BaseDrawerActivity", "点中2。。");
    }

    @Subscribe
    public void onEvent(CloseEvent event) {
        // CloseEvent values 6 and 7 switch the toolbar notice icon between two drawables; other
        // values are ignored here.
        switch (event.getValue()) {
            case 6:
                noticeIcon.setImageResource(R.drawable.icon_menu_notice_have1);
                break;
            case 7:
                noticeIcon.setImageResource(R.drawable.icon_menu_notice1);
                break;
            default:
                break;
        }
    }


    public void showNoticeIcon() {
        // The null check is there because noticeIcon exists only after setContentView has bound
        // the views.
        if (noticeIcon != null) {
            noticeIcon.setVisibility(View.VISIBLE);
        }
    }

    public void hideNoticeIcon() {
        if (noticeIcon != null) {
            noticeIcon.setVisibility(View.GONE);
        }
    }


    /**
     * A one-element array so the anonymous callbacks can change it. Being static, it is shared by
     * all instances and by both submitNetworkOtp and postScanLogin.
     */
    private final static int[] retryCounter = new int[]{0};

    /**
     * 请求扫描二维码内容的接口
     *
     * @param url
     */
    protected void fetchQrContent(String url) {

        OkHttpClient urlHttpClient;
        // The auth interceptors are added only when needed and only when the URL points at the API
        // server, so requests to other hosts go through a plain client.
        if (AppInfoUtil.needsInterceptors(this) && isApiServerUrl(url)) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addInterceptor(new AuthInterceptor().create(this));
            builder.addInterceptor(new MelteRaApplication.HeaderInterceptor());
            urlHttpClient = builder.build();
        } else {
            urlHttpClient = new OkHttpClient();
        }
        // A plain GET of the scanned URL.
        Request qrContentRequest = new Request.Builder().url(url).build();


        urlHttpClient.newCall(qrContentRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(BaseDrawerActivity.this, "解析失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 所有类型二维码内容验证
                if (response.code() == 200) {
                    final String qrcontent = response.body().string();
                    if (qrcontent != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BaseDrawerActivity.this.handleScanContent(qrcontent);
                            }
                        });
                    }
                }
            }
        });
    }


}
