/*
 * Tells the server the app has gone to the background. A request carrying a fresh id from
 * GlobalData.getPBRid() and the account's voip id is serialized into a PacketData under the
 * command "on.bottlemsg.background" and handed to the shared MiLink client's sendAsync. One
 * eagerly created instance is shared through getInstance.
 */
package com.mi.suliao.action;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;
import com.mi.suliao.proto.AppStatus;

public class AppStatusAction {
    public static AppStatusAction instance = new AppStatusAction();

    private AppStatusAction() {
    }

    public static AppStatusAction getInstance() {
        return instance;
    }

    private AppStatus.BackgroundRequest genBackgroudAppActionRequest() {
        AppStatus.BackgroundRequest.Builder builder = AppStatus.BackgroundRequest.newBuilder();
        builder.setId(GlobalData.getPBRid());
        builder.setFrom(VTAccountManager.getInstance().getVoipIdAsLong());
        return builder.build();
    }

    /**
     * 表明app进入后台
     */
    public void sendBackgroudAppActionAsync() {
        PacketData data = new PacketData();
        AppStatus.BackgroundRequest req = genBackgroudAppActionRequest();
        data.setCommand("on.bottlemsg.background");
        data.setData(req.toByteArray());
        VoipLog.v("AppStatusAction" + " switch to backgroud" + req.toString());
        // Nothing here reads a reply; the log line after this call only records that sendAsync
        // returned.
        MiLinkClientAdapter.getsInstance().getMilinkclient()
                .sendAsync(data);
        VoipLog.v("AppStatusAction" + " switch to backgroud send ack");
    }
}
