/*
 * Long-running service that sets up audio resources and the link client adapter once, on creation.
 * On every start it refreshes the adapter's callbacks and hands any packet list carried in the
 * intent to the packet dispatcher. Other code starts it through startPacketProcessService, which
 * stores the packets under the "extra_msg_ary" key that onStartCommand reads.
 */
package com.mi.suliao.business.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.utils.VoipMediaUtils;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;
import com.mi.suliao.milinkclient.VoipMnsPacketDispatcher;

import java.util.ArrayList;

public class PacketProcessService extends Service {


    public PacketProcessService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initVoipResource();
        VoipLog.v("PacketProcessService onCreate end");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VoipLog.w("PacketProcessService onStartCommand");
        MiLinkClientAdapter.getsInstance().initCallBack();

        //通过processService启动，进行数据通知的处理
        if (intent != null) {
            ArrayList<PacketData> dataList = intent.getParcelableArrayListExtra("extra_msg_ary");
            if (dataList != null && dataList.size() > 0) {
                VoipMnsPacketDispatcher.getInstance().processReceivePacket(dataList);
            }
        }
        return START_STICKY;
    }

    public static void startPacketProcessService(Context context, boolean aForceInit, ArrayList<PacketData> aMsgAry) {
        Intent intent = new Intent(context, PacketProcessService.class);
        intent.putExtra("force_init", aForceInit);
        // A null list leaves the extra out, so onStartCommand then only refreshes callbacks.
        if (aMsgAry != null) {
            intent.putParcelableArrayListExtra("extra_msg_ary", aMsgAry);
        }
        context.startService(intent);
    }

    public void initVoipResource() {
        VoipLog.w("PacketProcessService initVoipResource");
        initAudioResources();
        //init MiLink client adapter
        MiLinkClientAdapter.getsInstance();
    }

    private static void initAudioResources(){
        VoipMediaUtils.getInstance().init(VTalkApplication.getInstance());
        VoipLog.w("initAudioResources");
    }
}
