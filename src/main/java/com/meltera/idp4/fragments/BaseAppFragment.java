package com.meltera.idp4.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.meltera.idp4.R;

import unnamed.RequestQueueProvider;

/**
 * Base of the app's fragments: the subclass makes its content in createContentView, the base lays
 * a loading overlay over it, and the fragment's Volley requests (tagged with getRequestTag()) are
 * cancelled as a group when it goes away.
 */
public abstract class BaseAppFragment extends Fragment {

    // Over the content, hidden until showLoading; made in onCreateView.
    protected View loadingView;

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.addView(createContentView(inflater, root, savedInstanceState));
        loadingView = inflater.inflate(getLoadingLayoutId(), root, false);
        loadingView.setVisibility(View.GONE);
        root.addView(loadingView);
        return root;
    }

    protected int getLoadingLayoutId() {
        return R.layout.layout_loading;
    }

    /**
     * Hook for finding views; subclasses call it from createContentView and call super.
     */
    protected void initViews() {
    }

    public void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    protected String getRequestTag() {
        return getClass().getName();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            RequestQueueProvider.getRequestQueue(getActivity().getApplicationContext()).cancelAll(getRequestTag());
        }
    }
}
