/*
 * Watches phone call state. Each phone-state broadcast stores the current call state in
 * SignalHandler.sCallState, and a ringing or off-hook state notifies CallActionController.
 * isPhoneInUse offers the same ringing-or-off-hook test on demand through the application context.
 */
package com.mi.suliao.business.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.controller.CallActionController;
import com.mi.suliao.signal.SignalHandler;

/**
 * 侦听电话状态的接收器，如来电等
 * 
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
        {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The state is read again for the switch, so the stored value and the chosen branch
            // come from separate calls.
            SignalHandler.sCallState = telephonyManager.getCallState();
            switch (telephonyManager.getCallState())
            {
                // Ringing falls through to off-hook, so an incoming call is reported through the
                // same off-hook action as an active one. The idle state does nothing.
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    CallActionController.onActionPhoneStateOffhook();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Returns true only when the call state is ringing or off-hook. A null telephony service gives
     * false.
     */
    public static boolean isPhoneInUse()
    {
        boolean inUse = false;
        TelephonyManager telephonyManager = (TelephonyManager) GlobalData.app().getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING
                    || telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)
            {
                inUse = true;
            }
        }
        return inUse;
    }

}
