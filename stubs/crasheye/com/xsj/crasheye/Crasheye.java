// Stand-in for the Crasheye crash-report SDK: keeps the app key, channel, user id and the
// native-crash callback the app registers, and logs them; no report leaves the device.
package com.xsj.crasheye;

import android.content.Context;
import android.util.Log;

public class Crasheye {
    private static final String TAG = "Crasheye";
    private static String sAppKey;
    private static String sChannelId;
    private static String sUserIdentifier;
    private static NDKExceptionCallback sNDKExceptionCallback;

    /** Called when a native crash has been caught, before the report is written. */
    public interface NDKExceptionCallback {
        void execute();
    }

    public static void initWithNativeHandle(Context context, String appKey) {
        sAppKey = appKey;
        Log.d(TAG, "init " + context.getPackageName());
    }

    public static void setChannelID(String channelId) {
        sChannelId = channelId;
    }

    public static void setNDKExceptionCallback(NDKExceptionCallback callback) {
        sNDKExceptionCallback = callback;
    }

    public static void setUserIdentifier(String userIdentifier) {
        sUserIdentifier = userIdentifier;
        Log.d(TAG, "user " + userIdentifier + " channel " + sChannelId);
    }
}
