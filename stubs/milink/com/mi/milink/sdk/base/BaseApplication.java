// Stand-in for the MiLink SDK: the application base class that hands the SDK its context and the
// app's ClientAppInfo.
package com.mi.milink.sdk.base;

import android.app.Application;
import android.content.Context;

import com.mi.milink.sdk.data.ClientAppInfo;

public abstract class BaseApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Global.init(this);
    }

    public abstract ClientAppInfo getClientAppInfo();
}
