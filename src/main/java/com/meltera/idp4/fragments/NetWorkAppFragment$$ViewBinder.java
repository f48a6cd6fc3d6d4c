/*
 * Looks up six required views by id in the given source, casts each into the matching field of the
 * fragment, and sends clicks on both about-text views to the same AboutOtp handler. unbind clears
 * those same six fields, so the fragment holds no views after the binding is released.
 */
package com.meltera.idp4.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.meltera.idp4.R;

/**
 * The type bound lets bind and unbind write the package-visible view fields of NetWorkAppFragment
 * or of a subclass.
 */
public class NetWorkAppFragment$$ViewBinder<T extends NetWorkAppFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // castView checks the view's type, and the description string names the field in the error
        // raised if the id is missing or the cast fails.
        target.rclIdpApps = (RecyclerView) finder.castView((View) finder.findRequiredView(source, R.id.rcl_idp_apps, "field 'rclIdpApps'"), R.id.rcl_idp_apps, "field 'rclIdpApps'");
        View view;
        // This view is kept in a local because it needs both a field and a click listener, so the
        // description names both the field and the method.
        view = (View) finder.findRequiredView(source, R.id.tv_about_this_scl, "field 'tvAboutScl' and method 'AboutOtp'");
        target.tvAboutScl = (TextView) finder.castView(view, R.id.tv_about_this_scl, "field 'tvAboutScl'");
        // The debouncing listener ignores rapid repeat taps, so a quick double tap does not call
        // AboutOtp twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.AboutOtp();
            }
        });
        target.llIdpAppsIsNull = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.ll_idp_apps_is_null, "field 'llIdpAppsIsNull'"), R.id.ll_idp_apps_is_null, "field 'llIdpAppsIsNull'");
        view = (View) finder.findRequiredView(source, R.id.tv_about_this_ll_null, "field 'tvAboutLl' and method 'AboutOtp'");
        target.tvAboutLl = (TextView) finder.castView(view, R.id.tv_about_this_ll_null, "field 'tvAboutLl'");
        // Same handler as above, so both about links lead to AboutOtp whichever of the list or
        // empty layouts is showing.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.AboutOtp();
            }
        });
        target.scl_idp_apps = (ScrollView) finder.castView((View) finder.findRequiredView(source, R.id.scl_idp_apps, "field 'scl_idp_apps'"), R.id.scl_idp_apps, "field 'scl_idp_apps'");
        target.swrNoIdpApps = (SwipeRefreshLayout) finder.castView((View) finder.findRequiredView(source, R.id.idp_app_no_apps_swr, "field 'swrNoIdpApps'"), R.id.idp_app_no_apps_swr, "field 'swrNoIdpApps'");
    }

    @Override
    public void unbind(T target) {
        target.rclIdpApps = null;
        target.tvAboutScl = null;
        target.llIdpAppsIsNull = null;
        target.tvAboutLl = null;
        target.scl_idp_apps = null;
        target.swrNoIdpApps = null;
    }
}
