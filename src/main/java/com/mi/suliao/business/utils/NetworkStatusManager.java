/*
 * Tracks wifi and mobile availability and reports changes to a caller's Handler. Wifi, RSSI and
 * connectivity broadcasts each call updateNetworkStatus, which reads the current connection and
 * classifies wifi as Good, Weak or NotAvailable and mobile as Good or NotAvailable. It then posts
 * one delayed message whose what is the matching ACTION_NETWORK_CONNECT code. The constructor runs
 * the same update once, so the handler gets a first message even before startListen. It also
 * registers as an MLink status listener and records connect and disconnect in mMiLinkStatus.
 */
package com.mi.suliao.business.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.mi.suliao.log.VoipLog;
import com.mi.suliao.milinkclient.MLinkStatusObserver;

public class NetworkStatusManager extends BroadcastReceiver implements MLinkStatusObserver.MLinkStatusListener {

    private static final String TAG = "NetworkStatusManager";

    public static final int ACTION_NETWORK_CONNECT_WIFI = 1;
    public static final int ACTION_NETWORK_CONNECT_MOBILE = 2;
    public static final int ACTION_NETWORK_CONNECT_NONE = 3;

    /**
     * Debounce window: a burst of broadcasts arriving within this time produces a single message.
     */
    private static final int MESSAGE_DELAY_MILLISECOND = 1000;
    /**
     * calculateSignalLevel with WIFI_LEVEL_MAX_RANGE 5 returns 0 to 4. Levels 0 and 1 count as
     * Weak, and levels 2 to 4 count as Good.
     */
    private static final int WIFI_LEVEL_THRESHOLD = 1;
    private static final int WIFI_LEVEL_MAX_RANGE = 5;

    enum MiLinkStatus {
        Connect,
        Disconnect
    }

    enum NetworkStatus {
        Good,
        Weak,
        NotAvailable
    }

    NetworkStatus mWifiStatus = NetworkStatus.Good;
    NetworkStatus mMobileStatus = NetworkStatus.Good;
    MiLinkStatus mMiLinkStatus = MiLinkStatus.Disconnect;

    Context mContext;
    Handler mHandler;

    public NetworkStatusManager(Context context, Handler h) {
        mContext = context;
        mHandler = h;
        updateNetworkStatus();
    }

    public void startListen() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(this, intentFilter);
        MLinkStatusObserver.getInstance().addMLinkStatusListener(this);
    }

    public void stopListen() {
        mContext.unregisterReceiver(this);
        MLinkStatusObserver.getInstance().removeMLinkStatusListener(this);
    }

    /**
     * Needs both types to be NotAvailable; Weak wifi counts as available.
     */
    public boolean isNetworkNotAvailable() {
        return mWifiStatus == NetworkStatus.NotAvailable
                && mMobileStatus == NetworkStatus.NotAvailable;
    }

    public void updateNetworkStatus() {
        int status = ACTION_NETWORK_CONNECT_NONE;

        ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(mContext.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Mobile is queried only when wifi is down, so while wifi is connected mMobileStatus keeps
        // whatever value the last update left.
        if (wifiNetworkInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager)mContext.getSystemService(mContext.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            int signalLevel = WifiManager.calculateSignalLevel(info.getRssi(), WIFI_LEVEL_MAX_RANGE);
            if (signalLevel <= WIFI_LEVEL_THRESHOLD) {
                mWifiStatus = NetworkStatus.Weak;
            } else {
                mWifiStatus = NetworkStatus.Good;
            }
            status = ACTION_NETWORK_CONNECT_WIFI;
            VoipLog.v(TAG, "updateNetworkStatus: wifi signalLevel = " + signalLevel);
        } else {
            mWifiStatus = NetworkStatus.NotAvailable;
            NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // getNetworkInfo can return null for TYPE_MOBILE on devices without that type; null is
            // treated as not available.
            if (mobileNetworkInfo != null && mobileNetworkInfo.isConnected()) {
                mMobileStatus = NetworkStatus.Good;
                status = ACTION_NETWORK_CONNECT_MOBILE;
            } else {
                mMobileStatus = NetworkStatus.NotAvailable;
            }
        }

        VoipLog.v(TAG, "updateNetworkStatus: wifi = " + mWifiStatus
                + ", mobile = " + mMobileStatus);

        // drop pending updates and post only the latest status after a delay
        mHandler.removeMessages(ACTION_NETWORK_CONNECT_NONE);
        // Example: RSSI_CHANGED and then CONNECTIVITY_ACTION arrive 200 ms apart. The second
        // update removes the first pending message, so the handler receives one message carrying
        // the later status about 1000 ms after the second broadcast.
        mHandler.removeMessages(ACTION_NETWORK_CONNECT_WIFI);
        mHandler.removeMessages(ACTION_NETWORK_CONNECT_MOBILE);
        mHandler.sendEmptyMessageDelayed(status, MESSAGE_DELAY_MILLISECOND);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        VoipLog.v(TAG, "onReceive: intent's action = " + intent.getAction());
        updateNetworkStatus();
    }

    @Override
    public void onMLinkConnect() {
        mMiLinkStatus = MiLinkStatus.Connect;
    }

    @Override
    public void onMLinkDisconnect() {
        mMiLinkStatus = MiLinkStatus.Disconnect;
    }
}
