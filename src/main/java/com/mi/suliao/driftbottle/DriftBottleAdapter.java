/*
 * Talks to the drift-bottle message service through blocking MiLink requests, each waiting up to
 * 30000 ms. It syncs new incoming messages, sends one message, pulls older messages for a
 * conversation and submits a star evaluation. Every call builds a protobuf request from the
 * signed-in user's voip id, wraps it in a PacketData under a command string, and parses the reply
 * into the matching response type. Sync results go to DriftBottleCache, old messages go out as an
 * EventBus event, and send results show up as toasts on the UI thread. Sync keeps static state
 * across calls: a cursor time, a small duplicate filter, and success and failure counters.
 */
package com.mi.suliao.driftbottle;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.cache.DriftBottleCache;
import com.mi.suliao.business.event.OldDriftBottleReadyEvent;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.model.DriftBottleMsg;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;
import com.mi.suliao.proto.DriftBottle;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class DriftBottleAdapter {

    /**
     * Holds from_sentTime keys for the most recent distinct synced messages. syncMessage caps it
     * at 20 by removing index 0 before each add once it is full.
     */
    private static final List<String> lruDriftBottleMsg = new ArrayList<String>();

    private static DriftBottleAdapter instance = new DriftBottleAdapter();

    /**
     * Set true by the first sync that returns error code 0; nothing here resets it.
     */
    public static boolean sHasEverSuccessed = false;

    /**
     * Counts sync replies with a nonzero error code since the last successful sync, which resets
     * it to 0. Null replies and parse failures leave it unchanged.
     */
    public static int failedTimes = 0;

    public static DriftBottleAdapter getInstance() {
        return instance;
    }

    private DriftBottleAdapter() {
    }

    /**
     * Maximum number of messages asked for in each sync request.
     */
    private final int LIMIT = 20;

    /**
     * Sync cursor, starting at 0. It is sent as maxMsgTime in the next request and replaced by the
     * reply's maxMsgTime after each successful sync.
     */
    static long lastGetMsgTime = 0;

    /**
     * Each call ends by handing a list to DriftBottleCache.addNewDriftBottleMsg. On success that
     * list holds the new messages; on a null reply, a parse failure or a nonzero error code it is
     * empty.
     */
    public void syncMessage() {
        VoipLog.d("syncMessage");
        DriftBottle.SyncMsgRequest request = genSyncMsgReqBuilder();

        PacketData data = new PacketData();
        data.setCommand("on.bottlemsg.sync");
        data.setData(request.toByteArray());

        PacketData rsp = MiLinkClientAdapter.getsInstance().sendSync(data,
                30000);
        if (rsp != null) {
            DriftBottle.SyncMsgResponse rspData;
            try {
                rspData = DriftBottle.SyncMsgResponse.parseFrom(rsp.getData());
                VoipLog.v("DriftBottleAdapter", "SyncMessage rspData = " + rspData.toString());
                switch (rspData.getErrorCode()) {
                    case 0:
                        int nextPullTimeGap = rspData.getMinSyncTime();

                        // minSyncTime is in seconds and TIME_GAP is in milliseconds, so 5 becomes
                        // 5000; zero or a negative value falls back to 10000.
                        if (nextPullTimeGap > 0) {
                            DriftBottleCache.TIME_GAP = nextPullTimeGap * 1000;
                        } else {
                            DriftBottleCache.TIME_GAP = 10000;
                        }

                        failedTimes = 0;
                        List<DriftBottleMsg> mShootMap = new ArrayList<DriftBottleMsg>();

                        for (DriftBottle.Message msg : rspData.getMsgList()) {
                            DriftBottleMsg dmsg = new DriftBottleMsg();
                            dmsg.setText(msg.getText());
                            dmsg.setFromId(msg.getFrom());
                            dmsg.setSendTime(msg.getSentTime());
                            dmsg.setSeq(msg.getSeq());
                            VoipLog.v("DriftBottleAdapter",
                                    "SyncMessage rspData msg=" + dmsg.getText());
                            // Duplicates are judged by sender and sent time only. A second message
                            // with from 42 and sentTime 1000 maps to key 42_1000 and is dropped
                            // while that key is still among the last 20.
                            StringBuffer sb = new StringBuffer();
                            sb.append(msg.getFrom()).append("_").append(msg.getSentTime());
                            if (!lruDriftBottleMsg.contains(sb.toString())) {
                                mShootMap.add(dmsg);
                                if (lruDriftBottleMsg.size() >= 20) {
                                    lruDriftBottleMsg.remove(0);
                                }
                                lruDriftBottleMsg.add(sb.toString());
                            }
                        }

                        for (DriftBottleMsg newMsg : mShootMap) {
                            VoipLog.v("DriftBottleAdapter", "SyncMessage rspData new msg="
                                    + newMsg.getText());
                        }

                        sHasEverSuccessed = true;
                        DriftBottleCache.getInstance().addNewDriftBottleMsg(mShootMap);
                        lastGetMsgTime = rspData.getMaxMsgTime();
                        // Returning here means the empty-list delivery after the switch runs only
                        // on failure.
                        return;
                    default:
                        // A nonzero code counts as a failure and falls through to the empty-list
                        // delivery below.
                        failedTimes++;
                        break;
                }
            } catch (InvalidProtocolBufferException e) {
                VoipLog.e(null, e);
            }
        }
        DriftBottleCache.getInstance().addNewDriftBottleMsg(new ArrayList<DriftBottleMsg>());
    }

    private DriftBottle.SyncMsgRequest genSyncMsgReqBuilder() {
        DriftBottle.SyncMsgRequest.Builder builder = DriftBottle.SyncMsgRequest.newBuilder();
        builder.setId(GlobalData.getPBRid());
        builder.setFrom(Long.valueOf(VTAccountManager.getInstance().getVoipIdAsLong()));
        builder.setMaxMsgTime(lastGetMsgTime);
        builder.setLimit(LIMIT);
        return builder.build();
    }

    /**
     * Sends one message to vuid, and only error code 0 updates local state. In that case the cache
     * gets a copy holding just the text and the sender's own id, with no seq or send time, and the
     * send count is recorded on the UI thread. Error code 1251 and every other nonzero code each
     * show their own toast, while a null reply or a parse failure shows nothing.
     */
    public void sendMessage(long vuid, int messageType, String text) {
        DriftBottle.Message request = genSendMsgReqBuilder(vuid, messageType, text);

        PacketData data = new PacketData();
        data.setCommand("on.bottlemsg.sendmsg");
        data.setData(request.toByteArray());
        VoipLog.v("DriftBottleAdapter", "send message request=" + request.toString());

        PacketData rsp = MiLinkClientAdapter.getsInstance().sendSync(data,
                30000);
        if (rsp != null) {
            DriftBottle.MessageAck rspData;
            try {
                rspData = DriftBottle.MessageAck.parseFrom(rsp.getData());
                VoipLog.v("DriftBottleAdapter", "Send message response=" + rspData.toString());
                switch (rspData.getErrorCode()) {
                    case 0:
                        DriftBottleMsg newMsg = new DriftBottleMsg();
                        newMsg.setText(text);
                        newMsg.setFromId(VTAccountManager.getInstance().getVoipIdAsLong());
                        DriftBottleCache.getInstance().newSendDriftBottleMsg(newMsg);
                        ThreadPool.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                VTAccountManager.getInstance().recordSendBarrage();
                            }
                        });
                        MobclickAgent.onEvent(GlobalData.app(), "send_message_success");
                        break;
                    case 1251:
                        ThreadPool.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(GlobalData.app(), 2131427394);
                            }
                        });
                        break;
                    default:
                        ThreadPool.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(GlobalData.app(),
                                        2131427901);
                            }
                        });
                        MobclickAgent.onEvent(GlobalData.app(), "send_message_success_other");
                        break;
                }
            } catch (InvalidProtocolBufferException e) {
                VoipLog.e(null, e);
            }
        }

    }

    /**
     * Addresses the message from the current user to vuid; the type and text are passed through as
     * given.
     */
    private DriftBottle.Message genSendMsgReqBuilder(long vuid, int messageType, String text) {
        DriftBottle.Message.Builder builder = DriftBottle.Message.newBuilder();
        builder.setId(GlobalData.getPBRid());
        builder.setFrom(Long.valueOf(VTAccountManager.getInstance().getVoipIdAsLong()));
        builder.setTo(vuid);
        builder.setMsgType(messageType);
        builder.setText(text);
        return builder.build();
    }

    /**
     * Asks for at most one message in the conversation with vuid, starting from sequence 0.
     */
    private DriftBottle.PullOldMsgRequest genPullOldMsgReqBuilder(long vuid) {
        DriftBottle.PullOldMsgRequest.Builder builder = DriftBottle.PullOldMsgRequest.newBuilder();
        builder.setId(GlobalData.getPBRid());
        builder.setFrom(Long.valueOf(VTAccountManager.getInstance().getVoipIdAsLong()));
        builder.setTo(vuid);
        builder.setMinMsgSeq(0);
        builder.setLimit(1);
        return builder.build();
    }

    /**
     * Posts OldDriftBottleReadyEvent with vuid and the converted messages only when the error code
     * is 0, even if the list is empty. Any other outcome posts nothing, so listeners get no
     * failure signal.
     */
    public void pullOldMsg(long vuid) {
        DriftBottle.PullOldMsgRequest request = genPullOldMsgReqBuilder(vuid);

        PacketData data = new PacketData();
        data.setCommand("on.bottlemsg.pulloldmsg");
        data.setData(request.toByteArray());
        VoipLog.v("DriftBottleAdapter", request.toString());

        PacketData rsp = MiLinkClientAdapter.getsInstance().sendSync(data,
                30000);
        if (rsp != null) {
            DriftBottle.PullOldMsgResponse rspData;
            try {
                rspData = DriftBottle.PullOldMsgResponse.parseFrom(rsp.getData());
                VoipLog.v("DriftBottleAdapter", "Pull old message response=" + rspData.toString());
                if (rspData.getErrorCode() == 0) {
                    List<DriftBottleMsg> oldMsgs = new ArrayList<DriftBottleMsg>();
                    for (DriftBottle.Message message : rspData.getMsgList()) {
                        DriftBottleMsg msg = new DriftBottleMsg();
                        msg.setFromId(message.getFrom());
                        msg.setToId(message.getTo());
                        msg.setSeq(message.getSeq());
                        msg.setSendTime(message.getSentTime());
                        msg.setText(message.getText());
                        oldMsgs.add(msg);
                    }
                    EventBus.getDefault().post(new OldDriftBottleReadyEvent(vuid, oldMsgs));
                }
            } catch (InvalidProtocolBufferException e) {
                VoipLog.e(e);
            }
        }
    }

    /**
     * The star value goes into the request's type field; a null imgUrls adds no picture urls.
     */
    private DriftBottle.EvaluateRequest genStarEvaluateRequest(long vuid, int star,
            List<String> imgUrls, String lastMessage) {
        DriftBottle.EvaluateRequest.Builder builder = DriftBottle.EvaluateRequest.newBuilder();
        builder.setFrom(Long.valueOf(VTAccountManager.getInstance().getVoipIdAsLong())).setTo(vuid)
                .setType(star).setLastmsg(lastMessage).setId(GlobalData.getPBRid());
        if (imgUrls != null)
            for (String url : imgUrls)
                builder.addPicurl(url);
        return builder.build();
    }

    /**
     * The reply is parsed only for logging and its error code is not checked, so callers get no
     * result back.
     */
    public void evaluateSync(long vuid, int star, List<String> imgUrls, String lastMessage) {
        DriftBottle.EvaluateRequest request = genStarEvaluateRequest(vuid, star, imgUrls,
                lastMessage);

        PacketData data = new PacketData();
        data.setCommand("on.bottlemsg.evaluate");
        data.setData(request.toByteArray());
        VoipLog.v("DriftBottleAdapter", "Evaluate request=" + request.toString());

        PacketData rsp = MiLinkClientAdapter.getsInstance().sendSync(data,
                30000);
        if (rsp != null) {
            DriftBottle.StarEvaluateResponse rspData;
            try {
                rspData = DriftBottle.StarEvaluateResponse.parseFrom(rsp.getData());
                VoipLog.v("DriftBottleAdapter", "Evaluate response=" + rspData.toString());
            } catch (InvalidProtocolBufferException e) {
                VoipLog.e(e);
            }
        }
    }

}
