/*
 * Routes broadcasts from the link SDK by action string. Incoming message packets and service-token
 * requests both start PacketProcessService. Token expiry logs the user off locally and notifies
 * listeners. Update checks and invalid-packet notices are posted to the EventBus as events.
 * Intents with no action, and unknown actions, are ignored.
 */
package com.mi.suliao.business.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.event.CheckUpdateEvent;
import com.mi.suliao.business.event.UserLogOffEvent;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.service.PacketProcessService;
import com.mi.suliao.business.utils.NotificationUtils;
import com.mi.suliao.eventbus.VtalkEvent;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class MsgReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (TextUtils.isEmpty(action))
            return;

        if ("com.mi.milink.ACTION_MSG".equals(action))
        {
            VoipLog.v("MsgReceiver onReceive new msg");
            ArrayList<PacketData> packetDatas = null;
            // A failure reading the packet list is logged rather than thrown, which leaves the
            // list null.
            try
            {
                packetDatas = intent.getParcelableArrayListExtra("extra_msg_ary");
            } catch (Exception e)
            {
                VoipLog.w("MsgReceiver onReceive getParcelableArrayListExtra throws " + e.getMessage());
            }
            if (packetDatas == null)
            {
                VoipLog.w("MsgReceiver onReceive packetDatas is null!");
            }
            // The service is started even when the list is null, so processing runs for a missing
            // or unreadable extra too.
            PacketProcessService.startPacketProcessService(context, true, packetDatas);
        } else if ("com.mi.milink.ACTION_GET_ST".equals(action))
        {
            VoipLog.v("MsgReceiver onReceive get service token");
            // A token request carries no packets, so the service is started with a null list.
            PacketProcessService.startPacketProcessService(context, true, null);
        } else if ("com.mi.milink.ACTION_ST_EXPIRED".equals(action))
        {
            VoipLog.v("MsgReceiver onReceive service token expired");
            VoipLog.v("VoipLogOff", "MsgReceiver onReceive service token expired, log off");

            // The stored account is cleared and recorded before the client logs off and
            // notifications are removed. The token and security values printed below are read
            // after this clearing.
            VTAccountManager.getInstance().clearAccount();
            VTAccountManager.getInstance().recordMyAccount();
            MiLinkClientAdapter.getsInstance().getMilinkclient().logoff();
            NotificationUtils.removeAllNotification(GlobalData.app());
            VoipLog.v("VoipLogOff", "log off success, serviceToken = "
                    + VTAccountManager.getInstance().getServiceToken() + "security = "
                    + VTAccountManager.getInstance().getSecurity());
            EventBus.getDefault().post(new UserLogOffEvent(" Msg receiver for service token expired"));
        } else if ("com.mi.milink.ACTION_CHECK_UPDATE".equals(action))
        {
            VoipLog.v("CheckUpdate", "receive check update MsgReceiver");
            EventBus.getDefault().post(new CheckUpdateEvent());
        } else if ("com.mi.milink.ACTION_INVALID_PACKET".equals(action))
        {
            VoipLog.v("MsgReceiver onReceive invalid packet");
            // The action time defaults to 0 when the extra is absent.
            EventBus.getDefault().post(
                    new VtalkEvent.InvalidPacketEvent(intent.getLongExtra("extra_act_time", 0L)));
        }
    }
}
