/*
 * Builds the same cancel-or-continue layout as ConfirmDialog but hides the cancel view, so the
 * user can only continue. The title falls back to the reminder string when it is null or empty,
 * and the message goes in the hint view. The visible button calls onConfirm and then dismisses.
 * Fields are assigned before initialize() because BaseDialog calls buildDialog() from there.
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
 * Describe: 继续or取消弹出框
 */

public class SecurityGoonDialog extends BaseDialog {

    private Context context;
    private String cancelText;
    private String confirmText;
    private String title;
    private String hint;
    private AuthDialogs.HintCallback callback;

    public SecurityGoonDialog(Context context, String title, String message, String yesText, String noText, AuthDialogs.HintCallback callback) {
        this.context = context;
        this.hint = message;
        // yesText is stored as the cancel label and noText as the continue label; only noText ends
        // up visible.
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
        // Outside taps are ignored. The back key is not blocked here, and cancelling that way
        // calls no callback method.
        dialog.setCanceledOnTouchOutside(false);

        TextView titleView = view.findViewById(R.id.tv_dialog_update_app_version_title);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        } else {
            titleView.setText(context.getString(R.string.reminder));
        }
        TextView tvHintContent = view.findViewById(R.id.tv_hint_content);
        tvHintContent.setText(this.hint);

        /* 取消按钮隐藏 */
        TextView tvCancelCertificateDialog = view.findViewById(R.id.tv_cancel_certificate_dialog);
        tvCancelCertificateDialog.setText(cancelText);
        // GONE removes the view from layout as well as from sight. Its text and listener are still
        // set, so making it visible again would restore the onIgnore path with no other change.
        tvCancelCertificateDialog.setVisibility(View.GONE);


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
