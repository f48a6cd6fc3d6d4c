/*
 * Connects six view fields of the fragment to views in its layout by resource id, and later
 * disconnects them. bind has to run before the fragment touches those fields, and unbind sets each
 * of them back to null.
 */
package com.meltera.idp4.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.meltera.idp4.R;

public class IDPAppAuthenticationFragment$$ViewBinder<T extends IDPAppAuthenticationFragment>
  implements ButterKnife.ViewBinder<T>
{
  /**
   * Each view is looked up with findRequiredView, which fails when the id is absent from the
   * layout, and is then cast to the field's type. The quoted field name is used in the error
   * message.
   */
  @Override
  public void bind(ButterKnife.Finder finder, T fragment, Object source)
  {
    fragment.sclIdpApps = ((ScrollView)finder.castView((View)finder.findRequiredView(source, R.id.scl_idp_apps, "field 'sclIdpApps'"), R.id.scl_idp_apps, "field 'sclIdpApps'"));
    fragment.rclIdpApps = ((RecyclerView)finder.castView((View)finder.findRequiredView(source, R.id.rcl_idp_apps, "field 'rclIdpApps'"), R.id.rcl_idp_apps, "field 'rclIdpApps'"));
    fragment.tvAboutScl = ((TextView)finder.castView((View)finder.findRequiredView(source, R.id.tv_about_this_scl, "field 'tvAboutScl'"), R.id.tv_about_this_scl, "field 'tvAboutScl'"));
    fragment.llIdpAppsIsNull = ((LinearLayout)finder.castView((View)finder.findRequiredView(source, R.id.ll_idp_apps_is_null, "field 'llIdpAppsIsNull'"), R.id.ll_idp_apps_is_null, "field 'llIdpAppsIsNull'"));
    fragment.tvAboutLl = ((TextView)finder.castView((View)finder.findRequiredView(source, R.id.tv_about_this_ll_null, "field 'tvAboutLl'"), R.id.tv_about_this_ll_null, "field 'tvAboutLl'"));
    fragment.swrNoIdpApps = ((SwipeRefreshLayout)finder.castView((View)finder.findRequiredView(source, R.id.idp_app_no_apps_swr, "field 'swrNoIdpApps'"), R.id.idp_app_no_apps_swr, "field 'swrNoIdpApps'"));
  }
  
  /**
   * Clears the same six fields, so the fragment no longer references the views bound above.
   */
  @Override
  public void unbind(T fragment)
  {
    fragment.sclIdpApps = null;
    fragment.rclIdpApps = null;
    fragment.tvAboutScl = null;
    fragment.llIdpAppsIsNull = null;
    fragment.tvAboutLl = null;
    fragment.swrNoIdpApps = null;
  }
}
