package com.mi.suliao.business.utils;

import com.mi.suliao.business.base.GlobalData;

/**
 * Runs small jobs on the main thread through GlobalData's UI handler.
 */
public class HandlerUtils {

    public static void post(Runnable r) {
        GlobalData.globalUIHandler.post(r);
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        GlobalData.globalUIHandler.postDelayed(r, delayMillis);
    }
}
