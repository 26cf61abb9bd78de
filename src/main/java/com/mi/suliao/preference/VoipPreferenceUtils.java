package com.mi.suliao.preference;

import android.content.Context;

import com.mi.suliao.business.base.GlobalData;

public class VoipPreferenceUtils extends PreferenceUtils {

    // buddyType: 0 user, 1 group, 2 system
    public static long getUnreadThreadWL(int buddyType) {
        // Each buddyType has its own key, defaulting to 0. Any value other than 0, 1 or 2 throws
        // instead of falling back.
        if (buddyType == 0) {
            return getSettingLong(GlobalData.app(), "pref_key_user_unread_thread_wl", 0);
        } else if (buddyType == 1) {
            return getSettingLong(GlobalData.app(), "pref_key_group_unread_thread_wl", 0);
        } else if (buddyType == 2) {
            return getSettingLong(GlobalData.app(), "pref_key_sys_unread_thread_wl", 0);
        }else {
            throw new IllegalArgumentException("未识别的buddyType");
        }
    }

    /**
     * This must map buddyType to the same keys as the getter, or a stored value reads back under
     * another type.
     */
    public static void setUnreadThreadWL(long wl, int buddyType) {
        if (buddyType == 0) {
            setSettingLong(GlobalData.app(), "pref_key_user_unread_thread_wl", wl);
        } else if (buddyType == 1) {
            setSettingLong(GlobalData.app(), "pref_key_group_unread_thread_wl", wl);
        } else if (buddyType == 2) {
            setSettingLong(GlobalData.app(), "pref_key_sys_unread_thread_wl", wl);
        } else {
            throw new IllegalArgumentException("未识别的buddyType");
        }
    }

    /**
     * The passed Context is ignored and GlobalData.app() is always used. This hides the inherited
     * static method of the same signature.
     */
    public static void setSettingInt(Context c, String key, int value) {
        PreferenceUtils.setSettingInt(GlobalData.app(), key, value);
    }
}
