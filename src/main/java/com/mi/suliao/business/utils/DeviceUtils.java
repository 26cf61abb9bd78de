package com.mi.suliao.business.utils;

import android.os.Build;
import android.provider.Settings;

import com.mi.suliao.business.base.GlobalData;

public class DeviceUtils {

    /** The device's ANDROID_ID, or "" when it has none. */
    public static String getDeviceId() {
        String id = Settings.Secure.getString(GlobalData.app().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * True on phones of other makers than the one the call audio was tuned on: there the ring
     * plays through the ringtone channel and the audio mode before ringing is saved and restored.
     */
    public static boolean isCompatibleMode() {
        return !"Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
