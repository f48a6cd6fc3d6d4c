/*
 * Builds a GET for the host and enterprise id fixed at construction, sends it on a shared OkHttp
 * client, and passes each outcome to the callback through the activity's runOnUiThread. A URL the
 * builder rejects gives onFailure with no request sent, a transport error gives onFailure, and any
 * response gives onSuccess for status 200 or onError with the code otherwise.
 */
package unnamed;

import android.app.Activity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches a company's base info (logo, name, username and password policy) with a GET of
 * ApiConfig.companyInfoUrl: of the bound company, or of a given host and enterprise id (an
 * invitation before binding). The callback runs on the activity's main thread.
 */
public class CompanyBaseInfoTask {

    /**
     * One client for every task, so all requests share its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final String host;
    private final String enterpriseId;
    private final Activity activity;
    private final CompanyBaseInfoCallback callback;

    // The bound company.
    public CompanyBaseInfoTask(Activity activity, CompanyBaseInfoCallback callback) {
        this(CompanyConfig.getHttpUrl(activity), AccountUtil.getCompanyId(activity), activity, callback);
    }

    public CompanyBaseInfoTask(String host, String enterpriseId, Activity activity, CompanyBaseInfoCallback callback) {
        this.host = host;
        this.enterpriseId = enterpriseId;
        this.activity = activity;
        this.callback = callback;
    }

    public void execute() {
        Request request;
        try {
            // OkHttp's url() throws IllegalArgumentException for a string it cannot parse as an
            // http or https URL.
            request = new Request.Builder().url(ApiConfig.companyInfoUrl(host, enterpriseId)).get().build();
        } catch (IllegalArgumentException e) {
            // No usable host.
            deliver(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure();
                }
            });
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                // The body is read here on OkHttp's worker thread, because string() does network
                // I/O and must not run on the main thread.
                final String body = response.body() == null ? "" : response.body().string();
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        // Only 200 counts as success, so a 201 or 204 still goes to onError.
                        if (code == 200) {
                            callback.onSuccess(body);
                        } else {
                            callback.onError(code);
                        }
                    }
                });
            }
        });
    }

    private void deliver(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }
}
