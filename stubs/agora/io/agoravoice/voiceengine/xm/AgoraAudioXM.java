// Stand-in for the Agora voice engine SDK's engine: no media is sent or received. Channels live
// in this process: engines that join the same channel see each other join and each other's video
// start and stop; a party that runs no engine here (played by the server replacement or a test)
// enters through joinAsPeer. Mute, camera, speaker and canvas calls keep their state; events
// reach the handler given to the constructor on the calling thread (the load event on the main
// thread, after the constructor has returned).
package io.agoravoice.voiceengine.xm;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import io.agoravoice.media.video.AgoraCameraAccessException;
import io.agoravoice.voiceengine.AgoraAudio;
import io.agoravoice.voiceengine.VideoCanvas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AgoraAudioXM extends AgoraAudio {
    private static final String TAG = "AgoraAudioXM";
    private static final int VIDEO_WIDTH = 640;
    private static final int VIDEO_HEIGHT = 480;

    /** Channel name to its members: uid to their engine, or null for a party that runs none here. */
    private static final Map<String, Map<Integer, AgoraAudioXM>> sChannels = new HashMap<String, Map<Integer, AgoraAudioXM>>();

    private final AudioManager mAudioManager;
    private final IAudioEventHandlerXM mHandler;
    private String mChannel;
    private int mUid;
    private boolean mAudioMuted;
    private boolean mPeersAudioMuted;
    private boolean mPeersVideoMuted;
    private boolean mVideoStarted;
    private boolean mVideoMuted;
    private boolean mSending;
    private boolean mCameraOn;
    private boolean mFrontCamera = true;
    private boolean mLocalCapture;
    private boolean mLocalRender;
    private int mVideoMaxBitrate;
    private String mProfile;
    /** The canvases set up, by uid; 0 is the local user. */
    private final Map<Integer, VideoCanvas> mCanvases = new HashMap<Integer, VideoCanvas>();

    public AgoraAudioXM(Context context, IAudioEventHandlerXM handler, boolean enableVideo) {
        mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        mHandler = handler;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mHandler.onLoadAudioEngineSuccess();
            }
        });
    }

    /** A view to show video in; the second argument (texture rendering) makes no difference here. */
    public static SurfaceView CreateRendererView(Context context, boolean useTexture) {
        return new SurfaceView(context);
    }

    /** Joins the channel; the vendor key and the extra info are not used, the channel lives in this process. */
    public void joinChannel(String key, String channel, String info, int uid) {
        if (mChannel != null) {
            leaveChannel();
        }
        mUid = uid;
        mJoinTime = System.currentTimeMillis();
        mLeaveTime = 0;
        Log.d(TAG, "joinChannel " + channel + " uid=" + uid);
        enter(channel, uid, this);
    }

    public void leaveChannel() {
        String channel = mChannel;
        if (channel != null) {
            if (mSending) {
                for (AgoraAudioXM other : others()) {
                    other.mHandler.onUserMuteVideo(mUid, true);
                }
            }
            exit(channel, mUid);
            mLeaveTime = System.currentTimeMillis();
            mHandler.onLeaveChannel(getVoipStatsXM());
        }
    }

    /** A party that runs no engine in this process enters the channel. */
    public static void joinAsPeer(String channel, int uid) {
        enter(channel, uid, null);
    }

    private static void enter(String channel, int uid, AgoraAudioXM engine) {
        Map<Integer, AgoraAudioXM> others;
        synchronized (sChannels) {
            Map<Integer, AgoraAudioXM> members = sChannels.get(channel);
            if (members == null) {
                members = new LinkedHashMap<Integer, AgoraAudioXM>();
                sChannels.put(channel, members);
            }
            others = new LinkedHashMap<Integer, AgoraAudioXM>(members);
            others.remove(uid);
            members.put(uid, engine);
            if (engine != null) {
                engine.mChannel = channel;
            }
        }
        if (engine != null) {
            engine.mHandler.onJoinSuccess(channel, uid, 0);
        }
        for (Map.Entry<Integer, AgoraAudioXM> other : others.entrySet()) {
            AgoraAudioXM otherEngine = other.getValue();
            if (engine != null) {
                engine.mHandler.onUserJoined(other.getKey(), 0);
                if (otherEngine != null && otherEngine.mSending) {
                    engine.mHandler.onFirstRemoteVideoDecoded(other.getKey(), VIDEO_WIDTH, VIDEO_HEIGHT, 0);
                }
            }
            if (otherEngine != null) {
                otherEngine.mHandler.onUserJoined(uid, 0);
                if (engine != null && engine.mSending) {
                    otherEngine.mHandler.onFirstRemoteVideoDecoded(uid, VIDEO_WIDTH, VIDEO_HEIGHT, 0);
                }
            }
        }
    }

    private static void exit(String channel, int uid) {
        synchronized (sChannels) {
            Map<Integer, AgoraAudioXM> members = sChannels.get(channel);
            if (members == null) {
                return;
            }
            AgoraAudioXM engine = members.remove(uid);
            if (members.isEmpty()) {
                sChannels.remove(channel);
            }
            if (engine != null) {
                engine.mChannel = null;
                engine.mSending = false;
            }
        }
    }

    /** The channel's other engines in this process. */
    private List<AgoraAudioXM> others() {
        List<AgoraAudioXM> others = new ArrayList<AgoraAudioXM>();
        synchronized (sChannels) {
            Map<Integer, AgoraAudioXM> members = mChannel == null ? null : sChannels.get(mChannel);
            if (members != null) {
                for (AgoraAudioXM engine : members.values()) {
                    if (engine != null && engine != this) {
                        others.add(engine);
                    }
                }
            }
        }
        return others;
    }

    /** Tells the channel's other members when this engine's video starts or stops. */
    private void updateSending() {
        boolean sending = mVideoStarted && !mVideoMuted && mChannel != null;
        if (sending == mSending) {
            return;
        }
        mSending = sending;
        for (AgoraAudioXM other : others()) {
            if (sending) {
                other.mHandler.onFirstRemoteVideoDecoded(mUid, VIDEO_WIDTH, VIDEO_HEIGHT, 0);
            } else {
                other.mHandler.onUserMuteVideo(mUid, true);
            }
        }
    }

    public void muteAudio(boolean muted) {
        mAudioMuted = muted;
        for (AgoraAudioXM other : others()) {
            other.mHandler.onUserMuteAudio(mUid, muted);
        }
    }

    public void muteVideo(boolean muted) {
        mVideoMuted = muted;
        updateSending();
    }

    public void mutePeersAudio(boolean muted) {
        mPeersAudioMuted = muted;
    }

    public void mutePeersVideo(boolean muted) {
        mPeersVideoMuted = muted;
    }

    /** Starts sending video (and lifts a video mute). */
    public void startVideo() throws AgoraCameraAccessException {
        mVideoStarted = true;
        mVideoMuted = false;
        updateSending();
    }

    public void stopVideo() throws AgoraCameraAccessException {
        mVideoStarted = false;
        updateSending();
    }

    public void startCamera() throws AgoraCameraAccessException {
        if (!mCameraOn) {
            mCameraOn = true;
            mHandler.onCameraReady();
        }
    }

    public void stopCamera() throws AgoraCameraAccessException {
        mCameraOn = false;
    }

    public void switchCamera() throws AgoraCameraAccessException {
        mFrontCamera = !mFrontCamera;
    }

    public void setSpeaker(boolean on) {
        mAudioManager.setSpeakerphoneOn(on);
    }

    public void setVideoMaxBitrate(int bitrate) throws AgoraCameraAccessException {
        mVideoMaxBitrate = bitrate;
    }

    public void setupLocalVideo(VideoCanvas canvas) throws AgoraCameraAccessException {
        mCanvases.put(0, canvas);
    }

    public void setupRemoteVideo(VideoCanvas canvas) throws AgoraCameraAccessException {
        mCanvases.put(canvas.uid, canvas);
    }

    public void enableLocalVideoCapture(boolean enable) throws AgoraCameraAccessException {
        mLocalCapture = enable;
    }

    public void enableLocalVideoRender(boolean enable) {
        mLocalRender = enable;
    }

    /** Swaps the views that show the two users (0 is the local user). */
    public void switchView(int uid1, int uid2) {
        VideoCanvas first = mCanvases.get(uid1);
        VideoCanvas second = mCanvases.get(uid2);
        if (first != null && second != null) {
            View view = first.view;
            first.view = second.view;
            second.view = view;
        }
    }

    public void setProfile(String profile, boolean merge) {
        mProfile = profile;
    }

    /** Detailed statistics of the current or last session; no media flows here, so the lists are empty. */
    public IAudioEventHandlerXM.SessionStats getVoipStatsXM() {
        IAudioEventHandlerXM.SessionStats stats = new IAudioEventHandlerXM.SessionStats();
        stats.lastmileQuality = mJoinTime == 0 ? 0 : 1;
        return stats;
    }
}
