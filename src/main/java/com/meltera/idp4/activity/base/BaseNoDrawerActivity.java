package com.meltera.idp4.activity.base;

import android.os.Bundle;

/**
 * Base of the screens without the drawer (login, binding). A subclass may name its layout and
 * title here; 0 means it sets them itself.
 */
public class BaseNoDrawerActivity extends BaseLoadNoRevealActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getLayoutResId() != 0) {
            setContentView(getLayoutResId());
        }
        if (getTitleResId() != 0) {
            setTitle(getTitleResId());
        }
    }

    public int getTitleResId() {
        return 0;
    }

    public int getLayoutResId() {
        return 0;
    }
}
