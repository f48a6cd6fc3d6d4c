package com.meltera.idp4.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.meltera.idp4.R;
import com.meltera.idp4.activity.BindDeviceActivity;
import com.meltera.idp4.activity.login.AccountActivity;
import com.meltera.idp4.activity.login.SMSLoginActivity;
import com.meltera.idp4.activity.main.IDPMainActivity;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.domain.AccessTokenDto;
import com.meltera.idp4.fragments.LoginFragmentTwo;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import unnamed.AccountUtil;
import unnamed.ApiConfig;
import unnamed.AppInfoUtil;
import unnamed.AuthDialogs;
import unnamed.CertStatusStore;
import unnamed.DeviceIdUtils;
import unnamed.LogUtils;
import unnamed.LoginPrefs;
import unnamed.TelCodeDialog;
import unnamed.ToastUtils;

/**
 * Base of the unlock and verification screens (face, OCR, fingerprint; type codes 2001 register,
 * 2002 verify, 2003 screen lock, 2004 verify for a result). It records a passed check, offers the
 * SMS check of the SPG channel, and the exits: logout, home, or on into the app.
 */
public class BaseSecurityActivity extends BaseLoadNoRevealActivity {

    /**
     * Records a passed check: the lock flags IDPMainActivity raises on leaving are cleared (so the
     * app does not lock again at once) and the time is stored as "unlock_time".
     */
    public static void markAuthenticated() {
        IDPMainActivity.needGestureLock = false;
        IDPMainActivity.needUnlockVerify = false;
        CertStatusStore.putLong(MelteRaApplication.getAppContext(), "unlock_time", System.currentTimeMillis());
    }

    /**
     * The password check offered when the screen's own check fails: each screen posts the
     * encrypted password to ApiConfig.verifyPasswordUrl() itself.
     */
    public void submitAuthentication(String password) {
    }

    /**
     * SPG channel with an enrolled certificate: the user proves the account by an SMS code to the
     * stored phone instead of the password; a confirmed code passes the check.
     */
    public void showCertAuthentication(final Activity activity) {
        new TelCodeDialog(activity, getString(R.string.input_verify_code), getString(R.string.hint_verify_code),
                null, null, new AuthDialogs.HintCallback() {
            @Override
            public void onConfirm() {
                activity.setResult(1);
                goToLogin(activity);
                activity.finish();
            }

            @Override
            public void onIgnore() {
            }
        });
    }

    /**
     * After a passed check: records it, and opens the home screen when it is not running (a
     * screen that covered it just finishes).
     */
    public void goToLogin(Activity activity) {
        markAuthenticated();
        if (IDPMainActivity.instance == null || IDPMainActivity.instance.isFinishing()) {
            IDPMainActivity.startWithGesture(activity, false);
        }
    }

    /**
     * Back on a lock screen leaves the app for the launcher (the caller has moved the task back);
     * returning locks again, as the application tracks the way back to the front.
     */
    public void returnToHome() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
    }

    /**
     * Logout from a lock screen of the SPG channel: as logoutToLogin, then the SPG (SMS) login.
     */
    public static void logoutToSpg(Activity activity) {
        logout(activity, BaseSecurityActivity.class.getSimpleName());
        activity.startActivity(new Intent(activity, SMSLoginActivity.class));
        activity.finish();
    }

    /**
     * Logout from a lock screen: the server is told (with the token, before it is wiped), the
     * account data and token are cleared, then binding opens on an unbound phone, else login.
     */
    public static void logoutToLogin(Activity activity, String fromName) {
        logout(activity, fromName);
        if (!AccountUtil.hasAccount(activity, false)) {
            BindDeviceActivity.start(activity);
        } else {
            AccountActivity.launchLoginAt(activity, null);
            LoginPrefs.setLoginFlag(MelteRaApplication.getAppContext(), false);
            LoginPrefs.setLogoutFlag(MelteRaApplication.getAppContext(), true);
        }
        activity.finish();
    }

    // The steps every logout shares; the server call is not waited for.
    private static void logout(Activity activity, final String fromName) {
        String token = AccessTokenDto.getAccessTokenDto(activity).accessToken;
        String body = new Gson().toJson(ApiConfig.logoutParams(DeviceIdUtils.getDeviceId()));
        Request request = new Request.Builder().url(ApiConfig.logoutUrl)
                .header("Authorization", "bearer " + token)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body))
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.logError(fromName, "logout-->" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
        AppInfoUtil.clearAppInfo(MelteRaApplication.getAppContext());
        AccessTokenDto.deleteAccessTokenDtoInfo(MelteRaApplication.getAppContext());
        LocalBroadcastManager.getInstance(MelteRaApplication.getAppContext()).sendBroadcast(new Intent("init_drawer"));
        ToastUtils.show(MelteRaApplication.getAppContext(), R.string.logout_success);
        JPushInterface.stopPush(MelteRaApplication.getAppContext());
        LoginFragmentTwo.handSuccessPending = false;
    }
}
