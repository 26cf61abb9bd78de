package com.mi.suliao.business.utils;

import android.util.Base64;

/**
 * Standard Base64 without line breaks, as the statistics and upload requests send it.
 */
public class Base64Coder {

    public static char[] encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP).toCharArray();
    }

    /** Throws IllegalArgumentException when s is not Base64. */
    public static byte[] decode(String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }
}
