/*
 * Shows the identity apps held in a local store as a list, keeps that list in step with a server,
 * and lets the user delete entries. On resume a GET sync runs in the background while the list is
 * loaded at once from the store. When the sync's store update returns non-zero, the list is
 * reloaded. A long press opens a confirm dialog; confirming posts a delete and, on success,
 * removes the entry from the store and the adapter. While the list has entries, a countdown timer
 * pushes one progress value into every row, and onStop ends it. Both requests refresh the token on
 * a 401 and retry once, counted in a static array shared by all instances.
 */
package com.meltera.idp4.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.meltera.idp4.R;
import com.meltera.idp4.activity.otp.AboutOtpActivity;
import com.meltera.idp4.adapter.IdpAppsAdapter;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.domain.AccessTokenDto;
import com.meltera.idp4.domain.AddIdpAppBean;
import com.meltera.idp4.domain.BackupIdpAppList;
import com.meltera.idp4.domain.DeleteIdpAppBean;
import com.meltera.idp4.net.response.BaseResponse;
import com.meltera.idp4.otputils.OtpProvider;
import com.meltera.idp4.otputils.TotpClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.ApiConfig;
import unnamed.ConfirmDialog;
import unnamed.DeviceIdUtils;
import unnamed.AuthDialogs;
import unnamed.AppInfoUtil;
import unnamed.IdpAppManager;
import unnamed.JsonParser;
import unnamed.ProgressDialogUtils;
import unnamed.LogUtils;
import unnamed.NetworkUtils;
import unnamed.CountdownTimer;
import unnamed.OtpCodeGenerator;
import unnamed.AuthInterceptor;
import unnamed.ToastUtils;
import unnamed.TokenRefresher;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Serves as its own pull-to-refresh listener and as the item click listener handed to each adapter
 * it creates.
 */
public class IDPAppAuthenticationFragment extends BaseAppFragment implements SwipeRefreshLayout.OnRefreshListener, IdpAppsAdapter.OnItemClickListener {

    /**
     * Assigned each time createContentView runs, so it refers to the fragment whose view was
     * created most recently, and cleared when that fragment is destroyed.
     */
    public static IDPAppAuthenticationFragment instance;

    //---------------------------刷新本地身份认证应用的列表-------------------------------------
    @Bind(R.id.rcl_idp_apps)
    RecyclerView rclIdpApps;
    /**
     * Local store of the app list: read in loadIdpApps, written on sync and on delete.
     */
    private IdpAppManager idpAppManager;
    /**
     * Taken from otpProvider and passed, together with totpClock, to every CountdownTimer that
     * startOtpTimer builds.
     */
    public OtpCodeGenerator otpCodeGenerator;
    public TotpClock totpClock;
    /**
     * Refers to at most one timer, because startOtpTimer stops the previous one before creating
     * another.
     */
    public CountdownTimer countdownTimer;
    /**
     * Passed to CountdownTimer as its last argument only when a timer is created, so a change
     * takes effect on the next startOtpTimer call.
     */
    public long refreshPeriod = 100L;
    //---------------------------展示身份认证应用的图标---------------------------------------
    private IdpAppsAdapter adapter;
    //---------------------------展示没有数据时的view---------------------------------------
    @Bind(R.id.ll_idp_apps_is_null)
    LinearLayout llIdpAppsIsNull;
    /**
     * Holds only the latest sync call, which onDestroy cancels.
     */
    private Call requestCall;
    /**
     * Kept so that a long press while the dialog is showing does not open a second one, and so
     * that its callbacks can dismiss it.
     */
    private ConfirmDialog deleteDialog;
    @Bind(R.id.scl_idp_apps)
    ScrollView sclIdpApps;
    @Bind(R.id.tv_about_this_scl)
    TextView tvAboutScl;
    @Bind(R.id.tv_about_this_ll_null)
    TextView tvAboutLl;
    @Bind(R.id.idp_app_no_apps_swr)
    SwipeRefreshLayout swrNoIdpApps;
    /**
     * Created with each content view and shared with every adapter built in loadIdpApps.
     */
    private OtpProvider otpProvider;


    //--------------------------存储身份认证应用的数据-------------------------------------
    private List<AddIdpAppBean> idpApps = new ArrayList<>();
    //--------------------------------重试次数------------------------------------------
    private static final int[] retryCounts = {0, 0};

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_authentication_idp_app, container, false);
        // Adds the flag that keeps the window out of fullscreen; the flag stays set on the
        // activity's window.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        setHasOptionsMenu(true);
        // Binding must come before initViews, which uses the bound RecyclerView and TextViews;
        // those fields would still be null there otherwise.
        ButterKnife.bind(this, view);
        initViews();
        idpAppManager = IdpAppManager.getInstance(getActivity());
        otpProvider = new OtpProvider(getActivity());
        totpClock = otpProvider.getTotpClock();
        instance = IDPAppAuthenticationFragment.this;
        otpCodeGenerator = otpProvider.getOtpCodeGenerator();
        // Both underlined links, one under the list and one in the empty view, start the same
        // activity with the same extra.
        tvAboutLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AboutOtpActivity.class);
                intent.putExtra("fragment_idp_auth",1);
                startActivity(intent);
            }
        });
        tvAboutScl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AboutOtpActivity.class);
                intent.putExtra("fragment_idp_auth",1);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // A LinearLayoutManager (vertical by default) must be set before the RecyclerView can lay
        // out any row.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rclIdpApps.setLayoutManager(linearLayoutManager);
        tvAboutLl.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);    //下划线
        // setFlags replaces every paint flag with the underline alone, so anti-aliasing has to be
        // switched on again afterwards.
        tvAboutLl.getPaint().setAntiAlias(true);
        tvAboutScl.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);    //下划线
        tvAboutScl.getPaint().setAntiAlias(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.logInfo("IDPAppAuthenticationFragment","onResume");
        // The sync starts only when a network is available; otherwise a toast is shown and only
        // the local list is loaded.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            fetchIdpApps(true);
        }else {
            ToastUtils.show(MelteRaApplication.getAppContext(),R.string.net_word_error_info);
        }
        // Runs whatever the network state, so the stored list appears at once; the sync reloads it
        // later if its store update returns non-zero.
        reloadIdpApps();
        // The listener and the colours are set again on each resume.
        swrNoIdpApps.setOnRefreshListener(this);
        swrNoIdpApps.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    private void loadIdpApps() {
        // The field is replaced by the store's list, and that same list object is handed to the
        // new adapter, so updateItemProgress writes into the items the adapter shows.
        idpApps = idpAppManager.getIdpApps();
        LogUtils.logInfo("IDPAppAuthenticationFragment","mData.size-->"+idpApps.size());
        if (idpApps.size()>0) {
            showList(true);
            // With no activity attached, the adapter is built on the application's current
            // activity. If there is none, or it is finishing, the method returns after
            // showList(true), keeping the previous adapter and starting no timer.
            if(getActivity()==null){
                Activity activity = MelteRaApplication.getInstance().getCurrentActivity();
                if(activity!=null && !activity.isFinishing()){
                    adapter = new IdpAppsAdapter(activity, idpApps, this, otpProvider);
                }else {
                    return;
                }
            }else{
                adapter = new IdpAppsAdapter(getActivity(), idpApps, this, otpProvider);
            }
            rclIdpApps.setAdapter(adapter);
            // Starts a fresh timer for the new adapter; an empty list starts none.
            startOtpTimer();
        } else {
            showList(false);
        }
    }

    private void showList(boolean visible) {
        if (visible) {
            sclIdpApps.setVisibility(View.VISIBLE);
            llIdpAppsIsNull.setVisibility(View.GONE);
        } else {
            sclIdpApps.setVisibility(View.GONE);
            llIdpAppsIsNull.setVisibility(View.VISIBLE);
            // Pull-to-refresh is enabled in the empty view, so the user can request a sync when
            // there is nothing to show.
            swrNoIdpApps.setEnabled(true);
        }
    }

    @Override
    public void onItemClick(IdpAppsAdapter.IdpAppsHolder vh, int position) {
        // A plain click only logs.
        LogUtils.logInfo("IDPAppAuthenticationFragment","position-->"+position);
    }

    @Override
    public void onItemLongClick(IdpAppsAdapter.IdpAppsHolder vh, int position) {
        LogUtils.logInfo("IDPAppAuthenticationFragment","onItemLongClick-->position-->"+position);
        // position indexes idpApps, the list the adapter was built with; the same position is
        // passed on to adapter.removeItem if the delete succeeds.
        showDeleteDialog(idpApps.get(position), position);
    }

    protected void showDeleteDialog(final AddIdpAppBean bean, final int position) {
        // Nothing is shown for a finishing activity, or while a dialog from an earlier long press
        // is still showing.
        if (getActivity().isFinishing())
            return;
        if (deleteDialog != null && deleteDialog.isShowing())
            return;
        deleteDialog = new ConfirmDialog(getActivity(),
                getString(R.string.del_otp_title), getString(R.string.del_idp_content),
                getString(R.string.cancel), getString(R.string.confirm), new AuthDialogs.HintCallback() {
            @Override
            public void onConfirm() {
                // Confirm dismisses the dialog first, then sends the delete with the bean and
                // position captured at the long press.
                if (deleteDialog != null)
                    deleteDialog.dismiss();
                deleteIdpApp(bean, position);
            }

            @Override
            public void onIgnore() {
                if (deleteDialog != null)
                    deleteDialog.dismiss();
            }
        });
    }

    private void deleteIdpApp(final AddIdpAppBean bean, final int position) {
        // Without a device id no request is built; push is resumed and a toast is shown instead.
        if (TextUtils.isEmpty(DeviceIdUtils.getDeviceId())) {
            JPushInterface.resumePush(MelteRaApplication.getAppContext());
            ToastUtils.show(MelteRaApplication.getAppContext(), R.string.no_deviceId);
            return;
        }
        // Loading is hidden again in each UI callback below. A 401 that is retried leaves it up,
        // and the retry shows it again.
        showLoading();
        String baseUrl = ApiConfig.getDeleteIdpAppUrl();
        LogUtils.logInfo("IDPAppAuthenticationFragment","url-->"+baseUrl);
        OkHttpClient okHttpClient;
        // With SSL enabled, the client is built with the helper's socket factory and the logging
        // interceptor. Otherwise a plain OkHttpClient is used.
        if (AppInfoUtil.needsInterceptors(MelteRaApplication.getAppContext())) {
            OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
            AuthInterceptor tls = new AuthInterceptor();
            httpBuilder.sslSocketFactory(tls.createSslSocketFactory(getActivity()));
            httpBuilder.addInterceptor(new MelteRaApplication.HeaderInterceptor());
            okHttpClient = httpBuilder.build();
        } else {
            okHttpClient = new OkHttpClient();
        }
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        Gson gson = new Gson();
        // The JSON body carries the entry's application id, user name and the device id.
        String param = gson.toJson(new DeleteIdpAppBean(bean.getApplicationId(), bean.getUsername(), DeviceIdUtils.getDeviceId()));
        RequestBody inputBody = RequestBody.create(mediaType, param);
        // The token is read from storage on each call, so a retry after a refresh sends the new
        // token in the bearer header.
        String accessToken = AccessTokenDto.getAccessTokenDto(MelteRaApplication.getAppContext()).accessToken;
        LogUtils.logInfo("IDPAppAuthenticationFragment","param-->"+param);
        okHttpClient.newCall(new Request.Builder()
                .url(baseUrl)
                .header("Authorization", "bearer " + accessToken)
                .post(inputBody)
                .build()
        ).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                LogUtils.logInfo("IDPAppAuthenticationFragment","error-->"+e.getMessage());
                // OkHttp calls back on a background thread. UI work is posted to the main thread,
                // and it is dropped when the fragment has no activity or the activity is
                // finishing.
                if (getActivity() == null || getActivity().isFinishing())
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        ProgressDialogUtils.dismiss();
                        ToastUtils.show(MelteRaApplication.getAppContext(),R.string.net_word_error_info);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // On 401 the token is refreshed and the delete is retried only while
                // retryCounts[0] is below 2. The first 401 raises it to 1 and retries; the second
                // raises it to 2, shows the network error and sets it back to 0, as any other
                // reply does.
                if (response.code() == 401) {
                    // retryCounts is static, so index 0 counts delete retries across all
                    // instances; index 1 belongs to fetchIdpApps.
                    retryCounts[0]++;
                    TokenRefresher.getInstance().refreshAccessToken(MelteRaApplication.getAppContext(), new TokenRefresher.RefreshCallback() {
                        @Override
                        public void onSuccess() {
                            if (retryCounts[0] < 2) {
                                deleteIdpApp(bean, position);
                            } else {
                                retryCounts[0] = 0;
                                if (getActivity() == null || getActivity().isFinishing())
                                    return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoading();
                                        ToastUtils.show(MelteRaApplication.getAppContext(),R.string.net_word_error_info);
                                    }
                                });
                            }
                        }
                    });
                } else if (response.code() == 200) {
                    retryCounts[0] = 0;
                    // The body is read here, off the main thread, because string() blocks; only
                    // the resulting text is passed to the UI runnable.
                    final String result = response.body().string();
                    LogUtils.logInfo("IDPAppAuthenticationFragment","result-->"+result);
                    if (getActivity() == null || getActivity().isFinishing())
                        return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            Gson gson = new Gson();
                            // An empty body only hides the loading indicator.
                            if (TextUtils.isEmpty(result))
                                return;
                            BaseResponse baseResponse = gson.fromJson(result, BaseResponse.class);
                            // The server's code decides the outcome. "0" removes the entry from
                            // the store and the adapter, "456" and "451" each show their own
                            // message, and any other code is only logged.
                            switch (baseResponse.code) {
                                case "0":
                                    idpAppManager.remove(bean);
                                    adapter.removeItem(position);
                                    ToastUtils.show(MelteRaApplication.getAppContext(),R.string.delete_idp_app_success);
                                    // Checks idpApps after removeItem; the empty view with
                                    // pull-to-refresh replaces the list only when that list has no
                                    // entries left.
                                    if (idpApps.size() <= 0)
                                        showList(false);
                                    break;
                                case "456":
                                    ToastUtils.show(MelteRaApplication.getAppContext(),R.string.not_find_user_info);
                                    break;
                                case "451":
                                    ToastUtils.show(MelteRaApplication.getAppContext(),R.string.not_find_idp_app);
                                    break;
                                default:
                                    LogUtils.logInfo("IDPAppAuthenticationFragment","baseResponse.errorNumber-->"+baseResponse.code);
                                    break;
                            }
                        }
                    });
                } else {
                    // Any other status resets the counter and shows the network error.
                    retryCounts[0] = 0;
                    if (getActivity() == null || getActivity().isFinishing())
                        return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            ToastUtils.show(MelteRaApplication.getAppContext(),R.string.net_word_error_info);
                        }
                    });
                }
            }
        });
    }

    public void reloadIdpApps() {
        // Public entry point that reloads from the store alone, without any request.
        loadIdpApps();
    }

    /**
     * progress shows the spinner. It also gates the failure callbacks: when it is false, an error
     * updates no UI. A successful sync is always written to the store, through the application
     * context when the fragment has no activity.
     */
    private void fetchIdpApps(final boolean progress) {
        // The spinner appears only when progress is true, yet the device-id failure below hides
        // loading in either case.
        if (progress) {
            showLoading();
        }
        String baseUrl = ApiConfig.getSyncIdpAppsUrl();
        OkHttpClient newHttpClient;
        // The same client choice as in deleteIdpApp, except that the SSL factory is built with the
        // application context, so it does not need an activity.
        if (AppInfoUtil.needsInterceptors(MelteRaApplication.getAppContext())) {
            OkHttpClient.Builder httpbuilder = new OkHttpClient.Builder();
            AuthInterceptor tls = new AuthInterceptor();
            httpbuilder.sslSocketFactory(tls.createSslSocketFactory(MelteRaApplication.getAppContext()));
            httpbuilder.addInterceptor(new MelteRaApplication.HeaderInterceptor());
            newHttpClient = httpbuilder.build();
        } else {
            newHttpClient = new OkHttpClient();
        }
        // Read before the device-id check on every call, so a retry picks up a refreshed token.
        String accessToken = AccessTokenDto.getAccessTokenDto(MelteRaApplication.getAppContext()).accessToken;
        if (TextUtils.isEmpty(DeviceIdUtils.getDeviceId())) {
            JPushInterface.resumePush(MelteRaApplication.getAppContext());
            ToastUtils.show(MelteRaApplication.getAppContext(), R.string.no_deviceId);
            hideLoading();
            if (progress)
                swrNoIdpApps.setRefreshing(false);
            return;
        }
        // The device id is a path segment and the token travels in the query string, unlike the
        // bearer header of the delete. For a device id abc, the URL is the base URL followed by
        // abc?access_token= and the token.
        String fullUrl = baseUrl + DeviceIdUtils.getDeviceId() + "?access_token=" + accessToken;
        // Overwrites any earlier call, so onDestroy can cancel only the most recent sync.
        requestCall = newHttpClient
                .newCall(new Request.Builder()
                        .url(fullUrl)
                        .build()
                );
        requestCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed sync without progress changes nothing on screen.
                if (progress && getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            swrNoIdpApps.setRefreshing(false);
                            ProgressDialogUtils.dismiss();
                            ToastUtils.show(MelteRaApplication.getAppContext(), R.string.net_word_error_info);
                        }
                    });
                }
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.code() == 401) {
                    // Same retry rule as the delete, counted on retryCounts[1]. The first 401
                    // refreshes the token and calls fetchIdpApps again with the same progress
                    // flag. The second resets the counter and, only when progress is true, stops
                    // the spinner without a message.
                    retryCounts[1]++;
                    TokenRefresher.getInstance().refreshAccessToken(MelteRaApplication.getAppContext(), new TokenRefresher.RefreshCallback() {
                        @Override
                        public void onSuccess() {
                            if (retryCounts[1] < 2) {
                                fetchIdpApps(progress);
                                return;
                            }
                            retryCounts[1] = 0;
                            if (progress) {
                                if (getActivity() != null && !getActivity().isFinishing())
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideLoading();
                                            swrNoIdpApps.setRefreshing(false);
                                        }
                                    });
                            }
                        }
                    });
                } else if (response.code() == 200) {
                    retryCounts[1] = 0;
                    final String result = response.body().string();
                    LogUtils.logInfo("IDPAppAuthenticationFragment","result===" + result);
                    // The response is closed once its body has been read; only result is used
                    // afterwards.
                    response.close();
                    // Three cases: a live activity updates the screen, no activity stores the list
                    // without any UI, and a finishing activity drops the result.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                swrNoIdpApps.setRefreshing(false);
                                // A body that does not parse shows the result-error toast and
                                // leaves the store unchanged.
                                BackupIdpAppList backupIdpAppList = JsonParser.fromJson(result, BackupIdpAppList.class);
                                if (backupIdpAppList == null) {
                                    Toast.makeText(getActivity(), R.string.result_error, Toast.LENGTH_SHORT).show();
                                } else {
                                    // The store is fetched here when createContentView has not yet
                                    // set it on this instance.
                                    if (idpAppManager == null)
                                        idpAppManager = IdpAppManager.getInstance(getActivity());
                                    if (backupIdpAppList != null && backupIdpAppList.getOtpUserList() != null) {
                                        // Only a non-zero return of syncIdpApps reloads the list,
                                        // which also starts a new timer when the list has entries.
                                        if (idpAppManager.syncIdpApps(backupIdpAppList.getOtpUserList(), DeviceIdUtils.getDeviceId()) != 0)
                                            loadIdpApps();
                                    }
                                }
                            }
                        });
                    } else if (getActivity() == null) {
                        // No activity (the login-time sync): the list is stored all the same.
                        BackupIdpAppList backupIdpAppList = JsonParser.fromJson(result, BackupIdpAppList.class);
                        if (backupIdpAppList != null && backupIdpAppList.getOtpUserList() != null)
                            IdpAppManager.getInstance(MelteRaApplication.getAppContext()).syncIdpApps(backupIdpAppList.getOtpUserList(), DeviceIdUtils.getDeviceId());
                    }
                } else {
                    // Any other status resets the counter and, for a sync with progress, shows the
                    // network error.
                    retryCounts[1] = 0;
                    if (progress && getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                swrNoIdpApps.setRefreshing(false);
                                ProgressDialogUtils.dismiss();
                                ToastUtils.show(MelteRaApplication.getAppContext(), R.string.net_word_error_info);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * 不显示进度，同步身份应用的列表
     */
    public void refreshIdpApps() {
        // Syncs without a spinner. The result is still written to the store (see fetchIdpApps),
        // also on an unattached instance.
        fetchIdpApps(false);
    }

    /**
     * 实时更新每个显示的验证码下的进度条
     */
    private void updateProgress(double val) {
        // Integer arithmetic, with the multiplication done before the division. val 100.0 gives
        // (500 - 100) * 1500 / 500 = 1200, val 0 gives 1500, and val at or above 500 gives 0 or
        // less. The cast first drops the fraction of val, so 100.9 also gives 1200.
        int toProgress = (500 - (int) val) * 1500 / 500;
        updateItemProgress(toProgress);
    }

    /**
     * 根据定时器回调的值更新进度条
     */
    private void updateCountdown(long val) {
        // Dividing by 60.0 keeps the fraction until updateProgress truncates it. A tick of 6000
        // becomes 100.0 and a progress of 1200; 6059 becomes about 100.98, which is also 1200.
        updateProgress(val / 60.0);
    }

    /**
     * 开启定时器来刷新验证码下的进度条
     */
    public void startOtpTimer() {
        // Stopping first keeps a single timer running when loadIdpApps runs again, as it does on
        // each resume.
        stopOtpTimer();
        countdownTimer = new CountdownTimer(otpCodeGenerator, totpClock, 0L, refreshPeriod);
        countdownTimer.setTickListener(new CountdownTimer.TickListener() {
            @Override
            public void onTick(long seconds) {
                // Each tick turns its seconds value into one progress value for all rows; onFinish
                // does nothing.
                updateCountdown(seconds);
            }

            @Override
            public void onFinish() {

            }
        });
        countdownTimer.start();
    }

    /**
     * @Description:关闭定时器
     */
    public void stopOtpTimer() {
        if (countdownTimer != null) {
            countdownTimer.stop();
            // Clearing the field makes repeated stop calls harmless and lets the null check above
            // skip a timer that is already gone.
            countdownTimer = null;
        }
    }

    /**
     * @Description: 更新每个展示的验证码下的进度条
     */
    private void updateItemProgress(int progress) {
        // With no adapter, or an empty one, there are no rows to update.
        int count = adapter == null ? 0 : adapter.getItemCount();
        if (count != 0) {
            // Every row gets the same progress value and is notified on its own, so each row is
            // rebound on every tick.
            for (int i = 0; i < rclIdpApps.getAdapter().getItemCount(); i++) {
                if (idpApps != null && idpApps.size() > 0) {
                    idpApps.get(i).setProgress(progress);
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh syncs with the spinner and also reloads the stored list straight away.
        fetchIdpApps(true);
        reloadIdpApps();
    }

    @Override
    public void onStop() {
        // The timer is stopped before the fragment stops. Only loadIdpApps starts it again, on the
        // next resume, and only when the list has entries.
        stopOtpTimer();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels only the last sync call stored in requestCall; delete calls are not kept.
        if (requestCall != null) {
            requestCall.cancel();
        }
        // Cleared only when it still refers to this fragment, so a newer fragment's reference is
        // kept.
        if (instance == this)
            instance = null;
    }
}
