package com.meltera.idp4.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meltera.idp4.activity.main.IDPMainActivity;
import com.meltera.idp4.domain.IDPUser;

import unnamed.LockUtils;

/**
 * On "android.intent.action.LOCK" shows the signed-in user's unlock screen (gesture, fingerprint,
 * face or voice by their lock type; none when no lock is set), over the activity that registered it.
 */
public class LockBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!IDPUser.isLogin(context)) {
            return;
        }
        Activity host = context instanceof Activity ? (Activity) context : IDPMainActivity.instance;
        if (host != null && !host.isFinishing()) {
            LockUtils.openUnlockScreen(host);
        }
    }
}
