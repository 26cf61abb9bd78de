/*
 * Starts outgoing calls and sends the call-signalling requests for one-to-one and group calls. The
 * three UI entry points (callToUser, callToGroup, callToUsers) first check the phone line and
 * CallStateManager. If a call is already running, they confirm through a dialog, end that call,
 * and retry 2000 ms after the state turns idle. They then check the network and the mobile-call
 * setting before opening a call panel through CallActionController. The remaining methods build
 * SignalProto requests (invite, ring, accept, cancel, event notify) through SignalSenderWorker.
 * These read and update the shared CallStateManager singleton's room id, joined users and call
 * state.
 */
package com.mi.suliao.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.mi.suliao.business.MyCameraActivity;
import com.mi.suliao.business.Receiver.PhoneStateReceiver;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.database.pojo.Group;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.manager.MaskManager;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.CallTimeLog;
import com.mi.suliao.business.utils.DialogUtils;
import com.mi.suliao.business.utils.NetAvailableUtils;
import com.mi.suliao.business.utils.StaticticsWorkerHelper;
import com.mi.suliao.engine.EngineTypeUtils;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.preference.SettingsPreferenceUtils;
import com.mi.suliao.proto.SignalProto;
import com.mi.suliao.signal.SignalSenderWorker;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理主动拨打
 */

public class MakeCallController {
    /**
     * Has three outcomes. If the phone line is in use, it shows a dialog with no callback and
     * nothing else happens. If a single or group call is running, it shows a confirmation dialog
     * whose callback ends that call and schedules this one. Otherwise it goes straight on. The
     * null check and network checks happen later, in callToUserAfterStateCheck.
     */
    public static void callToUser(final User user, final boolean isVideo, final Activity act) {
        if (PhoneStateReceiver.isPhoneInUse()) {
            DialogUtils.showNormalDialog(act, 0, isVideo ? 2131427986 : 2131427985
                    , 2131427525, 0, null, null);
        } else if (CallStateManager.getsInstance().isSpeaking() || CallStateManager.getsInstance().isGroupSpeaking()) {
            DialogUtils.showNormalDialog(act, 0, isVideo ? 2131427407 : 2131427406
                    , 2131427523, 2131427522, new DialogUtils.IDialogCallback() {
                        @Override
                        public void process(DialogInterface dialog, int which) {
                            // The state is checked again inside the callback because it can change
                            // while the dialog is open. If the earlier call has ended meanwhile,
                            // the last branch calls through at once without cancelling anything.
                            if (CallStateManager.getsInstance().isSpeaking()) {
                                // The idle listener is set before cancelCall runs, so it is
                                // already in place whenever the state later turns idle.
                                CallStateManager.getsInstance().setOnIdleListener(new CallStateManager.OnIdleListener() {
                                    @Override
                                    public void onIdle() {
                                        // The retry waits 2000 ms on the global UI handler. It
                                        // then enters the after-state-check path, so the
                                        // phone-in-use and busy checks are not repeated.
                                        GlobalData.globalUIHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                callToUserAfterStateCheck(user, isVideo, act);
                                            }
                                        }, 2000);
                                    }
                                });
                                VoipLog.v("cancel for new call");
                                // Counts, as an analytics event, each running call that was ended
                                // to make room for a new one.
                                MobclickAgent.onEvent(GlobalData.app(), "call_cancel_for_other");
                                // cancelCall sends CANCEL to the joined users first and only then
                                // sets LEAVING_ACTIVE.
                                cancelCall();
                            } else if (CallStateManager.getsInstance().isGroupSpeaking()) {
                                CallStateManager.getsInstance().setOnIdleListener(new CallStateManager.OnIdleListener() {
                                    @Override
                                    public void onIdle() {
                                        GlobalData.globalUIHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                callToUserAfterStateCheck(user, isVideo, act);
                                            }
                                        }, 2000);
                                    }
                                });
                                VoipLog.v("cancel for new call");
                                MobclickAgent.onEvent(GlobalData.app(), "call_cancel_for_other");
                                // Passing true records the group leave as GROUP_LEAVE_ACTIVE, not
                                // GROUP_LEAVE_POSITIVE.
                                cancelGroupCall(true);
                            } else {
                                callToUserAfterStateCheck(user, isVideo, act);
                            }

                        }
                    }, null);
        } else {
            callToUserAfterStateCheck(user, isVideo, act);
        }
    }

    /**
     * A null user is ignored without a dialog. On wifi the call starts at once. On another
     * connection it asks for confirmation first, but only when the mobile-call preference is on.
     * With no network it shows a dialog with no callback.
     */
    private static void callToUserAfterStateCheck(final User user, final boolean isVideo, final Activity act) {
        if (user != null) {
            if (NetAvailableUtils.netAvailable(act)) {
                if (NetAvailableUtils.isNetWifiConnected(act)) {
                    makeCall(user, isVideo);
                } else {
                    // When this preference is false, a non-wifi call starts without asking, the
                    // same as on wifi.
                    if (SettingsPreferenceUtils.getStateMobileCall()) {
                        DialogUtils.showNormalDialog(act, 0, isVideo ? 2131427734 : 2131427733
                                , 2131427523, 2131427522, new DialogUtils.IDialogCallback() {
                                    @Override
                                    public void process(DialogInterface dialog, int which) {
                                        makeCall(user, isVideo);
                                    }
                                }, null);
                    } else {
                        makeCall(user, isVideo);
                    }
                }
            } else {
                DialogUtils.showNormalDialog(act, 0, 2131427731
                        , 2131427525, 0, null, null);
            }
        }

    }

    /**
     * Handles the busy phone line and a running call the same way as callToUser, but every path
     * ends in callToGroupAfterStateCheck, including the delayed retry after idle.
     */
    public static void callToGroup(Group group, final boolean isVideo, Activity act) {
        if (PhoneStateReceiver.isPhoneInUse()) {
            DialogUtils.showNormalDialog(act, 0, isVideo ? 2131427986 : 2131427985
                    , 2131427525, 0, null, null);
        } else if (CallStateManager.getsInstance().isSpeaking() || CallStateManager.getsInstance().isGroupSpeaking()) {
            DialogUtils.showNormalDialog(act, 0, isVideo ? 2131427407 : 2131427406
                    , 2131427523, 2131427522, new DialogUtils.IDialogCallback() {
                        @Override
                        public void process(DialogInterface dialog, int which) {
                            // The state is read again here rather than reused from the outer
                            // check, because it may have changed while the dialog was shown.
                            if (CallStateManager.getsInstance().isSpeaking()) {
                                CallStateManager.getsInstance().setOnIdleListener(new CallStateManager.OnIdleListener() {
                                    @Override
                                    public void onIdle() {
                                        GlobalData.globalUIHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                callToGroupAfterStateCheck(group, isVideo, act);
                                            }
                                        }, 2000);
                                    }
                                });
                                VoipLog.v("cancel for new call");
                                MobclickAgent.onEvent(GlobalData.app(), "call_cancel_for_other");
                                cancelCall();
                            } else if (CallStateManager.getsInstance().isGroupSpeaking()) {
                                CallStateManager.getsInstance().setOnIdleListener(new CallStateManager.OnIdleListener() {
                                    @Override
                                    public void onIdle() {
                                        GlobalData.globalUIHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                callToGroupAfterStateCheck(group, isVideo, act);
                                            }
                                        }, 2000);
                                    }
                                });
                                VoipLog.v("cancel for new call");
                                MobclickAgent.onEvent(GlobalData.app(), "call_cancel_for_other");
                                cancelGroupCall(true);
                            } else {
                                callToGroupAfterStateCheck(group, isVideo, act);
                            }

                        }
                    }, null);
        } else {
            callToGroupAfterStateCheck(group, isVideo, act);
        }

    }

    /**
     * A null group is ignored. The group must have more than one member: a count of 2 goes on to
     * the network checks, while a count of 1 or 0 only shows a dialog. After that, the same wifi,
     * mobile-setting and no-network branches as the single-user path apply.
     */
    private static void callToGroupAfterStateCheck(final Group group, final boolean isVideo, final Activity act) {
        if (group != null) {

            VoipLog.v("groupSize", String.valueOf(group.getGroupMemberCount()));
            if (group.getGroupMemberCount() > 1) {

                if (NetAvailableUtils.netAvailable(act)) {
                    if (NetAvailableUtils.isNetWifiConnected(act)) {
                        // Opens the group panel with this account's own voip id, true, type 2 and
                        // the group's voip id. 2 is also the group invite type that
                        // callToGroup(boolean, long) sends.
                        CallActionController.openGroupCallPanel(VTAccountManager.getInstance().getVoipIdAsLong(), true, 2,
                                group.getVoipID(), isVideo);
                    } else {
                        if (SettingsPreferenceUtils.getStateMobileCall()) {
                            DialogUtils.showNormalDialog(act, 0, isVideo ? 2131427734 : 2131427733
                                    , 2131427525, 2131427522, new DialogUtils.IDialogCallback() {
                                        @Override
                                        public void process(DialogInterface dialog, int which) {
                                            CallActionController.openGroupCallPanel(VTAccountManager.getInstance().getVoipIdAsLong(), true, 2,
                                                    group.getVoipID(), isVideo);
                                        }
                                    }, null);
                        } else {
                            CallActionController.openGroupCallPanel(VTAccountManager.getInstance().getVoipIdAsLong(), true, 2,
                                    group.getVoipID(), isVideo);
                        }
                    }
                } else {
                    DialogUtils.showNormalDialog(act, 0, 2131427731
                            , 2131427525, 0, null, null);
                }
            } else {
                DialogUtils.showNormalDialog(act, 0, 2131427622
                        , 2131427525, 0, null, null);
            }
        }

    }

    /**
     * Starts a call to a hand-picked list of users. It handles a busy phone line or running call
     * like callToUser, and every path ends in callToUsersAfterStateCheck.
     */
    public static void callToUsers(final List<User> userInfoList, final boolean isVideo, final Activity act) {
        if (PhoneStateReceiver.isPhoneInUse()) {
            DialogUtils.showNormalDialog(act, 0, isVideo ? 2131427986 : 2131427985
                    , 2131427525, 0, null, null);
        } else if (CallStateManager.getsInstance().isSpeaking() || CallStateManager.getsInstance().isGroupSpeaking()) {
            DialogUtils.showNormalDialog(act, 0, isVideo ? 2131427407 : 2131427406
                    , 2131427523, 2131427522, new DialogUtils.IDialogCallback() {
                        @Override
                        public void process(DialogInterface dialog, int which) {
                            if (CallStateManager.getsInstance().isSpeaking()) {
                                CallStateManager.getsInstance().setOnIdleListener(new CallStateManager.OnIdleListener() {
                                    @Override
                                    public void onIdle() {
                                        GlobalData.globalUIHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                callToUsersAfterStateCheck(userInfoList, isVideo, act);
                                            }
                                        }, 2000);
                                    }
                                });
                                VoipLog.v("cancel for new call");
                                MobclickAgent.onEvent(GlobalData.app(), "call_cancel_for_other");
                                cancelCall();
                            } else if (CallStateManager.getsInstance().isGroupSpeaking()) {
                                CallStateManager.getsInstance().setOnIdleListener(new CallStateManager.OnIdleListener() {
                                    @Override
                                    public void onIdle() {
                                        GlobalData.globalUIHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                callToUsersAfterStateCheck(userInfoList, isVideo, act);
                                            }
                                        }, 2000);
                                    }
                                });
                                VoipLog.v("cancel for new call");
                                MobclickAgent.onEvent(GlobalData.app(), "call_cancel_for_other");
                                cancelGroupCall(true);
                            } else {
                                callToUsersAfterStateCheck(userInfoList, isVideo, act);
                            }

                        }
                    }, null);
        } else {
            callToUsersAfterStateCheck(userInfoList, isVideo, act);
        }


    }

    /**
     * Public, so it can be reached without the busy checks. A null or empty list does nothing. One
     * user is enough here, whereas the signal-level callToUsers(List, int, boolean) needs at least
     * two.
     */
    public static void callToUsersAfterStateCheck(final List<User> userInfoList, final boolean isVideo, final Activity act) {
        if (userInfoList != null && userInfoList.size() > 0) {
            if (NetAvailableUtils.netAvailable(act)) {
                if (NetAvailableUtils.isNetWifiConnected(act)) {
                    // Type 1 together with the user list distinguishes this panel from the group
                    // panel, which is opened with type 2 and a group voip id.
                    CallActionController.openGroupCallPanel(VTAccountManager.getInstance().getVoipIdAsLong(), true, 1
                            , userInfoList, isVideo);
                } else {
                    if (SettingsPreferenceUtils.getStateMobileCall()) {
                        DialogUtils.showNormalDialog(act, 0, isVideo ? 2131427734 : 2131427733
                                , 2131427525, 2131427522, new DialogUtils.IDialogCallback() {
                                    @Override
                                    public void process(DialogInterface dialog, int which) {
                                        CallActionController.openGroupCallPanel(VTAccountManager.getInstance().getVoipIdAsLong(), true, 1
                                                , userInfoList, isVideo);
                                    }
                                }, null);
                    } else {
                        CallActionController.openGroupCallPanel(VTAccountManager.getInstance().getVoipIdAsLong(), true, 1
                                , userInfoList, isVideo);
                    }


                }
            } else {
                DialogUtils.showNormalDialog(act, 0, 2131427731
                        , 2131427525, 0, null, null);
            }

        }

    }

    /**
     * The caller must pass a non-null user. This records the call start in CallTimeLog and the
     * video or audio call-out analytics event before the single-call panel opens.
     */
    private static void makeCall(User user, boolean isVideo) {
        CallTimeLog.getInstance().recordInitActive();
        MobclickAgent.onEvent(GlobalData.app(), isVideo ? "video_call_out" : "audio_call_out");

        CallActionController.openSingleCallPanel(user.getVoipID(), true, isVideo, user);

    }

    /**
     * use for call
     */
    public static void sendInviteRequestToUser(User user, boolean isVideo, boolean useNowRoom) {
        // A recommended engine on the user, when present, is set as the current engine before the
        // invite is built. This lets sendInviteRequest read it back through getEngineType.
        EngineTypeUtils.EngineType recommendEngineType = user.getRecommendEngine();
        if (recommendEngineType != null) {
            EngineTypeUtils.getInstance().setEngineType(recommendEngineType, 0);
        }
        // The user is joined and the state becomes SEND_INVITE before the invite leaves. Joined
        // users and state are therefore already set when any response is handled.
        CallStateManager.getsInstance().joinUser(user);
        CallStateManager.getsInstance().setCallState(CallState.SEND_INVITE);
        sendInviteRequest(user, isVideo, useNowRoom);
    }

    /**
     * @param useNowRoom 是否继续使用当前房间id
     */
    private static void sendInviteRequest(User user, boolean isVideo, boolean useNowRoom) {
        // Video maps to mode 2 and audio to mode 1, the same mapping every request in this class
        // uses.
        int mode = isVideo ? 2 : 1;
        SignalProto.SignalRequest invite = null;
        // The user is addressed by voip id (VUID) when that id is valid. Otherwise it falls back
        // to the phone number's SHA-1 with the PHONENUMBER account type. If the user has neither,
        // the method returns without sending anything.
        if (user.isValidVoipID()) {
            SignalProto.SignalRequest.Builder builder = SignalSenderWorker.generateNewSeqBuilder(SignalProto.SignalAction.INVITE, String.valueOf(user.getVoipID())
                    , SignalProto.AccountType.VUID, 0);

            builder.setMode(mode);
            builder.setEngine(EngineTypeUtils.getInstance().getEngineType());
            // The current room is reused only when useNowRoom is true and the room id is positive.
            // For example, useNowRoom true with room 0 leaves the room value the builder got from
            // the last argument, 0.
            if (useNowRoom && CallStateManager.getsInstance().getRoomId() > 0) {
                builder.setRoomId(CallStateManager.getsInstance().getRoomId());
            }
            invite = builder.build();

        } else if (!TextUtils.isEmpty(user.getPhoneNumberSha1())) {
            SignalProto.SignalRequest.Builder builder = SignalSenderWorker.generateNewSeqBuilder(SignalProto.SignalAction.INVITE, user.getPhoneNumberSha1()
                    , SignalProto.AccountType.PHONENUMBER, 0).setEngine(EngineTypeUtils.getInstance().getEngineType())
                    .setRoomId(useNowRoom ? CallStateManager.getsInstance().getRoomId() : 0)
                    .setMode(mode);
            if (useNowRoom && CallStateManager.getsInstance().getRoomId() > 0) {
                builder.setRoomId(CallStateManager.getsInstance().getRoomId());
            }
            invite = builder.build();
        } else {
            return;
        }
        // The invite's signal sequence number is stored in CallStateManager before sending. The
        // false flag matches every single-call request in this class; group requests pass true.
        CallStateManager.getsInstance().setCurrentSignalSeq(invite.getSignalSeq());
        SignalSenderWorker.getInstance().sendSignalRequest(invite, false);
    }

    /**
     * Opens the call screen and returns true. An outgoing call (isOut) always opens. An incoming
     * call opens only while CallStateManager can receive invite pushes; otherwise it logs a
     * warning and returns false. For an incoming call, the state becomes RINGING and a RING signal
     * goes to the caller in the current room.
     */
    public static boolean openCallActivity(User user, boolean isOut) {
        boolean isOpen = false;
        if (isOut || CallStateManager.getsInstance().canReceiveInvitePush()) {
            if (!isOut) {
                StaticticsWorkerHelper.delectCallInOpenCamera();
                CallStateManager.getsInstance().setCallState(CallState.RINGING);
                SignalProto.SignalRequest ringReq = SignalSenderWorker.generateNewSeqBuilder(SignalProto.SignalAction.RING, String.valueOf(user.getVoipID())
                        , SignalProto.AccountType.VUID, CallStateManager.getsInstance().getRoomId()).build();
                SignalSenderWorker.getInstance().sendSignalRequest(ringReq, false);
            }
            // The user is added only when no one has joined yet. A list that already has users is
            // left as it is.
            if (CallStateManager.getsInstance().getJoinedUsers().size() == 0)
                CallStateManager.getsInstance().joinUser(user);
            openCallActivity();
            VoipLog.v("ONENIGHT", "openCallActivity: user=" + user.getVoipID());
            isOpen = true;
        } else {
            VoipLog.w("openCallActivity isOut=" + isOut + ",now can't receive invite push!");
        }
        return isOpen;

    }

    /**
     * Posts event 99 on the EventBus, on which a running MyCameraActivity shows the call screen,
     * and starts that activity (or brings it to front); it takes action 99 from the intent too,
     * once it is up.
     */
    public static void openCallActivity() {

        CallActionController.CallActionEvent callActionEvent = new CallActionController.CallActionEvent(99);
        EventBus.getDefault().post(callActionEvent);
        Intent goCamera = new Intent(GlobalData.app(), MyCameraActivity.class);
        // Starting an activity from the application context rather than an Activity requires
        // FLAG_ACTIVITY_NEW_TASK on Android.
        goCamera.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        goCamera.putExtra("action", 99);
        GlobalData.app().startActivity(goCamera);
    }

    /**
     * Returns to a call that is already running and does nothing but log when idle. A group call
     * posts sticky event 120 with isGroup set and then calls openCallActivity, which also posts
     * event 99 and adds the action extra. A single call with joined users posts sticky 120 and
     * starts the activity without an action extra.
     */
    public static void resumeCallFragment() {
        if (!CallStateManager.getsInstance().isIdle()) {
            if (CallStateManager.getsInstance().isGroupTalk()) {
                CallActionController.CallActionEvent test = new CallActionController.CallActionEvent(120);
                test.isGroup = true;
                // Being sticky, the event stays with EventBus and is delivered to a subscriber
                // that registers after it was posted.
                EventBus.getDefault().postSticky(test);
                openCallActivity();
            } else if (CallStateManager.getsInstance().getJoinedUsers().size() > 0) {
                CallActionController.CallActionEvent test = new CallActionController.CallActionEvent(120);
                EventBus.getDefault().postSticky(test);
                Intent goCamera = new Intent(GlobalData.app(), MyCameraActivity.class);
                goCamera.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                GlobalData.app().startActivity(goCamera);
                // get(0) is reached only in this branch, where the joined list was checked to be
                // non-empty.
                VoipLog.v("ONENIGHT", "resumeCallFragment: user=" + CallStateManager.getsInstance().getJoinedUsers().get(0).getVoipID());
            }
        } else {
            VoipLog.w("resumeCallFragment but CallStateManager.getsInstance().getJoinedUsers() is empty!");
        }

    }

    /**
     * 暂时能用也只能用在被叫方
     */
    public static void acceptCall(boolean isVideo) {
        // The time is always recorded, but nothing is sent unless the room id is positive. A call
        // in GROUP_RING gets one group ACCEPT for the room. Any other state sends one ACCEPT to
        // each joined user with a valid voip id and skips the others with a warning.
        CallTimeLog.getInstance().recordTime(isVideo ? "signal_callee_send_accept_video" : "signal_callee_send_accept");
        if (CallStateManager.getsInstance().getRoomId() > 0) {//check roomID
            if (CallStateManager.getsInstance().getCallState() == CallState.GROUP_RING) {
                // The video flag is saved before the state becomes GROUP_SPEAKING, and both happen
                // before the group ACCEPT is sent.
                CallStateManager.getsInstance().setIsVideoMode(isVideo);
                SignalProto.SignalRequest accept = SignalSenderWorker.generateGroupNewSeqBuilder(SignalProto.SignalAction.ACCEPT, null, CallStateManager.getsInstance().getRoomId())
                        .setMode(isVideo ? 2 : 1).setEngine(EngineTypeUtils.getInstance().getEngineType())
                        .build();
                CallStateManager.getsInstance().setCallState(CallState.GROUP_SPEAKING);
                SignalSenderWorker.getInstance().sendSignalRequest(accept, true);
            } else {
                for (User user : CallStateManager.getsInstance().getJoinedUsers()) {
                    if (user.isValidVoipID()) {
                        // Besides mode and engine, a single-call ACCEPT carries CallStateManager's
                        // get2GJson value as client pass-through.
                        SignalProto.SignalRequest accept = SignalSenderWorker.generateNewSeqBuilder(SignalProto.SignalAction.ACCEPT, String.valueOf(user.getVoipID())
                                , SignalProto.AccountType.VUID, CallStateManager.getsInstance().getRoomId())
                                .setMode(isVideo ? 2 : 1)
                                .setClientPassThrough(CallStateManager.getsInstance().get2GJson())
                                .setEngine(EngineTypeUtils.getInstance().getEngineType())
                                .build();
                        // The state is set, the request sent and the accept timeout check started
                        // once per valid user. With two valid joined users, doAcceptTimeOutCheck
                        // runs twice.
                        CallStateManager.getsInstance().setCallState(CallState.SPEAKING);
                        SignalSenderWorker.getInstance().sendSignalRequest(accept, false);
                        SignalSenderWorker.getInstance().doAcceptTimeOutCheck();
                    } else {
                        VoipLog.w("ONENIGHT", "acceptCall user.uuid is Empty!");
                    }

                }
            }
        }
    }

    /**
     * leaveSingle sends its CANCEL requests while the state still reflects the call. Only
     * afterwards does the state become LEAVING_ACTIVE.
     */
    public static void cancelCall() {
        leaveSingle();
        CallStateManager.getsInstance().setCallState(CallState.LEAVING_ACTIVE);

    }

    /**
     * Sends the group CANCEL, then sets GROUP_LEAVE_ACTIVE when isActive is true or
     * GROUP_LEAVE_POSITIVE when it is false. Every call from this class passes true.
     */
    public static void cancelGroupCall(boolean isActive) {
        leaveGroup();
        if (isActive) {
            CallStateManager.getsInstance().setCallState(CallState.GROUP_LEAVE_ACTIVE);
        } else {
            CallStateManager.getsInstance().setCallState(CallState.GROUP_LEAVE_POSITIVE);
        }

    }

    /**
     * Sends a CANCEL to each joined user with a valid voip id, but only when not idle and the room
     * id is positive. It changes neither the call state nor the joined list; callers set the state
     * afterwards.
     */
    public static void leaveSingle() {
        if (!CallStateManager.getsInstance().isIdle()) {
            if (CallStateManager.getsInstance().getJoinedUsers().size() > 0) {
                for (User user : CallStateManager.getsInstance().getJoinedUsers()) {
                    if (user.isValidVoipID()) {
                        if (CallStateManager.getsInstance().getRoomId() > 0) {
                            SignalProto.SignalRequest cancel = SignalSenderWorker.generateNewSeqBuilder(SignalProto.SignalAction.CANCEL, String.valueOf(user.getVoipID())
                                    , SignalProto.AccountType.VUID, CallStateManager.getsInstance().getRoomId())
                                    .build();
                            SignalSenderWorker.getInstance().sendSignalRequest(cancel, false);
                        } else {
                            VoipLog.w("ONENIGHT", "leaveRoom but room id is illegal!");
                        }
                    } else {
                        VoipLog.w("ONENIGHT", "leaveRoom user.uuid is Empty!");
                    }

                }
            }
        } else {
            VoipLog.w("ONENIGHT", "leaveRoom but now is idel!");
        }
    }

    /**
     * Sends one group CANCEL for the current room when not idle and the room id is positive. Like
     * leaveSingle, it leaves the state and room id unchanged.
     */
    public static void leaveGroup() {
        if (!CallStateManager.getsInstance().isIdle()) {
            if (CallStateManager.getsInstance().getRoomId() > 0) {
                SignalProto.SignalRequest cancel = SignalSenderWorker.generateGroupNewSeqBuilder(SignalProto.SignalAction.CANCEL, null, CallStateManager.getsInstance().getRoomId())
                        .build();
                SignalSenderWorker.getInstance().sendSignalRequest(cancel, true);

            } else {
                VoipLog.w("ONENIGHT", "leaveRoom but room id is illegal!");
            }
        } else {
            VoipLog.w("ONENIGHT", "leaveRoom but now is idel!");
        }
    }

    /**
     * A null list gives an empty list. Each user keeps its position and is addressed as VUID, with
     * the voip id used both as the string account id and as the numeric vuid.
     */
    private static List<SignalProto.User> userInfoToUserList(List<User> userInfoList) {
        List<SignalProto.User> userList = new ArrayList<>();
        if (userInfoList != null) {
            for (User userInfo : userInfoList) {
                SignalProto.User u = SignalProto.User.newBuilder()
                        .setAccountId(String.valueOf(userInfo.getVoipID()))
                        .setAccountType(SignalProto.AccountType.VUID)
                        .setVuid(userInfo.getVoipID())
                        .build();
                userList.add(u);
            }
        }
        return userList;
    }

    /**
     * A group id of 0 or less does nothing. The group id becomes CallStateManager's room id before
     * the invite is built. The invite carries no user list and uses invite type 2. The state
     * becomes SEND_GROUP_INVITE only after sending.
     */
    public static void callToGroup(boolean isVideo, long groupId) {
        if (groupId > 0) {
            CallTimeLog.getInstance().recordInitActive();
            CallStateManager.getsInstance().setRoomId(groupId);
            SignalProto.SignalRequest.Builder builder = SignalSenderWorker.generateGroupNewSeqBuilder(SignalProto.SignalAction.INVITE, null, groupId);
            MobclickAgent.onEvent(GlobalData.app(), isVideo ? "group_video_call_out" : "group_audio_call_out");
            SignalProto.SignalRequest inviteRequest = builder.setMode(isVideo ? 2 : 1)
                    .setGroupInviteType(2)
                    .setEngine(EngineTypeUtils.getInstance().getEngineType())
                    .build();
            SignalSenderWorker.getInstance().sendSignalRequest(inviteRequest, true);
            CallStateManager.getsInstance().setCallState(CallState.SEND_GROUP_INVITE);

        }
    }

    /**
     * Needs at least two users; a null list or a list of one sends nothing. The invite goes to the
     * listed users in CallStateManager's current room. For example, three users with type 3 and
     * room 55 send roomId 55 and also singleRoomId 55.
     */
    public static void callToUsers(List<User> userInfoList, int groupInviteType, boolean isVideo) {
        if (userInfoList != null && userInfoList.size() > 1) {
            List<SignalProto.User> userList = userInfoToUserList(userInfoList);
            if (userList.size() > 0) {
                CallTimeLog.getInstance().recordInitActive();
                long roomId = CallStateManager.getsInstance().getRoomId();
                SignalProto.SignalRequest.Builder builder = SignalSenderWorker.generateGroupNewSeqBuilder(SignalProto.SignalAction.INVITE, userList, roomId);
                if (groupInviteType == 3) {
                    builder.setSingleRoomId(roomId);
                }
                MobclickAgent.onEvent(GlobalData.app(), isVideo ? "group_video_call_out" : "group_audio_call_out");
                SignalProto.SignalRequest inviteRequest = builder.setMode(isVideo ? 2 : 1)
                        .setGroupInviteType(groupInviteType)
                        .setEngine(EngineTypeUtils.getInstance().getEngineType())
                        .build();
                SignalSenderWorker.getInstance().sendSignalRequest(inviteRequest, true);
                // Type 4 sends the invite but keeps the current call state; every other type moves
                // to SEND_GROUP_INVITE.
                if (groupInviteType != 4) {//邀请类型 4 不切换通话状态
                    CallStateManager.getsInstance().setCallState(CallState.SEND_GROUP_INVITE);
                }
            }
        } else if (userInfoList != null && userInfoList.size() == 1) {

        }
    }

    /**
     * A null user is ignored. Otherwise it cancels the current single call, then invites again
     * with the current video flag and useNowRoom true. The invite therefore keeps the present room
     * id when it is positive.
     */
    public static void reCallToUser(User user) {
        if (user != null) {
            leaveSingle();
            sendInviteRequestToUser(user, CallStateManager.getsInstance().isVideo(), true);
        }

    }

    /**
     * Leaves the current group room first. callToGroup then replaces CallStateManager's room id
     * with groupId before inviting.
     */
    public static void reCallToGroup(boolean isVideo, long groupId) {
        leaveGroup();
        callToGroup(isVideo, groupId);
    }

    /**
     * leaveGroup does not clear the room id, so the new invite from callToUsers is sent for the
     * same room that was just left.
     */
    public static void reCallToUsers(List<User> userInfoList, int groupInviteType, boolean isVideo) {
        leaveGroup();
        callToUsers(userInfoList, groupInviteType, isVideo);

    }

    /**
     * Sends EVENT_NOTIFY to the owner in the current single room, and nothing when the room id is
     * not positive. A non-empty passInfo goes as client pass-through; a null or empty one sends
     * the mode (2 video, 1 audio) instead.
     */
    public static void singlePassInfo(User owner, boolean isVideo, String passInfo) {
        long singleRoomID = CallStateManager.getsInstance().getRoomId();
        if (singleRoomID > 0) {
            int mode = isVideo ? 2 : 1;
            SignalProto.SignalRequest.Builder builder = SignalSenderWorker.generateNewSeqBuilder(SignalProto.SignalAction.EVENT_NOTIFY, owner.getVoipIDAsString()
                    , SignalProto.AccountType.VUID, singleRoomID);
            if (!TextUtils.isEmpty(passInfo)) {
                builder.setClientPassThrough(passInfo);
            } else {
                builder.setMode(mode);//和透传是互斥的
            }
            SignalSenderWorker.getInstance().sendSignalRequest(builder.build(), false);

        }
    }

    /**
     * Sends this side's mask view index JSON from MaskManager to the owner as an EVENT_NOTIFY
     * pass-through, only when the room id is positive. No mode is set.
     */
    public static void passMyMaskIndex(User owner) {
        long singleRoomID = CallStateManager.getsInstance().getRoomId();
        if (singleRoomID > 0) {
            SignalProto.SignalRequest.Builder builder = SignalSenderWorker.generateNewSeqBuilder(SignalProto.SignalAction.EVENT_NOTIFY, owner.getVoipIDAsString()
                    , SignalProto.AccountType.VUID, singleRoomID);
            builder.setClientPassThrough(MaskManager.getInstance().getMaskViewIndexJson());//和透传是互斥的
            SignalSenderWorker.getInstance().sendSignalRequest(builder.build(), false);//看好了报文的发送方式时unicast
        }
    }

    /**
     * The group version of singlePassInfo. It uses the group builder without a user list, sets the
     * room id as the group id as well, and sends with the group flag true. Nothing is sent when
     * the room id is not positive.
     */
    public static void groupPassInfo(boolean isVideo, String passInfo) {
        long groupRoomId = CallStateManager.getsInstance().getRoomId();
        if (groupRoomId > 0) {
            int mode = isVideo ? 2 : 1;
            SignalProto.SignalRequest.Builder builder = SignalSenderWorker.generateGroupNewSeqBuilder(SignalProto.SignalAction.EVENT_NOTIFY, null, groupRoomId)
                    .setGroupId(groupRoomId);
            if (!TextUtils.isEmpty(passInfo)) {
                builder.setClientPassThrough(passInfo);
            } else {
                builder.setMode(mode);
            }
            SignalSenderWorker.getInstance().sendSignalRequest(builder.build(), true);
        }
    }

}
