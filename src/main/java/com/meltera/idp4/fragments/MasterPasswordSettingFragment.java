/*
 * Collects a new master password from two fields and, once it is non-empty and both entries match
 * after trimming, stores it with MasterPasswordUtil.setMasterPassword and then calls
 * onMasterPasswordFinished. The login link calls onShowLogin instead. Both callbacks go to the
 * listener passed to newInstance, and each is skipped when that listener is null.
 */
package com.meltera.idp4.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.meltera.idp4.R;

import unnamed.MasterPasswordUtil;

/**
 * Lets the user set the master password (typed twice); it is kept encrypted by MasterPasswordUtil.
 * The listener is told when it is set, or when the user goes back to the login form.
 */
public class MasterPasswordSettingFragment extends Fragment {

    public interface Listener {
        void onMasterPasswordFinished();

        void onShowLogin();
    }

    // Held in a field, not in arguments, as LoginFragmentTwo does: a recreated fragment has none.
    private Listener listener;
    private EditText passwordInput;
    private EditText passwordAgainInput;

    /**
     * This is the only place the listener is set. A fragment built with the no-argument
     * constructor, as on recreation, keeps it null: its done button then only validates and
     * stores, and the login link does nothing.
     */
    public static MasterPasswordSettingFragment newInstance(Listener listener) {
        MasterPasswordSettingFragment fragment = new MasterPasswordSettingFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_master_password, container, false);
        passwordInput = (EditText) view.findViewById(R.id.et_master_password);
        passwordAgainInput = (EditText) view.findViewById(R.id.et_master_password_again);
        view.findViewById(R.id.btn_master_password_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePassword();
            }
        });
        view.findViewById(R.id.tv_master_password_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onShowLogin();
                }
            }
        });
        return view;
    }

    private void savePassword() {
        // Both inputs are trimmed before they are compared, so "abc " and "abc" count as the same
        // password, and "abc" is what gets stored.
        String password = passwordInput.getText().toString().trim();
        String again = passwordAgainInput.getText().toString().trim();
        // Emptiness is tested first, so two blank fields show the empty-password message rather
        // than the mismatch one.
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(getActivity(), R.string.password_empty, Toast.LENGTH_SHORT).show();
        } else if (!password.equals(again)) {
            Toast.makeText(getActivity(), R.string.again_psw_is_inconformity, Toast.LENGTH_SHORT).show();
        } else {
            // This runs in the same click before the listener is told, and only when both checks
            // above passed.
            MasterPasswordUtil.setMasterPassword(getActivity(), password);
            if (listener != null) {
                listener.onMasterPasswordFinished();
            }
        }
    }
}
