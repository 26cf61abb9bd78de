package com.mi.suliao.business.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A page of VoipTabHost. Its view comes from createView; the host tells it when its tab is
 * selected and left. Back and home presses reach it through FragmentListener; by default it
 * leaves them to the activity.
 */
public abstract class BaseTabHostFragment extends Fragment implements FragmentListener {
    protected abstract View createView(LayoutInflater inflater, ViewGroup container);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container);
    }

    /**
     * The shown tab is the one the user sees; the others are kept but hidden from the user.
     */
    public void onSelected() {
        setUserVisibleHint(true);
    }

    public void onDisselected() {
        setUserVisibleHint(false);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean onHomePressed() {
        return false;
    }
}
