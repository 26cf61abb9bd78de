package com.mi.suliao.setting;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.debug.MiLinkMonitor;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.event.AccountStatusChangedEvent;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.RestApiCallUtils;
import com.mi.suliao.business.utils.StringUtils;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;
import com.mi.suliao.proto.Settings;
import com.mi.suliao.proto.VoipAccountManagerProto;

import de.greenrobot.event.EventBus;

/**
 * This is an eager singleton, built when the class loads, and the private constructor allows no
 * other instance.
 */
public class SettingsAdapter {

    private static final SettingsAdapter instance = new SettingsAdapter();

    private SettingsAdapter() {
        // 防止外部调用
    }

    public static SettingsAdapter getInstance() {
        return instance;
    }

    /**
     * 生成设置头像协议体
     */
    public Settings.BindIconReq genBindIconReqSeqBuilder(String icon, long serverAddTime, String avatarType) {
        Settings.BindIconReq.Builder builder = Settings.BindIconReq.newBuilder();
        builder.setReqId(GlobalData.getPBRid());
        builder.setVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        builder.setIcon(icon);
        // The avatar key sent to the server is serverAddTime.
        builder.setAvatarKey(serverAddTime);
        builder.setAvatarType(avatarType);

        return builder.build();
    }

    /**
     * 通知服务器，更新我的头像
     */
    public RestApiCallUtils.ServerResponse bindUserIcon(Settings.BindIconReq request) {
        PacketData data = new PacketData();
        data.setCommand("on.user.bindicon");
        data.setData(request.toByteArray());

        long startTime = System.currentTimeMillis();
        PacketData rsp = MiLinkClientAdapter.getsInstance().getMilinkclient().sendSync(data,
                30000);
        long endTime = System.currentTimeMillis();

        RestApiCallUtils.ServerResponse result = new RestApiCallUtils.ServerResponse();
        // The result stays false unless the server answers with error code 0. A missing or
        // unparsable reply also leaves mMessage null.
        result.mSucceed = false;

        if (rsp != null) {
            try {
                Settings.BindIconRsp rspData = Settings.BindIconRsp.parseFrom(rsp.getData());

                // Codes 2108 and 2109 get their own string resources, and every other nonzero code
                // shares a generic one.
                switch (rspData.getErrorCode()) {
                    case 0:
                        result.mSucceed = true;
                        break;
                    case 2108:
                        result.mMessage = StringUtils.getString(2131427382);
                        break;
                    case 2109:
                        result.mMessage = StringUtils.getString(2131427384);
                        break;
                    default:
                        result.mMessage = StringUtils.getString(2131427383);
                        break;
                }
                // The trace records the server's own error code.
                MiLinkMonitor.getInstance().trace("ac_account", "", -1, "app_voip.user.bindicon",
                        rspData.getErrorCode(), startTime, endTime, 0, 0, 0,
                        VTAccountManager.getInstance().getVoipId());
            } catch (InvalidProtocolBufferException e) {
                VoipLog.e(null, e);
            }
            VoipLog.v("ONENIGHT", "set avatar response: response=" + rsp.toString());
        } else {
            // Code -1 here marks that no reply arrived at all.
            MiLinkMonitor.getInstance().trace("ac_account", "", -1, "app_voip.user.bindicon",
                    -1, startTime, endTime, 0, 0, 0, VTAccountManager.getInstance().getVoipId());
        }

        VoipLog.v("ONENIGHT", "set avatar request: request=" + request.toString());

        return result;
    }

    private VoipAccountManagerProto.GetMyAccountStatusRequest getMyAccountStatusRequest() {
        VoipAccountManagerProto.GetMyAccountStatusRequest.Builder builder = VoipAccountManagerProto.GetMyAccountStatusRequest.newBuilder();
        builder.setReqId(GlobalData.getPBRid());
        builder.setVuid(VTAccountManager.getInstance().getVoipIdAsLong());

        return builder.build();
    }

    /**
     * The outcome is not returned. It reaches callers only through the account flag and an
     * EventBus post.
     */
    public void getMyAccountStatus() {
        // The check time is stamped before sending, so it is recorded even when the request times
        // out or fails.
        VTAccountManager.getInstance().setLastCheckAccountStatusTime(System.currentTimeMillis());

        PacketData data = new PacketData();
        VoipAccountManagerProto.GetMyAccountStatusRequest request = getMyAccountStatusRequest();
        data.setCommand("on.user.getmyaccountstatus");
        data.setData(request.toByteArray());

        VoipLog.v("SETTING_ADAPTER", "Get my account status: request=" + request.toString());

        PacketData rsq = MiLinkClientAdapter.getsInstance().sendSync(data, 30000);

        try {
            if (rsq != null) {
                VoipAccountManagerProto.GetMyAccountStatusResponse rspData = VoipAccountManagerProto.GetMyAccountStatusResponse.parseFrom(rsq.getData());
                VoipLog.v("SETTING_ADAPTER", "Get my account status: response=" + rspData.toString());

                // Only error code 0 changes anything, and any other code leaves the local sealed
                // state as it was.
                switch (rspData.getErrorCode()) {
                    case 0:
                        // An event is posted only when the sealed state actually changes.
                        // Unsealing posts AccountStatusChangedEvent(true) and sealing posts false.
                        if (VTAccountManager.getInstance().isAccountClosed() != rspData.getIsSealed()) {
                            if (VTAccountManager.getInstance().isAccountClosed() && !rspData.getIsSealed()) {
                                VTAccountManager.getInstance().setIsAccountClosed(false);
                                EventBus.getDefault().post(new AccountStatusChangedEvent(true));
                            } else {
                                VTAccountManager.getInstance().setIsAccountClosed(true);
                                EventBus.getDefault().post(new AccountStatusChangedEvent(false));
                            }

                            VTAccountManager.getInstance().setIsAccountClosed(rspData.getIsSealed());
                        }
                }
            }

        } catch (InvalidProtocolBufferException e) {
            VoipLog.e(null, e);
        }
    }
}
