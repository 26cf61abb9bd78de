/*
 * Hands out increasing int codes starting at 10000, one per call.
 */
package com.mi.suliao.business.utils;

public class CodeGenerator {
    private static int sCode = 10000;

    public static int generateCode() {
        return sCode++;
    }
}
