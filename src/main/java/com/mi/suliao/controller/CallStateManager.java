/*
 * Tracks one voice or video call at a time in a process-wide singleton, from the first invite or
 * ring through speaking to leaving. setCallState is the single transition point: it checks the
 * current CallState, fills in the shared CallLog, saves it through a worker thread, posts a
 * CallStateChangeEvent on EventBus, plays the state's tone and tells the engine adapter when
 * speaking starts. The list of joined users is kept here and each change is published as a
 * MemberChangeEvent. The many canReceive* checks let signalling code drop messages that do not fit
 * the current state. A Timer sends heartbeats and refreshes the call notification, and reset()
 * stops it before destroy() frees the engine, clears the per-call fields and returns to IDLE on a
 * handler thread.
 */
package com.mi.suliao.controller;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.mi.milink.sdk.debug.BaseDataMonitor;
import com.mi.suliao.R;
import com.mi.suliao.business.MiVTalkMainActivity;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.database.CallLogDao;
import com.mi.suliao.business.database.ThreadDao;
import com.mi.suliao.business.database.pojo.CallLog;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.event.StickySpeakingEvent;
import com.mi.suliao.business.manager.UnreadManager;
import com.mi.suliao.business.utils.CallTimeLog;
import com.mi.suliao.business.utils.Constants;
import com.mi.suliao.business.utils.DeviceUtils;
import com.mi.suliao.business.utils.NotificationUtils;
import com.mi.suliao.business.utils.StatisticUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.utils.VTPhoneNumUtils;
import com.mi.suliao.business.utils.VoipLockUtils;
import com.mi.suliao.business.utils.VoipMediaUtils;
import com.mi.suliao.business.view.FloatSpeakingWindow;
import com.mi.suliao.business.view.FloatVideoWindow;
import com.mi.suliao.common.CustomHandlerThread;
import com.mi.suliao.engine.EngineTypeUtils;
import com.mi.suliao.engine.MiEngineAdapter;
import com.mi.suliao.json.JsonObject;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.signal.SignalSenderWorker;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class CallStateManager {
    private static CallStateManager sInstance = null;
    /**
     * Static, so the single engine adapter outlives the instance fields; startEngine creates it
     * only while it is null, and destroyEngine sets it back to null.
     */
    private static MiEngineAdapter mEngineAdapter;
    /**
     * Written only inside the synchronized setCallState, but volatile because the canReceive* and
     * is* checks read it without the lock from signalling and timer threads.
     */
    private volatile CallState mCurrentState = CallState.IDLE;
    private volatile long mRoomId = 0;
    private volatile String mSessionId = "";
    private OnIdleListener mOnIdleListener;
    private volatile String mMediaAcc = "";
    /**
     * Peers in the current call; in a single call, exactly one entry is what lets setCallState
     * take the peer's voip id for the call log.
     */
    private final Vector<User> joinedUsers = new Vector<User>();
    private final Vector<Long> groupMemberVuids = new Vector<Long>();
    /**
     * High-water mark for isPushTimeLegal; clear() does not reset it, so it carries across calls.
     */
    private long lastPushTime = 0;
    /**
     * 0 after clear(), 1 for voice and 2 for video as set by setIsVideoMode; isVideo is true only
     * for 2.
     */
    private volatile int mMode = 0;
    private volatile boolean mIsCallOut = false;
    private CallLog mCallLog;
    private final ConcurrentHashMap<String, BaseDataMonitor.MonitorItem> mMonitorItemMap = new ConcurrentHashMap<String, BaseDataMonitor.MonitorItem>();
    private long mSpeakTime = 0;
    /**
     * Sequence of the invite this side sent; canReceiveInviteResponse accepts only a response
     * carrying the same value, and an empty value accepts none.
     */
    private String currentSignalSeq = "";
    private long mInviteTime = 0;
    private long mAcceptTime = 0;
    private long mSenderVuid = 0;
    private boolean mIsDeny = false;
    private boolean mIsTimeout = false;

    /**
     * Runs on the Timer thread but hands the send to the pool, so the timer thread it shares with
     * UpdateNotificationTask is not held by network work. The single or group heartbeat is picked
     * from the state at each tick.
     */
    private class HeartBeatTimerTask extends TimerTask {
        public void run() {
            ThreadPool.runOnPool(new Runnable() {
                @Override
                public void run() {
                    if (!isGroupTalk()) {
                        SignalSenderWorker.getInstance().sendMemberIsAliveAsync();
                    } else {
                        SignalSenderWorker.getInstance().sendGroupMemberIsAliveAsync();
                    }
                }
            });
        }
    }

    /**
     * Fires every second; refreshes the single or group ongoing-call notification only while
     * isNotified is set and the state is SPEAKING or GROUP_SPEAKING, and does nothing otherwise.
     */
    private class UpdateNotificationTask extends TimerTask {
        public void run() {
            if (isNotified()) {
                if (isSpeaking()) {
                    NotificationUtils.showSingleCallNotify(VTalkApplication.getInstance());
                } else if (isGroupSpeaking()) {
                    NotificationUtils.showGroupCallNotify(VTalkApplication.getInstance());
                }
            }
        }
    }

    /**
     * While true, updateCallLogToDb writes nothing, so rejoining a call does not save another log
     * row.
     */
    private boolean mIsRejoin = false;
    /**
     * Audio mode seen when an incoming ring starts in compatible mode; it is put back if the ring
     * is left without answering.
     */
    private int mInitialAudioMode = AudioManager.MODE_NORMAL;
    /**
     * Mode recorded by setEngineAudioMode; applied when an incoming call reaches SPEAKING or
     * GROUP_SPEAKING in compatible mode.
     */
    private int mEngineAudioMode = AudioManager.MODE_NORMAL;
    private AudioManager mAudioManager = (AudioManager) VTalkApplication.getInstance().getSystemService(
            Context.AUDIO_SERVICE);
    private boolean mIsNotified = false;
    private boolean mFreeBtnSelected = false;
    private boolean mNeedPlayWaitingTone = false;
    private boolean mIs2g = false;
    private boolean mIsRemote2g = false;

    /**
     * 组话讨论组成员变化事件
     */
    public static class MemberChangeEvent {
        /**
         * Type codes for MemberChangeEvent.type: 0 one user added, 2 one user removed, 3 whole
         * list replaced; -1 means unset.
         */
        public static final int EVENT_ACTION_TYPE_UPDATE_ALL = 3;
        public static final int EVENT_ACTION_TYPE_ADD = 0;
        public static final int EVENT_ACTION_TYPE_REMOVE = 2;
        public User userInfo;
        public int type = -1;
        public long fromVuid;

        public MemberChangeEvent(User userInfo, int type) {
            this.type = type;
            this.userInfo = userInfo;
        }

        public MemberChangeEvent(int type) {
            this.type = type;
        }

        public MemberChangeEvent(int type, long fromVuid) {
            this.type = type;
            this.fromVuid = fromVuid;
        }

    }

    /**
     * 通话状态事件
     */
    public static class CallStateChangeEvent {
        public CallState callState;

        public CallStateChangeEvent(CallState callState) {
            this.callState = callState;
        }
    }

    /**
     * Last error passed to setErrCode while busy; clear() leaves it alone, so it is still readable
     * after the call ends.
     */
    private int mErrCode = 0;

    private CustomHandlerThread mHandlerThread;
    private Timer mCheckNetworkAndElapseTimer;

    /**
     * Creates the thread only if none exists; processMessage is empty, so the thread is only used
     * through post(), as reset() does.
     */
    private void initHandlerThread() {
        if (mHandlerThread == null) {
            mHandlerThread = new CustomHandlerThread("CallStateManager") {
                @Override
                protected void processMessage(Message msg) {
                }
            };
        }
    }

    /**
     * Resets every per-call field. It does not touch mCurrentState, lastPushTime, mErrCode, the
     * idle listener or the timer; destroy() sets the state to IDLE after calling this.
     */
    private void clear() {
        joinedUsers.clear();
        groupMemberVuids.clear();
        mRoomId = 0;
        mSessionId = "";
        mCallLog = null;
        mInviteTime = 0;
        mAcceptTime = 0;
        mIsCallOut = false;
        mMode = 0;
        mSpeakTime = 0;
        mMonitorItemMap.clear();
        mSenderVuid = 0;
        mIsRejoin = false;
        mIsDeny = false;
        mIsTimeout = false;
        mInitialAudioMode = AudioManager.MODE_NORMAL;
        mEngineAudioMode = AudioManager.MODE_NORMAL;
        mMediaAcc = "";
        currentSignalSeq = "";
        mIsNotified = false;
        mFreeBtnSelected = false;
        mNeedPlayWaitingTone = false;
        mIs2g = false;
        mIsRemote2g = false;
    }

    private CallStateManager() {
    }

    /**
     * Creation is locked on the class so that two threads racing on the first call still share one
     * instance.
     */
    public static CallStateManager getsInstance() {
        synchronized (CallStateManager.class) {
            if (sInstance == null) {
                sInstance = new CallStateManager();
            }
        }
        return sInstance;
    }

    /**
     * Always replaces the handler thread, and prefers the main activity instance over the given
     * one as the engine's activity. The adapter and the start-of-call counters are created only
     * when no adapter exists, and these counters are paired with the success counters recorded
     * when a call is left.
     */
    public void startEngine(Activity act) {
        if (mHandlerThread != null) {
            mHandlerThread.destroy();
            mHandlerThread = null;
        }
        initHandlerThread();
        Activity engineAct;
        if (MiVTalkMainActivity.getsInstance() != null) {
            engineAct = MiVTalkMainActivity.getsInstance();
        } else {
            engineAct = act;
        }
        if (mEngineAdapter == null) {
            mEngineAdapter = new MiEngineAdapter(engineAct);
            // 引擎开始执行
            VoipLog.e("CALL_NORMAL_END start");
            CallTimeLog.getInstance().recordStringValue("release_channel", Constants.RELEASE_CHANNEL);
            CallTimeLog.getInstance().recordEngineType(EngineTypeUtils.getInstance().getEngineName());
            StatisticUtils.getInstance().addData(
                    EngineTypeUtils.getInstance().getEngineType() + "call_normal_end",
                    "call_factor");
            MobclickAgent.onEvent(GlobalData.app(),
                    "call_no_crash_summary_" + EngineTypeUtils.getInstance().getEngineType());
            StatisticUtils.getInstance().addData(
                    EngineTypeUtils.getInstance().getEngineType() + "call_no_crash",
                    "call_factor");
        }
    }

    /**
     * Never returns null: an empty CallLog is created on demand.
     */
    public CallLog getCallLog() {
        initCallLog();
        return mCallLog;
    }

    /**
     * mCallLog is dereferenced directly, so a log must already exist. The old log is saved with
     * answered state 0 before it is replaced by an empty one.
     */
    public void resetCallLog() {
        mCallLog.setAnsweredState(0);
        updateCallLogToDb();
        mCallLog = new CallLog();
    }

    public MiEngineAdapter getEnginAdapter() {
        return mEngineAdapter;
    }

    private void updateCallLogToDb() {
        // The row is written only when the log has a positive voip id. For example, a group invite
        // gets its voip id only when GROUP_INVITING copies mRoomId in. The ContentValues are built
        // on this thread before the hand-off.
        if (!mIsRejoin && mCallLog != null && mCallLog.getVoipId() > 0) {
            // inserted, or updated by peer and start time, with its chat message, in call order on the worker thread
            final ContentValues values = mCallLog.toContentValues();
            ThreadPool.runOnWorker(new Runnable() {
                @Override
                public void run() {
                    CallLogDao.getInstance().insert(values);
                }
            });
        }
    }

    /**
     * Stamps the end time and saves again; does nothing when no call log exists.
     */
    public void updateEndTime() {
        if (mCallLog != null) {
            mCallLog.setEndTime(System.currentTimeMillis());
            updateCallLogToDb();
        }
    }

    /**
     * 初始化通话记录
     */
    private void initCallLog() {
        if (mCallLog == null) {
            mCallLog = new CallLog();
        }
    }

    /**
     * States from which a single call may enter SPEAKING: the outgoing invite stages, incoming
     * ringing, OFFLINE and CALL_TIMEOUT.
     */
    private boolean canNowSetSpeaking() {
        if (mCurrentState == CallState.INVITING || mCurrentState == CallState.INVITING_RING
                || mCurrentState == CallState.RINGING || mCurrentState == CallState.OFFLINE
                || mCurrentState == CallState.CALL_TIMEOUT) {
            return true;
        }
        return false;
    }

    /**
     * SPEAKING is allowed here, so an ongoing single call can move straight into a group call.
     */
    private boolean canNowSetGroupSpeaking() {
        if (mCurrentState == CallState.GROUP_INVITING || mCurrentState == CallState.SPEAKING
                || mCurrentState == CallState.OFFLINE || mCurrentState == CallState.GROUP_RING
                || mCurrentState == CallState.CALL_TIMEOUT) {
            return true;
        }
        return false;
    }

    /**
     * Synchronized, so transitions from different threads run one after another. A rejected
     * SPEAKING, GROUP_SPEAKING or leave returns early, without a state change, event or tone.
     * Every other path assigns the new state, saves the log if needed, posts the event, plays the
     * tone and finally notifies the engine.
     */
    public synchronized void setCallState(CallState state) {
        VoipLog.d("CallStateManager is callstate changed from: old=" + mCurrentState + ", to: new=" + state);
        initCallLog();
        boolean needUpdateCallLogToDb = false;
        // Outgoing single call: call type 1, channel 0 for video or 1 for voice. The voip id is
        // set only when exactly one user is joined, which the database write needs.
        if (state == CallState.SEND_INVITE) {
            mIsCallOut = true;
            mCallLog.setStartTime(System.currentTimeMillis());
            mCallLog.setCallType(1);
            if (joinedUsers != null && joinedUsers.size() == 1) {
                mCallLog.setBuddyType(0);
                mCallLog.setVoipId(joinedUsers.get(0).getVoipID());
            }
            if (isVideo()) {
                mCallLog.setChannel(0);
            } else {
                mCallLog.setChannel(1);
            }
            needUpdateCallLogToDb = true;
            CallTimeLog.getInstance().recordTime("signal_caller_send_invite");
        } else if (state == CallState.SEND_GROUP_INVITE) {
            mIsCallOut = true;
            mCallLog.setStartTime(System.currentTimeMillis());
            mCallLog.setCallType(1);
            if (isVideo()) {
                mCallLog.setChannel(0);
            } else {
                mCallLog.setChannel(1);
            }
            CallTimeLog.getInstance().recordTime("signal_caller_send_group_invite");
        } else if (state == CallState.RINGING || state == CallState.GROUP_RING) {
            // An incoming ring is taken from IDLE, or as a group ring during single SPEAKING.
            // Otherwise only a warning is logged, but the new state is still assigned below.
            if (mCurrentState == CallState.IDLE
                    || (state == CallState.GROUP_RING && mCurrentState == CallState.SPEAKING)) {
                // Taken before the engine changes the mode, so a ring left without answering can
                // restore it in the leave branch.
                if (DeviceUtils.isCompatibleMode()) {
                    mInitialAudioMode = mAudioManager.getMode();
                }
                mIsCallOut = false;
                mCallLog.setStartTime(System.currentTimeMillis());
                mCallLog.setCallType(0);
                if (state == CallState.GROUP_RING) {
                    mCallLog.setBuddyType(1);
                    mCallLog.setVoipId(mRoomId);
                } else {
                    if (joinedUsers != null && joinedUsers.size() == 1) {
                        mCallLog.setBuddyType(0);
                        mCallLog.setVoipId(joinedUsers.get(0).getVoipID());
                    }
                }
                // The caller id must be set by setSenderVuid before the ring arrives; the
                // missed-call notification on leave uses the same value.
                mCallLog.setSender(mSenderVuid);
                if (CallStateManager.getsInstance().isVideo()) {
                    mCallLog.setChannel(0);
                } else {
                    mCallLog.setChannel(1);
                }
                needUpdateCallLogToDb = true;
            } else {
                VoipLog.w("CallStateManagersetCallState To RINGING but mCurrentState is illegal");
            }
        } else if (state == CallState.SPEAKING) {
            if (canNowSetSpeaking()) {
                // Call-out success is counted only for outgoing calls; an incoming call reaching
                // SPEAKING is not counted here.
                if (mIsCallOut) {
                    MobclickAgent.onEvent(GlobalData.app(), "call_out_success");
                }
                // Only the called side switches to the engine's audio mode, and only when the
                // current mode differs.
                if (!mIsCallOut && DeviceUtils.isCompatibleMode() && mAudioManager.getMode() != mEngineAudioMode) {
                    mAudioManager.setMode(mEngineAudioMode);
                }
                mSpeakTime = System.currentTimeMillis();
                mCallLog.setAnsweredState(2);
                needUpdateCallLogToDb = true;
                // Posted as sticky so that screens subscribing later still receive the peer's voip
                // id.
                if (!joinedUsers.isEmpty()) {
                    EventBus.getDefault().postSticky(new StickySpeakingEvent(joinedUsers.get(0).getVoipID()));
                }
            } else {
                VoipLog.w("CallStateManagersetCallState To SPEAKING but mCurrentState is illegal,mCurrentState="
                        + mCurrentState);
                return;
            }
        } else if (state == CallState.GROUP_SPEAKING) {
            if (canNowSetGroupSpeaking()) {
                if (!mIsCallOut && DeviceUtils.isCompatibleMode() && mAudioManager.getMode() != mEngineAudioMode) {
                    mAudioManager.setMode(mEngineAudioMode);
                }
                mSpeakTime = System.currentTimeMillis();
                mCallLog.setAnsweredState(2);
                needUpdateCallLogToDb = true;
            } else {
                VoipLog.w("CallStateManagersetCallState To GROUP_SPEAKING but mCurrentState is illegal,mCurrentState="
                        + mCurrentState);
                return;
            }
        } else if ((state == CallState.LEAVING_ACTIVE) || (state == CallState.LEAVING_POSITIVE)) {
            // Leaving is idempotent: a second leave, or a leave while IDLE, returns before any
            // statistics or log changes.
            if (mCurrentState == CallState.LEAVING_ACTIVE || mCurrentState == CallState.LEAVING_POSITIVE
                    || mCurrentState == CallState.IDLE) {
                return;
            }
            // Puts back the mode captured at ring time if an incoming single call is left while
            // still ringing.
            if (DeviceUtils.isCompatibleMode() && mCurrentState == CallState.RINGING
                    && mInitialAudioMode != mAudioManager.getMode()) {
                mAudioManager.setMode(mInitialAudioMode);
            }
            // Any end that did not pass through SPEAKING counts as a deny.
            mIsDeny = ((mCurrentState == CallState.SPEAKING) ? false : true);
            if (mEngineAdapter != null && mCurrentState == CallState.SPEAKING && mEngineAdapter.hasStarted()) {
                // Speaking time in ms: for example, SPEAKING at 1,000 and a leave at 61,000 gives
                // 60,000.
                int callTime = (int) (System.currentTimeMillis() - mSpeakTime);
                CallTimeLog.getInstance().recordLongValue("call_time", callTime);
                StatisticUtils.recordCallTime(callTime,
                        EngineTypeUtils.getInstance().getEngineName());
            }
            // leaveRoom is called only after this side has joined the engine room.
            if (mEngineAdapter != null && mEngineAdapter.hasMeJoined()) {
                mEngineAdapter.leaveRoom();
            }
            mCallLog.setEndTime(System.currentTimeMillis());
            // A normal end is counted only when the engine reports no error; the no-crash success
            // below is counted on every leave that reaches this point.
            if (mEngineAdapter != null && !mEngineAdapter.isError()) {
                StatisticUtils.getInstance().addSuccessData(
                        EngineTypeUtils.getInstance().getEngineType() + "call_normal_end", "call_factor");
                VoipLog.e("CALL_NORMAL_END end");
            }
            StatisticUtils.getInstance().addSuccessData(
                    EngineTypeUtils.getInstance().getEngineType() + "call_no_crash", "call_factor");
            MobclickAgent.onEvent(GlobalData.app(),
                    "call_no_crash_success_" + EngineTypeUtils.getInstance().getEngineType());

            // The answered state depends on direction and stage. A call left from speaking keeps
            // the value set at SPEAKING. An incoming ring left actively gets 3, or passively 1
            // plus a missed-call notice. An outgoing invite left actively gets 0, or passively 4.
            if (mCurrentState == CallState.SPEAKING) {
                VoipLog.d("leave from speaking~");
            } else if (!mIsCallOut && mCurrentState == CallState.RINGING) {
                if (state == CallState.LEAVING_ACTIVE) {
                    mCallLog.setAnsweredState(3);
                } else {
                    // 主动挂断不产生未接来电
                    showSingleMissCallNotification(mSenderVuid);
                    mCallLog.setAnsweredState(1);
                }
            } else if (mIsCallOut && ((mCurrentState == CallState.INVITING) || (mCurrentState == CallState.INVITING_RING))) {
                if (state == CallState.LEAVING_ACTIVE) {
                    mCallLog.setAnsweredState(0);
                } else {
                    mCallLog.setAnsweredState(4);
                }
            }
            needUpdateCallLogToDb = true;
        } else if (state == CallState.GROUP_LEAVE_ACTIVE || state == CallState.GROUP_LEAVE_POSITIVE) {
            // Group version of the leave branch, with the same idempotence, audio restore and
            // answered-state rules keyed on the group states.
            if (mCurrentState == CallState.GROUP_LEAVE_ACTIVE || mCurrentState == CallState.GROUP_LEAVE_POSITIVE
                    || mCurrentState == CallState.IDLE) {
                return;
            }
            if (DeviceUtils.isCompatibleMode() && mCurrentState == CallState.GROUP_RING
                    && mInitialAudioMode != mAudioManager.getMode()) {
                mAudioManager.setMode(mInitialAudioMode);
            }
            mIsDeny = ((mCurrentState == CallState.GROUP_SPEAKING) ? false : true);
            if (mEngineAdapter != null && mEngineAdapter.hasMeJoined()) {
                mEngineAdapter.leaveRoom();
            }
            mCallLog.setEndTime(System.currentTimeMillis());
            if (mEngineAdapter != null && !mEngineAdapter.isError()) {
                StatisticUtils.getInstance().addSuccessData(
                        EngineTypeUtils.getInstance().getEngineType() + "call_normal_end", "call_factor");
                VoipLog.e("CALL_NORMAL_END end");
            }
            StatisticUtils.getInstance().addSuccessData(
                    EngineTypeUtils.getInstance().getEngineType() + "call_no_crash", "call_factor");
            MobclickAgent.onEvent(GlobalData.app(),
                    "call_no_crash_success_" + EngineTypeUtils.getInstance().getEngineType());

            if (mCurrentState == CallState.GROUP_SPEAKING) {
                VoipLog.d("leave from groupspeaking~");
            } else if (!mIsCallOut && mCurrentState == CallState.GROUP_RING) {
                if (state == CallState.GROUP_LEAVE_ACTIVE) {
                    mCallLog.setAnsweredState(3);
                } else {
                    showGroupMissCallNotification(mSenderVuid);
                    mCallLog.setAnsweredState(1);
                }
            } else if (mIsCallOut && (mCurrentState == CallState.GROUP_INVITING)) {
                if (state == CallState.GROUP_LEAVE_ACTIVE) {
                    mCallLog.setAnsweredState(0);
                } else {
                    mCallLog.setAnsweredState(4);
                }
            }
            needUpdateCallLogToDb = true;
        } else if (state == CallState.GROUP_INVITING) {
            // mRoomId must already be set, because it becomes the log's voip id, and that id
            // decides whether the row is written.
            mCallLog.setBuddyType(1);
            mCallLog.setVoipId(mRoomId);
            needUpdateCallLogToDb = true;
        } else if (state == CallState.CALL_TIMEOUT) {
            mCallLog.setAnsweredState(4);
            needUpdateCallLogToDb = true;
            MobclickAgent.onEvent(GlobalData.app(), "ring_and_time_out");
        } else if (state == CallState.INVITING_DENY) {
            if (mIsCallOut) {
                MobclickAgent.onEvent(GlobalData.app(), "call_out_deny");
            }
            mCallLog.setAnsweredState(4);
            needUpdateCallLogToDb = true;
            ToastUtils.showToast(GlobalData.app(), R.string.callee_in_call, Toast.LENGTH_LONG);
        } else if (state == CallState.BUSY) {
            if (mIsCallOut) {
                MobclickAgent.onEvent(GlobalData.app(), "call_out_busy");
            }
            ToastUtils.showToast(GlobalData.app(), R.string.callee_in_call,
                    Toast.LENGTH_LONG);
        } else if (state == CallState.INVITING_RING && mIsCallOut) {
            MobclickAgent.onEvent(GlobalData.app(), "call_out_ring");
        }
        mCurrentState = state;
        // before the tone: an end-call tone resets the manager, clearing the log on its own thread
        if (needUpdateCallLogToDb) {
            updateCallLogToDb();
        }
        // Posted after mCurrentState is assigned, so subscribers that call getCallState see the
        // new state.
        EventBus.getDefault().post(new CallStateChangeEvent(state));

        VoipMediaUtils.getInstance().playTone(state);

        // The engine is told only after the tone has been asked for, and only when an adapter
        // exists.
        if (mEngineAdapter != null && (state == CallState.SPEAKING || state == CallState.GROUP_SPEAKING)) {
            mEngineAdapter.onSpeaking();
        }
    }

    private void showSingleMissCallNotification(final long senderVuid) {
        // Skipped for a zero or unknown caller. The user lookup, database count and notification
        // run on the pool, off the caller's locked thread.
        if (senderVuid > 0) {
            ThreadPool.runOnPool(new Runnable() {
                @Override
                public void run() {
                    User senderUser = UserCache.getInstance().getUserByVoipIdAndNew(senderVuid, null);
                    // The missed-call count is read from the database for this peer as a single
                    // chat (type 0), and the same number is used for both the unread badge and the
                    // notification text.
                    int missedCount = ThreadDao.getInstance().getMissedCountByTarget(senderUser.getVoipID(), 0);
                    UnreadManager.getInstance().setUnreadNum(senderUser.getVoipID(), missedCount, false);
                    NotificationUtils.showMissCallNotification(VTalkApplication.getInstance(),
                            VTPhoneNumUtils.formatPhoneNum(senderUser.getDisplayName()),
                            String.format(GlobalData.app().getString(R.string.miss_call), missedCount),
                            senderUser.getVoipID(), 0);
                }
            });
        }
    }

    private void showGroupMissCallNotification(final long senderVuid) {
        if (senderVuid > 0) {
            // Copied now because destroy() may clear mRoomId to 0 before the pooled task runs.
            final long curRoomId = mRoomId;
            ThreadPool.runOnPool(new Runnable() {
                @Override
                public void run() {
                    User senderUser = UserCache.getInstance().getUserByVoipIdAndNew(senderVuid, null);
                    int missedCount = ThreadDao.getInstance().getMissedCountByTarget(curRoomId, 1);
                    UnreadManager.getInstance().setUnreadNum(curRoomId, missedCount, true);
                    NotificationUtils.showMissCallNotification(VTalkApplication.getInstance(),
                            VTPhoneNumUtils.formatPhoneNum(senderUser.getDisplayName()),
                            String.format(GlobalData.app().getString(R.string.miss_call), missedCount),
                            curRoomId, 1);
                }
            });
        }
    }

    public CallState getCallState() {
        return mCurrentState;
    }

    public boolean isIdle() {
        return mCurrentState == CallState.IDLE;
    }

    /**
     * Order matters: the engine is freed and fields are cleared before setCallState(IDLE). As a
     * result the IDLE event and tone run on a fresh state, and a new empty call log is created.
     * The idle listener then fires once and is dropped.
     */
    public void destroy() {
        destroyEngine();
        clear();
        CallTimeLog.getInstance().clear();
        setCallState(CallState.IDLE);
        if (mOnIdleListener != null) {
            mOnIdleListener.onIdle();
            mOnIdleListener = null;
        }
    }

    /**
     * Nulls the adapter even when it was already null, so the next startEngine always builds a new
     * one.
     */
    public void destroyEngine() {
        if (mEngineAdapter != null) {
            VoipLog.w("CallStateManager Conference mEngineAdapter.destroy()");
            mEngineAdapter.destroy(true);
        }
        mEngineAdapter = null;
    }

    public void reset() {
        // The timer, wake locks, engine type and camera are stopped at once. The full teardown is
        // posted to the handler thread, and the floating windows are removed on the UI thread
        // because they are views.
        destroyCheckNetworkAndElapseTimer();
        VoipLockUtils.getInstance().releaseAll();
        initHandlerThread();
        EngineTypeUtils.getInstance().resetEngine();
        if (mEngineAdapter != null) {
            mEngineAdapter.stopCamera();
        }
        mHandlerThread.post(new Runnable() {
            @Override
            public void run() {
                VoipLog.w("CallStateManager reset() ");
                if (sInstance != null) {
                    ThreadPool.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            FloatVideoWindow.getInstance().removeFloatVideoView();
                            FloatSpeakingWindow.getInstance().removeFloatSpeakingView();
                        }
                    });
                    CallStateManager.getsInstance().destroy();
                    // After destroy(), audio goes back to normal mode with the speakerphone off,
                    // whatever the call had set.
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    VoipMediaUtils.getInstance().setSpeakerphoneOn(false);
                }
            }
        });
    }

    public void setErrCode(int errCode) {
        // Ignored unless a call is active. 4001 moves the call to OFFLINE, any other non-zero code
        // to END_ON_ERROR, and 0 is stored without a transition.
        if (isBusy()) {
            mErrCode = errCode;
            if (errCode == 4001) {
                setCallState(CallState.OFFLINE);
            } else if (errCode != 0) {
                setCallState(CallState.END_ON_ERROR);
            }
        }
    }

    public int getErrCode() {
        return mErrCode;
    }

    public void joinUser(User user) {
        if (user == null) {
            return;
        }
        // Duplicates are found by equals() and skipped, and no event is posted for them.
        if (!joinedUsers.contains(user)) {
            VoipLog.w("CallStateManager joinUser user=" + user.toString());
            joinedUsers.add(user);
            MemberChangeEvent event = new MemberChangeEvent(user, MemberChangeEvent.EVENT_ACTION_TYPE_ADD);
            EventBus.getDefault().post(event);
        }
    }

    public void updateRoomMembers(List<User> users) {
        // A null or empty list leaves the current members and posts no event.
        if (users != null && users.size() > 0) {
            joinedUsers.clear();
            joinedUsers.addAll(users);
            MemberChangeEvent event = new MemberChangeEvent(MemberChangeEvent.EVENT_ACTION_TYPE_UPDATE_ALL);
            EventBus.getDefault().post(event);
        }
    }

    public void updateRoomMembers(List<User> users, long fromVuid) {
        if (users != null && users.size() > 0) {
            joinedUsers.clear();
            joinedUsers.addAll(users);
            MemberChangeEvent event = new MemberChangeEvent(MemberChangeEvent.EVENT_ACTION_TYPE_UPDATE_ALL, fromVuid);
            EventBus.getDefault().post(event);
        }
    }

    public void removeUser(User user) {
        // While an outgoing single invite is pending, losing the invited user is treated as a
        // deny, and the user stays in the list.
        if (joinedUsers.contains(user)
                && (mCurrentState == CallState.INVITING || mCurrentState == CallState.INVITING_RING)) {
            setCallState(CallState.INVITING_DENY);
        } else if (joinedUsers.contains(user)) {
            VoipLog.w("CallStateManager removeUser user=" + user.toString());
            joinedUsers.remove(user);
            MemberChangeEvent event = new MemberChangeEvent(user, MemberChangeEvent.EVENT_ACTION_TYPE_REMOVE);
            EventBus.getDefault().post(event);
            VoipLog.v("ONENIGHT", "removeUser:" + user.getVoipID());
            // The last member leaving ends the call as a passive leave.
            if (joinedUsers.isEmpty()) {
                setCallState(CallState.LEAVING_POSITIVE);
            }
        }
    }

    /**
     * Returns the live Vector itself, so callers see and cause later changes.
     */
    public Vector<User> getJoinedUsers() {
        return joinedUsers;
    }

    public long getRoomId() {
        return mRoomId;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public String getRoomIdAsStr() {
        return String.valueOf(mRoomId);
    }

    public void setRoomId(long roomId) {
        mRoomId = roomId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public String getMediaAcc() {
        return mMediaAcc;
    }

    public void setMediaAcc(String mediaacc) {
        mMediaAcc = mediaacc;
    }

    public boolean canReceiveInvitePush() {
        if (mCurrentState == CallState.IDLE) {
            return true;
        }
        return false;
    }

    /**
     * True in every state except IDLE, END_ON_ERROR and the four leave states.
     */
    public boolean isBusy() {
        if (mCurrentState != CallState.IDLE && mCurrentState != CallState.LEAVING_ACTIVE
                && mCurrentState != CallState.END_ON_ERROR && mCurrentState != CallState.LEAVING_POSITIVE
                && mCurrentState != CallState.GROUP_LEAVE_ACTIVE && mCurrentState != CallState.GROUP_LEAVE_POSITIVE) {
            return true;
        }
        return false;
    }

    public boolean canReceiveAcceptPush() {
        if (mCurrentState == CallState.SEND_INVITE || mCurrentState == CallState.INVITING
                || mCurrentState == CallState.INVITING_RING) {
            return true;
        }
        return false;
    }

    /**
     * Also accepted while ringing or speaking in a group, since more members can accept after the
     * call has started.
     */
    public boolean canReceiveGroupAcceptPush() {
        if (mCurrentState == CallState.SEND_GROUP_INVITE || mCurrentState == CallState.GROUP_INVITING
                || mCurrentState == CallState.GROUP_RING || mCurrentState == CallState.GROUP_SPEAKING) {
            return true;
        }
        return false;
    }

    /**
     * A busy reply only counts before the peer is reported ringing.
     */
    public boolean canReceiveBusyPush() {
        if (mCurrentState == CallState.SEND_INVITE || mCurrentState == CallState.INVITING) {
            return true;
        }
        return false;
    }

    public boolean canReceiveEventNotifyPush() {
        if (mCurrentState == CallState.SPEAKING) {
            return true;
        }
        return false;
    }

    public boolean canReceiveGroupEventNotifyPush() {
        if (mCurrentState == CallState.GROUP_SPEAKING) {
            return true;
        }
        return false;
    }

    public boolean canReceiveRingPush() {
        if (mCurrentState == CallState.SEND_INVITE || mCurrentState == CallState.INVITING) {
            return true;
        }
        return false;
    }

    public boolean canReceiveInviteResponse(String responseSignalSeq) {
        // Example: after setCurrentSignalSeq("a"), only a response carrying "a" returns true.
        // After clear(), the empty value rejects every response.
        if (!TextUtils.isEmpty(currentSignalSeq) && currentSignalSeq.equals(responseSignalSeq)) {
            return true;
        }
        return false;
    }

    public boolean canReceiveGroupInviteResponse() {
        if (mCurrentState == CallState.SEND_GROUP_INVITE) {
            return true;
        }
        return false;
    }

    public boolean canReceiveHeartBeatResponse() {
        // Covers the pre-answer and speaking stages of a single call; CALL_TIMEOUT and OFFLINE are
        // left out.
        if (mCurrentState == CallState.INVITING || mCurrentState == CallState.INVITING_RING
                || mCurrentState == CallState.RINGING || mCurrentState == CallState.SPEAKING) {
            return true;
        }
        return false;
    }

    public boolean canReceiveGroupHeartBeatResponse() {
        if (mCurrentState == CallState.GROUP_INVITING || mCurrentState == CallState.GROUP_RING
                || mCurrentState == CallState.GROUP_SPEAKING) {
            return true;
        }
        return false;
    }

    /**
     * True in the pre-speaking stages of both single and group calls.
     */
    public boolean canRegisterSensor() {
        if (mCurrentState == CallState.SEND_INVITE || mCurrentState == CallState.INVITING
                || mCurrentState == CallState.INVITING_RING || mCurrentState == CallState.RINGING

                || mCurrentState == CallState.SEND_GROUP_INVITE || mCurrentState == CallState.GROUP_INVITING
                || mCurrentState == CallState.GROUP_RING) {
            return true;
        }
        return false;
    }

    public boolean canPlayWaitingTone() {
        return mCurrentState == CallState.INVITING_RING || mCurrentState == CallState.GROUP_INVITING;
    }

    public boolean isPushTimeLegal(long pushTime) {
        // Strictly increasing, and it updates the mark as a side effect: with last 100, a push at
        // 100 is rejected and a push at 101 is accepted and becomes the new last.
        if (pushTime > lastPushTime) {
            lastPushTime = pushTime;
            return true;
        }
        return false;
    }

    public long getLastPushTime() {
        return lastPushTime;
    }

    public boolean isVideo() {
        return mMode == 2;
    }

    public boolean isSpeaking() {
        return mCurrentState == CallState.SPEAKING;
    }

    public boolean isRinging() {
        return mCurrentState == CallState.RINGING;
    }

    public boolean isGroupRinging() {
        return mCurrentState == CallState.GROUP_RING;
    }

    public boolean isGroupSpeaking() {
        return mCurrentState == CallState.GROUP_SPEAKING;
    }

    public void setIsVideoMode(boolean isVideoMode) {
        mMode = isVideoMode ? 2 : 1;
    }

    public boolean getIsCallOut() {
        return mIsCallOut;
    }

    public long getSpeakTime() {
        return mSpeakTime;
    }

    public void setCurrentSignalSeq(String currentSignalSeq) {
        this.currentSignalSeq = currentSignalSeq;
    }

    public void setInviteTime(long inviteTime) {
        this.mInviteTime = inviteTime;
    }

    public long getInviteTime() {
        return mInviteTime;
    }

    public void setAcceptTime(long acceptTime) {
        this.mAcceptTime = acceptTime;
    }

    public long getAcceptTime() {
        return mAcceptTime;
    }

    public boolean isGroupTalk() {
        // Relies on the ordering of CallState.getState(): every group state lies in the range from
        // SEND_GROUP_INVITE up to GROUP_LEAVE_POSITIVE.
        return mCurrentState.getState() >= CallState.SEND_GROUP_INVITE.getState()
                && mCurrentState.getState() <= CallState.GROUP_LEAVE_POSITIVE.getState();
    }

    /**
     * 判断通话对方是否处于同一通电话，此逻辑返回值为真才处理对方发来的心跳信令
     */
    public boolean canHandleHeartBeat() {
        return mCurrentState == CallState.RINGING || mCurrentState == CallState.SPEAKING;
    }

    public void setSenderVuid(long vuid) {
        mSenderVuid = vuid;
    }

    public long getSenderVuid() {
        return mSenderVuid;
    }

    public void setIsRejoin(boolean isRejoin) {
        mIsRejoin = isRejoin;
    }

    public boolean isDeny() {
        return mIsDeny;
    }

    public boolean isTimeout() {
        return mIsTimeout;
    }

    public void setIsTimeout(boolean isTimeout) {
        mIsTimeout = isTimeout;
    }

    public interface OnIdleListener {
        public void onIdle();
    }

    public void setOnIdleListener(OnIdleListener onIdleListener) {
        mOnIdleListener = onIdleListener;
    }

    /**
     * 判断是否正在单人通话中，且对方只有一个人并且是指定用户
     */
    public boolean isSpeaking(long vuid) {
        // Compares with the only joined user, so it is false in a single call that has zero or
        // several joined users.
        return joinedUsers != null && joinedUsers.size() == 1
                && joinedUsers.get(0).getVoipID() == vuid && isSpeaking();
    }

    public boolean isGroupSpeaking(long groupId) {
        return groupId == mRoomId && isGroupSpeaking();
    }

    public Timer initCheckNetworkAndElapseTimer() {
        // Created only once until reset() cancels it. A cancelled Timer cannot be scheduled again,
        // so the field is nulled there and the next call builds a new one. Both tasks start at
        // once: heartbeat every 10,000 ms, notification every 1,000 ms.
        if (mCheckNetworkAndElapseTimer == null) {
            mCheckNetworkAndElapseTimer = new Timer();
            mCheckNetworkAndElapseTimer.schedule(new HeartBeatTimerTask(), 0,
                    10000L);
            mCheckNetworkAndElapseTimer.schedule(new UpdateNotificationTask(), 0,
                    1000L);
        }
        return mCheckNetworkAndElapseTimer;
    }

    private void destroyCheckNetworkAndElapseTimer() {
        if (mCheckNetworkAndElapseTimer != null) {
            mCheckNetworkAndElapseTimer.cancel();
            mCheckNetworkAndElapseTimer = null;
        }
    }

    public void setIsNotified(boolean isNotified) {
        mIsNotified = isNotified;
    }

    public boolean isNotified() {
        return mIsNotified;
    }

    public void setFreeBtnStatus(boolean state) {
        mFreeBtnSelected = state;
    }

    public boolean getFreeBtnStatus() {
        return mFreeBtnSelected;
    }

    public void setEngineAudioMode() {
        // Records whatever mode the audio manager is in at this moment; setCallState later
        // reapplies it on the called side.
        mEngineAudioMode = mAudioManager.getMode();
    }

    public boolean needPlayWaitingTone() {
        return mNeedPlayWaitingTone;
    }

    public void setNeedPlayWaitingTone(boolean needPlayWaitingTone) {
        mNeedPlayWaitingTone = needPlayWaitingTone;
    }

    public void setIs2g(boolean is2g) {
        mIs2g = is2g;
    }

    public boolean is2g() {
        return mIs2g;
    }

    private JsonObject mPassInfo = new JsonObject();

    /**
     * 获取2G网络传递的json字符串
     *
     * @return 若是2g网络则返回{"remote_network":"2G"},否则返回""
     */
    public String get2GJson() {
        // A new object is built on each 2G call, so no key from an earlier call carries over;
        // otherwise the result is empty.
        String passInfo = "";
        if (mIs2g) {
            mPassInfo = new JsonObject();
            mPassInfo.put("remote_network", "2G");
            passInfo = mPassInfo.toJsonString();
        }
        return passInfo;
    }

    public void setIsRemote2g(boolean isRemote2g) {
        mIsRemote2g = isRemote2g;
    }

    public boolean isRemote2g() {
        return mIsRemote2g;
    }
}
