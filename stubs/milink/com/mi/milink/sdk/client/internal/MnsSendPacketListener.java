// Stand-in for the MiLink SDK: passes the service's answer to one sent packet on to the app's
// SendPacketListener.
package com.mi.milink.sdk.client.internal;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.client.SendPacketListener;

public class MnsSendPacketListener {
    private final SendPacketListener mListener;

    public MnsSendPacketListener(SendPacketListener listener) {
        mListener = listener;
    }

    public void onResponse(PacketData packet) {
        if (mListener != null) {
            mListener.onResponse(packet);
        }
    }

    public void onFailed(int errCode) {
        if (mListener != null) {
            mListener.onFailed(errCode);
        }
    }
}
