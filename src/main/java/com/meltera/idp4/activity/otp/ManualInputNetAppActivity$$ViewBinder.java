/*
 * Binds the five views of the manual entry screen into their activity fields. bind finds each view
 * by id as a required view and casts it to the field's declared type. unbind sets all five fields
 * back to null, so the activity must not use them after that.
 */
package com.meltera.idp4.activity.otp;

import android.view.View;

import butterknife.ButterKnife;

import com.meltera.idp4.R;

public class ManualInputNetAppActivity$$ViewBinder<T extends ManualInputNetAppActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    // findRequiredView fails with the quoted field description if the id is absent from the
    // inflated layout, so every id here must exist in the activity's layout.
    target.mTopBar = finder.castView((View) finder.findRequiredView(source, R.id.my_top_bar, "field 'mTopBar'"), R.id.my_top_bar, "field 'mTopBar'");
    target.btnPostNetApp = finder.castView((View) finder.findRequiredView(source, R.id.btn_post_net_app, "field 'btnPostNetApp'"), R.id.btn_post_net_app, "field 'btnPostNetApp'");
    target.etUsername = finder.castView((View) finder.findRequiredView(source, R.id.et_username_net_app, "field 'etUsername'"), R.id.et_username_net_app, "field 'etUsername'");
    target.etSecret = finder.castView((View) finder.findRequiredView(source, R.id.et_secret_net_app, "field 'etSecret'"), R.id.et_secret_net_app, "field 'etSecret'");
    target.etWebName = finder.castView((View) finder.findRequiredView(source, R.id.et_web_name_net_app, "field 'etWebName'"), R.id.et_web_name_net_app, "field 'etWebName'");
  }

  @Override public void unbind(T target) {
    target.mTopBar = null;
    target.btnPostNetApp = null;
    target.etUsername = null;
    target.etSecret = null;
    target.etWebName = null;
  }
}
