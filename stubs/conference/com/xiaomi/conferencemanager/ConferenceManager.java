// Stand-in for the conference (Galileo) media engine SDK: no media is sent or received. Rooms
// live in this process: members that join the same room id see each other join and leave, and
// each other's video streams start and stop; a party that runs no engine here (played by the
// server replacement or a test) enters through joinAsPeer/leaveAsPeer. Mute, camera, speaker and
// render calls keep their state; events reach the registered ConferenceCallback on the calling
// thread.
package com.xiaomi.conferencemanager;

import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
import android.util.Log;

import com.xiaomi.conferencemanager.Model.MonitorData;
import com.xiaomi.conferencemanager.callback.ConferenceCallback;
import com.xiaomi.conferencemanager.videoRender.VideoStreamsView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the real engine, nothing is captured, encoded, sent or played: the microphone, speaker,
 * camera-facing, rotation, orientation, Gslb config, network and power settings are only stored in
 * fields that no code here reads, and members learn of each other solely through the static room
 * map inside one process.
 */
public class ConferenceManager {
    private static final String TAG = "ConferenceManager";

    public enum EngineErrorTypeT {
        ENGINE_CONNECTION_LOST
    }

    /** Room id to its members: uid to their engine, or null for a party that runs none here. */
    private static final Map<String, Map<String, ConferenceManager>> sRooms = new HashMap<String, Map<String, ConferenceManager>>();

    private Context mContext;
    private AudioManager mAudioManager;
    private String mUid;
    private ConferenceCallback mCallback;
    private String mRoomId;
    private boolean mOneToOne;
    private long mJoinTime;
    private boolean mMicMuted;
    private boolean mSpeakerMuted;
    private boolean mCameraOn;
    private boolean mFrontCamera = true;
    private boolean mVideoStarted;
    private boolean mVideoMuted;
    private boolean mSending;
    private boolean mRotation = true;
    private int mOrientation;
    private String mGslbConfig;
    private String mLocalNetwork;
    private String mRemoteNetwork;
    private int mPower;
    private boolean mCharging;
    private final List<VideoStreamsView> mRenders = new ArrayList<VideoStreamsView>();

    public void init(Context context, String uid, ConferenceCallback callback, int appId) {
        mContext = context.getApplicationContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mUid = uid;
        mCallback = callback;
        Log.d(TAG, "init uid=" + uid + " app=" + appId);
        callback.onLoad(true);
    }

    public void enableRotation(boolean enable) {
        mRotation = enable;
    }

    public void SetOrientation(int orientation) {
        mOrientation = orientation;
    }

    public void setGslbConfig(String config) {
        mGslbConfig = config;
    }

    /** Enters the room; the server address is not used, the room lives in this process. */
    public void joinRoom(String roomId, String ip, String port, boolean oneToOne, boolean callOut, String uid, String peerUid) {
        if (mRoomId != null) {
            leaveRoom();
        }
        mUid = uid;
        mOneToOne = oneToOne;
        mJoinTime = System.currentTimeMillis();
        Log.d(TAG, "joinRoom " + roomId + " uid=" + uid + " peer=" + peerUid);
        enter(roomId, uid, this);
    }

    public void leaveRoom() {
        String roomId = mRoomId;
        if (roomId != null) {
            exit(roomId, mUid);
        }
    }

    /** A party that runs no engine in this process enters the room. */
    public static void joinAsPeer(String roomId, String uid) {
        enter(roomId, uid, null);
    }

    public static void leaveAsPeer(String roomId, String uid) {
        exit(roomId, uid);
    }

    private static void enter(String roomId, String uid, ConferenceManager engine) {
        Map<String, ConferenceManager> others;
        synchronized (sRooms) {
            Map<String, ConferenceManager> room = sRooms.get(roomId);
            if (room == null) {
                room = new LinkedHashMap<String, ConferenceManager>();
                sRooms.put(roomId, room);
            }
            others = new LinkedHashMap<String, ConferenceManager>(room);
            others.remove(uid);
            room.put(uid, engine);
            if (engine != null) {
                engine.mRoomId = roomId;
            }
        }
        if (engine != null && engine.mCallback != null) {
            engine.mCallback.onConferenceJoined();
            engine.mCallback.onGetBestConnectionTime(0, 1, MonitorData.Type.CONF_INIT);
        }
        for (Map.Entry<String, ConferenceManager> other : others.entrySet()) {
            ConferenceManager otherEngine = other.getValue();
            if (engine != null && engine.mCallback != null) {
                engine.mCallback.onJoin(other.getKey());
                // Reported at once for each member already present, since no audio flows here; the
                // real engine reports it when the first audio sample actually arrives.
                engine.mCallback.onGetFirstAudioSample();
                if (otherEngine != null && otherEngine.mSending) {
                    engine.mCallback.onRemoteVidStreamCreated(other.getKey());
                    engine.mCallback.onGetFirstVideoSample();
                }
            }
            if (otherEngine != null && otherEngine.mCallback != null) {
                otherEngine.mCallback.onJoin(uid);
                otherEngine.mCallback.onGetFirstAudioSample();
                if (engine != null && engine.mSending) {
                    otherEngine.mCallback.onRemoteVidStreamCreated(uid);
                    otherEngine.mCallback.onGetFirstVideoSample();
                }
            }
        }
    }

    private static void exit(String roomId, String uid) {
        ConferenceManager engine;
        Map<String, ConferenceManager> others;
        synchronized (sRooms) {
            Map<String, ConferenceManager> room = sRooms.get(roomId);
            if (room == null || !room.containsKey(uid)) {
                return;
            }
            engine = room.remove(uid);
            others = new LinkedHashMap<String, ConferenceManager>(room);
            if (room.isEmpty()) {
                sRooms.remove(roomId);
            }
            if (engine != null) {
                engine.mRoomId = null;
            }
        }
        if (engine != null && engine.mCallback != null) {
            engine.mCallback.onConferenceLeaved();
        }
        for (ConferenceManager other : others.values()) {
            if (other != null && other.mCallback != null) {
                if (engine != null && engine.mSending) {
                    other.mCallback.onRemoteVidStreamRemoved(uid);
                }
                other.mCallback.onLeave(uid);
                if (other.mOneToOne) {
                    other.mCallback.onCallEnded();
                }
            }
        }
    }

    /** Tells the engine itself and the room's other members when the outgoing video starts or stops. */
    private void updateSending() {
        boolean sending = mVideoStarted && !mVideoMuted;
        if (sending == mSending) {
            return;
        }
        mSending = sending;
        List<ConferenceManager> others = new ArrayList<ConferenceManager>();
        synchronized (sRooms) {
            Map<String, ConferenceManager> room = mRoomId == null ? null : sRooms.get(mRoomId);
            if (room != null) {
                others.addAll(room.values());
            }
        }
        if (mCallback != null) {
            if (sending) {
                mCallback.onLocalVidStreamActive();
            } else {
                mCallback.onLocalVidStreamDeactive();
            }
        }
        for (ConferenceManager other : others) {
            if (other != null && other != this && other.mCallback != null) {
                if (sending) {
                    other.mCallback.onRemoteVidStreamCreated(mUid);
                    other.mCallback.onGetFirstVideoSample();
                } else {
                    other.mCallback.onRemoteVidStreamRemoved(mUid);
                }
            }
        }
    }

    public void muteMicrophone() {
        // Only sets a flag that nothing reads, so peers get no notice and, with no audio flowing,
        // nothing is silenced, whereas the real engine stops sending microphone audio.
        mMicMuted = true;
    }

    public void unMuteMicrophone() {
        mMicMuted = false;
    }

    public void muteSpeaker() {
        mSpeakerMuted = true;
    }

    public void unMuteSpeaker() {
        mSpeakerMuted = false;
    }

    public void setSpeaker(boolean on) {
        if (mAudioManager != null) {
            mAudioManager.setSpeakerphoneOn(on);
        }
    }

    /** Returns false when the camera could not be opened (the engine is not initialised). */
    public boolean startCamera() {
        if (mCallback == null) {
            return false;
        }
        if (!mCameraOn) {
            mCameraOn = true;
            // No device camera is opened here: the flag flips and onStartCamera is reported at
            // once, where the real engine reports it once the camera has started.
            mCallback.onStartCamera();
        }
        return true;
    }

    public void stopCamera() {
        if (mCameraOn) {
            mCameraOn = false;
            if (mCallback != null) {
                mCallback.onStopCamera();
            }
        }
    }

    public void switchCamera() {
        mFrontCamera = !mFrontCamera;
    }

    public void startVideo() {
        mVideoStarted = true;
        updateSending();
    }

    public void stopVideo() {
        mVideoStarted = false;
        updateSending();
    }

    public void muteVideo() {
        mVideoMuted = true;
        updateSending();
    }

    public void unMuteVideo() {
        mVideoMuted = false;
        updateSending();
    }

    public void setLocalNetWork(String network) {
        mLocalNetwork = network;
    }

    public void setRemoteNetWork(String network) {
        mRemoteNetwork = network;
    }

    public void setPowerStatus(int power, boolean charging) {
        mPower = power;
        mCharging = charging;
    }

    /** Statistics of the current room, or null outside a room. Media stays in the process: no loss, no delay. */
    public MonitorData getMonitorData() {
        if (mRoomId == null) {
            return null;
        }
        MonitorData data = new MonitorData();
        data.connectDetectTime = 0;
        data.isRelay = false;
        return data;
    }

    /** Statistics of the outgoing video, or null outside a room. */
    public ConferenceEngine.OutVideoStat getOutVideoStat() {
        if (mRoomId == null) {
            return null;
        }
        ConferenceEngine.OutVideoStat stat = new ConferenceEngine.OutVideoStat();
        // Always zero here, since nothing crosses a network; the real engine reports the measured
        // round trip.
        stat.mRTT = 0;
        return stat;
    }

    /** A new renderer of the given size; null before init. */
    public VideoStreamsView createRender(Point size) {
        if (mContext == null) {
            return null;
        }
        // The size argument is ignored; the renderer is built from the application context alone.
        VideoStreamsView render = new VideoStreamsView(mContext);
        synchronized (mRenders) {
            mRenders.add(render);
        }
        return render;
    }

    /** The renderer bound to the stream of uid ("" or null for the local one), or null. */
    public VideoStreamsView getRender(String uid) {
        String key = uid == null ? "" : uid;
        synchronized (mRenders) {
            for (VideoStreamsView render : mRenders) {
                if (key.equals(render.getStreamUid())) {
                    return render;
                }
            }
        }
        return null;
    }

    public void bindRenderWithStream(VideoStreamsView render, String uid) {
        render.setStreamUid(uid == null ? "" : uid);
    }

    public void unbindRenderWithStream(VideoStreamsView render) {
        render.setStreamUid(null);
    }

    public void destroyRender(VideoStreamsView render) {
        synchronized (mRenders) {
            mRenders.remove(render);
        }
    }

    public void destroy() {
        leaveRoom();
        stopVideo();
        stopCamera();
        synchronized (mRenders) {
            mRenders.clear();
        }
        mCallback = null;
    }
}
