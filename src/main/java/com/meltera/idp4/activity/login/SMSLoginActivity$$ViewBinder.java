/*
 * Connects SMSLoginActivity's annotated view fields and its click handler to the inflated layout.
 * bind looks up each of ten views by resource id in the source through the Finder, casts it to the
 * type of its matching field and stores it on the target. Four of those views also get a listener
 * that forwards taps to target.onClick. unbind clears the same ten fields. bind must therefore run
 * before the activity uses any of these fields, and they are null again once unbind has run.
 */
package com.meltera.idp4.activity.login;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.meltera.idp4.R;

public class SMSLoginActivity$$ViewBinder<T extends SMSLoginActivity> implements
        ButterKnife.ViewBinder<T> {
    /**
     * Each view is fetched with findRequiredView, which fails with the quoted field description
     * when the id is absent from source. castView fails with the same description when the view
     * does not fit the field's type. A layout change that drops or retypes one of these ids
     * therefore breaks at bind time rather than at first use.
     */
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // One local is reused for every lookup, and each listener is set on the view just found,
        // which is the same object stored in the field above it.
        View view;
        view = (View) finder.findRequiredView(source, R.id.sms_login_iv_logo,
                "field 'smsLoginIvLogo'");
        target.smsLoginIvLogo = finder.castView(view, R.id.sms_login_iv_logo,
                "field 'smsLoginIvLogo'");
        view = (View) finder.findRequiredView(source, R.id.sms_tv_company_name,
                "field 'smsTvCompanyName'");
        target.smsTvCompanyName = finder.castView(view,
                R.id.sms_tv_company_name, "field 'smsTvCompanyName'");
        view = (View) finder.findRequiredView(source, R.id.sms_login_account,
                "field 'smsLoginAccount'");
        target.smsLoginAccount = finder.castView(view, R.id.sms_login_account,
                "field 'smsLoginAccount'");
        view = (View) finder.findRequiredView(source,
                R.id.sms_login_et_code_verify, "field 'smsLoginEtCodeVerify'");
        target.smsLoginEtCodeVerify = finder.castView(view,
                R.id.sms_login_et_code_verify, "field 'smsLoginEtCodeVerify'");
        view = (View) finder
                .findRequiredView(source, R.id.sms_login_tv_get_verify_code,
                        "field 'smsLoginTvGetVerifyCode' and method 'onClick'");
        target.smsLoginTvGetVerifyCode = finder.castView(view,
                R.id.sms_login_tv_get_verify_code,
                "field 'smsLoginTvGetVerifyCode'");
        // DebouncingOnClickListener drops taps that arrive before its pending click has been
        // handled, so a quick double tap reaches onClick once. The same guard is used for the
        // three click targets below, and all four share one onClick that switches on the view id.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = (View) finder
                .findRequiredView(source, R.id.sms_login_tv_account_psw_login,
                        "field 'smsLoginTvAccountPswLogin' and method 'onClick'");
        target.smsLoginTvAccountPswLogin = finder.castView(view,
                R.id.sms_login_tv_account_psw_login,
                "field 'smsLoginTvAccountPswLogin'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = (View) finder
                .findRequiredView(source, R.id.sms_login_tv_re_bind,
                        "field 'smsLoginTvReBind' and method 'onClick'");
        target.smsLoginTvReBind = finder.castView(view,
                R.id.sms_login_tv_re_bind, "field 'smsLoginTvReBind'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = (View) finder.findRequiredView(source, R.id.tv_change_gesture,
                "field 'tvChangeGesture' and method 'onClick'");
        target.tvChangeGesture = finder.castView(view,
                R.id.tv_change_gesture, "field 'tvChangeGesture'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = (View) finder.findRequiredView(source, R.id.tv_bottom_company,
                "field 'tvBottomCompany'");
        target.tvBottomCompany = finder.castView(view, R.id.tv_bottom_company,
                "field 'tvBottomCompany'");
        view = (View) finder.findRequiredView(source, R.id.vs_loading,
                "field 'vsLoading'");
        target.vsLoading = finder.castView(view, R.id.vs_loading,
                "field 'vsLoading'");
    }

    /**
     * Sets every bound field back to null. After this, showLoading and hideLoading skip their work
     * because they check vsLoading for null.
     */
    @Override
    public void unbind(T target) {
        target.smsLoginIvLogo = null;
        target.smsTvCompanyName = null;
        target.smsLoginAccount = null;
        target.smsLoginEtCodeVerify = null;
        target.smsLoginTvGetVerifyCode = null;
        target.smsLoginTvAccountPswLogin = null;
        target.smsLoginTvReBind = null;
        target.tvChangeGesture = null;
        target.tvBottomCompany = null;
        target.vsLoading = null;
    }
}
