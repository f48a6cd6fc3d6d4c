/*
 * Shows the signed-in user's full name, refreshed on each resume, and has three rows that open the
 * security centre, open face management, or log out. While the fragment exists it also listens on
 * the EventBus. A RefreshEvent 6 stores face as the current user's lock type through
 * UserLoginAndLockManager.
 */
package com.meltera.idp4.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltera.idp4.R;
import com.meltera.idp4.activity.base.BaseSecurityActivity;
import com.meltera.idp4.activity.face.FaceManagerActivity;
import com.meltera.idp4.activity.set.SecurityCenterActivity;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.db.UserLoginAndLockManager;
import com.meltera.idp4.domain.IDPUser;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.RefreshEvent;

/**
 * Home page 2, "Me": the signed-in user's name and the ways into the security centre, face
 * recognition, and logout.
 */
public class SettingFragment extends Fragment {

    private TextView userNameText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so the subscription outlives the view. A face
        // result sent while the face screen covers this one is still handled.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * A face enrolled or verified on the face screens opened from here (RefreshEvent 6) makes face
     * the lock type (3), as the security centre does for the same event while it is open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshEvent event) {
        if (event.getValue() == 6) {
            // Both lines use the application context rather than getActivity(), so the handler
            // does not depend on the fragment being attached.
            String userId = IDPUser.getIDPUser(MelteRaApplication.getAppContext()).userId;
            new UserLoginAndLockManager(MelteRaApplication.getAppContext()).saveLockAndGesture(userId, 3, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        userNameText = (TextView) view.findViewById(R.id.tv_setting_user_name);
        view.findViewById(R.id.tv_setting_security_center).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SecurityCenterActivity.class));
            }
        });
        view.findViewById(R.id.tv_setting_face).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), FaceManagerActivity.class));
            }
        });
        view.findViewById(R.id.tv_setting_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout is handed to BaseSecurityActivity.logoutToLogin together with this
                // class's simple name, "SettingFragment".
                BaseSecurityActivity.logoutToLogin(getActivity(), SettingFragment.class.getSimpleName());
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume, so a change of user or name made on another screen shows when the
        // user returns here. With no stored user, the name is left blank.
        IDPUser user = IDPUser.getIDPUser(getActivity());
        userNameText.setText(user == null ? "" : user.fullName);
    }
}
