package com.meltera.idp4.activity.base;

import android.view.View;
import android.view.ViewGroup;

import com.meltera.idp4.R;

/**
 * A drawer activity with a loading view over its content (hidden until a subclass shows it) and an
 * initViews hook run once the content is in place.
 */
public class BaseLoadActivity extends BaseDrawerActivity {

    // Made in setContentView, so it exists whenever a subclass touches it after its layout is set.
    protected View loadingView;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        loadingView = getLayoutInflater().inflate(R.layout.layout_loading, content, false);
        loadingView.setVisibility(View.GONE);
        content.addView(loadingView);
        initViews();
    }

    /**
     * Hook for finding views after the layout is set; subclasses call super.
     */
    protected void initViews() {
    }
}
