package com.meltera.idp4.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltera.idp4.R;
import com.meltera.idp4.activity.base.BaseActivity;
import com.meltera.idp4.net.response.CompanyBaseInfoBean;
import com.squareup.picasso.Picasso;

/**
 * Shows that the company's contract has expired (extra "action_ex_bean", a CompanyBaseInfoBean):
 * its logo, name, expiry date and contact e-mail. It offers no way on into the app; Back closes
 * the whole app, and the next start checks the contract again.
 */
public class ExpireActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expire);
        CompanyBaseInfoBean info = (CompanyBaseInfoBean) getIntent().getSerializableExtra("action_ex_bean");
        if (info == null) {
            return;
        }
        ImageView logo = (ImageView) findViewById(R.id.iv_expire_logo);
        if (!TextUtils.isEmpty(info.getLogoUrl())) {
            Picasso.with(this).load(info.getLogoUrl()).placeholder(R.drawable.company_logo).error(R.drawable.company_logo).into(logo);
        }
        ((TextView) findViewById(R.id.tv_expire_company)).setText(info.getEnterpriseName());
        ((TextView) findViewById(R.id.tv_expire_date)).setText(getString(R.string.expire_date, nullToEmpty(info.getExpiredDate())));
        ((TextView) findViewById(R.id.tv_expire_email)).setText(getString(R.string.expire_contact, nullToEmpty(info.getEmail())));
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    @Override
    public void onBackPressed() {
        finishAffinity();
    }
}
