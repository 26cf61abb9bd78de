/*
 * Adapts the ConferenceManager SDK to the IVideoEngine interface for one call. The constructor
 * creates the manager and posts its init. Most control methods then post a Runnable to the shared
 * static mEngineWorker, and that task checks mConferenceManager again before using it. Engine
 * results come back through mConferenceCallback, which updates the flags the getters read, records
 * timing and statistics, and republishes events on EventBus as numbered
 * MiEngineAdapter.ConferenceCallBackEvent objects. joinRoom mutes microphone and speaker, and
 * onSpeaking, triggered by the remote onJoin, unmutes them. destroy sets mConferenceManager to
 * null on the worker, so later tasks that check it skip their work.
 */
package com.mi.suliao.engine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mi.milink.sdk.debug.MiLinkMonitor;
import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.CallTimeLog;
import com.mi.suliao.business.utils.StaticticsWorkerHelper;
import com.mi.suliao.business.utils.StatisticUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.utils.VoipMediaUtils;
import com.mi.suliao.controller.CallState;
import com.mi.suliao.controller.CallStateManager;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.signal.SignalSenderWorker;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.conferencemanager.ConferenceEngine;
import com.xiaomi.conferencemanager.ConferenceManager;
import com.xiaomi.conferencemanager.Model.MonitorData;
import com.xiaomi.conferencemanager.callback.ConferenceCallback;
import com.xiaomi.conferencemanager.videoRender.VideoStreamsView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class GalileoEngine implements IVideoEngine {

    /**
     * Counts instances: the constructor adds one and destroy subtracts one. When construction
     * raises the count to 2, the constructor writes its own stack trace to both logs 100 times and
     * resets the count to 0.
     */
    public static int mEngineTestCount = 0;

    /**
     * Static, so one worker is shared by every instance. The first constructor that finds it null
     * creates it, and nothing here clears it, so tasks from any instance are posted through it.
     */
    public static EngineWorker mEngineWorker;
    /**
     * Holds the AudioManager last fetched by requestAudioFocus or abandonAudioFocus. The focus
     * listener uses it to drop focus on permanent loss, and it is set before the listener is
     * registered.
     */
    private AudioManager mAm;

    /**
     * Created in the constructor and set to null only by the destroy task. Posted tasks check it
     * again because they may run after destroy.
     */
    private ConferenceManager mConferenceManager;

    /**
     * Starts true and is overwritten by onLoad with the engine's load result. playWaitingTone
     * plays only while it is true.
     */
    private boolean mHasLoad = true;
    /**
     * joinRoom sets this on the calling thread as soon as the join task is queued, not when the
     * engine confirms. The leave and destroy tasks and onConferenceLeaved clear it. leaveRoom and
     * destroy call the manager's leaveRoom only while it is true.
     */
    private boolean mHasJoined = false;
    /**
     * Set by onJoin only for a uid that is not our own. onSpeaking requires it, and destroy clears
     * it.
     */
    private boolean mHasStarted = false;/*远端Join Room的时候触发*/
    /**
     * True from onStartCamera or onLocalVidStreamActive until onStopCamera or
     * onLocalVidStreamDeactive.
     */
    private boolean mIsLocalCreated = false;
    /**
     * Set only when startCamera succeeds. destroy stops the camera only when it is set, and
     * checkStartVideoStatus reports it.
     */
    private boolean mHasStartCamera = false;
    /**
     * Set by startVideo and cleared by stopVideo. destroy uses it to decide whether stopVideo is
     * still needed. setLocalNetWork and setRemoteNetWork start or stop video without touching it.
     */
    private boolean mHasStartVideo = false;
    /**
     * Latch so the camera start delay is measured once per engine. destroy resets it.
     */
    private boolean mCameraFirstStart = false;
    /**
     * Latch so the delay to the first remote stream is recorded once. Nothing in this class resets
     * it.
     */
    private boolean mVideoFirstStart = false;
    /**
     * Remote stream ids in arrival order, appended by onRemoteVidStreamCreated and removed by
     * onRemoteVidStreamRemoved. An id that arrives twice is stored twice, and each removal drops
     * one copy.
     */
    private List<String> mPendingUid = new ArrayList<String>();
    private boolean mIsMuteAudio = false;
    private boolean mIsMuteVideo = false;
    private boolean mIsError = false;
    /**
     * Maps each render view this engine bound to the uid it shows. It is used both from the
     * calling thread (switchRenderWithUid) and from worker tasks. unBindAllRender and destroy walk
     * it to tear every render down.
     */
    private ConcurrentHashMap<VideoStreamsView, String> mRenderMap = new ConcurrentHashMap<VideoStreamsView, String>();
    /**
     * -1 matches no orientation, so the first setOrientation call always posts.
     */
    private int mLastOrientation = -1;
    /**
     * Boxed so it can serve as the lock object in onSpeaking. It latches true after the first
     * unmute.
     */
    private Boolean mHasSpeaking = false;
    /**
     * Latches true once the waiting tone has played. Nothing in this class clears it.
     */
    private Boolean mHasPlayWaitingTone = false;

    /**
     * Registered by requestAudioFocus. On permanent loss it abandons focus itself; every other
     * focus change does nothing.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // Permanent loss of audio focus
                mAm.abandonAudioFocus(afChangeListener);
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && mConferenceManager != null) {
            }
        }
    };

    /**
     * Runs on the calling thread. It counts the instance, makes sure the shared worker exists,
     * creates the manager and arms the engine-init timeout for the current engine type. The init
     * itself runs in a posted task, and its outcome is reported through onLoad.
     */
    public GalileoEngine(Activity act) {
        VoipLog.w("GalileoEngine()");
        mEngineTestCount++;
        VoipLog.d("GalileoEngine", "Engine init count = " + mEngineTestCount);
        if (mEngineTestCount == 2) {
            for (int i = 0; i < 100; i++) {
                StackTraceElement[] st = Thread.currentThread().getStackTrace();
                for (int j = 0; j < st.length; j++) {
                    VoipLog.d("GalileoEngine", "trace: " + st[j].toString());
                    ConferenceEngine.LogE("trace: " + st[j].toString());
                }
            }
            mEngineTestCount = 0;
        }

        if (mEngineWorker == null) {
            mEngineWorker = new EngineWorker();
        }
        mConferenceManager = new ConferenceManager();
        CallTimeLog.getInstance().recordTime("engine_caller_init");
        // Arms the init timeout before init is posted. onLoad later reports success or failure
        // back to SignalSenderWorker.
        SignalSenderWorker.getInstance().initEngineTimeOutCheck(EngineTypeUtils.getInstance().getEngineType());

        mEngineWorker.post(new Runnable() {
            @Override
            public void run() {
                VoipLog.w("GalileoEngine init ConferenceManager");
                // Initialises with the activity, our voip id, mConferenceCallback and the fixed
                // value 10003, then calls enableRotation(false).
                mConferenceManager.init(act, VTAccountManager.getInstance().getVoipId(), mConferenceCallback, 10003);
                mConferenceManager.enableRotation(false);
            }
        });

    }

    @Override
    public String getPendingRemoteUid() {
        // Returns the first pending remote stream id, or an empty string when the list is empty.
        return mPendingUid.size() == 0 ? "" : mPendingUid.get(0);
    }


    @Override
    public List<String> getGroupPendingRemoteUid() {
        // Returns the live list, not a copy, so callers see later additions and removals.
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

    @Override
    public void setOrientation(final int orientation) {
        // Skips the post when the value equals the last one applied. mLastOrientation is updated
        // only inside the task, so two quick calls with the same new value can both post before it
        // changes. For example, starting from -1, two calls with 90 can both run
        // SetOrientation(90).
        if (mEngineWorker != null && orientation != mLastOrientation) {
            mEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mConferenceManager != null) {
                        mConferenceManager.SetOrientation(orientation);
                        mLastOrientation = orientation;
                    }
                }
            });
        }
    }

    @Override
    public void muteAudio() {
        if (mEngineWorker != null) {
            // The flag is set inside the task after the manager call, so isMuteAudio returns the
            // old value until the task has run.
            mEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mConferenceManager != null) {
                        VoipLog.d("GalileoEngine muteAudio");
                        mConferenceManager.muteMicrophone();
                        mIsMuteAudio = true;
                    }
                }
            });
        }
    }

    @Override
    public void muteVideo() {
        if (mEngineWorker != null) {
            // Turns the camera off as well as the outgoing video, but leaves mHasStartCamera
            // unchanged. unMuteVideo restarts the camera before unmuting video.
            mEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mConferenceManager != null) {
                        VoipLog.d("GalileoEngine muteVideo");
                        mConferenceManager.stopCamera();
                        mConferenceManager.muteVideo();
                        mIsMuteVideo = true;
                    }
                }
            });
        }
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
        if (mEngineWorker != null) {
            mEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    VoipLog.w("GalileoEngine unMuteAudio");
                    if (mConferenceManager != null) {
                        mConferenceManager.unMuteMicrophone();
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
        if (mEngineWorker != null) {
            mEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mConferenceManager != null) {
                        VoipLog.w("GalileoEngine unMuteVideo");
                        mConferenceManager.startCamera();
                        mConferenceManager.unMuteVideo();
                        mIsMuteVideo = false;
                    }
                }
            });
        }
    }

    @Override
    public void startVideo() {
        if (mEngineWorker != null) {
            mEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    VoipLog.w("GalileoEngine startVideo");
                    if (mConferenceManager != null) {
                        // Also clears the video mute flag, so isMuteVideo reports false after
                        // startVideo even if muteVideo ran earlier.
                        mConferenceManager.startVideo();
                        mIsMuteVideo = false;
                        mHasStartVideo = true;
                    } else {
                        VoipLog.w("ConferenceManager.startVideo but mConferenceManager is null");
                    }
                }
            });
        }
    }


    @Override
    public void stopVideo() {
        if (mEngineWorker != null) {
            mEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    VoipLog.w("GalileoEngine stopVideo");
                    if (mConferenceManager != null) {
                        mConferenceManager.stopVideo();
                        mHasStartVideo = false;
                    }
                }
            });
        }
    }

    @Override
    public void switchCamera() {
        if (mEngineWorker != null) {
            mEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mConferenceManager != null) {
                        VoipLog.v("GalileoEngine switchCamera ");
                        mConferenceManager.switchCamera();
                    }
                }
            });
        }
    }

    /**
     * Records the join time on the calling thread, posts the join task, and sets mHasJoined at
     * once without waiting for the task.
     */
    @Override
    public void joinRoom() {
        if (mEngineWorker != null) {
            CallTimeLog.getInstance().recordTime("engine_join_room");
            mEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mConferenceManager != null) {
                        VoipLog.v("GalileoEngine joinRoom ");
                        // Audio focus is requested before joining, and the result is not checked
                        // here.
                        requestAudioFocus();

                        // A room id of 0 or less stops the join with only a log entry.
                        if (CallStateManager.getsInstance().getRoomId() > 0) {
                            // The join starts with microphone and speaker muted. onSpeaking
                            // unmutes both once the remote side has joined and the call state
                            // reports speaking.
                            mConferenceManager.muteMicrophone();
                            mConferenceManager.muteSpeaker();
                            // A null media access value leaves the manager's gslb configuration
                            // unchanged.
                            String mediaAcc = CallStateManager.getsInstance().getMediaAcc();
                            if (mediaAcc != null) {
                                mConferenceManager.setGslbConfig(mediaAcc);
                            }
                            String roomId = String.valueOf(CallStateManager.getsInstance().getRoomId());
                            // One-to-one calls pass true and the first joined user's voip id as
                            // the peer. Group calls pass false and the peer id "0". A one-to-one
                            // call with no joined users only logs and does not join.
                            if (!CallStateManager.getsInstance().isGroupTalk()) {
                                if (CallStateManager.getsInstance().getJoinedUsers().size() > 0) {
                                    mConferenceManager.joinRoom(roomId,
                                            "203.0.113.10", "8000", true, CallStateManager.getsInstance().getIsCallOut(),
                                            VTAccountManager.getInstance().getVoipId(),
                                            CallStateManager.getsInstance().getJoinedUsers().get(0).getVoipIDAsString());
                                } else {
                                    VoipLog.e("joinRoom but CallStateManager.getsInstance().getJoinedUsers().size() == 0");
                                }
                            } else {
                                mConferenceManager.joinRoom(roomId,
                                        "203.0.113.10", "8000", false, CallStateManager.getsInstance().getIsCallOut(),
                                        VTAccountManager.getInstance().getVoipId(),
                                        "0");
                            }
                        } else
                            VoipLog.e("GalileoEngine joinRoom but RoomId is 0");

                    }
                }
            });
            // Set whether or not the posted task actually joins; for example, it is set even when
            // the room id is 0.
            mHasJoined = true;
        }
    }

    @Override
    public void leaveRoom() {
        // Drops audio focus and records the time on the calling thread, then posts the leave. The
        // task acts only while the engine is marked joined, so a second leaveRoom, or one after
        // onConferenceLeaved, does nothing in the engine.
        if (mEngineWorker != null) {
            abandonAudioFocus();
            CallTimeLog.getInstance().recordTime("engine_leave_room");
            if (mEngineWorker != null) {
                mEngineWorker.post(new Runnable() {
                    @Override
                    public void run() {
                        VoipLog.v("GalileoEngine leaveRoom ");
                        if (mConferenceManager != null && mHasJoined) {
                            mHasJoined = false;
                            // Monitor data is read before leaveRoom so the call's statistics are
                            // captured. byteRate is multiplied by 8 before it is recorded, so
                            // 25000 is stored as "200000.0". The per-sample lists are joined with
                            // commas.
                            MonitorData d = mConferenceManager.getMonitorData();
                            if (d != null) {
                                CallTimeLog.getInstance().recordStringValue("engine_connect_detect_time", String.valueOf(d.connectDetectTime));
                                CallTimeLog.getInstance().recordStringValue("engine_avg_rtt", String.valueOf(d.avgRtt));
                                CallTimeLog.getInstance().recordStringValue("engine_byte_rate", String.valueOf(d.byteRate * 8.0));
                                CallTimeLog.getInstance().recordStringValue("engine_lost_rate", String.valueOf(d.lostRate));
                                CallTimeLog.getInstance().recordStringValue("engine_lost_rate_list", TextUtils.join(",", d.lostRateList));
                                CallTimeLog.getInstance().recordStringValue("engine_avg_rtt_list", TextUtils.join(",", d.avgRttList));
                                CallTimeLog.getInstance().recordStringValue("engine_avg_frame_list", TextUtils.join(",", d.avgFrameList));
                                CallTimeLog.getInstance().recordStringValue("galileo_is_relay", String.valueOf(d.isRelay));
                            }
                            mConferenceManager.leaveRoom();
                            // stopCamera posts its own task, and mHasStartCamera is cleared there.
                            stopCamera();
                            VoipLog.v("GalileoEngine leaveRoom end ");
                        }
                    }
                });
            }
        }
    }

    @Override
    public ConferenceEngine.OutVideoStat getOutVideoStat() {
        // Reads the manager directly on the calling thread instead of posting a task.
        return mConferenceManager.getOutVideoStat();
    }

    /**
     * Shows a stream in layout. Sizing, visibility and adding the render happen on the calling
     * thread, while the engine unbind and bind are posted. An empty vid means our own stream: it
     * is stored in mRenderMap under our voip id, but the engine calls receive vid as passed.
     * isForce is not read.
     */
    @Override
    public void showVideoOfUid(final RelativeLayout layout, final String vid, final int width, final int height,
                               boolean isTop, boolean isForce) {

        final ViewGroup.LayoutParams lp = layout.getLayoutParams();
        if (lp != null) {
            lp.width = width;
            lp.height = height;
        }

        // Resolves the uid used for mRenderMap and for logging. For example, an empty vid becomes
        // the local voip id.
        final String uid = TextUtils.isEmpty(vid) ? VTAccountManager.getInstance().getVoipId() : vid;
        boolean needDoBind = true;


        if (mConferenceManager != null) {
            CallTimeLog.getInstance().recordTime("app_ui_bind_render");
            layout.setVisibility(View.VISIBLE);
            // Skip rebinding when the same uid is already rendered at the same size
            if (layout.getChildCount() > 0 && layout.getChildAt(0) instanceof VideoStreamsView) {

                // Binding is skipped only when the first child is a render mapped to the same uid
                // and the saved width and height tags match the request. For example, tags of
                // 720x1280 and a new call with 720x1280 keep the current view, while a call with
                // 360x640 rebinds.
                VideoStreamsView vsv = ((VideoStreamsView) layout.getChildAt(0));
                if (mRenderMap.containsKey(vsv) && uid.equals(mRenderMap.get(vsv))) {
                    if (layout.getTag(R.id.talking_video_width) != null && layout.getTag(R.id.talking_video_height) != null) {
                        // The tags are stored as Integer by setTag below. They pass through
                        // String.valueOf and Integer.valueOf to come back as int.
                        int w_ = Integer.valueOf(String.valueOf(layout.getTag(R.id.talking_video_width)));
                        int h_ = Integer.valueOf(String.valueOf(layout.getTag(R.id.talking_video_height)));
                        VoipLog.d("showVideoOfUid uid=" + uid + ",w=" + w_ + ",h=" + h_);
                        if (w_ == width && h_ == height) {
                            needDoBind = false;
                        }
                    }

                }
            }

            VoipLog.d("showVideoOfUid uid=" + uid + ",needDoBind=" + needDoBind);
            if (needDoBind) {
                if (layout != null) {
                    // Clears the old render from the layout first. The engine render found for vid
                    // is unbound, destroyed and removed from mRenderMap in the posted task.
                    layout.removeAllViews();
                }

                mEngineWorker.post(new Runnable() {
                    @Override
                    public void run() {

                        if (mConferenceManager != null) {
                            VideoStreamsView v = mConferenceManager.getRender(vid);
                            if (v != null) {
                                mConferenceManager.unbindRenderWithStream(v);
                                mConferenceManager.destroyRender(v);
                                if (mRenderMap.containsKey(v)) {
                                    mRenderMap.remove(v);
                                }

                            }

                        }


                    }
                });
                final Point size = new Point(width, height);
                // The render is created on the calling thread so it can be added to the layout at
                // once. Binding it to the stream is posted separately.
                final VideoStreamsView render = mConferenceManager.createRender(size);

                if (render != null) {
                    render.setVisibility(View.VISIBLE);
                    layout.addView(render, new RelativeLayout.LayoutParams(width, height));
                    // A top render is drawn as a media overlay, and the layout is raised above its
                    // siblings.
                    if (isTop) {
                        render.setZOrderMediaOverlay(true);
                        layout.bringToFront();
                    }
                    if (TextUtils.isEmpty(vid)) {
                    }
                    // Saves the size so the next call can detect an unchanged binding.
                    layout.setTag(R.id.talking_video_width, width);
                    layout.setTag(R.id.talking_video_height, height);
                    final String bindUid = uid;
                    mEngineWorker.post(new Runnable() {
                        @Override
                        public void run() {

                            if (mConferenceManager != null) {
                                // Binds with vid as passed, but records the resolved uid in
                                // mRenderMap.
                                mConferenceManager.bindRenderWithStream(render, vid);
                                mRenderMap.put(render, bindUid);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void removeViewOfUid(final RelativeLayout layout, final String uid) {
        if (mConferenceManager != null) {
            if (layout != null) {
                layout.removeAllViews();
                layout.setVisibility(View.INVISIBLE);
            }
            mEngineWorker.post(new Runnable() {
                @Override
                public void run() {

                    if (mConferenceManager != null) {
                        VideoStreamsView v = mConferenceManager.getRender(uid);
                        if (v != null) {
                            mConferenceManager.unbindRenderWithStream(v);
                            mConferenceManager.destroyRender(v);
                            if (mRenderMap.containsKey(v)) {
                                mRenderMap.remove(v);
                            }

                        }

                    }

                }
            });

        }
    }


    @Override
    public void switchRenderWithUid(String uid1, String uid2) {

        VideoStreamsView render1 = mConferenceManager.getRender(uid1);
        VideoStreamsView render2 = mConferenceManager.getRender(uid2);
        if (render1 != null && render2 != null) {
            mConferenceManager.unbindRenderWithStream(render1);
            mConferenceManager.unbindRenderWithStream(render2);

            mConferenceManager.bindRenderWithStream(render1, uid2);
            mConferenceManager.bindRenderWithStream(render2, uid1);
            if (mRenderMap.containsKey(render1)) {
                mRenderMap.put(render1, uid2);
            }
            if (mRenderMap.containsKey(render2)) {
                mRenderMap.put(render2, uid1);
            }
        }
    }

    @Override
    public void setSpeaker(final boolean on) {
        if (mConferenceManager != null) {
            mEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    boolean isOn = on;
                    if (!VoipMediaUtils.getInstance().canEnableSpeaker()) {
                        isOn = false;
                    }

                    if (mConferenceManager != null && VoipMediaUtils.getInstance().isSpeakerphoneOn() != isOn) {
                        mConferenceManager.setSpeaker(isOn);
                    }

                    VoipLog.d("GalileoEngine", "setSpeaker SwitchSpeaker: target = " + isOn + ", current = " + VoipMediaUtils.getInstance().isSpeakerphoneOn());

                }
            });
        }
    }

    @Override
    public void setSpeakerForce(final boolean on) {
        if (mConferenceManager != null) {
            mEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mConferenceManager != null && VoipMediaUtils.getInstance().isSpeakerphoneOn() != on) {
                        mConferenceManager.setSpeaker(on);
                    }
                    VoipLog.d("GalileoEngine", "setSpeakerForce SwitchSpeaker: target = " + on + ", current = " + VoipMediaUtils.getInstance().isSpeakerphoneOn());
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
                    if (mRenderMap.size() > 0 && mConferenceManager != null) {
                        for (VideoStreamsView v : mRenderMap.keySet()) {
                            // The parent is captured now because the removal runs later in a
                            // separate Runnable.
                            final ViewGroup p = (ViewGroup) v.getParent();
                            final VideoStreamsView r = v;
                            ThreadPool.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    if (p != null) {
                                        p.removeView(r);
                                    }
                                }
                            });

                            mConferenceManager.unbindRenderWithStream(v);
                            mConferenceManager.destroyRender(v);
                        }
                        mRenderMap.clear();
                    }
                }
            });
        }

    }

    @Override
    public void destroy(boolean destroyEngine) {
        mEngineTestCount--;

        mEngineWorker.post(new Runnable() {
            @Override
            public void run() {
                VoipLog.w("GalileoEngine destroy ");
                abandonAudioFocus();
                if (mConferenceManager != null && mHasJoined) {
                    mConferenceManager.leaveRoom();
                    mHasJoined = false;
                }
                mHasStarted = false;
                VoipLog.w("GalileoEngine stopVideo ");
                if (mHasStartVideo && mConferenceManager != null) {
                    mConferenceManager.stopVideo();
                    mHasStartVideo = false;
                }

                VoipLog.w("GalileoEngine stopCamera ");
                if (mHasStartCamera && mConferenceManager != null) {
                    mConferenceManager.stopCamera();
                    mHasStartCamera = false;
                }

                VoipLog.w("GalileoEngine unbind ");


                // Same render teardown as unBindAllRender, done here before the manager itself is
                // destroyed.
                if (mRenderMap.size() > 0 && mConferenceManager != null) {
                    for (VideoStreamsView v : mRenderMap.keySet()) {
                        final ViewGroup p = (ViewGroup) v.getParent();
                        final VideoStreamsView r = v;
                        ThreadPool.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                if (p != null) {
                                    p.removeView(r);
                                }
                            }
                        });
                        mConferenceManager.unbindRenderWithStream(v);
                        mConferenceManager.destroyRender(v);
                    }
                    mRenderMap.clear();
                }
                VoipLog.w("GalileoEngine destroy start ");
                mCameraFirstStart = false;
                if (mConferenceManager != null) {
                    mConferenceManager.destroy();
                }
                VoipLog.w("GalileoEngine destroy end ");
                mConferenceManager = null;
            }
        });

    }

    @Override
    public boolean getHasLoad() {
        return mHasLoad;
    }


    @Override
    public void startCamera() {

        if (mConferenceManager != null) {
            CallTimeLog.getInstance().recordTime("engine_start_camera");
            mEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    VoipLog.w("GalileoEnginestartCamera");
                    if (mConferenceManager == null) {
                        return;
                    }
                    StaticticsWorkerHelper.detectOpenCamera();
                    if (!mConferenceManager.startCamera()) {
                        ToastUtils.showToast(GlobalData.app(), R.string.call_open_videocapture_fail);
                        StaticticsWorkerHelper.detectOpenCameraFail();
                        if (CallStateManager.getsInstance().getIsCallOut()) {
                            StaticticsWorkerHelper.detectCallOutOpenCameraDelay();
                        } else {
                            StaticticsWorkerHelper.delectCallInOpenCameraDelay();
                        }
                        mHasStartCamera = false;
                    } else {
                        mHasStartCamera = true;
                    }
                }
            });
        }
    }


    @Override
    public void stopCamera() {

        if (mEngineWorker != null) {
            mEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mConferenceManager != null) {
                        VoipLog.w("GalileoEnginestopCamera");
                        mConferenceManager.stopCamera();
                        mHasStartCamera = false;
                    }
                }
            });
        }

    }

    @Override
    public boolean checkStartVideoStatus() {
        return mHasStartCamera;
    }

    @Override
    public void playWaitingTone() {
        // Plays at most once per engine, only while loaded and when CallStateManager allows it.
        // The speaker target is on for video calls and off for voice calls, forced off when the
        // speaker cannot be enabled, and switched only if it differs from the current state. After
        // that, VoipMediaUtils plays the tone.
        if (mConferenceManager != null) {

            mEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mConferenceManager != null && mHasLoad && !mHasPlayWaitingTone && CallStateManager.getsInstance().canPlayWaitingTone()) {
                        boolean isOn = CallStateManager.getsInstance().isVideo();
                        if (!VoipMediaUtils.getInstance().canEnableSpeaker()) {
                            isOn = false;
                        }

                        if (VoipMediaUtils.getInstance().isSpeakerphoneOn() != isOn) {
                            mConferenceManager.setSpeaker(isOn);
                        }

                        VoipMediaUtils.getInstance().playWaitingTone();
                        VoipLog.d("GalileoEngine", "playWaitingTone SwitchSpeaker: target = "
                                + isOn + ", current = " + VoipMediaUtils.getInstance().isSpeakerphoneOn() + ", Mode = "
                                + VoipMediaUtils.getInstance().getAudioManager().getMode());
                        mHasPlayWaitingTone = true;
                    }
                }
            });
        }
    }

    @Override
    public boolean isError() {
        return mIsError;
    }

    @Override
    public void setLocalNetWork(final String network) {
        if (mConferenceManager != null) {

            mEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    VoipLog.w("GalileoEnginesetLocalNetWork");
                    if (mConferenceManager == null) {
                        return;
                    }
                    if (!TextUtils.isEmpty(network)) {
                        boolean isLocal2g = "2G".equals(network);
                        CallStateManager.getsInstance().setIs2g(isLocal2g);
                        if (!CallStateManager.getsInstance().isRemote2g() && !isLocal2g) {
                            mConferenceManager.startVideo();
                        } else {
                            mConferenceManager.stopVideo();
                        }
                    }

                    mConferenceManager.setLocalNetWork(network);
                }
            });
        }
    }

    @Override
    public void setRemoteNetWork(final String network) {

        if (mConferenceManager != null) {

            mEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    VoipLog.w("GalileoEnginesetRemoteNetWork");
                    if (mConferenceManager == null) {
                        return;
                    }
                    if (!TextUtils.isEmpty(network)) {
                        boolean isRemote2g = "2G".equals(network);
                        CallStateManager.getsInstance().setIsRemote2g(isRemote2g);
                        if (!CallStateManager.getsInstance().is2g() && !isRemote2g) {
                            mConferenceManager.startVideo();
                        } else {
                            mConferenceManager.stopVideo();
                        }
                    }

                    mConferenceManager.setRemoteNetWork(network);
                }
            });
        }
    }

    @Override
    public void setPowerStatus(final int power, final boolean isCharge) {

        if (mConferenceManager != null) {
            mEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    VoipLog.w("GalileoEnginesetPowerStatus");
                    if (mConferenceManager != null) {
                        mConferenceManager.setPowerStatus(power, isCharge);
                    }
                }
            });
        }

    }


    /**
     * Has no interface override. onSpeaking calls it to undo the speaker mute applied in joinRoom.
     */
    public void unMuteSpeaker() {
        if (mEngineWorker != null) {
            mEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mConferenceManager != null) {
                        VoipLog.w("GalileoEngine unMuteSpeaker");
                        mConferenceManager.unMuteSpeaker();
                    }
                }
            });
        }
    }

    @Override
    public String getBitRate() {
        if (mConferenceManager != null) {
            VoipLog.d("GalileoEngine", "getBitRate");
            MonitorData d = mConferenceManager.getMonitorData();
            if (d != null) {
                return String.valueOf(d.byteRate * 8.0);
            } else {
                return "";
            }
        }
        return "";

    }

    @Override
    public int getVideoBitrateLimit() {
        // Returns -1 on every call; no limit is read from the engine.
        return -1;

    }

    @Override
    public void onSpeaking() {

        synchronized (mHasSpeaking) {

            if (!mHasSpeaking && mHasStarted && (CallStateManager.getsInstance().isSpeaking() || CallStateManager.getsInstance().isGroupSpeaking())) {
                if (CallStateManager.getsInstance().isVideo() && !CallStateManager.getsInstance().is2g() && !CallStateManager.getsInstance().isRemote2g()) {
                    startVideo();
                }
                unMuteSpeaker();
                unMuteAudio();
                mHasSpeaking = true;

            }
        }


    }


    /**
     * Receives engine events. Its methods update this engine's flags, record timing and
     * statistics, and forward many events on EventBus as a numeric code paired with a uid, a
     * stream id, the load result or null.
     */
    private ConferenceCallback mConferenceCallback = new ConferenceCallback() {

        @Override
        public void onLoad(boolean b) {
            VoipLog.w("GalileoEngine mConferenceCallback onLoad b=" + b);
            CallTimeLog.getInstance().recordTime("engine_init_onLoad");
            mHasLoad = b;
            if (b) {
                SignalSenderWorker.getInstance().onEnginLoaded();
                StatisticUtils.addToMiLinkMonitor("engine_init", 0);
            } else {
                SignalSenderWorker.onEngineInitTimeOutOrFailed(EngineTypeUtils.getInstance().getEngineType());
                ToastUtils.showToast(GlobalData.app(), "引擎初始化失败！");
            }
            EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(0, b));

        }

        @Override
        public void onJoin(String uid) {
            VoipLog.w("GalileoEngine mConferenceCallback onJoin uid=" + uid);
            if (!VTAccountManager.getInstance().getVoipId().equals(uid) && !TextUtils.isEmpty(uid)) {
                CallTimeLog.getInstance().recordTime("engine_join_room_onJoin_remote");
                mHasStarted = true;
                onSpeaking();
                EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(1, uid));
            }
        }

        @Override
        public void onLeave(String uid) {
            CallTimeLog.getInstance().recordTime("engine_onLeave");


            VoipLog.w("GalileoEngine mConferenceCallback onLeave: uid=" + uid);
            EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(2, uid));
        }

        @Override
        public void onError(String s, ConferenceManager.EngineErrorTypeT engineErrorTypeT) {
            VoipLog.w("GalileoEngine mConferenceCallback onError :" + s + ",errorType=" + engineErrorTypeT.ordinal());

            if (CallStateManager.getsInstance().getCallState() != CallState.SPEAKING &&
                    CallStateManager.getsInstance().getCallState() != CallState.LEAVING_POSITIVE &&
                    CallStateManager.getsInstance().getCallState() != CallState.LEAVING_ACTIVE) {
                if (CallStateManager.getsInstance().getIsCallOut()) {
                    StatisticUtils.addToMiLinkMonitor("engine_establish_call_out", engineErrorTypeT.ordinal(), CallStateManager.getsInstance().getEnginAdapter().getJoinRoomTime(), System.currentTimeMillis());
                } else {
                    StatisticUtils.addToMiLinkMonitor("engine_establish_call_in", engineErrorTypeT.ordinal(), CallStateManager.getsInstance().getEnginAdapter().getJoinRoomTime(), System.currentTimeMillis());
                }
            }

            if (engineErrorTypeT == ConferenceManager.EngineErrorTypeT.ENGINE_CONNECTION_LOST) {
                CallTimeLog.getInstance().recordTime("engine_connection_lost");

            } else {
                mIsError = true;
                ToastUtils.showToast(GlobalData.app(), "Galileo Engine onError:" + s);
            }
            MobclickAgent.onEvent(GlobalData.app(),"call_cancel_for_engine_error");
        }

        @Override
        public void onCallEnded() {
            EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(4, null));
            VoipLog.w("GalileoEngine mConferenceCallback onCallEnded");
            if (CallStateManager.getsInstance().isSpeaking()) {
                CallStateManager.getsInstance().setCallState(CallState.LEAVING_POSITIVE);
            }


        }

        @Override
        public void onRemoteVidStreamCreated(String s) {
            VoipLog.w("GalileoEngine mConferenceCallback onRemoteVidStreamCreated  s=" + s);
            CallTimeLog.getInstance().recordTime("engine_onRemote_stream_created");

            mPendingUid.add(s);
            if (!mVideoFirstStart) {
                mVideoFirstStart = true;
                long time = CallStateManager.getsInstance().getAcceptTime();
                if (time != 0 && !CallStateManager.getsInstance().getIsCallOut()) {
                    StatisticUtils.getInstance().addTime("video_start_positive_delay", "delay_factor", System.currentTimeMillis() - time);
                }

            }
            EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(5, s));

        }

        @Override
        public void onRemoteVidStreamRemoved(String s) {
            VoipLog.w("GalileoEngine mConferenceCallback onRemoteVidStreamRemoved  s=" + s);
            mPendingUid.remove(s);
            EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(6, s));
        }

        @Override
        public void onRemoteVidResize(String s, int width, int height) {

        }

        @Override
        public void onStartCamera() {
            mIsLocalCreated = true;
            VoipLog.w("mConferenceCallback onStartCamera");
            CallTimeLog.getInstance().recordTime("engine_on_camera_start");
            if (!mCameraFirstStart) {
                VoipLog.d("onStartCamera");
                mCameraFirstStart = true;
                long time = CallStateManager.getsInstance().getInviteTime();
                if (time != 0) {
                    if (CallStateManager.getsInstance().getIsCallOut()) {
                        StatisticUtils.getInstance().addTime("camera_start_active_delay", "delay_factor", System.currentTimeMillis() - time);
                    } else {
                        StatisticUtils.getInstance().addTime("camera_start_positive_delay", "delay_factor", System.currentTimeMillis() - time);
                    }
                }

                if (CallStateManager.getsInstance().getIsCallOut()) {
                    VoipLog.d("onStartCamera isOut");
                    StaticticsWorkerHelper.detectCallOutOpenCameraDelay();
                } else {
                    VoipLog.d("onStartCamera isIn");
                    StaticticsWorkerHelper.delectCallInOpenCameraDelay();
                }
            }
            EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(7, null));


        }

        @Override
        public void onStopCamera() {
            mIsLocalCreated = false;
            EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(8, null));
        }

        @Override
        public void onLocalVidStreamActive() {
            mIsLocalCreated = true;
            VoipLog.w("mConferenceCallback onLocalVidStreamActive");

            EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(9, null));
        }

        @Override
        public void onLocalVidStreamDeactive() {
            mIsLocalCreated = false;
            EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(10, null));
        }

        @Override
        public void onConferenceLeaved() {
            VoipLog.w("mConferenceCallback onConferenceLeaved");
            CallTimeLog.getInstance().recordTime("engine_onLeave");

            mHasJoined = false;
        }

        @Override
        public void onConferenceJoined() {
            VoipLog.w("GalileoEngineonConferenceJoined");
            CallStateManager.getsInstance().getCallState();
            CallTimeLog.getInstance().recordTime("engine_join_room_onJoin_myself");

            SignalSenderWorker.getInstance().onJoined();


            if (CallStateManager.getsInstance().getIsCallOut()) {
                StatisticUtils.addToMiLinkMonitor("engine_establish_call_out", 0, CallStateManager.getsInstance().getEnginAdapter().getJoinRoomTime(), System.currentTimeMillis());
            } else {
                StatisticUtils.addToMiLinkMonitor("engine_establish_call_in", 0, CallStateManager.getsInstance().getEnginAdapter().getJoinRoomTime(), System.currentTimeMillis());
            }


        }

        @Override
        public void onGetFirstAudioSample() {
            if (CallStateManager.getsInstance().getIsCallOut()) {
                CallTimeLog.getInstance().recordTime("engine_caller_get_first_audio");
            } else {
                CallTimeLog.getInstance().recordTime("engine_callee_get_first_audio");
            }


            VoipLog.w("mConferenceCallback onGetFirstAudioSample");
        }

        @Override
        public void onGetFirstVideoSample() {
            if (CallStateManager.getsInstance().getIsCallOut()) {
                CallTimeLog.getInstance().recordTime("engine_caller_get_first_video");
            } else {
                CallTimeLog.getInstance().recordTime("engine_callee_get_first_video");
            }

            VoipLog.w("mConferenceCallback onGetFirstVideoSample");
        }

        @Override
        public void onAccessServerError(int errorCode) {
            VoipLog.w("mConferenceCallback onAccessServerError");
            if (CallStateManager.getsInstance().getIsCallOut()) {
                StatisticUtils.addToMiLinkMonitor("engine_establish_call_out", errorCode);
            } else {
                StatisticUtils.addToMiLinkMonitor("engine_establish_call_in", errorCode);
            }


            ToastUtils.showToast(GlobalData.app(), "onAccessServerError:" + errorCode);
        }

        @Override
        public void OnSelectionChanged(String[] strings) {
            VoipLog.w("mConferenceCallback OnSelectionChanged");
        }

        @Override
        public void onGetBestConnectionTime(int time, int success, MonitorData.Type type) {

            String key = getKey(type);
            VoipLog.w("onGetBestConnectionTime delay=" + time + ", isSuccess=" + success + ", type=" + type.toString());
            if (!TextUtils.isEmpty(key)) {
                MiLinkMonitor.getInstance().trace("call_factor", "", 0, key, success, 0L, time, 0, 0, 0, VTAccountManager.getInstance().getVoipId());
            }
        }

        // Maps the four known monitor types to trace keys; any other type gives an empty string.
        private String getKey(MonitorData.Type t) {
            String key = "";
            if (t == MonitorData.Type.RUN_HORSE) {
                key = "engine.access.open";
            } else if (t == MonitorData.Type.P2P_INIT) {
                key = "engine.p2p.init";
            } else if (t == MonitorData.Type.CONF_INIT) {
                key = "engine.conf.init";
            } else if (t == MonitorData.Type.CRASH) {
                key = "engine.crash";
            }
            return key;
        }

        @Override
        public void onReflectorDown() {
            VoipLog.w("mConferenceCallback onReflectorDown");
        }


    };

    /**
     * Fetches the AudioManager, stores it in mAm for the focus listener, and requests focus on the
     * voice-call stream. Returns false if the request is refused and true if it is granted; any
     * other result throws IllegalAccessError.
     */
    public boolean requestAudioFocus() {

        mAm = (AudioManager) VTalkApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        int result = mAm.requestAudioFocus(afChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            return false;
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return true;
        } else {
            throw new IllegalAccessError("Trespass");
        }
    }

    /**
     * Fetches the AudioManager again instead of reusing mAm, so it works even if requestAudioFocus
     * never ran. leaveRoom and destroy both call it.
     */
    public void abandonAudioFocus() {
        mAm = (AudioManager) VTalkApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        mAm.abandonAudioFocus(afChangeListener);
    }


}
