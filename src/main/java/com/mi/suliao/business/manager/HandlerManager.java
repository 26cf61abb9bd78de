package com.mi.suliao.business.manager;

import android.os.Looper;

import com.mi.suliao.business.base.GlobalData;

/**
 * Runs work on the UI thread: at once when called there, otherwise posted to it.
 */
public class HandlerManager {
    private static final HandlerManager sInstance = new HandlerManager();

    public static HandlerManager getInstance() {
        return sInstance;
    }

    public void postOnUI(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            GlobalData.globalUIHandler.post(r);
        }
    }
}
