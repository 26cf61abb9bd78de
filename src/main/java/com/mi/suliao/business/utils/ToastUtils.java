/*
 * Shows toasts from any thread. Every overload that does the work wraps the toast in a Runnable
 * posted through HandlerManager's postOnUI. The resource-id overloads resolve the string first and
 * delegate to the string versions. A null context makes each call a no-op, and any exception while
 * building or showing the toast is logged under a fixed tag instead of propagating.
 */
package com.mi.suliao.business.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mi.suliao.R;
import com.mi.suliao.business.manager.HandlerManager;
import com.mi.suliao.log.VoipLog;

public class ToastUtils {

    public static void showToast(final Context activity, int resId) {
        if (activity != null) {
            // The string is read from resources on the calling thread, before the UI post happens.
            showToast(activity, activity.getResources().getString(resId));
        }
    }

    public static void showToast(final Context activity, int resId, final int duration) {
        if (activity != null) {
            showToast(activity, activity.getResources().getString(resId), duration);
        }

    }

    /**
     * The duration is passed unchanged to Toast.makeText, so it is expected to be one of the Toast
     * length constants.
     */
    public static void showToast(final Context activity, final String tips, final int duration) {
        if (activity != null) {
            // Posting instead of showing directly lets background threads call this, since the
            // toast is then created on the UI thread.
            HandlerManager.getInstance().postOnUI(new Runnable() {

                @Override
                public void run() {
                    try {
                        Toast.makeText(activity, tips, duration).show();
                    } catch (Exception e) {
                        VoipLog.v("ONENIGHT", e.getMessage());
                    }
                }
            });
        }
    }

    public static void showToast(final Context activity, final String tips) {
        if (activity != null) {
            HandlerManager.getInstance().postOnUI(new Runnable() {

                @Override
                public void run() {
                    try {
                        Toast.makeText(activity, tips, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        VoipLog.v("ONENIGHT", e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Inflates a custom layout and sets its text view, then shows the toast pinned to the top and
     * stretched across the screen width. If the layout lacks that text view id, the failure is
     * thrown inside the try and only logged.
     */
    public static void showCustomToast(final Context activity, final String tips) {
        if (activity != null) {

            HandlerManager.getInstance().postOnUI(new Runnable() {

                @Override
                public void run() {
                    try {
                        View view = LayoutInflater.from(activity).inflate(R.layout.include_custom_toast, null);
                        TextView textView = (TextView) view.findViewById(R.id.custom_toast_text);
                        textView.setText(tips);
                        Toast toast = new Toast(activity);
                        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(view);
                        toast.show();
                    } catch (Exception e) {
                        VoipLog.v("ONENIGHT", e.getMessage());
                    }
                }
            });
        }
    }

    public static void showCallToast(Context activity, int resId) {
        if (activity != null) {
            showCallToast(activity, activity.getResources().getString(resId));
        }
    }

    /**
     * Shows a short standard toast at the bottom, raised by a vertical offset of 360 pixels, the
     * unit Toast.setGravity uses for offsets.
     */
    public static void showCallToast(final Context activity, final String tips) {
        if (activity != null) {

            HandlerManager.getInstance().postOnUI(new Runnable() {

                @Override
                public void run() {
                    try {
                        Toast mCallToast = Toast.makeText(activity, tips, Toast.LENGTH_SHORT);
                        mCallToast.setGravity(Gravity.BOTTOM, 0, 360);
                        mCallToast.show();
                    } catch (Exception e) {
                        VoipLog.v("ONENIGHT", e.getMessage());
                    }
                }
            });
        }
    }

}
