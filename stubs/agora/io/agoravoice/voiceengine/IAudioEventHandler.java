// Stand-in for the Agora voice engine SDK's event handler: the events the engine reports and
// their data types.
package io.agoravoice.voiceengine;

public abstract class IAudioEventHandler {
    public static class SpeakerInfo {
        public int uid;
        /** 0 to 255. */
        public int volume;
    }

    public static class SessionStats {
        /** Seconds. */
        public int totalDuration;
        public int totalBytes;
    }

    public abstract void onLoadAudioEngineSuccess();

    public abstract void onJoinSuccess(String channel, int uid, int elapsed);

    public abstract void onUserJoined(int uid, int elapsed);

    public abstract void onUserMuteAudio(int uid, boolean muted);

    public abstract void onUserMuteVideo(int uid, boolean muted);

    public abstract void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    public abstract void onFirstLocalVideoFrame(int width, int height, int elapsed);

    public abstract void onCameraReady();

    public abstract void onConnectionLost();

    public abstract void onNetworkQuality(int quality);

    public abstract void onSpeakersReport(SpeakerInfo[] speakers, int totalVolume);

    public abstract void onAudioTransportQuality(int uid, short delay, short jitter, short lost);

    public abstract void onVideoTransportQuality(int uid, short delay, short jitter, short lost);

    public abstract void onLocalVideoStat(int sentBitrate, int sentFrameRate, int encodedBitrate, int encodedFrameRate, int codecType);
}
