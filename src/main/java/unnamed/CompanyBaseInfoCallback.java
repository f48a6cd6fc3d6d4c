package unnamed;

/**
 * The result of a CompanyBaseInfoTask, on the main thread: onSuccess with the CompanyBaseInfoBean
 * JSON of an HTTP 200, onError with any other HTTP status, onFailure when the request failed.
 */
public interface CompanyBaseInfoCallback {

    void onSuccess(String json);

    void onError(int code);

    void onFailure();
}
