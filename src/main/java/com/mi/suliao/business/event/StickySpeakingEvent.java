/*
 * Event naming, by id, the target that speaking sticks to.
 */
package com.mi.suliao.business.event;

public class StickySpeakingEvent {
    private long targetVuid;

    public StickySpeakingEvent(long vuid) {
        this.targetVuid = vuid;
    }

    public long getTargetVuid() {
        return targetVuid;
    }
}
