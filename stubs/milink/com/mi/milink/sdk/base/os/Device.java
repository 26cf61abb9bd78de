// Stand-in for the MiLink SDK: facts about the device.
package com.mi.milink.sdk.base.os;

import android.provider.Settings;

import com.mi.milink.sdk.base.Global;

public class Device {
    private static final Device sInstance = new Device();

    public static Device getInstance() {
        return sInstance;
    }

    /** The device's Android id. */
    public String getDeviceId() {
        return Settings.Secure.getString(Global.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
