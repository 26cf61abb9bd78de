// Stand-in for the MiLink SDK: observer of the service and its connection, called on the main
// thread. Server states: 0 disconnected, 1 connecting, 2 connected; login states: 0 not logged in,
// 1 logging in, 2 logged in.
package com.mi.milink.sdk.client;

public abstract class MiLinkObserver {
    public abstract void onSuicideTime(int servicePid);

    public abstract void onInternalError(int errCode, String errMsg);

    public abstract void onServiceConnected(long timePoint);

    public abstract void onServerStateUpdate(int oldState, int newState);

    public abstract void onLoginStateUpdate(int loginState);
}
