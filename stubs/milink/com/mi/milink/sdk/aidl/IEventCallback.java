// Stand-in for the MiLink SDK: the app's callback for the service's session events. Stub is a plain
// base class, the service being in the app's process.
package com.mi.milink.sdk.aidl;

import android.os.RemoteException;

public interface IEventCallback {
    /** The session needs the app's service token to log in. */
    void onEventGetServiceToken() throws RemoteException;

    void onEventKickedByServer(int code, long time, String reason) throws RemoteException;

    void onEventServiceTokenExpired() throws RemoteException;

    void onEventShouldCheckUpdate() throws RemoteException;

    void onEventInvalidPacket() throws RemoteException;

    abstract class Stub implements IEventCallback {
    }
}
