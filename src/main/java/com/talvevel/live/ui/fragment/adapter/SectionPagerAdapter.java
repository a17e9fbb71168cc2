/*
 * Builds a new fragment for a pager position; FragmentPagerAdapter keeps created fragments in the
 * manager, so getItem runs only when a page is first needed.
 */
package com.talvevel.live.ui.fragment.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.talvevel.live.common.Const;
import com.talvevel.live.ui.fragment.LoginFragment;
import com.talvevel.live.ui.fragment.StreamFragment;
import com.talvevel.live.ui.fragment.UserInfoFragment;

/**
 * The three pages of MainActivity, in the order of Const's fragment ids.
 */
public class SectionPagerAdapter extends FragmentPagerAdapter {

    public SectionPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than FRAGMENT_LOGIN and FRAGMENT_USER_INFO, out-of-range ones
        // included, gets a StreamFragment.
        switch (position) {
            case Const.FRAGMENT_LOGIN:
                return new LoginFragment();
            case Const.FRAGMENT_USER_INFO:
                return new UserInfoFragment();
            default:
                return new StreamFragment();
        }
    }

    @Override
    public int getCount() {
        // Fixed at three to match the cases above.
        return 3;
    }
}
