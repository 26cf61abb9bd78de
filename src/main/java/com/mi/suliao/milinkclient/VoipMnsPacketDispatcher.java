/*
 * Routes received MiLink packets on one handler thread running at urgent-audio priority. Adding a
 * handler, removing one and processing a packet batch are all posted as messages, so the handler
 * list is only touched on that thread, in arrival order. A packet with the "data.extra" command is
 * parsed to set the engine ratio and never reaches the handlers. Every other packet is offered to
 * each handler whose isAcceptPacket returns true. getInstance replaces the instance if its thread
 * has died.
 */
package com.mi.suliao.milinkclient;

import android.os.Message;
import android.os.Process;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.proto.DataExtraProto;
import com.mi.suliao.common.CustomHandlerThread;
import com.mi.suliao.engine.EngineTypeUtils;
import com.mi.suliao.log.VoipLog;

import java.util.ArrayList;
import java.util.List;

/**
 * milink分发通知, 因为多线程的原因, 这里专门把分发通知放在一个线程里面, 全局只有一个实例.
 */
public class VoipMnsPacketDispatcher extends CustomHandlerThread {
    private final static String TAG = VoipMnsPacketDispatcher.class.getSimpleName();
    /**
     * Created eagerly, so the handler thread starts when the class loads, and getInstance may
     * later swap it out.
     */
    private static VoipMnsPacketDispatcher sInstance = new VoipMnsPacketDispatcher();
    /**
     * Changed only in processMessage, on the dispatcher thread, so it needs no lock.
     */
    private ArrayList<PacketDataHandler> mPacketDataHandlerList;
    private final static int MSG_WHAT_ADD_PACKET_HANDLER = 0;
    private final static int MSG_WHAT_PROCESS_PACKET_DATA = 2;
    private final static int MSG_WHAT_REMOVE_PAKCET_HANDLER = 1;


    public synchronized static VoipMnsPacketDispatcher getInstance() {
        // A dead thread leads to a new instance with an empty handler list, so handlers added to
        // the old instance are no longer called.
        if (!sInstance.getHandlerThread().isAlive()) {
            sInstance.destroy();
            sInstance = new VoipMnsPacketDispatcher();
        }
        return sInstance;
    }


    private VoipMnsPacketDispatcher() {
        // Runs at audio-level priority so incoming signal packets are dispatched quickly.
        super(TAG, Process.THREAD_PRIORITY_URGENT_AUDIO);
        mPacketDataHandlerList = new ArrayList<>();
    }


    public void addPacketDataHandler(PacketDataHandler handler) {
        // A null handler is dropped. The add takes effect later on the dispatcher thread, but the
        // message queue is in order, so packets queued after this call will see the handler.
        if (handler != null) {
            Message msg = obtainMessage();
            msg.what = MSG_WHAT_ADD_PACKET_HANDLER;
            msg.obj = handler;
            sendMessage(msg);
        }
    }

    private void notifyAllPacketDataHandler(PacketData data) {
        // Any number of handlers can process the same packet, and the boolean returned by
        // processPacketData is ignored.
        for (PacketDataHandler handler : mPacketDataHandlerList) {
            if (handler.isAcceptPacket(data)) {
                handler.processPacketData(data);
            }
        }
    }


    @Override
    protected void processMessage(Message msg) {
        switch (msg.what) {
            case MSG_WHAT_ADD_PACKET_HANDLER:
                mPacketDataHandlerList.add((PacketDataHandler) msg.obj);
                break;
            case MSG_WHAT_REMOVE_PAKCET_HANDLER:
                mPacketDataHandlerList.remove((PacketDataHandler) msg.obj);
                break;
            case MSG_WHAT_PROCESS_PACKET_DATA:
                // The outer catch keeps a bad batch from killing the thread, but an exception
                // partway through skips the rest of that batch.
                try {
                    List<PacketData> dataList = (List<PacketData>) msg.obj;
                    for (PacketData data : dataList) {
                        // An extra packet that fails to parse is logged and dropped; it is not
                        // passed on to the handlers.
                        if ("data.extra".equals(data.getCommand())) {
                            try {
                                DataExtraProto.DataExtra dataExtra = DataExtraProto.DataExtra
                                        .parseFrom(data.getData());
                                VoipLog.v(TAG + " heart beat set Engine Ratio "
                                        + dataExtra.getEngineratio());
                                EngineTypeUtils.getInstance()
                                        .setEngineRatio(dataExtra.getEngineratio());
                            } catch (InvalidProtocolBufferException e) {
                                VoipLog.e(e);
                            }
                        } else {
                            notifyAllPacketDataHandler(data);
                        }
                    }

                } catch (Exception e) {
                    VoipLog.e(e);
                }
                break;
        }
    }

    /**
     * MiLinkClientAdapter处理完数据要调用processReceivePacket，把数据分发到各个message handler
     */
    public void processReceivePacket(List<PacketData> dataList) {
        // A null list is logged and dropped; a non-null list is queued as is and read later on the
        // dispatcher thread.
        if (dataList != null) {
            VoipLog.v(TAG + "  processReceivePacket dataList.size=" + dataList.size());
            Message msg = obtainMessage();
            msg.what = MSG_WHAT_PROCESS_PACKET_DATA;
            msg.obj = dataList;
            sendMessage(msg);
        } else {
            VoipLog.v(TAG + " processReceivePacket dataList is null");
        }
    }

    /**
     * 实现这个接口, 以处理PacketData
     */
    public interface PacketDataHandler {
        /**
         * 是否处理这个PacketData
         *
         * @return true:处理
         */
        boolean isAcceptPacket(PacketData packet);

        /**
         * 处理这个PacketData
         */
        boolean processPacketData(PacketData packet);
    }

}
