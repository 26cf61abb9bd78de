/*
 * Broadcast receiver whose onReceive does nothing, so any intent delivered to it is dropped.
 */
package com.mi.suliao.business.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EarphonePlugReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
