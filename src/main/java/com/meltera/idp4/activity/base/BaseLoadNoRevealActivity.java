package com.meltera.idp4.activity.base;

import android.view.View;
import android.view.ViewGroup;

import com.meltera.idp4.R;

/**
 * An activity with a loading overlay over its content, opened without a reveal animation.
 * showLoading / hideLoading may be called from any thread.
 */
public class BaseLoadNoRevealActivity extends BaseActivity {

    // Added over the content on the first showLoading, from getLoadingLayoutId().
    private View loadingOverlay;

    /**
     * The overlay's layout; 0 means the subclass shows its own loading view (it then overrides
     * showLoading / hideLoading).
     */
    public int getLoadingLayoutId() {
        return R.layout.layout_loading;
    }

    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingOverlay == null && getLoadingLayoutId() != 0) {
                    ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
                    loadingOverlay = getLayoutInflater().inflate(getLoadingLayoutId(), content, false);
                    content.addView(loadingOverlay);
                }
                if (loadingOverlay != null) {
                    loadingOverlay.setVisibility(View.VISIBLE);
                    loadingOverlay.bringToFront();
                }
            }
        });
    }

    public void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingOverlay != null) {
                    loadingOverlay.setVisibility(View.GONE);
                }
            }
        });
    }
}
