/*
 * Drives a real-name check: the user photographs an identity card with the camera app, the front
 * photo is sent as Base64 to an OCR call whose name and ID number fill the two text fields, and
 * submit sends those fields, the image path from the launching intent and the stored username to a
 * face-authentication call. On success the stored user is flagged as verified and the screen
 * closes. A separate password check posts an encrypted password with the saved access token,
 * refreshing the token and retrying after a 401. An orientation listener keeps a photo rotation
 * value current, and event-bus messages can close the screen from elsewhere.
 */
package com.meltera.idp4.activity.face;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.meltera.certificateloginlibrary.callback.AuthFaceCallback;
import com.meltera.certificateloginlibrary.callback.OCRFaceCallback;
import com.meltera.certificateloginlibrary.certificatelogin.CertificateLogin;
import com.meltera.certificateloginlibrary.request.AuthFaceBean;
import com.meltera.certificateloginlibrary.utils.ImageUtils;
import com.meltera.idp4.R;
import com.meltera.idp4.activity.base.BaseSecurityActivity;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.db.UserLoginAndLockManager;
import com.meltera.idp4.domain.AccessTokenDto;
import com.meltera.idp4.domain.AuthenticateBean;
import com.meltera.idp4.domain.IDPUser;
import com.meltera.idp4.domain.PushInfo;
import com.meltera.idp4.net.response.BaseResponse;
import com.meltera.idp4.net.response.OCRBackResponse;
import com.meltera.idp4.service.PushMessageHandleService;
import com.meltera.idp4.utils.JzytJin;
import com.meltera.idp4.view.MyNormalActionBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.CardImageHelper;
import unnamed.CipherUtils;
import unnamed.LogUtils;
import unnamed.TokenRefresher;
import unnamed.ToastUtils;
import unnamed.AppInfoUtil;
import unnamed.ProgressDialogUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import unnamed.ErrorReporter;
import unnamed.CloseEvent;
import unnamed.RefreshEvent;
import unnamed.ApiConfig;
import unnamed.AuthInterceptor;
import unnamed.JsonParser;

public class OCRActivity extends BaseSecurityActivity implements View.OnClickListener
{
    private static final String TAG = OCRActivity.class.getName();

    // Counts 401 responses while verifying the password
    static final int[] retryCount = new int[]{0};

    private LinearLayout faceLayout;
    /**
     * Set only in takePhoto; onActivityResult builds the CARD1/CARD2 paths from it, so a result
     * handled by this instance needs takePhoto to have run first.
     */
    private String cardDirPath;
    private ImageView cardImageView;
    private EditText nameEditText;
    private EditText idNumberEditText;
    private MyNormalActionBar actionBar;
    private String title;

    private boolean fromChangeSecurity = false;//是否是从安全设置界面进入的
    private UserLoginAndLockManager loginLockManager;
    private EventBus eventBus;
    private String userName; // 需要验证的用户的userName
    /**
     * Defaults to 2001 when the intent has no "type" extra; 2003 changes what the back key does.
     */
    private int requestType; // 调用者身份
    private int fromType;

    /**
     * Last smoothed sensor orientation in degrees, fed back into smoothOrientation as the previous
     * value on each update.
     */
    private int deviceOrientation;
    private OrientationListener orientationListener;
    /**
     * Raw sum of the device orientation and the display rotation, with no reduction modulo 360.
     */
    private int photoRotation;
    /**
     * Taken from the "image" extra; verifyRealName refuses to submit while it is null.
     */
    private String imagePath;
    /**
     * Receives sensor orientation at normal delay and keeps deviceOrientation and photoRotation up
     * to date while enabled.
     */
    class OrientationListener extends OrientationEventListener
    {

        public OrientationListener(Context context)
        {
            super(context, SensorManager.SENSOR_DELAY_NORMAL);
        }

        @Override
        public void onOrientationChanged(int orientation)
        {
            // Unknown orientation (for example, a device lying flat) is ignored, so the last known
            // values stay.
            if (orientation == ORIENTATION_UNKNOWN)
            {
                return;
            }
            // Smoothing uses the previous value, so small wobbles around a boundary do not flip
            // the stored orientation.
            deviceOrientation = AppInfoUtil.smoothOrientation(orientation, deviceOrientation);
            int rotation = deviceOrientation + AppInfoUtil.getDisplayRotation(OCRActivity.this);
            if (photoRotation != rotation)
            {
                photoRotation = rotation;
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the user moves between the camera app and the form.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_ocr);
        actionBar = (MyNormalActionBar) findViewById(R.id.my_top_bar);
        title = getIntent().getStringExtra("title");
        imagePath = getIntent().getStringExtra("image");
        fromChangeSecurity = getIntent().getBooleanExtra("isFromChangeSecurity", false);
        // Falls back to the OCR title string when the caller passed no title.
        if (TextUtils.isEmpty(title))
        {
            title = getString(R.string.ocr_recognition);
        }
        eventBus = EventBus.getDefault();
        // Guards against registering twice; onDestroy unregisters.
        if (!eventBus.isRegistered(this))
            eventBus.register(this);
        loginLockManager = new UserLoginAndLockManager(this);
        initActionBar();
        userName = getIntent().getStringExtra("name");
        requestType = getIntent().getIntExtra("type", FaceCameraActivity.TYPE_FACE_REGIST);
        fromType = getIntent().getIntExtra("from_type", 0);
        initViews();
        orientationListener = new OrientationListener(this);

        // Starts orientation updates as soon as the screen is created.
        orientationListener.enable();
        //为了不出现android.os.FileUriExposedException的问题
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // The replacement VM policy is process-wide, so it affects every component in the app, not
        // just this screen.
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    /**
     * Only the photo image and the submit button get click listeners; both route to onClick.
     */
    private void initViews()
    {
        cardImageView = (ImageView) findViewById(R.id.iv_card1);
        ImageView picImageView = (ImageView) findViewById(R.id.iv_makephoto1);
//图片选择
        picImageView.setOnClickListener(this);
        faceLayout = (LinearLayout) findViewById(R.id.face_ll);
        Button submitButton = (Button) findViewById(R.id.btn_face_submit);
        submitButton.setOnClickListener(this);
        nameEditText = (EditText) findViewById(R.id.et_username_net_app);
        idNumberEditText = (EditText) findViewById(R.id.et_secret_net_app);
    }



    /**
     * Dismissed in onDestroy if set.
     */
    private AlertDialog loadingDialog;


    /**
     * Encrypts the password with the key returned by JzytJin.keyFromJNI, wraps the result in an
     * AuthenticateBean serialized by Gson, and posts it to the verify-password URL with the saved
     * bearer token. The call is asynchronous, so the method returns before any result arrives.
     */
    @Override
    public void submitAuthentication(final String formPsw)
    {
        JzytJin jin = new JzytJin();
        String key = jin.keyFromJNI();

        final String encryptedPassword = CipherUtils.encrypt(formPsw, key);


        final String url = ApiConfig.verifyPasswordUrl();


        OkHttpClient client;

        // With custom SSL on, the client gets the SSL socket factory from AuthInterceptor and the
        // application header interceptor; otherwise a default client is used.
        if (AppInfoUtil.needsInterceptors(OCRActivity.this)) {

            OkHttpClient.Builder clientBuilder =new OkHttpClient.Builder();
            clientBuilder.sslSocketFactory(new AuthInterceptor().createSslSocketFactory(this));
            clientBuilder.addInterceptor(new MelteRaApplication.HeaderInterceptor());
            client=clientBuilder.build();

        } else {

            client =new OkHttpClient();

        }


        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

        AuthenticateBean authenticateBean = new AuthenticateBean(encryptedPassword);
        LogUtils.logInfo(TAG,"bean->"+authenticateBean.toString());
        RequestBody requestBody = RequestBody.create(mediaType, new Gson().toJson(authenticateBean));


        // Token comes from the application-wide saved AccessTokenDto, the same source the refresh
        // path updates before a retry.
        AccessTokenDto accessTokenDto = AccessTokenDto.getAccessTokenDto(MelteRaApplication.getInstance());

        String accessToken = accessTokenDto.accessToken;


        Request request = new Request.Builder()

                .url(url)
                .header("Authorization", "bearer " + accessToken)
                .post(requestBody)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback()
        {
            @Override
            public void onFailure(Call httpCall, IOException e)
            {
                // Network failure dismisses the progress dialog and shows the network error toast
                // on the UI thread.
                LogUtils.logInfo(TAG,"e-->"+e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialogUtils.dismiss();
                            ToastUtils.show(OCRActivity.this, R.string.net_word_error_info);
                        }
                    });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtils.logInfo(TAG,"response.code()-->"+response.code());

                // A 401 bumps the shared counter, refreshes the token and resubmits while the
                // count is below 2: the first 401 gives count 1 and a retry, the second gives
                // count 2 and only a toast. The counter is static; a 200 reply or that toast sets
                // it back to 0, so the next check starts afresh.
                if (response.code() == 401) {

                    retryCount[0]++;

                    TokenRefresher.getInstance().refreshAccessToken(MelteRaApplication.getInstance(), new TokenRefresher.RefreshCallback() {
                        @Override
                        public void onSuccess() {

                            if (retryCount[0] < 2) {

                                submitAuthentication(formPsw);
                            } else {
                                retryCount[0] = 0;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        ToastUtils.show(OCRActivity.this, R.string.net_word_error_info);


                                    }
                                });

                            }

                        }
                    });


                } else if (response.code() == 200) {
                    retryCount[0] = 0;
                    // A 200 body is parsed into BaseResponse; an unparseable body yields null and
                    // a result-error toast.
                    BaseResponse base = JsonParser.fromJson(response.body().string(), BaseResponse.class);

                    if (base == null) {

                        ToastUtils.show(MelteRaApplication.getInstance(), R.string.result_error);

                        return;
                    }

                    LogUtils.logInfo(TAG,"base.errorNumber-->"+base.code);

                    // Code "0" means the password was accepted: pending push state is cleared and
                    // the screen closes. "400" shows the wrong-password toast; any other code does
                    // nothing.
                    if (base.code.equals("0")) {


                        clearPushNotification();
                        finish();


                    } else if (base.code.equals("400")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                ToastUtils.show(OCRActivity.this, R.string.psw_incorrect);

                            }
                        });


                    }


                }
            }
        });

    }
    /**
     * Cancels notification id 1 and marks all pushes read when an unread push has a datetime. The
     * datetime is read as epoch milliseconds; a push at most 30000 ms old is re-enqueued for
     * handling. Example: pushed 12000 ms ago is enqueued, pushed 45000 ms ago is dropped.
     */
    private void clearPushNotification() {
        PushInfo pushInfo = loginLockManager.getUnreadPush();
        if (pushInfo.getDatetime() != null) {
            NotificationManager notificationManager = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1);
            loginLockManager.markAllPushRead();
            Long pushTime = Long.valueOf(pushInfo.getDatetime());
            long now = System.currentTimeMillis();
            long elapsed = now - pushTime;
            if (elapsed <= 30000L) {
                PushMessageHandleService.enqueue(this, pushInfo.getMessage());
            }
        }
    }




    private void initActionBar()
    {
        actionBar.setVisibility(View.VISIBLE);
        actionBar.setCenterStr("" + title);
        actionBar.setLeftRes(R.drawable.ba_back);
        actionBar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both the left button and its container close the screen.
                switch (v.getId())
                {
                    case R.id.btn_actionbar_left:
                    case R.id.ll_actionbar_left:
                    {
                        finish();
                    }
                    break;
                }
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }


    @Override
    public void onClick(View v)
    {
        // Submit starts verification; the photo image starts the camera for the front side (num 1,
        // request code 100).
        int id = v.getId();
        if (id == R.id.btn_face_submit)
        {
            verifyRealName();
        }
        else if (id == R.id.iv_makephoto1)
        {
            takePhoto(1);
        }
    }

    /**
     * Checks in order the access token, the stored user, the image path, the name and the ID
     * number, and stops at the first missing one with a toast. Only then does it show progress and call
     * authFace.
     */
    private void verifyRealName()
    {
        AccessTokenDto accessTokenDto = AccessTokenDto.getAccessTokenDto(MelteRaApplication.getInstance());

        if(TextUtils.isEmpty(accessTokenDto.accessToken)){
            ToastUtils.show(this,"请重新登录");
            return;
        }

        IDPUser idpUser = IDPUser.getIDPUser(this);
        if(idpUser == null || idpUser.username == null){
            ToastUtils.show(this,"请重新登录");
            return;
        }
        String idNumber = idNumberEditText.getText().toString().trim();
        String realName = nameEditText.getText().toString().trim();
        if(imagePath == null){
            ToastUtils.show(this,"请活体识别人脸");
            return;
        }
        if(TextUtils.isEmpty(realName)){
            ToastUtils.show(this,"请身份证识别得到姓名");
            return;
        }
        if(TextUtils.isEmpty(idNumber)){
            ToastUtils.show(this,"请身份证识别得到身份证号");
            return;
        }

        // Progress is hidden in both authFace callbacks.
        showLoading();
        AuthFaceBean bean = new AuthFaceBean()
                .idNumber(idNumberEditText.getText().toString().trim())
                .realname(nameEditText.getText().toString().trim())
                .username(idpUser.username)
                .image(imagePath);
       // On success the cached user gets realNameFlag set and is stored again before the screen
       // closes.
       CertificateLogin.getInstance(this).authFace(accessTokenDto.accessToken, bean, new AuthFaceCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "onSuccess: ");
                hideLoading();
                ToastUtils.show(OCRActivity.this,"实名认证成功");
                idpUser.realNameFlag = true;
                IDPUser.storeIDPUserInfo(MelteRaApplication.getInstance(),idpUser);
                finish();
            }

           @Override
           public void onFail(int errorCode, String message) {
               Log.d(TAG, "onFail: "+errorCode);
               hideLoading();
               // Prefers the server message; without one, shows a generic failure text with the
               // numeric code.
               if(!TextUtils.isEmpty(message)){
                   ToastUtils.show(OCRActivity.this,message);
               }else{
                   ToastUtils.show(OCRActivity.this,"实名认证失败："+errorCode);
               }
           }
       });
    }

    /**
     * num picks both the file name and the request code: 1 gives CARD1.jpg and code 100, 2 gives
     * CARD2.jpg and code 101, the pairs that onActivityResult expects.
     */
    private void takePhoto(int num)
    {
        cardDirPath = Environment.getExternalStorageDirectory() + "/CARD";

        File cardDir = new File(cardDirPath);
        // mkdirs also returns false when the directory already exists; an IOException from the
        // fallback is reported, not thrown.
        if (!cardDir.mkdirs())
        {
            try
            {
                cardDir.createNewFile();
            }
            catch (IOException e)
            {
                ErrorReporter.report(e);
            }
        }

        String photoName = "CARD" + num + ".jpg";
        File photoFile = new File(cardDir.getAbsolutePath(), photoName);
        // A file Uri is passed as EXTRA_OUTPUT so the camera app writes the full-size image
        // straight to that path, which depends on the VM policy set in onCreate.
        Uri imageUri = Uri.fromFile(photoFile);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, num + 99);
    }





    /**
     * Handling is keyed on requestCode, and only a photo taken (RESULT_OK) is read; a cancelled
     * camera leaves the form as it was. A missing photo file raises FileNotFoundException, which
     * is reported and otherwise ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 100 && resultCode == RESULT_OK) {
            Bitmap cardImage = null;
            try (FileInputStream in = new FileInputStream(cardDirPath + "/CARD1.jpg")) {
                // The front photo is shown in the card view and then sent for OCR.
                cardImage = BitmapFactory.decodeStream(in);
                cardImageView.setImageBitmap(cardImage);
                recognizeIdCard(cardImage);

            } catch (IOException e) {
                ErrorReporter.report(e);
            }
        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            try {
                // The back photo is reached only when takePhoto was called with 2, and is passed
                // to CardImageHelper.
                Bitmap backImage = BitmapFactory.decodeStream(new FileInputStream(cardDirPath + "/CARD2.jpg"));
                CardImageHelper.handleBackImage(backImage);
            } catch (FileNotFoundException e) {
                ErrorReporter.report(e);
            }
        }
    }

    /**
     * Returns quietly when the token is empty, the user is missing or Base64 encoding yields null,
     * so no progress dialog is left showing. Otherwise calls ocrFace with the token, username and
     * image.
     */
    private void recognizeIdCard(Bitmap cardImage) {

        AccessTokenDto accessTokenDto = AccessTokenDto.getAccessTokenDto(MelteRaApplication.getInstance());
        if(TextUtils.isEmpty(accessTokenDto.accessToken)){
            return;
        }
        IDPUser idpUser = IDPUser.getIDPUser(this);
        if(idpUser == null || idpUser.username == null){
            return;
        }
        String base64 = ImageUtils.createImgToBase64(cardImage);
        if(base64 == null){
            return;
        }
        showLoading();

        CertificateLogin.getInstance(OCRActivity.this)
                .ocrFace(accessTokenDto.accessToken, idpUser.username, base64,new OCRFaceCallback() {
                    @Override
                    public void onSuccess(String resultStr) {
                        hideLoading();
                        Gson gson = new Gson();
                        // OCR JSON fills the name and ID number fields that verifyRealName later
                        // reads; a null parse leaves them unchanged.
                        OCRBackResponse response = gson.fromJson(resultStr, OCRBackResponse.class);
                        if (response != null) {
                            nameEditText.setText(response.getName());
                            idNumberEditText.setText(response.getIdnum());

                        }
                        Log.d(TAG, "onSuccess: "+resultStr);
                    }

                    @Override
                    public void onFail(int errorCode, String message) {
                        Log.d(TAG, "onFail: "+errorCode);
                        // Failure only hides progress, leaving the fields as they were.
                        hideLoading();
                    }
                });

    }

    @Override
    public void onBackPressed()
    {
        // With request type 2003, back goes to the home screen and sends a close-system-dialogs
        // broadcast with reason "Home" instead of finishing, so this screen stays in its task.
        if (FaceCameraActivity.TYPE_SCREEN_LOCK == requestType)
        {
            Intent intent = new Intent(Intent.ACTION_MAIN);//android.intent.action.MAIN
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            closeIntent.putExtra("reason", "Home");
            sendBroadcast(closeIntent);

        }
        else
        {
            super.onBackPressed();
        }
    }

    @Subscribe
    public void onEvent(CloseEvent event)
    {
        // Only close value 5 finishes the screen, and only if it is not already finishing.
        if (event.getValue() == 5)
        {
            if (!isFinishing())
            {
                finish();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshEvent event)
    {
        LogUtils.logInfo(TAG, "event.getTag()-->" + event.getValue());
        // Refresh value 3 closes the screen.
        if (event.getValue() == 3)
        {
            finish();
        }

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The dialog is dismissed before the bus registration from onCreate is removed.
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
        }
        orientationListener.disable();
        EventBus.getDefault().unregister(this);
    }


}
