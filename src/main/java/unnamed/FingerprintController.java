package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.support.v7.app.AlertDialog;

import com.meltera.idp4.R;
import com.meltera.idp4.activity.base.BaseSecurityActivity;
import com.meltera.idp4.activity.forgetpassword.VerifyAccountActivity;

/**
 * Runs the system fingerprint check behind its own prompt dialog and reports to the unlock
 * screen: a match (onAuthSuccess, dialog closed), a non-match (onAuthFail, the prompt stays for
 * another try), the sensor's error and help texts (notifyMessage), the Cancel button (onClose) and
 * the back key on the prompt (onBack). Both stop the scan. "Use password instead" stops it too and
 * asks for the account password, which the unlock screen checks (submitAuthentication).
 */
public class FingerprintController {

    private final Activity activity;
    private final DialogCallback callback;
    private AlertDialog dialog;
    private CancellationSignal cancellationSignal;

    public FingerprintController(Activity activity, DialogCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void startAuth() {
        FingerprintManager manager = activity.getSystemService(FingerprintManager.class);
        if (manager == null || activity.isFinishing()) {
            return;
        }
        stopScan();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.finger_verify)
                .setMessage(R.string.tv_auth_finger_content)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        stopScan();
                        dialog = null;
                        callback.onClose();
                    }
                })
                .setNeutralButton(R.string.label_use_password, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        stopScan();
                        dialog = null;
                        askPassword();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        stopScan();
                        dialog = null;
                        callback.onBack();
                    }
                })
                .create();
        dialog.show();
        cancellationSignal = new CancellationSignal();
        manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                cancellationSignal = null;
                closeDialog();
                callback.onAuthSuccess();
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onAuthFail();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                cancellationSignal = null;
                closeDialog();
                callback.notifyMessage(errorCode, String.valueOf(errString));
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                callback.notifyMessage(helpCode, String.valueOf(helpString));
            }
        }, null);
    }

    // The password fallback: the unlock screen checks the typed password with the server.
    private void askPassword() {
        final AlertDialog[] ask = new AlertDialog[1];
        ask[0] = AuthDialogs.getInstance().showAuthenticateDialog(activity, new AuthDialogs.AuthenticateCallback() {
            @Override
            public void onSubmitPassword(String password) {
                ask[0].dismiss();
                ((BaseSecurityActivity) activity).submitAuthentication(password);
            }

            @Override
            public void onForgetPassword() {
                ask[0].dismiss();
                activity.startActivity(new Intent(activity, VerifyAccountActivity.class).putExtra("fromActivity", activity.getClass().getSimpleName()));
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void stopScan() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    // Closed dialogs are dropped, so the screen's getDialog().cancel() on exit reports nothing.
    private void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
