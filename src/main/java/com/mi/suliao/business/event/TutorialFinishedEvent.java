package com.mi.suliao.business.event;

/**
 * TutorialFinishedEvent Class.
 * Tutorial Activity has Finished.
 */
public class TutorialFinishedEvent {

}
