package com.mi.suliao.business.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.log.VoipLog;

/**
 * The permissions the app's jobs need: contacts (friends), microphone and camera (calls), and the
 * floating window shown during a call. checkAllPermissionItems records which are missing; the
 * tips bar reads that record.
 */
public class PermissionManager {

    private static final String[] ITEMS = { Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA };

    private static PermissionManager sInstance;

    private volatile boolean mAllAvailable = true;

    public static synchronized PermissionManager getInstance() {
        if (sInstance == null) {
            sInstance = new PermissionManager();
            sInstance.checkAllPermissionItems(GlobalData.app());
        }
        return sInstance;
    }

    private static boolean isGranted(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkReadContacts(Context context) {
        return isGranted(context, Manifest.permission.READ_CONTACTS);
    }

    public boolean checkRecordAudio(Context context) {
        return isGranted(context, Manifest.permission.RECORD_AUDIO);
    }

    /** Whether the app may draw its floating call window over other apps. */
    public boolean checkSystemAlertWindow(Context context) {
        return Settings.canDrawOverlays(context);
    }

    /** Checks every item again and records whether all are granted. */
    public void checkAllPermissionItems(Context context) {
        boolean all = true;
        for (String item : ITEMS) {
            all &= isGranted(context, item);
        }
        all &= checkSystemAlertWindow(context);
        mAllAvailable = all;
    }

    /** As recorded by the last checkAllPermissionItems. */
    public boolean isAllAvailable() {
        return mAllAvailable;
    }

    public String getPermissionTips() {
        return GlobalData.app().getString(R.string.permission_not_open_for_suliao_jump);
    }

    /** Opens the system screen of the app's details, where its permissions are turned on. */
    public static void startPermissionManager(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            VoipLog.e(e);
        }
    }
}
