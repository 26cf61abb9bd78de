// Stand-in for the MiLink SDK: the SDK's process-wide application context.
package com.mi.milink.sdk.base;

import android.content.Context;

import com.mi.milink.sdk.data.ClientAppInfo;

public class Global {
    /** The version of this MiLink SDK stand-in. */
    private static final int MILINK_VERSION = 1;
    private static BaseApplication sApplication;

    static void init(BaseApplication application) {
        sApplication = application;
    }

    public static Context getContext() {
        return sApplication;
    }

    public static ClientAppInfo getClientAppInfo() {
        return sApplication.getClientAppInfo();
    }

    public static int getMiLinkVersion() {
        return MILINK_VERSION;
    }
}
