/*
 * Offers an optional update: title, content and network-state text, an ignore-this-version
 * checkbox, a cancel view and an update view. The ConnectionCallback's methods serve the three
 * outcomes. Update calls onRetry, cancel with the box ticked calls onSuccess, and cancel without
 * it calls onDismiss. Every path calls the callback first and then dismisses.
 */
package unnamed;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meltera.idp4.R;

/**
 * 版本升级，可忽略该版本
 */

public class UpdateAppVersionDialog extends BaseDialog {

    private Context context;
    private String netState;
    private String content;
    private AuthDialogs.ConnectionCallback callback;

    public UpdateAppVersionDialog(Context context, String content, String netState, AuthDialogs.ConnectionCallback callback) {

        this.context = context;
        this.content = content;
        this.callback = callback;
        this.netState = netState;

        initialize();
    }

    @Override
    public AlertDialog buildDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_dialog_update_app_version, null);
        // Themed with R.style.MyDialog. Unlike ForceUpdateDialog, it makes no setCancelable or
        // setCanceledOnTouchOutside calls, so both keep the dialog's defaults. Cancelling that way
        // calls no callback method.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialog);
        builder.setView(view);
        final AlertDialog dialog = builder.show();

        /* 将属性设置给窗体 */
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;//设置对话框的宽度为屏幕宽度；
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;//表示以布局的高度作为高度为
        dialog.getWindow().setAttributes(lp); // 设置生效

        /* 允许弹窗与输入法交互 */
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        TextView tvUpdateAppVersionDialog = view.findViewById(R.id.tv_dialog_update_app_version_title);
        tvUpdateAppVersionDialog.setText(R.string.update_app_version_title);

        TextView tvUpdateVersionContent = view.findViewById(R.id.tv_dialog_update_app_version_content);
        tvUpdateVersionContent.setText(content);

        TextView tvUpdateNetState = view.findViewById(R.id.tv_dialog_update_app_version_net_state);
        tvUpdateNetState.setText(netState);

        // Final so the cancel listener can read the box's state at click time rather than at build
        // time.
        final CheckBox cbIgnoreAppver = view.findViewById(R.id.cbx_ignore_apk_version);


        TextView tvCancelUpdate = view.findViewById(R.id.tv_cancel_update_app_version_dialog);
        tvCancelUpdate.setText(R.string.cancel);


        TextView tvUpdate = view.findViewById(R.id.tv_update_app_version_dialog);
        tvUpdate.setText(R.string.update_app_version);


        tvCancelUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox matters only on cancel. For example, ticking the box and pressing
                // update still calls onRetry.
                if (cbIgnoreAppver.isChecked()){
                    callback.onSuccess();
                }else {
                    callback.onDismiss();
                }
                dialog.dismiss();
                }
        });


        tvUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onRetry();
                dialog.dismiss();
            }
        });

        return dialog;
    }
}
