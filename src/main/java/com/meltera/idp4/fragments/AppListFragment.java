/*
 * Fetches the app list on a background OkHttp call and parses it with JsonParser. showResult then
 * swaps the result into the adapter's backing list on the UI thread. The adapter reads apps
 * directly, so apps changes only on the main thread and is followed by notifyDataSetChanged.
 * EventBus registration spans onCreate to onDestroy, so a layout-switch event can arrive while no
 * view exists. A 401 starts one token refresh and one retry with retryOn401 false.
 */
package com.meltera.idp4.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltera.idp4.R;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.domain.AccessTokenDto;
import com.meltera.idp4.domain.IDPApp;
import com.meltera.idp4.net.response.AppsListResponse;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import unnamed.ApiConfig;
import unnamed.CloseEvent;
import unnamed.JsonParser;
import unnamed.ToastUtils;
import unnamed.TokenRefresher;
import unnamed.ViewStatePrefs;

/**
 * Home page 0: the company's apps as a grid or a list (ViewStatePrefs, switched by the menu's
 * CloseEvent(9)); a tap opens the app's address. The list is fetched again on every resume.
 */
public class AppListFragment extends BaseAppFragment {

    /**
     * Null until createContentView runs; applyViewState returns early while it is null.
     */
    private RecyclerView appList;
    private TextView emptyText;
    /**
     * The adapter's backing list, refilled in place with clear and addAll so the adapter keeps
     * reading the same list.
     */
    private final List<IDPApp> apps = new ArrayList<>();
    private final AppAdapter adapter = new AppAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events are heard for the fragment's
        // whole life, not only while its view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_list, container, false);
        appList = (RecyclerView) view.findViewById(R.id.rcl_company_apps);
        emptyText = (TextView) view.findViewById(R.id.tv_company_apps_empty);
        appList.setAdapter(adapter);
        // Applies the stored layout to each newly created RecyclerView, so a view rebuilt after a
        // switch shows the saved choice.
        applyViewState();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing true allows one refresh-and-retry if the token has expired.
        loadApps(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The menu's grid/list item: posted on the main thread, and the menu reads the new state right
     * after posting, so it is switched synchronously here.
     */
    @Subscribe
    public void onEvent(CloseEvent event) {
        if (event.getValue() == 9) {
            // A stored 4 becomes 1 and any other value becomes 4. For example, a stored 1 (grid)
            // becomes 4 (list), and an unset or unknown value also becomes 4.
            int state = ViewStatePrefs.getViewState(MelteRaApplication.getAppContext()) == 4 ? 1 : 4;
            ViewStatePrefs.setViewState(MelteRaApplication.getAppContext(), state);
            applyViewState();
        }
    }

    // 1 = grid of three columns, 4 = list.
    private void applyViewState() {
        if (appList == null) {
            return;
        }
        if (ViewStatePrefs.getViewState(MelteRaApplication.getAppContext()) == 4) {
            appList.setLayoutManager(new LinearLayoutManager(getActivity()));
        } else {
            appList.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        }
    }

    /**
     * GETs the app list with the bearer token; an expired token (401) is refreshed and the list
     * asked once more.
     */
    private void loadApps(final boolean retryOn401) {
        // The token is read anew on each call, so the retry after a refresh builds its header from
        // whatever token is stored by then.
        Request request = new Request.Builder().url(ApiConfig.appListUrl())
                .header("Authorization", "bearer " + AccessTokenDto.getAccessTokenDto(MelteRaApplication.getAppContext()).accessToken)
                .build();
        // A new client per call. OkHttp runs these callbacks off the main thread, which is why
        // every result goes through showResult.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A null list makes showResult toast the network error and leave the current list
                // on screen.
                showResult(null, R.string.net_word_error_info);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read once up front, because an OkHttp body's string() can be taken only once.
                String body = response.body() == null ? null : response.body().string();
                // Only the first attempt refreshes. The retry passes false, so a second 401 falls
                // through to the error toast instead of looping.
                if (response.code() == 401 && retryOn401) {
                    TokenRefresher.getInstance().refreshAccessToken(MelteRaApplication.getAppContext(), new TokenRefresher.RefreshCallback() {
                        @Override
                        public void onSuccess() {
                            loadApps(false);
                        }
                    });
                    // This attempt shows nothing; the retry started after a successful refresh
                    // reports the outcome.
                    return;
                }
                AppsListResponse result = body == null ? null : JsonParser.fromJson(body, AppsListResponse.class);
                // Success needs HTTP 200 and a parsed reply whose code is the string "0". A 200
                // with code "1", or a body that does not parse, shows result_error.
                if (response.code() == 200 && result != null && "0".equals(result.code)) {
                    showResult(result.applicationList, 0);
                } else {
                    showResult(null, R.string.result_error);
                }
            }
        });
    }

    // On the main thread: a list replaces the shown one; without one the error is toasted.
    private void showResult(final List<IDPApp> list, final int errorRes) {
        // The fragment may be detached by the time the call returns; the result is then dropped.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On failure the previously shown apps stay in place and only the toast appears.
                if (list == null) {
                    ToastUtils.show(MelteRaApplication.getAppContext(), errorRes);
                    return;
                }
                apps.clear();
                apps.addAll(list);
                adapter.notifyDataSetChanged();
                if (emptyText != null) {
                    // The empty text shows only after a successful fetch that returned no apps.
                    emptyText.setVisibility(apps.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    private void openApp(IDPApp app) {
        // An app with no address does nothing when tapped.
        if (!TextUtils.isEmpty(app.getApplicationUrl())) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getApplicationUrl())));
        }
    }

    // One text cell per app: its name.
    private class AppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView cell = new TextView(parent.getContext());
            cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(16, 48, 16, 48);
            cell.setTextSize(16);
            // The anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each bind sets a fresh listener that captures the app at this position, so a
            // recycled cell opens its current app.
            final IDPApp app = apps.get(position);
            ((TextView) holder.itemView).setText(app.getApplicationName());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openApp(app);
                }
            });
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }
    }
}
