/*
 * Maps a signal action, in its one-to-one or group form, to the MiLink command string that is sent
 * with the signal packet.
 */
package com.mi.suliao.milinkclient;

import com.mi.suliao.proto.SignalProto;

public class MnsCommand {
    /**
     * A null action or an action not listed falls back to "on.signal". BUSY, CHECK and RING return
     * an empty string in the group form, and EVENT_NOTIFY ignores isGroup. For example, CANCEL
     * with isGroup true gives "on.signal.group_cancel".
     */
    public static String generateCommandByAction(SignalProto.SignalAction action, boolean isGroup) {
        if (action != null) {
            switch (action) {
                case INVITE:
                    return isGroup ? "on.signal.group_invite" : "on.signal.invite";
                case ACCEPT:
                    return isGroup ? "on.signal.group_accept" : "on.signal.accept";
                case BUSY:
                    return isGroup ? "" : "on.signal.busy";
                case CANCEL:
                    return isGroup ? "on.signal.group_cancel" : "on.signal.cancel";
                case CHECK:
                    return isGroup ? "" : "on.signal.check";
                case RING:
                    return isGroup ? "" : "on.signal.ring";
                case EVENT_NOTIFY:
                    return "on.signal.event_notify";
                case PUSHACK:
                    return isGroup ? "on.signal.group_push_ack" : "on.signal.push_ack";
            }

        }
        return "on.signal";
    }
}
