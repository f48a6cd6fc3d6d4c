package com.meltera.idp4.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltera.idp4.R;

/**
 * A fragment whose loading overlay has a cancel button, plus the views of the device-approval
 * waiting dialog that the login fragment builds and keeps.
 */
public abstract class BaseLoadingFragment extends BaseAppFragment {

    /**
     * The overlay's cancel button: by default it hides the overlay; the login fragment points it
     * at withdrawing a pending device approval.
     */
    protected View cancelView;

    // Views of dialog_waitingbysy_confrim_loading, found when the login fragment first shows it.
    protected Button waitingConfirmButton;
    protected Button waitingRequestButton;
    protected LinearLayout buttonLayout;
    protected LinearLayout iKnowLayout;
    protected Button iKnowButton;
    protected TextView otherPhoneText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        cancelView = loadingView.findViewById(R.id.btn_loading_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLoading();
            }
        });
        return root;
    }

    @Override
    protected int getLoadingLayoutId() {
        return R.layout.layout_loading_cancel;
    }
}
