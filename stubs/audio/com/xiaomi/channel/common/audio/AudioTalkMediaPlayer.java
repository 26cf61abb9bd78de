// Replacement for the voice-note player of the common helpers, over MediaPlayer: plays the
// files of a play list one after the other and tells the callback registered for a file when it
// starts and stops.
package com.xiaomi.channel.common.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class AudioTalkMediaPlayer {
    private static final String TAG = "AudioTalkMediaPlayer";
    private static AudioTalkMediaPlayer sInstance;

    /** Told when the playback of its file starts and when it stops (finished or stopped). */
    public static abstract class MediaPlayCallBack {
        private final String mFilePath;

        public MediaPlayCallBack(String filePath) {
            mFilePath = filePath;
        }

        public String getFilePath() {
            return mFilePath;
        }

        public abstract void onStarted();

        public abstract void onStoped();
    }

    private final LinkedList<String> mPlayList = new LinkedList<String>();
    private final Map<String, MediaPlayCallBack> mCallBacks = new HashMap<String, MediaPlayCallBack>();
    private MediaPlayer mPlayer;
    private String mCurrentPath;
    /** Set by stop(): the play list does not go on until resume(). */
    private boolean mStopped;

    public static synchronized AudioTalkMediaPlayer getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AudioTalkMediaPlayer();
        }
        return sInstance;
    }

    /** Queues a file; only its path is needed to play it here. */
    public synchronized void addToPlayList(long msgId, long senderId, int type, String filePath, String url, Object extra, boolean isUnread) {
        mPlayList.add(filePath);
    }

    public synchronized void clearPlayList() {
        mPlayList.clear();
    }

    public synchronized void addCallBack(String filePath, MediaPlayCallBack callBack) {
        mCallBacks.put(filePath, callBack);
    }

    public synchronized void removeCallBack(String filePath) {
        mCallBacks.remove(filePath);
    }

    public synchronized void resume() {
        mStopped = false;
    }

    public synchronized boolean isPlaying() {
        return mCurrentPath != null;
    }

    public synchronized boolean isPlaying(String filePath) {
        return mCurrentPath != null && mCurrentPath.equals(filePath);
    }

    /** Plays the next file of the list, if any and not stopped. */
    public synchronized void playNext() {
        release();
        while (!mStopped && !mPlayList.isEmpty()) {
            final String path = mPlayList.removeFirst();
            MediaPlayer player = new MediaPlayer();
            try {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setDataSource(path);
                player.prepare();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        playNext();
                    }
                });
                player.start();
            } catch (Exception e) {
                Log.w(TAG, "can't play " + path, e);
                player.release();
                MediaPlayCallBack callBack = mCallBacks.get(path);
                if (callBack != null) {
                    callBack.onStoped();
                }
                continue;
            }
            mPlayer = player;
            mCurrentPath = path;
            MediaPlayCallBack callBack = mCallBacks.get(path);
            if (callBack != null) {
                callBack.onStarted();
            }
            return;
        }
    }

    /** Stops the file playing and the play list. */
    public synchronized void stop() {
        mStopped = true;
        release();
    }

    private void release() {
        if (mPlayer != null) {
            try {
                mPlayer.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "stop", e);
            }
            mPlayer.release();
            mPlayer = null;
        }
        String path = mCurrentPath;
        mCurrentPath = null;
        if (path != null) {
            MediaPlayCallBack callBack = mCallBacks.get(path);
            if (callBack != null) {
                callBack.onStoped();
            }
        }
    }
}
