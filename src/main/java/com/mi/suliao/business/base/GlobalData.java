package com.mi.suliao.business.base;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide state: the application context, a handler on the main thread, the screen metrics
 * and the chat page in front. initialize must run before app() or the screen fields are read.
 */
public class GlobalData {

    private static Application sApp;

    public static final Handler globalUIHandler = new Handler(Looper.getMainLooper());

    /** Screen size in pixels and density, read by initialize. */
    public static int screenWidth;
    public static int screenHeight;
    public static float screenDensity;

    /** The conversation open in MessageFeedsFragment, -1 when none. */
    public static int currentBuddy = -1;
    public static long currentVuid = -1;

    /** Whether the main screen may run its update check on resume. */
    public static volatile boolean needUpdateApp = true;

    /** Request ids of outgoing packets: unique in the process, starting from the time of start. */
    private static final AtomicLong sPBRid = new AtomicLong(System.currentTimeMillis());

    public static void initialize(Application app) {
        sApp = app;
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        screenDensity = dm.density;
    }

    public static Application app() {
        return sApp;
    }

    public static long getPBRid() {
        return sPBRid.incrementAndGet();
    }

    public static boolean isMsgBelongCurrentChatPage(int buddyType, long target) {
        return currentBuddy == buddyType && currentVuid == target;
    }

    public static boolean isDebuggable() {
        return (sApp.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
