/*
 * Runs a front-camera face capture screen in one of three modes picked by the "type" extra:
 * registration, verification, or screen lock. Preview frames arrive one at a time in
 * onPreviewFrame. FrameDetectTask turns each frame into a rotated JPEG bitmap off the UI thread,
 * and uploadForDetect posts it to the face-detect endpoint. onFaceDetected then either collects
 * three face ids and creates the person through registerFace (deleting an existing record and
 * retrying on code 1015), or matches one face id through verifyFace. Results leave the screen
 * through setResult, EventBus RefreshEvent/FaceEvent posts and the static pendingCallback.
 * Screen-lock mode also offers a password fallback sent with OkHttp. The static instance lets
 * other code finish, query or raise the live screen.
 */
package com.meltera.idp4.activity.face;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.meltera.idp4.domain.DelFaceResponse;
import com.meltera.idp4.domain.FaceEvent;
import com.meltera.idp4.domain.IDPUser;
import com.meltera.idp4.domain.PushInfo;
import com.meltera.idp4.net.response.BaseResponse;
import com.meltera.idp4.net.response.DetectResponse;
import com.meltera.idp4.net.response.PersonResponse;
import com.meltera.idp4.net.response.VerifyResponse;
import com.meltera.idp4.service.PushMessageHandleService;
import com.meltera.idp4.utils.JzytJin;
import com.meltera.idp4.view.MyNormalActionBar;
import com.meltera.idp4.widget.Preview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppInfoUtil;
import unnamed.ApiConfig;
import unnamed.AuthDialogs;
import unnamed.AuthInterceptor;
import unnamed.CertStatusStore;
import unnamed.ChannelUtils;
import unnamed.CipherUtils;
import unnamed.CloseEvent;
import unnamed.ConfirmDialog;
import unnamed.ErrorReporter;
import org.greenrobot.eventbus.EventBus;
import unnamed.FaceVerifyCallbacks;
import unnamed.FormPostRequest;
import unnamed.GetRequest;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import unnamed.ImageUtils;
import unnamed.JsonParser;
import unnamed.LogUtils;
import okhttp3.MediaType;
import unnamed.ProgressDialogUtils;
import unnamed.RefreshEvent;
import okhttp3.RequestBody;
import unnamed.RequestQueueProvider;
import unnamed.SecurityGoonDialog;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import unnamed.TokenRefresher;
import unnamed.ToastUtils;

public class FaceCameraActivity extends BaseSecurityActivity implements
        Camera.PreviewCallback {

    /**
     * Used as the log tag for every LogUtils call in this class.
     */
    private final static String className = FaceCameraActivity.class.getName();
    private MyNormalActionBar actionBar;
    private String title;
    private Preview preview;
    private Camera camera;


    private TextView unrecognizedView;
    private LinearLayout topBar;
    /**
     * Last smoothed sensor orientation, passed back into AppInfoUtil.smoothOrientation as the
     * previous value on each sensor update.
     */
    private int orientation;
    private OrientationEventListener orientationListener;
    private int displayRotation;
    /**
     * Most recently created frame task; onPreviewFrame reads its status so that a new frame is not
     * processed while the previous one is still running.
     */
    private FrameDetectTask detectTask;

    /**
     * One of the TYPE_* constants, read from the "type" extra with TYPE_FACE_REGIST as default; it
     * picks the branch in onFaceDetected and which RefreshEvent a successful match posts.
     */
    private int type;
    private String userName;
    /**
     * Face ids collected during registration; registerFace is called once three are present, and
     * the whole list goes into the create URL, including when it is called again after a delete.
     */
    List<String> faceIds = new ArrayList<>();
    private EventBus eventBus;
    /**
     * These values double as request codes: the verify starters launch with TYPE_FACE_VERIFY as
     * the requestCode.
     */
    static final int TYPE_FACE_REGIST = 2001;
    static final int TYPE_FACE_VERIFY = 2002;
    static final int TYPE_SCREEN_LOCK = 2003;
    /**
     * Static so the callback set by startForChangeSecurity reaches the activity instance. It is
     * fired at most once (onSuccess or onCancel) and then nulled, and only when
     * isFromChangeSecurity is true.
     */
    private static FaceVerifyCallbacks.FaceVerifyCallback pendingCallback;
    private boolean isFromChangeSecurity = false;
    private SecurityGoonDialog retryDialog;
    private AlertDialog dialog;
    private ConfirmDialog certBindDialog;
    private UserLoginAndLockManager lockManager;
    /**
     * Value of the "from_type" extra, default 0; a value of 1 suppresses the success toast and
     * adds an extra RefreshEvent(1) after a match.
     */
    private int fromType;

    // The live screen: set in onCreate, cleared in onDestroy; the lock helpers below act on it.
    private static FaceCameraActivity instance;

    /**
     * Finishes the live screen if one exists; does nothing when none is showing.
     */
    public static void finishInstance() {
        if (instance != null) {
            instance.finish();
        }
    }

    /**
     * True from onCreate until the most recently created instance is destroyed.
     */
    public static boolean isShowing() {
        return instance != null;
    }

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT moves the existing activity to the front of its task instead
     * of stacking a new copy.
     */
    public static void bringToFront() {
        if (instance != null) {
            instance.startActivity(new Intent(instance, FaceCameraActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    }

    /**
     * The context is cast to Activity, so callers must pass an Activity or the cast throws. The
     * callback is stored before launch and later resolved by verifyFace.
     */
    public static void startForChangeSecurity(Context context, String userName, FaceVerifyCallbacks.FaceVerifyCallback callback) {
        pendingCallback = callback;
        Intent intent = new Intent(context, FaceCameraActivity.class);
        intent.putExtra("name", userName);
        intent.putExtra("type", TYPE_FACE_VERIFY);
        intent.putExtra("isFromChangeSecurity", true);
        ((Activity) context).startActivityForResult(intent, TYPE_FACE_VERIFY);
    }

    /**
     * Verification mode; a positive match sets result code 1 before finishing.
     */
    public static void startForVerify(Activity act, String userName) {
        Intent intent = new Intent(act, FaceCameraActivity.class);
        intent.putExtra("name", userName);
        intent.putExtra("type", TYPE_FACE_VERIFY);
        act.startActivityForResult(intent, TYPE_FACE_VERIFY);
    }

    /**
     * Verification mode with fromType passed through; 1 changes which events and toasts a success
     * produces.
     */
    public static void startWithFromType(Activity act, String userName, int fromType) {
        Intent intent = new Intent(act, FaceCameraActivity.class);
        intent.putExtra("name", userName);
        intent.putExtra("type", TYPE_FACE_VERIFY);
        intent.putExtra("from_type", fromType);
        act.startActivityForResult(intent, TYPE_FACE_VERIFY);
    }

    /**
     * Screen-lock mode started without a result: the back arrow is hidden, the "unrecognized" link
     * is shown, and back sends the user to the home screen.
     */
    public static void startNoResult(Activity act, String userName) {
        Intent intent = new Intent(act, FaceCameraActivity.class);
        intent.putExtra("name", userName);
        intent.putExtra("type", TYPE_SCREEN_LOCK);
        act.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: title must be resolved before setupActionBar, and initPreview must
        // assign unrecognizedView before the screen-lock branch makes it visible.
        super.onCreate(savedInstanceState);
        instance = this;
        // Keeps the display awake while frames are being captured and uploaded.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_camera);
        topBar = (LinearLayout) findViewById(R.id.ll_top_bar);
        actionBar = (MyNormalActionBar) findViewById(R.id.my_top_bar);
        title = getIntent().getStringExtra("title");
        isFromChangeSecurity = getIntent().getBooleanExtra("isFromChangeSecurity", false);
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.face_recognition);
        }
        eventBus = EventBus.getDefault();
        // EventBus throws if an already registered subscriber registers again, hence the check.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        lockManager = new UserLoginAndLockManager(FaceCameraActivity.this);
        setupActionBar();
        userName = getIntent().getStringExtra("name");
        type = getIntent().getIntExtra("type", TYPE_FACE_REGIST);
        fromType = getIntent().getIntExtra("from_type", 0);
        initPreview();
        orientationListener = new OrientationTracker(this);
        orientationListener.enable();

        // The lock screen cannot be backed out of, so the back arrow is removed and the password
        // fallback link is offered instead.
        if (TYPE_SCREEN_LOCK == type) {
            actionBar.setLeftResView(false);
            unrecognizedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the Preview view to the camera_preview frame; the camera itself is attached later, in
     * onResume.
     */
    private void initPreview() {
        preview = new Preview(this);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.camera_preview);
        frameLayout.addView(preview);
        unrecognizedView = (TextView) findViewById(R.id.tv_unrecognize);
        unrecognizedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The certificate path is taken only when the channel is exactly "SPG" and the
                // stored SPG_Cert_Status flag is true; if either fails, the password dialog is
                // used.
                if (!"SPG".equals(ChannelUtils.getChannel(FaceCameraActivity.this))
                        || !CertStatusStore.getBoolean(FaceCameraActivity.this,
                        "SPG_Cert_Status")) {
                    //其它渠道，忘记密码
                    showAccountDialog();
                } else {
                    //spg证书渠道
                    showCertAuthentication(FaceCameraActivity.this);
                }
            }
        });
    }

    /**
     * The dialog is kept in a field because onPreviewFrame drops frames while it is showing.
     * Cancel re-arms capture, and submitting a password calls submitAuthentication.
     */
    public void showAccountDialog() {
        dialog = AuthDialogs.getInstance().showAuthenticateDialogWithLogin(FaceCameraActivity.this, new AuthDialogs.AuthenticateCallback() {
            @Override
            public void onSubmitPassword(String pwd) {
                LogUtils.logInfo(className, "确定。。。");
                submitAuthentication(pwd);
            }

            @Override
            public void onForgetPassword() {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Users with a stored account and P12 for the current userId get a confirmation
                // dialog before going to VerifyAccountActivity; everyone else goes there directly.
                if (lockManager != null && lockManager.hasAccountAndP12(IDPUser.getIDPUser(MelteRaApplication.getAppContext()).userId)) {
                    certBindDialog = new ConfirmDialog(FaceCameraActivity.this, null, getString(R.string.cert_isbind), getString(R.string.cancel), getString(R.string.confirm), new AuthDialogs.HintCallback() {
                        @Override
                        public void onConfirm() {
                            if (certBindDialog != null) {
                                certBindDialog.dismiss();
                            }
                            Intent intent = new Intent(FaceCameraActivity.this, VerifyAccountActivity.class);
                            intent.putExtra("fromActivity", "FaceCameraActivity");
                            startActivity(intent);
                        }

                        @Override
                        public void onIgnore() {
                            if (certBindDialog != null) {
                                certBindDialog.dismiss();
                            }
                        }
                    });
                } else {
                    if (certBindDialog != null) {
                        certBindDialog.dismiss();
                    }
                    Intent intent = new Intent(FaceCameraActivity.this, VerifyAccountActivity.class);
                    intent.putExtra("fromActivity", "FaceCameraActivity");
                    startActivity(intent);
                }
            }

            @Override
            public void onCancel() {
                // Detection was paused while the dialog was up, so scheduleNextFrame restarts
                // frame capture after cancelling.
                dialog.dismiss();
                scheduleNextFrame();
            }
        });
    }

    /**
     * Shared count of 401 replies, held in a one-element array so the anonymous callbacks can
     * change it. Trace: first 401 makes it 1, the token is refreshed, and 1 < 2 resubmits; a
     * second 401 makes it 2, and after the refresh it resets to 0 and shows the network-error
     * toast. Any 200 reply resets it to 0.
     */
    static final int[] retryCounter = new int[]{0};

    @Override
    public void submitAuthentication(final String password) {
        JzytJin jin = new JzytJin();
        String key = jin.keyFromJNI();
        String pwd = CipherUtils.encrypt(password, key);
        String url = ApiConfig.verifyPasswordUrl();
        OkHttpClient httpClient = null;
        // When AppInfoUtil.needsInterceptors is true, the client gets the AuthInterceptor socket
        // factory and the application header interceptor; otherwise a plain OkHttpClient is used.
        if (AppInfoUtil.needsInterceptors(this) == true) {
            OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
            AuthInterceptor interceptor = new AuthInterceptor();
            httpClientBuilder.sslSocketFactory(interceptor.createSslSocketFactory(this));
            httpClientBuilder.addInterceptor(new MelteRaApplication.HeaderInterceptor());
            httpClient = httpClientBuilder.build();
        } else {
            httpClient = new OkHttpClient();
        }
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        AuthenticateBean bean = new AuthenticateBean(pwd);
        Gson gson = new Gson();
        String json = gson.toJson(bean);
        RequestBody body = RequestBody.create(mediaType, json);
        // The token is read on every call, so a resubmission after a refresh reads it again.
        AccessTokenDto token = AccessTokenDto.getAccessTokenDto(MelteRaApplication.getAppContext());
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "bearer " + token.accessToken)
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.logInfo(className, "e-->" + e.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogUtils.dismiss();
                        ToastUtils.show(FaceCameraActivity.this, R.string.net_word_error_info);
                    }
                });
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                LogUtils.logInfo(className, "response.code()-->" + response.code());
                if (response.code() == 401) {
                    // The counter is incremented before the refresh, so the check inside onSuccess
                    // sees this attempt's count.
                    retryCounter[0]++;
                    TokenRefresher.getInstance().refreshAccessToken(MelteRaApplication.getAppContext(), new TokenRefresher.RefreshCallback() {
                        @Override
                        public void onSuccess() {
                            if (retryCounter[0] < 2) {
                                submitAuthentication(password);
                            } else {
                                retryCounter[0] = 0;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.show(FaceCameraActivity.this,
                                                R.string.net_word_error_info);
                                    }
                                });
                            }
                        }
                    });
                } else if (response.code() == 200) {
                    retryCounter[0] = 0;
                    String result = response.body().string();
                    BaseResponse base = JsonParser.fromJson(result, BaseResponse.class);
                    if (base == null) {
                        ToastUtils.show(MelteRaApplication.getAppContext(),
                                R.string.result_error);
                        return;
                    }
                    LogUtils.logInfo(className, "base.errorNumber-->" + base.code);
                    // Code "0" means the password was accepted: result 1 is set, the login flow
                    // starts, any recent push is replayed, and the screen closes. "400" shows the
                    // wrong-password toast.
                    if (base.code.equals("0")) {
                        setResult(1);
                        goToLogin(FaceCameraActivity.this);
                        handlePendingPush();
                        finish();
                    } else if (base.code.equals("400")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(FaceCameraActivity.this, R.string.psw_incorrect);
                            }
                        });
                    }
                }

            }
        });
    }

    /**
     * Only acts when the stored unread push has a datetime. It cancels notification id 1, marks
     * every push read, and re-dispatches the message only if it is at most 30000 ms old. For
     * example, a push 20000 ms old is enqueued, while one 45000 ms old is dropped but still marked
     * read. The datetime must parse as a long, or Long.valueOf throws.
     */
    private void handlePendingPush() {
        PushInfo unreadPush = lockManager.getUnreadPush();
        if (unreadPush.getDatetime() != null) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(1);
            lockManager.markAllPushRead();
            long time = Long.valueOf(unreadPush.getDatetime());
            if (System.currentTimeMillis() - time <= 30000) {
                PushMessageHandleService.enqueue(FaceCameraActivity.this, unreadPush.getMessage());
            }
        }
    }

    private void setupActionBar() {
        actionBar.setVisibility(View.VISIBLE);
        actionBar.setCenterStr(title + "");
        actionBar.setLeftRes(R.drawable.ba_back);
        // Only the left button ids finish the screen; clicks elsewhere on the action bar are
        // ignored.
        actionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btn_actionbar_left || id == R.id.ll_actionbar_left) {
                    finish();
                }
            }
        });
    }

    /**
     * Releases any held camera first, so at most one is open through this field. Locks on the
     * activity, the same monitor used by releaseCamera, scheduleNextFrame and FrameDetectTask.
     * Returns false if Camera.open throws, for example when the camera is in use, after reporting
     * the exception.
     */
    private boolean openCamera(int id) {
        boolean result = false;
        synchronized (this) {
            try {
                releaseCamera();
                camera = Camera.open(id);
                if (camera != null) {
                    result = true;
                }
            } catch (Exception e) {
                LogUtils.logError(className, "failed to open Camera");
                ErrorReporter.report(e);
            }
        }
        return result;
    }

    private void releaseCamera() {
        synchronized (this) {
            // The preview is detached before the camera is released and nulled; other code treats
            // camera == null as "released".
            preview.setCamera(null, null);
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released on every pause so other apps can use it; onResume reopens it.
        releaseCamera();
        orientationListener.disable();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The orientation listener is only re-enabled when the front camera actually opened.
        if (openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)) {
            preview.setCamera(camera, this);
            orientationListener.enable();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        //密码验证弹窗不进行图片帧检测
        if (dialog != null && dialog.isShowing()) return;
        // A running task means this frame is dropped. A pending one is cancelled and replaced. A
        // finished one is simply replaced by the new task.
        if (detectTask != null)
            switch (detectTask.getStatus()) {
                case RUNNING:
                    return;
                case PENDING:
                    detectTask.cancel(false);
            }

        detectTask = new FrameDetectTask(data);
        detectTask.execute((Void) null);
    }


    /**
     * GETs the face-create URL with userName and all collected faceIds. res_code 0 sets RESULT_OK,
     * posts RefreshEvent(6) and finishes. 1015 deletes the existing record and tries again. Any
     * other code, or a network error, sets RESULT_CANCELED, shows a toast and finishes.
     */
    private void registerFace() {
        showLoading();
        RequestQueueProvider.getRequestQueue(getApplicationContext()).add(
                new GetRequest<>(
                        ApiConfig.faceCreateUrl(userName, faceIds),
                        PersonResponse.class,
                        new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                PersonResponse res = (PersonResponse) response;
                                hideLoading();
                                if (res.res_code == 0) {
                                    ToastUtils.show(FaceCameraActivity.this, getString(R.string.get_data_success));
                                    setResult(RESULT_OK);
                                    EventBus.getDefault().post(new RefreshEvent(6));
                                    finish();
                                } else if (res.res_code == 1015) {
                                    deleteFaceThenRegister();
                                } else {
                                    setResult(RESULT_CANCELED);
                                    ToastUtils.show(FaceCameraActivity.this, res.message);
                                    finish();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LogUtils.logInfo(className, "create person failed");
                                hideLoading();
                                setResult(RESULT_CANCELED);
                                ToastUtils.show(FaceCameraActivity.this, getString(R.string.regist_failed));
                                finish();
                            }
                        }));
    }

    /**
     * Deletes the user's stored face record and, if res.success is true, calls registerFace again
     * with the same faceIds. A false success or a network error shows the "already registered"
     * toast, posts FaceEvent(0) and finishes.
     */
    private void deleteFaceThenRegister() {
        RequestQueueProvider.getRequestQueue(getApplicationContext()).add(
                new GetRequest<DelFaceResponse>(
                        ApiConfig.peopleDeleteUrl(userName),
                        DelFaceResponse.class,
                        new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                hideLoading();
                                DelFaceResponse res = (DelFaceResponse) response;
                                LogUtils.logError("验证返回的结果", "deleted===" + res.deleted);
                                LogUtils.logError("验证返回的结果", "success===" + res.success);
                                if (res.success) {
                                    registerFace();
                                } else {
                                    ToastUtils.show(FaceCameraActivity.this,
                                            getString(R.string.is_regist_face));
                                    EventBus.getDefault().post(
                                            new FaceEvent(0));
                                    finish();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideLoading();
                        ToastUtils.show(FaceCameraActivity.this, getString(R.string.is_regist_face));
                        EventBus.getDefault().post(new FaceEvent(0));
                        finish();
                    }
                }));
    }

    /**
     * A match needs res.result true and a similarity strictly above 80, so a similarity of exactly
     * 80 is rejected. On a match the base class is marked authenticated, result 1 is set, events
     * are posted, the change-security callback gets onSuccess, pending pushes are handled, and the
     * screen finishes.
     */
    private void verifyFace(String faceId) {
        RequestQueueProvider.getRequestQueue(getApplicationContext()).add(
                new GetRequest<>(
                        ApiConfig.faceMatchUrl(userName, faceId),
                        VerifyResponse.class,
                        new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                hideLoading();
                                VerifyResponse res = (VerifyResponse) response;
                                LogUtils.logError("验证返回的结果", "result===" + res.result);
                                LogUtils.logError("验证返回的结果", "similarity===" + res.similarity);
                                LogUtils.logError("验证返回的结果", "dynamicode===" + res.dynamicode);
                                LogUtils.logError("验证返回的结果", "res_code===" + res.res_code);
                                if (res.result && res.similarity > 80) {
                                    // The success toast appears only in verify mode when not
                                    // started with fromType 1.
                                    if (type == TYPE_FACE_VERIFY && fromType != 1) {
                                        ToastUtils.show(FaceCameraActivity.this, R.string.face_success);
                                    }

                                    BaseSecurityActivity.markAuthenticated(); //auth success!
                                    setResult(1);
                                    // Screen lock posts RefreshEvent(1); registration and verify
                                    // post RefreshEvent(6). With fromType 1, verify posts both 6
                                    // and 1.
                                    if (type == TYPE_SCREEN_LOCK) {
                                        EventBus.getDefault().post(new RefreshEvent(1));
                                    } else {
                                        EventBus.getDefault().post(new RefreshEvent(6));
                                    }
                                    if (fromType == 1) {
                                        EventBus.getDefault().post(new RefreshEvent(1));
                                    }

                                    if (isFromChangeSecurity && pendingCallback != null) {
                                        pendingCallback.onSuccess();
                                        pendingCallback = null;
                                    }
                                    handlePendingPush();
                                    finish();
                                } else {
                                    // A failed match leaves the screen open with a retry dialog,
                                    // but a change-security callback is already cancelled at this
                                    // point.
                                    showRetryDialog(getString(R.string.verify_failed));
                                    if (isFromChangeSecurity && pendingCallback != null) {
                                        pendingCallback.onCancel();
                                        pendingCallback = null;
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error the callback is cancelled before the retry dialog is
                        // shown, the same as on a failed match.
                        if (isFromChangeSecurity && pendingCallback != null) {
                            pendingCallback.onCancel();
                            pendingCallback = null;
                        }

                        hideLoading();
                        showRetryDialog(getString(R.string.verify_failed));
                    }
                }));
    }

    /**
     * Called from FrameDetectTask on its background thread. If base64 encoding throws or yields an
     * empty string, no request is queued. Otherwise the image is form-posted with
     * ApiConfig.faceParams. A reply goes to onFaceDetected, and a network error re-arms capture
     * through scheduleNextFrame.
     */
    void uploadForDetect(Bitmap bitmap) {
        String base64;
        try {
            base64 = ImageUtils.toBase64(bitmap);
        } catch (IOException e) {
            ErrorReporter.report(e);
            base64 = null;
        }
        if (TextUtils.isEmpty(base64))
            return;
        RequestQueueProvider.getRequestQueue(getApplicationContext()).add(
                new FormPostRequest<>(
                        ApiConfig.faceCheckUrl,
                        DetectResponse.class,
                        ApiConfig.faceParams(base64),
                        new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                onFaceDetected((DetectResponse) response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                scheduleNextFrame();
                            }
                        }));
    }

    /**
     * Only the first face in the response is used. In registration mode the id is collected: the
     * first and second detections show progress dialog 1 and then 2, and the third reaches three
     * ids and calls registerFace. Verify and screen-lock modes both go to verifyFace. No face
     * re-arms capture.
     */
    public void onFaceDetected(DetectResponse res) {
        if (res.face != null && res.face.size() > 0) {
            LogUtils.logInfo(className, "detected face.....");
            showLoading();
            switch (type) {
                case TYPE_FACE_REGIST:
                    faceIds.add(res.face.get(0).face_id);
                    if (faceIds.size() >= 3) {
                        registerFace();
                    } else {
                        showProgressDialog(faceIds.size());
                    }
                    break;
                case TYPE_FACE_VERIFY:
                    verifyFace(res.face.get(0).face_id);
                    break;
                case TYPE_SCREEN_LOCK:
                    verifyFace(res.face.get(0).face_id);
                    break;
                default:
                    // For an unknown type the loading indicator started above is hidden and
                    // nothing else happens.
                    hideLoading();
                    break;
            }
        } else {
            LogUtils.logInfo(className, "no face....");
            scheduleNextFrame();
        }
    }

    /**
     * Skipped while finishing or while another dialog in retryDialog is showing. Only progress
     * values 1 and 2 build a dialog. Continue re-arms capture for the next face. Cancel dismisses
     * it and hides the loading indicator without re-arming.
     */
    protected void showProgressDialog(int progress) {
        if (FaceCameraActivity.this.isFinishing())
            return;
        if (retryDialog != null && retryDialog.isShowing()) {
            return;
        }
        if (progress == 1 || progress == 2) {
            String msg = progress == 1 ? getString(R.string.face_progress_1) : getString(R.string.face_progress_2);
            retryDialog = new SecurityGoonDialog(FaceCameraActivity.this, null,
                    msg, getString(R.string.cancel), getString(R.string.lockpattern_continue_button_text), new AuthDialogs.HintCallback() {
                @Override
                public void onConfirm() {
                    if (retryDialog != null) {
                        retryDialog.dismiss();
                    }
                    scheduleNextFrame();
                }

                @Override
                public void onIgnore() {
                    if (retryDialog != null) {
                        retryDialog.dismiss();
                    }
                    hideLoading();
                }
            });
        }
    }

    /**
     * Same guards as showProgressDialog, so at most one of these dialogs is showing through the
     * field. Retry re-arms frame capture; Cancel only dismisses the dialog.
     */
    protected void showRetryDialog(String msg) {
        if (FaceCameraActivity.this.isFinishing())
            return;
        if (retryDialog != null && retryDialog.isShowing()) {
            return;
        }

        retryDialog = new SecurityGoonDialog(FaceCameraActivity.this, null,
                msg, getString(R.string.cancel), getString(R.string.lockpattern_retry_button_text), new AuthDialogs.HintCallback() {
            @Override
            public void onConfirm() {
                if (retryDialog != null) {
                    retryDialog.dismiss();
                }
                scheduleNextFrame();
            }

            @Override
            public void onIgnore() {
                if (retryDialog != null) {
                    retryDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // In screen-lock mode, back does not finish the screen. It opens the home screen and
        // broadcasts CLOSE_SYSTEM_DIALOGS with reason "Home", so the lock stays in place
        // underneath.
        if (TYPE_SCREEN_LOCK == type) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
            Intent intent = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
            intent.putExtra("reason", "Home");
            sendBroadcast(intent);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Tracks device orientation while the screen is active; enabled in onCreate and onResume,
     * disabled in onPause.
     */
    class OrientationTracker extends OrientationEventListener {
        public OrientationTracker(Context context) {
            super(context, SensorManager.SENSOR_DELAY_NORMAL);
        }

        @Override
        public void onOrientationChanged(int orientationToTrack) {
            // ORIENTATION_UNKNOWN is reported when the device is flat, and such readings are
            // skipped so they don't disturb the smoothed value.
            if (orientationToTrack == OrientationEventListener.ORIENTATION_UNKNOWN)
                return;
            orientation = AppInfoUtil.smoothOrientation(orientationToTrack, orientation);
            // The stored rotation is the smoothed sensor orientation plus
            // AppInfoUtil.getDisplayRotation, updated only when that sum changes.
            int rotationToTrack = orientation + AppInfoUtil.getDisplayRotation(FaceCameraActivity.this);
            if (displayRotation != rotationToTrack) {
                displayRotation = rotationToTrack;
            }
        }
    }

    /**
     * Hides loading, then, if a camera is held, sets a one-shot preview callback 300 ms later, so
     * only the next frame reaches onPreviewFrame. new Handler() binds to the calling thread's
     * Looper, so this must be called on a looper thread such as the UI thread. The camera is
     * checked again inside the runnable because onPause may release it during the delay.
     */
    void scheduleNextFrame() {
        hideLoading();
        synchronized (this) {
            if (camera == null)
                return;
            final Handler handler = new Handler();
            long delay = 300;
            LogUtils.logInfo(className, "delay frame is : " + delay);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (camera != null)
                        camera.setOneShotPreviewCallback(FaceCameraActivity.this);
                }
            }, delay);
        }
    }


    /**
     * A CloseEvent with value 5 closes the screen unless it is already finishing; it is delivered
     * on the posting thread.
     */
    @Subscribe
    public void onEvent(CloseEvent event) {
        if (event.getValue() == 5 && !isFinishing()) {
            finish();
        }
    }

    /**
     * RefreshEvent 3 closes the screen on the main thread. This class itself posts only values 1
     * and 6, so its own posts never trigger this.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshEvent event) {
        LogUtils.logInfo(className, "event.getTag()-->" + event.getValue());
        if (event.getValue() == 3) {
            finish();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static field is cleared only if it still points to this object, so destroying an
        // older instance does not clear a newer live one.
        if (instance == this) {
            instance = null;
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        // Unregistering here balances the register call in onCreate.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Converts one preview buffer to a bitmap and uploads it. frameData is the buffer handed to
     * onPreviewFrame.
     */
    class FrameDetectTask extends AsyncTask<Void, Void, Void> {

        private byte[] frameData;

        FrameDetectTask(byte[] data) {
            frameData = data;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Camera.Size size;
            // The preview size is read under the activity lock with a null check, so a camera
            // already released by onPause is not queried. The conversion itself runs outside the
            // lock.
            synchronized (FaceCameraActivity.this) {
                if (camera == null)
                    return null;
                size = camera.getParameters().getPreviewSize();
            }
            int width = size.width;
            int height = size.height;
            // The buffer is treated as NV21 at the preview size; a size that does not match the
            // buffer would produce a wrong image.
            YuvImage yuvImage = new YuvImage(frameData, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream(frameData.length);
            // The full frame is compressed at quality 100; if compression fails, nothing is
            // uploaded.
            if (!yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, baos)) {
                return null;
            }
            byte[] rawImage = baos.toByteArray();
            // The decoded bitmap is rotated by -90 degrees before upload, and the upload is
            // started from this background thread.
            Bitmap bitmap = ImageUtils.rotateBitmap(BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length), -90.0F);
            uploadForDetect(bitmap);
            return null;
        }
    }
}
