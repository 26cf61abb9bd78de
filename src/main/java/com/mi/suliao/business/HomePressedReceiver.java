/*
 * Turns the system's close-system-dialogs broadcast into home-key callbacks: whoever registers
 * this receiver passes a listener through setOnHomePressedReceiver, and onReceive then reads the
 * broadcast's "reason" extra and calls the matching listener method.
 */
package com.mi.suliao.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for ACTION_CLOSE_SYSTEM_DIALOGS; tells the listener when the home key was pressed
 * (reason "homekey") or long pressed (reason "recentapps").
 */
public class HomePressedReceiver extends BroadcastReceiver {
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

    private OnHomePressedListener mListener;

    public void setOnHomePressedReceiver(OnHomePressedListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions, or no listener yet, end here before any extra is read, so a broadcast
        // that comes before the setter runs is dropped.
        if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction()) || mListener == null) {
            return;
        }
        String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
        // Any other reason, or a missing extra (null), calls neither method.
        if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
            mListener.onHomePressed();
        } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
            mListener.onHomeLongPressed();
        }
    }
}
