package com.mi.suliao.business.utils;

import android.text.TextUtils;

import com.mi.suliao.log.VoipLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class IOUtils {

    private static final String[] IMAGE_SUFFIXES = { "jpg", "jpeg", "png", "gif", "bmp", "webp" };

    /**
     * Puts an empty ".nomedia" file in folder, so the gallery does not list its pictures. A
     * failure is only logged.
     */
    public static void hideFromMediaScanner(File folder) {
        File noMedia = new File(folder, ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                VoipLog.e(e);
            }
        }
    }

    /** Copies src over dest. */
    public static void copyFile(File src, File dest) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                Network.copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * The extension of a file name, without its dot and in lower case: "a/b.JPG" gives "jpg"; ""
     * when the name has none.
     */
    public static String getFileSuffix(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot < name.lastIndexOf('/')) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** Whether the gallery can show an image with this extension (as getFileSuffix gives it). */
    public static boolean isSupportImageSuffix(String suffix) {
        if (suffix == null) {
            return false;
        }
        for (String s : IMAGE_SUFFIXES) {
            if (s.equalsIgnoreCase(suffix)) {
                return true;
            }
        }
        return false;
    }
}
