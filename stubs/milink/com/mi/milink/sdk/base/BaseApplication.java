// Stand-in for the MiLink SDK: the application base class that hands the SDK its context and the
// app's ClientAppInfo. In runs here it also brings up the loopback replacement of the app's HTTP
// hosts, which serves the process from its start.
package com.mi.milink.sdk.base;

import android.app.Application;
import android.content.Context;

import com.mi.milink.sdk.data.ClientAppInfo;
import com.mi.suliao.stub.http.LoopbackHttpServer;

public abstract class BaseApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Global.init(this);
        LoopbackHttpServer.start();
    }

    public abstract ClientAppInfo getClientAppInfo();
}
