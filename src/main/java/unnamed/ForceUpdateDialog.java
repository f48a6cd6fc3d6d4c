/*
 * Shows a mandatory update prompt with a message, network-state text and a single update button.
 * The ignore checkbox and the cancel button are hidden, and both back-key and outside-tap
 * cancellation are turned off. The only way out is the update button, which calls onConfirm and
 * then dismisses. The class keeps its own dialog field beside BaseDialog's private one, so
 * isDialogShowing can be answered here.
 */
package unnamed;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meltera.idp4.R;

/**
 * 强制升级
 */
public class ForceUpdateDialog extends BaseDialog {

    private Context context;
    private String netState;
    private String message;
    private AuthDialogs.HintCallback callback;
    /**
     * Assigned in buildDialog during initialize(). BaseDialog's dismiss listener clears only the
     * base copy, so this field keeps pointing at the dismissed dialog, and isDialogShowing then
     * returns false through isShowing().
     */
    AlertDialog dialog = null;

    public ForceUpdateDialog(Context context, String message, String netState, AuthDialogs.HintCallback callback) {
        this.context = context;
        this.message = message;
        this.callback = callback;
        this.netState = netState;
        initialize();
    }

    @Override
    public AlertDialog buildDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_update_app_version, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
        // Together with the line above, this leaves the update button as the only way to close the
        // dialog.
        dialog.setCancelable(false);/*屏蔽后退*/

        TextView tvUpdateAppVersionDialog = view.findViewById(R.id.tv_dialog_update_app_version_title);
        tvUpdateAppVersionDialog.setText(R.string.force_update_app_version_title);

        TextView tvUpdateVersionContent = view.findViewById(R.id.tv_dialog_update_app_version_content);
        tvUpdateVersionContent.setText(message);

        CheckBox cbIgnoreAppver = view.findViewById(R.id.cbx_ignore_apk_version);
        cbIgnoreAppver.setVisibility(View.GONE);

        TextView tvUpdateNetState = view.findViewById(R.id.tv_dialog_update_app_version_net_state);
        tvUpdateNetState.setText(netState);

        TextView tvCancelUpdate = view.findViewById(R.id.tv_cancel_update_app_version_dialog);
        tvCancelUpdate.setVisibility(View.GONE);

        TextView tvUpdate = view.findViewById(R.id.tv_update_app_version_dialog);
        tvUpdate.setText(R.string.update_app_version);
        tvUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onConfirm();
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * true 弹窗已显示
     */
    public boolean isDialogShowing(){
        if (dialog != null){
            return dialog.isShowing();
        }
        return false;
    }
}
