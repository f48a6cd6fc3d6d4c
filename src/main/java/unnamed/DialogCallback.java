/*
 * Extends BaseDialogCallback, so an implementer supplies its two match results plus close, back,
 * confirm and the two notify methods, seven in all.
 */
package unnamed;

public interface DialogCallback extends BaseDialogCallback {
    void onClose();

    void onBack();

    void onConfirm();

    void notifyMessage(int code, String message);

    void notifyResult(int code, FaceVerifyCallbacks.FaceVerifyCallback result);
}
