/*
 * Receives voice and video engine events from the Agora XM SDK and forwards the ones the app uses
 * to a single AgoraCallBack listener, which setAgoraCallBack can swap at any time.
 * Transport-quality, local-video and audio-mute events are ignored. Errors are also reported to
 * the MiLink monitor when they happen before the call reaches SPEAKING or a LEAVING state, keyed
 * by call direction. Session-stat updates are reduced to a logged network quality grade through
 * getQualityDesc.
 */
package com.mi.suliao.agora;

import com.mi.suliao.business.utils.StatisticUtils;
import com.mi.suliao.controller.CallState;
import com.mi.suliao.controller.CallStateManager;
import com.mi.suliao.engine.EngineTypeUtils;
import com.mi.suliao.log.VoipLog;

import io.agoravoice.voiceengine.IAudioEventHandler;
import io.agoravoice.voiceengine.xm.IAudioEventHandlerXM;

public class AgoraCallbackHandler extends IAudioEventHandlerXM {

    private String TAG = "MediaHandlerMgr";

    private AgoraCallBack agoraCallBack;

    public AgoraCallbackHandler(AgoraCallBack mediaCallBack) {
        agoraCallBack = mediaCallBack;
    }

    public void setAgoraCallBack(AgoraCallBack callBack) {
        agoraCallBack = callBack;
    }

    public interface AgoraCallBack {

        public void onCameraReady();

        public void onRemoteFirstVideoFrame(String uid);

        public void onJoinSuccess();

        public void onConnectionLost();

        public void onLeave(String stats);

        public void onRemoteVidStreamCreated(String uid);

        public void onUserJoined(int uid, int elapsed);

        public void onRemoteMute(int uid, boolean mute);

        public void onError(int error);

        public void onLoad(boolean isAudioOnly);

        public void onSpeakerReport(IAudioEventHandler.SpeakerInfo[] speakerInfos);

        public void onRemoteFirstAudioFrame(String s);
    }

    @Override
    public void onAudioTransportQuality(int uid, short delay, short jitter, short lost) {
    }

    @Override
    public void onVideoTransportQuality(int uid, short delay, short jitter, short lost) {
    }

    @Override
    public void onErrorXM(int err) {
        if (agoraCallBack != null) {
            agoraCallBack.onError(err);
        }
        // Only errors outside SPEAKING, LEAVING_POSITIVE and LEAVING_ACTIVE are counted, so errors
        // raised once a call is up or being torn down reach the listener but not the monitor; each
        // record carries the engine's join-room time and the current time.
        if(CallStateManager.getsInstance().getCallState() != CallState.SPEAKING && CallStateManager.getsInstance().getCallState() != CallState.LEAVING_POSITIVE && CallStateManager.getsInstance().getCallState() != CallState.LEAVING_ACTIVE) {
            // The monitor key differs only in its call_out/call_in part, chosen by the call's
            // direction flag.
            if(CallStateManager.getsInstance().getIsCallOut()) {
                StatisticUtils.addToMiLinkMonitor("engine_error_call_out_" + EngineTypeUtils.EngineType.AGORA.getEngineType(), err, CallStateManager.getsInstance().getEnginAdapter().getJoinRoomTime(), System.currentTimeMillis());
            }
            else {
                StatisticUtils.addToMiLinkMonitor("engine_error_call_in_" + EngineTypeUtils.EngineType.AGORA.getEngineType(), err, CallStateManager.getsInstance().getEnginAdapter().getJoinRoomTime(), System.currentTimeMillis());
            }
        }
    }

    @Override
    public void onUserMuteAudio(int uid, boolean muted) {
    }

    @Override
    public void onUserMuteVideo(int uid, boolean isMute) {
        agoraCallBack.onRemoteMute(uid, isMute);
        VoipLog.d("remote view isMute : " + isMute);
    }

    @Override
    public void onLocalVideoStat(int sentBitrate, int sentFrameRate, int encodedBitrate, int encodedFrameRate, int codecType) {
    }

    @Override
    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
    }

    @Override
    public void onCameraReady() {
        if (agoraCallBack != null) {
            agoraCallBack.onCameraReady();
        }
    }

    @Override
    public void onConnectionLost() {
        agoraCallBack.onConnectionLost();
    }

    /**
     * The engine's load success is always reported with isAudioOnly set to true.
     */
    @Override
    public void onLoadAudioEngineSuccess() {
        VoipLog.d(TAG + " Agora onLoadAudioEngineSuccess");
        if (agoraCallBack != null) {
            agoraCallBack.onLoad(true);
        }
    }

    @Override
    public void onSpeakersReport(IAudioEventHandler.SpeakerInfo[] speakerInfoArray, int totalVolume) {
        agoraCallBack.onSpeakerReport(speakerInfoArray);
    }

    /**
     * One decode event drives two listener calls, stream-created first and first-frame second,
     * both with the uid as text.
     */
    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        agoraCallBack.onRemoteVidStreamCreated(String.valueOf(uid));
        agoraCallBack.onRemoteFirstVideoFrame(String.valueOf(uid));
    }

    @Override
    public void onNetworkQuality(int quality) {
        String msg = String.format("network quality %s", getQualityDesc(quality));
        VoipLog.d(TAG + " Agora " + msg);
    }

    @Override
    public void onJoinSuccess(String channel, int uid, int elapsed) {
        VoipLog.d(TAG, " Agora onJoinSuccess");
        if (agoraCallBack != null) {
            agoraCallBack.onJoinSuccess();
        }
    }

    /**
     * Turns the engine's quality code 1..6 into a descending grade string: 1 gives "5", 2 gives
     * "4" and so on down to 6 giving "0"; any other code, including 0, gives "unknown".
     */
    static String getQualityDesc(int quality) {
        String s;
        switch (quality) {
            case 1:
                s = "5";
                break;
            case 2:
                s = "4";
                break;
            case 3:
                s = "3";
                break;
            case 4:
                s = "2";
                break;
            case 5:
                s = "1";
                break;
            case 6:
                s = "0";
                break;
            default:
                s = "unknown";
        }

        return s;
    }

    /**
     * A remote user joining is also reported as that user's first audio frame; nothing in this
     * handler raises onRemoteFirstAudioFrame any other way.
     */
    @Override
    public void onUserJoined(int uid, int elapsed) {
        if (agoraCallBack != null) {
            agoraCallBack.onUserJoined(uid, elapsed);
            agoraCallBack.onRemoteFirstAudioFrame(String.valueOf(uid));
        }
    }

    /**
     * The session stats are not passed on; listeners always receive an empty string.
     */
    @Override
    public void onLeaveChannel(IAudioEventHandlerXM.SessionStats stats) {
        if (agoraCallBack != null) {
            agoraCallBack.onLeave("");
        }
    }

    /**
     * Only lastmileQuality is used from the periodic stats, and only for logging through
     * onNetworkQuality.
     */
    @Override
    public void onUpdateSessionStats(IAudioEventHandlerXM.SessionStats stats) {
        onNetworkQuality(stats.lastmileQuality);
    }


}
