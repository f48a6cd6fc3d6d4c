package com.meltera.idp4.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meltera.idp4.activity.main.IDPMainActivity;
import com.meltera.idp4.domain.IDPUser;

/**
 * Arms the app lock when the user leaves the app (Home, recent apps) or the screen goes off, while
 * someone is signed in. Screen-off also asks for the unlock screen at once
 * (LockBroadcastReceiver), so it is already up when the screen comes back on.
 */
public class SystemEventReceiver extends BroadcastReceiver {

    // sent within this app only; LockBroadcastReceiver listens for it
    private static final String ACTION_LOCK = "android.intent.action.LOCK";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null || !IDPUser.isLogin(context)) {
            return;
        }
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            armLock();
            context.sendBroadcast(new Intent(ACTION_LOCK).setPackage(context.getPackageName()));
        } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action) && intent.getStringExtra("reason") != null) {
            // "homekey", "recentapps", or "Home" from the unlock screens' Back
            armLock();
        }
    }

    private static void armLock() {
        IDPMainActivity.needGestureLock = true;
        IDPMainActivity.needUnlockVerify = true;
    }
}
