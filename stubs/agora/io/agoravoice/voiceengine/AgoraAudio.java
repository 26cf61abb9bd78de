// Stand-in for the Agora voice engine SDK's base engine: its version and the session
// statistics. The engine itself is xm.AgoraAudioXM.
package io.agoravoice.voiceengine;

public class AgoraAudio {
    /** When the current (or last) channel was joined, 0 before any. */
    protected long mJoinTime;
    /** When the last channel was left, 0 while in a channel. */
    protected long mLeaveTime;

    public static String getSdkVersion() {
        return "stand-in-1.0";
    }

    /** Statistics of the current or last session: its duration in seconds; no media bytes flow here. */
    public IAudioEventHandler.SessionStats getVoipStats() {
        IAudioEventHandler.SessionStats stats = new IAudioEventHandler.SessionStats();
        if (mJoinTime != 0) {
            long end = mLeaveTime != 0 ? mLeaveTime : System.currentTimeMillis();
            stats.totalDuration = (int) ((end - mJoinTime) / 1000);
        }
        stats.totalBytes = 0;
        return stats;
    }
}
