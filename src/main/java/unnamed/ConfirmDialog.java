/*
 * Builds a two-button prompt with a title, a message and two text views wired to the HintCallback.
 * The constructor stores every argument before it calls initialize(), because
 * BaseDialog.initialize() calls buildDialog() at once and buildDialog reads these fields. Each
 * button first reports the choice to the callback and then dismisses. That dismiss clears
 * BaseDialog's reference, so this instance cannot be shown again.
 */
package unnamed;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.meltera.idp4.R;

/**
 * 取消 or 继续
 */

public class ConfirmDialog extends BaseDialog {

    private Context context;
    private String cancelText;
    private String confirmText;
    private String title;
    private String hint;
    private AuthDialogs.HintCallback callback;

    public ConfirmDialog(Context context, String title, String message, String yesText, String noText, AuthDialogs.HintCallback callback) {
        this.context = context;
        this.hint = message;
        // The yesText argument labels the cancel view, whose click fires onIgnore; noText labels
        // the other view, whose click fires onConfirm.
        this.cancelText = yesText;
        this.confirmText = noText;
        this.title = title;
        this.callback = callback;

        initialize();
    }

    @Override
    public AlertDialog buildDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_security_cancel_or_goon, null);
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
        // Taps outside the window do not close it. The back key is not blocked here, and a
        // back-key cancel calls neither callback method.
        dialog.setCanceledOnTouchOutside(false);

        TextView titleView = view.findViewById(R.id.tv_dialog_update_app_version_title);
        // TextUtils.isEmpty treats null and "" alike, so both show the reminder string instead.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        } else {
            titleView.setText(context.getString(R.string.reminder));
        }
        TextView tvHintContent = view.findViewById(R.id.tv_hint_content);
        tvHintContent.setText(this.hint);


        TextView tvCancelCertificateDialog = view.findViewById(R.id.tv_cancel_certificate_dialog);
        tvCancelCertificateDialog.setText(cancelText);

        TextView tvScanCertificateDialog = view.findViewById(R.id.tv_scan_certificate_dialog);
        tvScanCertificateDialog.setText(confirmText);


        tvCancelCertificateDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onIgnore();
                dialog.dismiss();
            }
        });

        tvScanCertificateDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onConfirm();
                dialog.dismiss();
            }
        });
        return dialog;
    }
}
