/*
 * Fills the eight view fields of a SecurityCenterActivity from its layout and clears them again.
 * bind handles one field at a time: findRequiredView looks the view up by id, and castView
 * converts it to the field's declared type. unbind sets the same eight fields back to null, so the
 * activity holds no view references after teardown.
 */
package com.meltera.idp4.activity.set;

import android.view.View;

import butterknife.ButterKnife;

import com.meltera.idp4.R;

public class SecurityCenterActivity$$ViewBinder<T extends SecurityCenterActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each pair of calls uses one id for both lookup and cast. The quoted field name is only text
    // for the error ButterKnife raises when a required view is missing.
    view = finder.findRequiredView(source, R.id.my_top_bar, "field 'mTopBar'");
    target.mTopBar = finder.castView(view, R.id.my_top_bar, "field 'mTopBar'");
    view = finder.findRequiredView(source, R.id.recycler_login_type, "field 'mRecyclerLoginType'");
    target.mRecyclerLoginType = finder.castView(view, R.id.recycler_login_type, "field 'mRecyclerLoginType'");
    view = finder.findRequiredView(source, R.id.chk_needless_psw_login, "field 'mCheckBox'");
    target.mCheckBox = finder.castView(view, R.id.chk_needless_psw_login, "field 'mCheckBox'");
    view = finder.findRequiredView(source, R.id.scl_login_type, "field 'sclLoginType'");
    target.sclLoginType = finder.castView(view, R.id.scl_login_type, "field 'sclLoginType'");
    view = finder.findRequiredView(source, R.id.certify_type, "field 'certifyType'");
    target.certifyType = finder.castView(view, R.id.certify_type, "field 'certifyType'");
    view = finder.findRequiredView(source, R.id.rl_certifytype, "field 'rlCertifytype'");
    target.rlCertifytype = finder.castView(view, R.id.rl_certifytype, "field 'rlCertifytype'");
    view = finder.findRequiredView(source, R.id.ll_auth_real_name, "field 'llAuthRealName'");
    target.llAuthRealName = finder.castView(view, R.id.ll_auth_real_name, "field 'llAuthRealName'");
    view = finder.findRequiredView(source, R.id.tv_auth_real_name, "field 'tvAuthRealName'");
    target.tvAuthRealName = finder.castView(view, R.id.tv_auth_real_name, "field 'tvAuthRealName'");
  }

  /**
   * Clears exactly the fields bind assigned. A field added to bind also needs a matching null
   * assignment here.
   */
  @Override
  public void unbind(T target) {
    target.mTopBar = null;
    target.mRecyclerLoginType = null;
    target.mCheckBox = null;
    target.sclLoginType = null;
    target.certifyType = null;
    target.rlCertifytype = null;
    target.llAuthRealName = null;
    target.tvAuthRealName = null;
  }
}
