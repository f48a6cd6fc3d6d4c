/*
 * Looks up each of the six views on VerifyAccountActivity by resource id in the given source,
 * casts it to its field's type and stores it on the target; unbind nulls the same six fields
 * again. The activity's view fields are usable only between bind and unbind. Each lookup is
 * required, so a layout without one of these ids fails during bind itself, and the quoted field
 * name identifies the field in that failure's message.
 */
package com.meltera.idp4.activity.forgetpassword;

import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.meltera.idp4.R;
import com.meltera.idp4.view.MyNormalActionBar;

public class VerifyAccountActivity$$ViewBinder<T extends VerifyAccountActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * The order of the pairs does not matter: each find-and-cast pair touches only its own field,
   * and the shared view local is simply overwritten by the next lookup.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.my_top_bar, "field 'mTopBar'");
    target.mTopBar = finder.castView(view, R.id.my_top_bar, "field 'mTopBar'");
    view = finder.findRequiredView(source, R.id.et_account_verify, "field 'etAccountVerify'");
    target.etAccountVerify = finder.castView(view, R.id.et_account_verify, "field 'etAccountVerify'");
    view = finder.findRequiredView(source, R.id.et_code_verify, "field 'etCodeVerify'");
    target.etCodeVerify = finder.castView(view, R.id.et_code_verify, "field 'etCodeVerify'");
    view = finder.findRequiredView(source, R.id.tv_get_verify_code, "field 'tvGetVerifyCode'");
    target.tvGetVerifyCode = finder.castView(view, R.id.tv_get_verify_code, "field 'tvGetVerifyCode'");
    view = finder.findRequiredView(source, R.id.btn_next_verify, "field 'btnNextVerify'");
    target.btnNextVerify = finder.castView(view, R.id.btn_next_verify, "field 'btnNextVerify'");
    view = finder.findRequiredView(source, R.id.vs_loading, "field 'vsLoading'");
    target.vsLoading = finder.castView(view, R.id.vs_loading, "field 'vsLoading'");
  }

  /**
   * After this returns, any activity code that touches these fields without binding again would
   * see null.
   */
  @Override public void unbind(T target) {
    target.mTopBar = null;
    target.etAccountVerify = null;
    target.etCodeVerify = null;
    target.tvGetVerifyCode = null;
    target.btnNextVerify = null;
    target.vsLoading = null;
  }
}
