// Stand-in for the MiLink SDK: the facts about the client app that the SDK reports.
package com.mi.milink.sdk.data;

import com.mi.milink.sdk.base.Global;

public class ClientAppInfo {
    private final int appId;
    private final int versionCode;
    private final String versionName;
    private final String releaseChannel;
    private final String appName;
    private final String packageName;
    private final String languageCode;
    private final String serviceProcessName;

    public ClientAppInfo(int appId, int versionCode, String versionName, String releaseChannel, String appName, String packageName,
            String languageCode, String serviceProcessName) {
        this.appId = appId;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.releaseChannel = releaseChannel;
        this.appName = appName;
        this.packageName = packageName;
        this.languageCode = languageCode;
        this.serviceProcessName = serviceProcessName;
    }

    public int getAppId() {
        return appId;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /** Whether the client is the Miliao app, which keeps its security Base64 encoded. */
    public static boolean isMiliaoApp() {
        return "miliao".equalsIgnoreCase(Global.getClientAppInfo().appName);
    }

    @Override
    public String toString() {
        return "ClientAppInfo[" + appId + ", " + appName + " " + versionName + " (" + versionCode + "), " + packageName + ", " + releaseChannel
                + ", " + languageCode + ", " + serviceProcessName + "]";
    }
}
