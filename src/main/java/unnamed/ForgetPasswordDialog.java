/*
 * Shows a full-width dialog with a caller-supplied title and content, a cancel view and an
 * optional forgot-password link. Cancel only dismisses. The link calls the CertOutTimeCallback
 * with the back_login string and leaves the dialog open. Unlike most dialogs here, it does not
 * call setCanceledOnTouchOutside(false), so outside taps follow the dialog's default.
 */
package unnamed;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.meltera.idp4.R;
import com.meltera.idp4.application.MelteRaApplication;

/**
 * @Description: 忘记密码弹窗
 */

public class ForgetPasswordDialog extends BaseDialog {

    private Context context;
    private String title;
    private String content;
    private boolean showForgetLink;
    private AuthDialogs.CertOutTimeCallback callback;

    public ForgetPasswordDialog(Context context, AuthDialogs.CertOutTimeCallback callback, String title, String content, boolean showForgetLink) {
        this.context = context;
        this.title = title;
        this.content = content;
        this.showForgetLink = showForgetLink;
        this.callback = callback;
        initialize();
    }

    @Override
    public AlertDialog buildDialog() {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_dialog_forget_psw, null);
        // R.style.MyDialog themes this builder, unlike the default-themed ConfirmDialog or
        // TelCodeDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialog);
        builder.setView(view);
        final AlertDialog dialog = builder.show();

        /* 将属性设置给窗体 */
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp); // 设置生效

        /* 允许弹窗与输入法交互 */
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_dialog_forget_psw_title);
        tvTitle.setText(this.title);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_dialog_forget_psw_content);
        tvContent.setText(this.content);

        TextView ll_forget_psw = view.findViewById(R.id.ll_forget_psw);
        // When showForgetLink is false, the link is removed from layout; its click listener is
        // still attached but cannot be reached.
        if (!showForgetLink){
            ll_forget_psw.setVisibility(View.GONE);
        }

        TextView tvCertCancel = view.findViewById(R.id.tv_cancel_forget_psw_dialog);
        tvCertCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ll_forget_psw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is not dismissed here. It stays on screen until cancel is pressed or
                // dismiss() is called on this instance.
                callback.onCertOutTime(MelteRaApplication.getAppContext().getString(R.string.back_login));
            }
        });

        return dialog;
    }
}
