/*
 * Tracks the installed version code against the one stored at the previous start, and offers
 * static helpers for the package version name and code, the platform SDK level and channel
 * strings. The single instance reads both codes once when it is created and at once overwrites the
 * stored value. onVersionUpdate then compares the codes captured at that moment.
 */
package com.mi.suliao.business.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.event.UserLogOffEvent;
import com.mi.suliao.business.utils.Constants;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.preference.VoipPreferenceUtils;

import de.greenrobot.event.EventBus;

/**
 * 当前版本之间的管理比如一些需要Version升级需要做的事情
 */
public class VersionManager {
    private static VersionManager sInstance ;
    private int mOldVersionCode = 0 ;
    private int mCurrentVersionCode = 0 ;

    private VersionManager() {
        mCurrentVersionCode = getCurrentVersionCode(GlobalData.app()) ;
        // When nothing was stored yet, the old code is 0, so a fresh install counts as coming from
        // below every version.
        mOldVersionCode = VoipPreferenceUtils
                .getSettingInt(GlobalData.app(), "key_version_code", 0);
        // Written right after the read, so the next process start finds old and current equal and
        // the upgrade step does not repeat.
        VoipPreferenceUtils.setSettingInt(GlobalData.app(), "key_version_code", mCurrentVersionCode);
    }

    /**
     * Synchronized so that concurrent first calls cannot build two instances; a second instance
     * would read the freshly stored code as the old one.
     */
    public static synchronized VersionManager getsInstance(){
        if (sInstance == null) {
            sInstance = new VersionManager() ;
        }
        return sInstance ;
    }


    public void onVersionUpdate() {
        // Fires only when this start crosses 36. For example, old 35 and current 36 logs off,
        // while old 36 and current 40 does not. The stored flag counts as true when it was never
        // set.
        if (mOldVersionCode < 36
                && mCurrentVersionCode >= 36
                && VoipPreferenceUtils.getSettingBoolean(GlobalData.app(), "key_need_clear", true)) {
            ToastUtils.showToast(GlobalData.app(), 2131427675);
            // Posts a log-off event with true as its second argument, for subscribers to act on.
            EventBus.getDefault().post(new UserLogOffEvent("Logoff for version update to 36", true));
        }
    }


    public static int getCurrentSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pkgInfo;
            pkgInfo = pm.getPackageInfo(context.getPackageName(), 0);
            if (pkgInfo != null) {
                versionName = pkgInfo.versionName;
            }
        } catch (Exception e) {

        }
        return versionName;
    }

    /**
     * Returns 0 when the package info cannot be read, the same as the stored default.
     */
    public static int getCurrentVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pkgInfo;
            pkgInfo = pm.getPackageInfo(context.getPackageName(), 0);
            if (pkgInfo != null) {
                versionCode = pkgInfo.versionCode;
            }
        } catch (Exception e) {

        }
        return versionCode;
    }

    @SuppressLint("NewApi")
    public static boolean isKitkatOrLater() {
        return (VersionManager.getCurrentSdkVersion() >= Build.VERSION_CODES.KITKAT);
    }

    public static String getChannelId(Context context) {
        return "VoipMns";
    }

    public static String getReleaseChannel(Context context) {
        String channel = Constants.RELEASE_CHANNEL ;
        // Only the exact value "DEBUG" is lowercased; any other constant is returned unchanged.
        if (channel.equals("DEBUG")) {
            channel = "debug";
        }
        return channel;
    }
}
