package com.meltera.idp4.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meltera.idp4.R;

import unnamed.NetworkUtils;
import unnamed.ToastUtils;

/**
 * Tells the user when the phone loses its network connection. The state already current when the
 * receiver is registered (the sticky broadcast) is not announced.
 */
public class NetworkListeningBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast()) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtils.show(context, R.string.no_net);
        }
    }
}
