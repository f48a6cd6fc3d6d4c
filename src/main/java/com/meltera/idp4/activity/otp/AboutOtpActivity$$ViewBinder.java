/*
 * Binds the about screen's views to its activity: bind finds the top bar by id and casts it into
 * mTopBar, then wires the close button to close() through a debouncing listener. unbind clears
 * mTopBar.
 */
package com.meltera.idp4.activity.otp;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.meltera.idp4.R;

public class AboutOtpActivity$$ViewBinder<T extends AboutOtpActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.my_about_top_bar, "field 'mTopBar'");
    target.mTopBar = finder.castView(view, R.id.my_about_top_bar, "field 'mTopBar'");
    view = finder.findRequiredView(source, R.id.close_but, "method 'close'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.close();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mTopBar = null;
  }
}
