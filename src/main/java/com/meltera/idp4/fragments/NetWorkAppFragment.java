/*
 * Shows the user's network apps in a list whose rows carry a countdown progress value, backed by
 * the IdpAppManager cache. Each resume calls loadApps, which shows cached apps or, when the cache
 * is empty, fetches them from the server, saves them and calls loadApps again; pull-to-refresh
 * always fetches. Deleting an app goes through a confirm dialog, a server call, and removal from
 * both cache and adapter. On a 401, both network calls refresh the token and retry, counting
 * attempts in the shared static retryCounts. Showing the list starts a CountdownTimer whose ticks
 * set the same progress on every row, and onStop stops it.
 */
package com.meltera.idp4.fragments;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import butterknife.OnClick;

import com.google.gson.Gson;
import com.meltera.idp4.R;
import com.meltera.idp4.activity.otp.AboutOtpActivity;
import com.meltera.idp4.adapter.NetWorkAppsAdapter;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.domain.AccessTokenDto;
import com.meltera.idp4.domain.NetwordOtpBean;
import com.meltera.idp4.domain.NetworkAppBean;
import com.meltera.idp4.net.response.BaseResponse;
import com.meltera.idp4.otputils.OtpProvider;
import com.meltera.idp4.otputils.TotpClock;

import java.io.IOException;
import java.util.List;

import unnamed.AppInfoUtil;
import unnamed.ApiConfig;
import unnamed.AppUtils;
import unnamed.AuthDialogs;
import unnamed.CloseEvent;
import unnamed.ConfirmDialog;
import unnamed.CountdownTimer;
import unnamed.IdpAppManager;
import unnamed.JsonParser;
import unnamed.OtpCodeGenerator;
import unnamed.ProgressDialogUtils;
import unnamed.AuthInterceptor;
import unnamed.ToastUtils;
import unnamed.TokenRefresher;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Serves both as the pull-to-refresh listener for swrNoIdpApps and as the row action listener
 * handed to each NetWorkAppsAdapter it creates.
 */
public class NetWorkAppFragment extends BaseAppFragment implements SwipeRefreshLayout.OnRefreshListener, NetWorkAppsAdapter.OnItemActionListener {

    @Bind(R.id.rcl_idp_apps)
    RecyclerView rclIdpApps;
    @Bind(R.id.ll_idp_apps_is_null)
    LinearLayout llIdpAppsIsNull;

    @Bind(R.id.tv_about_this_ll_null)
    TextView tvAboutLl;
    @Bind(R.id.tv_about_this_scl)
    TextView tvAboutScl;
    @Bind(R.id.scl_idp_apps)
    ScrollView scl_idp_apps;
    private AlertDialog alertDialog;

    // Pull-down refresh component
    @Bind(R.id.idp_app_no_apps_swr)
    SwipeRefreshLayout swrNoIdpApps;
    private ConfirmDialog deleteDialog;

    /**
     * Rebuilt on every showApps call; the delete success path and the progress ticks act on
     * whichever adapter is current.
     */
    private NetWorkAppsAdapter adapter;
    /**
     * Holds the list last read from the cache; loadApps empties it before asking the cache again.
     */
    private List<NetworkAppBean> networkApps;
    private IdpAppManager appCache;


    /**
     * Index 0 counts 401 responses for the app list and index 1 for deletes. Being static, the
     * counts outlive any one fragment instance; each is set back to 0 when its retry chain ends.
     */
    private static final int[] retryCounts = {0, 0};

    private OtpProvider otpProvider;
    private TotpClock totpClock;
    private OtpCodeGenerator otpCalculator;
    /**
     * Passed as the last argument of every CountdownTimer this fragment creates.
     */
    private long progressPeriod = 100;
    private CountdownTimer progressTimer;
    /**
     * Holds only the latest list request; deleteApp uses its own local call of the same name.
     */
    private Call httpCall;
    /**
     * Written on the OkHttp worker thread just before posting to the UI thread, where the posted
     * Runnable reads it.
     */
    private NetwordOtpBean otpResponse;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_authentication_idp_app, container, false);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); //force the status bar to be shown
        setHasOptionsMenu(true); //show menu
        ButterKnife.bind(this, view);//bind
        // Guarded because createContentView can run again for a new view while the fragment is
        // still registered, and EventBus throws on a second register of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The clock and code generator come from the same OtpProvider that is later handed to each
        // adapter, so timer and rows share one source.
        appCache = IdpAppManager.getInstance(getActivity());
        otpProvider = new OtpProvider(getActivity());
        totpClock = otpProvider.getTotpClock();
        otpCalculator = otpProvider.getOtpCodeGenerator();
        initViews();
        return view;
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Underlining marks both about texts as links; setFlags replaces every paint flag, so
        // anti-aliasing has to be set again right after.
        tvAboutLl.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvAboutLl.getPaint().setAntiAlias(true);

        tvAboutScl.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvAboutScl.getPaint().setAntiAlias(true);
    }

    /**
     * Load apps
     */
    private void loadApps() {
        // The old list object is emptied before the field is pointed at whatever the cache returns
        // now.
        if (networkApps != null) {
            networkApps.clear();
        }
        networkApps = appCache.getApps();
        // Only a null or empty cache goes to the server; after a successful fetch with apps, the
        // list is saved and loadApps runs again, so the next pass can take the show branch.
        if (networkApps != null && networkApps.size() > 0) {
            showApps(networkApps);
        } else {
            fetchApps();
        }
    }

    /**
     * Display apps
     *
     * @param apps data
     */
    private void showApps(List<NetworkAppBean> apps) {
        llIdpAppsIsNull.setVisibility(View.GONE);
        scl_idp_apps.setVisibility(View.VISIBLE);

        rclIdpApps.setVisibility(View.VISIBLE);
        tvAboutScl.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvAboutScl.getPaint().setAntiAlias(true);
        // A new adapter is built on each call, holding the given list and the shared OtpProvider,
        // with this fragment as its row listener.
        adapter = new NetWorkAppsAdapter(getContext(), apps, this, otpProvider);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rclIdpApps.setLayoutManager(linearLayoutManager);
        rclIdpApps.setAdapter(adapter);
        // Each time the list is shown, a single fresh countdown starts driving the rows' progress.
        startProgressTimer();
    }

    /**
     * Fetch apps
     */
    private void fetchApps() {
        showLoading();
        String url = ApiConfig.getNetworkAppsUrl();
        OkHttpClient httpClient;
        // When AppInfoUtil asks for it, the client gets this app's SSL socket factory and header
        // interceptor; otherwise a default client is used. deleteApp makes the same choice.
        if (AppInfoUtil.needsInterceptors(MelteRaApplication.getAppContext())) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(new AuthInterceptor().createSslSocketFactory(getActivity()));
            builder.addInterceptor(new MelteRaApplication.HeaderInterceptor());
            httpClient = builder.build();
        } else {
            httpClient = new OkHttpClient();
        }
        // The token is read again on every call, so a retry after a token refresh sends the
        // current value as the access_token query parameter.
        url = url + "?access_token=" + AccessTokenDto.getAccessTokenDto(MelteRaApplication.getAppContext()).accessToken;
        Request request = new Request.Builder().url(url).build();
        httpCall = httpClient.newCall(request);
        // Callbacks run on an OkHttp worker thread, so each branch posts its view changes through
        // runOnUiThread and skips them when the fragment has no activity or the activity is
        // finishing.
        httpCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A 401 triggers a token refresh and then a retry. For example, the first 401
                // makes the count 1 and refetches; the second makes it 2 and shows the empty-state
                // error instead. That, like any other reply, sets the count back to 0.
                if (response.code() == 401) {
                    retryCounts[0]++;
                    TokenRefresher.getInstance().refreshAccessToken(MelteRaApplication.getAppContext(), new TokenRefresher.RefreshCallback() {
                        @Override
                        public void onSuccess() {
                            if (retryCounts[0] >= 2) {
                                retryCounts[0] = 0;
                                if (getActivity() == null || getActivity().isFinishing()) {
                                    return;
                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoading();
                                        swrNoIdpApps.setRefreshing(false); // Disable the refresh animation
                                        ToastUtils.show(MelteRaApplication.getAppContext(), R.string.net_word_error_info);
                                        llIdpAppsIsNull.setVisibility(View.VISIBLE);
                                        swrNoIdpApps.setEnabled(true);
                                        scl_idp_apps.setVisibility(View.GONE);
                                        tvAboutLl.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                                        tvAboutLl.getPaint().setAntiAlias(true);
                                    }
                                });
                            } else {
                                // Below two counted 401s, the whole request, client included, is
                                // rebuilt and sent again.
                                fetchApps();
                            }
                        }
                    });
                } else if (response.code() == 200) {
                    retryCounts[0] = 0;
                    // The body is read here on the worker thread; an OkHttp response body can be
                    // read to a string only once.
                    String myResponse = response.body().string();
                    otpResponse = JsonParser.fromJson(myResponse, NetwordOtpBean.class);
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            swrNoIdpApps.setRefreshing(false); // Disable the refresh animation
                            // A body that JsonParser cannot turn into a bean only shows a toast,
                            // and the views stay as they were.
                            if (otpResponse == null) {
                                Toast.makeText(getActivity(), R.string.result_error, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Only an errorNumber of 0 together with a non-empty list changes
                            // anything; any other result just ends the loading and refresh
                            // spinners.
                            if (otpResponse.getErrorNumber() == 0) {
                                List<NetworkAppBean> list = otpResponse.getNetworkApplications();
                                if (list != null && list.size() > 0) {
                                    // The cache is cleared before the new list is saved, and
                                    // loadApps then reads it back and shows it.
                                    appCache.clearApps();
                                    appCache.saveApps(list);
                                    loadApps();
                                }
                            }
                        }
                    });
                } else {
                    retryCounts[0] = 0;
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    // Any status other than 200 or 401 ends in the same empty-state error view as
                    // the second 401.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            swrNoIdpApps.setRefreshing(false); // Disable refresh animation
                            ToastUtils.show(MelteRaApplication.getAppContext(), R.string.net_word_error_info);
                            llIdpAppsIsNull.setVisibility(View.VISIBLE);
                            swrNoIdpApps.setEnabled(true);
                            scl_idp_apps.setVisibility(View.GONE);
                            tvAboutLl.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                            tvAboutLl.getPaint().setAntiAlias(true);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // A transport failure ends in the same empty state as an error status, and also
                // dismisses any ProgressDialogUtils dialog.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        ProgressDialogUtils.dismiss();
                        swrNoIdpApps.setRefreshing(false); // Disable refresh animation
                        ToastUtils.show(MelteRaApplication.getAppContext(), R.string.net_word_error_info);
                        llIdpAppsIsNull.setVisibility(View.VISIBLE);
                        swrNoIdpApps.setEnabled(true);
                        scl_idp_apps.setVisibility(View.GONE);
                        tvAboutLl.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                        tvAboutLl.getPaint().setAntiAlias(true);
                    }
                });
            }
        });
    }

    /**
     * Both about links land here, through this annotation and through the generated binder; the
     * value 2 is passed to AboutOtpActivity under the fragment_idp_auth extra.
     */
    @OnClick({R.id.tv_about_this_ll_null, R.id.tv_about_this_scl})
    public void AboutOtp() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), AboutOtpActivity.class);
        intent.putExtra("fragment_idp_auth", 2);
        startActivity(intent);
    }

    /**
     * position is the adapter row captured when the delete was requested, and any retry reuses it
     * unchanged.
     */
    private void deleteApp(final NetworkAppBean networkAppBean, final int position) {
        showLoading();
        String url = ApiConfig.getDeleteNetworkAppUrl();
        OkHttpClient httpClient;
        if (AppInfoUtil.needsInterceptors(MelteRaApplication.getAppContext())) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(new AuthInterceptor().createSslSocketFactory(getActivity()));
            builder.addInterceptor(new MelteRaApplication.HeaderInterceptor());
            httpClient = builder.build();
        } else {
            httpClient = new OkHttpClient();
        }

        String accesstoken = AccessTokenDto.getAccessTokenDto(MelteRaApplication.getAppContext()).accessToken;

        // The app's uuid is appended directly to the delete URL, ahead of the token query
        // parameter.
        url = url + networkAppBean.getUuid() + "?access_token=" + accesstoken;
        Request request = new Request.Builder().url(url).build();
        // A local call, so this request is never stored in the httpCall field.
        Call httpCall = httpClient.newCall(request);
        httpCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 401) {
                    retryCounts[1]++;
                    TokenRefresher.getInstance().refreshAccessToken(MelteRaApplication.getAppContext(), new TokenRefresher.RefreshCallback() {
                        @Override
                        public void onSuccess() {
                            // Retries the delete with the new token, as fetchApps does; the error
                            // toast appears once two delete 401s have been counted.
                            if (retryCounts[1] >= 2) {
                                retryCounts[1] = 0;
                                if (getActivity() == null || getActivity().isFinishing()) {
                                    return;
                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoading();
                                        ToastUtils.show(MelteRaApplication.getAppContext(), R.string.net_word_error_info);
                                    }
                                });
                            } else {
                                // Below two counted delete 401s, the delete is sent again with the
                                // same app and position.
                                deleteApp(networkAppBean, position);
                            }
                        }
                    });
                } else if (response.code() == 200) {
                    retryCounts[1] = 0;
                    String res = response.body().string();
                    // Parsed with a plain Gson instance rather than JsonParser, which the list
                    // response uses.
                    final BaseResponse baseResponse = new Gson().fromJson(res, BaseResponse.class);
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            // The code is compared as a string: 0 and 475 both remove the app from
                            // the cache and the adapter and differ only in the toast, while any
                            // other value keeps the app.
                            switch (baseResponse.code) {
                                case "0":
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.del_success);
                                    appCache.deleteApp(networkAppBean.getUuid());
                                    adapter.removeItem(position);
                                    // updateEmptyState checks the cache, not the adapter, to
                                    // decide whether to switch to the empty layout.
                                    updateEmptyState();
                                    break;
                                case "475":
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.network_app_no_exist);
                                    appCache.deleteApp(networkAppBean.getUuid());
                                    adapter.removeItem(position);
                                    updateEmptyState();
                                    break;
                                default:
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.del_fail);
                                    break;
                            }
                        }
                    });
                } else {
                    // Any other status ends the delete with a generic network error toast and
                    // keeps the row.
                    retryCounts[1] = 0;
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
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
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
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
     * Only ever switches to the empty layout; showing the list again is left to showApps.
     */
    private void updateEmptyState() {
        List<NetworkAppBean> list = appCache.getApps();
        if (list == null || list.size() == 0) {
            llIdpAppsIsNull.setVisibility(View.VISIBLE);
            swrNoIdpApps.setEnabled(true);
            scl_idp_apps.setVisibility(View.GONE);
            tvAboutLl.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            tvAboutLl.getPaint().setAntiAlias(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        tvAboutLl.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvAboutLl.getPaint().setAntiAlias(true);
        // The listener and colors are set on every resume, so a pull calls onRefresh.
        swrNoIdpApps.setOnRefreshListener(this);
        swrNoIdpApps.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Every resume reloads, from the cache if it has apps and otherwise from the server;
        // showing the list restarts the countdown that onStop ended.
        loadApps();
    }

    @Subscribe
    public void onEvent(CloseEvent e) {
        // Only a CloseEvent with value 1 reloads the list, and every other value is ignored.
        if (e.getValue() == 1) {
            loadApps();
        }
    }

    @Override
    public void onItemClick(NetworkAppBean app, int position) {
    }

    @Override
    public void onDeleteRequested(NetworkAppBean app, int position) {
        showDeleteConfirm(app, position);
    }

    /**
     * Display deletion confirmation dialog
     *
     * @param app app
     */

    protected void showDeleteConfirm(final NetworkAppBean app, final int position) {
        // Returns without a dialog when the activity is finishing.
        if (getActivity().isFinishing()) {
            return;
        }
        // A dialog already on screen blocks a second one, so repeated delete taps produce only one
        // dialog.
        if (deleteDialog != null && deleteDialog.isShowing()) {
            return;
        }


        // Confirming dismisses the dialog before deleteApp starts, while ignoring only dismisses
        // it.
        deleteDialog = new ConfirmDialog(getActivity(), getString(R.string.del_otp_title),
                getString(R.string.del_otp_content), getString(R.string.cancel),
                getString(R.string.confirm), new AuthDialogs.HintCallback() {
            @Override
            public void onConfirm() {
                if (deleteDialog != null) {
                    deleteDialog.dismiss();
                }
                deleteApp(app, position);
            }

            @Override
            public void onIgnore() {

                if (deleteDialog != null) {
                    deleteDialog.dismiss();
                }
            }
        });
    }

    /**
     * Start countdown timing
     */
    public void startProgressTimer() {
        // Stopping first keeps only one timer alive; each new one is built with the shared
        // generator and clock and reports ticks to updateProgressByTime.
        stopProgressTimer();
        progressTimer = new CountdownTimer(otpCalculator, totpClock, 0, progressPeriod);
        progressTimer.setTickListener(new CountdownTimer.TickListener() {
            @Override
            public void onTick(long time) {
                updateProgressByTime(time);
            }

            @Override
            public void onFinish() {
            }
        });
        progressTimer.start();
    }

    /**
     * Stop countdown timing
     */
    public void stopProgressTimer() {
        // Does nothing when no timer exists; nulling the field lets later calls tell that it has
        // ended.
        if (progressTimer != null) {
            progressTimer.stop();
            progressTimer = null;
        }
    }

    /**
     * Converts the time of a countdown tick and updates the progress
     */
    private void updateProgressByTime(final long time) {
        // The tick time is divided by 60.0 before the conversion below.
        updateProgressByMinutes(time / 60.0);
    }

    /**
     * Assign a progress setting to the application
     *
     * @param mins converted countdown time
     */
    private void updateProgressByMinutes(final double mins) {
        // The value is truncated toward zero, then the progress is computed in integer math,
        // multiplying first. Example: a tick time of 120 gives mins 2.0, elapsed 2, and (498 *
        // 1500) / 500 = 1494, while a time of 0 gives 1500.
        int elapsed = (int) mins;
        applyProgressToApps((500 - elapsed) * 1500 / 500);
    }

    /**
     * Assign a progress setting to the application
     *
     * @param progress progress
     */
    private void applyProgressToApps(final int progress) {
        // Ticks that arrive before the first showApps, or while the adapter has no apps, change
        // nothing.
        if (adapter == null) {
            return;
        }
        if (adapter.getAppCount() == 0) {
            return;
        }
        List<NetworkAppBean> list = adapter.getApps();
        // Every row gets the same progress value and is redrawn one at a time through refreshItem.
        for (int i = 0; i < adapter.getAppCount(); i++) {
            if (list != null && list.size() > 0) {
                list.get(i).setProgress(progress);
                adapter.refreshItem(i);
            }
        }
    }

    /**
     * disable event
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the guarded register in createContentView, so events stop reaching a
        // destroyed fragment.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }


    @Override
    public void onRefresh() {
        // A pull always goes to the server, even when the cache has apps.
        fetchApps();
    }

    @Override
    public void onStop() {
        // The ticks stop while the fragment is not visible; onResume's loadApps starts them again
        // once the list is shown.
        stopProgressTimer();
        super.onStop();
    }
}
