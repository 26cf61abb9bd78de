/*
 * Plays call tones and vibration and controls the speakerphone for voice calls through one lazily
 * created shared instance. init stores the private tone directory, clears the extracted files when
 * the stored tone version is below TONE_VERSION, and unzips the bundled archive on a worker
 * thread; the ring tone is then loaded into a SoundPool on the UI thread. initMedia must run
 * before playback, because every play path returns early while the MediaPlayer is null.
 * playTone(CallState) maps call states to a tone, a state change or a reset. Loops come from the
 * MediaPlayer's own looping or from a completion counter; looping ring tones may use the SoundPool
 * instead.
 */
package com.mi.suliao.business.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.controller.CallState;
import com.mi.suliao.controller.CallStateManager;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.preference.VoipPreferenceUtils;

import java.io.File;

public class VoipMediaUtils implements MediaBlockChangeDetector.OnMediaBlockChangeListener {
    private static final String TAG = VoipMediaUtils.class.getSimpleName() + "-cauhn";

    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly constructed
     * instance to another thread.
     */
    private static volatile VoipMediaUtils mInstance;
    private MediaPlayer mMediaPlayer;
    /**
     * Remaining plays for the counted playTone path; the completion callback decrements it and
     * restarts playback until it drops below 1.
     */
    private int mPlayTimes = 0;
    /**
     * Set only by the SoundPool load listener once the ring sample reports status 0; every
     * SoundPool use checks it first.
     */
    private boolean mSoundLoadCompleted = false;
    /**
     * Stream id returned by SoundPool.play for the looping ring tone; 0 means nothing is playing,
     * so stop is skipped.
     */
    private int mRingStreamId = 0;
    private int mRingSampleId = 0;

    //格式是延时n毫秒后震动m毫秒，然后停留z毫秒，再震动m毫秒，参数-1表示不重复，0表示重复
    private static final long[] PATTERN = {1000, 1000};
    /**
     * Vibrator patterns alternate off and on durations starting with off: TINY_PATTERN waits 50 ms
     * then vibrates 100 ms once, PATTERN waits and vibrates 1000 ms each and repeats from index 0.
     */
    private static final long[] TINY_PATTERN = {50, (50 + 50)};
    private AudioManager mAudioManager = (AudioManager) GlobalData.app().getSystemService(Context.AUDIO_SERVICE);
    private Vibrator mVibrator;
    private SoundPool mVoiceSoundPool;
    private boolean hasInit = false;
    private static final int TONE_VERSION = 2;
    private static final String TONE_FILENAME = "tone.zip";
    private static final int VIBRATOR_TYPE_SHORT = 0;
    private static final int VIBRATOR_TYPE_LONG = 1;
    private static String sExternalTonePath = null;
    private static final String EXTERNAL_TONE_DIR_NAME = "tone";
    private static final int RETRY_TIMES = 2;
    /**
     * Serialises unzipToneFiles, which can run on the pool thread from init and on a caller thread
     * from checkUnzipSuccess at the same time.
     */
    private final Object mUnzipLock = new Object();


    public static VoipMediaUtils getInstance() {
        if (mInstance == null) {
            synchronized (VoipMediaUtils.class) {
                if (mInstance == null) {
                    mInstance = new VoipMediaUtils();
                }
            }
        }
        return mInstance;
    }

    @Override
    public void onMediaBlockChange(MediaBlockChangeDetector.MediaBlockState blockState) {

    }

    public enum ToneType {
        WAITING_TONE("waiting_tone.mp3"),
        RING_TONE("ring_tone.mp3"),
        ACCEPT_TONE("accept_tone.mp3"),
        ENDCALL_TONE("endcall_tone.mp3"),
        NOANSWER_TONE("vocal_female_1.mp3"),
        BUSY_TONE("vocal_female_2.mp3"),
        BUSY2_TONE("vocal_female_3.mp3"),
        WRONG_NUMBER_TONE("vocal_female_4.mp3"),
        UNSUPPORT_TONE("vocal_female_5.mp3"),
        OFFLINE_TONE("vocal_female_6.mp3")
        ;

        private String toneFile;

        ToneType(String name) {
            this.toneFile = name;
        }

        public String getToneFile() {
            // The path depends on sExternalTonePath, which only init sets to the private tone
            // directory.
            return sExternalTonePath + File.separator + toneFile;
        }
    }

    private boolean isVoice(ToneType toneType) {
        return (toneType == ToneType.BUSY_TONE
                || toneType == ToneType.NOANSWER_TONE
                || toneType == ToneType.BUSY2_TONE
                || toneType == ToneType.WRONG_NUMBER_TONE
                || toneType == ToneType.UNSUPPORT_TONE
                || toneType == ToneType.OFFLINE_TONE
        );
    }

    public boolean canEnableSpeaker() {
        // With no AudioManager the speaker is treated as allowed; otherwise a wired headset blocks
        // it.
        return mAudioManager == null || !mAudioManager.isWiredHeadsetOn();
    }

    public boolean isSpeakerphoneOn() {
        VoipLog.i(TAG, "isSpeakerphoneOn   " + mAudioManager.isSpeakerphoneOn());
        return mAudioManager.isSpeakerphoneOn();
    }

    /**
     * 停止铃声和振动
     */
    public synchronized  void stopToneAndVibrate() {
        VoipLog.i(TAG, "stopToneAndVibrate");
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                try {
                    VoipLog.i(TAG, "stopToneAndVibrate   mMedia is playing");
                    mMediaPlayer.stop();
                } catch (Exception e) {
                    VoipLog.e(TAG, "stopToneAndVibrate Exception: " + e);
                    e.printStackTrace();
                }
            }
        }

        // SoundPool streams are stopped only after the ring sample has loaded, since mRingStreamId
        // can be non-zero only then.
        if (mVoiceSoundPool != null && mSoundLoadCompleted) {
            if (mRingStreamId != 0) {
                mVoiceSoundPool.stop(mRingStreamId);
            }
        }
        if (mVibrator != null) {
            mVibrator.cancel();
        }
    }

    public void playWaitingTone() {
        playTone(ToneType.WAITING_TONE);
    }

    public void playRingTone() {
        playTone(ToneType.RING_TONE);
    }

    /**
     * 循环播放铃声.
     *
     * @param toneType 铃声类型
     */
    private void playTone(ToneType toneType) {
        VoipLog.i(TAG, "playTone  LOOP  " + toneType);
        // If the tones are not extracted yet, checkUnzipSuccess retries extraction and shows a
        // toast, and this call plays nothing.
        if (!checkUnzipSuccess(VTalkApplication.getInstance())) {
            return;
        }
        if (checkMediaPlayerIsEmpty()) {
            return;
        }
        // Stops any SoundPool ring still looping so the new tone does not play on top of it.
        if (mVoiceSoundPool != null && mSoundLoadCompleted) {
            if (mRingStreamId != 0) {
                mVoiceSoundPool.stop(mRingStreamId);
            }
        }

        if (toneType == ToneType.RING_TONE) {
            //来电震动
            startVibrator(VIBRATOR_TYPE_LONG);
            //in compatibility mode,use ringtone to play ringtone.
            //use this to redirect the sound to ringtone channel.
            if (DeviceUtils.isCompatibleMode()) {
                // In compatibility mode the ring bypasses the SoundPool entirely and goes through
                // the MediaPlayer with the audio mode switched to ringtone.
                mAudioManager.setMode(AudioManager.MODE_RINGTONE);
            }

            if (mSoundLoadCompleted && mVoiceSoundPool != null && !DeviceUtils.isCompatibleMode()) {
                /**
                 * try to use SoundPool to play RingTone first.
                 */
                int maxVolumn = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                float streamVolumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
                // The current stream volume is a float, so this division is not truncated; for
                // example 5 of a maximum of 7 gives about 0.71 for both channels.
                float volumnRatio = streamVolumeCurrent/maxVolumn;
                // Priority 1, loop -1 (loop until stopped) and rate 1f; a returned 0 falls through
                // to the MediaPlayer path below.
                mRingStreamId = mVoiceSoundPool.play(mRingSampleId, volumnRatio, volumnRatio, 1, -1, 1f);
                //mRingStreamId will be 0 if play operation failed.
                if (mRingStreamId != 0) {
                    VoipLog.i(TAG, "play ring tone using soundPool success. streamId:" + mRingStreamId);
                    return;
                }
            }

            // reset returns the player to its idle state so a new data source and stream type can
            // be set for each tone.
            mMediaPlayer.reset();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        } else {
            mMediaPlayer.reset();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        }

        try {
            VoipLog.v("ONENIGHT", "playTone toneType=" + toneType);
            // Clears any completion listener left by the counted path, which would otherwise fire
            // and count down during looping.
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.setDataSource(toneType.getToneFile());
            mMediaPlayer.setLooping(true);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
            VoipLog.e(TAG, "playTone  Loop Exception: " + e);
            e.printStackTrace();
        }
    }

    /**
     * @param delayTime  播放次数，100 表示循环播放
     * @param toneType
     * @param listener   播完铃声后的listener
     */
    private void playTone(ToneType toneType, final int delayTime, final OnCompletionListener listener) {
        VoipLog.i(TAG, "playTone  delayTime:" + delayTime + "  toneType: " + toneType + "  listener: " + listener);
        //视频通话时不播放语音提示
        if (isVoice(toneType) && CallStateManager.getsInstance().isVideo()) {
            return;
        }
        // A count of 100 switches to the looping method; any other value is a finite number of
        // plays driven by the completion callback.
        if (delayTime == 100 ) {
            playTone(toneType);
        } else {
            if (mVoiceSoundPool != null && mSoundLoadCompleted) {
                if (mRingStreamId != 0) {
                    mVoiceSoundPool.stop(mRingStreamId);
                }
            }
            // Failures here still call the listener, so callers waiting for the tone to end are
            // not left waiting.
            if (checkMediaPlayerIsEmpty()) {
                VoipLog.i(TAG, "playTone  times mediaplayer is empty!  return;");
                if (listener != null) {
                    listener.onCompletion();
                }
                return;
            }
            if (!checkUnzipSuccess(VTalkApplication.getInstance())) {
                VoipLog.i(TAG, "playTone  times unzip tone files failed return;");
                if (listener != null) {
                    listener.onCompletion();
                }
                return;
            }
            mMediaPlayer.reset();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            // Example: delayTime 2 plays once, the first completion leaves 1 and restarts, and the
            // second leaves 0 and calls the listener.
            mPlayTimes = delayTime;
            mMediaPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mPlayTimes--;
                    if (mPlayTimes < 1) {
                        VoipLog.i(TAG, "playTone times mediaplayer end onCompletion");
                        if (listener != null) {
                            listener.onCompletion();
                        }
                    } else {
                        // The player may have been released by closeMedia while playing; in that
                        // case playback is stopped instead of restarted.
                        if (mMediaPlayer != null) {
                            mMediaPlayer.start();
                        } else {
                            stopToneAndVibrate();
                        }
                    }
                }
            });
            try {
                mMediaPlayer.setDataSource(toneType.getToneFile());
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            } catch (Exception e) {
                VoipLog.e(TAG, "playTone  times Exception: " + e);
                e.printStackTrace();
                VoipLog.i(TAG, "playTone times mediaplayer failed onCompletion");
                if (listener != null) {
                    listener.onCompletion();
                }
            }
        }
    }

    public void playTone(final CallState event) {
        ToneType toneType;
        // On answer, ringing and vibration are stopped before a short vibration and a single
        // accept tone.
        if (event == CallState.SPEAKING || event == CallState.GROUP_SPEAKING) {
            stopToneAndVibrate();
            startShortVibrator();
            playTone(ToneType.ACCEPT_TONE, 1, null);
        } else {
            toneType = getToneTypeByEvent(event);
            OnCompletionListener end = null;
            // These four states play no tone here and only move the call manager to a leaving
            // state: deny, busy and offline to LEAVING_POSITIVE, timeout to LEAVING_ACTIVE.
            if (event == CallState.INVITING_DENY) {
                CallStateManager.getsInstance().setCallState(CallState.LEAVING_POSITIVE);
                return;
            } else if (event == CallState.BUSY) {
                CallStateManager.getsInstance().setCallState(CallState.LEAVING_POSITIVE);
                return;
            } else if (event == CallState.OFFLINE) {
                CallStateManager.getsInstance().setCallState(CallState.LEAVING_POSITIVE);
                return;
            } else if (event == CallState.CALL_TIMEOUT) {
                CallStateManager.getsInstance().setCallState(CallState.LEAVING_ACTIVE);
                return;
            }
            // Leaving states map to ENDCALL_TONE, which stops tones and resets the call manager
            // instead of playing a file.
            if (toneType == ToneType.ENDCALL_TONE) {
                stopToneAndVibrate();
                CallStateManager.getsInstance().reset();
                return;
            }
            if (toneType != null) {
                int loopCount = getPlayCount(toneType);
                playTone(toneType, loopCount, end);
            }
        }
    }

    private int getPlayCount(ToneType toneType) {
        int loopCount;
        // 100 selects the looping path in the counted playTone, voice prompts play twice, and
        // every other tone plays once.
        if (toneType == ToneType.WAITING_TONE || toneType == ToneType.RING_TONE) {
            loopCount = 100;
        } else if (toneType == ToneType.BUSY_TONE
                || toneType == ToneType.NOANSWER_TONE
                || toneType == ToneType.BUSY2_TONE
                || toneType == ToneType.WRONG_NUMBER_TONE
                || toneType == ToneType.UNSUPPORT_TONE
                || toneType == ToneType.OFFLINE_TONE
                ) {
            loopCount = 2;
        } else {
            loopCount = 1;
        }
        return loopCount;
    }

    private ToneType getToneTypeByEvent(CallState event) {
        ToneType toneType = null;
        // States with no case return null, and playTone then plays nothing for them.
        switch (event) {
            case LEAVING_ACTIVE:
            case LEAVING_POSITIVE:
            case GROUP_LEAVE_ACTIVE:
            case GROUP_LEAVE_POSITIVE:
                toneType = ToneType.ENDCALL_TONE;
                break;
            case INVITING_DENY:
                toneType = ToneType.ENDCALL_TONE;
                break;
            case BUSY:
                toneType = ToneType.BUSY2_TONE;
                break;
            case CALL_TIMEOUT:
                toneType = ToneType.NOANSWER_TONE;
                break;
            case OFFLINE:
                toneType = ToneType.OFFLINE_TONE;
                break;
            default:
                //keep null
                break;
        }
        return toneType;
    }

    /**
     * 点动一次
     */
    public void startShortVibrator() {
        startVibrator(VIBRATOR_TYPE_SHORT);
    }

    private void startVibrator(int vibrateType) {
        if (mVibrator != null) {
            switch (vibrateType) {
                case VIBRATOR_TYPE_SHORT:
                    mVibrator.vibrate(TINY_PATTERN, -1);
                    break;
                case VIBRATOR_TYPE_LONG:
                    mVibrator.vibrate(PATTERN, 0);
                    break;
                default:
                    break;
            }
        }
    }

    public void setSpeakerphoneOn(boolean on) {
        VoipLog.i(TAG, "setSpeakerphoneOn  " + on);
        // The AudioManager is called only when the requested state differs from the current one.
        if (on != isSpeakerphoneOn()) {
            mAudioManager.setSpeakerphoneOn(on);
        }
    }

    public interface OnCompletionListener {
        public void onCompletion();
    }

    private boolean checkMediaPlayerIsEmpty() {
        return mMediaPlayer == null;
    }

    public void init(final Context context) {
        if (!hasInit) {
            // The vibrator is fetched each time init runs; startVibrator does nothing while it is
            // null.
            mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (mVoiceSoundPool == null) {
                /**
                 * SoundPool 使用 STREAM_RING 播放铃声
                 */
                mVoiceSoundPool = new SoundPool(1, AudioManager.STREAM_RING, 100);
            }

            //在应用私有目录下创建铃声文件夹
            File toneFileDir = context.getDir(EXTERNAL_TONE_DIR_NAME, Context.MODE_PRIVATE);
            sExternalTonePath = toneFileDir.getAbsolutePath();
            VoipLog.i(TAG, "tone directory: " + sExternalTonePath);

            //检查版本号，以便覆盖音频文件
            int oldVersion = VoipPreferenceUtils.getSettingInt(context, "preference_media_tone_version_code", 0);
            // A stored version below TONE_VERSION deletes the extracted files and clears the unzip
            // flag, forcing the next unzip to extract again; the new version is stored at once.
            if (oldVersion < TONE_VERSION) {
                VoipLog.i(TAG, "update tone files");
                deleteOldToneFiles(context);
                VoipPreferenceUtils.setSettingBoolean(context, "preference_unzip_tone_file", false);
                VoipPreferenceUtils.setSettingInt(context, "preference_media_tone_version_code", TONE_VERSION);
            }

            // Extraction runs off the calling thread; playback before it finishes fails
            // checkUnzipSuccess.
            ThreadPool.runOnPool(new Runnable() {
                @Override
                public void run() {
                    unzipToneFiles(context);
                }
            });
        }
    }

    /**
     * 初始化并创建MediaPlayer
     */
    public void initMedia(Context context) {
        init(context);
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
    }

    public void closeMedia() {
        if (mMediaPlayer != null) {
            stopToneAndVibrate();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void release() {
        setSpeakerphoneOn(false);
        stopToneAndVibrate();
        if (mVoiceSoundPool != null) {
            mVoiceSoundPool.release();
            mVoiceSoundPool = null;
        }
        mSoundLoadCompleted = false;
        mRingStreamId = 0;
        mRingSampleId = 0;
        closeMedia();
        hasInit = false;
    }

    /**
     * 删除旧音频文件
     */
    private void deleteOldToneFiles(Context context) {
        File toneFileDir = context.getDir(EXTERNAL_TONE_DIR_NAME, Context.MODE_PRIVATE);
        File[] childFiles = toneFileDir.listFiles();
        for (File file : childFiles) {
            file.delete();
        }
    }

    public void unzipToneFiles(Context context) {
        VoipLog.i(TAG, "unzipToneFiles");
        boolean result;
        synchronized (mUnzipLock) {
            result = getUnzipSuccess(context);
            int retry = RETRY_TIMES;
            // The flag stored from an earlier run skips extraction; otherwise retry-- > 0 allows
            // exactly two attempts, stopping after the first success.
            while (retry-- > 0 && !result) {
                result = ZipUtils.unzipAsset(context, TONE_FILENAME, sExternalTonePath);
            }
            // The result is stored whether it succeeds or fails, so checkUnzipSuccess and later
            // calls see the latest outcome.
            VoipPreferenceUtils.setSettingBoolean(context, "preference_unzip_tone_file", result);
        }
        VoipLog.i(TAG, "unzip tone files success? " + result);
        // Loading is posted to the UI thread; the listener accepts only the ring sample's id with
        // status 0 before enabling SoundPool playback.
        if (result && !mSoundLoadCompleted) {
            ThreadPool.runOnUi(new Runnable() {
                @Override
                public void run() {
                    mVoiceSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                            /**
                             * status 为 0 表示加载成功
                             */
                            if (status == 0 && sampleId == mRingSampleId) {
                                mSoundLoadCompleted = true;
                            }
                        }
                    });
                    /**
                     * load 返回铃声的 sample id
                     */
                    mRingSampleId = mVoiceSoundPool.load(ToneType.RING_TONE.getToneFile(), 1);
                }
            });
        }
    }

    public boolean getUnzipSuccess(Context context) {
        return VoipPreferenceUtils.getSettingBoolean(context, "preference_unzip_tone_file", false);
    }

    public boolean checkUnzipSuccess(Context context) {
        // When the flag is false this extracts synchronously on the caller's thread, yet still
        // returns false for this call; a later call sees the stored result.
        if (!getUnzipSuccess(context)) {
            //解压失败再来拨打的时候解压一下音频文件
            unzipToneFiles(context);
            ToastUtils.showToast(context, "音频文件解压失败！");
            return false;
        }
        return true;
    }

    public AudioManager getAudioManager() {
        return mAudioManager;
    }
}
