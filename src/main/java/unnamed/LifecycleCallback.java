package unnamed;

/**
 * Lets a helper (CompanyBinder, SangforLoginTask) show and hide its host screen's loading view.
 */
public interface LifecycleCallback {

    void showLoading();

    void hideLoading();
}
