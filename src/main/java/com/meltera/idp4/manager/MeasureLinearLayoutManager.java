package com.meltera.idp4.manager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Lays out children linearly in the given orientation.
 */
public class MeasureLinearLayoutManager extends LinearLayoutManager {
  /**
   * Creates a LinearLayoutManager with the given orientation
   *
   * @param context Current context, will be used to access resources.
   */
  public MeasureLinearLayoutManager(Context context, int orientation) {
    super(context, orientation, false);
  }

  /**
   * Measures the first child and sizes the layout to the given width and that child's height.
   */
  @Override public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
    View view = state.getItemCount() > 0 ? recycler.getViewForPosition(0) : null;

    // With no items the default measuring applies. Otherwise the width is the spec's size whatever
    // its mode, and the height is the view's measured height, e.g. setMeasuredDimension(1080, 200).
    if (view != null) {
      measureChild(view, widthSpec, heightSpec);

      int width = View.MeasureSpec.getSize(widthSpec);
      int height = view.getMeasuredHeight();

      setMeasuredDimension(width, height);
    } else {
      super.onMeasure(recycler, state, widthSpec, heightSpec);
    }
  }

}
