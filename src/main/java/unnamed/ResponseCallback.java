package unnamed;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Result of HttpManager.postJson: onSuccess only for HTTP 200, onFailure otherwise, with a null
 * response when the network failed.
 */
public interface ResponseCallback {

    void onFailure(Response response);

    void onSuccess(Call call, Response response);
}
