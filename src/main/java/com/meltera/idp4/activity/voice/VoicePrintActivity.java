/*
 * Acts as a lock screen that the user gets past with the account password or by resetting it. A
 * static instance field lets other code finish it, check whether it is showing, or bring it back
 * to the front. Tapping "use password" opens AuthDialogs; submitAuthentication encrypts the
 * password and posts it with the stored bearer token; the answer is handled on the UI thread, and
 * code "0" leads to goToLogin and finish. When opened by the certificate login (from_type 1), the
 * password option is hidden and Back closes the screen as usual.
 */
package com.meltera.idp4.activity.voice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.google.gson.Gson;
import com.meltera.idp4.R;
import com.meltera.idp4.activity.base.BaseSecurityActivity;
import com.meltera.idp4.activity.forgetpassword.VerifyAccountActivity;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.domain.AccessTokenDto;
import com.meltera.idp4.domain.AuthenticateBean;
import com.meltera.idp4.net.response.BaseResponse;
import com.meltera.idp4.utils.JzytJin;
import com.meltera.idp4.view.MyNormalActionBar;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import unnamed.ApiConfig;
import unnamed.AuthDialogs;
import unnamed.CipherUtils;
import unnamed.JsonParser;
import unnamed.ToastUtils;

/**
 * The voiceprint lock (lock type 4) for the voice user "jz" + encoded user id (extra
 * "voice_user_id"). No voiceprint engine is part of the app, so the voice itself is not checked:
 * on the lock screen the user passes with the account password (ApiConfig.verifyPasswordUrl(),
 * code "0"), or resets the password through VerifyAccountActivity ("fromActivity"
 * "VoicePrintActivity"), which also resets the lock. Opened by the certificate login (from_type 1)
 * nobody is signed in yet, so only the reset is offered there.
 */
public class VoicePrintActivity extends BaseSecurityActivity implements View.OnClickListener {

    // 1: opened by the certificate login, not as the lock screen.
    private int fromType;
    /**
     * Kept so that the dialog callbacks, which run after showAuthenticateDialog has returned, can
     * dismiss it.
     */
    private AlertDialog passwordDialog;

    // The live screen: set in onCreate, cleared in onDestroy; the lock helpers below act on it.
    private static VoicePrintActivity instance;

    /**
     * onCreate reads both extras; any from_type other than 1 means lock-screen behaviour.
     */
    public static void start(Activity activity, String voiceUserId, int fromType) {
        Intent intent = new Intent(activity, VoicePrintActivity.class);
        intent.putExtra("voice_user_id", voiceUserId);
        intent.putExtra("from_type", fromType);
        activity.startActivity(intent);
    }

    /**
     * Opens as the lock screen (from_type 0).
     */
    public static void start(Activity activity, String voiceUserId) {
        start(activity, voiceUserId, 0);
    }

    /**
     * Does nothing when no screen is live.
     */
    public static void finishInstance() {
        if (instance != null) {
            instance.finish();
        }
    }

    /**
     * True from onCreate until onDestroy of the latest screen.
     */
    public static boolean isShowing() {
        return instance != null;
    }

    /**
     * REORDER_TO_FRONT brings the existing screen forward instead of creating a second one;
     * starting from the instance's own context keeps it in the same task.
     */
    public static void bringToFront() {
        if (instance != null) {
            instance.startActivity(new Intent(instance, VoicePrintActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field always points at the newest screen; onDestroy clears it only if it still
        // points here.
        instance = this;
        setContentView(R.layout.activity_voice_print);
        fromType = getIntent().getIntExtra("from_type", 0);
        MyNormalActionBar topBar = (MyNormalActionBar) findViewById(R.id.my_top_bar);
        topBar.setCenterStr(getString(R.string.voice_title));
        topBar.setLeftResView(false);
        View usePassword = findViewById(R.id.tv_voice_use_password);
        usePassword.setOnClickListener(this);
        // Password login needs a signed-in user, so it is hidden for from_type 1.
        usePassword.setVisibility(fromType == 1 ? View.GONE : View.VISIBLE);
        findViewById(R.id.tv_voice_forget).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_voice_use_password) {
            passwordDialog = AuthDialogs.getInstance().showAuthenticateDialog(this, new AuthDialogs.AuthenticateCallback() {
                @Override
                public void onSubmitPassword(String password) {
                    // The dialog is closed before the request goes out.
                    passwordDialog.dismiss();
                    submitAuthentication(password);
                }

                @Override
                public void onForgetPassword() {
                    passwordDialog.dismiss();
                    forgetPassword();
                }

                @Override
                public void onCancel() {
                }
            });
        } else if (v.getId() == R.id.tv_voice_forget) {
            forgetPassword();
        }
    }

    private void forgetPassword() {
        Intent intent = new Intent(this, VerifyAccountActivity.class);
        intent.putExtra("fromActivity", "VoicePrintActivity");
        startActivity(intent);
    }

    @Override
    public void submitAuthentication(String password) {
        // The password leaves the device only encrypted with the key from JzytJin, wrapped in
        // AuthenticateBean as JSON.
        String encrypted = CipherUtils.encrypt(password, new JzytJin().keyFromJNI());
        // The stored token of the signed-in user authorizes the check.
        String accessToken = AccessTokenDto.getAccessTokenDto(MelteRaApplication.getAppContext()).accessToken;
        Request request = new Request.Builder().url(ApiConfig.verifyPasswordUrl())
                .header("Authorization", "bearer " + accessToken)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(new AuthenticateBean(encrypted))))
                .build();
        // The callbacks below run on OkHttp's background thread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.show(VoicePrintActivity.this, R.string.net_word_error_info);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, off the UI thread. Any status other than 200 becomes null
                // and is shown like a network error.
                final BaseResponse result = response.code() == 200 ? JsonParser.fromJson(response.body().string(), BaseResponse.class) : null;
                // The outcome is handled on the UI thread because it touches views and starts
                // activities.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            ToastUtils.show(VoicePrintActivity.this, R.string.net_word_error_info);
                        } else if ("0".equals(result.code)) {
                            // goToLogin comes from BaseSecurityActivity; the lock screen then
                            // closes itself.
                            goToLogin(VoicePrintActivity.this);
                            finish();
                        } else {
                            // Every code other than "0" is reported as a wrong password.
                            ToastUtils.show(VoicePrintActivity.this, R.string.password_error);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (fromType == 1) {
            super.onBackPressed();
        } else {
            // The lock screen is never closed by Back: the app goes to the background instead.
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer screen may already have replaced the field, so it is cleared only when it still
        // points here.
        if (instance == this) {
            instance = null;
        }
    }
}
