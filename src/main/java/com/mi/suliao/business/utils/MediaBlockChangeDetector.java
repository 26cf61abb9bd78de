/*
 * Requests transient audio focus on the voice call stream and reports focus changes as one of two
 * states to a single listener. startListen requests focus, and stopListen abandons it and clears
 * both the manager and the listener. All three entry points synchronize on this object, and a
 * callback that arrives after stopListen is ignored because the manager is then null.
 */
package com.mi.suliao.business.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MediaBlockChangeDetector implements AudioManager.OnAudioFocusChangeListener {

    private String TAG = "MediaBlockChangeDetector";

    /**
     * Non-null only between startListen and stopListen, so it also serves as the listening flag.
     */
    private AudioManager manager = null;

    private OnMediaBlockChangeListener listener = null;

    public static interface OnMediaBlockChangeListener {
        public void onMediaBlockChange(MediaBlockState blockState);
    }

    public void startListen(Context context, OnMediaBlockChangeListener listener) {
        synchronized (this) {
            if (manager == null) {
                manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            }
            // A second startListen replaces the listener and requests focus again with the same
            // manager.
            this.listener = listener;
            manager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        synchronized (this) {
            if (manager == null) {
                return;
            }
            // A gain maps to GAIN_AUDIO_FOCUS. Permanent, transient and ducking losses all map to
            // LOSS_AUDIO_FOCUS, and any other code is ignored.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.i(TAG, "VoIP Engine get audio focus");
                    if (listener != null) {
                        // The listener is called while this object's lock is held, so it must not
                        // wait on a thread that calls startListen or stopListen.
                        listener.onMediaBlockChange(MediaBlockState.GAIN_AUDIO_FOCUS);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.w(TAG, "VoIP Engine loss audio focus");
                    if (listener != null) {
                        listener.onMediaBlockChange(MediaBlockState.LOSS_AUDIO_FOCUS);
                    }
                    break;
            }
        }
    }

    public void stopListen() {
        synchronized (this) {
            if (manager != null) {
                manager.abandonAudioFocus(this);
                manager = null;
                listener = null;
            }
        }
    }

    public enum MediaBlockState {
        LOSS_AUDIO_FOCUS, GAIN_AUDIO_FOCUS;
    }
}
