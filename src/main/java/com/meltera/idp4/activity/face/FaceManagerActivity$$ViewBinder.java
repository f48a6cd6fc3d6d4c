/*
 * Fills the five view fields of a FaceManagerActivity from its inflated layout and clears them
 * again. bind looks up each view by resource id through the Finder and casts it to the field's
 * type. The quoted field text goes with each lookup and cast, so a missing view or a wrong type
 * can be reported by field name. unbind sets the same fields to null.
 */
package com.meltera.idp4.activity.face;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.meltera.idp4.R;
import com.meltera.idp4.view.MyNormalActionBar;

public class FaceManagerActivity$$ViewBinder<T extends FaceManagerActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup and cast pair uses the same id and description, so every field is checked twice:
    // once for presence and once for type.
    view = finder.findRequiredView(source, R.id.my_top_bar, "field 'mTopBar'");
    target.mTopBar = (MyNormalActionBar) finder.castView(view, R.id.my_top_bar, "field 'mTopBar'");
    view = finder.findRequiredView(source, R.id.chk_face, "field 'chkFace'");
    target.chkFace = (CheckBox) finder.castView(view, R.id.chk_face, "field 'chkFace'");
    view = finder.findRequiredView(source, R.id.ll_face, "field 'llFace'");
    target.llFace = (LinearLayout) finder.castView(view, R.id.ll_face, "field 'llFace'");
    view = finder.findRequiredView(source, R.id.rl_experience_face, "field 'rlExperienceFace'");
    target.rlExperienceFace = (RelativeLayout) finder.castView(view, R.id.rl_experience_face, "field 'rlExperienceFace'");
    view = finder.findRequiredView(source, R.id.rl_delete_face, "field 'rlDeleteFace'");
    target.rlDeleteFace = (RelativeLayout) finder.castView(view, R.id.rl_delete_face, "field 'rlDeleteFace'");
  }

  @Override public void unbind(T target) {
    target.mTopBar = null;
    target.chkFace = null;
    target.llFace = null;
    target.rlExperienceFace = null;
    target.rlDeleteFace = null;
  }
}
