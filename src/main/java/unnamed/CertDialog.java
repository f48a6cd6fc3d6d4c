/*
 * Shows a full-width notice with one message and a single OK view; pressing the OK view calls
 * onConfirm and then dismisses. Outside taps are ignored, so the OK view or the back key is the
 * way out. Fields are set before initialize() because BaseDialog calls buildDialog() from it.
 */
package unnamed;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.meltera.idp4.R;

/**
 * 手机号提示弹窗
 */

public class CertDialog extends BaseDialog {

    private Context context;
    private String cancelText;
    private String confirmText;
    private String title;
    private String hint;
    private AuthDialogs.HintCallback callback;

    public CertDialog(Context context, String title, String message, String yesText, String noText, AuthDialogs.HintCallback callback) {
        this.context = context;
        this.hint = message;
        this.cancelText = yesText;
        this.confirmText = noText;
        this.title = title;
        this.callback = callback;

        initialize();
    }

    @Override
    public AlertDialog buildDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_tel, null);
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
        dialog.setCanceledOnTouchOutside(false);

        // The constructor's message argument is the only text set on this layout here; no text is
        // set on the OK view.
        TextView tvHintContent = view.findViewById(R.id.tv_tel_hint_content);
        tvHintContent.setText(this.hint);


        TextView tvScanCertificateDialog = view.findViewById(R.id.tv_tel_ok_dialog);

        tvScanCertificateDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onConfirm runs before dismiss(). Dismissing then clears BaseDialog's reference,
                // so this instance cannot be shown again.
                callback.onConfirm();
                dialog.dismiss();
            }
        });
        return dialog;
    }
}
