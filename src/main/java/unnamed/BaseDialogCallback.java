/*
 * Declares a primary and a secondary action, both with no arguments and no results.
 */
package unnamed;

public interface BaseDialogCallback {
    void onPrimaryAction();

    void onSecondaryAction();
}
