// Stand-in for the conference engine SDK's call statistics, read when a room is left.
package com.xiaomi.conferencemanager.Model;

import java.util.ArrayList;
import java.util.List;

public class MonitorData {
    /** The kinds of connection steps reported through onGetBestConnectionTime. */
    public enum Type {
        RUN_HORSE, P2P_INIT, CONF_INIT, CRASH
    }

    public long connectDetectTime;
    public int avgRtt;
    /** Bytes per second. */
    public double byteRate;
    public double lostRate;
    public List<Double> lostRateList = new ArrayList<Double>();
    public List<Integer> avgRttList = new ArrayList<Integer>();
    public List<Integer> avgFrameList = new ArrayList<Integer>();
    public boolean isRelay;
}
