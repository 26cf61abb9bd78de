/*
 * Handles media button broadcasts. When the headset hook or play/pause key is released, it
 * rebroadcasts a private action that MediaKeyEventReceiver turns into a handler message. Every
 * media button intent is aborted, whether pressed or released and whatever its key, so
 * lower-priority receivers do not get it.
 */
package com.mi.suliao.business.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.mi.suliao.log.VoipLog;

/**
 * 侦听媒体键相关事件，如线控事件
 * 
 */
public class MediaButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        VoipLog.d("MediaButtonReceiver onReceive");
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
        {
            VoipLog.d("MediaButtonReceiver onReceive not ACTION_MEDIA_BUTTON");
        } else
        {
            final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only the key release is acted on, so one physical press forwards one broadcast
            // rather than two.
            if (event.getAction() == KeyEvent.ACTION_UP)
            {
                final int keyCode = event.getKeyCode();
                switch (keyCode)
                {
                // 线控事件
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // 转发线控按键广播
                        VoipLog.d("MediaButtonReceiver onReceive KEYCODE_HEADSETHOOK ");
                        Intent hookBtnItent = new Intent();
                        hookBtnItent.setAction("action_media_keyevent_headsethoot_recevier");
                        context.sendBroadcast(hookBtnItent);

                    default:
                        break;
                }
            }

            // 不传给其它应用
            abortBroadcast();
        }
    }
}
