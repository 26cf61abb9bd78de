package com.mi.suliao.business.event;

/**
 * BackPressedEvent Class.
 * Back pressed Event.
 */
public class BackPressedEvent {

}
