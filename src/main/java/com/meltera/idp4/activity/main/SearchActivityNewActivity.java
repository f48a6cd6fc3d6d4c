/*
 * Fetches the whole app list once, keeps it in allApps and shows the filtered subset in matches.
 * Each edit of the search field and each successful reply runs filter. Text typed before the list
 * arrives is therefore applied when the list comes. A tap on a row opens that app's address with
 * an ACTION_VIEW intent.
 */
package com.meltera.idp4.activity.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meltera.idp4.R;
import com.meltera.idp4.activity.base.BaseActivity;
import com.meltera.idp4.domain.IDPApp;
import com.meltera.idp4.net.response.AppsListResponse;
import com.meltera.idp4.view.MyNormalActionBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.ApiConfig;
import unnamed.JsonGetRequest;
import unnamed.RequestQueueProvider;
import unnamed.ToastUtils;

/**
 * Searches the company's app list (ApiConfig.appListUrl(), as the home page's app grid shows it):
 * the apps whose name contains the typed text, ignoring case, are listed as the user types; a tap
 * opens the app's address.
 */
public class SearchActivityNewActivity extends BaseActivity implements Response.Listener<AppsListResponse>, Response.ErrorListener {

    /**
     * allApps holds the last good server list. matches is the adapter's backing list, which filter
     * refills in place.
     */
    private final List<IDPApp> allApps = new ArrayList<>();
    private final List<IDPApp> matches = new ArrayList<>();
    private ArrayAdapter<IDPApp> adapter;
    private EditText searchView;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_app);
        ((MyNormalActionBar) findViewById(R.id.my_top_bar)).setBackTitle(this, getString(R.string.search_app_title));
        emptyView = (TextView) findViewById(R.id.tv_search_empty);
        searchView = (EditText) findViewById(R.id.et_search_app);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit; before the list loads, allApps is empty, so nothing is
                // listed.
                filter();
            }
        });
        adapter = new ArrayAdapter<IDPApp>(this, android.R.layout.simple_list_item_1, matches) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The simple_list_item_1 row is a single TextView, so it is cast and its toString
                // text is replaced with the app name.
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getApplicationName());
                return view;
            }
        };
        ListView listView = (ListView) findViewById(R.id.lv_search_apps);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Because matches backs the adapter, the row position indexes it directly; an app
                // with a null or empty address does nothing when tapped.
                String url = matches.get(position).getApplicationUrl();
                if (!TextUtils.isEmpty(url)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        });
        loadApps();
    }

    private void loadApps() {
        RequestQueueProvider.getRequestQueue(getApplicationContext())
                .add(new JsonGetRequest<>(ApiConfig.appListUrl(), AppsListResponse.class, ApiConfig.bearerAuthHeader(), this, this));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed request becomes null, so it takes the same path as a bad reply.
        onResponse(null);
    }

    // The list, or null when the request failed; Volley answers on the main thread.
    @Override
    public void onResponse(AppsListResponse result) {
        // On failure both lists keep their earlier contents, and the empty text is left as it was.
        if (result == null || !"0".equals(result.code) || result.applicationList == null) {
            ToastUtils.show(SearchActivityNewActivity.this, R.string.net_word_error_info);
            return;
        }
        allApps.clear();
        allApps.addAll(result.applicationList);
        // The current query is applied to the new list at once.
        filter();
    }

    // An empty search lists every app.
    private void filter() {
        // Only the query is trimmed; both sides are lowercased with Locale.ROOT. Typing " Mail "
        // gives mail, which matches an app named WebMail. An empty query is contained in every
        // name.
        String query = searchView.getText().toString().trim().toLowerCase(Locale.ROOT);
        matches.clear();
        for (IDPApp app : allApps) {
            String name = app.getApplicationName();
            // A null name never matches, so such an app stays out of the list even for an empty
            // query.
            if (name != null && name.toLowerCase(Locale.ROOT).contains(query)) {
                matches.add(app);
            }
        }
        adapter.notifyDataSetChanged();
        // The empty text shows only when apps are loaded but none match, not before loading or
        // while no list has arrived.
        emptyView.setVisibility(matches.isEmpty() && !allApps.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
