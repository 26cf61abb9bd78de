/*
 * Adapts a voice and video SDK engine to the IVideoEngine interface used by the call flow. SDK
 * callbacks become ConferenceCallBackEvent posts on EventBus, and call-control requests become SDK
 * calls. The SDK engine, its manager and the EngineWorker are static and shared by every instance,
 * while join, mute, speaking and render state is kept per instance. Most engine calls are wrapped
 * in Runnables posted to the worker and check for a non-null engine when they run, so such a
 * request made after destroy does nothing. A typical call runs the constructor, then joinRoom,
 * then the onJoinSuccess and onUserJoined callbacks, where onSpeaking lifts the mutes joinRoom
 * set, then leaveRoom or destroy.
 */
package com.mi.suliao.engine;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mi.suliao.R;
import com.mi.suliao.agora.AgoraCallbackHandler;
import com.mi.suliao.agora.AgoraSdkManager;
import com.mi.suliao.agora.AgoraStatistics;
import com.mi.suliao.agora.AgoraVideoBitrateUtils;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.CallTimeLog;
import com.mi.suliao.business.utils.Constants;
import com.mi.suliao.business.utils.SDCardUtils;
import com.mi.suliao.business.utils.StatisticUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.utils.VoipMediaUtils;
import com.mi.suliao.business.view.SmallMoveView;
import com.mi.suliao.controller.CallState;
import com.mi.suliao.controller.CallStateManager;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.signal.SignalSenderWorker;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import io.agoravoice.media.video.AgoraCameraAccessException;
import io.agoravoice.voiceengine.IAudioEventHandler;
import io.agoravoice.voiceengine.VideoCanvas;
import io.agoravoice.voiceengine.xm.AgoraAudioXM;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 声网引擎对接类，实现IVideoEngine引擎接口
 */
public class AgoraEngine implements IVideoEngine {
    /**
     * Shared by all instances. Each constructor reassigns it from the SDK manager and a destroy
     * task may set it back to null, so most uses check it at the moment they run.
     */
    private static AgoraAudioXM mAgoraEngine;
    private static AgoraSdkManager mAgoraSdkManager;
    /**
     * Starts true and is overwritten by the onLoad callback; playWaitingTone will not play while
     * it is false.
     */
    private boolean mHasLoad = true;
    /**
     * Set by joinRoom as soon as the join task is posted, not when the SDK confirms the join.
     * Cleared by leaveRoom, destroy's task and onLeave, and leaveRoom does nothing while it is
     * false.
     */
    private boolean mHasJoined = false;
    /**
     * Becomes true when a remote user joins; onSpeaking unmutes nothing until it is set.
     */
    private boolean mHasStarted = false;
    /**
     * True once the local side is set up, through onJoinSuccess or startCamera; stopVideo clears
     * it.
     */
    private boolean mIsLocalCreated = false;
    private static EngineWorker mEngineWorker;
    /**
     * Incremented by each constructor after it reassigns the shared engine, so a destroy task can
     * compare the value it saw when posted with the current one.
     */
    private static volatile int sEngineGeneration = 0;
    /**
     * Makes the video start delay statistic in onRemoteVidStreamCreated a one-time measurement per
     * instance.
     */
    private boolean mVideoFirstStart = false;
    /**
     * Remote uids whose video is available, in arrival order and without duplicates;
     * getPendingRemoteUid returns the first entry.
     */
    private List<String> mPendingUid = new ArrayList<>();
    /**
     * Both mute flags change only inside worker tasks, and only when an engine exists, so they can
     * lag behind a mute call that has just been made.
     */
    private boolean mIsMuteAudio = false;
    private boolean mIsMuteVideo = false;
    /**
     * Set by onError and never reset in this class.
     */
    private boolean mIsError = false;
    /**
     * Maps each renderer view this class created to the uid it shows, which lets showVideoOfUid
     * skip a rebind and lets unBindAllRender find every view.
     */
    private ConcurrentHashMap<SurfaceView, String> mRenderMap = new ConcurrentHashMap<>();
    /**
     * One-time flag: once onSpeaking has unmuted the call, later calls do nothing.
     */
    private Boolean mHasSpeaking = false;
    /**
     * One-time flag: the waiting tone is played at most once per instance.
     */
    private Boolean mHasPlayWaitingTone = false;
    /**
     * Stays -1 until the task posted by setVideoBitrateLimitation has run.
     */
    private int mAgoraVideoBitrateLimit = -1;

    public AgoraEngine(Activity act) {
        VoipLog.w("AgoraEngine()");
        // The worker and the SDK manager are created once and reused by later instances.
        if (mEngineWorker == null) {
            mEngineWorker = new EngineWorker();
        }
        if (mAgoraSdkManager == null) {
            mAgoraSdkManager = new AgoraSdkManager();
        }
        // This mute is queued to the worker. It acts on whatever engine the shared field holds
        // when the task runs and is skipped if that field is still null.
        muteVideo();
        mAgoraSdkManager.init(agoraCallBack);
        CallTimeLog.getInstance().recordTime(
                "engine_caller_init");
        mAgoraEngine = mAgoraSdkManager.getAgoraAudio();
        // Incremented only after the shared engine is reassigned, so a destroy task posted earlier
        // can see that a newer instance took over.
        sEngineGeneration++;
        // Both calls depend on the engine field set above: the bitrate task and the log setup each
        // skip when it is null.
        setVideoBitrateLimitation();
        LogConfig();
    }

    /**
     * Receives SDK events through the manager. Each handler records timing, updates this
     * instance's flags and forwards the event to EventBus as a ConferenceCallBackEvent with a
     * numeric code.
     */
    private AgoraCallbackHandler.AgoraCallBack agoraCallBack = new AgoraCallbackHandler.AgoraCallBack() {
        @Override
        public void onUserJoined(int uid, int elapsed) {
            VoipLog.w("AgoraEngine mAgoraCallback onUserJoined uid="
                    + uid);
            // Must be set before onSpeaking runs, because onSpeaking does nothing until
            // mHasStarted is true.
            mHasStarted = true;
            onSpeaking();
            CallTimeLog.getInstance().recordTime(
                    "engine_join_room_onJoin_remote");
            EventBus.getDefault().post(
                    new MiEngineAdapter.ConferenceCallBackEvent(
                            1, String.valueOf(uid)));
        }

        @Override
        public void onJoinSuccess() {
            VoipLog.w("AgoraEngine mAgoraCallback onJoinSuccess");
            CallTimeLog.getInstance().recordTime(
                    "engine_join_room_onJoin_myself");
            // Signalling is notified even when no engine adapter exists; the statistics, flag and
            // event below need the adapter.
            SignalSenderWorker.getInstance().onJoined();
            if (CallStateManager.getsInstance().getEnginAdapter() != null) {
                if (CallStateManager.getsInstance().getIsCallOut()) {
                    // The monitor entry spans from the adapter's join-room time to now, keyed by
                    // call direction.
                    StatisticUtils.addToMiLinkMonitor("engine_establish_call_out_"
                                    + EngineTypeUtils.EngineType.AGORA.getEngineType(), 0,
                            CallStateManager.getsInstance().getEnginAdapter().getJoinRoomTime(),
                            System.currentTimeMillis());
                } else {
                    StatisticUtils.addToMiLinkMonitor("engine_establish_call_in_"
                                    + EngineTypeUtils.EngineType.AGORA.getEngineType(), 0,
                            CallStateManager.getsInstance().getEnginAdapter().getJoinRoomTime(),
                            System.currentTimeMillis());
                }
                mIsLocalCreated = true;
                EventBus.getDefault().post(
                        new MiEngineAdapter.ConferenceCallBackEvent(
                                9, null));
            }
        }

        @Override
        public void onRemoteVidStreamCreated(String uid) {
            VoipLog.w("AgoraEngine mAgoraCallback onRemoteVidStreamCreated uid=" + uid);
            CallTimeLog.getInstance().recordTime(
                    "engine_onRemote_stream_created");
            // Repeated stream notices for the same uid keep a single entry in the list.
            if (!mPendingUid.contains(uid)) {
                mPendingUid.add(uid);
            }

            // Only the first stream per instance is timed, and only for an incoming call with a
            // recorded accept time. For example, an accept at t=10000 ms and a stream at t=10600
            // ms record a delay of 600.
            if (!mVideoFirstStart) {
                mVideoFirstStart = true;
                long timeGap = CallStateManager.getsInstance().getAcceptTime();
                if (timeGap != 0 && !CallStateManager.getsInstance().getIsCallOut()) {
                    StatisticUtils.getInstance().addTime("video_start_positive_delay", "delay_factor",
                            System.currentTimeMillis() - timeGap);
                }
            }
            EventBus.getDefault().post(
                    new MiEngineAdapter.ConferenceCallBackEvent(
                            5, uid));
        }

        @Override
        public void onLoad(boolean isOnLoad) {
            VoipLog.w("AgoraEngine mAgoraCallback onLoad isOnLoad=" + isOnLoad);
            CallTimeLog.getInstance().recordTime(
                    "engine_init_onLoad");
            // Overwrites the default of true, so a failed load makes getHasLoad false and blocks
            // the waiting tone.
            mHasLoad = isOnLoad;
            if (isOnLoad) {
                SignalSenderWorker.getInstance().onEnginLoaded();
                StatisticUtils.addToMiLinkMonitor("engine_init_"
                        + EngineTypeUtils.EngineType.AGORA.getEngineType(), 0);
            } else {
                // A failed load reports the current engine type to signalling and shows a toast;
                // event 0 carries the boolean either way.
                SignalSenderWorker.onEngineInitTimeOutOrFailed(EngineTypeUtils.getInstance().getEngineType());
                ToastUtils.showToast(GlobalData.app(), "引擎初始化失败！");
            }

            EventBus.getDefault().post(
                    new MiEngineAdapter.ConferenceCallBackEvent(
                            0, isOnLoad));
        }

        @Override
        public void onLeave(String uid) {
            CallTimeLog.getInstance().recordTime(
                    "engine_onLeave");

            VoipLog.w("AgoraEngine onLeave: uid="
                    + uid);
            // Clears the joined flag so that a later leaveRoom does nothing.
            mHasJoined = false;
            EventBus.getDefault().post(
                    new MiEngineAdapter.ConferenceCallBackEvent(
                            2,
                            uid));
        }

        @Override
        public void onRemoteMute(int uid, boolean isMute) {
            VoipLog.w("AgoraEngine mAgoraCallback onRemoteMute uid=" + uid);
            // Mute changes are ignored while a group call is still inviting or ringing.
            if (CallStateManager.getsInstance().getCallState() != CallState.GROUP_INVITING
                    && CallStateManager.getsInstance().getCallState() != CallState.GROUP_RING) {
                if (isMute) {
                    // A mute drops the uid only once the call is speaking; before that the uid
                    // stays pending and no event is posted.
                    if (CallStateManager.getsInstance().isGroupSpeaking() || CallStateManager.getsInstance().isSpeaking()) {
                        mPendingUid.remove(String.valueOf(uid));
                        EventBus.getDefault().post(
                                new MiEngineAdapter.ConferenceCallBackEvent(
                                        6, String.valueOf(uid)));
                    }
                } else {
                    VoipLog.w("AgoraEngine mAgoraCallback onRemoteMute process add");
                    // An unmute restores the uid as pending and posts the same code as a newly
                    // created remote stream.
                    if (!mPendingUid.contains(String.valueOf(uid))) {
                        mPendingUid.add(String.valueOf(uid));
                    }
                    EventBus.getDefault().post(
                            new MiEngineAdapter.ConferenceCallBackEvent(
                                    5, String.valueOf(uid)));
                }
            } else {
                VoipLog.d("AgoraEngine", "telephone not yet ready ,so don't set remote mute");
            }
        }

        @Override
        public void onRemoteFirstAudioFrame(String uid) {
            // Only records timing by call direction; no event is posted for the first audio frame.
            CallTimeLog.getInstance().recordTime(
                    CallStateManager.getsInstance().getIsCallOut() ?
                            "engine_caller_get_first_audio" :
                            "engine_callee_get_first_audio");

            VoipLog.w("mAgoraCallback onGetFirstAudioSample");
        }

        @Override
        public void onRemoteFirstVideoFrame(String uid) {
            CallTimeLog.getInstance().recordTime(
                    CallStateManager.getsInstance().getIsCallOut() ?
                            "engine_caller_get_first_video" :
                            "engine_callee_get_first_video");
            VoipLog.w("mAgoraCallback onGetFirstVideoSample");
            // Unlike the audio case, the first video frame is also forwarded with the uid.
            EventBus.getDefault().post(
                    new MiEngineAdapter.ConferenceCallBackEvent(
                            13, uid));
        }

        @Override
        public void onSpeakerReport(IAudioEventHandler.SpeakerInfo[] speakers) {
            EventBus.getDefault().post(
                    new MiEngineAdapter.ConferenceCallBackEvent(
                            11, speakers));
        }

        @Override
        public void onError(int errorCode) {
            // Marks the engine as failed for isError, shows the code in debug builds only, and
            // counts the error in analytics.
            mIsError = true;
            VoipLog.w("mAgoraCallback onError :" + errorCode);
            if (Constants.isDebugBuild) {
                ToastUtils.showToast(GlobalData.app(),"Agora Engine onError:" + errorCode);
            }
            MobclickAgent.onEvent(GlobalData.app(), "call_cancel_for_engine_error");
        }

        @Override
        public void onConnectionLost() {
            CallTimeLog.getInstance().recordTime(
                    "engine_connection_lost");
            VoipLog.w("mAgoraCallback agora engine loss");
        }

        @Override
        public void onCameraReady() {
            CallTimeLog.getInstance().recordTime(
                    "engine_on_camera_start");
        }
    };

    @Override
    public String getPendingRemoteUid() {
        // Returns an empty string when no remote video is pending, otherwise the oldest pending
        // uid.
        return mPendingUid.size() == 0 ? "" : mPendingUid.get(0);
    }

    @Override
    public List<String> getGroupPendingRemoteUid() {
        // Returns the same list object, so callers see later adds and removes.
        return mPendingUid;
    }

    @Override
    public boolean hasStarted() {
        return mHasStarted;
    }

    @Override
    public boolean hasMeJoined() {
        return mHasJoined;
    }

    /**
     * This engine takes no action on orientation changes.
     */
    @Override
    public void setOrientation(int orientation) {
    }

    @Override
    public void muteAudio() {
        // The flag is set inside the task after the engine call, so isMuteAudio can still read
        // false right after this returns.
        mEngineWorker.post(new Runnable() {
            @Override
            public void run() {
                if (mAgoraEngine != null) {
                    mAgoraEngine.muteAudio(true);
                    mIsMuteAudio = true;
                }
            }
        });
    }

    @Override
    public void muteVideo() {
        mEngineWorker.post(new Runnable() {
            @Override
            public void run() {
                if (mAgoraEngine != null) {
                    mAgoraEngine.muteVideo(true);
                    mIsMuteVideo = true;
                }
            }
        });
    }

    @Override
    public boolean isMuteAudio() {
        return mIsMuteAudio;
    }

    @Override
    public boolean isMuteVideo() {
        return mIsMuteVideo;
    }

    @Override
    public void unMuteAudio() {
        // This unmute also unmutes peers' audio, and it is the only mute method that checks the
        // worker for null.
        if (mEngineWorker != null) {
            mEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mAgoraEngine != null) {
                        mAgoraEngine.muteAudio(false);
                        VoipLog.d("AgoraEngine", "agora engine unmute audio");
                        mAgoraEngine.mutePeersAudio(false);
                        mIsMuteAudio = false;
                    }
                }
            });
        }
    }

    @Override
    public boolean isLocalCreated() {
        return mIsLocalCreated;
    }

    @Override
    public void unMuteVideo() {
        mEngineWorker.post(new Runnable() {
            @Override
            public void run() {
                if (mAgoraEngine != null) {
                    // Here the flag is cleared before the engine call, the reverse of the order
                    // the mute methods use.
                    mIsMuteVideo = false;
                    mAgoraEngine.muteVideo(false);
                }
            }
        });
    }

    @Override
    public void startVideo() {
        mEngineWorker.post(new Runnable() {
            @Override
            public void run() {
                if (mAgoraEngine != null) {
                    try {
                        VoipLog.d("AgoraEngine", "agora engine start video");
                        // Peers' video and audio are unmuted before local video starts; a camera
                        // access failure is printed and then ignored.
                        mAgoraEngine.mutePeersVideo(false);
                        mAgoraEngine.mutePeersAudio(false);
                        mAgoraEngine.startVideo();
                    } catch (AgoraCameraAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void stopVideo() {
        mEngineWorker.post(new Runnable() {
            @Override
            public void run() {
                if (mAgoraEngine != null) {
                    try {
                        // Peers' video is muted first. The local-created flag is cleared and event
                        // 12 is posted only when stopVideo returns without a camera exception.
                        mAgoraEngine.mutePeersVideo(true);
                        mAgoraEngine.stopVideo();
                        mIsLocalCreated = false;
                        EventBus.getDefault().post(
                                new MiEngineAdapter.ConferenceCallBackEvent(
                                        12, null));
                    } catch (AgoraCameraAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void switchCamera() {
        mEngineWorker.post(new Runnable() {
            @Override
            public void run() {
                if (mAgoraEngine != null) {
                    try {
                        mAgoraEngine.switchCamera();
                    } catch (AgoraCameraAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void joinRoom() {
        // Join timing is recorded on the caller's thread, before the join task runs.
        CallTimeLog.getInstance().recordTime(
                "engine_join_room");
        mEngineWorker.post(new Runnable() {
            @Override
            public void run() {
                if (mAgoraEngine != null) {
                    // The room id from CallStateManager becomes the channel name.
                    String channel = String.valueOf(CallStateManager.getsInstance()
                            .getRoomId());
                    // Focus is requested and local and remote audio and video are muted before
                    // joining; onSpeaking lifts these mutes once a remote user has joined.
                    requestAudioFocus();
                    muteVideo();
                    muteAudio();
                    mAgoraEngine.mutePeersVideo(true);
                    mAgoraEngine.mutePeersAudio(true);
                    mAgoraSdkManager.joinChannel(channel, "", VTAccountManager.getInstance().getVoipIdAsInt());
                }
            }
        });
        // Set right after posting, so hasMeJoined reads true before the join task has run.
        mHasJoined = true;
    }

    @Override
    public void leaveRoom() {
        // A second call, or a call made before joinRoom, does nothing.
        if (mHasJoined) {
            // Audio focus is released on the caller's thread; the leave itself runs in the worker
            // task.
            abandonAudioFocus();
            CallTimeLog.getInstance().recordTime(
                    "engine_leave_room");
            mEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mAgoraEngine != null) {
                        mAgoraEngine.leaveChannel();
                        // Statistics are read from the engine after leaving and stored as one
                        // comma-joined string of the local, remote and phone figures.
                        AgoraStatistics agoraStatistics = new AgoraStatistics(mAgoraEngine);
                        if (agoraStatistics != null) {
                            List<String> EngineStatistics = new ArrayList<String>();
                            EngineStatistics.add(agoraStatistics.getLocalMediaStatisticsForTrace());
                            EngineStatistics.add(agoraStatistics.getRemoteMediaStatisticsFortrace());
                            EngineStatistics.add(agoraStatistics.getPhoneStatistics());
                            CallTimeLog.getInstance().recordStringValue(
                                    "engine_agora_statistcs", TextUtils.join(",", EngineStatistics));
                        }
                    }
                }
            });
            mHasJoined = false;
        }
    }

    @Override
    public String getOutVideoStat() {
        // Not supported by this engine; returns an empty string.
        return "";
    }

    @Override
    public void showVideoOfUid(RelativeLayout layout, String vid, int width,
                               int height, boolean isTop, boolean isForce) {
        // Nothing is bound without an engine or a layout.
        if (mAgoraEngine == null || layout == null)
            return;

        // The layout's own size is updated even when the binding below is skipped.
        ViewGroup.LayoutParams lp = layout.getLayoutParams();

        if (lp != null) {
            lp.width = width;
            lp.height = height;
        }

        // An empty vid means the local user, recorded in the render map under the user's own VoIP
        // id.
        String uid = TextUtils.isEmpty(vid) ?
                VTAccountManager.getInstance().getVoipId() : vid;

        if (!isForce) {
            // Without isForce, a rebind is skipped when the first child is a renderer already
            // mapped to this uid and the stored size matches. For example, a layout bound for uid
            // "42" at 320x240 and asked again for "42" at 320x240 returns here; the same uid at
            // 640x480 is rebuilt.
            boolean needDoBind = true;
            if (layout.getChildCount() > 0
                    && (layout.getChildAt(0) instanceof SurfaceView)) {
                SurfaceView vsv = (SurfaceView) layout.getChildAt(0);
                if (mRenderMap.containsKey(vsv) && uid.equals(mRenderMap.get(vsv))) {
                    if (layout.getTag(R.id.tag_first) != null && layout.getTag(R.id.tag_second) != null) {
                        // The width and height were stored as Integer tags on the last bind and
                        // are parsed back through their string form.
                        int w = Integer.valueOf(String.valueOf(layout.getTag(R.id.tag_first)));
                        int h = Integer.valueOf(String.valueOf(layout.getTag(R.id.tag_second)));
                        VoipLog.d("showVideoOfUid uid=" + uid + ",w=" + w + ",h=" + h);
                        if ((w == width)&&(h == height)) {
                            needDoBind = false;
                        }
                    }
                }
            }
            VoipLog.d("showVideoOfUid agora uid=" + uid + ",needDoBind=" + needDoBind + ", layout=" + layout.hashCode());

            if (!needDoBind) {
                return;
            }
        }

        // The old renderer is removed from the map before the layout is emptied, so the map never
        // points to a detached view from this layout.
        if (layout.getChildCount() > 0) {
            View v = layout.getChildAt(0);
            if (v instanceof SurfaceView) {
                mRenderMap.remove(v);
            }
            layout.removeAllViews();
        }

        layout.setVisibility(View.VISIBLE);
        // A fresh renderer view is created for every bind.
        SurfaceView view = AgoraAudioXM.CreateRendererView(GlobalData.app(), true);

        if (layout instanceof SmallMoveView) {
            layout.setBackgroundResource(2131230942);
        }

        // The local user gets a local canvas with capture and rendering enabled; any other vid
        // gets a remote canvas.
        if (TextUtils.isEmpty(vid)) {
            VideoCanvas videoCanvas = new VideoCanvas(view);
            try {
                CallTimeLog.getInstance().recordTime("app_ui_bind_render");
                if (mAgoraEngine != null) {
                    mAgoraEngine.setupLocalVideo(videoCanvas);
                    mAgoraEngine.enableLocalVideoCapture(true);
                    mAgoraEngine.enableLocalVideoRender(true);
                }
            } catch (AgoraCameraAccessException e) {
                VoipLog.e(e);
            }
        } else {
            try {
                // The remote uid must be a decimal number, because it is parsed with
                // Integer.valueOf.
                VideoCanvas videoCanvas = new VideoCanvas(view,
                        1, Integer.valueOf(uid));
                CallTimeLog.getInstance().recordTime("app_ui_bind_render");
                if (mAgoraEngine != null) {
                    mAgoraEngine.setupRemoteVideo(videoCanvas);
                }
            } catch (AgoraCameraAccessException e) {
                VoipLog.e(e);
            }
        }
        layout.addView(view, new RelativeLayout.LayoutParams(
                width, height));
        // The stored size tags and the map entry let the next non-forced call with the same uid
        // and size skip rebinding.
        layout.setTag(R.id.tag_first, width);
        layout.setTag(R.id.tag_second, height);
        mRenderMap.put(view, uid);
        if (isTop) {
            // Puts this surface above another SurfaceView in the same window.
            view.setZOrderMediaOverlay(true);
        }
    }

    @Override
    public void removeViewOfUid(RelativeLayout layout, String uid) {
        // Removes the layout's first-child renderer from the map, empties the layout and hides it.
        if (layout != null) {
            if (layout.getChildCount() > 0) {
                View v = layout.getChildAt(0);
                if (v instanceof SurfaceView) {
                    mRenderMap.remove(v);
                }
                layout.removeAllViews();
            }
            layout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void switchRenderWithUid(String uid1, String uid2) {
        if (mAgoraEngine != null) {
            // An empty uid counts as 0, and equal uids skip the switch. For example, "12" and ""
            // call switchView(12, 0), while "" and "" do nothing.
            int firstUid = 0;
            int secondUid = 0;
            if (!TextUtils.isEmpty(uid1)) {
                firstUid = Integer.valueOf(uid1);
            }
            if (!TextUtils.isEmpty(uid2)) {
                secondUid = Integer.valueOf(uid2);
            }
            if (firstUid != secondUid) {
                mAgoraEngine.switchView(firstUid, secondUid);
            }
        }
    }

    @Override
    public void setSpeaker(final boolean on) {
        mEngineWorker.post(new Runnable() {
            @Override
            public void run() {
                // The requested state is forced off when VoipMediaUtils reports that the speaker
                // cannot be enabled.
                boolean isOn = on;
                if (!VoipMediaUtils.getInstance().canEnableSpeaker()) {
                    isOn = false;
                }
                if (mAgoraEngine != null) {
                    // The engine is called only when the current speakerphone state differs from
                    // the target.
                    if (VoipMediaUtils.getInstance().isSpeakerphoneOn() != isOn) {
                        mAgoraEngine.setSpeaker(isOn);
                    }
                }
                VoipLog.d("AgoraEngine", "setSpeaker SwitchSpeaker: target = " + isOn + ", current = " + VoipMediaUtils.getInstance().isSpeakerphoneOn());
            }
        });
    }

    @Override
    public void setSpeakerForce(final boolean on) {
        // Unlike setSpeaker, this skips the canEnableSpeaker check and applies the requested state
        // directly.
        if (mAgoraEngine != null) {
            mEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (VoipMediaUtils.getInstance().isSpeakerphoneOn() != on) {
                        mAgoraEngine.setSpeaker(on);
                    }
                    VoipLog.d("AgoraEngine", "setSpeakerForce SwitchSpeaker: target = " + on + ", current = " + VoipMediaUtils.getInstance().isSpeakerphoneOn());
                }
            });
        }
    }

    @Override
    public void unBindAllRender() {
        if (mEngineWorker != null) {
            mEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the worker, which reads each renderer's parent and posts the actual
                    // removal to the UI thread through ThreadPool.
                    if (mRenderMap.size() > 0) {
                        for (SurfaceView render : mRenderMap.keySet()) {
                            final ViewGroup parent = (ViewGroup) render.getParent();
                            final SurfaceView r = render;
                            ThreadPool.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    if (parent != null) {
                                        parent.removeView(r);
                                    }
                                }
                            });
                        }
                        // Cleared right after the removals are scheduled, so the map is empty even
                        // before they have run on the UI thread.
                        mRenderMap.clear();
                    }
                }
            });
        }
    }

    @Override
    public void destroy(boolean destroyEngine) {
        // Leaving always happens, and the shared engine is nulled unless a newer AgoraEngine has
        // assigned it since; destroyEngine only controls detaching the callback below.
        final int generation = sEngineGeneration;
        // Audio focus is released on the caller's thread before the leave task is posted.
        abandonAudioFocus();
        mEngineWorker.post(new Runnable() {
            @Override
            public void run() {
                if (mAgoraEngine != null) {
                    mAgoraEngine.leaveChannel();
                    if (generation == sEngineGeneration) {
                        mAgoraEngine = null;
                    }
                    // The started and joined flags are reset only when an engine was present when
                    // the task ran.
                    mHasStarted = false;
                    mHasJoined = false;
                }
            }
        });
        // When destroyEngine is true, the manager's media handler gets a null callback in place of
        // agoraCallBack.
        if (destroyEngine && mAgoraSdkManager != null) {
            if (mAgoraSdkManager.getMediaHandlerMgr() != null) {
                mAgoraSdkManager.getMediaHandlerMgr().setAgoraCallBack(null);
            }
        }
    }

    @Override
    public boolean getHasLoad() {
        return mHasLoad;
    }

    @Override
    public void startCamera() {
        try {
            // The flag and event 9 are set before the camera starts, so they stay set even when
            // startCamera throws a camera access exception.
            this.mIsLocalCreated = true;
            EventBus.getDefault().post(
                    new MiEngineAdapter.ConferenceCallBackEvent(
                            9, null));
            mAgoraEngine.startCamera();
        } catch (AgoraCameraAccessException e) {
            VoipLog.e(e);
        }
        // The timing is recorded whether or not the camera started.
        CallTimeLog.getInstance().recordTime("engine_start_camera");
    }

    @Override
    public void stopCamera() {
        if (mAgoraEngine != null) {
            try {
                mAgoraEngine.stopCamera();
            } catch (AgoraCameraAccessException ex) {
                VoipLog.e(ex);
            }
        }
    }

    @Override
    public void playWaitingTone() {
        if (mAgoraEngine != null) {
            synchronized (mHasPlayWaitingTone) {
                // Plays only once per instance, only after a successful load, and only when
                // CallStateManager allows it.
                if (mHasLoad && !mHasPlayWaitingTone) {
                    if (CallStateManager.getsInstance().canPlayWaitingTone()) {
                        // The speaker target follows the call type: on for a video call and off
                        // for a voice call, and always off when the speaker cannot be enabled.
                        boolean isOn = CallStateManager.getsInstance().isVideo();
                        if (!VoipMediaUtils.getInstance().canEnableSpeaker()) {
                            isOn = false;
                        }
                        if (VoipMediaUtils.getInstance().isSpeakerphoneOn() != isOn) {
                            mAgoraEngine.setSpeaker(isOn);
                        }
                        VoipMediaUtils.getInstance().playWaitingTone();
                        VoipLog.d("AgoraEngine", "playWaitingTone SwitchSpeaker: target = " + isOn + ", current = " + VoipMediaUtils.getInstance().isSpeakerphoneOn() + ", Mode = " + VoipMediaUtils.getInstance().getAudioManager().getMode());
                        mHasPlayWaitingTone = true;
                    }
                }
            }
        }
    }

    @Override
    public boolean isError() {
        return mIsError;
    }

    @Override
    public void setLocalNetWork(final String network) {
        mEngineWorker.post(new Runnable() {
            @Override
            public void run() {
                if (mAgoraEngine != null) {
                    try {
                        VoipLog.d("AgoraEngine", "setLocalNetWork");
                        if (!TextUtils.isEmpty(network)) {
                            // Only the exact string "2G" counts as 2G. Video runs only when
                            // neither side is on 2G. For example, local "4G" with a remote side
                            // marked 2G stops video, while an empty string changes nothing.
                            boolean isSet2g = "2G".equals(network);

                            CallStateManager.getsInstance().setIs2g(isSet2g);
                            if (!CallStateManager.getsInstance().isRemote2g()
                                    && !isSet2g) {
                                mAgoraEngine.startVideo();
                            } else {
                                mAgoraEngine.stopVideo();
                            }
                        }
                    } catch (AgoraCameraAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void setRemoteNetWork(final String network) {
        mEngineWorker.post(new Runnable() {
            @Override
            public void run() {
                if (mAgoraEngine != null) {
                    try {
                        VoipLog.d("AgoraEngine", "setRemoteNetWork");
                        if (!TextUtils.isEmpty(network)) {
                            boolean isSet2g = "2G".equals(network);
                            // Mirrors setLocalNetWork: the remote flag is stored, then video
                            // starts only if the local side is not on 2G either.
                            CallStateManager.getsInstance().setIsRemote2g(isSet2g);
                            if (!CallStateManager.getsInstance().is2g()
                                    && !isSet2g) {
                                mAgoraEngine.startVideo();
                            } else {
                                mAgoraEngine.stopVideo();
                            }
                        }
                    } catch (AgoraCameraAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void setPowerStatus(int power, boolean isCharge) {
        // Power state is logged when an engine exists and is not passed to the engine.
        if (mAgoraEngine != null) {
            VoipLog.d("AgoraEngine", "setPowerStatus");
        }
    }

    /**
     * Unmutes only peers' audio and leaves the local microphone mute as it is.
     */
    public void unMuteSpeaker() {
        mEngineWorker.post(new Runnable() {
            @Override
            public void run() {
                if (mAgoraEngine != null) {
                    mAgoraEngine.mutePeersAudio(false);
                }
            }
        });
    }

    public void setVideoBitrateLimitation() {
        mEngineWorker.post(new Runnable() {
            @Override
            public void run() {
                // The limit is stored even when no engine exists, so getVideoBitrateLimit reflects
                // it once this task has run.
                mAgoraVideoBitrateLimit = AgoraVideoBitrateUtils.getInstance().getVideoBitrateLimit();
                if (mAgoraEngine != null) {
                    try {
                        mAgoraEngine.setVideoMaxBitrate(mAgoraVideoBitrateLimit);
                        VoipLog.d("AgoraEngine", "mAgoraVideoBitrateLimit:" + mAgoraVideoBitrateLimit);
                    } catch (AgoraCameraAccessException e) {
                        VoipLog.e(e);
                    }
                }
            }
        });
    }

    @Override
    public String getBitRate() {
        // Returns the average bitrate from a new statistics reader as text, or an empty string
        // when there is no engine or the reader reports -1.
        if(mAgoraEngine != null) {
            AgoraStatistics agoraStatistics = new AgoraStatistics(mAgoraEngine);
            if (agoraStatistics.getAverageBitRate() != -1) {
                VoipLog.d("AgoraEngine", "agora average bitrate : " + agoraStatistics.getAverageBitRate());
                return String.valueOf(agoraStatistics.getAverageBitRate());
            }
            return "";
        }
        return "";
    }

    @Override
    public int getVideoBitrateLimit() {
        return mAgoraVideoBitrateLimit;
    }

    @Override
    public boolean checkStartVideoStatus() {
        // Always returns true for this engine.
        return true;
    }

    @Override
    public void onSpeaking() {
        synchronized (mHasSpeaking) {
            if (!mHasSpeaking) {
                // Needs a remote user to have joined and the call to be in one-to-one or group
                // speaking state; until both hold, later calls retry.
                if (mHasStarted) {
                    if (CallStateManager.getsInstance().isSpeaking()
                            || CallStateManager.getsInstance().isGroupSpeaking()) {
                        // Video starts only for video calls where neither side is on 2G; audio is
                        // unmuted in every case that reaches this point.
                        if (CallStateManager.getsInstance().isVideo()
                                && !CallStateManager.getsInstance().is2g() && !CallStateManager.getsInstance().isRemote2g()) {
                            startVideo();
                        }
                        unMuteSpeaker();
                        unMuteAudio();
                        // Set last, so the unmutes are queued exactly once.
                        mHasSpeaking = true;
                    }
                }
            }
        }
    }

    private AudioManager mAm;

    /**
     * On losing focus the listener gives up its registration; on regaining it the audio mode
     * returns to in-communication.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                mAm.abandonAudioFocus(this);
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                mAm.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        }
    };

    /**
     * The AudioManager is fetched again on each call, and the listener uses the one stored by the
     * most recent fetch.
     */
    public boolean requestAudioFocus() {
        mAm = (AudioManager) VTalkApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        int result = mAm.requestAudioFocus(afChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        // A failed request returns false and leaves the audio mode unchanged; a granted request
        // also switches to in-communication mode.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            return false;
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAm.setMode(AudioManager.MODE_IN_COMMUNICATION);
            return true;
        } else {
            // Any result other than granted or failed throws an IllegalAccessError.
            throw new IllegalAccessError(
                    "Trespass");
        }
    }

    /**
     * Uses the same listener object that requestAudioFocus registered, so this releases that
     * request.
     */
    public void abandonAudioFocus() {
        mAm = (AudioManager) VTalkApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        mAm.abandonAudioFocus(afChangeListener);
    }

    public void LogConfig() {
        // Runs only when external storage is usable and an engine exists. It creates
        // voip-data/agora under external storage and points the SDK's log file there through a
        // JSON profile.
        if(SDCardUtils.isSDCardUseful() && mAgoraEngine != null) {
            File folder = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath()
                    + File.separator
                    + "voip-data"
                    + File.separator
                    + "agora");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File file = new File(folder.getAbsolutePath(),
                    "agorasdk.log");

            mAgoraEngine.setProfile(
                    "{\"mediaSdk\":{\"logFile\":\""
                            + file.getAbsolutePath() + "\"}}",
                    true);
        }
    }
}
