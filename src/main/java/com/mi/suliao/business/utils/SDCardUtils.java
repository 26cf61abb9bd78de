package com.mi.suliao.business.utils;

import android.os.Environment;
import android.os.StatFs;

/**
 * The state of the external storage, where attachments, smileys and logs are kept.
 */
public class SDCardUtils {

    /** Below this much free space the card counts as full. */
    private static final long MIN_FREE_BYTES = 10L * 1024 * 1024;

    /** No card mounted for writing. */
    public static boolean isSDCardUnavailable() {
        return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The card is shared with a computer over USB, or being checked, for the time being. */
    public static boolean isSDCardBusy() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_SHARED.equals(state) || Environment.MEDIA_CHECKING.equals(state);
    }

    /** Mounted but with less than 10 MB free. */
    public static boolean isSDCardFull() {
        if (isSDCardUnavailable()) {
            return false;
        }
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes() < MIN_FREE_BYTES;
    }

    /** Mounted and not full: files can be written. */
    public static boolean isSDCardUseful() {
        return !isSDCardUnavailable() && !isSDCardFull();
    }
}
