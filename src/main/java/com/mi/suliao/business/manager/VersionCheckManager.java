package com.mi.suliao.business.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.utils.Network;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.preference.PreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import de.greenrobot.event.EventBus;

/**
 * Asks the update server for the newest release and remembers its answer: its version code
 * (-1 while unknown), name, download url and whether the release is a forced update. A found
 * release newer than the installed one is posted as NewVersion. Automatic checks run at most once
 * a day, or on every occasion while a forced update is pending.
 */
public class VersionCheckManager {
    private static final String CHECK_URL = "https://api.chat-backend.example/ucenter/checkVersion?versionCode=";
    private static final long AUTO_CHECK_INTERVAL = 24 * 60 * 60 * 1000L;

    private static final String KEY_REMOTE_VERSION = "key_remote_version_code";
    private static final String KEY_REMOTE_VERSION_NAME = "key_remote_version_name";
    private static final String KEY_REMOTE_URL = "key_remote_version_url";
    private static final String KEY_REMOTE_DESC = "key_remote_version_desc";
    private static final String KEY_FORCE = "key_remote_version_force";
    private static final String KEY_LAST_CHECK = "key_last_version_check_time";

    private static VersionCheckManager sInstance;

    /** A release newer than the installed one, as the server describes it. */
    public static class NewVersion {
        public final int versionCode;
        public final String versionName;
        public final String url;
        public final String description;
        public final boolean force;

        NewVersion(int versionCode, String versionName, String url, String description, boolean force) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.url = url;
            this.description = description;
            this.force = force;
        }
    }

    public static synchronized VersionCheckManager getInstance() {
        if (sInstance == null) {
            sInstance = new VersionCheckManager();
        }
        return sInstance;
    }

    /** The installed versionCode, -1 when it can't be read. */
    public static int getCurrentVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? -1 : info.versionCode;
    }

    public static String getCurrentVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return (info == null || info.versionName == null) ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            VoipLog.e(e);
            return null;
        }
    }

    public int getRemoteVersion() {
        return PreferenceUtils.getSettingInt(GlobalData.app(), KEY_REMOTE_VERSION, -1);
    }

    public boolean canAutoCheck() {
        long last = PreferenceUtils.getSettingLong(GlobalData.app(), KEY_LAST_CHECK, 0);
        return System.currentTimeMillis() - last >= AUTO_CHECK_INTERVAL;
    }

    /** True while the last answer named a forced update newer than the installed version. */
    public boolean needForceCheck() {
        return PreferenceUtils.getSettingBoolean(GlobalData.app(), KEY_FORCE, false)
                && getRemoteVersion() > getCurrentVersion(GlobalData.app());
    }

    /** The remembered release if it is newer than the installed one, else null. */
    public NewVersion getNewVersion() {
        Context c = GlobalData.app();
        int remote = getRemoteVersion();
        int current = getCurrentVersion(c);
        if (remote == -1 || current == -1 || remote <= current) {
            return null;
        }
        return new NewVersion(remote, PreferenceUtils.getSettingString(c, KEY_REMOTE_VERSION_NAME, ""),
                PreferenceUtils.getSettingString(c, KEY_REMOTE_URL, ""),
                PreferenceUtils.getSettingString(c, KEY_REMOTE_DESC, ""),
                PreferenceUtils.getSettingBoolean(c, KEY_FORCE, false));
    }

    /**
     * Asks the server (network; not on the UI thread) and stores its answer. The answer is JSON:
     * {"versionCode":..,"versionName":..,"url":..,"description":..,"force":..}. Returns false when
     * the server could not be asked or answered something else; posts NewVersion when the answer
     * names a newer release.
     */
    public boolean checkVersion() {
        Context c = GlobalData.app();
        String body;
        try {
            body = Network.doHttpGet(c, CHECK_URL + getCurrentVersion(c));
        } catch (IOException e) {
            VoipLog.e(e);
            return false;
        }
        if (body == null) {
            VoipLog.w("VersionCheckManager: no answer from the update server");
            return false;
        }
        try {
            JSONObject obj = new JSONObject(body);
            PreferenceUtils.setSettingInt(c, KEY_REMOTE_VERSION, obj.getInt("versionCode"));
            PreferenceUtils.setSettingString(c, KEY_REMOTE_VERSION_NAME, obj.optString("versionName"));
            PreferenceUtils.setSettingString(c, KEY_REMOTE_URL, obj.optString("url"));
            PreferenceUtils.setSettingString(c, KEY_REMOTE_DESC, obj.optString("description"));
            PreferenceUtils.setSettingBoolean(c, KEY_FORCE, obj.optBoolean("force"));
        } catch (JSONException e) {
            VoipLog.e(e);
            return false;
        }
        PreferenceUtils.setSettingLong(c, KEY_LAST_CHECK, System.currentTimeMillis());
        NewVersion newVersion = getNewVersion();
        if (newVersion != null) {
            EventBus.getDefault().post(newVersion);
        }
        return true;
    }
}
