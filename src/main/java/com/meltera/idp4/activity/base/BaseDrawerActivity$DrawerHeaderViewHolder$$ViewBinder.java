/*
 * Binds the drawer header's eight views to the DrawerHeaderViewHolder fields by resource id, and
 * clears them again. bind looks up each id in the source view through the Finder and casts it to
 * the field's type; unbind nulls the same fields so the holder no longer holds the views.
 */
package com.meltera.idp4.activity.base;

import android.view.View;

import butterknife.ButterKnife;

import com.meltera.idp4.R;

public class BaseDrawerActivity$DrawerHeaderViewHolder$$ViewBinder<T extends BaseDrawerActivity.DrawerHeaderViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup uses findRequiredView, so a header layout missing any of these ids makes binding
   * fail at the first absent one instead of leaving a null field. The quoted field name is used in
   * that failure message. The one view variable is reused for every lookup.
   */
  @Override public void bind(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.me_ll_root, "field 'llRoot'");
    target.llRoot = finder.castView(view, R.id.me_ll_root, "field 'llRoot'");
    view = finder.findRequiredView(source, R.id.setting_ll_login, "field 'llLogin'");
    target.llLogin = finder.castView(view, R.id.setting_ll_login, "field 'llLogin'");
    view = finder.findRequiredView(source, R.id.setting_ll_has_login, "field 'llHasLogin'");
    target.llHasLogin = finder.castView(view, R.id.setting_ll_has_login, "field 'llHasLogin'");
    view = finder.findRequiredView(source, R.id.setting_ll_not_login, "field 'llNotLogin'");
    target.llNotLogin = finder.castView(view, R.id.setting_ll_not_login, "field 'llNotLogin'");
    view = finder.findRequiredView(source, R.id.setting_iv_profile, "field 'ivProfile'");
    target.ivProfile = finder.castView(view, R.id.setting_iv_profile, "field 'ivProfile'");
    view = finder.findRequiredView(source, R.id.me_btn_login, "field 'btnLogin'");
    target.btnLogin = finder.castView(view, R.id.me_btn_login, "field 'btnLogin'");
    view = finder.findRequiredView(source, R.id.me_btn_share, "field 'btnShare'");
    target.btnShare = finder.castView(view, R.id.me_btn_share, "field 'btnShare'");
    view = finder.findRequiredView(source, R.id.me_tv_phone, "field 'tvPhone'");
    target.tvPhone = finder.castView(view, R.id.me_tv_phone, "field 'tvPhone'");
  }

  /**
   * Clears exactly the fields that bind filled, so it belongs after bind.
   */
  @Override public void unbind(T target) {
    target.llRoot = null;
    target.llLogin = null;
    target.llHasLogin = null;
    target.llNotLogin = null;
    target.ivProfile = null;
    target.btnLogin = null;
    target.btnShare = null;
    target.tvPhone = null;
  }
}
