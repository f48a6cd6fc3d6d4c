/*
 * Builds a wrap-content waiting dialog for an SMS confirmation whose only control is one button;
 * pressing it calls the HintCallback's onIgnore and then dismisses. The constructor stores context
 * and callback before it calls BaseDialog.initialize(), which calls buildDialog at once, because the
 * inflater and the click handler read them.
 */
package unnamed;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.meltera.idp4.R;

/**
 * 等待短信确认
 */

public class WaitingSmsConfirmDialog extends BaseDialog {

    private Context context;
    private AuthDialogs.HintCallback callback;

    public WaitingSmsConfirmDialog(Context context, AuthDialogs.HintCallback callback) {
        this.context = context;
        this.callback = callback;

        initialize();
    }

    @Override
    public AlertDialog buildDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_waiting_confrim_loading_sms, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        final AlertDialog dialog = builder.show();

        /* 将属性设置给窗体 */
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp); // 设置生效

        /* 允许弹窗与输入法交互 */
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Outside taps are ignored, which leaves the button as the intended exit.
        dialog.setCanceledOnTouchOutside(false);


        Button btnWaitingConfirm = view.findViewById(R.id.sms_btn_waiting_confirm);


        btnWaitingConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismiss() is called on the dialog.
                callback.onIgnore();
                dialog.dismiss();
            }
        });
        return dialog;
    }
}
