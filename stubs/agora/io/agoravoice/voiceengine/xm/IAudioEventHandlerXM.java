// Stand-in for the Agora voice engine SDK's extended event handler: errors, leave and the
// detailed session statistics.
package io.agoravoice.voiceengine.xm;

import io.agoravoice.voiceengine.IAudioEventHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class IAudioEventHandlerXM extends IAudioEventHandler {
    public static class AudioStats {
        public int delay;
        public int jitter;
        public int lost;
    }

    public static class VideoStats {
        public int delay;
        public int lost;
        public int frameRate;
        public int KBitRate;
        public int width;
        public int height;
    }

    public static class LocalMediaStats {
        public VideoStats video;
    }

    public static class RemoteMediaStats {
        public AudioStats audio;
        public VideoStats video;
    }

    public static class SessionStats {
        /** 1 (best) to 6 (down), 0 unknown. */
        public int lastmileQuality;
        public List<LocalMediaStats> localMediaStats = new ArrayList<LocalMediaStats>();
        public Map<Integer, ArrayList<RemoteMediaStats>> remoteMediaStats = new HashMap<Integer, ArrayList<RemoteMediaStats>>();
        public List<Integer> cpuUsage = new ArrayList<Integer>();
        public List<Long> bytes = new ArrayList<Long>();
    }

    public abstract void onErrorXM(int err);

    public abstract void onLeaveChannel(SessionStats stats);

    public abstract void onUpdateSessionStats(SessionStats stats);
}
