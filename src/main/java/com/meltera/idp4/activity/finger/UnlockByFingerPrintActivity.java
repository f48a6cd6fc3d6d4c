/*
 * Shows a lock screen that unlocks the app by fingerprint. A scan runs through either the
 * ETASFingerprint scanner or FingerprintController, depending on useEtasSensor. This activity is
 * the controller's DialogCallback, so match results and dialog button presses come back through
 * onAuthSuccess, onAuthFail, onClose, onBack, onConfirm and notifyMessage, which change the hint
 * text or leave the screen. submitAuthentication posts the encrypted password to the password-verification
 * endpoint and refreshes the access token on a 401 before resending. EventBus events carrying
 * particular values close the screen, and onDestroy unregisters and stops any live scanner or
 * dialog.
 */
package com.meltera.idp4.activity.finger;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.meltera.idp4.R;
import com.meltera.idp4.activity.base.BaseSecurityActivity;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.db.UserLoginAndLockManager;
import com.meltera.idp4.domain.AccessTokenDto;
import com.meltera.idp4.domain.AuthenticateBean;
import com.meltera.idp4.domain.ScanData;
import com.meltera.idp4.fingerprintutils.ETASFingerprint;
import com.meltera.idp4.net.response.BaseResponse;
import com.meltera.idp4.utils.JzytJin;

import java.io.IOException;

import unnamed.AccountUtil;
import unnamed.AppInfoUtil;
import unnamed.AuthInterceptor;
import unnamed.CertStatusStore;
import unnamed.ChannelUtils;
import unnamed.CipherUtils;
import unnamed.DialogCallback;
import unnamed.EtasUtils;
import org.greenrobot.eventbus.EventBus;
import unnamed.FaceVerifyCallbacks;
import unnamed.FingerprintController;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import unnamed.JsonParser;
import unnamed.LogUtils;
import okhttp3.MediaType;
import unnamed.ProgressDialogUtils;
import okhttp3.RequestBody;
import unnamed.ApiConfig;
import unnamed.CloseEvent;
import unnamed.RefreshEvent;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import unnamed.ToastUtils;
import unnamed.TokenRefresher;

public class UnlockByFingerPrintActivity extends BaseSecurityActivity implements DialogCallback {

    private ImageView fingerImage;
    /**
     * Rebuilt in onResume, so callbacks come from the instance created most recently.
     */
    private FingerprintController fingerprintController;

    private EventBus eventManager;
    private TextView companyNameView;
    private TextView contentView;
    private TextView logoutView;

    /**
     * Index 1 counts the 401 replies seen by one submitAuthentication and its resend; the array is
     * static, so the count is shared by instances of this activity until it is set back to 0.
     */
    private static final int[] authRetryCounts = {0, 0};

    /**
     * Both are only dismissed in this class and may be null, which is why dismissDialogs checks
     * each one.
     */
    private AlertDialog progressDialog, errorDialog;

    private UserLoginAndLockManager userLockManager = null;
    /**
     * When true, scans go through etasFingerprint instead of fingerprintController;
     * etasFingerprint must then be non-null for the image click, notifyMessage and onDestroy.
     */
    private boolean useEtasSensor;
    private ETASFingerprint etasFingerprint;

    // The live screen: set in onCreate, cleared in onDestroy; the lock helpers below act on it.
    private static UnlockByFingerPrintActivity instance;

    public static void finishInstance() {
        if (instance != null) {
            instance.finish();
        }
    }

    public static boolean isShowing() {
        return instance != null;
    }

    public static void bringToFront() {
        if (instance != null) {
            instance.startActivity(new Intent(instance, UnlockByFingerPrintActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        MelteRaApplication.getInstance().addActivity(this);
        userLockManager = new UserLoginAndLockManager(this);
        setContentView(R.layout.activity_unlock_by_finger_print);
        fingerprintController = new FingerprintController(this, this);
        eventManager = EventBus.getDefault();
        // Registration is checked first so the same subscriber is not added twice; onDestroy
        // undoes it.
        if (!eventManager.isRegistered(this)) {
            eventManager.register(this);
        }
        ScanData scanData = AccountUtil.getScanData(MelteRaApplication.getAppContext());

        fingerImage = (ImageView) findViewById(R.id.img_finger);
        logoutView = (TextView) findViewById(R.id.tv_logout_unlock_finger);

        companyNameView = (TextView) findViewById(R.id.tv_company_long_name);
        contentView = (TextView) findViewById(R.id.tv_content);
        // scanData must be non-null here; the name is framed by dashes, for example "- Example Ltd
        // -".
        companyNameView.setText("- " + scanData.enterpriseFullName + " -");

        logoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String channel = ChannelUtils.getChannel(UnlockByFingerPrintActivity.this);
                // The SPG logout path is taken only when the channel is exactly "SPG" and the
                // stored SPG certificate flag is set; every other case returns to the normal login
                // screen tagged with this activity's name.
                if ("SPG".equals(channel) && CertStatusStore.getBoolean(UnlockByFingerPrintActivity.this, "SPG_Cert_Status")) {
                    logoutToSpg(UnlockByFingerPrintActivity.this);
                } else {
                    logoutToLogin(UnlockByFingerPrintActivity.this, "UnlockByFingerPrintActivity");
                }
            }
        });

        fingerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToastUtils.show(UnlockByFingerPrintActivity.this, R.string.please_verification_finger);
                // Tapping the image shows a prompt and restarts a scan on whichever sensor is in
                // use.
                if (useEtasSensor) {
                    etasFingerprint.startScan();
                } else {
                    fingerprintController.startAuth();
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshEvent data) {
        LogUtils.logInfo("UnlockByFingerPrintActivity", "event.getTag()-->" + data.getValue());
        //关闭本页
        if (data.getValue() == 3) {
            finish();
        }
    }

    @Override
    public void submitAuthentication(String password) {
        // The typed password is encrypted with a key from native code before being wrapped in an
        // AuthenticateBean (as on the other unlock screens), while the original is kept for any resend.
        String encrypted = CipherUtils.encrypt(password, new JzytJin().keyFromJNI());
        final String url = ApiConfig.verifyPasswordUrl();

        OkHttpClient client;
        // A configured app gets a client with the auth and header interceptors; otherwise a bare
        // client is used.
        if (AppInfoUtil.needsInterceptors(this)) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            AuthInterceptor interceptor = new AuthInterceptor();
            builder.addInterceptor(interceptor.create(this));
            builder.addInterceptor(new MelteRaApplication.HeaderInterceptor());
            client = builder.build();
        } else {
            client = new OkHttpClient();
        }

        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        AuthenticateBean bean = new AuthenticateBean(encrypted);
        LogUtils.logInfo("UnlockByFingerPrintActivity", "bean->" + bean.toString());
        RequestBody body = RequestBody.create(JSON, new Gson().toJson(bean));
        // The stored token is read on every call, so a resend after a refresh carries the new
        // token.
        final String accessToken = AccessTokenDto.getAccessTokenDto(MelteRaApplication.getAppContext()).accessToken;
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "bearer " + accessToken)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failure arrives off the main thread, so all UI work is posted with
                // runOnUiThread.
                LogUtils.logInfo("UnlockByFingerPrintActivity", "e-->" + e.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialogs();
                        ProgressDialogUtils.dismiss();
                        ToastUtils.show(UnlockByFingerPrintActivity.this, R.string.net_word_error_info);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtils.logInfo("UnlockByFingerPrintActivity", "response.code()-->" + response.code());
                // Each 401 increments authRetryCounts[1] and refreshes the token; after the
                // refresh the typed password is submitted again only while the count is below 2.
                // Example: the first 401 makes it 1 and resends, and a second 401 makes it 2 and
                // shows the network error instead. A 200 reply, or giving up, sets it back to 0.
                if (response.code() == 401) {
                    authRetryCounts[1]++;
                    TokenRefresher.getInstance().refreshAccessToken(MelteRaApplication.getAppContext(), new TokenRefresher.RefreshCallback() {
                        @Override
                        public void onSuccess() {
                            if (authRetryCounts[1] < 2) {
                                submitAuthentication(password);
                            } else {
                                authRetryCounts[1] = 0;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissDialogs();
                                        ToastUtils.show(UnlockByFingerPrintActivity.this, R.string.net_word_error_info);
                                    }
                                });
                            }
                        }
                    });
                } else if (response.code() == 200) {
                    authRetryCounts[1] = 0;
                    // The body is read as a string and parsed into BaseResponse; a null result
                    // shows a result error and stops.
                    BaseResponse base = JsonParser.fromJson(response.body().string(), BaseResponse.class);
                    if (base == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialogs();
                                ToastUtils.show(MelteRaApplication.getAppContext(), R.string.result_error);
                            }
                        });
                        return;
                    }
                    LogUtils.logInfo("UnlockByFingerPrintActivity", "base.errorNumber-->" + base.code);
                    // Code "0" means the password was verified, so dialogs close and the login
                    // flow opens; code "400" shows an incorrect-password toast. Other codes, and
                    // HTTP statuses other than 200 and 401, leave the screen as it is.
                    if (base.code.equals("0")) {
                        dismissDialogs();
                        new UserLoginAndLockManager(UnlockByFingerPrintActivity.this);
                        goToLogin(UnlockByFingerPrintActivity.this);
                        finish();
                    } else if (base.code.equals("400")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialogs();
                                ToastUtils.show(UnlockByFingerPrintActivity.this, R.string.psw_incorrect);
                            }
                        });
                    }
                }
            }
        });

    }

    @Override
    public void notifyResult(int type, FaceVerifyCallbacks.FaceVerifyCallback detail) {

    }

    /**
     * 隐藏弹出框
     */
    private void dismissDialogs() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh controller replaces the one from onCreate on every resume.
        fingerprintController = new FingerprintController(this, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
        // Pairs with the registration in onCreate so a destroyed activity no longer receives
        // events.
        EventBus.getDefault().unregister(this);
        // The controller's dialog is cancelled only when one exists and the device runs Jelly Bean
        // or later.
        if (fingerprintController != null && fingerprintController.getDialog() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            fingerprintController.getDialog().cancel();
        }
        if (useEtasSensor) {
            // The ETAS device is stopped by its handle only when that sensor was in use.
            EtasUtils.stop(this, etasFingerprint.getDeviceHandle());
        }
        dismissDialogs();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, the whole task is moved to the background and
        // returnToHome is called.
        moveTaskToBack(true);
        returnToHome();
    }

    @Override
    public void onAuthSuccess() {
        LogUtils.logInfo("UnlockByFingerPrintActivity", "MSG_AUTH_SUCCESS");
        LogUtils.logInfo("UnlockByFingerPrintActivity", "onAuthSuccess");
        // Unlock state is cleared and the current time in milliseconds is stored under
        // "unlock_time" before anyone is notified.
        markAuthenticated();
        CertStatusStore.putLong(UnlockByFingerPrintActivity.this, "unlock_time", System.currentTimeMillis());
        //发送广播
        Intent intent = new Intent("finger_print_success_action");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MelteRaApplication.getAppContext());
        localBroadcastManager.sendBroadcast(intent);
        goToLogin(UnlockByFingerPrintActivity.this);
        finish();
    }

    @Override
    public void onAuthFail() {
        LogUtils.logInfo("UnlockByFingerPrintActivity", "onAuthFail");
        // A failed match resets the hint text and shows a not-recognized toast; the scan is not
        // restarted here.
        contentView.setText(R.string.tv_unlock_finger);
        ToastUtils.show(this, R.string.fingerprint_not_recognized);
    }

    @Subscribe
    public void onEvent(CloseEvent data) {
        // Value 5 closes the screen unless it is already finishing, which avoids a second finish
        // call.
        if (data.getValue() == 5 && !isFinishing()) {
            finish();
        }
    }

    @Override
    public void onClose() {
        // The dialog callbacks only swap the hint text: closing shows the auth prompt, back shows
        // the in-progress text, and confirm shows the no-match text.
        contentView.setText(R.string.tv_auth_finger_content);
    }

    @Override
    public void onBack() {
        contentView.setText(R.string.tv_auth_fingering);
    }

    @Override
    public void onConfirm() {
        contentView.setText(R.string.finger_nomatch);
    }

    @Override
    public void notifyMessage(int type, String msg) {
        // Scanner messages replace the hint; with the ETAS sensor each message also starts a new
        // scan so it keeps listening.
        contentView.setText(msg);
        if (useEtasSensor) {
            etasFingerprint.startScan();
        }
    }

}
