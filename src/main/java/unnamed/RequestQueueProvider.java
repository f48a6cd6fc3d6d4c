package unnamed;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The process-wide Volley queue, built once from the application context (and again only if the
 * application itself is a new one).
 */
public class RequestQueueProvider {

    private static RequestQueue queue;
    private static Context builtFor;

    public static synchronized RequestQueue getRequestQueue(Context context) {
        Context app = context.getApplicationContext();
        if (queue == null || builtFor != app) {
            if (queue != null) {
                queue.stop();
            }
            queue = Volley.newRequestQueue(app);
            builtFor = app;
        }
        return queue;
    }
}
