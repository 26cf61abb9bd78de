// Stand-in for the conference (Galileo) media engine SDK: its version, its log and the
// outgoing-video statistics type. See ConferenceManager for the engine itself.
package com.xiaomi.conferencemanager;

import android.util.Log;

public class ConferenceEngine {
    private static final ConferenceEngine sInstance = new ConferenceEngine();

    public static ConferenceEngine getInstance() {
        return sInstance;
    }

    public String getEngineVersion() {
        return "stand-in-1.0";
    }

    public static void LogE(String msg) {
        Log.e("ConferenceEngine", msg);
    }

    /** Statistics of the outgoing video; mRTT is the round trip in milliseconds. */
    public static class OutVideoStat {
        public int mRTT;
    }
}
