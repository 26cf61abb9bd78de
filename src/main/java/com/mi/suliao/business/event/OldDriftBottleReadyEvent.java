/*
 * Event pairing a sender id with a snapshot of older drift bottle messages.
 */
package com.mi.suliao.business.event;

import com.mi.suliao.business.model.DriftBottleMsg;

import java.util.ArrayList;
import java.util.List;

public class OldDriftBottleReadyEvent {
    private List<DriftBottleMsg> msgList = new ArrayList<DriftBottleMsg>();
    private long fromVuid;

    public OldDriftBottleReadyEvent(long fromVuid, List<DriftBottleMsg> msgs) {
        this.fromVuid = fromVuid;
        // The messages are copied into this event's own list, so later changes to the caller's
        // list do not show here; a null list throws NullPointerException.
        this.msgList.addAll(msgs);
    }

    public List<DriftBottleMsg> getMsgList() {
        return msgList;
    }
}
