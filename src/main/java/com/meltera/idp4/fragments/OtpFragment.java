/*
 * Shows one of two app lists in fl_otp_apps and keeps IDPMainActivity.pageState and the options
 * menu in step with it. The tab buttons and CloseEvent values 13 and 14 all go through showApps.
 * showApps swaps the child fragment, toggles the manual-add button and rebuilds the menu.
 */
package com.meltera.idp4.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltera.idp4.R;
import com.meltera.idp4.activity.main.IDPMainActivity;
import com.meltera.idp4.activity.otp.ManualInputNetAppActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.CloseEvent;

/**
 * Home page 1, the one-time passwords: a switch between the identity apps
 * (IDPAppAuthenticationFragment, IDPMainActivity.pageState 1) and the network apps
 * (NetWorkAppFragment, pageState 2), whose add-app menu item scans for that kind. Network apps can
 * also be added by hand.
 */
public class OtpFragment extends Fragment {

    private View manualAddButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events are received for the fragment's
        // whole life, including while its view is gone.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_otp, container, false);
        manualAddButton = view.findViewById(R.id.btn_otp_manual_add);
        view.findViewById(R.id.btn_otp_idp_apps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showApps(1);
            }
        });
        view.findViewById(R.id.btn_otp_network_apps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showApps(2);
            }
        });
        manualAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ManualInputNetAppActivity.class));
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On a restore, the child fragment manager brings back the list that was shown. So the
        // default identity list is only put in on a first creation.
        if (savedInstanceState == null) {
            showApps(1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    // A scanned identity app (13) or network app (14) was added: show that list.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CloseEvent event) {
        if (event.getValue() == 13) {
            showApps(1);
        } else if (event.getValue() == 14) {
            showApps(2);
        }
    }

    // 1 = identity apps, 2 = network apps; also the pageState the home menu reads.
    private void showApps(int state) {
        // Events can arrive while the fragment is detached. getChildFragmentManager and
        // getActivity need it attached, so the call is dropped then.
        if (!isAdded()) {
            return;
        }
        IDPMainActivity.pageState = state;
        manualAddButton.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        // replace removes whatever list fl_otp_apps held, so only one list is shown, and the
        // commit runs asynchronously. Example: showApps(2) sets pageState 2, shows the manual-add
        // button and puts in a NetWorkAppFragment.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fl_otp_apps, state == 1 ? new IDPAppAuthenticationFragment() : new NetWorkAppFragment())
                .commit();
        // Asks the activity to rebuild its options menu now that pageState has changed.
        getActivity().supportInvalidateOptionsMenu();
    }
}
