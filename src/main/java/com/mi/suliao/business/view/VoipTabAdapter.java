package com.mi.suliao.business.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * One page per tab fragment of VoipTabHost, in the list's order; the list is shared with the host.
 */
public class VoipTabAdapter extends FragmentPagerAdapter {
    private final List<Fragment> mFragments;

    public VoipTabAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
