package com.meltera.idp4.activity.main;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meltera.idp4.R;
import com.meltera.idp4.activity.base.BaseActivity;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.domain.AccessTokenDto;
import com.meltera.idp4.domain.IDPnotice;
import com.meltera.idp4.net.response.NoticListResponse;
import com.meltera.idp4.view.MyNormalActionBar;

import org.greenrobot.eventbus.EventBus;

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

/**
 * The company's notices from ApiConfig.noticeListUrl() (NoticListResponse, code "0"), newest as the
 * server orders them. Opening the list posts CloseEvent(7), which puts the drawer's notice icon
 * back to "nothing new".
 */
public class NoticeListActivity extends BaseActivity {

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
                View view = super.getView(position, convertView, parent);
                IDPnotice notice = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(notice.getTitle());
                String time = notice.getCreateTime() == null ? "" : "\n" + notice.getCreateTime();
                ((TextView) view.findViewById(android.R.id.text2)).setText((notice.getContent() == null ? "" : notice.getContent()) + time);
                return view;
            }
        };
        ((ListView) findViewById(R.id.lv_notices)).setAdapter(adapter);
        EventBus.getDefault().post(new CloseEvent(7));
        loadNotices();
    }

    private void loadNotices() {
        String accessToken = AccessTokenDto.getAccessTokenDto(MelteRaApplication.getAppContext()).accessToken;
        Request request = new Request.Builder().url(ApiConfig.noticeListUrl())
                .header("Authorization", "bearer " + accessToken).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                show(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                show(response.code() == 200 ? JsonParser.fromJson(response.body().string(), NoticListResponse.class) : null);
            }
        });
    }

    private void show(final NoticListResponse result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (result == null || !"0".equals(result.code)) {
                    ToastUtils.show(NoticeListActivity.this, R.string.net_word_error_info);
                } else if (result.announcements != null) {
                    notices.clear();
                    notices.addAll(result.announcements);
                    adapter.notifyDataSetChanged();
                }
                emptyView.setVisibility(notices.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }
}
