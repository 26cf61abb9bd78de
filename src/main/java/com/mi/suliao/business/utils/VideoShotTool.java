/*
 * Schedules a few video frame captures during a call on the global UI handler. captureScreenVideo
 * resets the shared static counter and delay, then posts getScreenShoot. That Runnable saves a
 * frame through the engine plugin and reposts itself with a doubled delay until three frames exist
 * or the call goes idle.
 */
package com.mi.suliao.business.utils;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.controller.CallStateManager;
import com.mi.suliao.engine.EnginePluginManager;
import com.mi.suliao.log.VoipLog;

/**
 * @description 视频录制截图工具
 *
 */
public class VideoShotTool {
    private static final String TAG = "VideoShotTool";
    // 初始延迟5秒， 后面指数级
    private static final long INIT_CAPTURE_DELAY = 5000;
    private static final int INIT_CAPTURE_COUNT = 0;
    private static final int BMP_MAX_ACCOUNT = 6;
    private static final int BMP_MAX_SUB_ACCOUNT = 3;

    private static int genBmpCount = 0;

    private String evaluateBarrage;
    private static long captureDelay = INIT_CAPTURE_DELAY;

    private static VideoShotTool instance = new VideoShotTool();

    private VideoShotTool() {

    }

    public static VideoShotTool getInstance() {
        return instance;
    }

    public String getEvaluateBarrage() {
        return evaluateBarrage;
    }

    public void setEvaluateBarrage(String evaluateBarrage) {
        this.evaluateBarrage = evaluateBarrage;
    }

    /**
     * After a start, runs happen at 5 s, 15 s and 35 s. The 35 s run schedules one more at 75 s,
     * which finds the count at 3 and only logs. An idle call ends the chain without reposting.
     */
    private Runnable getScreenShoot = new Runnable() {
        public void run() {
            if (genBmpCount >= BMP_MAX_SUB_ACCOUNT) {
                VoipLog.v(TAG, "Enough screen shot sub account.");
            } else if (!CallStateManager.getsInstance().isIdle()) {
                EnginePluginManager.getInstance().saveVideoBmp();
                genBmpCount++;
                captureDelay *= 2;
                GlobalData.globalUIHandler.postDelayed(getScreenShoot, (int) captureDelay);
            }
        }
    };

    public void captureScreenVideo() {
        VoipLog.v(TAG, "Call captureScreenVideo");
        // Removing pending runs first keeps a restart from leaving two chains that double the same
        // static delay.
        GlobalData.globalUIHandler.removeCallbacks(getScreenShoot);
        captureDelay = INIT_CAPTURE_DELAY;
        genBmpCount = INIT_CAPTURE_COUNT;
        GlobalData.globalUIHandler.postDelayed(getScreenShoot, (int) captureDelay);
    }
}
