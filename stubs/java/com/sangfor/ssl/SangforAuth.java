package com.sangfor.ssl;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Stand-in for the Sangfor SSL VPN SDK's SangforAuth (not the real SDK). A login first asks
 * Android for the VPN consent (VpnService.prepare; the consent screen's result comes back through
 * onActivityResult with request code 1), then checks the user at the gateway:
 *
 * POST http://<host>:<port>/stub/vpn/login  {"username": "...", "password": "..."}
 *   -> {"code": 0, "message": "..."}   code 0 = logged in, anything else = refused
 *
 * No tunnel is built; the result goes to the IVpnDelegate given to init.
 */
public class SangforAuth {

    // request code of the system VPN consent screen
    public static final int REQUEST_VPN_CONSENT = 1;
    public static final int VPN_STATUS_UNSTART = 0;
    public static final int VPN_STATUS_CONNECTING = 1;
    public static final int VPN_STATUS_AUTH_OK = 2;

    private static SangforAuth instance;

    private final OkHttpClient client = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private IVpnDelegate delegate;
    private int status = VPN_STATUS_UNSTART;
    // the login waiting for the VPN consent
    private String pendingUrl, pendingBody;

    public static synchronized SangforAuth getInstance() {
        if (instance == null) {
            instance = new SangforAuth();
        }
        return instance;
    }

    /** Sets the activity that shows the consent screen and the delegate that gets the results. */
    public void init(Application application, Activity activity, IVpnDelegate delegate) {
        this.activity = activity;
        this.delegate = delegate;
    }

    /** Logs in to the gateway at host:port; the result goes to the delegate. */
    public void vpnLogin(String host, int port, String username, String password) {
        status = VPN_STATUS_CONNECTING;
        try {
            pendingBody = new JSONObject().put("username", username).put("password", password).toString();
        } catch (Exception e) {
            fail(e.getMessage());
            return;
        }
        pendingUrl = (host.startsWith("http") ? host : "http://" + host) + ":" + port + "/stub/vpn/login";
        Intent consent = VpnService.prepare(activity);
        if (consent != null) {
            activity.startActivityForResult(consent, REQUEST_VPN_CONSENT);
        } else {
            authenticate();
        }
    }

    /** The result of the consent screen: a granted consent continues the waiting login. */
    public void onActivityResult(int requestCode, int resultCode) {
        if (requestCode != REQUEST_VPN_CONSENT || pendingUrl == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            authenticate();
        } else {
            fail("VPN permission refused");
        }
    }

    public int vpnQueryStatus() {
        return status;
    }

    public void vpnLogout() {
        status = VPN_STATUS_UNSTART;
        report(IVpnDelegate.RESULT_VPN_AUTH_LOGOUT, "");
    }

    private void authenticate() {
        Request request;
        try {
            request = new Request.Builder().url(pendingUrl)
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), pendingBody))
                    .build();
        } catch (IllegalArgumentException e) {
            fail("bad gateway address " + pendingUrl);
            return;
        }
        pendingUrl = null;
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.optInt("code", -1) == 0) {
                        status = VPN_STATUS_AUTH_OK;
                        report(IVpnDelegate.RESULT_VPN_AUTH_SUCCESS, json.optString("message"));
                    } else {
                        fail(json.optString("message"));
                    }
                } catch (Exception e) {
                    fail("gateway answered " + response.code());
                } finally {
                    response.close();
                }
            }
        });
    }

    private void fail(String message) {
        pendingUrl = null;
        status = VPN_STATUS_UNSTART;
        report(IVpnDelegate.RESULT_VPN_AUTH_FAIL, message);
    }

    private void report(final int result, final String message) {
        final IVpnDelegate target = delegate;
        if (target == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                target.vpnCallback(result, message);
            }
        });
    }
}
