package com.mi.suliao.business.event;

/**
 * DriftBottleMsgReadyEvent Class.
 * Inform The New Drift Bottle Msg Ready
 */
public class DriftBottleMsgReadyEvent {

}
