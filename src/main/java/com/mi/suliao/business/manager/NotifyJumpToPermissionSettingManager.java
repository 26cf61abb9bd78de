package com.mi.suliao.business.manager;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.preference.PreferenceUtils;

/**
 * Limits the prompt that sends the user to the permission settings (for the floating call
 * window): it is offered at most MAX_TIMES times, and not again within a day of the last one.
 */
public class NotifyJumpToPermissionSettingManager {
    private static final int MAX_TIMES = 3;
    private static final long INTERVAL = 24 * 60 * 60 * 1000L;
    private static final String KEY_TIMES = "key_notify_jump_permission_times";
    private static final String KEY_LAST = "key_notify_jump_permission_last";

    public static boolean needNotify() {
        int times = PreferenceUtils.getSettingInt(GlobalData.app(), KEY_TIMES, 0);
        long last = PreferenceUtils.getSettingLong(GlobalData.app(), KEY_LAST, 0);
        return times < MAX_TIMES && System.currentTimeMillis() - last >= INTERVAL;
    }

    /** Records that the prompt was answered. */
    public static void addNotifyTime() {
        int times = PreferenceUtils.getSettingInt(GlobalData.app(), KEY_TIMES, 0);
        PreferenceUtils.setSettingInt(GlobalData.app(), KEY_TIMES, times + 1);
        PreferenceUtils.setSettingLong(GlobalData.app(), KEY_LAST, System.currentTimeMillis());
    }
}
