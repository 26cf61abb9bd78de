package com.mi.suliao.business.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

/**
 * Adds full-screen fragments on top of an activity's container. A fragment put on the back stack
 * uses its class name as both its tag and its back-stack entry name, which is how the activities'
 * Back handling finds it (e.g. "TutorialFragment", "MessageFeedsFragment").
 */
public class FragmentNaviUtils {

    public static Fragment addFragment(FragmentActivity activity, int containerId,
            Class<?> fragmentClass, Bundle args, boolean withAnimation, boolean addToBackStack) {
        return addFragment(activity, containerId, fragmentClass, args, withAnimation,
                addToBackStack, true);
    }

    /**
     * Returns the new fragment, or null when the activity is gone. With allowStateLoss the
     * transaction is committed even after the activity saved its state.
     */
    public static Fragment addFragment(FragmentActivity activity, int containerId,
            Class<?> fragmentClass, Bundle args, boolean withAnimation, boolean addToBackStack,
            boolean allowStateLoss) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        String name = fragmentClass.getName();
        Fragment fragment = Fragment.instantiate(activity, name, args);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        if (withAnimation) {
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                    android.R.anim.fade_in, android.R.anim.fade_out);
        }
        ft.add(containerId, fragment, name);
        if (addToBackStack) {
            ft.addToBackStack(name);
        }
        if (allowStateLoss) {
            ft.commitAllowingStateLoss();
        } else {
            ft.commit();
        }
        return fragment;
    }

    /**
     * Pops the top back-stack entry at once, so a Back handled right after sees the stack without
     * it.
     */
    public static void popFragmentFromStack(FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        activity.getSupportFragmentManager().popBackStackImmediate();
    }
}
