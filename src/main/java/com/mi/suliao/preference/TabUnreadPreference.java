package com.mi.suliao.preference;

import com.mi.suliao.business.base.GlobalData;

public class TabUnreadPreference extends PreferenceUtils{

    public static int getUnreadTotalNum() {
        // This calls the helper PreferenceUtils passes down to BlackListPreference, but the key is
        // this class's own and defaults to 0.
        return BlackListPreference.getSettingInt(GlobalData.app(), "pref_key_unread_total_num", 0);
    }

    public static void setUnreadTotalNum(int size) {
        BlackListPreference.setSettingInt(GlobalData.app(),"pref_key_unread_total_num",size);
    }
}
