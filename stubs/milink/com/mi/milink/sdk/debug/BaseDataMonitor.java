// Stand-in for the MiLink SDK: makes a monitor item of each traced request (command, result code,
// times, sizes) and logs it.
package com.mi.milink.sdk.debug;

public abstract class BaseDataMonitor {
    public static class MonitorItem {
        String type;
        String serverIp;
        int port;
        String command;
        int code;
        long startTime;
        long endTime;
        int requestSize;
        int responseSize;
        int seq;
        String userId;

        @Override
        public String toString() {
            return type + " " + command + " code=" + code + " " + (endTime - startTime) + "ms " + serverIp + ":" + port + " req=" + requestSize
                    + " rsp=" + responseSize + " seq=" + seq + " uid=" + userId;
        }
    }

    public void trace(String type, String serverIp, int port, String command, int code, long startTime, long endTime, int requestSize,
            int responseSize, int seq, String userId) {
        MonitorItem item = new MonitorItem();
        item.type = type;
        item.serverIp = serverIp;
        item.port = port;
        item.command = command;
        item.code = code;
        item.startTime = startTime;
        item.endTime = endTime;
        item.requestSize = requestSize;
        item.responseSize = responseSize;
        item.seq = seq;
        item.userId = userId;
        MiLinkLog.v("DataMonitor", item.toString());
    }
}
