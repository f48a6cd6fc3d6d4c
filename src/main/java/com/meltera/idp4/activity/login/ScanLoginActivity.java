/*
 * Turns the user's choice into one authorized POST and closes the screen according to the outcome.
 * onCreate keeps the code and state from the intent. Both buttons and Back go through answer,
 * which sends the request without blocking. A refusal finishes at once and its reply is dropped,
 * while done brings a confirmed answer's result back to the main thread.
 */
package com.meltera.idp4.activity.login;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.meltera.idp4.R;
import com.meltera.idp4.activity.base.BaseActivity;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.domain.AccessTokenDto;
import com.meltera.idp4.net.response.BaseResponse;
import com.meltera.idp4.view.MyNormalActionBar;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import unnamed.ApiConfig;
import unnamed.DeviceIdUtils;
import unnamed.JsonParser;
import unnamed.ProgressDialogUtils;
import unnamed.ToastUtils;

/**
 * Second step of a web scan login: the server already knows the scanned code (qrScanConfirmUrl
 * answered "0"), and here the user allows or refuses the login of the named web client (extras
 * "code", "state", "webname"). Either answer goes to ApiConfig.scanLoginUrl(); "0" means the server
 * took it. Back counts as refusing.
 */
public class ScanLoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * code and state are sent back to the server unchanged with the answer; each is null when the
     * intent lacks that extra.
     */
    private String code;
    private String state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_login);
        code = getIntent().getStringExtra("code");
        state = getIntent().getStringExtra("state");
        // A missing web name is replaced by an empty string, since formatting null into the prompt
        // would show the text null.
        String webName = getIntent().getStringExtra("webname");
        MyNormalActionBar topBar = (MyNormalActionBar) findViewById(R.id.my_top_bar);
        topBar.setCenterStr(getString(R.string.scan_login));
        topBar.setLeftRes(R.drawable.ba_back);
        topBar.setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_scan_login_web)).setText(getString(R.string.scan_login_confirm_web, webName == null ? "" : webName));
        findViewById(R.id.btn_scan_login_confirm).setOnClickListener(this);
        findViewById(R.id.btn_scan_login_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Cancel and the two action-bar left ids all send the same refusal; any other view id does
        // nothing.
        int id = v.getId();
        if (id == R.id.btn_scan_login_confirm) {
            answer(true);
        } else if (id == R.id.btn_scan_login_cancel || id == R.id.btn_actionbar_left || id == R.id.ll_actionbar_left) {
            answer(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the refusal instead of calling super, and answer then finishes the screen.
        answer(false);
    }

    // Sends the user's answer; a refusal closes the screen whatever the server says.
    private void answer(final boolean confirm) {
        Map<String, Object> body = new HashMap<>();
        body.put("code", code);
        body.put("state", state);
        body.put("deviceId", DeviceIdUtils.getDeviceId());
        body.put("platform", "ANDROID");
        // Gson writes confirm as a JSON boolean, true or false, not as a string.
        body.put("confirm", confirm);
        String accessToken = AccessTokenDto.getAccessTokenDto(MelteRaApplication.getAppContext()).accessToken;
        Request request = new Request.Builder().url(ApiConfig.scanLoginUrl())
                .header("Authorization", "bearer " + accessToken)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(body)))
                .build();
        // Only a confirm waits for the server, so only a confirm shows the progress dialog, which
        // done dismisses.
        if (confirm) {
            ProgressDialogUtils.show(this);
        }
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                done(confirm, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any status other than 200 is handled like a network failure, because done
                // receives null.
                done(confirm, response.code() == 200 ? JsonParser.fromJson(response.body().string(), BaseResponse.class) : null);
            }
        });
        // A refusal closes the screen right after the request is queued, without waiting for the
        // reply.
        if (!confirm) {
            finish();
        }
    }

    private void done(final boolean confirm, final BaseResponse result) {
        // A refusal returns here, so the finished screen gets no toast or dialog call.
        if (!confirm) {
            return;
        }
        // OkHttp calls back on a worker thread, so the dialog and toasts run on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialogUtils.dismiss();
                // A null result leaves the screen open, so the user can tap Confirm again.
                if (result == null) {
                    ToastUtils.show(ScanLoginActivity.this, R.string.net_word_error_info);
                } else if ("0".equals(result.code)) {
                    ToastUtils.show(ScanLoginActivity.this, R.string.login_success);
                    finish();
                } else {
                    // Any code other than "0" shows the refresh_qrcode message and closes the
                    // screen.
                    ToastUtils.show(ScanLoginActivity.this, R.string.refresh_qrcode);
                    finish();
                }
            }
        });
    }
}
