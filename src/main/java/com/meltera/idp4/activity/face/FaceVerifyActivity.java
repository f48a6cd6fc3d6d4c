/*
 * Confirms the signed-in user's identity with an RPSDK face check, or with a password or
 * certificate fallback. Tapping the start image asks the server for a verify token and hands it to
 * RPSDK. On pass or fail the bizId is reported back, and the server's answer decides success.
 * Success sets a result code, posts RefreshEvents, fires the static callback once and clears a
 * pending push before finishing. The "unrecognized" link opens the certificate or password route;
 * the password goes over OkHttp with one token-refresh retry on 401. A static instance field lets
 * other code finish, test or raise the live screen; onCreate sets it and onDestroy clears it only
 * while it still points at that object.
 */
package com.meltera.idp4.activity.face;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.security.rp.RPSDK;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.meltera.idp4.R;
import com.meltera.idp4.activity.base.BaseSecurityActivity;
import com.meltera.idp4.activity.forgetpassword.VerifyAccountActivity;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.db.UserLoginAndLockManager;
import com.meltera.idp4.domain.AccessTokenDto;
import com.meltera.idp4.domain.AuthenticateBean;
import com.meltera.idp4.domain.IDPUser;
import com.meltera.idp4.domain.PushInfo;
import com.meltera.idp4.net.MyVolleyError;
import com.meltera.idp4.net.response.BaseResponse;
import com.meltera.idp4.net.response.RealPersonVerifyToken;
import com.meltera.idp4.securitymodule.face.CloudAuthErrorEnum;
import com.meltera.idp4.service.PushMessageHandleService;
import com.meltera.idp4.utils.JzytJin;
import com.meltera.idp4.view.MyNormalActionBar;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import unnamed.AccountUtil;
import unnamed.ApiConfig;
import unnamed.AppInfoUtil;
import unnamed.AuthDialogs;
import unnamed.AuthInterceptor;
import unnamed.CertStatusStore;
import unnamed.ChannelUtils;
import unnamed.CipherUtils;
import unnamed.ConfirmDialog;
import unnamed.CloseEvent;
import org.greenrobot.eventbus.EventBus;
import unnamed.FaceVerifyCallbacks;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import unnamed.JsonParser;
import unnamed.JsonPostRequest;
import unnamed.LogUtils;
import okhttp3.MediaType;
import unnamed.ProgressDialogUtils;
import unnamed.RefreshEvent;
import okhttp3.RequestBody;
import unnamed.RequestQueueProvider;
import unnamed.RequestTracker;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import unnamed.TokenRefresher;
import unnamed.ToastUtils;

/**
 * <p>Title: FaceVerifyActivity.java</p>
 * <p>Description: 人脸识别</p>
 */
public class FaceVerifyActivity extends BaseSecurityActivity implements Camera.PreviewCallback {

    private static final String TAG = FaceVerifyActivity.class.getName();
    private UserLoginAndLockManager loginLockManager;
    private AlertDialog dialog;
    /**
     * Read from the "type" extra, defaulting to TYPE_FACE_REGIST. TYPE_SCREEN_LOCK and 2004 change
     * the back button, the link's visibility, the result code and which RefreshEvent is posted.
     */
    private int sourceType;
    private LinearLayout topBar;
    private MyNormalActionBar actionBar;
    private String title;
    private ImageView startImage;
    private String accountName;
    private TextView unrecognizeView;
    private ConfirmDialog bindDialog;
    private EventBus eventBus;
    /**
     * True only when started through startFromChangeSecurity; it gates the one-shot
     * verifyCallback.
     */
    private boolean fromChangeSecurity = false;
    /**
     * From the "from_type" extra, default 0; the value 1 makes a successful face check also post
     * RefreshEvent(1).
     */
    private int fromType;
    /**
     * Static because it is set in startFromChangeSecurity before the activity exists and read
     * later by the new instance; it is nulled after one successful call.
     */
    private static FaceVerifyCallbacks.FaceVerifyCallback verifyCallback;
    /**
     * The most recently created screen; other code reaches it through the static helpers below.
     */
    private static FaceVerifyActivity instance;

    /**
     * Does nothing when no screen is live.
     */
    public static void finishInstance() {
        if (instance != null) {
            instance.finish();
        }
    }

    public static boolean isShowing() {
        return instance != null;
    }

    /**
     * REORDER_TO_FRONT raises an existing instance in the task instead of stacking a second one.
     */
    public static void bringToFront() {
        if (instance != null) {
            instance.startActivity(new Intent(instance, FaceVerifyActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    }

    // 密码校验返回 401 时刷新 token 后重试的计数
    static final int[] retryCount = {0};

    /**
     * The context is cast to Activity, so a non-Activity context throws ClassCastException. The
     * request code is TYPE_FACE_VERIFY.
     */
    public static void startFromChangeSecurity(Context context, String name, FaceVerifyCallbacks.FaceVerifyCallback callback) {
        verifyCallback = callback;
        Intent intent = new Intent(context, FaceVerifyActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("type", FaceCameraActivity.TYPE_FACE_VERIFY);
        intent.putExtra("isFromChangeSecurity", true);
        ((Activity) context).startActivityForResult(intent, FaceCameraActivity.TYPE_FACE_VERIFY);
    }

    public static void start(Activity startingActivity, String accountName) {
        Intent starter = new Intent(startingActivity, FaceVerifyActivity.class);
        starter.putExtra("name", accountName);
        starter.putExtra("type", FaceCameraActivity.TYPE_FACE_VERIFY);
        startingActivity.startActivityForResult(starter, FaceCameraActivity.TYPE_FACE_VERIFY);
    }

    /**
     * Like start, but with from_type; passing 1 adds RefreshEvent(1) on face success.
     */
    public static void startWithFromType(Activity startingActivity, String accountName, int fromType) {
        Intent starter = new Intent(startingActivity, FaceVerifyActivity.class);
        starter.putExtra("name", accountName);
        starter.putExtra("type", FaceCameraActivity.TYPE_FACE_VERIFY);
        starter.putExtra("from_type", fromType);
        startingActivity.startActivityForResult(starter, FaceCameraActivity.TYPE_FACE_VERIFY);
    }

    /**
     * Screen-lock mode started without a result, so back goes to the home screen instead of
     * returning.
     */
    public static void startWithoutResult(Activity startingActivity, String accountName) {
        Intent starter = new Intent(startingActivity, FaceVerifyActivity.class);
        starter.putExtra("name", accountName);
        starter.putExtra("type", FaceCameraActivity.TYPE_SCREEN_LOCK);
        startingActivity.startActivity(starter);
    }

    /**
     * No "name" extra is set, so accountName stays null. Any live screen is finished first so the
     * new one replaces it. The request code is 10, and success returns result code 10.
     */
    public static void startForVerification(Activity startingActivity) {
        Intent starter = new Intent(startingActivity, FaceVerifyActivity.class);
        starter.putExtra("type", 2004);
        if (instance != null) {
            instance.finish();
        }
        startingActivity.startActivityForResult(starter, 10);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so the static helpers see this screen from creation on.
        instance = this;
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_face_verify);

        topBar = (LinearLayout) findViewById(R.id.ll_top_bar);
        actionBar = (MyNormalActionBar) findViewById(R.id.my_top_bar);
        startImage = (ImageView) findViewById(R.id.img_face_start);
        title = getIntent().getStringExtra("title");
        fromChangeSecurity = getIntent().getBooleanExtra("isFromChangeSecurity", false);
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.face_recognition);
        }
        eventBus = EventBus.getDefault();
        // EventBus throws if the same subscriber registers twice, hence the check.
        if (!eventBus.isRegistered(FaceVerifyActivity.this)) {
            eventBus.register(FaceVerifyActivity.this);
        }
        loginLockManager = new UserLoginAndLockManager(this);
        setupActionBar();
        accountName = getIntent().getStringExtra("name");
        sourceType = getIntent().getIntExtra("type", FaceCameraActivity.TYPE_FACE_REGIST);
        fromType = getIntent().getIntExtra("from_type", 0);
        // Must run before the mode check below, because it assigns unrecognizeView, which that
        // check makes visible.
        setupListeners();
        // In lock and 2004 modes the back arrow is hidden and the fallback link is the only way
        // out besides verifying.
        if (sourceType == FaceCameraActivity.TYPE_SCREEN_LOCK || sourceType == 2004) {
            actionBar.setLeftResView(false);
            unrecognizeView.setVisibility(View.VISIBLE);
        }
    }

    private void setupListeners() {
        unrecognizeView = (TextView) this.findViewById(R.id.tv_unrecognize);
        unrecognizeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果渠道是SPG同时SPG enroll过，走SPG验证，其他正常验证流程
                if ("SPG".equals(ChannelUtils.getChannel(FaceVerifyActivity.this)) && CertStatusStore.getBoolean(FaceVerifyActivity.this, "SPG_Cert_Status")) {
                    // Certificate route only when the channel is "SPG" and the stored SPG flag is
                    // true; every other case gets the password dialog.
                    FaceVerifyActivity.this.showCertAuthentication(FaceVerifyActivity.this);
                } else {
                    showVerifyOptions();
                }
            }
        });
        startImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyFace();
            }
        });
    }

    private void verifyFace() {
        showLoading();
        RequestQueue requestQueue = RequestQueueProvider.getRequestQueue(this);
        final Map<String, String> params = new HashMap<>();
        // The same map is reused by reportVerifyResult, which adds bizId to it, so both requests
        // carry these three identifiers.
        final String udAccountUuid = IDPUser.getIDPUser(MelteRaApplication.getAppContext()).userId;
        final String enterpriseId = AccountUtil.getCompanyId(MelteRaApplication.getAppContext());
        final String appKey = AccountUtil.getBindCode(MelteRaApplication.getAppContext());
        params.put("udAccountUuid", udAccountUuid);
        params.put("enterpriseId", enterpriseId);
        params.put("appKey", appKey);


        JsonPostRequest verifyTokenRequest = new JsonPostRequest(ApiConfig.startVerifyUrl(), RealPersonVerifyToken.class, params, new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                final RealPersonVerifyToken tokenResponse = (RealPersonVerifyToken) response;
                Log.d(TAG, "onResponse: " + tokenResponse.toString());
                // The token from the server starts RPSDK's own verification; the result arrives in
                // onAuditResult, which posts its UI work through runOnUiThread.
                RPSDK.startVerifyByNative(tokenResponse.getVerifyToken(), FaceVerifyActivity.this, new RPSDK.RPCompletedListener() {
                    @Override
                    public void onAuditResult(RPSDK.AUDIT audit, final String code) {
                        Log.d(TAG, "onAuditResult() called with: audit = [" + audit + "], code = [" + code + "]");
                        FaceVerifyActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                            }
                        });

                        // Pass and fail are both reported, so the server's reply, not the local
                        // audit value, decides success. Other audit values only hide the loading
                        // indicator.
                        if (audit == RPSDK.AUDIT.AUDIT_PASS) {
                            reportVerifyResult(params, tokenResponse.getBizId());
                        } else if (audit == RPSDK.AUDIT.AUDIT_FAIL) {
                            // faceId认证失败
                            reportVerifyResult(params, tokenResponse.getBizId());
                        } else if (audit == RPSDK.AUDIT.AUDIT_NOT) {
                            // faceId认证未知
                            FaceVerifyActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The SDK's code is mapped to a readable message through
                                    // CloudAuthErrorEnum.
                                    ToastUtils.show(FaceVerifyActivity.this, CloudAuthErrorEnum.load(code).getMessage());
                                }
                            });

                        }
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Loading is hidden for every error, but only a MyVolleyError shows a toast; other
                // errors stay silent.
                FaceVerifyActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FaceVerifyActivity.this.hideLoading();
                    }
                });
                // 获取失败
                if (error instanceof MyVolleyError) {
                    String errorMsg = ((MyVolleyError) error).getExceptionMessage();
                    ToastUtils.show(FaceVerifyActivity.this, errorMsg);
                }
            }
        });

        // The request is tracked before it is queued.
        RequestTracker.track(verifyTokenRequest);
        requestQueue.add(verifyTokenRequest);
    }

    /**
     * Adds bizId to the caller's map in place, then posts it to the result endpoint.
     */
    private void reportVerifyResult(final Map<String, String> params, String bizId) {
        RequestQueue requestQueue = RequestQueueProvider.getRequestQueue(this);
        params.put("bizId", bizId);

        JsonPostRequest verifyTokenRequest = new JsonPostRequest(ApiConfig.verifyResultUrl(), BaseResponse.class, params, new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                FaceVerifyActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(FaceVerifyActivity.this, "人脸验证成功。");
                    }
                });
                // The session is marked authenticated before any result or event is sent.
                BaseSecurityActivity.markAuthenticated();
                // The last setResult before finish wins: for sourceType 2004 the 1 is replaced by
                // 10 below, while screen-lock and other modes keep 1.
                setResult(1);
                if (sourceType == FaceCameraActivity.TYPE_SCREEN_LOCK) {
                    EventBus.getDefault().post(new RefreshEvent(1));
                } else if (sourceType == 2004) {
                    setResult(10);
                } else {
                    EventBus.getDefault().post(new RefreshEvent(6));
                }
                // This is checked separately from sourceType, so a screen-lock start with fromType
                // 1 posts RefreshEvent(1) twice.
                if (fromType == 1) {
                    EventBus.getDefault().post(new RefreshEvent(1));
                }

                // Nulled after use so a later screen cannot fire the same callback again.
                if (fromChangeSecurity && verifyCallback != null) {
                    verifyCallback.onSuccess();
                    verifyCallback = null;
                }
                clearPushNotification();
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // 比对失败
                if (error instanceof MyVolleyError) {
                    String errorMsg = ((MyVolleyError) error).getExceptionMessage();
                    ToastUtils.show(FaceVerifyActivity.this, errorMsg);
                }
            }
        });

        RequestTracker.track(verifyTokenRequest);
        requestQueue.add(verifyTokenRequest);
    }

    /***
     * 验证信息的弹框
     */
    public void showVerifyOptions() {
        // Kept in a field so onPreviewFrame, onCancel and onDestroy can reach the shown dialog.
        dialog = AuthDialogs.getInstance().showAuthenticateDialogWithLogin(this, new AuthDialogs.AuthenticateCallback() {
            @Override
            public void onSubmitPassword(String pwd) {
                LogUtils.logInfo(TAG, "确定。。。");
                submitAuthentication(pwd);
            }

            @Override
            public void onForgetPassword() {
                if (FaceVerifyActivity.this.dialog != null) {
                    FaceVerifyActivity.this.dialog.dismiss();
                }
                // If the current user already has a stored account and P12, a confirm dialog comes
                // before the forgot-password screen. Otherwise that screen opens directly.
                if (null != loginLockManager && loginLockManager.hasAccountAndP12(IDPUser.getIDPUser(MelteRaApplication.getAppContext()).userId)) {
                    bindDialog = new ConfirmDialog(FaceVerifyActivity.this, null, getString(R.string.cert_isbind), getString(R.string.cancel), getString(R.string.confirm), new AuthDialogs.HintCallback() {
                        @Override
                        public void onConfirm() {
                            if (bindDialog != null)
                                bindDialog.dismiss();
                            Intent intent = new Intent(FaceVerifyActivity.this, VerifyAccountActivity.class);
                            intent.putExtra("fromActivity", "FaceCameraActivity");
                            startActivity(intent);
                        }

                        @Override
                        public void onIgnore() {
                            if (bindDialog != null)
                                bindDialog.dismiss();
                        }
                    });
                    return;
                }
                if (bindDialog != null)
                    bindDialog.dismiss();
                Intent intent = new Intent(FaceVerifyActivity.this, VerifyAccountActivity.class);
                intent.putExtra("fromActivity", "FaceCameraActivity");
                startActivity(intent);
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }
    /*****
     * 校验用户输入的密码
     *
     * @param pass 用户输入的密码
     */
    @Override
    public void submitAuthentication(String pass) {
        // The password is encrypted with the key from JzytJin.keyFromJNI before it goes into the
        // JSON body.
        final String encryptData = CipherUtils.encrypt(pass, new JzytJin().keyFromJNI());
        final String url = ApiConfig.verifyPasswordUrl();
        OkHttpClient client;
        // A new client is built on each call; the auth and header interceptors are added only when
        // AppInfoUtil.needsInterceptors returns true.
        if (AppInfoUtil.needsInterceptors(this)) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addInterceptor(new AuthInterceptor().create(this));
            builder.addInterceptor(new MelteRaApplication.HeaderInterceptor());
            client = builder.build();
        } else {
            client = new OkHttpClient();
        }
        final MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        final AuthenticateBean bean = new AuthenticateBean(encryptData);
        LogUtils.logInfo(TAG, "bean->" + bean.toString());
        final RequestBody body = RequestBody.create(mediaType, new Gson().toJson(bean));
        final String accessToken = AccessTokenDto.getAccessTokenDto(MelteRaApplication.getAppContext()).accessToken;
        // The stored access token is sent as a bearer token; a 401 reply triggers the refresh path
        // below.
        final Request request = new Request.Builder().url(url).header("Authorization", "bearer " + accessToken).post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.logInfo(TAG, "e-->" + e.getMessage());
                // OkHttp calls back off the UI thread, so the progress dialog and toast go through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogUtils.dismiss();
                        ToastUtils.show(FaceVerifyActivity.this, R.string.net_word_error_info);
                    }
                });
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                LogUtils.logInfo(TAG, "response.code()-->" + response.code());
                if (response.code() == 401) {
                    // The counter rises before each refresh. First 401 makes 1, which is less than
                    // 2, so the call is retried. A second 401 makes 2, so the counter is reset and
                    // a network error is shown. So there is at most one retry.
                    retryCount[0]++;
                    TokenRefresher.getInstance().refreshAccessToken(MelteRaApplication.getAppContext(), new TokenRefresher.RefreshCallback() {
                        @Override
                        public void onSuccess() {
                            if (retryCount[0] < 2) {
                                // Retries with the same plaintext, encrypting it again and reading
                                // the newly refreshed token.
                                submitAuthentication(pass);
                            } else {
                                retryCount[0] = 0;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.show(FaceVerifyActivity.this, R.string.net_word_error_info);
                                    }
                                });
                            }
                        }
                    });
                } else if (response.code() == 200) {
                    // A 200 reply resets the shared counter so the next 401 again gets its one
                    // retry.
                    retryCount[0] = 0;
                    BaseResponse base = JsonParser.fromJson(response.body().string(), BaseResponse.class);
                    if (base == null) {
                        // 未知错误
                        ToastUtils.show(MelteRaApplication.getAppContext(), R.string.result_error);
                        return;
                    }
                    LogUtils.logInfo(TAG, "base.errorNumber-->" + base.code);
                    // "0" means the password matched; the result code follows the same 2004→10,
                    // otherwise→1 rule as face success. Codes other than "0" and "400", and HTTP
                    // statuses other than 200 and 401, end with no message.
                    if (base.code.equals("0")) {
                        setResult(sourceType == 2004 ? 10 : 1);
                        goToLogin(FaceVerifyActivity.this);
                        clearPushNotification();
                        finish();
                    } else if (base.code.equals("400")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(FaceVerifyActivity.this, R.string.psw_incorrect);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Called on both success paths right before finish.
     */
    private void clearPushNotification() {
        PushInfo info = loginLockManager.getUnreadPush();
        // A null datetime means there is no unread push, so nothing is cancelled or re-sent.
        if (info.getDatetime() != null) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification id 1 is cancelled, and every push is marked read, whatever its age.
            nm.cancel(1);
            loginLockManager.markAllPushRead();
            // The datetime must be a numeric millisecond string, or Long.valueOf throws
            // NumberFormatException. Example: a push stamped 12000 ms ago gives 12000 ≤ 30000 and
            // is re-queued; one stamped 45000 ms ago is only marked read.
            long elapsed = System.currentTimeMillis() - Long.valueOf(info.getDatetime());
            // 30 秒内的推送重新处理
            if (elapsed <= 30000L) {
                PushMessageHandleService.enqueue(this, info.getMessage());
            }
        }
    }


    private void setupActionBar() {
        this.actionBar.setVisibility(View.VISIBLE);
        this.actionBar.setCenterStr("" + title);
        this.actionBar.setLeftRes(R.drawable.ba_back);
        this.actionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int vId = v.getId();
                // Either the left button or its container closes the screen.
                if (vId == R.id.btn_actionbar_left || vId == R.id.ll_actionbar_left) {
                    finish();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPreviewFrame(byte[] data, final Camera camera) {
        if ((dialog != null && dialog.isShowing())) {
            return;
        }
    }

    @Override
    public void onBackPressed() {
        // In screen-lock mode back goes to the home screen and closes system dialogs instead of
        // leaving this screen, so the lock cannot be dismissed with back.
        if (FaceCameraActivity.TYPE_SCREEN_LOCK == sourceType) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            closeDialog.putExtra("reason", "Home");
            sendBroadcast(closeDialog);
        } else {
            super.onBackPressed();
        }

    }

    /**
     * No thread mode is given, so this runs on the posting thread. The isFinishing check skips a
     * second finish when value 5 arrives during shutdown.
     */
    @Subscribe
    public void onEvent(CloseEvent event) {
        if (event.getValue() == 5 && !(FaceVerifyActivity.this.isFinishing())) {
            finish();
        }
    }

    /**
     * Only value 3 closes the screen; this screen itself posts 1 and 6, so its own success posts
     * never reach this finish.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshEvent event) {
        LogUtils.logInfo(TAG, "event.getTag()-->" + event.getValue());
        if (event.getValue() == 3) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // startForVerification can create a new screen, which sets instance before the old
        // screen's onDestroy runs; the identity check keeps the new reference.
        if (instance == this) {
            instance = null;
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        // The screen registers in onCreate and unregisters here, so events stop arriving once it
        // is destroyed.
        EventBus.getDefault().unregister(this);
    }
}
