/*
 * Turns headset-related broadcasts into empty messages on a handler supplied at construction. The
 * forwarded hook action sends 202, a headset plug with state 1 sends 200, and state 0 sends 201.
 * Other actions and plug states are ignored, and with a null handler the receiver only logs.
 */
package com.mi.suliao.business.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.mi.suliao.log.VoipLog;

public class MediaKeyEventReceiver extends BroadcastReceiver {

    private Handler mHandler;

    public MediaKeyEventReceiver(Handler handler) {
        this.mHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {

        VoipLog.d("MediaKeyEventReceiver onReceive");
        final String action = intent.getAction();
        // The action string must match exactly the one MediaButtonReceiver broadcasts.
        if (action.equals("action_media_keyevent_headsethoot_recevier"))
        {
            VoipLog.d("MediaKeyEventReceiver ACTION_MEDIA_KEYEVENT_HEADSETHOO_RECEIVER");
            if (mHandler != null)
                mHandler.sendEmptyMessage(202);

        } else if (Intent.ACTION_HEADSET_PLUG.equals(action))
        {
            // A missing "state" extra defaults to 0 and is therefore handled as an unplug.
            final int state = intent.getIntExtra("state", 0);

            switch (state)
            {
                case 1:
                    /* insert headset */
                    VoipLog.d("switchSpeakerForce", "earphone plugged");
                    if (mHandler != null)
                        mHandler.sendEmptyMessage(200);
                    break;
                case 0:
                    /* remove headset */
                    VoipLog.d("switchSpeakerForce", "earphone unplugged");
                    if (mHandler != null)
                        mHandler.sendEmptyMessage(201);
                    break;

                default:
                    break;
            }
        }
    }
}
