package com.mi.suliao.business.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mi.suliao.R;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.log.VoipLog;

/**
 * Base of the app's screens: tracks the resumed activity in VTalkApplication, colours the status
 * bar and, on a MIUI V6 (or later) system, lets the content fit below the status bar.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * True on MIUI V6 and later, whose status bar is drawn over the content.
     */
    public static final boolean isMIUIV6 = readMiuiVersion() >= 6;

    private static int readMiuiVersion() {
        try {
            Class<?> props = Class.forName("android.os.SystemProperties");
            String name = (String) props.getMethod("get", String.class).invoke(null, "ro.miui.ui.version.name");
            // The property reads like "V6".
            if (!TextUtils.isEmpty(name) && name.length() > 1 && (name.charAt(0) == 'V' || name.charAt(0) == 'v')) {
                return Integer.parseInt(name.substring(1));
            }
        } catch (Exception e) {
            VoipLog.d("no MIUI version: " + e);
        }
        return 0;
    }

    protected String getTag() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onResume() {
        super.onResume();
        VTalkApplication.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only this activity clears itself, so a newer one already resumed stays current.
        if (VTalkApplication.getInstance().getCurrentActivity() == this) {
            VTalkApplication.getInstance().setCurrentActivity(null);
        }
    }

    /**
     * Subclasses return false to keep their content under the status bar.
     */
    protected boolean isDoSetStausBar() {
        return true;
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
    }

    @SuppressLint("NewApi")
    @Override
    public void setContentView(View view) {
        if (isDoSetStausBar() && isMIUIV6) {
            view.setFitsSystemWindows(true);
        }
        super.setContentView(view);
    }

    /**
     * The app's title colour with light icons.
     */
    public static void setStatusBar(Activity activity) {
        setStatusBar(activity, activity.getResources().getColor(R.color.color_426bc8), false);
    }

    /**
     * Black bar with light icons, for the picture screens.
     */
    public static void setStatusBarOfProfile(Activity activity) {
        setStatusBar(activity, Color.BLACK, false);
    }

    /**
     * Paints the status bar in color; darkIcons asks for dark icons on a light colour.
     */
    @SuppressLint("NewApi")
    public static void setStatusBar(Activity activity, int color, boolean darkIcons) {
        if (activity == null || Build.VERSION.SDK_INT < 21) {
            return;
        }
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            if (darkIcons) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }
}
