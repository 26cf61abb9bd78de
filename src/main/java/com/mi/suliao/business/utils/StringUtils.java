package com.mi.suliao.business.utils;

import com.mi.suliao.business.base.GlobalData;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class StringUtils {

    public static String getString(int resId) {
        return GlobalData.app().getString(resId);
    }

    /**
     * The text of a step in progress followed by dotCount dots, e.g. "Checking" and 2 give
     * "Checking..". Callers cycle dotCount through 0..3 to animate the button.
     */
    public static String getGettingString(String text, int dotCount) {
        StringBuilder sb = new StringBuilder(text == null ? "" : text);
        for (int i = 0; i < dotCount; i++) {
            sb.append('.');
        }
        return sb.toString();
    }

    public static String getGettingString(int resId, int dotCount) {
        return getGettingString(getString(resId), dotCount);
    }

    /**
     * The items' string forms with the separator between them; "" for an empty or null collection.
     */
    public static String join(Collection<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            boolean first = true;
            for (Object item : items) {
                if (!first) {
                    sb.append(separator);
                }
                sb.append(item);
                first = false;
            }
        }
        return sb.toString();
    }

    /** UTF-8 bytes; an empty array for null. */
    public static byte[] getBytes(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    /** Two lower-case hex digits per byte, e.g. {1, -1} gives "01ff". */
    public static String getHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                sb.append(String.format("%02x", b & 0xff));
            }
        }
        return sb.toString();
    }
}
