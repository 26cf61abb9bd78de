package com.mi.suliao.business.activity;

import java.text.DecimalFormat;

/**
 * Picture sending helpers: the size of the chosen pictures as shown to the user.
 */
public class ShowPicToSubmitOrCancel {

    /**
     * Bytes as "512B", "1.5K", "2.3M" or "1.1G".
     */
    public static String getFormatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.0");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return df.format(size / 1024.0) + "K";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "M";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "G";
    }
}
