/*
 * Static helpers for network state, time formatting, cache directories and a stored play count.
 * The connectivity checks use ConnectivityManager and TelephonyManager and hold no state between
 * calls. getAPNType turns the active network and telephony network type into the NET_* codes
 * declared at the top.
 */
package com.mi.suliao.business.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.widget.ImageView;

import com.mi.suliao.business.base.VTalkApplication;

import java.io.File;

public class VoipSDKkit {
    public static final int NET_NO_NET = -1;
    public static final int NET_WIFI = 1;
    public static final int NET_2G = 2;
    public static final int NET_3G = 3;
    public static final int NET_4G = 4;
    public static final String NET_NAME_WIFI = "WIFI";
    public static final String NET_NAME_2G = "2G";
    public static final String NET_NAME_3G = "3G";
    public static final String NET_NAME_4G = "4G";

    public static boolean checkNet(Context context) {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                // A network counts only when it is both reported connected and in the CONNECTED
                // state; any exception from the service lookup yields false.
                if (info != null && info.isConnected()) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * 显示默认图片，url 未使用
     */
    public static void loadImage(ImageView imageView, String filePath) {

        Resources res = VTalkApplication.getInstance().getResources();
        // The converted dimension is not stored, so only the drawable assignment below changes the
        // view.
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, res.getDimension(2131099861), res.getDisplayMetrics());

        imageView.setImageDrawable(res.getDrawable(2130837823));

    }

    /**
     * 判断wifi网络是否连接
     */
    public static boolean isWiFiActive(Context context) {
        if (context != null) {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo[] infos = connectivity.getAllNetworkInfo();
                if (infos != null) {
                    for (NetworkInfo ni : infos) {
                        // Matches adapters by the type name "WIFI", so true means at least one
                        // such adapter is connected.
                        if (ni.getTypeName().equals(NET_NAME_WIFI)) {
                            if (ni.isConnected()) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    private static String filter(String input) {
        String output = "";
        try {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < input.length(); i++) {
                int asc = input.charAt(i);
                // Drops only line feed (10) and carriage return (13) characters; for example
                // "a\r\nb" becomes "ab". A null input throws inside the try and returns "".
                if (asc != 10 && asc != 13)
                    sb.append(input.subSequence(i, i + 1));
            }
            output = new String(sb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    public static String changeTime(long seconds) {
        String hourStr;
        String minStr;
        String secondStr;
        // Example: 3725 seconds gives hour 1, min 2, second 5 and returns "01:02:05"; under an
        // hour the hour part is omitted, so 59 gives "00:59".
        long hour = seconds / 60 / 60;
        long min = (seconds - hour * 60 * 60) / 60;
        long second = (seconds - hour * 60 * 60) % 60;
        // Hours above 24 wrap, so 90061 seconds gives hour 25, becomes 1 and returns "01:01:01".
        if (hour > 24) {
            hour = hour % 24;
        }
        if (hour <= 0) {
            hourStr = "";
        } else if (0 < hour && hour < 10) {
            hourStr = "0" + hour + ":";
        } else {
            hourStr = hour + ":";
        }
        if (min < 10) {
            minStr = "0" + min;
        } else {
            minStr = min + "";
        }

        if (second < 10) {
            secondStr = "0" + second;
        } else {
            secondStr = second + "";
        }
        return hourStr + minStr + ":" + secondStr;
    }

    /**
     * @return 0:未知
     * 1：移动
     * 2：联通
     * 3：电信
     */
    private static int getNetworkProvider(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String IMSI = "";
        // A missing subscriber id is treated as empty, which matches no prefix and returns 0.
        if (telephonyManager.getSubscriberId() == null) {
            IMSI = "";
        } else {
            IMSI = telephonyManager.getSubscriberId();
        }
        // IMSI号前面3位460是国家，紧接着后面2位00 02是中国移动， 01是中国联通，03是中国电信。
        if (IMSI.startsWith("46000") || IMSI.startsWith("46002")
                || IMSI.startsWith("46007")) {
            return 1;
        } else if (IMSI.startsWith("46001") || IMSI.startsWith("46006")) {
            return 2;
        } else if (IMSI.startsWith("46003") || IMSI.startsWith("46005")) {
            return 3;
        }
        return 0;
    }

    private static String getCacheDirs(String dir) {
        File file = VTalkApplication.getInstance().getExternalCacheDir();
        // The external cache is tried first; the internal cache is used only if the external one
        // is absent or the subdirectory is not both readable and writable, and null means neither
        // worked.
        if (file != null) {
            File image = new File(file, dir);
            if (!image.exists()) {
                image.mkdirs();
            }
            if (image.canRead() && image.canWrite()) {
                return image.getAbsolutePath();
            }
        }
        file = VTalkApplication.getInstance().getCacheDir();
        if (file != null) {
            File image = new File(file, dir);
            if (!image.exists()) {
                image.mkdirs();
            }
            if (image.canRead() && image.canWrite()) {
                return image.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * save play times
     */
    public static void savePlayTimes(Context context, int times) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously; getPlayTimes returns -1 when nothing has been saved.
        sp.edit().putInt("PLAY_TIME", times).commit();
    }

    public static int getPlayTimes(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("PLAY_TIME", -1);
    }

    /**
     * @return -1:无网络
     * 1：wifi
     * 2：2G（其他移动网络类型）
     * 3：3G
     * 4：4G
     */
    public static int getAPNType(Context context) {
        int netType = NET_NO_NET;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the method returns NET_NO_NET before the network type read above
        // is used.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        TelephonyManager mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = mTelephonyManager.getNetworkType();
        if (networkInfo == null) {
            return netType;
        }
        int nType = networkInfo.getType();
        // For mobile networks, LTE maps to 4G, the listed UMTS, EVDO, HSPA and EHRPD types map to
        // 3G, and every other subtype, including unknown, counts as 2G.
        if (nType == ConnectivityManager.TYPE_MOBILE) {
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    netType = NET_3G;
                    break; // ~ 400-7000 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    netType = NET_3G;
                    break; // ~ 400-1000 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    netType = NET_3G;
                    break; // ~ 600-1400 kbps
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    netType = NET_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    netType = NET_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    netType = NET_3G;
                    break; // ~ 700-1700 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    netType = NET_3G;
                    break; // ~ 5 Mbps
                case TelephonyManager.NETWORK_TYPE_LTE:
                    netType = NET_4G;
                    break; // ~ 10+ Mbps
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    netType = NET_3G;
                    break; // ~ 1-2 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    netType = NET_3G;
                    break; // ~ 10-20 Mbps
                default:
                    netType = NET_2G;
                    break;
            }
        } else if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = NET_WIFI;
        } else {
            netType = NET_NO_NET;
        }
        return netType;
    }
}
