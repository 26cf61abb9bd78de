// Stand-in for the MiLink SDK: the client's host of the MiLink service. The service runs in the
// app's process (com.mi.milink.sdk.session.SessionManager), so starting it is immediate and the
// "remote" service is that object itself.
package com.mi.milink.sdk.client.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mi.milink.sdk.aidl.IService;
import com.mi.milink.sdk.client.MiLinkObserver;
import com.mi.milink.sdk.client.OnServiceStartListener;
import com.mi.milink.sdk.client.ServiceStartResult;
import com.mi.milink.sdk.session.SessionManager;

public class MiLinkServiceHost {
    protected final Context context;
    private volatile SessionManager mService;

    public MiLinkServiceHost(Context context) {
        this.context = context;
        startService(null, 0);
    }

    public void startService(final OnServiceStartListener listener, int reason) {
        final ServiceStartResult result = mService == null ? ServiceStartResult.Success : ServiceStartResult.AlreadyStarted;
        mService = SessionManager.getInstance();
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onServiceStarted(result));
        }
    }

    public IService getRemoteService() {
        return mService;
    }

    public boolean isServiceAvailable() {
        return mService != null;
    }

    public void addObserver(MiLinkObserver observer) {
        SessionManager.getInstance().addObserver(observer);
    }

    /** 0 disconnected, 1 connecting, 2 connected. */
    public int getServerState() {
        return SessionManager.getInstance().getServerState();
    }

    public boolean isMiLinkLogined() {
        return SessionManager.getInstance().getLoginState() == SessionManager.LOGIN_STATE_LOGINED;
    }
}
