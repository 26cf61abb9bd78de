package com.mi.suliao.business.utils;

import android.util.DisplayMetrics;

import com.mi.suliao.business.base.GlobalData;

/**
 * Screen size and density of the application's display, read from its resources on each call.
 */
public class DisplayUtils {

    private static DisplayMetrics getMetrics() {
        return GlobalData.app().getResources().getDisplayMetrics();
    }

    public static float getDensity() {
        return getMetrics().density;
    }

    /**
     * Rounds to the nearest pixel, so 1dp is at least 1px on any density.
     */
    public static int dip2px(float dip) {
        return (int) (dip * getDensity() + 0.5f);
    }

    public static int getScreenWidth() {
        return getMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getMetrics().heightPixels;
    }
}
