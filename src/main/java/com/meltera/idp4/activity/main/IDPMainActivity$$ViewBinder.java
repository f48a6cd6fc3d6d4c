/*
 * Copies the three tab RadioButtons from the layout into the activity's fields by id; unbind sets
 * them back to null.
 */
package com.meltera.idp4.activity.main;

import android.view.View;
import android.widget.RadioButton;

import butterknife.ButterKnife;

import com.meltera.idp4.R;

public class IDPMainActivity$$ViewBinder<T extends IDPMainActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, T target, Object source) {
    // findRequiredView fails with the quoted field name when the id is absent, and castView casts
    // the view to the field's type.
    target.rbGrid = finder.castView((View) finder.findRequiredView(source, R.id.rb_grid, "field 'rbGrid'"), R.id.rb_grid, "field 'rbGrid'");
    target.rbOTP = finder.castView((View) finder.findRequiredView(source, R.id.rb_otp, "field 'rbOTP'"), R.id.rb_otp, "field 'rbOTP'");
    target.rbSetting = finder.castView((View) finder.findRequiredView(source, R.id.rb_setting, "field 'rbSetting'"), R.id.rb_setting, "field 'rbSetting'");
  }

  @Override public void unbind(T target) {
    target.rbGrid = null;
    target.rbOTP = null;
    target.rbSetting = null;
  }
}
