/*
 * Sends the scanned Wi-Fi login request when the user confirms it. onClick routes confirm to
 * submit and routes cancel or back to finish. submit shows a progress dialog and posts the QR data
 * with device id, platform and bearer token. Both OkHttp callbacks funnel into done, which always
 * dismisses the dialog on the UI thread, then either records the login and opens
 * WiFiConnectActivity or shows an error toast.
 */
package com.meltera.idp4.activity.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.meltera.idp4.R;
import com.meltera.idp4.activity.base.BaseActivity;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.domain.AccessTokenDto;
import com.meltera.idp4.domain.ScanWifiLoginBean;
import com.meltera.idp4.net.response.WifLoginBaseResponse;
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
import unnamed.CertStatusStore;
import unnamed.DeviceIdUtils;
import unnamed.JsonParser;
import unnamed.ProgressDialogUtils;
import unnamed.ToastUtils;

/**
 * Confirms the Wi-Fi sign-in a scanned QR code asks for (extra "scanWifiLoginBean"): the code is
 * sent to ApiConfig.wifiLoginUrl(), whose WifLoginBaseResponse has errorNum 0 on success and the
 * reason in detail otherwise. Success records "WiFiLoginState" (the app then opens the Wi-Fi
 * screen on each start) and shows WiFiConnectActivity.
 */
public class ScanWiFiLoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null when the extra is missing; confirming then only shows a QR error.
     */
    private ScanWifiLoginBean bean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_wifi_login);
        bean = (ScanWifiLoginBean) getIntent().getSerializableExtra("scanWifiLoginBean");
        MyNormalActionBar topBar = (MyNormalActionBar) findViewById(R.id.my_top_bar);
        topBar.setCenterStr(getString(R.string.wifi_login_title));
        topBar.setLeftRes(R.drawable.ba_back);
        // The top bar shares this onClick, which matches the left-button ids.
        topBar.setOnClickListener(this);
        findViewById(R.id.btn_wifi_login_confirm).setOnClickListener(this);
        findViewById(R.id.btn_wifi_login_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_wifi_login_confirm) {
            if (bean == null) {
                ToastUtils.show(this, R.string.qr_error);
            } else {
                submit();
            }
        } else if (id == R.id.btn_wifi_login_cancel || id == R.id.btn_actionbar_left || id == R.id.ll_actionbar_left) {
            finish();
        }
    }

    private void submit() {
        // The QR's three fields plus this device's id and the fixed platform "ANDROID", sent as a
        // JSON object.
        Map<String, String> body = new HashMap<>();
        body.put("type", bean.getType());
        body.put("wifiApplicationUuid", bean.getWifiApplicationUuid());
        body.put("code", bean.getCode());
        body.put("deviceId", DeviceIdUtils.getDeviceId());
        body.put("platform", "ANDROID");
        // The stored token of the signed-in user authorizes the request.
        String accessToken = AccessTokenDto.getAccessTokenDto(MelteRaApplication.getAppContext()).accessToken;
        Request request = new Request.Builder().url(ApiConfig.wifiLoginUrl())
                .header("Authorization", "bearer " + accessToken)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(body)))
                .build();
        // The dialog is shown before enqueue; done dismisses it on every outcome.
        ProgressDialogUtils.show(this);
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure takes the same path as a non-200 answer.
                done(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the OkHttp thread; any status other than 200 passes null.
                done(response.code() == 200 ? JsonParser.fromJson(response.body().string(), WifLoginBaseResponse.class) : null);
            }
        });
    }

    private void done(final WifLoginBaseResponse result) {
        // Called from OkHttp's thread, so all UI work is posted to the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialogUtils.dismiss();
                if (result == null) {
                    ToastUtils.show(ScanWiFiLoginActivity.this, R.string.net_word_error_info);
                } else if (result.getErrorNum() == 0) {
                    // Stored before leaving, so the next app start opens the Wi-Fi screen.
                    CertStatusStore.putBoolean(ScanWiFiLoginActivity.this, "WiFiLoginState", true);
                    Intent intent = new Intent(ScanWiFiLoginActivity.this, WiFiConnectActivity.class);
                    // 1 makes WiFiConnectActivity show its success line.
                    intent.putExtra("print_success", 1);
                    startActivity(intent);
                    finish();
                } else {
                    // The server's detail is shown when present; otherwise the generic failure
                    // text is shown.
                    ToastUtils.show(ScanWiFiLoginActivity.this, TextUtils.isEmpty(result.getDetail())
                            ? getString(R.string.wifi_login_failed) : result.getDetail());
                }
            }
        });
    }
}
