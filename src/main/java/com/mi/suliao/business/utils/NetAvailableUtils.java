/*
 * Answers two connectivity questions from ConnectivityManager: whether any network is connected,
 * and whether wifi is.
 */
package com.mi.suliao.business.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mi.suliao.log.VoipLog;

public class NetAvailableUtils {
    public static boolean netAvailable(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = connManager.getAllNetworkInfo();
        // Returns true on the first network in CONNECTED state. An empty array yields false, and
        // CONNECTING does not count.
        for (int i = 0; i < info.length; i++) {
            if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNetWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean connected = false;
        // Checks only the wifi network type, so a connected mobile network still gives false.
        if (wifiNetInfo.isConnected()) {
            connected = true;
            VoipLog.d("wifi connected");
        }
        return connected;
    }
}
