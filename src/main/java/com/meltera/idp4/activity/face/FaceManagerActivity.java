/*
 * Drives the face-login settings screen: a checkbox turns face unlock on or off, and two rows
 * start a trial verification or delete the enrolled face. Turning it on first needs the network.
 * For the ALI_CLOUD vendor it checks the server for a real-person authentication record, may offer
 * to run RPSDK, and then submits the audit result; other vendors query the face service and open
 * FaceCameraActivity to verify or enroll. The checkbox is not taken at face value: onResume and a
 * result code of 1 re-read the stored lock type. Loading is shown when each request starts and
 * hidden in both of its callbacks.
 */
package com.meltera.idp4.activity.face;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.alibaba.security.rp.RPSDK;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.meltera.idp4.R;
import com.meltera.idp4.activity.base.BaseLoadNoRevealActivity;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.db.UserLoginAndLockManager;
import com.meltera.idp4.domain.DelFaceResponse;
import com.meltera.idp4.domain.IDPUser;
import com.meltera.idp4.net.MyVolleyError;
import com.meltera.idp4.net.response.BaseResponse;
import com.meltera.idp4.net.response.EnterpriseRealPersonSetting;
import com.meltera.idp4.net.response.PersonResponse;
import com.meltera.idp4.net.response.RealPersonAuthRecordResponse;
import com.meltera.idp4.net.response.RealPersonVerifyToken;
import com.meltera.idp4.securitymodule.face.CloudAuthErrorEnum;
import com.meltera.idp4.securitymodule.face.FaceSetting;
import com.meltera.idp4.view.MyNormalActionBar;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import unnamed.AuthDialogs;
import unnamed.AccountIdUtil;
import unnamed.LogUtils;
import unnamed.NetworkUtils;
import unnamed.ToastUtils;
import unnamed.RequestTracker;
import org.greenrobot.eventbus.EventBus;
import unnamed.ConfirmDialog;
import unnamed.RefreshEvent;
import unnamed.GetRequest;
import unnamed.JsonGetRequest;
import unnamed.JsonPostRequest;
import unnamed.ApiConfig;
import unnamed.RequestQueueProvider;

public class FaceManagerActivity extends BaseLoadNoRevealActivity implements View.OnClickListener {

    /**
     * Reads and writes the per-user lock state; the checkbox mirrors its lock type, and unticking
     * the box writes lock type 0 here.
     */
    private UserLoginAndLockManager lockManager;

    @Bind(R.id.my_top_bar)
    MyNormalActionBar mTopBar;

    @Bind(R.id.chk_face)
    CheckBox chkFace;

    @Bind(R.id.ll_face)
    LinearLayout llFace;

    @Bind(R.id.rl_experience_face)
    RelativeLayout rlExperienceFace;

    @Bind(R.id.rl_delete_face)
    RelativeLayout rlDeleteFace;

    /**
     * Face-service key derived once from the current user id in onCreate; the face lookup and
     * delete URLs use it, and it is passed to the camera and verify activities.
     */
    private String userKey;
    /**
     * Base64 text of a FaceSetting JSON, read once in onCreate; submitVerifyResult decodes it,
     * adds the bizId and encodes it again.
     */
    private String authConfigJson;
    /**
     * Non-null while a delete confirmation is pending, so a second tap on the delete row does not
     * create another dialog; both dialog callbacks set it back to null.
     */
    private ConfirmDialog deleteDialog;
    /**
     * Read once in onCreate; ALI_CLOUD in any letter case selects the RPSDK real-person flow, and
     * any other value, null included, selects the face camera flow.
     */
    private String vendor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_manager);
        ButterKnife.bind(this);
        userKey = AccountIdUtil.toFaceId(IDPUser.getIDPUser(MelteRaApplication.getAppContext()).userId);
        lockManager = new UserLoginAndLockManager(this);
        initTopBar();

        rlExperienceFace.setOnClickListener(this);
        rlDeleteFace.setOnClickListener(this);
        vendor = EnterpriseRealPersonSetting.getVendor(this);
        authConfigJson = EnterpriseRealPersonSetting.getAuthConfigJson(this);
        // A CheckBox toggles itself before its click listener runs, so isChecked() here already
        // holds the state the user asked for; the enable paths below untick it again when they
        // fail.
        chkFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtils.logInfo("FaceManagerActivity", "chkFace.isChecked()==" + chkFace.isChecked());
                // Enabling needs the network; offline, the tick is undone at once and a toast
                // explains why.
                if (chkFace.isChecked() == true) {
                    if (NetworkUtils.isNetworkAvailable(FaceManagerActivity.this)) {
                        if ("ALI_CLOUD".equalsIgnoreCase(vendor)) {
                            checkRealPersonAuth();
                        } else {
                            openFaceCamera();
                        }
                    } else {
                        chkFace.setChecked(false);
                        ToastUtils.show(FaceManagerActivity.this, R.string.no_net);
                    }
                } else {
                    // Disabling is local only: lock type 0 with an empty gesture is stored for the
                    // current user and the face panel is hidden, with no server call.
                    lockManager.saveLockAndGesture(IDPUser.getIDPUser(MelteRaApplication.getAppContext()).userId, 0, "");
                    llFace.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Asks the server for the user's successful real-person authentication record. A record with a
     * non-empty username ticks the box and posts RefreshEvent 6; a null record or an empty
     * username changes nothing, leaving the box as the user clicked it. Any error unticks the box.
     */
    private void checkRealPersonAuth() {
        showLoading();
        RequestQueue queue = RequestQueueProvider.getRequestQueue(getApplicationContext());
        JsonGetRequest request = new JsonGetRequest<>(ApiConfig.authSuccessRecordUrl(), RealPersonAuthRecordResponse.class, ApiConfig.bearerAuthHeader(), new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                hideLoading();
                RealPersonAuthRecordResponse record = (RealPersonAuthRecordResponse) response;
                if (record != null && !TextUtils.isEmpty(record.getUsername())) {
                    chkFace.setChecked(true);
                    // The stored user is reloaded, given realNameFlag and written back, so later
                    // reads of IDPUser see the flag.
                    IDPUser user = IDPUser.getIDPUser(FaceManagerActivity.this);
                    user.realNameFlag = true;
                    IDPUser.storeIDPUserInfo(FaceManagerActivity.this, user);
                    EventBus.getDefault().post(new RefreshEvent(6));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                chkFace.setChecked(false);
                hideLoading();
                if (volleyError instanceof MyVolleyError) {
                    MyVolleyError myVolleyError = (MyVolleyError) volleyError;
                    String message = myVolleyError.getExceptionMessage();
                    ToastUtils.show(FaceManagerActivity.this, message);
                    // Only this exact server message leads to the real-person prompt; other texts
                    // are just shown as a toast, and errors that are not MyVolleyError show
                    // nothing.
                    if ("该账号还没通过实人认证".equals(message)) {
                        showRealPersonDialog();
                    }
                }
            }
        });
        RequestTracker.track(request);
        queue.add(request);
    }

    /**
     * Builds the prompt to start real-person authentication; confirming runs startRpSdk, and
     * cancelling only logs.
     */
    private void showRealPersonDialog() {
        new ConfirmDialog(this, null, "是否现在去实人", getString(R.string.cancel), getString(R.string.confirm), new AuthDialogs.HintCallback() {
            @Override
            public void onConfirm() {
                Log.d("FaceManagerActivity", "onNext: ");
                startRpSdk();
            }

            @Override
            public void onIgnore() {
                Log.d("FaceManagerActivity", "onCancle: ");
            }
        });
    }

    /**
     * Asks the server to start an authentication for the current username and vendor. The reply
     * carries a bizId and a verify token, and the token is used to launch RPSDK.
     */
    private void startRpSdk() {
        showLoading();
        RequestQueue queue = RequestQueueProvider.getRequestQueue(getApplicationContext());
        Map map = new HashMap();
        IDPUser idpUser = IDPUser.getIDPUser(MelteRaApplication.getAppContext());
        String userName = idpUser.username;
        map.put("username", userName);
        map.put("vendor", vendor);
        JsonPostRequest request = new JsonPostRequest<>(ApiConfig.startAuthUrl(), RealPersonVerifyToken.class, ApiConfig.bearerAuthHeader(), map, new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                hideLoading();
                RealPersonVerifyToken response = (RealPersonVerifyToken) o;
                // Kept final so the RPSDK callback, which runs after the SDK finishes, can still
                // send it to submitVerifyResult.
                final String bizId = response.getBizId();
                String verifyToken = response.getVerifyToken();
                RPSDK.start(verifyToken, FaceManagerActivity.this, new RPSDK.RPCompletedListener() {
                    @Override
                    public void onAuditResult(RPSDK.AUDIT audit, String s) {
                        Toast.makeText(FaceManagerActivity.this, "" + audit, Toast.LENGTH_SHORT).show();
                        //认证结果
                        Log.d("FaceManagerActivity", "onAuditResult: " + audit + "=" + s);
                        // Pass and fail are both submitted with the same bizId; AUDIT_NOT submits
                        // nothing and maps the SDK's code string through CloudAuthErrorEnum to a
                        // message.
                        if (audit == RPSDK.AUDIT.AUDIT_PASS) {
                            submitVerifyResult(bizId);
                        } else if (audit == RPSDK.AUDIT.AUDIT_FAIL) {
                            submitVerifyResult(bizId);
                        } else if (audit == RPSDK.AUDIT.AUDIT_NOT) {
                            //唤起过程异常，无法完成认证
                            CloudAuthErrorEnum errorEnum = CloudAuthErrorEnum.load(s);
                            ToastUtils.show(FaceManagerActivity.this, errorEnum.getMessage());
                        }
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (volleyError instanceof MyVolleyError) {
                    MyVolleyError myVolleyError = (MyVolleyError) volleyError;
                    String message = myVolleyError.getExceptionMessage();
                    ToastUtils.show(FaceManagerActivity.this, message);
                }
                hideLoading();
            }
        }, queue);
        RequestTracker.track(request);
        queue.add(request);
    }

    //提交验证结果
    private void submitVerifyResult(String bizId) {
        showLoading();
        RequestQueue queue = RequestQueueProvider.getRequestQueue(getApplicationContext());
        Map map = new HashMap();
        IDPUser idpUser = IDPUser.getIDPUser(MelteRaApplication.getAppContext());
        String userName = idpUser.username;
        // The stored config is decoded, parsed as FaceSetting, given the bizId, serialized and
        // Base64-encoded again to form verifyJsonStr. new String and getBytes use the platform
        // default charset in both directions.
        byte[] decode = Base64.getDecoder().decode(authConfigJson);
        String setting = new String(decode);
        Gson gson = new Gson();
        FaceSetting faceSetting = gson.fromJson(setting, FaceSetting.class);
        faceSetting.setBizId(bizId);
        String toJson = gson.toJson(faceSetting);
        byte[] bytes = Base64.getEncoder().encode(toJson.getBytes());
        map.put("username", userName);
        map.put("vendor", vendor);
        map.put("verifyJsonStr", new String(bytes));
        // On success the response is only logged; the box is ticked and RefreshEvent 6 posted
        // whatever the response contains.
        JsonPostRequest request = new JsonPostRequest<>(ApiConfig.authResultUrl(), BaseResponse.class, ApiConfig.bearerAuthHeader(), map, new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                BaseResponse response = (BaseResponse) o;
                Log.d("FaceManagerActivity", response.toString());
                hideLoading();
                chkFace.setChecked(true);
                EventBus.getDefault().post(new RefreshEvent(6));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (volleyError instanceof MyVolleyError) {
                    MyVolleyError myVolleyError = (MyVolleyError) volleyError;
                    String message = myVolleyError.getExceptionMessage();
                    ToastUtils.show(FaceManagerActivity.this, message);
                }
                hideLoading();
            }
        }, queue);
        RequestTracker.track(request);
        queue.add(request);
    }

    //打开人脸识别
    private void openFaceCamera() {
        // Looks up the user's faces on the face service. With face_count above zero the camera
        // opens in verify mode; with zero it opens for enrollment, with userKey as name and the
        // registration title. Any request error unticks the box.
        showLoading();
        RequestQueueProvider.getRequestQueue(getApplicationContext()).add(new GetRequest<>(ApiConfig.faceGetUrl(userKey), PersonResponse.class, new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                PersonResponse personResponse = (PersonResponse) o;
                if (personResponse.face_count > 0) {
                    FaceCameraActivity.startForVerify(FaceManagerActivity.this, userKey);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(FaceManagerActivity.this, FaceCameraActivity.class);
                    intent.putExtra("name", userKey);
                    intent.putExtra("title", getString(R.string.face_regist));
                    startActivity(intent);
                }
                hideLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                chkFace.setChecked(false);
                ToastUtils.show(FaceManagerActivity.this, R.string.network_error_can_not_user_face);
                hideLoading();
            }
        }));
    }

    /**
     * Sets the bar's title and back icon; the listener finishes the screen only when the clicked
     * view's id is one of the two left-side ids.
     */
    private void initTopBar() {
        mTopBar.setVisibility(View.VISIBLE);
        mTopBar.setCenterStr(getString(R.string.face_recognition));
        mTopBar.setLeftRes(R.drawable.ba_back);
        mTopBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btn_actionbar_left || id == R.id.ll_actionbar_left) {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading on every resume reverts a tick left by an enable flow that did not finish,
        // for example after returning from the camera or SDK screens.
        refreshLockState();
    }

    /**
     * Makes the checkbox follow the stored state rather than the last click; any other lock type,
     * such as the 0 written on disable, shows it unchecked.
     */
    private void refreshLockState() {
        // lock type 3 means face unlock is enabled
        if (lockManager.getUserState(IDPUser.getIDPUser(this).userId).getLockType() == 3) {
            chkFace.setChecked(true);
        } else {
            chkFace.setChecked(false);
        }
    }

    /**
     * Handles the two rows registered in onCreate; both need the network and show the no_net toast
     * when offline.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_experience_face:
                if (NetworkUtils.isNetworkAvailable(FaceManagerActivity.this)) {
                    // Picks the activity by vendor, as enabling does: FaceVerifyActivity for
                    // ALI_CLOUD, FaceCameraActivity in verify mode otherwise.
                    if ("ALI_CLOUD".equalsIgnoreCase(vendor)) {
                        FaceVerifyActivity.start(this , userKey);
                    } else {
                        FaceCameraActivity.startForVerify(FaceManagerActivity.this, userKey);
                    }
                } else {
                    ToastUtils.show(FaceManagerActivity.this, R.string.no_net);
                }
                break;
            case R.id.rl_delete_face:
                if (NetworkUtils.isNetworkAvailable(this)) {
                    if (deleteDialog == null) {
                        showDeleteDialog();
                    }
                } else {
                    ToastUtils.show(FaceManagerActivity.this, R.string.no_net);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Creates the confirmation dialog and keeps it in deleteDialog; confirming starts the delete,
     * and either choice clears the field so the row can open a new dialog.
     */
    private void showDeleteDialog() {
        deleteDialog = new ConfirmDialog(FaceManagerActivity.this, null, getResources().getString(R.string.txt_delete_hint), getString(R.string.cancel), getString(R.string.confirm), new AuthDialogs.HintCallback() {
            @Override
            public void onConfirm() {
                deleteFace();
                deleteDialog = null;
            }

            @Override
            public void onIgnore() {
                deleteDialog = null;
            }
        });
    }

    /**
     * Deletes the user's faces on the face service by userKey. If the success flag is set, face
     * unlock is switched off locally only when the stored lock type is 3, the box is unticked
     * either way, and the face panel is hidden. A false flag shows a failure toast, and any
     * request error shows the no_net toast.
     */
    private void deleteFace() {
        showLoading();
        RequestQueueProvider.getRequestQueue(getApplicationContext()).add(new GetRequest<>(ApiConfig.peopleDeleteUrl(userKey), DelFaceResponse.class, new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                hideLoading();
                DelFaceResponse response = (DelFaceResponse) o;
                LogUtils.logInfo("验证返回的结果", "deleted===" + response.deleted);
                if (response.success) {
                    if (lockManager.getUserState(IDPUser.getIDPUser(FaceManagerActivity.this).userId).getLockType() == 3) {
                        lockManager.saveLockAndGesture(IDPUser.getIDPUser(MelteRaApplication.getAppContext()).userId, 0, "");
                        chkFace.setChecked(false);
                    } else {
                        chkFace.setChecked(false);
                    }
                    llFace.setVisibility(View.GONE);
                    ToastUtils.show(FaceManagerActivity.this, R.string.delete_face_succeed);

                } else {
                    ToastUtils.show(FaceManagerActivity.this, R.string.delete_face_fail);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                hideLoading();
                ToastUtils.show(FaceManagerActivity.this, R.string.no_net);
            }
        }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 re-reads the lock state at once; onResume, which Android calls after
        // onActivityResult, reads it again.
        if (resultCode == 1) {
            refreshLockState();
        }
    }
}
