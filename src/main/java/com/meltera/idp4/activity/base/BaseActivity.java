package com.meltera.idp4.activity.base;

import android.support.v7.app.AppCompatActivity;

/**
 * Root of the app's activities (AppCompat, so subclasses use the support action bar, fragment
 * manager and ButterKnife). It gives the log tag and two hooks the subclasses extend.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to a screen that is still alive refreshes what it shows.
        onRefresh();
    }

    /**
     * Refresh hook, run when the screen returns to the front; BaseDrawerActivity redraws its header.
     */
    protected void onRefresh() {
    }

    /**
     * Hook for a second click on the screen; subclasses extend it and call super.
     */
    protected void onSecondClick() {
    }

    protected String getLogTag() {
        return getClass().getSimpleName();
    }
}
