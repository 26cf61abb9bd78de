/*
 * Routes incoming call-signalling packets for one-to-one and group calls into shared call state,
 * UI actions, storage and replies. isAcceptPacket picks out "on.signal" commands.
 * processPacketData parses each packet inside a Runnable handed to SignalSenderWorker.post, then
 * sends it to one of four entry points: single push, single response, group push or group
 * response. A sync command instead only updates the engine ratio. Each entry point drops any
 * signal sequence already seen in a shared map, acknowledges pushes that ask for it, and switches
 * on the action. The action handlers check the room id and a CallStateManager gate before changing
 * the singleton call state, opening or cancelling calls, or writing missed-call logs and group
 * rows on a background thread.
 */
package com.mi.suliao.signal;

import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.suliao.business.Receiver.PhoneStateReceiver;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.cache.GroupCache;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.database.CallLogDao;
import com.mi.suliao.business.database.GroupDao;
import com.mi.suliao.business.database.GroupMemberDao;
import com.mi.suliao.business.database.ThreadDao;
import com.mi.suliao.business.database.UserDao;
import com.mi.suliao.business.database.pojo.CallLog;
import com.mi.suliao.business.database.pojo.Group;
import com.mi.suliao.business.database.pojo.GroupMember;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.manager.UnreadManager;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.CallTimeLog;
import com.mi.suliao.business.utils.NotificationUtils;
import com.mi.suliao.business.utils.StatisticUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.utils.VoipLockUtils;
import com.mi.suliao.business.utils.VoipMediaUtils;
import com.mi.suliao.controller.CallActionController;
import com.mi.suliao.controller.CallState;
import com.mi.suliao.controller.CallStateManager;
import com.mi.suliao.controller.MakeCallController;
import com.mi.suliao.engine.EngineTypeUtils;
import com.mi.suliao.eventbus.VtalkEvent;
import com.mi.suliao.json.JsonObject;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.milinkclient.VoipMnsPacketDispatcher;
import com.mi.suliao.preference.SettingsPreferenceUtils;
import com.mi.suliao.proto.SignalProto;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the dispatcher's two-step contract, in which isAcceptPacket filters and
 * processPacketData handles. Every other member is static, so all instances share the same
 * deduplication map and the CallStateManager singleton.
 */
public class SignalHandler implements VoipMnsPacketDispatcher.PacketDataHandler {
    public static int sCallState = 0;
    /**
     * Used as a set of signal sequence strings, with each key mapped to itself. All four entry
     * points, single and group, pushes and responses, check and fill this one map. A push and a
     * response that carry the same sequence therefore count as one packet, and only the first of
     * them is handled.
     */
    private static ConcurrentHashMap<String, String> mHasProcessedPackets = new ConcurrentHashMap<String, String>(100);

    /**
     * Entry point for one-to-one pushes. After null and duplicate checks it takes the wake lock
     * for invites, sends any requested ack, and then hands the push to the handler for its action.
     */
    private static void onSignalPushEvent(final SignalProto.SignalPush signalPush) {
        if (signalPush == null) {
            VoipLog.w("onSignalPushEvent signalPush is null!");
            return;
        }
        String seq = signalPush.getSignalSeq();
        // A repeated sequence returns before the ack is sent. A retransmitted push therefore gets
        // no second PUSHACK and no second state change.
        if (mHasProcessedPackets.containsKey(seq)) {
            VoipLog.w("received a packet has been processed! data=" + signalPush.toString());
            return;
        } else {
            mHasProcessedPackets.put(seq, seq);
        }
        VoipLog.v("onSignalPushEvent signalPush=" + signalPush.toString());

        // The wake lock is taken before the ack and the dispatch, so it is already held while the
        // invite is processed. The group path takes no wake lock.
        if (SignalProto.SignalAction.INVITE == signalPush.getAction()) {
            VoipLockUtils.getInstance().holdWakeLock();
        }
        // The ack goes back to the push's sender as a VUID account, echoes the same sequence, and
        // names the acknowledged action in pushAckType. It is sent even if the handler below later
        // rejects the push.
        if (signalPush.getNeedAck()) {
            SignalProto.SignalRequest signalRequest = SignalSenderWorker.generateBaseBuilder(SignalProto.SignalAction.PUSHACK, signalPush.getRoomId())
                    .setToId(String.valueOf(signalPush.getFromVuid()))
                    .setToAccountType(SignalProto.AccountType.VUID)
                    .setSignalSeq(signalPush.getSignalSeq())
                    .setPushAckType(signalPush.getAction()).build();
            // The second argument is false here, while the group path passes true for its ack.
            SignalSenderWorker.getInstance().sendSignalRequest(signalRequest, false);
        }
        // Only six actions have handlers. Any other action, PUSHACK or KICK included, is logged
        // and ignored on this path.
        switch (signalPush.getAction()) {
            case INVITE:
                processInviteSignalPush(signalPush);
                break;

            case ACCEPT:
                processAcceptSignalPush(signalPush);
                break;

            case CANCEL:
                processCancelSignalPush(signalPush);
                break;

            case RING:
                processRingSignalPush(signalPush);
                break;

            case BUSY:
                processBusySignalPush(signalPush);
                break;

            case EVENT_NOTIFY:
                processEventNotifySignalPush(signalPush);
                break;

            default:
                VoipLog.w("onSignalPushEvent unknown signalAction=" + signalPush.getAction());
                break;
        }
    }

    /**
     * A busy reply moves the current call to BUSY only if the push belongs to the current room and
     * the state manager allows a busy push.
     */
    private static void processBusySignalPush(final SignalProto.SignalPush signalPush) {
        if (isRoomIdLegal(signalPush.getRoomId())) {
            // The timing mark is recorded for any positive room id, before the room and state
            // checks, so stale busy pushes still leave a mark.
            CallTimeLog.getInstance().recordTime("signal_ring_or_busy");
            if (isTheSameRoomAsNow(signalPush.getRoomId())) {
                if (CallStateManager.getsInstance().canReceiveBusyPush()) {
                    StatisticUtils.addToMiLinkMonitor("signal_establish", 0);
                    CallStateManager.getsInstance().setCallState(CallState.BUSY);
                } else {
                    VoipLog.w("processBusySignalPush current state can't receive busy push!");
                }
            } else {
                VoipLog.w("processBusySignalPush receive roomId not equals current roomId!");
            }
        } else {
            VoipLog.w("processBusySignalPush but roomId is Empty!");
        }
    }

    /**
     * Shows a tip for the sender's pass-through data when the push is for the current room and
     * either the single or the group event-notify gate is open.
     */
    private static void processEventNotifySignalPush(final SignalProto.SignalPush signalPush) {
        if (isRoomIdLegal(signalPush.getRoomId())) {
            if (isTheSameRoomAsNow(signalPush.getRoomId())) {
                if (CallStateManager.getsInstance().canReceiveEventNotifyPush() || CallStateManager.getsInstance().canReceiveGroupEventNotifyPush()) {
                    // Mode 2 maps to true and every other mode to false. The ACCEPT handler treats
                    // modes 1 and 2 the same way.
                    if (signalPush.getMode() == 2) {
                        CallActionController.onActionShowTip(true, signalPush.getFromVuid(), signalPush.getClientPassThrough());
                    } else {
                        CallActionController.onActionShowTip(false, signalPush.getFromVuid(), signalPush.getClientPassThrough());
                    }
                } else {
                    VoipLog.w("processEventNotifySignalPush current state can't receive event notify push!");
                }
            } else {
                VoipLog.w("processEventNotifySignalPush receive roomId not equals current roomId!");
            }
        } else {
            VoipLog.w("processEventNotifySignalPush but roomId is Empty!");
        }
    }

    /**
     * Handles the callee's ringing notice: it records timing, moves the state to INVITING_RING and
     * starts the waiting tone.
     */
    private static void processRingSignalPush(final SignalProto.SignalPush signalPush) {
        if (isRoomIdLegal(signalPush.getRoomId())) {
            CallTimeLog.getInstance().recordTime("signal_ring_or_busy");
            // A wrong room and a closed ring gate share one branch, so both cases write the same
            // room-mismatch warning.
            if (isTheSameRoomAsNow(signalPush.getRoomId()) && CallStateManager.getsInstance().canReceiveRingPush()) {
                StatisticUtils.addToMiLinkMonitor("signal_establish", 0);
                // Invite time is set when an invite response succeeds. For example, an invite at
                // 1000 ms and a ring at 1800 ms add 800 to ring_active_delay. A value of 0 means
                // no invite time was stored, and then no delay is recorded.
                long time = CallStateManager.getsInstance().getInviteTime();
                if (time != 0L) {
                    StatisticUtils.getInstance().addTime("ring_active_delay", "delay_factor", System.currentTimeMillis() - time);
                }
                // The state is changed before the tone starts. The tone and its flag are set only
                // when an engine adapter exists.
                CallStateManager.getsInstance().setCallState(CallState.INVITING_RING);
                if (CallStateManager.getsInstance().getEnginAdapter() != null) {
                    CallStateManager.getsInstance().setNeedPlayWaitingTone(true);
                    CallStateManager.getsInstance().getEnginAdapter().playWaitingTone();
                }
            } else {
                VoipLog.w("processRingSignalPush receive roomId not equals current roomId!");
            }
        } else {
            VoipLog.w("processRingSignalPush but roomId is Empty!");
        }
    }


    /**
     * Removes the cancelling sender from the current call. No call-state gate is checked, so any
     * cancel for the current room removes that user.
     */
    private static void processCancelSignalPush(final SignalProto.SignalPush signalPush) {
        if (isRoomIdLegal(signalPush.getRoomId())) {
            if (isTheSameRoomAsNow(signalPush.getRoomId())) {
                // getUserByVoipIdAndNew is looked up from both the VUID and the account id carried
                // in the push, the same pair used by the other handlers.
                User member = UserCache.getInstance().getUserByVoipIdAndNew(signalPush.getFromVuid(), signalPush.getFromId());
                CallStateManager.getsInstance().removeUser(member);
            } else {
                VoipLog.w("processCancelSignalPush receive roomId not equals current roomId!");
            }
        } else {
            VoipLog.w("processCancelSignalPush but roomId is Empty!");
        }
    }

    /**
     * Handles the callee's acceptance on the caller's side. It reports the media mode, then joins
     * the callee and enters SPEAKING, or only joins the callee if a call is already in SPEAKING.
     */
    private static void processAcceptSignalPush(final SignalProto.SignalPush signalPush) {
        if (isRoomIdLegal(signalPush.getRoomId())) {
            boolean isVideo = (signalPush.getMode() == 2);
            // The timing key depends on mode 2 and is recorded before the room check.
            CallTimeLog.getInstance().recordTime(isVideo ? "signal_caller_receive_accept_video" : "signal_caller_receive_accept");
            if (isTheSameRoomAsNow(signalPush.getRoomId())) {
                // Mode 1 reports false, mode 2 reports true, and any other mode is only logged.
                // The join logic below runs whatever the mode is.
                if (signalPush.getMode() == 1) {
                    CallActionController.onActionAcceptInfo(false, signalPush.getFromVuid());
                } else if (signalPush.getMode() == 2) {
                    CallActionController.onActionAcceptInfo(true, signalPush.getFromVuid());
                } else {
                    VoipLog.w("processAcceptSignalPush mode is unknown!");
                }

                // The first accept while inviting moves the call to SPEAKING. A later accept
                // arriving during SPEAKING only adds its member, and in any other state the accept
                // is dropped.
                if (CallStateManager.getsInstance().canReceiveAcceptPush()) {
                    String ext = signalPush.getClientPassThrough();
                    if (!TextUtils.isEmpty(ext)) {
                        // The pass-through text is parsed as JSON only when it is non-empty. Only
                        // the exact string "2G" in remote_network sets the flag, and the flag is
                        // never cleared here.
                        String remoteNetType = JsonObject.parseObject(ext).getString("remote_network");
                        if ("2G".equals(remoteNetType)) {
                            CallStateManager.getsInstance().setIsRemote2g(true);
                        }
                    }
                    User member = UserCache.getInstance().getUserByVoipIdAndNew(signalPush.getFromVuid(), signalPush.getFromId());
                    // The member joins before the state changes to SPEAKING, so anything reacting
                    // to SPEAKING already sees this member in the call.
                    CallStateManager.getsInstance().joinUser(member);
                    CallStateManager.getsInstance().setCallState(CallState.SPEAKING);
                } else {
                    if (CallStateManager.getsInstance().getCallState() == CallState.SPEAKING) {
                        User member = UserCache.getInstance().getUserByVoipIdAndNew(signalPush.getFromVuid(), signalPush.getFromId());
                        CallStateManager.getsInstance().joinUser(member);
                    } else {
                        VoipLog.w("processAcceptSignalPush cann't ReceiveAcceptPush! callState=" + CallStateManager.getsInstance().getCallState());
                    }
                }
            } else {
                VoipLog.w("processAcceptSignalPush receive roomId not equals current roomId!");
            }
        } else {
            VoipLog.w("processAcceptSignalPush but roomId is Empty!");
        }
    }

    /**
     * Prepares the incoming-call screen. It posts a sticky call event and then opens the call
     * activity for the user, and returns whether the activity was opened. A null user returns
     * false without trying to open it.
     */
    public static boolean handleVoipInCall(long uuid, boolean isOut, boolean isVideo, User user) {
        boolean bret = false;
        // The sticky event carries the caller id, the direction and the video flag, with isGroup
        // fixed to false.
        CallActionController.CallActionEvent event = new CallActionController.CallActionEvent(96);
        event.uuid = uuid;
        event.isOut = isOut;
        event.isVideo = isVideo;
        event.isGroup = false;
        // The event is posted as sticky before the activity opens, so a subscriber that registers
        // after this call still receives it.
        EventBus.getDefault().postSticky(event);

        if (user != null) {
            VoipMediaUtils.getInstance().initMedia(GlobalData.app());
            bret = MakeCallController.openCallActivity(user, isOut);
        }
        // When the activity did not open, or the user was null, the sticky event is removed so no
        // later subscriber gets a call that never started.
        if (!bret) {
            EventBus.getDefault().removeStickyEvent(event);
        }
        return bret;
    }

    /**
     * Zero and negative room ids both count as empty. The message "roomId is Empty" in the logs
     * refers to this test.
     */
    private static boolean isRoomIdLegal(long roomId) {
        return roomId > 0;
    }

    /**
     * Compares against the room id currently held by CallStateManager. That value is 0 or stale
     * when no call is running.
     */
    private static boolean isTheSameRoomAsNow(long roomId) {
        return roomId == CallStateManager.getsInstance().getRoomId();
    }

    /**
     * Decides whether an incoming one-to-one invite opens the call screen, is ignored, or is
     * turned away. A refused invite gets a missed-call record and possibly a BUSY reply.
     */
    private static void processInviteSignalPush(final SignalProto.SignalPush signalPush) {
        VoipLog.v("processInviteSignalPush ,callState=" + CallStateManager.getsInstance().getCallState());
        if (isRoomIdLegal(signalPush.getRoomId())) {
            // The sender is looked up only in the cache, not created, and only for the stranger
            // filter. A caller who is not cached is treated as a stranger.
            User u = UserCache.getInstance().getUserByVoipIdOnlyInCache(signalPush.getFromVuid());
            // The invite goes on when three things hold. First, the state accepts invites or the
            // invite repeats the current legal room. Second, the phone is not in a regular call.
            // Third, the stranger-call setting is off or the sender is cached with a type other
            // than 0.
            if ((CallStateManager.getsInstance().canReceiveInvitePush()
                    || (isRoomIdLegal(CallStateManager.getsInstance().getRoomId()) && isTheSameRoomAsNow(signalPush.getRoomId())))
                    && !PhoneStateReceiver.isPhoneInUse()
                    && !(SettingsPreferenceUtils.getStateStrangerCall() && (u == null || u.getType() == 0))) {
                // If the invite passed only because it repeats the current room, it is logged and
                // dropped. It gets no busy reply and no missed-call entry.
                if (CallStateManager.getsInstance().canReceiveInvitePush()) {
                    CallTimeLog.getInstance().recordInitPassive(String.valueOf(signalPush.getRoomId()));
                    CallTimeLog.getInstance().recordTime("signal_callee_receive_invite_push");
                    // Sender, media account, room id and video mode are stored before the user
                    // lookup, so they are set even if the lookup returns null and the screen never
                    // opens.
                    CallStateManager.getsInstance().setSenderVuid(signalPush.getFromVuid());
                    CallStateManager.getsInstance().setMediaAcc(signalPush.getMediaAcc());
                    CallStateManager.getsInstance().setRoomId(signalPush.getRoomId());
                    boolean isVideo = signalPush.getMode() == 2;
                    CallStateManager.getsInstance().setIsVideoMode(isVideo);
                    User member = UserCache.getInstance().getUserByVoipIdAndNew(signalPush.getFromVuid(), signalPush.getFromId());
                    if (member != null) {
                        // Invite time is set on the callee's side too, so a later ring-delay
                        // measurement uses the moment this invite was accepted.
                        CallStateManager.getsInstance().setInviteTime(System.currentTimeMillis());
                        CallStateManager.getsInstance().joinUser(member);
                        // Only an exact MIBEVO engine string selects MIBEVO. Any other value, empty
                        // included, selects AGORA.
                        EngineTypeUtils.getInstance().setEngineType(EngineTypeUtils.EngineType.MIBEVO.getEngineType().equals(signalPush.getEngine()) ? EngineTypeUtils.EngineType.MIBEVO : EngineTypeUtils.EngineType.AGORA, 1);
                        //打开呼叫界面
                        handleVoipInCall(signalPush.getFromVuid(), false, isVideo, member);
                    } else {
                        VoipLog.w("processInviteSignalPush but user is null!");
                    }
                } else {
                    VoipLog.w("unProcessedInviteSignalPush signalPush=" + signalPush.toString());
                }
            } else {
                // Refused invites are written to the call log and the notification on a pool
                // thread, so the signal worker is not blocked by the database. The BUSY reply
                // below is sent right away.
                ThreadPool.runOnPool(new Runnable() {
                    @Override
                    public void run() {
                        User user = UserCache.getInstance().getUserByVoipIdAndNew(signalPush.getFromVuid(), signalPush.getFromId());
                        //插入currentCallLog
                        CallLog mCallLog = new CallLog();
                        // This entry records a one-to-one call, with buddy type 0 and call type 0,
                        // from the sender and for the sender, and with answered state 1.
                        mCallLog.setSender(user.getVoipID());
                        mCallLog.setBuddyType(0);
                        mCallLog.setCallType(0);
                        mCallLog.setVoipId(user.getVoipID());
                        // Mode 2 is stored as channel 0 and every other mode as channel 1. The
                        // group missed-call log uses the same mapping.
                        if (signalPush.getMode() == 2) {
                            mCallLog.setChannel(0);
                        } else {
                            mCallLog.setChannel(1);
                        }
                        mCallLog.setAnsweredState(1);
                        CallLogDao.getInstance().insert(mCallLog.toContentValues());


                        // The unread badge is set to the stored missed count for this contact,
                        // with target kind 0, and the notification text formats that same count.
                        int missedNum = ThreadDao.getInstance().getMissedCountByTarget(user.getVoipID(), 0);
                        UnreadManager.getInstance().setUnreadNum(user.getVoipID(), missedNum, false);
                        //未接来电 通知
                        NotificationUtils.showMissCallNotification(VTalkApplication.getInstance(),
                                user.getDisplayName(), String.format(GlobalData.app().getString(2131427714), missedNum),
                                user.getVoipID(), 0);
                    }
                });

                // 不是陌生人电话，则回busy信令
                if (!SettingsPreferenceUtils.getStateStrangerCall() || (u != null && u.getType() != 0)) {
                    // This is the exact negation of the stranger clause in the gate above, so a
                    // caller blocked as a stranger never gets BUSY. Any other refusal, such as a
                    // phone call in progress, does get one.
                    SignalProto.SignalRequest signalRequest = SignalSenderWorker.generateNewSeqBuilder(SignalProto.SignalAction.BUSY,
                            String.valueOf(signalPush.getFromVuid()), SignalProto.AccountType.VUID, signalPush.getRoomId()).build();
                    SignalSenderWorker.getInstance().sendSignalRequest(signalRequest, false);
                }
            }
        } else {
            VoipLog.w("processInviteSignalPush but roomId is Empty!");
        }
    }

    /**
     * Turns protocol users into cached User objects in the same order, setting each one's online
     * status from its connStatus. An empty list gives an empty result.
     */
    private static List<User> parseUserToUserInfo(List<SignalProto.User> userList) {
        List<User> userInfoList = new ArrayList<User>();
        for (SignalProto.User user : userList) {
            User ui = UserCache.getInstance().getUserByVoipIdAndNew(user.getVuid(), user.getAccountId());
            ui.setOnlineStatus(user.getConnStatus());
            userInfoList.add(ui);
        }
        return userInfoList;
    }

    /**
     * Stores a group and its members in the background. A group not in GroupCache is created with
     * a default name, and only members that have no row in GroupMemberDao are inserted. Does
     * nothing for a gid of 0 or less.
     */
    private static void updateGroupAndMembers(final long gid, final List<User> memberList) {
        VoipLog.v("updateRoomMembersByPush gid =" + gid);
        if (gid > 0) {
            // Runs on a worker and returns at once. The list passed in is read later on that
            // thread, so callers should not change it after the call.
            ThreadPool.runOnWorker(new Runnable() {
                @Override
                public void run() {
                    List<Long> groupMemberVuidList = new ArrayList<Long>();
                    List<GroupMember> groupMembers = new ArrayList<GroupMember>();
                    Group group = GroupCache.getInstance().getGroupByVoipId(gid);
                    int count = 0;
                    for (User user : memberList) {
                        // The member id list is built only when the group is new. It includes the
                        // local user, since this loop skips no one.
                        if (group == null) {
                            groupMemberVuidList.add(user.getVoipID());
                        }
                        // An existing member row is left as it is. A new row copies only the
                        // avatar, name and phone fields that are non-empty.
                        GroupMember gm = GroupMemberDao.getInstance().getGroupMember(gid, user.getVoipID());
                        if (gm == null) {
                            gm = new GroupMember();
                            gm.setGroupId(gid);
                            gm.setVoipID(user.getVoipID());
                            if (!TextUtils.isEmpty(user.getAvatarUrl())) {
                                gm.setAvatarUrl(user.getAvatarUrl());
                            }
                            if (!TextUtils.isEmpty(user.getName())) {
                                gm.setName(user.getName());
                            }
                            if (!TextUtils.isEmpty(user.getPhoneNumber())) {
                                gm.setPhoneNumberAndPhoneNumberSha1(user.getPhoneNumber());
                            }
                            groupMembers.add(gm);
                            count++;
                        }
                    }
                    // For a new group with several members, the default name joins the display
                    // names of up to three members other than the local user, separated by commas.
                    if (group == null) {
                        String defaultName = "";
                        if (memberList.size() > 1) {
                            // count is reused here as a naming counter. The number of new member
                            // rows it held is discarded.
                            count = 0;
                            for (User member : memberList) {
                                if (member.getVoipID() == VTAccountManager.getInstance().getVoipIdAsLong()) {
                                    continue;
                                }
                                String displayName = member.getDisplayName();
                                if (!TextUtils.isEmpty(displayName)) {
                                    defaultName += displayName;
                                    defaultName += ",";
                                }
                                count++;
                                // Members with empty display names still count toward the three.
                                // For example, take self, Ann, an unnamed member, Cy and Dee. Self
                                // is skipped, Ann gives "Ann,", the unnamed member adds nothing,
                                // and Cy makes three, giving "Ann,Cy," and then "Ann,Cy" once the
                                // trailing comma is removed.
                                if (count == 3) {
                                    break;
                                }
                            }

                            if (defaultName.length() > 0) {
                                defaultName = defaultName.substring(0, defaultName.length() - 1);
                            }
                        } else {
                            // A list of one member gets a fixed string resource as its name
                            // instead of a list of names.
                            defaultName = GlobalData.app().getString(2131427615);
                        }

                        group = new Group();
                        group.setVoipID(gid);
                        group.setBuddyType(1);
                        group.setGroupMemberVuidList(groupMemberVuidList);
                        group.setDefaultGroupName(defaultName);
                        // The new group is inserted with buddy type 1 before the member rows, so
                        // the members are written after their group.
                        GroupDao.getInstance().insert(group);
                    }
                    List<Object> retList = new ArrayList<>();
                    GroupMemberDao.getInstance().bulkInsert(groupMembers, retList);
                }
            });
        }
    }

    /**
     * Refreshes room members from a push when its timestamp passes CallStateManager's check.
     * Returns true only if the push carried a non-empty member list.
     */
    private static boolean updateRoomMembersByPush(final SignalProto.SignalPush signalPush, boolean updateCurRoomMembers) {
        boolean bret = false;
        // A push whose timestamp fails isPushTimeLegal changes nothing. The log shows the push
        // time next to the state manager's last push time.
        if (CallStateManager.getsInstance().isPushTimeLegal(signalPush.getTimestamp())) {
            List<SignalProto.User> memberList = signalPush.getMembersList();
            if (memberList != null && memberList.size() > 0) {
                List<User> userList = parseUserToUserInfo(memberList);

                // The caller decides whether the live call roster is replaced. The missed-call
                // logger passes false, so it only stores the group.
                if (updateCurRoomMembers) {
                    CallStateManager.getsInstance().updateRoomMembers(userList, signalPush.getFromVuid());
                }

                // Group and member rows are stored only for INVITE and ACCEPT pushes. Cancel and
                // other pushes refresh only the live roster.
                if (signalPush.getAction() == SignalProto.SignalAction.INVITE || signalPush.getAction() == SignalProto.SignalAction.ACCEPT) {
                    updateGroupAndMembers(signalPush.getRoomId(), userList);
                }
                bret = true;
            } else {
                VoipLog.v("updateRoomMembersByPush memberList is Empty!");
            }
        } else {
            VoipLog.v("updateRoomMembersByPush timeStamp is illegal! signalPush.timeStamp=" + signalPush.getTimestamp() + ",lastPushTimeStamp=" + CallStateManager.getsInstance().getLastPushTime());
        }
        return bret;
    }

    /**
     * Handles replies to one-to-one requests the app sent: invite results that set up the outgoing
     * call, accept results that clear the accept timeout, and heartbeat replies.
     */
    private static void onSignalResponse(final SignalProto.SignalResponse response) {
        if (response == null) return;
        String seq = response.getSignalSeq();
        if (mHasProcessedPackets.containsKey(seq)) {
            VoipLog.w("received a packet has been processed! data=" + response.toString());
            return;
        } else {
            mHasProcessedPackets.put(seq, seq);
        }
        VoipLog.v("onSignalResponse response=" + response.toString());
        switch (response.getAction()) {
            case INVITE:
                CallTimeLog.getInstance().recordStringValue("roomId", String.valueOf(response.getRoomId()));
                CallTimeLog.getInstance().recordTime("signal_caller_invite_response");
                // canReceiveInviteResponse is given the response's sequence, so the manager can
                // tie the reply to the invite it is waiting for.
                if (CallStateManager.getsInstance().canReceiveInviteResponse(response.getSignalSeq())) {
                    // Error 1164 passes even with an empty room id. In that case the success path
                    // below stores whatever room id the response carries, 0 included.
                    if (isRoomIdLegal(response.getRoomId()) || response.getErrorCode() == 1164) {
                        if (response.getToVuid() > 0) {
                            // A success needs a positive target VUID and an error code of 0 or
                            // 1164. For example, code 1164 with room 0 and target 42 reaches
                            // INVITING with room id 0.
                            if (response.getErrorCode() == 0 || response.getErrorCode() == 1164) {
                                StatisticUtils.addToMiLinkMonitor("signal_init", 0);
                                CallStateManager.getsInstance().setInviteTime(System.currentTimeMillis());
                                // The target is created or fetched by VUID alone. The account id
                                // argument is null.
                                User member = UserCache.getInstance().getUserByVoipIdAndNew(response.getToVuid(), null);
                                // A non-empty engine hint is saved on the target user with the
                                // current time and written to the database before the user joins.
                                if (!TextUtils.isEmpty(response.getEngineSS())) {
                                    member.setRecommendEngine(response.getEngineSS(), System.currentTimeMillis());
                                    UserDao.getInstance().updateUserExtraData(member);
                                }
                                CallStateManager.getsInstance().joinUser(member);
                                CallStateManager.getsInstance().setMediaAcc(response.getMediaAcc());
                                CallStateManager.getsInstance().setRoomId(response.getRoomId());
                                // Media account and room id are stored before the INVITING state,
                                // so the state change already sees the new room.
                                CallStateManager.getsInstance().setCallState(CallState.INVITING);
                                // The success path leaves the switch here, so it skips the
                                // signal_init record below, which would add the response's error
                                // code.
                                break;
                            } else {
                                CallStateManager.getsInstance().setErrCode(response.getErrorCode());
                            }
                        } else {
                            CallStateManager.getsInstance().setErrCode(response.getErrorCode());
                            VoipLog.w("onSignalResponse but response.getToVuid()=0");
                        }

                    } else {
                        CallStateManager.getsInstance().setErrCode(response.getErrorCode());
                        VoipLog.w("onSignalResponse but roomId is Empty!");
                    }

                } else {
                    VoipLog.w("onSignalResponse but now can't receiveInviteResponse, callState=" + CallStateManager.getsInstance().getCallState());
                }
                // Every invite response that does not succeed, including one refused by the state
                // gate, records its error code under signal_init.
                StatisticUtils.addToMiLinkMonitor("signal_init", response.getErrorCode());
            break;

            case ACCEPT:
                CallTimeLog.getInstance().recordTime("signal_callee_receive_accept_response");
                int errorCode = response.getErrorCode();
                if (errorCode != 0) {
                    // The accept timeout check is removed on both the error and the success paths,
                    // so a reply of either kind stops the timeout.
                    SignalSenderWorker.getInstance().removeAcceptTimeOutCheck();
                    StatisticUtils.addToMiLinkMonitor("signal_p2p_accept", errorCode);
                    VoipLog.w("accept error :" + errorCode);
                    // Only a nonzero code is stored as the call's error code. A successful accept
                    // changes no call state here.
                    CallStateManager.getsInstance().setErrCode(response.getErrorCode());
                    break;
                }
                SignalSenderWorker.getInstance().removeAcceptTimeOutCheck();
                StatisticUtils.addToMiLinkMonitor("signal_p2p_accept", 0);
                break;
            case MEMBERISALIVE:
                onHeartBeatResponse(response);
                break;

            default:
                break;
        }
    }

    /**
     * Handles a one-to-one heartbeat reply for the current room. An error code ends the call when
     * the state manager allows it.
     */
    private static void onHeartBeatResponse(final SignalProto.SignalResponse response) {
        if (response == null) {
            return;
        }
        if (response.getRoomId() > 0) {
            if (isTheSameRoomAsNow(response.getRoomId())) {
                if (CallStateManager.getsInstance().canReceiveHeartBeatResponse()) {
                    // The timeout check is removed before the error code is examined, so even a
                    // failed reply counts as an answer to the heartbeat.
                    SignalSenderWorker.getInstance().removeHeartBeatTimeOutCheck();
                    if (response.getErrorCode() != 0) {
                        // A nonzero error cancels the call only when canHandleHeartBeat allows it.
                        // Otherwise the failure is dropped without a toast or analytics event.
                        if(CallStateManager.getsInstance().canHandleHeartBeat()){
                            ToastUtils.showToast(GlobalData.app(), 2131428163);
                            VoipLog.v("cancel for the other miss heartbeat，error code :" + response.getErrorCode());
                            MobclickAgent.onEvent(GlobalData.app(), "call_cancel_for_signal_error");
                            MakeCallController.cancelCall();
                        }
                    }
                } else {
                    VoipLog.w("processHeartBeatResponse can't ReceiveHeartBeatResponse! callState=" + CallStateManager.getsInstance().getCallState());
                }
            } else {
                VoipLog.w("processHeartBeatResponse receive roomId not equals current roomId!");
            }
        } else {
            VoipLog.w("processHeartBeatResponse but roomId is Empty!");
        }
    }

    /**
     * Since "on.signal.group" commands also start with "on.signal", this accepts every non-empty
     * command with the "on.signal" prefix and rejects null packets.
     */
    @Override
    public boolean isAcceptPacket(PacketData data) {
        return data != null && !TextUtils.isEmpty(data.getCommand())
                && (data.getCommand().startsWith("on.signal.group") || data.getCommand().startsWith("on.signal"));
    }

    /**
     * Handles the packet later, inside a Runnable given to SignalSenderWorker.post, so this method
     * returns before parsing. It returns true for any packet, including a null one.
     */
    @Override
    public boolean processPacketData(final PacketData data) {
        if (data != null) {
            SignalSenderWorker.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    VoipLog.v("processPacketData command=" + data.getCommand());
                    String command = data.getCommand();
                    if (!TextUtils.isEmpty(command)) {
                        // The order of these checks matters. Sync is matched first, then group
                        // commands, and the plain "on.signal" prefix last, because it also matches
                        // every group command and would send group packets to the one-to-one
                        // handlers.
                        if (command.equals("on.signal.sync")) {
                            try {
                                SignalProto.SyncResponse response = SignalProto.SyncResponse.parseFrom(data.getData());
                                VoipLog.v("onSignalResponse response=" + response.toString());
                                if (response.getErrorCode() == 0) {
                                    // Only a successful sync updates the engine ratio. A failed
                                    // sync is logged and the current ratio is kept.
                                    EngineTypeUtils.getInstance().setEngineRatio(response.getEngineRatio());
                                } else {
                                    VoipLog.e("sync error, the error code is " + response.getErrorCode());
                                }
                            } catch (InvalidProtocolBufferException e) {
                                // A packet that will not parse only prints a stack trace. It gets
                                // no ack and is not added to the dedupe map.
                                e.printStackTrace();
                            }

                        } else if (command.startsWith("on.signal.group") || command.equals("on.signal.gmemberisalive")) {
                            // The packet's push flag picks the message type. Pushes parse as
                            // SignalPush and anything else parses as SignalResponse.
                            if (data.isPushPacket()) {
                                try {
                                    SignalProto.SignalPush push = SignalProto.SignalPush.parseFrom(data.getData());
                                    onGroupSignalPushEvent(push);
                                } catch (InvalidProtocolBufferException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    SignalProto.SignalResponse response = SignalProto.SignalResponse.parseFrom(data.getData());
                                    onGroupSignalResponse(response, command);
                                } catch (InvalidProtocolBufferException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (command.startsWith("on.signal") || command.equals("on.signal.memberisalive")) {
                            if (data.isPushPacket()) {
                                try {
                                    SignalProto.SignalPush push = SignalProto.SignalPush.parseFrom(data.getData());
                                    onSignalPushEvent(push);
                                } catch (InvalidProtocolBufferException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    SignalProto.SignalResponse response = SignalProto.SignalResponse.parseFrom(data.getData());
                                    onSignalResponse(response);
                                } catch (InvalidProtocolBufferException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
        }
        // Always returns true, before the Runnable has run, whatever the outcome of the parse.
        return true;
    }

    /* 群消息处理 */
    private static void onGroupSignalPushEvent(final SignalProto.SignalPush signalPush) {
        // Entry point for group pushes. It has the same null, duplicate and ack steps as the
        // one-to-one path but takes no wake lock. Its log messages reuse the one-to-one wording.
        if (signalPush == null) {
            VoipLog.w("onSignalPushEvent signalPush is null!");
            return;
        }
        String seq = signalPush.getSignalSeq();
        if (mHasProcessedPackets.containsKey(seq)) {
            VoipLog.w("received a packet has been processed! data=" + signalPush.toString());
            return;
        } else {
            mHasProcessedPackets.put(seq, seq);
        }
        VoipLog.v("onSignalPushEvent signalPush=" + signalPush.toString());

        if (signalPush.getNeedAck()) {
            SignalProto.SignalRequest signalRequest = SignalSenderWorker.generateBaseBuilder(SignalProto.SignalAction.PUSHACK, signalPush.getRoomId())
                    .setToId(String.valueOf(signalPush.getFromVuid()))
                    .setToAccountType(SignalProto.AccountType.VUID)
                    .setSignalSeq(signalPush.getSignalSeq())
                    .setPushAckType(signalPush.getAction()).build();
            // The group ack passes true as the second argument, where the one-to-one ack passes
            // false.
            SignalSenderWorker.getInstance().sendSignalRequest(signalRequest, true);
        }
        // Group pushes have their own set of actions. RING and EVENT_NOTIFY reach the default
        // branch and are logged as unknown.
        switch (signalPush.getAction()) {
            case INVITE:
                processGroupInviteSignalPush(signalPush);
                break;

            case ACCEPT:
                processGroupAcceptSignalPush(signalPush);
                break;

            case CANCEL:
                processGroupCancelSignalPush(signalPush);
                break;

            case BUSY:
                // A group BUSY push is dropped without any action. The sequence was already
                // recorded and any ack was already sent.
                break;

            case KICK:
                processGroupKickSignalPush(signalPush);
                break;
            default:
                VoipLog.w("onSignalPushEvent unknown signalAction=" + signalPush.getAction());
                break;
        }
    }

    /**
     * Handles replies to group invites the app sent, branching on inviteType. Type 2 is gated on
     * its own; types 1, 3 and 4 go through only with error code 0.
     */
    private static void onGroupInviteResponse(final SignalProto.SignalResponse response) {
        if (response == null) {
            return;
        }
        int inviteType = response.getGroupInviteType();
        int errorCode = response.getErrorCode();
        List<Long> blackVuidList = response.getBlackVuidList();
        // A non-empty blacklist is reported first, for any room id. The intercept flag is true
        // only for invite type 1 with error 1164.
        if (blackVuidList != null && blackVuidList.size() > 0) {
            if (inviteType == 1 && errorCode == 1164) {
                CallActionController.onActionBlackListIntercept(true, blackVuidList);
            } else {
                CallActionController.onActionBlackListIntercept(false, blackVuidList);
            }
        }
        // Everything after the blacklist needs a positive room id. A reply with room id 0 or less
        // ends here.
        if (response.getRoomId() > 0) {
            // Error 1162 only shows a toast. It does not store an error code or change the call
            // state.
            if (errorCode == 1162) {
                ToastUtils.showToast(GlobalData.app(), GlobalData.app().getString(2131427620));
            } else {
                if (inviteType == 2) {
                    if (CallStateManager.getsInstance().canReceiveGroupInviteResponse()) {
                        // Type 2 accepts error 0 or 1101. An empty member list then does nothing,
                        // and no error code is stored.
                        if (errorCode == 0 || errorCode == 1101) {
                            List<SignalProto.User> memberList = response.getMembersList();
                            if (memberList != null && memberList.size() > 0) {
                                // For both codes the media account, room, session and roster are
                                // stored before any state change, and the group is written to the
                                // database.
                                CallStateManager.getsInstance().setMediaAcc(response.getMediaAcc());
                                CallStateManager.getsInstance().setRoomId(response.getRoomId());
                                CallStateManager.getsInstance().setSessionId(response.getSessionId());
                                List<User> userList = parseUserToUserInfo(memberList);
                                updateGroupAndMembers(response.getRoomId(), userList);
                                CallStateManager.getsInstance().updateRoomMembers(userList);
                                // Code 1101 marks a rejoin. The client then sends its own group
                                // ACCEPT for the room just stored, which names the engine it is
                                // currently using.
                                if (errorCode == 1101) { //重入群
                                    CallStateManager.getsInstance().setIsRejoin(true);
                                    // The request is built after setRoomId, so the ACCEPT goes to
                                    // the room from this response.
                                    SignalProto.SignalRequest signalRequest = SignalSenderWorker.generateGroupNewSeqBuilder(SignalProto.SignalAction.ACCEPT, null, CallStateManager.getsInstance().getRoomId())
                                            .setGroupInviteType(inviteType)
                                                    .setEngine(EngineTypeUtils.getInstance().getEngineType()).build();
                                    SignalSenderWorker.getInstance().sendSignalRequest(signalRequest, true);
                                    // When the server's engine differs from the local one, the
                                    // engine is switched with second argument 0 and the adapter is
                                    // destroyed, instead of the call state being moved forward.
                                    if (!EngineTypeUtils.getInstance().getEngineType().equals(response.getEngine())) {
                                        // Here any engine string other than AGORA selects MIBEVO,
                                        // the reverse of the default used for pushes.
                                        if (response.getEngine().equals(EngineTypeUtils.EngineType.AGORA.getEngineType())) {
                                            EngineTypeUtils.getInstance().setEngineType(EngineTypeUtils.EngineType.AGORA, 0);
                                        } else {
                                            EngineTypeUtils.getInstance().setEngineType(EngineTypeUtils.EngineType.MIBEVO, 0);
                                        }
                                        // destroy is passed true here. The single-to-group paths
                                        // pass false.
                                        CallStateManager.getsInstance().getEnginAdapter().destroy(true);
                                        CallActionController.onActionGroupChangeEngine();
                                    } else {
                                        // When the engines match, both transitions are issued in
                                        // order, so the state passes through GROUP_INVITING before
                                        // it reaches GROUP_SPEAKING.
                                        CallStateManager.getsInstance().setCallState(CallState.GROUP_INVITING);
                                        CallStateManager.getsInstance().setCallState(CallState.GROUP_SPEAKING);
                                    }
                                } else {
                                    // A first-time group invite waits in GROUP_INVITING. The
                                    // waiting tone plays only if an engine adapter exists.
                                    CallStateManager.getsInstance().setCallState(CallState.GROUP_INVITING);
                                    //正常点击邀请进入房间
                                    if(CallStateManager.getsInstance().getEnginAdapter() != null){
                                        CallStateManager.getsInstance().setNeedPlayWaitingTone(true);
                                        CallStateManager.getsInstance().getEnginAdapter().playWaitingTone();
                                    }
                                }
                            }
                        } else {
                            CallStateManager.getsInstance().setErrCode(response.getErrorCode());
                        }
                    } else {
                        VoipLog.w("onSignalResponse but now can't receiveInviteResponse, callState=" + CallStateManager.getsInstance().getCallState());
                    }
                } else if (response.getErrorCode() == 0) {
                    switch (inviteType) {
                        case 1:
                            if (CallStateManager.getsInstance().canReceiveGroupInviteResponse()) {
                                List<SignalProto.User> memberList = response.getMembersList();
                                if (memberList != null && memberList.size() > 0) {
                                    // Unlike type 2, type 1 leaves the media account as it was and
                                    // sets only the room and session.
                                    CallStateManager.getsInstance().setRoomId(response.getRoomId());
                                    CallStateManager.getsInstance().setSessionId(response.getSessionId());
                                    List<User> userList = parseUserToUserInfo(memberList);
                                    updateGroupAndMembers(response.getRoomId(), userList);
                                    CallStateManager.getsInstance().updateRoomMembers(userList);
                                    CallStateManager.getsInstance().setCallState(CallState.GROUP_INVITING);
                                    //正常点击邀请进入房间
                                    if(CallStateManager.getsInstance().getEnginAdapter() != null){
                                        CallStateManager.getsInstance().setNeedPlayWaitingTone(true);
                                        CallStateManager.getsInstance().getEnginAdapter().playWaitingTone();
                                    }
                                }
                            } else {
                                VoipLog.w("onSignalResponse but now can't receiveInviteResponse, callState=" + CallStateManager.getsInstance().getCallState());
                            }
                            break;
                        case 3:
                        {
                            if (CallStateManager.getsInstance().canReceiveGroupInviteResponse()) {
                                // Type 3 turns the current one-to-one call into a group call. It
                                // goes ahead only if the reply's single room id equals the room
                                // now in use.
                                if (response.getSingleRoomId() == CallStateManager.getsInstance().getRoomId()) {
                                    List<SignalProto.User> memberList = response.getMembersList();
                                    if (memberList != null && memberList.size() > 0) {
                                        // The call log is reset before the room id changes to the
                                        // group room, so the one-to-one record and the group
                                        // record stay apart.
                                        CallStateManager.getsInstance().resetCallLog();
                                        CallStateManager.getsInstance().setMediaAcc(response.getMediaAcc());
                                        CallStateManager.getsInstance().setRoomId(response.getRoomId());
                                        CallStateManager.getsInstance().setSessionId(response.getSessionId());
                                        List<User> userList = parseUserToUserInfo(memberList);
                                        updateGroupAndMembers(response.getRoomId(), userList);
                                        CallStateManager.getsInstance().updateRoomMembers(userList);
                                        CallStateManager.getsInstance().setCallState(CallState.GROUP_INVITING);
                                        // The one-to-one adapter is destroyed with false after the
                                        // state becomes GROUP_INVITING, and then the UI is told to
                                        // switch to group mode.
                                        CallStateManager.getsInstance().getEnginAdapter().destroy(false);
                                        CallActionController.onActionSingleToGroup();
                                    } else {
                                        VoipLog.v("updateRoomMembersByPush memberList is Empty!");
                                    }
                                } else {
                                    VoipLog.w("onGroupInviteResponse inviteType=" + inviteType + ",response.getSingleRoomId() != oldRoomId,response.getSingleRoomId() ="
                                            + response.getSingleRoomId() + ",CallStateManager.getsInstance().getRoomId()="
                                            + CallStateManager.getsInstance().getRoomId());
                                }

                            } else {
                                VoipLog.w("onGroupInviteResponse inviteType=" + inviteType + ",response.getSingleRoomId() != oldRoomId,response.getSingleRoomId() ="
                                        + response.getSingleRoomId() + ",CallStateManager.getsInstance().getRoomId()="
                                        + CallStateManager.getsInstance().getRoomId());
                            }
                        }
                        break;

                        case 4:
                        {
                            // Type 4 only refreshes media, session and roster for the current
                            // room. It does not change the call state.
                            if (isTheSameRoomAsNow(response.getRoomId())) {
                                List<SignalProto.User> memberList = response.getMembersList();
                                if (memberList != null && memberList.size() > 0) {
                                    CallStateManager.getsInstance().setMediaAcc(response.getMediaAcc());
                                    CallStateManager.getsInstance().setRoomId(response.getRoomId());
                                    CallStateManager.getsInstance().setSessionId(response.getSessionId());
                                    List<User> userList = parseUserToUserInfo(memberList);
                                    updateGroupAndMembers(response.getRoomId(), userList);
                                    CallStateManager.getsInstance().updateRoomMembers(userList);
                                }
                            }
                        }
                        break;

                        default:
                            VoipLog.w("onGroupInviteResponse unknown inviteType:" + inviteType);
                            break;
                    }
                } else {
                    // Failures of types 3 and 4 show a toast with the error code, because a call
                    // is already in progress. Type 1 failures store the error code instead.
                    if (inviteType == 3 || inviteType == 4) {
                        ToastUtils.showToast(GlobalData.app(), String.format(GlobalData.app().getString(2131428156), response.getErrorCode()));
                    } else {
                        CallStateManager.getsInstance().setErrCode(response.getErrorCode());
                        VoipLog.w("onSignalResponse but roomId is Empty!");
                    }
                }
            }
        }
    }

    /**
     * Handles a group heartbeat reply for the current room. It updates the roster from the member
     * list, or cancels the group call when that list fails isRoomValid.
     */
    private static void onGroupHeartBeatResponse(final SignalProto.SignalResponse response) {
        if (response == null) {
            return;
        }
        if (response.getRoomId() > 0) {
            if (isTheSameRoomAsNow(response.getRoomId())) {
                if (CallStateManager.getsInstance().canReceiveGroupHeartBeatResponse()) {
                    // The timeout check is removed before the members are examined, so a reply
                    // that ends the call still counts as answered.
                    SignalSenderWorker.getInstance().removeHeartBeatTimeOutCheck();
                    if (isRoomValid(response.getMembersList())) {
                        List<User> userList = parseUserToUserInfo(response.getMembersList());
                        CallStateManager.getsInstance().updateRoomMembers(userList);
                    } else {
                        VoipLog.v("cancel for the others miss heartbeat");
                        MobclickAgent.onEvent(GlobalData.app(), "call_cancel_for_signal_error");
                        MakeCallController.cancelGroupCall(false);
                    }
                } else {
                    VoipLog.w("processHeartBeatResponse can't ReceiveHeartBeatResponse! callState=" + CallStateManager.getsInstance().getCallState());
                }
            } else {
                VoipLog.w("processHeartBeatResponse receive roomId not equals current roomId!");
            }
        } else {
            VoipLog.w("processHeartBeatResponse but roomId is Empty!");
        }
    }

    /**
     * Handles group replies, with the same sequence deduplication as the one-to-one path. The
     * command argument is not used to choose a branch.
     */
    private static void onGroupSignalResponse(final SignalProto.SignalResponse response, String command) {
        if (response == null) return;
        String seq = response.getSignalSeq();
        if (mHasProcessedPackets.containsKey(seq)) {
            VoipLog.w("received a packet has been processed! data=" + response.toString());
            return;
        } else {
            mHasProcessedPackets.put(seq, seq);
        }
        VoipLog.v("onGroupSignalResponse response=" + response.toString());
        switch (response.getAction()) {
            case INVITE:
                onGroupInviteResponse(response);
                break;
            case ACCEPT:
                int errorCode = response.getErrorCode();
                // Any nonzero error on a group ACCEPT shows a toast and cancels the whole group
                // call.
                if (errorCode != 0) {
                    ToastUtils.showToast(GlobalData.app(), 2131427614);
                    VoipLog.v("cancel for accept error");
                    MobclickAgent.onEvent(GlobalData.app(), "call_cancel_for_signal_error");
                    MakeCallController.cancelGroupCall(false);
                }
                break;
            case GMEMBERISALIVE:
                onGroupHeartBeatResponse(response);
                break;
            default:
                break;
        }
    }

    /**
     * Records a group invite that was not answered. In the background it stores the group and its
     * members, writes a call-log entry, updates the unread count and shows a missed-call
     * notification.
     */
    private static void logMissGroupCall(final SignalProto.SignalPush signalPush){
        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                User user = UserCache.getInstance().getUserByVoipIdAndNew(signalPush.getFromVuid(), signalPush.getFromId());
                // The live roster is left alone (false). Only the group and member rows are
                // stored, and only when the push's timestamp passes the check.
                updateRoomMembersByPush(signalPush, false);

                CallLog mCallLog = new CallLog();
                mCallLog.setSender(user.getVoipID());
                // A group entry uses buddy type 1 and records the room id as its voipId, so the
                // group's log thread holds it rather than the sender's.
                mCallLog.setBuddyType(1);
                mCallLog.setCallType(0);
                mCallLog.setVoipId(signalPush.getRoomId());
                if (signalPush.getMode() == 2) {
                    mCallLog.setChannel(0);
                } else {
                    mCallLog.setChannel(1);
                }
                mCallLog.setAnsweredState(1);
                CallLogDao.getInstance().insert(mCallLog.toContentValues());

                // The missed count and unread badge are keyed by the room with target kind 1, and
                // the unread update is flagged as a group.
                int missedNum = ThreadDao.getInstance().getMissedCountByTarget(signalPush.getRoomId(), 1);
                UnreadManager.getInstance().setUnreadNum(signalPush.getRoomId(), missedNum, true);
                //未接来电 通知
                NotificationUtils.showMissCallNotification(VTalkApplication.getInstance()
                        , user.getDisplayName(), String.format(GlobalData.app().getString(2131427714), missedNum),
                        signalPush.getRoomId(),1);
            }
        });

    }
    /**
     * Handles group invite pushes by inviteType. It opens a group call, upgrades the current
     * one-to-one call, refreshes the roster, or records a missed call.
     */
    private static void processGroupInviteSignalPush(final SignalProto.SignalPush signalPush) {
        // A regular phone call in progress records every group invite as missed, whatever its
        // type.
        if (PhoneStateReceiver.isPhoneInUse()) {
            logMissGroupCall(signalPush);
        } else {
            int inviteType = signalPush.getGroupInviteType();
            switch (inviteType) {
                // Types 1 and 2 take the engine from the push, where only an exact MIBEVO string
                // selects MIBEVO. Both then open the group call, or record it as missed when the
                // state accepts no invites.
                case 1:
                case 2:
                    if (CallStateManager.getsInstance().canReceiveInvitePush()) {
                        CallTimeLog.getInstance().recordInitPassive(String.valueOf(signalPush.getRoomId()));
                        CallTimeLog.getInstance().recordTime("signal_callee_receive_invite_push");
                        EngineTypeUtils.getInstance().setEngineType(EngineTypeUtils.EngineType.MIBEVO.getEngineType().equals(signalPush.getEngine()) ? EngineTypeUtils.EngineType.MIBEVO : EngineTypeUtils.EngineType.AGORA, 1);
                        openGroupCall(signalPush);
                    } else {
                        logMissGroupCall(signalPush);
                    }
                break;
                case 3:
                    // Type 3 upgrades in place only during SPEAKING when the push's single room id
                    // equals the current room. A mismatch falls through to the warning below, with
                    // no missed-call entry.
                    if(CallStateManager.getsInstance().getCallState() == CallState.SPEAKING) {
                        if (signalPush.getSingleRoomId() == CallStateManager.getsInstance().getRoomId()) {
                            CallTimeLog.getInstance().recordInitPassive(String.valueOf(signalPush.getRoomId()));
                            CallTimeLog.getInstance().recordTime("signal_callee_receive_invite_push");
                            CallStateManager.getsInstance().resetCallLog();
                            CallStateManager.getsInstance().setMediaAcc(signalPush.getMediaAcc());
                            // The room id switches to the group room before the ACCEPT request is
                            // built, so the request's getRoomId names the group room.
                            CallStateManager.getsInstance().setRoomId(signalPush.getRoomId());
                            CallStateManager.getsInstance().setSessionId(signalPush.getSessionId());
                            CallStateManager.getsInstance().setSenderVuid(signalPush.getFromVuid());
                            UserCache.getInstance().getUserByVoipIdAndNew(signalPush.getFromVuid(), signalPush.getFromId());
                            updateRoomMembersByPush(signalPush, true);
                            // The ACCEPT is sent in video mode 2 and names the engine already in
                            // use. This upgrade path does not read the push's engine field.
                            SignalProto.SignalRequest signalRequest = SignalSenderWorker.generateGroupNewSeqBuilder(SignalProto.SignalAction.ACCEPT, null, CallStateManager.getsInstance().getRoomId())
                                    .setGroupInviteType(inviteType)
                                    .setMode(2)
                                    .setEngine(EngineTypeUtils.getInstance().getEngineType()).build();
                            SignalSenderWorker.getInstance().sendSignalRequest(signalRequest, true);
                            // The state passes through GROUP_RING into GROUP_SPEAKING, and only
                            // then is the one-to-one adapter destroyed and the UI switched.
                            CallStateManager.getsInstance().setCallState(CallState.GROUP_RING);
                            CallStateManager.getsInstance().setCallState(CallState.GROUP_SPEAKING);
                            CallStateManager.getsInstance().getEnginAdapter().destroy(false);
                            CallActionController.onActionSingleToGroup();
                            break;
                        }
                    }else{
                        if (CallStateManager.getsInstance().canReceiveInvitePush()) {
                            CallTimeLog.getInstance().recordInitPassive(String.valueOf(signalPush.getRoomId()));
                            CallTimeLog.getInstance().recordTime("signal_callee_receive_invite_push");
                            EngineTypeUtils.getInstance().setEngineType(EngineTypeUtils.EngineType.MIBEVO.getEngineType().equals(signalPush.getEngine()) ? EngineTypeUtils.EngineType.MIBEVO : EngineTypeUtils.EngineType.AGORA, 1);
                            openGroupCall(signalPush);
                            break;
                        } else {
                            // Outside SPEAKING, a type 3 push that cannot be taken is logged as
                            // missed and then also reaches the warning below.
                            logMissGroupCall(signalPush);
                        }
                    }
                    VoipLog.w("onGroupInviteResponse inviteType=" + inviteType + ",response.getSingleRoomId() != oldRoomId,response.getSingleRoomId() ="
                            + signalPush.getSingleRoomId() + ",CallStateManager.getsInstance().getRoomId()="
                            + CallStateManager.getsInstance().getRoomId());
                break;
                case 4:
                    // Type 4 opens a call if invites can be received. During a group talk in the
                    // same room it only refreshes the roster, and in every other case it is
                    // recorded as missed.
                    if(CallStateManager.getsInstance().canReceiveInvitePush()){
                        CallTimeLog.getInstance().recordInitPassive(String.valueOf(signalPush.getRoomId()));
                        CallTimeLog.getInstance().recordTime("signal_callee_receive_invite_push");
                        EngineTypeUtils.getInstance().setEngineType(EngineTypeUtils.EngineType.MIBEVO.getEngineType().equals(signalPush.getEngine()) ? EngineTypeUtils.EngineType.MIBEVO : EngineTypeUtils.EngineType.AGORA, 1);
                        openGroupCall(signalPush);
                    }else if (CallStateManager.getsInstance().isGroupTalk() && isTheSameRoomAsNow(signalPush.getRoomId())) {
                        updateRoomMembersByPush(signalPush, true);
                    } else {
                        logMissGroupCall(signalPush);
                    }
                break;
                default:
                break;
            }
        }
    }

    /**
     * Sets up an incoming group call and opens its panel. The sender is cached, the roster is
     * refreshed from the push, and the call is in GROUP_RING before the panel opens.
     */
    private static void openGroupCall(final SignalProto.SignalPush signalPush) {
        // The test is for exactly 0, not for a legal room id. When a room is already stored the
        // invite is only logged, with no missed-call entry.
        if (CallStateManager.getsInstance().getRoomId() == 0) {
            boolean isVideo = signalPush.getMode() == 2;
            CallStateManager.getsInstance().setIsVideoMode(isVideo);
            CallStateManager.getsInstance().setMediaAcc(signalPush.getMediaAcc());
            CallStateManager.getsInstance().setRoomId(signalPush.getRoomId());
            CallStateManager.getsInstance().setSessionId(signalPush.getSessionId());
            CallStateManager.getsInstance().setSenderVuid(signalPush.getFromVuid());
            // GROUP_RING is set before the roster update and the panel opening. A push whose
            // timestamp fails the check still opens the panel, but without its roster.
            CallStateManager.getsInstance().setCallState(CallState.GROUP_RING);
            UserCache.getInstance().getUserByVoipIdAndNew(signalPush.getFromVuid(), signalPush.getFromId());
            updateRoomMembersByPush(signalPush, true);
            CallActionController.openGroupCallPanel(signalPush.getFromVuid(), false, signalPush.getGroupInviteType(), null, isVideo);
        } else {
            VoipLog.v("processGroupInviteSignalPush now can not receive invitePush");
        }
    }

    /**
     * Handles a member leaving a group call. If the members left in the push no longer form a
     * valid room, the whole group call is cancelled; otherwise only the sender is removed and the
     * roster refreshed.
     */
    private static void processGroupCancelSignalPush(final SignalProto.SignalPush signalPush) {
        if (signalPush.getRoomId() > 0) {
            if (isTheSameRoomAsNow(signalPush.getRoomId())) {
                // For example, members [A with status 2, B with status 1] keep the call going,
                // while [A with status 1] alone or [A with status 1, B with status 3] end it.
                if (!isRoomValid(signalPush.getMembersList())) {
                    VoipLog.v("cancel for the others cancel call");
                    MobclickAgent.onEvent(GlobalData.app(), "call_cancel_for_signal_error");
                    MakeCallController.cancelGroupCall(false);
                } else {
                    User member = UserCache.getInstance().getUserByVoipIdAndNew(signalPush.getFromVuid(), signalPush.getFromId());
                    CallStateManager.getsInstance().removeUser(member);
                    updateRoomMembersByPush(signalPush, true);
                }
            } else {
                VoipLog.w("processCancelSignalPush receive roomId not equals current roomId!");
            }
        } else {
            VoipLog.w("processCancelSignalPush but roomId is Empty!");
        }

    }

    /**
     * A group acceptance takes effect only for the side that placed the call and only when the
     * state allows it. It moves the call to GROUP_SPEAKING and refreshes the roster from the push.
     */
    private static void processGroupAcceptSignalPush(final SignalProto.SignalPush signalPush) {
        if (signalPush.getRoomId() > 0) {
            CallTimeLog.getInstance().recordTime("signal_caller_receive_group_accept");
            if (isTheSameRoomAsNow(signalPush.getRoomId())) {
                if (CallStateManager.getsInstance().canReceiveGroupAcceptPush() && CallStateManager.getsInstance().getIsCallOut()) {
                    // The state changes before the roster refresh. The refresh can still be
                    // skipped if the push's timestamp fails the check.
                    CallStateManager.getsInstance().setCallState(CallState.GROUP_SPEAKING);
                    updateRoomMembersByPush(signalPush, true);
                } else {
                    VoipLog.w("processAcceptSignalPush can't ReceiveAcceptPush! callState=" + CallStateManager.getsInstance().getCallState());
                }
            } else {
                VoipLog.w("processAcceptSignalPush receive roomId not equals current roomId!");
            }
        } else {
            VoipLog.w("processAcceptSignalPush but roomId is Empty!");
        }
    }

    /**
     * A kick ends the local call only when it names the current room. The group-status event is
     * posted for any positive room id, so views of other groups are updated too.
     */
    private static void processGroupKickSignalPush(final SignalProto.SignalPush signalPush) {
        if (signalPush.getRoomId() > 0) {
            if (isTheSameRoomAsNow(signalPush.getRoomId())) {
                CallStateManager.getsInstance().setCallState(CallState.GROUP_LEAVE_POSITIVE);
            }
            // The event carries the push's timestamp as well as the room id, and is posted as a
            // regular, not sticky, event.
            EventBus.getDefault().post(new VtalkEvent.GroupStatusUpdateEvent(signalPush.getRoomId(),signalPush.getTimestamp()));
        } else {
            VoipLog.w("processCancelSignalPush but roomId is Empty!");
        }
    }

    /**
     * A room counts as valid only with at least two members, at least one of them reporting
     * connStatus 2. A null list, an empty list or a single member is never valid.
     */
    private static boolean isRoomValid(List<SignalProto.User> members) {
        if (members == null || members.size() <= 1) {
            return false;
        }
        for (SignalProto.User member : members) {
            if (member.getConnStatus() == 2) {
                return true;
            }
        }
        return false;
    }
}
