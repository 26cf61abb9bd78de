// Stand-in for the MiLink SDK: the process-wide data monitor of requests.
package com.mi.milink.sdk.debug;

public class MiLinkMonitor extends BaseDataMonitor {
    private static final MiLinkMonitor sInstance = new MiLinkMonitor();

    public static MiLinkMonitor getInstance() {
        return sInstance;
    }
}
