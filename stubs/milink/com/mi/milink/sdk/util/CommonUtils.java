// Stand-in for the MiLink SDK: checks of a manually entered server address.
package com.mi.milink.sdk.util;

public class CommonUtils {
    /** A dotted IPv4 address: four numbers 0-255. */
    public static boolean isLegalIp(String ip) {
        return ip != null && ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }

    public static boolean isLegalPort(int port) {
        return port > 0 && port <= 65535;
    }
}
