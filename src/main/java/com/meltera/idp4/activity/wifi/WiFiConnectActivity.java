/*
 * Shows which Wi-Fi network the phone is on, re-read on every resume, plus a success line when the
 * "print_success" extra is 1; OK closes the screen.
 */
package com.meltera.idp4.activity.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meltera.idp4.R;
import com.meltera.idp4.activity.base.BaseActivity;
import com.meltera.idp4.view.MyNormalActionBar;

/**
 * The phone's Wi-Fi state for a user signed in by Wi-Fi login: the network it is on, or that it
 * is on none. Extra "print_success" 1 (right after a Wi-Fi sign-in) adds the success line.
 */
public class WiFiConnectActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_connect);
        ((MyNormalActionBar) findViewById(R.id.my_top_bar)).setBackTitle(this, getString(R.string.wifi_login_title));
        // Any other value, or a missing extra, leaves the success line hidden as the layout
        // defines it.
        if (getIntent().getIntExtra("print_success", 0) == 1) {
            findViewById(R.id.tv_wifi_success).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.btn_wifi_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        // Checked on every resume, so coming back from the system settings shows the current
        // network.
        super.onResume();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated as not connected.
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        TextView stateView = (TextView) findViewById(R.id.tv_wifi_state);
        // Only a connected Wi-Fi network counts; mobile data shows "not connected".
        if (network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiInfo wifi = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            // Android reports the SSID in quotes, so "\"Office\"" becomes Office; a null WifiInfo
            // gives an empty name.
            String ssid = wifi == null ? "" : wifi.getSSID().replace("\"", "");
            stateView.setText(getString(R.string.wifi_connected, ssid));
        } else {
            stateView.setText(R.string.wifi_not_connected);
        }
    }
}
