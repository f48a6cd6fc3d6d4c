package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics SDK (not the real SDK): there is no analytics service here, so
 * page starts and ends are accepted and nothing is recorded or sent.
 */
public class MobclickAgent {

    /** Marks a page as shown; records nothing. */
    public static void onResume(Context context) {
    }

    /** Marks a page as left; records nothing. */
    public static void onPause(Context context) {
    }
}
