// Stand-in for the Umeng analytics SDK's configuration: keeps the app key, channel and
// encryption flag that the app sets; no report leaves the device.
package com.umeng.analytics;

public class AnalyticsConfig {
    private static String sAppkey;
    private static String sChannel;
    private static boolean sEncrypt;

    public static void setAppkey(String appkey) {
        sAppkey = appkey;
    }

    public static void setChannel(String channel) {
        sChannel = channel;
    }

    public static void enableEncrypt(boolean encrypt) {
        sEncrypt = encrypt;
    }
}
