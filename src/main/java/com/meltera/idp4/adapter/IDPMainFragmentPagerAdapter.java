package com.meltera.idp4.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.meltera.idp4.fragments.AppListFragment;
import com.meltera.idp4.fragments.OtpFragment;
import com.meltera.idp4.fragments.SettingFragment;

/**
 * The home screen's three pages: 0 the company's apps, 1 the one-time passwords, 2 the settings.
 * IDPMainActivity sets the title and the tabs itself, so no page titles are given here.
 */
public class IDPMainFragmentPagerAdapter extends FragmentPagerAdapter {

    // The application context the home screen passes; the pages need nothing from it.
    public IDPMainFragmentPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new AppListFragment();
            case 1:
                return new OtpFragment();
            default:
                return new SettingFragment();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
