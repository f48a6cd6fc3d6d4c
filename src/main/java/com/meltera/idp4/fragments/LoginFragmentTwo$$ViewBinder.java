/*
 * Copies eighteen views from the fragment's inflated layout into its fields in bind, and nulls
 * them again in unbind. Each pair of calls first looks the id up, then casts the view to the
 * field's type. A view of another type fails at castView, with the field's name in the message.
 * The fields are set from this class, so they must not be private in LoginFragmentTwo.
 */
package com.meltera.idp4.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.meltera.idp4.R;

/**
 * Binds the views declared by the @Bind fields in LoginFragmentTwo (it has no click bindings;
 * createContentView sets its listeners by hand). Each findRequiredView fails at bind time if the
 * layout lacks that id.
 */
public class LoginFragmentTwo$$ViewBinder<T extends LoginFragmentTwo> implements ButterKnife.ViewBinder<T> {
    /**
     * source is the object passed to ButterKnife for binding; finder decides how ids are looked up
     * in it.
     */
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // One scratch variable is reused for every lookup; only the cast result is kept in a
        // field.
        View view;
        view = (View) finder.findRequiredView(source, R.id.login_iv_logo, "field 'imageView'");
        target.imageView = (ImageView) finder.castView(view, R.id.login_iv_logo, "field 'imageView'");
        view = (View) finder.findRequiredView(source, R.id.login_et_account, "field 'mEtAccount'");
        target.mEtAccount = (EditText) finder.castView(view, R.id.login_et_account, "field 'mEtAccount'");
        view = (View) finder.findRequiredView(source, R.id.login_et_password, "field 'mEtPassword'");
        target.mEtPassword = (EditText) finder.castView(view, R.id.login_et_password, "field 'mEtPassword'");
        view = (View) finder.findRequiredView(source, R.id.img_cancel_username, "field 'imgCancelName'");
        target.imgCancelName = (ImageView) finder.castView(view, R.id.img_cancel_username, "field 'imgCancelName'");
        view = (View) finder.findRequiredView(source, R.id.img_cancel_psw, "field 'imgCancelPsw'");
        target.imgCancelPsw = (ImageView) finder.castView(view, R.id.img_cancel_psw, "field 'imgCancelPsw'");
        view = (View) finder.findRequiredView(source, R.id.iv_gif_bg, "field 'mGifImageView'");
        target.mGifImageView = (ImageView) finder.castView(view, R.id.iv_gif_bg, "field 'mGifImageView'");
        view = (View) finder.findRequiredView(source, R.id.tv_re_bind, "field 'mReBind'");
        target.mReBind = (TextView) finder.castView(view, R.id.tv_re_bind, "field 'mReBind'");
        // butAccountPswLogin must be a Button, so a plain TextView at this id would fail the cast.
        view = (View) finder.findRequiredView(source, R.id.tv_account_psw_login, "field 'butAccountPswLogin'");
        target.butAccountPswLogin = (Button) finder.castView(view, R.id.tv_account_psw_login, "field 'butAccountPswLogin'");
        // tvNoPswLogin is cast only to TextView, so a Button at this id would also bind, because
        // Button extends TextView.
        view = (View) finder.findRequiredView(source, R.id.login_btn_no_psw_login, "field 'tvNoPswLogin'");
        target.tvNoPswLogin = (TextView) finder.castView(view, R.id.login_btn_no_psw_login, "field 'tvNoPswLogin'");
        view = (View) finder.findRequiredView(source, R.id.login_psw_question, "field 'tvQuestion'");
        target.tvQuestion = (TextView) finder.castView(view, R.id.login_psw_question, "field 'tvQuestion'");
        view = (View) finder.findRequiredView(source, R.id.tv_company_name, "field 'mTvCompanyName'");
        target.mTvCompanyName = (TextView) finder.castView(view, R.id.tv_company_name, "field 'mTvCompanyName'");
        view = (View) finder.findRequiredView(source, R.id.tv_bottom_company, "field 'tvBottomCompany'");
        target.tvBottomCompany = (TextView) finder.castView(view, R.id.tv_bottom_company, "field 'tvBottomCompany'");
        view = (View) finder.findRequiredView(source, R.id.login_tv_get_demo, "field 'tvGetDemo'");
        target.tvGetDemo = (TextView) finder.castView(view, R.id.login_tv_get_demo, "field 'tvGetDemo'");
        // The SMS-code views are bound together with the password views, so all of these ids must
        // exist in the one layout.
        view = (View) finder.findRequiredView(source, R.id.sms_login_tv_get_verify_code, "field 'tv_getcode'");
        target.tv_getcode = (TextView) finder.castView(view, R.id.sms_login_tv_get_verify_code, "field 'tv_getcode'");
        view = (View) finder.findRequiredView(source, R.id.sms_login_et_code_verify, "field 'et_codeverify'");
        target.et_codeverify = (EditText) finder.castView(view, R.id.sms_login_et_code_verify, "field 'et_codeverify'");
        view = (View) finder.findRequiredView(source, R.id.ll_account_psw, "field 'llAccountPsw'");
        target.llAccountPsw = (LinearLayout) finder.castView(view, R.id.ll_account_psw, "field 'llAccountPsw'");
        // The ids must match the layout exactly as spelled; renaming a layout id needs both lines
        // of its pair changed.
        view = (View) finder.findRequiredView(source, R.id.login_fragemnt_sms, "field 'll_sms'");
        target.ll_sms = (LinearLayout) finder.castView(view, R.id.login_fragemnt_sms, "field 'll_sms'");
        // rl_pws must be a RelativeLayout, unlike the two LinearLayout containers bound before it.
        view = (View) finder.findRequiredView(source, R.id.login_fragemnt_pwd, "field 'rl_pws'");
        target.rl_pws = (RelativeLayout) finder.castView(view, R.id.login_fragemnt_pwd, "field 'rl_pws'");
    }

    /**
     * Nulls every bound field, so the fragment must not use these views after unbind.
     */
    @Override
    public void unbind(T target) {
        // Clears the fields in the same order as bind. A field added to bind must also be cleared
        // here, or it keeps a reference to the old view.
        target.imageView = null;
        target.mEtAccount = null;
        target.mEtPassword = null;
        target.imgCancelName = null;
        target.imgCancelPsw = null;
        target.mGifImageView = null;
        target.mReBind = null;
        target.butAccountPswLogin = null;
        target.tvNoPswLogin = null;
        target.tvQuestion = null;
        target.mTvCompanyName = null;
        target.tvBottomCompany = null;
        target.tvGetDemo = null;
        target.tv_getcode = null;
        target.et_codeverify = null;
        target.llAccountPsw = null;
        target.ll_sms = null;
        target.rl_pws = null;
    }
}
