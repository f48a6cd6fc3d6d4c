/*
 * Loads the notice list once each time the screen is created and shows it in two-line rows.
 * onCreate builds the adapter over the notices list, posts the event and starts the Volley
 * request. Both Volley callbacks end in onResponse, which replaces the list contents and updates
 * the empty text.
 */
package com.meltera.idp4.activity.main;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meltera.idp4.R;
import com.meltera.idp4.activity.base.BaseActivity;
import com.meltera.idp4.domain.IDPnotice;
import com.meltera.idp4.net.response.NoticListResponse;
import com.meltera.idp4.view.MyNormalActionBar;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import unnamed.ApiConfig;
import unnamed.CloseEvent;
import unnamed.JsonGetRequest;
import unnamed.RequestQueueProvider;
import unnamed.ToastUtils;

/**
 * The company's notices from ApiConfig.noticeListUrl() (NoticListResponse, code "0"), newest as the
 * server orders them. Opening the list posts CloseEvent(7), which puts the drawer's notice icon
 * back to "nothing new".
 */
public class NoticeListActivity extends BaseActivity implements Response.Listener<NoticListResponse>, Response.ErrorListener {

    /**
     * This is the adapter's backing list; it is refilled in place, so the adapter always sees the
     * same list object.
     */
    private final List<IDPnotice> notices = new ArrayList<>();
    private ArrayAdapter<IDPnotice> adapter;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_list);
        ((MyNormalActionBar) findViewById(R.id.my_top_bar)).setBackTitle(this, getString(R.string.notice_title));
        emptyView = (TextView) findViewById(R.id.tv_notice_empty);
        adapter = new ArrayAdapter<IDPnotice>(this, android.R.layout.simple_list_item_2, android.R.id.text1, notices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView fills text1 with the item's toString; both text lines are
                // overwritten below.
                View view = super.getView(position, convertView, parent);
                IDPnotice notice = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(notice.getTitle());
                // For example, content "Hello" with a creation time shows Hello, a line break,
                // then the time; with no time only Hello shows, and a null content becomes empty.
                String time = notice.getCreateTime() == null ? "" : "\n" + notice.getCreateTime();
                ((TextView) view.findViewById(android.R.id.text2)).setText((notice.getContent() == null ? "" : notice.getContent()) + time);
                return view;
            }
        };
        ((ListView) findViewById(R.id.lv_notices)).setAdapter(adapter);
        // Posted before the request, so the icon resets even when loading fails.
        EventBus.getDefault().post(new CloseEvent(7));
        loadNotices();
    }

    private void loadNotices() {
        RequestQueueProvider.getRequestQueue(getApplicationContext())
                .add(new JsonGetRequest<>(ApiConfig.noticeListUrl(), NoticListResponse.class, ApiConfig.bearerAuthHeader(), this, this));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed request is passed on as null, so errors and bad codes take one path.
        onResponse(null);
    }

    // The list, or null when the request failed; Volley answers on the main thread.
    @Override
    public void onResponse(NoticListResponse result) {
        // A reply that arrives after the screen started closing is ignored.
        if (isFinishing()) {
            return;
        }
        // On failure or a code other than "0", the shown list stays as it was; a null
        // announcements list also leaves it unchanged.
        if (result == null || !"0".equals(result.code)) {
            ToastUtils.show(NoticeListActivity.this, R.string.net_word_error_info);
        } else if (result.announcements != null) {
            notices.clear();
            notices.addAll(result.announcements);
            adapter.notifyDataSetChanged();
        }
        // Reached after every outcome, so a failed first load still shows the empty text.
        emptyView.setVisibility(notices.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
