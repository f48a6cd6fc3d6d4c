/*
 * Builds and shows the app's authentication dialogs: three password-entry variants, a
 * certificate-expired prompt, a server-reconnect prompt and a two-button hint. Each show method
 * inflates a layout, shows the dialog at once, then wires its buttons to a caller-supplied
 * callback or to local actions. Password submit trims the text and passes it on only when
 * non-empty. Otherwise it shows a toast and keeps the dialog open. Two paths run a full local
 * logout: wipe app info and the stored token, send the "init_drawer" local broadcast, stop push,
 * open device binding or login, then finish the host activity. The lazily created singleton also
 * holds the reconnect dialog, so that prompt is not stacked.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.meltera.idp4.R;
import com.meltera.idp4.activity.BindDeviceActivity;
import com.meltera.idp4.activity.login.AccountActivity;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.domain.AccessTokenDto;
import com.meltera.idp4.fragments.LoginFragmentTwo;
import com.meltera.idp4.net.response.BaseResponse;

/*
 * 认证弹出的dialog工具类
 * */

public class AuthDialogs {

//    输入密碼
    public interface AuthenticateCallback{
        /**
         * Fired by the forget-password link. No shown handler dismisses the dialog around this
         * call, so the receiver decides whether to close it.
         */
        void onForgetPassword();
        /**
         * Receives the trimmed, non-empty password, e.g. "  abc " arrives as "abc". The dialog
         * stays open, so the receiver closes it through the returned AlertDialog.
         */
        void onSubmitPassword(String password);
        /**
         * Called only by the two non-cancellable password variants. The plain variant dismisses
         * itself on cancel instead.
         */
        void onCancel();
    }

//    证书失效
    public interface CertOutTimeCallback{
        /**
         * Receives the localized cert_out_time text. The dialog stays open after the call.
         */
        void onCertOutTime(String hintText);
    }

//    是否确定
    public interface HintCallback{
        /**
         * Called by the OK button without closing the dialog. The caller closes it through the
         * returned AlertDialog.
         */
        void onConfirm();
        /**
         * Called just before the dialog is cancelled by the ignore button.
         */
        void onIgnore();
    }

//    连接状态
    public interface ConnectionCallback{
        void onSuccess();
        void onRetry();
        void onDismiss();
    }

    /**
     * Shared by every caller through getInstance, together with the reconnect dialog field below.
     */
    private static AuthDialogs instance;
    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private AuthDialogs() {}

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AuthDialogs getInstance(){
        if (instance == null){
            instance = new AuthDialogs();
        }
        return instance;
    }

    // 输入密码
    public AlertDialog showAuthenticateDialog(
            final Context context,
            final AuthDialogs.AuthenticateCallback callback
    ) {
        // 创建视图
        View view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_authenticate, null);
        // 创建弹窗
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view); // 设置视图
        // builder.show() creates and displays the dialog in one step. The listeners are attached
        // afterwards, looked up in the inflated view rather than in the dialog.
        final AlertDialog myDialog = builder.show(); // 获取对话框
        // 获取按钮
        final EditText editText = (EditText) view.findViewById(R.id.authenticate_et_password);
        final TextView btnCancel = (TextView) view.findViewById(R.id.tv_cancel_authenticate_dialog);
        // 忘记密码
        TextView forgetPsw = (TextView) view.findViewById(R.id.tv_forget_psw);
        forgetPsw.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onForgetPassword();
                    }
                }
        );
        final TextView btnOK = (TextView) view.findViewById(R.id.tv_sure_authenticate_dialog);
        // 退出弹起
        btnCancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Plain dismiss. This variant never calls onCancel.
                        myDialog.dismiss();
                    }
                }
        );
        // 提交
        btnOK.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The check runs on trimmed text, so "   " counts as empty. It shows the
                        // toast and leaves the dialog open for another try.
                        if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                            ToastUtils.show(context, MelteRaApplication.getAppContext().getString(R.string.please_input_login_psw));
                        } else {
                            // Reads and trims the field again at submit time, so the value is
                            // whatever was typed when OK was pressed.
                            callback.onSubmitPassword(editText.getText().toString().trim());
                        }
                    }
                });
        // Returned so the caller can close the dialog after handling the submitted password.
        return myDialog;
    }
    // 输入密码
    public AlertDialog showAuthenticateDialogWithLogin(
            final Context context,
            final AuthDialogs.AuthenticateCallback callback
    ) {

        // 创建视图
        View view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_authenticate, null);
        // 创建弹窗
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view); // 设置视图
        // Not cancellable: the back key and outside touches do nothing. Only the three links and
        // buttons below react.
        builder.setCancelable(false);
        final AlertDialog myDialog = builder.show(); // 获取对话框
        // 获取按钮
        final EditText editText = (EditText) view.findViewById(R.id.authenticate_et_password);
        final TextView btnCancel = (TextView) view.findViewById(R.id.tv_cancel_authenticate_dialog);
        // 忘记密码
        TextView forgetPsw = (TextView) view.findViewById(R.id.tv_forget_psw);
        // Only this variant wires the go-to-login link. It asks the server to log out, then logs
        // out locally whatever the outcome.
        TextView btnLogin = (TextView) view.findViewById(R.id.tv_goto_login);
        forgetPsw.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onForgetPassword();
                    }
                }
        );
        // 跳转登录页面
        btnLogin.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final RequestQueue requestQueue;
                        // Queue obtained with the application context rather than the dialog's
                        // context.
                        requestQueue = RequestQueueProvider.getRequestQueue(MelteRaApplication.getAppContext());
                        // POST to the logout URL with the bearer header and this device's id. The
                        // response body is never inspected, so any successful response leads
                        // straight to the local logout.
                        JsonPostRequest<BaseResponse> request = new JsonPostRequest<BaseResponse>(
                                ApiConfig.logoutUrl,
                                BaseResponse.class,
                                ApiConfig.bearerAuthHeader(),
                                ApiConfig.logoutParams(DeviceIdUtils.getDeviceId()),
                                new com.android.volley.Response.Listener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        // Local logout order: clear app info and the token, notify
                                        // listeners with the "init_drawer" local broadcast, toast,
                                        // stop push, then navigate.
                                        AppInfoUtil.clearAppInfo(MelteRaApplication.getAppContext());
                                        AccessTokenDto.deleteAccessTokenDtoInfo(MelteRaApplication.getAppContext());
                                        AccessTokenDto.deleteAccessTokenDtoInfo(MelteRaApplication.getAppContext());
                                        LocalBroadcastManager.getInstance(MelteRaApplication.getAppContext()).sendBroadcast(new Intent("init_drawer"));
                                        ToastUtils.show(MelteRaApplication.getAppContext(), R.string.logout_success);
                                        //停止极光推送
                                        JPushInterface.stopPush(MelteRaApplication.getAppContext());
                                        // With no bound account the user goes to device binding.
                                        // Otherwise login opens with the login flag cleared and
                                        // the logout flag set.
                                        if (!AccountUtil.hasAccount(MelteRaApplication.getAppContext(), false)) {
                                            // The cast requires the dialog's context to be an
                                            // Activity. Any other Context throws
                                            // ClassCastException here.
                                            BindDeviceActivity.start((Activity) context);
                                        } else {
                                            AccountActivity.launchLoginAt((Activity) context, null);
                                            LoginPrefs.setLoginFlag(MelteRaApplication.getAppContext(), false);
                                            LoginPrefs.setLogoutFlag(MelteRaApplication.getAppContext(), true);
                                        }
                                        ((Activity) context).finish();
                                        LoginFragmentTwo.handSuccessPending = false;
                                    }
                                },
                                new com.android.volley.Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // A 401 response means the token was rejected. The token
                                        // is refreshed first, and the local logout runs only in
                                        // the refresh's onSuccess. No other refresh outcome is
                                        // handled here.
                                        if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                                            TokenRefresher.getInstance().refreshAccessToken(MelteRaApplication.getAppContext(), new TokenRefresher.RefreshCallback() {
                                                @Override
                                                public void onSuccess() {
                                                    // Same local logout as the success path, without the
                                                    // logout toast.
                                                    AppInfoUtil.clearAppInfo(MelteRaApplication.getAppContext());
                                                    AccessTokenDto.deleteAccessTokenDtoInfo(MelteRaApplication.getAppContext());
                                                    LocalBroadcastManager.getInstance(MelteRaApplication.getAppContext()).sendBroadcast(new Intent("init_drawer"));
                                                    JPushInterface.stopPush(MelteRaApplication.getAppContext());
                                                    if (!AccountUtil.hasAccount(MelteRaApplication.getAppContext(), false)) {
                                                        BindDeviceActivity.start((Activity) context);
                                                    } else {
                                                        AccountActivity.launchLoginAt((Activity) context, null);
                                                        LoginPrefs.setLoginFlag(MelteRaApplication.getAppContext(), false);
                                                        LoginPrefs.setLogoutFlag(MelteRaApplication.getAppContext(), true);
                                                    }
                                                    ((Activity) context).finish();
                                                    LoginFragmentTwo.handSuccessPending = false;
                                                }
                                            });
                                        } else {
                                            // Any other error runs the same local logout without a
                                            // toast, whether there is no network response at all
                                            // or a non-401 status.
                                            AppInfoUtil.clearAppInfo(MelteRaApplication.getAppContext());
                                            AccessTokenDto.deleteAccessTokenDtoInfo(MelteRaApplication.getAppContext());
                                            LocalBroadcastManager.getInstance(MelteRaApplication.getAppContext()).sendBroadcast(new Intent("init_drawer"));
                                            JPushInterface.stopPush(MelteRaApplication.getAppContext());
                                            if (!AccountUtil.hasAccount(MelteRaApplication.getAppContext(), false)) {
                                                BindDeviceActivity.start((Activity) context);
                                            } else {
                                                AccountActivity.launchLoginAt((Activity) context, null);
                                                LoginPrefs.setLoginFlag(MelteRaApplication.getAppContext(), false);
                                                LoginPrefs.setLogoutFlag(MelteRaApplication.getAppContext(), true);
                                            }
                                            ((Activity) context).finish();
                                            LoginFragmentTwo.handSuccessPending = false;
                                        }
                                    }
                                },
                                requestQueue
                        );
                        // Enqueued. The dialog is not dismissed by this click.
                        requestQueue.add(request);
                    }
                }
        );

        final TextView btnOK = (TextView) view.findViewById(R.id.tv_sure_authenticate_dialog);
        // 取消登录代理
        btnCancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Delegates to the callback without dismissing, unlike
                        // showAuthenticateDialog's cancel.
                        callback.onCancel();
                    }
                }
        );
        // 提交代理
        btnOK.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same trimmed empty check as in showAuthenticateDialog.
                        if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                            ToastUtils.show(context, MelteRaApplication.getAppContext().getString(R.string.please_input_login_psw));
                        } else {
                            callback.onSubmitPassword(editText.getText().toString().trim());
                        }
                    }
                });
        return myDialog;
    }

    //有文字提示的密码输入框
    public AlertDialog showAuthenticateDialogWithMessage(
        final Context context,
        String message,
        final AuthDialogs.AuthenticateCallback callback
    ){
        // 创建视图
        View view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_authenticate, null);
        // 创建弹窗
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view); // 设置视图
        // Not cancellable, so the caller's onCancel is the only exit besides a successful submit.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.show(); // 获取对话框
        // 设置弹窗文字
        TextView title = (TextView)view.findViewById(R.id.title_message);
        // setTextSize(float) uses sp, so the supplied message shows at 14sp in the title view.
        title.setTextSize(14);
        title.setText(message);


        // 获取按钮
        final EditText editText = (EditText) view.findViewById(R.id.authenticate_et_password);
        final TextView btnCancel = (TextView) view.findViewById(R.id.tv_cancel_authenticate_dialog);
        // 忘记密码
        TextView forgetPsw = (TextView) view.findViewById(R.id.tv_forget_psw);
        // The link is GONE and cannot be clicked, so its listener below does not fire in this
        // variant.
        forgetPsw.setVisibility(View.GONE);
        forgetPsw.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onForgetPassword();
                    }
                }
        );

        final TextView btnOK = (TextView) view.findViewById(R.id.tv_sure_authenticate_dialog);
        // 取消登录代理
        btnCancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel only notifies the callback. Closing is left to the receiver.
                        callback.onCancel();
                    }
                }
        );
        // 提交代理
        btnOK.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                            ToastUtils.show(context, MelteRaApplication.getAppContext().getString(R.string.please_input_login_psw));
                        } else {
                            callback.onSubmitPassword(editText.getText().toString().trim());
                        }
                    }
                });
        return dialog;
    }

    // 证书失效
    public void showCertOutTimeDialog(
            final Context context,
            final CertOutTimeCallback callback
    ){
        // 创建视图
        View view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_certificate_of_failure, null);
        // 创建弹窗
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialog);
        builder.setView(view); // 设置视图
        // create() then show() before touching the window, so the attributes below apply to a
        // window that already exists.
        final AlertDialog myDialog = builder.create(); // 获取对话框
        Window window = null;
        myDialog.show();
        // 重新设置布局
        window = myDialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Full screen width with height wrapping the content overrides the style's default sizing.
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);
        // AlertDialog sets FLAG_ALT_FOCUSABLE_IM when it finds no text field in its own content.
        // Clearing it lets the soft keyboard serve views in the custom layout.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // 获取按钮
        final TextView btnCancel = (TextView) view.findViewById(R.id.tv_cancel_certificate_dialog);
        // Made visible explicitly. The same layout is reused by the reconnect and hint dialogs.
        btnCancel.setVisibility(View.VISIBLE);
        final TextView btnOK = (TextView) view.findViewById(R.id.tv_scan_certificate_dialog);
        // 退出弹起
        btnCancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // cancel() closes the dialog. No cancel listener is set in this method,
                        // and the callback is not told.
                        myDialog.cancel();
                    }
                }
        );
        // 提交
        btnOK.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the localized text only. The dialog is neither dismissed nor
                        // returned here.
                        callback.onCertOutTime(
                                MelteRaApplication.getAppContext().getString(R.string.cert_out_time)
                        );
                    }
                });
    }
    /**
     * The reconnect dialog last created. Kept on the singleton so a later call can tell whether it
     * is still showing.
     */
    private Dialog dialog;
    // 重连服务器
    public void showSangforReconnectDialog(
            final Context context,
            final SangforManager sangforManager
    ) {
        // Returns early while a reconnect dialog is visible, so repeated triggers show just one. A
        // dismissed dialog is replaced by a fresh one.
        if (dialog != null && dialog.isShowing()) return;
        // 创建视图
        View view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_certificate_of_failure, null);
        // 创建弹窗
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialog);
        builder.setView(view); // 设置视图
        dialog = builder.create(); // 获取对话框
        Window window = null;
        dialog.show();
        // 重新设置布局
        window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);
        dialog.setCanceledOnTouchOutside(false);
        // Both outside touches and the back key are ignored, so the user must choose between the
        // two buttons.
        dialog.setCancelable(false);

        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // 获取按钮
        final TextView btnCancel = (TextView) view.findViewById(R.id.tv_cancel_certificate_dialog);
        btnCancel.setVisibility(View.VISIBLE);
        // The cancel button is relabelled with a literal text and acts as a logout action below.
        btnCancel.setText("退出登录");
        final TextView tvContent = (TextView) view.findViewById(R.id.tv_hint_content);
        tvContent.setText(MelteRaApplication.getAppContext().getString(R.string.vpn_is_connectless));
        final TextView btnOK = (TextView) view.findViewById(R.id.tv_scan_certificate_dialog);
        btnOK.setText(MelteRaApplication.getAppContext().getString(R.string.sure_re_connect));
        // 退出弹起
        btnCancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes first, then runs the local logout with its toast. A null context
                        // skips the logout and only closes.
                        dialog.cancel();
                        // clearAppInfo
                        if (null != context){
                            Activity activity = (Activity) context;
                            AppInfoUtil.clearAppInfo(MelteRaApplication.getAppContext());
                            AccessTokenDto.deleteAccessTokenDtoInfo(MelteRaApplication.getAppContext());
                            AccessTokenDto.deleteAccessTokenDtoInfo(MelteRaApplication.getAppContext());
                            LocalBroadcastManager.getInstance(MelteRaApplication.getAppContext()).sendBroadcast(new Intent("init_drawer"));
                            ToastUtils.show(MelteRaApplication.getAppContext(), R.string.logout_success);
                            //停止极光推送
                            JPushInterface.stopPush(MelteRaApplication.getAppContext());
                            if (!AccountUtil.hasAccount(MelteRaApplication.getAppContext(), false)) {
                                BindDeviceActivity.start(activity);
                            } else {
                                AccountActivity.launchLoginAt(activity, null);
                                LoginPrefs.setLoginFlag(MelteRaApplication.getAppContext(), false);
                                LoginPrefs.setLogoutFlag(MelteRaApplication.getAppContext(), true);
                            }
                            activity.finish();
                            LoginFragmentTwo.handSuccessPending = false;
                        }
                    }
                }
        );
        // 提交
        btnOK.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Acts only with VPN enabled. For the first channel value,
                        // ProgressDialogUtils.dismiss runs when no progress dialog is showing. For
                        // the second, it requires a non-empty VPN port and restarts the VPN.
                        if (VpnManager.getInstance(context).isEnabledVPN() && "KOAL".equals(ChannelUtils.getChannel(context)) && !ProgressDialogUtils.isShowing()){
                            ProgressDialogUtils.dismiss();
                        } else if (VpnManager.getInstance(context).isEnabledVPN() && !TextUtils.isEmpty(ChannelUtils.getVpnConfig(context).getVpnPort()) && "SANGFOR".equals(ChannelUtils.getChannel(context)) && !TextUtils.isEmpty(ChannelUtils.getVpnConfig(context).getVpnPort())){
                            // Stop before start, so an existing tunnel is torn down and brought up
                            // again.
                            sangforManager.stopVpn();
                            sangforManager.startVpn();
                        }
                        // Reached in every branch, so the prompt closes even when no VPN action
                        // ran.
                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                    }
                });
    }

    // 提示弹窗
    public AlertDialog showHintDialog(
            String hintContent,
            final Context context,
            final HintCallback callback
    ) {
        // 创建视图
        View view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_certificate_of_failure, null);
        // 创建弹窗
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialog);
        builder.setView(view); // 设置视图
        final AlertDialog myDialog = builder.create(); // 获取对话框
        Window window = null;
        myDialog.show();
        // 重新设置布局
        window = myDialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Outside touches are ignored, but setCancelable is not called, so back still cancels the
        // dialog, and that cancel calls neither callback method.
        myDialog.setCanceledOnTouchOutside(false);
        final TextView textView = (TextView) view.findViewById(R.id.tv_hint_content);
        textView.setText(hintContent);
        // 获取按钮
        final TextView btnCancel = (TextView) view.findViewById(R.id.tv_cancel_certificate_dialog);
        // Relabels the shared layout's buttons: cancel becomes ignore and OK becomes a
        // go-to-settings action.
        btnCancel.setText(MelteRaApplication.getAppContext().getString(R.string.title_ignore));
        final TextView btnOK = (TextView) view.findViewById(R.id.tv_scan_certificate_dialog);
        btnOK.setText(R.string.to_set);
        btnCancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Notifies, then closes. The confirm button below only notifies and leaves
                        // closing to the caller through the returned dialog.
                        callback.onIgnore();
                        myDialog.cancel();
                    }
                }
        );
        btnOK.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onConfirm();
                    }
                }
        );
        return myDialog;
    }
}
