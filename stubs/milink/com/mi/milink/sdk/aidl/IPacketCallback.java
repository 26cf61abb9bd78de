// Stand-in for the MiLink SDK: the app's callback for packets from the service (pushes and the
// responses to packets sent without a listener). The service runs in the app's process, so Stub is
// a plain base class, not a binder.
package com.mi.milink.sdk.aidl;

import android.os.RemoteException;

import java.util.List;

public interface IPacketCallback {
    void onReceive(List<PacketData> packets) throws RemoteException;

    abstract class Stub implements IPacketCallback {
    }
}
