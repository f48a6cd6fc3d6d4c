/*
 * Holds one AlertDialog per subclass instance. initialize() asks the subclass's buildDialog() for
 * it, and show, dismiss and isShowing act on it only while the reference is non-null.
 */
package unnamed;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * @Description: 基类弹出框
 */
public abstract class BaseDialog {

    private AlertDialog dialog;

    public void initialize() {
        dialog = buildDialog();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the reference makes every later show() call do nothing, so a dismissed
                // instance is never shown again and a new instance is needed.
                BaseDialog.this.dialog=null;
                System.gc();
            }
        });
    }

    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * 构造dialog
     */
    public abstract AlertDialog buildDialog();

}
