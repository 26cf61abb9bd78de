/*
 * Static methods build event objects carrying an integer action code plus call details and publish
 * them on the default EventBus, so call screens and services can react without direct references
 * to each other. Most notices are plain posts, which only reach subscribers already registered.
 * Opening a call panel instead posts a sticky event with action 96, which a screen started
 * afterwards can still read. The single-call failure path and cancelCallInfoEvent take that sticky
 * event off the bus again. The single-call path runs on the SignalSenderWorker queue, while the
 * group path runs on the caller's thread. Blacklist interception uses its own event type.
 */
package com.mi.suliao.controller;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.utils.VoipMediaUtils;
import com.mi.suliao.signal.SignalSenderWorker;

import de.greenrobot.event.EventBus;

import java.util.List;

public class CallActionController {
    public static void onActionGroupChangeEngine() {
        CallActionEvent event = new CallActionEvent(127);
        EventBus.getDefault().post(event);
    }

    public static void openSingleCallPanel(final long uuid, final boolean isOut, final boolean isVideo, final User user) {
        SignalSenderWorker.getInstance().post(new Runnable() {
            @Override
            public void run() {
                boolean bret = false;
                CallActionEvent event = new CallActionEvent(96);
                event.uuid = uuid;
                event.isOut = isOut;
                event.isVideo = isVideo;
                event.isGroup = false;
                // Posted before the activity is opened so the call details are already on the bus
                // when the new screen registers.
                EventBus.getDefault().postSticky(event);
                if (user != null) {
                    VoipMediaUtils.getInstance().initMedia(GlobalData.app());
                    bret = MakeCallController.openCallActivity(user, isOut);
                }
                // bret stays false when user is null or openCallActivity fails, so the sticky
                // event is dropped and a later screen cannot pick up details for a call that never
                // opened.
                if (!bret) {
                    EventBus.getDefault().removeStickyEvent(event);
                }
            }
        });

    }

    /**
     * Unlike the single-call path, there is no user check and the result of openCallActivity is
     * ignored, so the sticky event always stays posted. groupInviteType and groupExtraData are
     * only filled in here.
     */
    public static void openGroupCallPanel(final long uuid, final boolean isOut,
                                          int groupInviteType, Object groupExtraData,final boolean isVideo) {
        CallActionEvent event = new CallActionEvent(96);
        event.uuid = uuid;
        event.isOut = isOut;
        event.isVideo = isVideo;
        event.isGroup = true;
        event.groupInviteType = groupInviteType;
        event.groupExtraData = groupExtraData;
        EventBus.getDefault().postSticky(event);
        VoipMediaUtils.getInstance().initMedia(GlobalData.app());
        MakeCallController.openCallActivity();
    }

    public static void onActionAcceptInfo(boolean isVideo, long uuid) {
        CallActionEvent event = new CallActionEvent(128);
        event.uuid = uuid;
        event.isVideo = isVideo;
        EventBus.getDefault().post(event);
    }

    public static void onActionAddUser() {}


    public static void onActionShowTip(boolean isVideo, long uuid, String passInfo) {
        CallActionEvent event = new CallActionEvent(126);
        event.uuid = uuid;
        event.isVideo = isVideo;
        event.passInfo = passInfo;
        EventBus.getDefault().post(event);
    }

    public static void onActionCallEnded() {
        CallActionEvent event = new CallActionEvent(100);
        EventBus.getDefault().post(event);
    }

    public static void onActionBlackListIntercept(boolean needHangUp, List<Long> blackList) {
        BlackListActionEvent event = new BlackListActionEvent(needHangUp, blackList);
        EventBus.getDefault().post(event);
    }

    public static void onActionSpeaking() {
        CallActionEvent event = new CallActionEvent(129);
        EventBus.getDefault().post(event);
    }

    public static void onActionCallMinimise() {
        CallActionEvent event = new CallActionEvent(97);
        EventBus.getDefault().post(event);
    }

    public static void onActionSingleToGroup() {
        CallActionEvent event = new CallActionEvent(123);
        EventBus.getDefault().post(event);
    }

    public static void onActionPhoneStateOffhook() {
        CallActionEvent event = new CallActionEvent(125);
        EventBus.getDefault().post(event);
    }

    public static void cancelCallInfoEvent() {
        // 96 is the sticky event posted when a call panel is opened
        CallActionEvent event = EventBus.getDefault().getStickyEvent(CallActionEvent.class);
        // The action check leaves alone any sticky CallActionEvent posted with a different code; a
        // null result means nothing sticky of this class is held.
        if (event != null && (event.action == 96)) {
            EventBus.getDefault().removeStickyEvent(event);
        }
    }


    /**
     * Mutable holder shared by every call notice; fields a posting method does not set keep their
     * defaults of 0, false or null, so onActionCallEnded, for example, carries only action 100.
     */
    public static final class CallActionEvent {
        public int action;
        public long uuid;
        public boolean isOut;
        public boolean isVideo;
        public boolean isGroup;
        public int groupInviteType;
        public String passInfo;
        public Object groupExtraData;

        public CallActionEvent(int action) {
            this.action = action;
        }
    }

    /**
     * A separate class, so subscribers to CallActionEvent do not receive blacklist notices; the
     * list is stored as the reference passed in.
     */
    public static final class BlackListActionEvent {
        public boolean needHangUp;
        public List<Long> blackList;

        public BlackListActionEvent(boolean needHangUp, List<Long> blackList) {
            this.needHangUp = needHangUp;
            this.blackList = blackList;
        }
    }
}
