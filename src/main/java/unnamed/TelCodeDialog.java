/*
 * Asks the user to confirm the account's stored phone number with an SMS code. The get-code view
 * calls requestCode, which posts to the captcha endpoint and, on code "0", starts a 60-second
 * countdown that keeps the view disabled. The OK view checks the typed code and the stored phone,
 * then verifyCode posts both and calls onConfirm only when the server answers "0". Cancel calls
 * onIgnore and dismisses. codeInput, getCodeButton and countdown are shared by buildDialog, the
 * Volley listeners and countdownTask, and buildDialog must set them first.
 */
package unnamed;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meltera.idp4.R;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.domain.GetVerifyCodeBean;
import com.meltera.idp4.domain.IDPUser;
import com.meltera.idp4.net.MyVolleyError;
import com.meltera.idp4.net.response.BaseResponse;

/**
 * 手机号验证弹窗
 */

public class TelCodeDialog extends BaseDialog {


    private Context context;
    private String content;
    private String subtitle;
    private String hint;
    private String title;
    private AuthDialogs.HintCallback callback;

    public TelCodeDialog(Context context, String title, String content, String subtitle, String origin, AuthDialogs.HintCallback callback) {
        this.context = context;
        this.content = content;
        this.subtitle = subtitle;
        this.hint = origin;
        this.title = title;
        this.callback = callback;

        initialize();
    }

    @Override
    public AlertDialog buildDialog() {

        final View view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_tel_code, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        final AlertDialog dialog = builder.show();
        /* 将属性设置给窗体 */
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;//把宽度设置为屏幕宽度
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp); // 设置生效
        /* 允许弹窗与输入法交互 */
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Outside taps are ignored. The back key still cancels, which calls neither callback
        // method.
        dialog.setCanceledOnTouchOutside(false);


        TextView tvTitle = view.findViewById(R.id.tv_tel_code_title);
        tvTitle.setText(title);

        TextView tvContent = view.findViewById(R.id.tv_tel_code_content);
        tvContent.setText(content);

        // codeInput and getCodeButton are fields rather than locals because code outside
        // buildDialog reads them later.
        codeInput = view.findViewById(R.id.ed_tel_code_verify);

        getCodeButton = view.findViewById(R.id.tv_tel_code_get_code);

        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCode();
            }
        });

        TextView btnCancel = view.findViewById(R.id.but_tel_code_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onIgnore();
                dialog.dismiss();
            }
        });


        TextView btnOk = view.findViewById(R.id.but_tel_code_ok);
        // The phone is read once, when the dialog is built. verifyCode reads IDPUser again when it
        // builds the request, so a change in between would make the check and the request use
        // different values.
        final String phone = IDPUser.getIDPUser(context).phone;
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String verifyCode = codeInput.getText().toString().trim();
                // Only a non-empty six-character code goes on. For example, "12345" or "1234567"
                // shows the please_write_code warning and sends nothing. Length is counted after
                // trim(), and the characters are not checked to be digits.
                if (!TextUtils.isEmpty(verifyCode) && verifyCode.length() == 6) {
                    if (phone ==null||phone.equals("null")||phone.contains("null")||phone.equals("")){
                        ToastUtils.show(context, context.getResources().getString(R.string.phone_number_error));
                        return;
                    }
                    verifyCode(verifyCode);
                } else {
                    ToastUtils.show(context, context.getResources().getString(R.string.please_write_code));
                }
            }
        });
        return dialog;
    }

    private void verifyCode(final String verifyCode) {

        // The session key is set from the stored company id before any check, so it is set even
        // when a check below returns early.
        ApiConfig.setSessionKey(CompanyConfig.getHttpUrl(MelteRaApplication.getAppContext()));

        CertStatusStore.putBoolean(MelteRaApplication.getAppContext(), "DemoLogin", false);
        ApiConfig.configureBaseUrl(MelteRaApplication.getAppContext(), false);

        String account = AccountUtil.getBindCode(MelteRaApplication.getAppContext());
        String token = AccountUtil.getBindToken(MelteRaApplication.getAppContext());

        // Three preconditions are checked in order: a bound account with a token, a company id,
        // and a push device id. The first one missing shows its own toast and stops with no
        // request.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(token)) {
            ToastUtils.show(MelteRaApplication.getAppContext(), R.string.no_bind_company);
            return;
        } else if (TextUtils.isEmpty(CompanyConfig.getHttpUrl(MelteRaApplication.getAppContext()))) {
            ToastUtils.show(MelteRaApplication.getAppContext(), R.string.plean_scan_bind_company);

            return;
        }

        if (TextUtils.isEmpty(DeviceIdUtils.getDeviceId())) {//判断是否打开推送开关，检查是否成功获取到deviceid
            // With no device id, push is resumed and the method returns. Nothing here waits for an
            // id or retries, so the user has to tap OK again.
            JPushInterface.resumePush(MelteRaApplication.getAppContext());
            ToastUtils.show(MelteRaApplication.getAppContext(), R.string.no_deviceId);
            return;
        }
        RequestQueue requestQueue = RequestQueueProvider.getRequestQueue(MelteRaApplication.getAppContext());
        String enterpriseId = AccountUtil.getScanData(MelteRaApplication.getAppContext()).enterpriseId;
        String url = ApiConfig.checkCaptchaUrl();
        JsonPostRequest<BaseResponse> request = new JsonPostRequest<>(
                url,
                BaseResponse.class,
                ApiConfig.bearerAuthHeader(),
                ApiConfig.captchaLoginParams(IDPUser.getIDPUser(context).phone, verifyCode, enterpriseId),
                new Response.Listener<BaseResponse>() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        // The server's code is compared as a string: "0" calls onConfirm, "431"
                        // and "439" show their own toasts, and anything else shows the generic
                        // failure toast. The dialog is not dismissed here, even on success.
                        switch (response.code) {
                            case "0":
                                callback.onConfirm();
                                break;
                            case "431":
                                ToastUtils.show(MelteRaApplication.getAppContext(), R.string.user_no_exist);
                                break;
                            case "439":
                                ToastUtils.show(MelteRaApplication.getAppContext(), R.string.verify_error);
                                break;
                            default:
                                ToastUtils.show(MelteRaApplication.getAppContext(), R.string.verify_code_failde);
                                break;
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleError(error);
                    }
                }
        );
        // Volley's DefaultRetryPolicy with a 30000 ms timeout, 0 retries and a backoff of 0 gives
        // a slow server one 30-second try, then an error through handleError. Volley does not
        // resend the code.
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                0.0F));
        // The tag lets the queue cancel this request with cancelAll(tag); the code request below
        // is added without a tag.
        request.setTag(getTag());
        requestQueue.add(request);
    }


    /**
     * 请求验证码
     */
    private void requestCode() {
        // This check comes first, so without a device id no session key is set and no SMS is
        // requested.
        if (TextUtils.isEmpty(DeviceIdUtils.getDeviceId())) {//判断是否打开推送开关，检查是否成功获取到deviceid
            JPushInterface.resumePush(MelteRaApplication.getAppContext());
            ToastUtils.show(MelteRaApplication.getAppContext(), R.string.no_deviceId);
            return;
        }

        ApiConfig.setSessionKey(CompanyConfig.getHttpUrl(MelteRaApplication.getAppContext()));

        RequestQueue requestQueue = RequestQueueProvider.getRequestQueue(MelteRaApplication.getAppContext());
        String enterpriseId = AccountUtil.getScanData(MelteRaApplication.getAppContext()).enterpriseId;
        String url = ApiConfig.obtainCaptchaUrl();
        // Built with the phone and the enterprise id only, and without the bearerAuthHeader()
        // argument that verifyCode passes.
        JsonPostRequest<GetVerifyCodeBean> request = new JsonPostRequest<>(
                url,
                GetVerifyCodeBean.class,
                ApiConfig.adminLoginParams(IDPUser.getIDPUser(context).phone, enterpriseId),
                new Response.Listener<GetVerifyCodeBean>() {
                    @Override
                    public void onResponse(GetVerifyCodeBean response) {
                        switch (response.code) {
                            case "0":

                                // On success the view is disabled and countdownTask is posted with
                                // 60 (a chain already running is removed first), which starts the
                                // lock-out; the first run shows 60 right away.
                                getCodeButton.setClickable(false);
                                countdown = 60;
                                getCodeButton.setTextColor(context.getResources().getColor(R.color.tv_verify));
                                getCodeButton.removeCallbacks(countdownTask);
                                getCodeButton.post(countdownTask);

                                break;
                            case "400":
                                // Failures set countdown to zero, so a countdown task still
                                // pending restores the view on its next run instead of continuing.
                                countdown = 0;
                                ToastUtils.show(MelteRaApplication.getAppContext(), R.string.parameter_error);
                                break;
                            case "431":
                                countdown = 0;
                                ToastUtils.show(MelteRaApplication.getAppContext(), R.string.account_is_not_register);
                                break;
                            default:
                                countdown = 0;
                                ToastUtils.show(MelteRaApplication.getAppContext(), R.string.net_word_error_info);
                                break;
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleError(error);
                    }
                }
        );
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                0.0F));
        requestQueue.add(request);
    }

    //请求错误
    private void handleError(VolleyError error) {
        // Errors with a null or empty message show nothing. A message containing JSONException
        // gets the result_error toast, and every other message goes to MyVolleyError.toast.
        if (!TextUtils.isEmpty(error.getMessage())) {
            if (!error.getMessage().contains("JSONException")) {
                MyVolleyError.toast(error);
            } else {
                ToastUtils.show(context, R.string.result_error);
            }
        }
    }

    protected String getTag() {
        return "TelCodeDialog";
    }

    private EditText codeInput;

    private TextView getCodeButton;
    /**
     * Seconds left before the get-code view is enabled again. It is set to 60 on a successful
     * request and decremented once per countdownTask run.
     */
    private int countdown;

    Runnable countdownTask = new Runnable() {

        @Override
        public void run() {

            // Each run shows the current value, then decrements it and reposts itself after 1000
            // ms. Starting from 60, the runs show 60, 59, ... 1. The 61st run, about 60 seconds
            // after the first, finds 0 and re-enables the view with the plain send_again text.
            if (countdown > 0) {
                getCodeButton.setClickable(false);
                getCodeButton.setTextColor(context.getResources().getColor(R.color.tv_verify_less));
                getCodeButton.setText(context.getString(R.string.send_again) + "(" + countdown + ")");
                countdown--;
                getCodeButton.postDelayed(countdownTask, 1000);
            } else {
                getCodeButton.setTextColor(context.getResources().getColor(R.color.tv_verify));
                getCodeButton.setText(context.getString(R.string.send_again));
                getCodeButton.setClickable(true);
            }
        }
    };
}
