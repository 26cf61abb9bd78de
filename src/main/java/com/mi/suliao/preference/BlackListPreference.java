package com.mi.suliao.preference;

import com.mi.suliao.business.base.GlobalData;

/**
 * Both values sit in the app-wide settings store, and a key that was never written reads back as
 * 0.
 */
public class BlackListPreference extends PreferenceUtils{

    public static long getUnreadThreadWL() {
        return getSettingLong(GlobalData.app(), "pref_key_black_list_unread_thread_wl", 0);
    }

    public static void setUnreadThreadWL(long wl) {
        setSettingLong(GlobalData.app(), "pref_key_black_list_unread_thread_wl", wl);
    }

    public static int getBlackListSize() {
        return getSettingInt(GlobalData.app(), "pref_key_black_list_size",0);
    }

    public static void setBlackListSize(int size) {
        setSettingInt(GlobalData.app(),"pref_key_black_list_size",size);
    }
}
