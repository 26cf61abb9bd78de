/*
 * Receives packet batches through the IPacketCallback binder interface and passes each non-empty
 * batch directly to the business-layer PacketListener on the thread that delivered it.
 */
package com.mi.milink.sdk.client.internal;

import android.os.RemoteException;

import com.mi.milink.sdk.aidl.IPacketCallback;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.client.ClientLog;
import com.mi.milink.sdk.client.PacketListener;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 用于监听网络层包并回调到业务层
 *
 */
public class MnsPacketListener extends IPacketCallback.Stub {
    private static final String TAG = "MnsPacketListener";

    /**
     * Set once in the constructor; onReceive calls it without a null check, so a non-null listener
     * is required.
     */
    private PacketListener mListener;

    public MnsPacketListener(PacketListener listener) {
        mListener = listener;
    }

    /**
     * Runs when the pool's four threads and four-slot queue are all busy; it only logs, so the
     * rejected task never runs.
     */
    private static RejectedExecutionHandler rehHandler = new RejectedExecutionHandler() {
        public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
            ClientLog.v(TAG, "Thread pool executor: reject work, put into backup pool");

        }
    };

    /**
     * Keeps two core threads and grows to four; threads above the core count stop after 30 seconds
     * idle.
     */
    private static final ThreadPoolExecutor PACKET_DISPATCH_EXEXUTOR = new ThreadPoolExecutor(2, 4, 30,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(4), rehHandler);

    @Override
    public void onReceive(List<PacketData> packets) throws RemoteException {
        ClientLog.v(TAG, "receive and listen");
        // A null or empty batch returns early, so the listener only ever gets at least one packet.
        if (packets == null || packets.size() <= 0) {
            return;
        }

        mListener.onReceive(packets);
    }
}
