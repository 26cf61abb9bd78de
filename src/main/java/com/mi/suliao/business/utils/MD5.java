package com.mi.suliao.business.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /**
     * The MD5 of the UTF-8 text as 32 lower-case hex digits; a null text is digested as "null".
     */
    public static String MD5_32(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return StringUtils.getHexString(md.digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
