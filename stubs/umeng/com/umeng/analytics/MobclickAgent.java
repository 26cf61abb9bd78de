// Stand-in for the Umeng analytics SDK's agent: counts the events and page sessions the app
// reports and logs them; no report leaves the device.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts events per ID and logs them with page resumes and pauses to Logcat, whereas the Umeng SDK
 * uploads such reports to its servers.
 */
public class MobclickAgent {
    private static final String TAG = "MobclickAgent";
    private static final Map<String, Long> sEventCounts = new HashMap<String, Long>();
    private static boolean sCatchUncaughtExceptions = true;
    private static String sResumedPage;

    public static void onEvent(Context context, String eventId) {
        synchronized (sEventCounts) {
            Long count = sEventCounts.get(eventId);
            sEventCounts.put(eventId, count == null ? 1L : count + 1);
        }
        Log.d(TAG, "event " + eventId);
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> attributes, int value) {
        onEvent(context, eventId);
        Log.d(TAG, "event " + eventId + " value " + value + " attributes " + attributes);
    }

    public static void onResume(Context context) {
        sResumedPage = context.getClass().getName();
        Log.d(TAG, "resume " + sResumedPage);
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getName());
        sResumedPage = null;
    }

    public static void setCatchUncaughtExceptions(boolean catchUncaughtExceptions) {
        sCatchUncaughtExceptions = catchUncaughtExceptions;
    }
}
