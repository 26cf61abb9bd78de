package com.mi.suliao.preference;

import com.mi.suliao.business.base.GlobalData;

/**
 * In each getter, the last argument is what it returns until the user first changes that switch.
 */
public class SettingsPreferenceUtils extends PreferenceUtils {

    /**
     * @return 设置-隐私-允许陌生人呼叫
     */
    public static boolean getStateStrangerCall() {
        return getSettingBoolean(GlobalData.app(), "pref_key_setting_stranger_call", false);
    }

    public static void setStateStrangerCall(boolean state) {
        setSettingBoolean(GlobalData.app(), "pref_key_setting_stranger_call", state);
    }

    /**
     * @return 设置-通用-自动保存图片到相册
     */
    public static boolean getStateAutoSaveImage() {
        return getSettingBoolean(GlobalData.app(), "pref_key_setting_auto_save_image", false);
    }

    public static void setStateAutoSaveImage(boolean state) {
        setSettingBoolean(GlobalData.app(), "pref_key_setting_auto_save_image", state);
    }

    /**
     * @return 设置-通用-免费语音通话会话显示
     */
    public static boolean getStateMobileCall() {
        // This one defaults to true, so the item is shown until the user turns it off.
        return getSettingBoolean(GlobalData.app(), "pref_key_setting_mobile_call", true);
    }

    public static void setStateMobileCall(boolean state) {
        setSettingBoolean(GlobalData.app(), "pref_key_setting_mobile_call", state);
    }

    /**
     * @return 设置-通用-打开视频通话美颜
     */
    public static boolean getStateFaceBeauty() {
        return getSettingBoolean(GlobalData.app(), "pref_key_setting_face_beauty", false);
    }

    public static void setStateFaceBeauty(boolean state) {
        setSettingBoolean(GlobalData.app(), "pref_key_setting_face_beauty", state);
    }

    /**
     * @return 设置-通用-打开弹幕
     */
    public static boolean getStateBarrage() {
        // This also defaults to on, unlike the privacy, image and beauty switches.
        return getSettingBoolean(GlobalData.app(), "pref_key_setting_barrage", true);
    }

    public static void setStateBarrage(boolean state) {
        setSettingBoolean(GlobalData.app(), "pref_key_setting_barrage", state);
    }
}
