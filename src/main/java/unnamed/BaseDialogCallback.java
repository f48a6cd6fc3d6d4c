/*
 * Declares the two match results, success and failure, both with no arguments and no results.
 */
package unnamed;

public interface BaseDialogCallback {
    void onAuthSuccess();

    void onAuthFail();
}
