/*
 * Fills InviteRegisterActivity's annotated view fields from the inflated layout. bind looks up
 * each id in source through the finder, which requires the view to exist, and casts it to the
 * field's type. unbind nulls every field so the activity no longer holds the views.
 */
package com.meltera.idp4.activity.set;

import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.meltera.idp4.R;
import com.meltera.idp4.view.MyNormalActionBar;
import com.meltera.idp4.widget.CircleImageView;

/**
 * T only has to extend InviteRegisterActivity, so the same binder fills the inherited fields of a
 * subclass.
 */
public class InviteRegisterActivity$$ViewBinder<T extends InviteRegisterActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The text passed with each lookup names the field in the error raised when the view is
        // missing or has another type.
        view = finder.findRequiredView(source, R.id.my_top_bar, "field 'mTopBar'");
        target.mTopBar = finder.castView(view, R.id.my_top_bar, "field 'mTopBar'");
        view = finder.findRequiredView(source, R.id.iv_invite_register_header_company, "field 'ivHeaderCompany'");
        target.ivHeaderCompany = finder.castView(view, R.id.iv_invite_register_header_company, "field 'ivHeaderCompany'");
        view = finder.findRequiredView(source, R.id.tv_company_full_name, "field 'tvCompanyFullName'");
        target.tvCompanyFullName = finder.castView(view, R.id.tv_company_full_name, "field 'tvCompanyFullName'");
        view = finder.findRequiredView(source, R.id.et_input_email, "field 'etInputEmail'");
        target.etInputEmail = finder.castView(view, R.id.et_input_email, "field 'etInputEmail'");
        view = finder.findRequiredView(source, R.id.et_input_username, "field 'etInputUserName'");
        target.etInputUserName = finder.castView(view, R.id.et_input_username, "field 'etInputUserName'");
        view = finder.findRequiredView(source, R.id.et_input_psw, "field 'etInputPsw'");
        target.etInputPsw = finder.castView(view, R.id.et_input_psw, "field 'etInputPsw'");
        view = finder.findRequiredView(source, R.id.et_input_psw_again, "field 'etInputPswAgain'");
        target.etInputPswAgain = finder.castView(view, R.id.et_input_psw_again, "field 'etInputPswAgain'");
        view = finder.findRequiredView(source, R.id.btn_register, "field 'btnRegister'");
        target.btnRegister = finder.castView(view, R.id.btn_register, "field 'btnRegister'");
        view = finder.findRequiredView(source, R.id.vs_loading, "field 'vsLoading'");
        target.vsLoading = finder.castView(view, R.id.vs_loading, "field 'vsLoading'");
        view = finder.findRequiredView(source, R.id.tv_username_rule, "field 'tvUsernameRule'");
        target.tvUsernameRule = finder.castView(view, R.id.tv_username_rule, "field 'tvUsernameRule'");
        view = finder.findRequiredView(source, R.id.tv_psw_verify, "field 'tvPswVerify'");
        target.tvPswVerify = finder.castView(view, R.id.tv_psw_verify, "field 'tvPswVerify'");
    }

    @Override
    public void unbind(T target) {
        // Fields are cleared in the order they were bound. After unbind, any code that touches
        // these fields will get null.
        target.mTopBar = null;
        target.ivHeaderCompany = null;
        target.tvCompanyFullName = null;
        target.etInputEmail = null;
        target.etInputUserName = null;
        target.etInputPsw = null;
        target.etInputPswAgain = null;
        target.btnRegister = null;
        target.vsLoading = null;
        target.tvUsernameRule = null;
        target.tvPswVerify = null;
    }
}
