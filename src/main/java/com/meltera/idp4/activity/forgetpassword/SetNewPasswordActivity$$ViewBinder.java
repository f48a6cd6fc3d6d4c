/*
 * Butter Knife binder for SetNewPasswordActivity. bind looks up each of the seven views by
 * resource id in the source, casts it to the declared type of the matching package-visible field
 * and assigns it to the target. unbind sets those same seven fields back to null. findRequiredView
 * fails at bind time when an id is missing, and the quoted field name goes into its message.
 */
package com.meltera.idp4.activity.forgetpassword;

import android.view.View;

import butterknife.ButterKnife;

import com.meltera.idp4.R;

/**
 * 设置新密码
 */
public class SetNewPasswordActivity$$ViewBinder<T extends SetNewPasswordActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // Each cast takes its type from the field's declared type, so my_top_bar becomes a
        // MyNormalActionBar and vs_loading a ViewStub.
        target.mTopBar = finder.castView((View) finder.findRequiredView(source, R.id.my_top_bar, "field 'mTopBar'"), R.id.my_top_bar, "field 'mTopBar'");
        target.etPsw = finder.castView((View) finder.findRequiredView(source, R.id.et_psw, "field 'etPsw'"), R.id.et_psw, "field 'etPsw'");
        target.etPswAgain = finder.castView((View) finder.findRequiredView(source, R.id.et_psw_again, "field 'etPswAgain'"), R.id.et_psw_again, "field 'etPswAgain'");
        target.btnSurePsw = finder.castView((View) finder.findRequiredView(source, R.id.btn_sure_psw, "field 'btnSurePsw'"), R.id.btn_sure_psw, "field 'btnSurePsw'");
        target.vsLoading = finder.castView((View) finder.findRequiredView(source, R.id.vs_loading, "field 'vsLoading'"), R.id.vs_loading, "field 'vsLoading'");
        target.etOldPwd = finder.castView((View) finder.findRequiredView(source, R.id.et_oldpwd, "field 'etOldPwd'"), R.id.et_oldpwd, "field 'etOldPwd'");
        target.tvPswVerify = finder.castView((View) finder.findRequiredView(source, R.id.tv_psw_verify, "field 'tvPswVerify'"), R.id.tv_psw_verify, "field 'tvPswVerify'");
    }

    @Override
    public void unbind(T target) {
        // Clearing the references lets the view hierarchy be released even while the target object
        // itself is still referenced.
        target.mTopBar = null;
        target.etPsw = null;
        target.etPswAgain = null;
        target.btnSurePsw = null;
        target.vsLoading = null;
        target.etOldPwd = null;
        target.tvPswVerify = null;
    }
}
