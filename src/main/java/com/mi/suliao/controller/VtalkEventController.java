/*
 * Publishes battery level with charging state, and engine-change notices, as new event objects on
 * the default EventBus; these posts are not sticky.
 */
package com.mi.suliao.controller;

import com.mi.suliao.eventbus.VtalkEvent;

import de.greenrobot.event.EventBus;

public class VtalkEventController {
    public static void onActionBatteryState(int power, boolean isCharge) {
        VtalkEvent.BatteryStateEvent event = new VtalkEvent.BatteryStateEvent(power, isCharge);
        EventBus.getDefault().post(event);
    }

    public static void onActionEngineChange() {
        VtalkEvent.EngineChangeEvent event = new VtalkEvent.EngineChangeEvent();
        EventBus.getDefault().post(event);
    }


}
