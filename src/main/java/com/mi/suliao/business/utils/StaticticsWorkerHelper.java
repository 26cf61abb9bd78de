/*
 * Static hooks that stamp call and camera events with the current wall-clock time in a private
 * preferences file, plus one that forwards a call-made command to StatisticsWorker. Stamps pair
 * up: detectCallOutOpenCamera and delectCallInOpenCamera store a request time that the matching
 * ...Delay method reads back later, and detectCallOut stores the time detectCallOutWrong reads, so
 * the storing method has to run first.
 */
package com.mi.suliao.business.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.preference.PreferenceUtils;

public class StaticticsWorkerHelper {

	private static final String SP_FILENAME = "StaticticsWorkerHelper";
	private static final String SP_KEY_CALL_IN_REQUEST_OPEN_CAMERA = "callInRequestOpenCamera";
	private static final String SP_KEY_MAKE_CALL_TIME = "makeCallTime";
	private static final String SP_KEY_CALL_OUT_REQUEST_OPEN_CAMERA = "callOutRequestOpenCamera";

	/**
	 * Passes the command name, the "ac_call" category, the "action_call_make" action, the value 1
	 * and the caller's params straight through.
	 */
	public static void detectCallMake(String[] params) {
		StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_call",
				"action_call_make", 1L, params);
	}

	public static void detectCallOut() {
		SharedPreferences sp = GlobalData.app().getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
		// Overwritten on every call, so only the latest outgoing call's time is kept.
		PreferenceUtils.setSettingLong(sp, SP_KEY_MAKE_CALL_TIME, System.currentTimeMillis());
		if (NetAvailableUtils.isNetWifiConnected(GlobalData.app().getApplicationContext())) {
		}
	}

	public static void detectCallOutWrong() {
		SharedPreferences sp = GlobalData.app().getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
		// Reads 0 if detectCallOut has never stored a time.
		long timeMakeCall = PreferenceUtils.getSettingLong(sp, SP_KEY_MAKE_CALL_TIME, 0);
		if (NetAvailableUtils.isNetWifiConnected(GlobalData.app().getApplicationContext())) {
		}
	}

	public static void detectOpenCamera() {

	}

	public static void detectOpenCameraFail() {

	}

	public static void detectCallOutOpenCamera() {
		SharedPreferences sp = GlobalData.app().getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
		PreferenceUtils.setSettingLong(sp, SP_KEY_CALL_OUT_REQUEST_OPEN_CAMERA, System.currentTimeMillis());
	}

	public static void detectCallOutOpenCameraDelay() {
		long curTimeMillis = System.currentTimeMillis();
		SharedPreferences sp = GlobalData.app().getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
		long timeRequest = PreferenceUtils.getSettingLong(sp, SP_KEY_CALL_OUT_REQUEST_OPEN_CAMERA, 0);
		// Elapsed milliseconds since the stored request: stored 1000 and now 1750 give 750; with
		// nothing stored, the default 0 makes this the full epoch time.
		long delay = curTimeMillis - timeRequest;
	}

	public static void delectCallInOpenCamera() {
		SharedPreferences sp = GlobalData.app().getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
		PreferenceUtils.setSettingLong(sp, SP_KEY_CALL_IN_REQUEST_OPEN_CAMERA, System.currentTimeMillis());
	}

	public static void delectCallInOpenCameraDelay() {
		long curTimeMillis = System.currentTimeMillis();
		SharedPreferences sp = GlobalData.app().getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
		long timeRequest = PreferenceUtils.getSettingLong(sp, SP_KEY_CALL_IN_REQUEST_OPEN_CAMERA, 0);
		// Same arithmetic as the outgoing case, against the call-in key.
		long delay = curTimeMillis - timeRequest;
	}

}
