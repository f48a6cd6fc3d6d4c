package com.meltera.idp4.activity.vpn;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.meltera.idp4.R;
import com.meltera.idp4.activity.BindDeviceActivity;
import com.meltera.idp4.activity.base.BaseLoadNoRevealActivity;
import com.meltera.idp4.domain.CertVpnInfoBean;
import com.meltera.idp4.view.MyNormalActionBar;
import com.sangfor.ssl.SangforAuth;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ChannelUtils;
import unnamed.JsonParser;
import unnamed.LifecycleCallback;
import unnamed.LoginStateEvent;
import unnamed.SangforLoginTask;
import unnamed.ToastUtils;

/**
 * Password login to the company's Sangfor SSL VPN, after a VPN QR code whose login type is not
 * "CERT" (BindDeviceActivity has stored its gateway). Extras: "sangForLoginType", and the QR's
 * "userName" / "userSecret", which fill the two fields. SangforLoginTask logs in and answers with
 * LoginStateEvent: 0 means the VPN is up, and the binding screen opens again for the company's QR
 * code, now reachable; 1 means it failed (the gateway's message was shown).
 */
public class SangForPwdLoginActivity extends BaseLoadNoRevealActivity implements LifecycleCallback {

    private EditText usernameView;
    private EditText passwordView;
    private String loginType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sangfor_pwd_login);
        loginType = getIntent().getStringExtra("sangForLoginType");
        ((MyNormalActionBar) findViewById(R.id.my_top_bar)).setBackTitle(this, getString(R.string.vpn_login_title));
        usernameView = (EditText) findViewById(R.id.et_vpn_username);
        passwordView = (EditText) findViewById(R.id.et_vpn_password);
        usernameView.setText(getIntent().getStringExtra("userName"));
        passwordView.setText(getIntent().getStringExtra("userSecret"));
        findViewById(R.id.btn_vpn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        EventBus.getDefault().register(this);
    }

    private void login() {
        String username = usernameView.getText().toString().trim();
        String password = passwordView.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            ToastUtils.show(this, R.string.user_name_is_empyt);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtils.show(this, R.string.password_empty);
            return;
        }
        // The VPN QR's own short keys, with the gateway BindDeviceActivity stored.
        ChannelUtils.VpnConfig config = ChannelUtils.getVpnConfig(this);
        CertVpnInfoBean account;
        try {
            account = JsonParser.fromJson(new JSONObject().put("lt", loginType).put("vh", config.getVpnHost())
                    .put("vp", config.getVpnPort()).put("un", username).put("us", password).toString(), CertVpnInfoBean.class);
        } catch (JSONException e) {
            return;
        }
        showLoading();
        new SangforLoginTask(this, this).login(account);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginStateEvent event) {
        hideLoading();
        if (event.getValue() == 0) {
            ToastUtils.show(this, R.string.vpn_login_success);
            BindDeviceActivity.start(this);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // The system VPN consent screen, which the Sangfor login opened.
            SangforAuth.getInstance().onActivityResult(requestCode, resultCode);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
