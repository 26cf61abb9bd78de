package com.mi.suliao.business.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * The type of a media file as read from its first bytes, as the second part of a MIME type:
     * "jpeg", "png", "gif", "bmp", "webp", "mp4", "3gpp", "amr" or "ogg". "" when the file cannot
     * be read or its type is not one of these (callers then go by the file name).
     */
    public static String getFileType(String filePath) {
        byte[] head = new byte[12];
        int n;
        try {
            InputStream in = new FileInputStream(filePath);
            try {
                n = in.read(head);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return "";
        }
        if (n < 4) {
            return "";
        }
        if ((head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8) {
            return "jpeg";
        }
        if ((head[0] & 0xff) == 0x89 && startsWith(head, 1, "PNG")) {
            return "png";
        }
        if (startsWith(head, 0, "GIF8")) {
            return "gif";
        }
        if (startsWith(head, 0, "BM")) {
            return "bmp";
        }
        if (startsWith(head, 0, "#!AMR")) {
            return "amr";
        }
        if (startsWith(head, 0, "OggS")) {
            return "ogg";
        }
        if (n >= 12 && startsWith(head, 0, "RIFF") && startsWith(head, 8, "WEBP")) {
            return "webp";
        }
        if (n >= 12 && startsWith(head, 4, "ftyp")) {
            return startsWith(head, 8, "3gp") ? "3gpp" : "mp4";
        }
        return "";
    }

    private static boolean startsWith(byte[] data, int offset, String ascii) {
        if (data.length < offset + ascii.length()) {
            return false;
        }
        for (int i = 0; i < ascii.length(); i++) {
            if (data[offset + i] != ascii.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
