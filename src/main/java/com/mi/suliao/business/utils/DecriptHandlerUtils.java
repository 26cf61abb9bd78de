package com.mi.suliao.business.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The stored account fields are kept encoded, so the account database does not hold them as
 * plain text: encode on write, decode on read. The encoding is the same for the same text, so an
 * encoded value can be used in a WHERE clause. Also the SHA-1 and MD5 digests sent in place of
 * phone numbers and device ids, and used for file names.
 */
public class DecriptHandlerUtils {

    /** Base64 (no line breaks) of the UTF-8 text; null stays null. */
    public static String encode(String plain) {
        if (plain == null) {
            return null;
        }
        return Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The text that encode turned into encoded; null stays null. */
    public static String decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /** SHA-1 of the UTF-8 text as 40 lower-case hex digits; null for null. */
    public static String getSHA1Digest(String text) {
        return digest("SHA-1", text);
    }

    /** MD5 of the UTF-8 text as 32 lower-case hex digits; null for null. */
    public static String getMd5Digest(String text) {
        return digest("MD5", text);
    }

    private static String digest(String algorithm, String text) {
        if (text == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            return StringUtils.getHexString(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
