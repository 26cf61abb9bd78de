/*
 * Sends call signalling requests through the MiLink client and runs the timers that guard each
 * phase of a call. Call-state change events arrive on the main thread and arm or cancel delayed
 * messages on mHandler, keyed by the EVENT_ codes. processMessage handles each one when it fires:
 * it reads the current state from CallStateManager, then moves the state on, cancels the call, or
 * only reports to monitoring. Static helpers fill a SignalRequest builder with the sender fields
 * and a fresh MD5 sequence. The send methods serialise the request into a PacketData with a
 * command string and pass it to MiLink. Each heartbeat send also arms a two-minute watchdog, which
 * ends the call if it fires while a call is still speaking.
 */
package com.mi.suliao.signal;

import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.CallTimeLog;
import com.mi.suliao.business.utils.MD5;
import com.mi.suliao.business.utils.StatisticUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.common.CustomHandlerThread;
import com.mi.suliao.controller.CallState;
import com.mi.suliao.controller.CallStateManager;
import com.mi.suliao.controller.MakeCallController;
import com.mi.suliao.engine.EngineTypeUtils;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;
import com.mi.suliao.milinkclient.MnsCommand;
import com.mi.suliao.proto.SignalProto;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 行动消息发送管理 单线程
 */
public class SignalSenderWorker extends CustomHandlerThread {
    /**
     * Message codes for the delayed checks. Every removeMessages call matches on these what
     * values, so each code must stay distinct.
     */
    private static final int EVENT_SEND_INVITE_TIME_OUT_CHECK = 1100;
    private static final int EVENT_INVITE_TIME_OUT_CHECK = 1101;
    private static final int EVENT_CALL_TIME_OUT_CHECK = 1102;
    private static final int EVENT_JOIN_ROOM_TIME_OUT_CHECK = 1103;
    private static final int EVENT_ENGINE_INIT_TIME_OUT_CHECK = 1104;
    private static final int EVENT_ACCEPT_TIME_OUT_CHECK = 1105;
    private static final int EVENT_HEART_BEAT_TIME_OUT_CHECK = 1106;
    private static final int EVENT_TIME_OUT_CHECK = 1113;

    /**
     * Created eagerly when the class loads. Because the constructor registers with EventBus, this
     * one instance receives call-state events from then on.
     */
    private static SignalSenderWorker sInstance = new SignalSenderWorker();

    private SignalSenderWorker() {
        // Runs the handler thread at urgent-audio priority so that timeout messages are not
        // starved by other background work.
        super("SignalSenderWorker", Process.THREAD_PRIORITY_URGENT_AUDIO);
        EventBus.getDefault().register(this);
    }

    public static SignalSenderWorker getInstance() {
        return sInstance;
    }

    /**
     * EventBus calls onEventMainThread methods on the main thread, so this only posts or removes
     * messages and never does the timeout work itself. Each case first removes its own pending
     * code, so a repeated state restarts its timer instead of stacking a second one.
     */
    public void onEventMainThread(CallStateManager.CallStateChangeEvent event) {
        if (event != null) {
            switch (event.callState) {
                // IDLE clears only the join-room and engine-init checks. The invite, call, accept
                // and heartbeat timers are cleared in the default branch instead.
                case IDLE:
                    mHandler.removeMessages(EVENT_JOIN_ROOM_TIME_OUT_CHECK);
                    mHandler.removeMessages(EVENT_ENGINE_INIT_TIME_OUT_CHECK);
                    break;
                // Example: entering SEND_INVITE at t=0 arms a check for t=10s. If the state is
                // still SEND_INVITE then, processMessage moves it to SEND_INVITE_TIMEOUT.
                case SEND_INVITE: {
                    mHandler.removeMessages(EVENT_SEND_INVITE_TIME_OUT_CHECK);
                    Message msg = mHandler.obtainMessage();
                    msg.what = EVENT_SEND_INVITE_TIME_OUT_CHECK;
                    mHandler.sendMessageDelayed(msg, 10000);
                    break;
                }
                // INVITING means the invite went out, so the send-invite timer is dropped and an
                // 8-second timer starts. If the state is still INVITING when it fires,
                // processMessage moves it to INVITING_RING.
                case INVITING: {
                    mHandler.removeMessages(EVENT_SEND_INVITE_TIME_OUT_CHECK);
                    mHandler.removeMessages(EVENT_INVITE_TIME_OUT_CHECK);
                    Message msg = mHandler.obtainMessage();
                    msg.what = EVENT_INVITE_TIME_OUT_CHECK;
                    mHandler.sendMessageDelayed(msg, 8000);
                    break;
                }
                // All three ringing states share one 45-second timer. processMessage decides what
                // the timer does from whichever of these states is current when it fires.
                case RINGING:
                case GROUP_RING:
                case INVITING_RING: {
                    mHandler.removeMessages(EVENT_SEND_INVITE_TIME_OUT_CHECK);
                    mHandler.removeMessages(EVENT_INVITE_TIME_OUT_CHECK);
                    mHandler.removeMessages(EVENT_CALL_TIME_OUT_CHECK);
                    Message msg = mHandler.obtainMessage();
                    msg.what = EVENT_CALL_TIME_OUT_CHECK;
                    mHandler.sendMessageDelayed(msg, 45000);
                    break;
                }
                // Any other state, such as an answered or ended call, clears the invite, call,
                // accept and heartbeat timers. It leaves the engine-init and join-room checks in
                // place.
                default:{
                    mHandler.removeMessages(EVENT_SEND_INVITE_TIME_OUT_CHECK);
                    mHandler.removeMessages(EVENT_CALL_TIME_OUT_CHECK);
                    mHandler.removeMessages(EVENT_INVITE_TIME_OUT_CHECK);
                    mHandler.removeMessages(EVENT_ACCEPT_TIME_OUT_CHECK);
                    mHandler.removeMessages(EVENT_HEART_BEAT_TIME_OUT_CHECK);
                    break;
                }
            }
        }
    }

    /**
     * Arms a 10-second accept check and replaces any pending one. When it fires it only reports
     * signal_p2p_accept to the monitor; removeAcceptTimeOutCheck cancels it first.
     */
    public void doAcceptTimeOutCheck() {
        mHandler.removeMessages(EVENT_ACCEPT_TIME_OUT_CHECK);
        Message msg = mHandler.obtainMessage();
        msg.what = EVENT_ACCEPT_TIME_OUT_CHECK;
        mHandler.sendMessageDelayed(msg, 10000);
    }


    public void onJoined() {
        VoipLog.w("remove EVENT_JOIN_ROOM_TIME_OUT_CHECK");
    }

    /**
     * Cancels the 5-second timer armed by initEngineTimeOutCheck, so onEngineInitTimeOutOrFailed
     * is not reached from that timer.
     */
    public void onEnginLoaded() {
        VoipLog.w("remove EVENT_ENGINE_INIT_TIME_OUT_CHECK");
        mHandler.removeMessages(EVENT_ENGINE_INIT_TIME_OUT_CHECK);
    }

    /**
     * <p>
     * Description :发送行动请求
     * </p>
     *
     * @param signalRequest 行动消息
     * @param isGroup       是否为群组信令
     */
    public boolean sendSignalRequest(final SignalProto.SignalRequest signalRequest,
                                     final boolean isGroup) {
        // The result is always true and is returned before the background send runs. Callers learn
        // nothing about delivery from it, and a null request is silently ignored.
        boolean bret = true;
        if (null != signalRequest) {
            // The network send runs on the shared pool, off both the caller's thread and this
            // handler thread.
            ThreadPool.runOnPool(new Runnable() {
                @Override
                public void run() {
                    sendRequest(signalRequest, isGroup);
                    startRequestTimeOutCheck(signalRequest);
                }
            });
        }
        return bret;
    }

    /**
     * 发送消息
     *
     * @param isGroup 是否为群组信令
     */
    private void sendRequest(final SignalProto.SignalRequest signalRequest,
                             final boolean isGroup) {
        PacketData data = new PacketData();
        // The command is derived from the action and the group flag. An action with no command
        // produces an empty string, and the request is then dropped with only a warning.
        String cmd = MnsCommand.generateCommandByAction(signalRequest.getAction(), isGroup);
        if (TextUtils.isEmpty(cmd)) {
            VoipLog.w("SignalSenderWorker sendRequest but cmd is Empty! request=" + signalRequest);
            return;
        }
        data.setCommand(cmd);
        data.setData(signalRequest.toByteArray());
        // Ordinary signal requests are sent uncached. The heartbeat sends below set this to true
        // instead.
        data.setNeedCached(false);
        MiLinkClientAdapter.getsInstance().getMilinkclient().sendAsync(data);
        VoipLog.v("ONENIGHT", "sendSignalRequest signalRequest=" + signalRequest.toString());
    }

    /**
     * Sends a sync request carrying this account's voip id, sync type 1 and timestamp 0,
     * fire-and-forget on the on.signal.sync command.
     */
    public void sendSyncRequest() {
        SignalProto.SyncRequest syncReq = SignalProto.SyncRequest.newBuilder()
                .setFromVuid(VTAccountManager.getInstance().getVoipIdAsLong())
                .setSyncType(1)
                .setTimestamp(0)
                .build();
        PacketData data = new PacketData();
        String cmd = "on.signal.sync";
        data.setCommand(cmd);
        data.setData(syncReq.toByteArray());
        data.setNeedCached(false);
        MiLinkClientAdapter.getsInstance().getMilinkclient().sendAsync(data);
    }

    private void startRequestTimeOutCheck(final SignalProto.SignalRequest signalRequest) {
        if (null != signalRequest) {
            switch (signalRequest.getAction()) {
                case INVITE:
                    break;
            }
        }
    }

    /**
     * Builds the key as "from_to_millis" and hashes it with MD5. For example, "a", "b" and time
     * 1000 hash the key "a_b_1000". The same pair within the same millisecond gives the same
     * sequence, and a null argument is concatenated as the text "null".
     */
    public static String generateSignalSeq(String fromId, String toId) {
        String key = fromId + "_" + toId + "_" + System.currentTimeMillis();
        return MD5.MD5_32(key);
    }

    /**
     * Always identifies the sender by phone number with account type PHONENUMBER, plus the voip
     * id. A roomId of 0 or less leaves the room field unset. No signal sequence is set here.
     */
    public static SignalProto.SignalRequest.Builder generateBaseBuilder(final SignalProto.SignalAction action, long roomId) {
        SignalProto.SignalRequest.Builder builder = SignalProto.SignalRequest
                .newBuilder()
                .setAction(action)
                .setFromId(VTAccountManager.getInstance().getPhoneNumber())
                .setFromAccountType(SignalProto.AccountType.PHONENUMBER)
                .setFromVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        if (roomId > 0) {
            builder.setRoomId(roomId);
        }
        return builder;
    }

    /**
     * Builds a request with a new sequence number. The sender id is the voip id (VUID) when
     * present, otherwise the phone number. If both are empty, no sender id is set and only a
     * warning is logged.
     */
    public static SignalProto.SignalRequest.Builder generateNewSeqBuilder(final SignalProto.SignalAction action, String toId, SignalProto.AccountType toType, long roomId) {
        SignalProto.SignalRequest.Builder builder = SignalProto.SignalRequest
                .newBuilder()
                .setAction(action)
                .setFromVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        if (roomId > 0) {
            builder.setRoomId(roomId);
        }

        if (!TextUtils.isEmpty(VTAccountManager.getInstance().getVoipId())) {
            builder.setFromId(VTAccountManager.getInstance().getVoipId()).setFromAccountType(SignalProto.AccountType.VUID);
        } else if (!TextUtils.isEmpty(VTAccountManager.getInstance().getPhoneNumber())) {
            builder.setFromId(VTAccountManager.getInstance().getPhoneNumber()).setFromAccountType(SignalProto.AccountType.PHONENUMBER);
        } else {
            VoipLog.w("ONENIGHT", "generateNewSeqBuilder phoneNumber is empty!");
        }

        // The target is set only when both the id and the type are given. The heartbeat and
        // group-member queries pass a null id, so they carry no target.
        if (!TextUtils.isEmpty(toId) && null != toType) {
            builder.setToId(toId).setToAccountType(toType);
        }
        // The sequence is always hashed from the voip id, even when the phone number was chosen as
        // the sender id above.
        builder.setSignalSeq(generateSignalSeq(VTAccountManager.getInstance().getVoipId(), toId));
        return builder;
    }

    /**
     * Group variant. The sender is always the phone number, the current session id from
     * CallStateManager is attached, and every given user is added as a recipient.
     */
    public static SignalProto.SignalRequest.Builder generateGroupNewSeqBuilder(final SignalProto.SignalAction action, List<SignalProto.User> toUsers, long roomId) {
        SignalProto.SignalRequest.Builder builder = SignalProto.SignalRequest
                .newBuilder()
                .setAction(action)
                .setFromVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        if (roomId > 0) {
            builder.setRoomId(roomId);
        }

        if (!TextUtils.isEmpty(VTAccountManager.getInstance().getPhoneNumber())) {
            builder.setFromId(VTAccountManager.getInstance().getPhoneNumber()).setFromAccountType(SignalProto.AccountType.PHONENUMBER);
        } else {
            VoipLog.w("ONENIGHT", "generateNewSeqBuilder phoneNumber is empty!");
        }
        if (!TextUtils.isEmpty(CallStateManager.getsInstance().getSessionId())) {
            builder.setSessionId(CallStateManager.getsInstance().getSessionId());
        } else {
            VoipLog.w("ONENIGHT", "generateNewSeqBuilder session is empty!");
        }

        // The recipients' account ids are joined with a trailing comma to feed the sequence hash.
        // For example, users 1 and 2 give "1,2,". A null list leaves toId empty, so the hash key
        // becomes "voipId__millis".
        String toId = "";
        if (toUsers != null) {
            for (int i = 0; i < toUsers.size(); i++) {
                builder.addToUsers(toUsers.get(i));
                toId = toId + toUsers.get(i).getAccountId() + ",";
            }
        }
        builder.setSignalSeq(generateSignalSeq(VTAccountManager.getInstance().getVoipId(), toId));
        return builder;
    }

    /**
     * Runs each delayed check when the handler delivers it. Every case reads the call state again
     * at that moment, because the state may have moved on since the check was armed.
     */
    @Override
    protected void processMessage(Message msg) {
        switch (msg.what) {
            case EVENT_SEND_INVITE_TIME_OUT_CHECK:
                // Acts only if the call is still stuck in SEND_INVITE. Otherwise the timeout is
                // stale and is just logged.
                if (CallStateManager.getsInstance().getCallState().equals(CallState.SEND_INVITE)) {
                    VoipLog.v("ONENIGHT", "EVENT_SEND_INVITE_TIME_OUT_CHECK");
                    CallTimeLog.getInstance().recordTime("signal_init_time_out");
                    CallStateManager.getsInstance().setCallState(CallState.SEND_INVITE_TIMEOUT);
                    String action = "signal_init";
                    StatisticUtils.addToMiLinkMonitor(action, -9999);
                } else {
                    VoipLog.v("ONENIGHT", "EVENT_SEND_INVITE_TIME_OUT_CHECK callState=" + CallStateManager.getsInstance().getCallState());
                }
                break;
            case EVENT_INVITE_TIME_OUT_CHECK:
                // The timeout is recorded and reported to the monitor whatever the current state.
                // Only the state change below depends on the state still being INVITING.
                CallTimeLog.getInstance().recordTime("signal_init_time_out");
                String action = "signal_establish";
                StatisticUtils.addToMiLinkMonitor(action, -9999);
                VoipLog.v("ONENIGHT", "EVENT_INVITE_TIME_OUT_CHECK");
                if (CallStateManager.getsInstance().getCallState() == CallState.INVITING) {
                    CallStateManager.getsInstance().setCallState(CallState.INVITING_RING);
                } else {
                    VoipLog.v("ONENIGHT", "EVENT_INVITE_TIME_OUT_CHECK callState=" + CallStateManager.getsInstance().getCallState());
                }
                break;
            case EVENT_CALL_TIME_OUT_CHECK:
                VoipLog.v("ONENIGHT", "EVENT_CALL_TIME_OUT_CHECK");
                // INVITING_RING ends as CALL_TIMEOUT. RINGING sets the timeout flag before moving
                // to LEAVING_POSITIVE, so later code can tell a timeout from a user hang-up.
                // GROUP_RING cancels the group call instead.
                if (CallStateManager.getsInstance().getCallState() == CallState.INVITING_RING) {
                    CallStateManager.getsInstance().setCallState(CallState.CALL_TIMEOUT);
                } else if (CallStateManager.getsInstance().getCallState() == CallState.RINGING) {
                    CallStateManager.getsInstance().setIsTimeout(true);
                    CallStateManager.getsInstance().setCallState(CallState.LEAVING_POSITIVE);
                } else if (CallStateManager.getsInstance().getCallState() == CallState.GROUP_RING) {
                    VoipLog.v("cancel for group ring timeout");
                    CallStateManager.getsInstance().setIsTimeout(true);
                    MobclickAgent.onEvent(GlobalData.app(), "call_cancel_for_other");
                    MakeCallController.cancelGroupCall(false);
                }
                break;
            case EVENT_JOIN_ROOM_TIME_OUT_CHECK:
                if (CallStateManager.getsInstance().getEnginAdapter() != null) {
                    VoipLog.d("onEngineJoinRoomOutOrFailed");
                }
                // String.valueOf turns a missing engine name into the text "null" instead of
                // throwing. The monitor key is split by call direction, and Agora engines get the
                // engine name appended.
                String engine = String.valueOf(msg.obj);
                if (CallStateManager.getsInstance().getIsCallOut()) {
                    if (EngineTypeUtils.getInstance().isAgora(engine)) {
                        StatisticUtils.addToMiLinkMonitor("engine_establish_call_out_" + engine, -9999);
                    } else {
                        StatisticUtils.addToMiLinkMonitor("engine_establish_call_out", -9999);
                    }
                } else {
                    if (EngineTypeUtils.getInstance().isAgora(engine)) {
                        StatisticUtils.addToMiLinkMonitor("engine_establish_call_in_" + engine, -9999);
                    } else {
                        StatisticUtils.addToMiLinkMonitor("engine_establish_call_in", -9999);
                    }
                }
                VoipLog.v("ONENIGHT", "EVENT_JOIN_ROOM_TIME_OUT_CHECK");
                ToastUtils.showToast(GlobalData.app(), 2131427661);
                break;
            case EVENT_ENGINE_INIT_TIME_OUT_CHECK:
                onEngineInitTimeOutOrFailed(String.valueOf(msg.obj));
                break;

            case EVENT_ACCEPT_TIME_OUT_CHECK:
                // This reuses the local declared in the invite case, because all switch cases
                // share one scope. It is assigned here before use.
                action = "signal_p2p_accept";
                StatisticUtils.addToMiLinkMonitor(action, -9999);
                VoipLog.v("ONENIGHT", "EVENT_ACCEPT_TIME_OUT_CHECK");
                break;
            case EVENT_HEART_BEAT_TIME_OUT_CHECK:
                VoipLog.v("ONENIGHT", "EVENT_HEART_BEAT_TIME_OUT_CHECK");
                // Single calls and group calls are cancelled through different controller methods.
                // If neither kind is speaking when the watchdog fires, the check is only logged.
                if (CallStateManager.getsInstance().isSpeaking()) {
                    CallTimeLog.getInstance().recordTime("signal_heart_beat_time_out");
                    ToastUtils.showToast(GlobalData.app(), 2131428154);
                    VoipLog.v("cancel for miss heartbeat");
                    MobclickAgent.onEvent(GlobalData.app(), "call_cancel_for_signal_error");
                    MakeCallController.cancelCall();
                } else if (CallStateManager.getsInstance().isGroupSpeaking()) {
                    CallTimeLog.getInstance().recordTime("signal_heart_beat_time_out");
                    ToastUtils.showToast(GlobalData.app(), 2131428154);
                    VoipLog.v("cancel for miss heartbeat");

                    MakeCallController.cancelGroupCall(true);

                    MobclickAgent.onEvent(GlobalData.app(), "call_cancel_for_signal_error");
                } else {
                    VoipLog.v("ONENIGHT", "EVENT_HEART_BEAT_TIME_OUT_CHECK but the call state is illegal");
                }
                break;

            case EVENT_TIME_OUT_CHECK: {
                // msg.obj must be a TimeOutCheckTask for this code. The task runs on this handler
                // thread and retries only when its canDoRetry allows it.
                TimeOutCheckTask task = (TimeOutCheckTask) msg.obj;
                if (task != null) {
                    task.run();
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Static, so it can also be called outside the timer. It does nothing when CallStateManager
     * has no engine adapter. Otherwise it reports engine_init, suffixed with the engine name for
     * Agora, and shows a toast.
     */
    public static void onEngineInitTimeOutOrFailed(String engine) {
        if (CallStateManager.getsInstance().getEnginAdapter() != null) {
            VoipLog.d("onEngineInitTimeOutOrFailed");
            if (EngineTypeUtils.getInstance().isAgora(engine)) {
                StatisticUtils.addToMiLinkMonitor("engine_init_" + engine, -9999);
            } else {
                StatisticUtils.addToMiLinkMonitor("engine_init", -9999);
            }

            VoipLog.v("ONENIGHT", "EVENT_ENGINE_INIT_TIME_OUT_CHECK + engine=" + engine);
            ToastUtils.showToast(GlobalData.app(), 2131427547);
        }
    }

    /**
     * Calling this again replaces any pending check. The engine name rides in msg.obj so the
     * timeout handler can tag its monitor key.
     */
    public void initEngineTimeOutCheck(String engine) {
        VoipLog.v("initEngineTimeOutCheck");
        mHandler.removeMessages(EVENT_ENGINE_INIT_TIME_OUT_CHECK);
        Message msg = mHandler.obtainMessage();
        msg.what = EVENT_ENGINE_INIT_TIME_OUT_CHECK;
        msg.obj = engine;
        mHandler.sendMessageDelayed(msg, 5000);
    }

    /**
     * Arms the watchdog only while a single or group call is speaking. It does not remove earlier
     * pending heartbeat messages, so each send adds another one. removeHeartBeatTimeOutCheck or
     * the default state branch clears all of them.
     */
    private void heartBeatTimeOutCheck() {
        if (CallStateManager.getsInstance().isSpeaking() || CallStateManager.getsInstance().isGroupSpeaking()) {
            VoipLog.v("heartBeatTimeOutCheck");
            Message msg = mHandler.obtainMessage();
            msg.what = EVENT_HEART_BEAT_TIME_OUT_CHECK;
            mHandler.sendMessageDelayed(msg, 2 * 60 * 1000);
        }
    }

    public void removeHeartBeatTimeOutCheck() {
        VoipLog.v("removeHeartBeatTimeOutCheck");
        mHandler.removeMessages(EVENT_HEART_BEAT_TIME_OUT_CHECK);
    }

    public void removeAcceptTimeOutCheck() {
        VoipLog.v("removeAcceptTimeOutCheck");
        mHandler.removeMessages(EVENT_ACCEPT_TIME_OUT_CHECK);
    }

    /**
     * Returns null without sending when roomId is 0 or less. Otherwise it returns whatever the
     * synchronous MiLink send produces within the caller's timeout.
     */
    public PacketData queryGroupMembersSync(long roomId, int timeout) {
        PacketData data = null;
        if (roomId > 0) {
            SignalProto.SignalRequest ggetmemberstatus = generateNewSeqBuilder(SignalProto.SignalAction.GGETMEMBERSTATUS, null, null, roomId).build();
            PacketData request = new PacketData();
            request.setCommand("on.signal.ggetmemberstatus");
            request.setData(ggetmemberstatus.toByteArray());
            data = MiLinkClientAdapter.getsInstance().getMilinkclient().sendSync(request, timeout);
        }
        return data;
    }

    public void sendGroupMemberIsAliveAsync() {
        // No heartbeat is sent, and no watchdog is armed, unless CallStateManager holds a positive
        // room id.
        long roomId = CallStateManager.getsInstance().getRoomId();
        if (roomId > 0) {
            // A null user list means the group heartbeat carries no recipients. Its sequence is
            // hashed over an empty target string.
            SignalProto.SignalRequest gmemberisalive = generateGroupNewSeqBuilder(SignalProto.SignalAction.GMEMBERISALIVE, null, roomId)
                    .build();
            PacketData data = new PacketData();
            data.setCommand("on.signal.gmemberisalive");
            data.setData(gmemberisalive.toByteArray());
            data.setNeedCached(true);
            MiLinkClientAdapter.getsInstance().getMilinkclient().sendAsync(data);
            VoipLog.v("ONENIGHT", "sendSignalRequest signalRequest=" + gmemberisalive.toString());
            heartBeatTimeOutCheck();
        }
    }

    public void sendMemberIsAliveAsync() {
        long roomId = CallStateManager.getsInstance().getRoomId();
        if (roomId > 0) {
            // A VUID type is passed, but because the id is null no target is set on the builder.
            SignalProto.SignalRequest.Builder memberisaliveB = generateNewSeqBuilder(SignalProto.SignalAction.MEMBERISALIVE, null, SignalProto.AccountType.VUID, roomId);
            if (CallStateManager.getsInstance().getEnginAdapter() != null) {
                String bitRate = CallStateManager.getsInstance().getEnginAdapter().getBitRate();
                int preByteRate = CallStateManager.getsInstance().getEnginAdapter().getVideoBitrateLimit();
                // Engine info is attached only when there is an engine adapter and its bit rate is
                // non-empty. For example, bitRate "800" with limit 500 gives
                // {"bitRate":"800","preByteRate":500}.
                if (!TextUtils.isEmpty(bitRate)) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("bitRate", bitRate);
                        json.put("preByteRate", preByteRate);
                    } catch (JSONException e) {
                        VoipLog.e(e);
                    }
                    memberisaliveB.setEngineInfo(json.toString());
                }
            }
            SignalProto.SignalRequest memberisalive = memberisaliveB
                    .build();
            PacketData data = new PacketData();
            data.setCommand("on.signal.memberisalive");
            data.setData(memberisalive.toByteArray());
            data.setNeedCached(true);
            MiLinkClientAdapter.getsInstance().getMilinkclient().sendAsync(data);
            VoipLog.v("ONENIGHT", "sendSignalRequest signalRequest=" + memberisalive.toString());
            heartBeatTimeOutCheck();
        }
    }

    public PacketData queryRoomStatusSync(List<Long> checkRoomIds, int timeout) {
        PacketData data = null;
        if (checkRoomIds != null && checkRoomIds.size() > 0) {
            // Room id 0 leaves the single room field unset. The rooms to check travel in
            // checkRoomIds instead, and a null or empty list returns null without sending.
            SignalProto.SignalRequest ggetroomstatus = generateNewSeqBuilder(SignalProto.SignalAction.GGETROOMSTATUS, null, null,
                    0)
                    .addAllCheckRoomIds(checkRoomIds).
                            build();
            VoipLog.v("ONENIGHT", "sendSignalRequest signalRequest=" + ggetroomstatus.toString());
            PacketData request = new PacketData();
            request.setCommand("on.signal.ggetroomstatus");
            request.setData(ggetroomstatus.toByteArray());
            data = MiLinkClientAdapter.getsInstance().getMilinkclient().sendSync(request, timeout);
        }
        return data;
    }

    /**
     * A retry unit run by the EVENT_TIME_OUT_CHECK case. Subclasses decide with canDoRetry whether
     * doRetry should run at the moment the check fires.
     */
    private static abstract class TimeOutCheckTask implements Runnable {

        @Override
        public void run() {
            if (canDoRetry()) {
                doRetry();
            }
        }

        public abstract boolean canDoRetry();

        public abstract void doRetry();
    }
}
