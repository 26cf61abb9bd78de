/*
 * Tracks the battery from system battery-changed broadcasts and keeps the latest raw level,
 * percentage and charging flag in static fields. It forwards a state to the event controller only
 * when the percentage or the charging flag differs from the stored one, so repeated broadcasts
 * with equal values raise nothing.
 */
package com.mi.suliao.business.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.mi.suliao.controller.VtalkEventController;
import com.mi.suliao.log.VoipLog;

/**
 * 处理电池信息
 * 
 */
public class BatteryReceiver extends BroadcastReceiver {

    /**
     * Battery percentage derived from level and scale. It starts at 0, so a first broadcast
     * reporting 0% and not charging raises no event.
     */
    public static int sPower;
    public static boolean sIsCharge;
    /**
     * Raw level from the extra, stored before any scaling.
     */
    public static int sCurrentPower;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
        {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int power = level;
            sCurrentPower = level;
            // Guards against division by zero: with a non-positive scale the raw level is used as
            // the percentage. Example: level 45 and scale 50 give 45*100/50 = 90.
            if (scale > 0)
            {
                power = (level * 100) / scale;
            }
            int mStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean mCharge = false;
            // Only the charging status counts as charging. Full, discharging, unknown and a
            // missing extra (-1) all yield false.
            switch (mStatus)
            {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    mCharge = true;
                    break;
            }

            if (sPower != power || mCharge != sIsCharge)
            {
                sPower = power;
                sIsCharge = mCharge;
                VoipLog.d("BatteryReceiver", "power : " + sPower + "  isCharge : " + sIsCharge);
                VtalkEventController.onActionBatteryState(sPower, sIsCharge);
            }
        }
    }
}
