// Replacement for the voice-note recorder of the common helpers, over MediaRecorder: a touch
// down on the record button starts recording into the file that creatAudioPath names, and
// stopRecordingAction (the touch up) ends it, keeping the file unless the recording was
// cancelled. Recording stops by itself after MAX_LENGTH. The subclass hears each step.
package com.xiaomi.channel.common.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

public abstract class MLAudioRecord {
    private static final String TAG = "MLAudioRecord";
    /** Longest recording, in ms. */
    private static final long MAX_LENGTH = 60000;

    private final Handler mHandler;
    private MediaRecorder mRecorder;
    private String mAudioPath;
    private long mStartTime;
    private long mAudioLen;
    private boolean mCancelled;

    private final Runnable mMaxLengthStop = new Runnable() {
        @Override
        public void run() {
            stopRecordingAction();
        }
    };

    /** handler: the one to time the longest recording on; null for one of the calling thread's looper. */
    public MLAudioRecord(Context context, Handler handler) {
        mHandler = handler != null ? handler : new Handler();
    }

    /** Called as the recording starts. */
    public abstract void onRecordStart();

    /** The recorder is running. */
    public void onRecordInitializationSucceed() {
        Log.d(TAG, "recording " + mAudioPath);
    }

    public abstract void onRecordInitializationFailed();

    /** The touch ended before the recorder ran. */
    public abstract void onRecordInitializationCancelled();

    /** The recording is kept in getAudioPath(). */
    public abstract void onRecordFinished();

    public abstract void onRecordFailed();

    /** Called as the recording is being ended. */
    public abstract void onEndingRecord();

    /** The file the next recording goes to. */
    public abstract String creatAudioPath();

    /** A touch down starts a recording. */
    public void onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startRecording();
        }
    }

    private void startRecording() {
        if (mRecorder != null) {
            return;
        }
        mCancelled = false;
        mAudioLen = 0;
        mAudioPath = creatAudioPath();
        onRecordStart();
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(mAudioPath);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.w(TAG, "recorder failed to start", e);
            recorder.release();
            onRecordInitializationFailed();
            return;
        }
        mRecorder = recorder;
        mStartTime = System.currentTimeMillis();
        mHandler.postDelayed(mMaxLengthStop, MAX_LENGTH);
        onRecordInitializationSucceed();
    }

    public void setCancelled(boolean cancelled) {
        mCancelled = cancelled;
    }

    /** Ends the recording; a cancelled one is deleted. */
    public void stopRecordingAction() {
        mHandler.removeCallbacks(mMaxLengthStop);
        if (mRecorder == null) {
            onRecordInitializationCancelled();
            return;
        }
        onEndingRecord();
        mAudioLen = System.currentTimeMillis() - mStartTime;
        boolean stopped = true;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // stop throws when no audio was received
            Log.w(TAG, "recorder failed to stop", e);
            stopped = false;
        }
        mRecorder.release();
        mRecorder = null;
        if (!stopped || mCancelled) {
            new File(mAudioPath).delete();
            if (!stopped) {
                mAudioLen = 0;
                onRecordFailed();
            }
        } else {
            onRecordFinished();
        }
    }

    /** The loudest level since the last call, 0 to 32767, or 0 when not recording. */
    public int getPCMAmplitude() {
        MediaRecorder recorder = mRecorder;
        return recorder == null ? 0 : recorder.getMaxAmplitude();
    }

    /** Length of the recording so far, or of the last one, in ms. */
    public long getAudioLen() {
        return mRecorder != null ? System.currentTimeMillis() - mStartTime : mAudioLen;
    }

    public String getAudioPath() {
        return mAudioPath;
    }
}
