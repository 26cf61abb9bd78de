package com.mi.suliao.business.event;

/**
 * FirstShootItemClickEvent Class.
 * First Shoot Item Click.
 */
public class FirstShootItemClickEvent {

}
