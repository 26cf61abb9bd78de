package com.mi.suliao.business.event;

/**
 * CheckUpdateEvent Class.
 * Check Update.
 */
public class CheckUpdateEvent {
}
