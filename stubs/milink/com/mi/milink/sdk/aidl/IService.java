// Stand-in for the MiLink SDK: the interface of the MiLink service, implemented in the app's process
// by com.mi.milink.sdk.session.SessionManager.
package com.mi.milink.sdk.aidl;

import android.os.RemoteException;

import com.mi.milink.sdk.client.internal.MnsSendPacketListener;

public interface IService {
    void init(IPacketCallback callback, IEventCallback eventCallback, String userId, String serviceToken, String sSecurity) throws RemoteException;

    void initUseLoginByAppLogin(IPacketCallback callback, IEventCallback eventCallback, String userId, String serviceToken, String sSecurity) throws RemoteException;

    void initByAppLogin(IPacketCallback callback, IEventCallback eventCallback, String userId, String serviceToken, String sSecurity,
            byte[] fastLoginExtra, int delayMillis) throws RemoteException;

    void initUseFastLogin(IPacketCallback callback, IEventCallback eventCallback, String userId, String serviceToken, String sSecurity,
            byte[] fastLoginExtra, int delayMillis) throws RemoteException;

    void fastLogin(String userId, String serviceToken, String sSecurity, byte[] fastLoginExtra) throws RemoteException;

    void setPacketCallBack(IPacketCallback callback) throws RemoteException;

    void logoff() throws RemoteException;

    void forceReconnet() throws RemoteException;

    void setIpAndPortInManualMode(String ip, int port) throws RemoteException;

    boolean enableConnectionManualMode(boolean isManualMode) throws RemoteException;

    void setBackground(boolean background) throws RemoteException;

    String getSuid() throws RemoteException;

    void sendAsync(PacketData packet) throws RemoteException;

    void sendAsyncWithResponse(PacketData packet, int timeOutInMs, MnsSendPacketListener listener) throws RemoteException;
}
