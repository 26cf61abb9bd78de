/*
 * Runs as a background task that first checks a static status flag so that runs do not overlap,
 * then reads the saved bmp files and hands each one to the upload loader. The upload callbacks and
 * the upload loop report into one counter. When the counter reaches the number of files, the
 * evaluation is posted on the thread pool, and after it the local bmp files and the pending
 * barrage text are cleared. The counter and the URL list belong to the instance, while the status
 * flag is shared by every instance in the process.
 */
package com.mi.suliao.business.utils;

import android.os.AsyncTask;

import com.ksyun.ks3.exception.Ks3Error;
import com.mi.milink.sdk.debug.MiLinkMonitor;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.driftbottle.DriftBottleAdapter;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.upload.UploadCallBack;
import com.mi.suliao.upload.UploadFileLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Uploads the saved bmp files one by one, then sends the evaluation with the collected URLs once
 * every upload has reported back. Each instance keeps its own report fields, so it sends the
 * recipient, rating and message it was created with.
 */
public class AntiCheatingUtils extends AsyncTask<Void, Void, Integer> {
    private static final String TAG = "UpLoadLogTask";
    /**
     * Values for sUploadStatus and for the task result; in the shown code, UPLOAD_PENDING is only
     * the flag's starting value and is never assigned again.
     */
    public static final int UPLOAD_PENDING = 0;
    public static final int UPLOAD_LOADING = 1;
    public static final int UPLOAD_SUCCESS = 2;
    public static final int UPLOAD_FAILED = 3;
    /**
     * Static, so it guards across every instance; volatile, so a value written on an upload
     * callback or pool thread is seen by the next task's check.
     */
    public static volatile int sUploadStatus = UPLOAD_PENDING;

    private List<String> images;//本地文件路径
    /**
     * Number of files found by uploadToCloud; the evaluation is sent when filesUploadFinished
     * equals it.
     */
    private int feedBackFileCount = 0;
    private long reportVuid;
    private int reportFeedbackStar;
    private String reportMsg;
    /**
     * Filled only by successful uploads, in the order their callbacks run, so files that failed
     * are left out of the evaluation.
     */
    private List<String> imagesUrl = new ArrayList<>();//上传到服务器的url
    private int filesUploadFinished = 0;

    public AntiCheatingUtils(long toVuid, int feedbackStar, String lMsg) {
        reportMsg = lMsg;
        reportVuid = toVuid;
        reportFeedbackStar = feedbackStar;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Integer result) {

    }

    @Override
    protected Integer doInBackground(Void... params) {
        // A task started while another is loading returns at once, and its own recipient, rating
        // and message are never sent.
        if (UPLOAD_LOADING == sUploadStatus) {
            return UPLOAD_LOADING;
        }

        sUploadStatus = UPLOAD_LOADING;
        boolean ret = false;
        try {
            ret = uploadToCloud();
        } catch (IOException e) {
            e.printStackTrace();
            // This is the only place the flag becomes failed; it becomes success only in
            // onUploadFinished, once every file has been counted.
            sUploadStatus = UPLOAD_FAILED;
            return UPLOAD_FAILED;
        }
        if(ret)
            return UPLOAD_SUCCESS;
        else
            return UPLOAD_FAILED;
    }


    /**
     * Collects absolute paths ending in "." plus ext, either among a directory's direct children
     * or, for a file path, that single file; a missing path gives an empty list.
     */
    private static List<String> findDmpFiles(String path, String ext) {
        List<String> retFiles = new ArrayList<String>();
        File file = new File(path);
        if (!file.exists())
            return retFiles;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
                if (f.getName().endsWith("." + ext)) {
                    retFiles.add(f.getAbsolutePath());
                    VoipLog.d("Adding " + f.getName());
                }
            }
        } else {
            if (file.getName().endsWith("." + ext)) {
                retFiles.add(file.getAbsolutePath());
                VoipLog.d("Adding " + file.getName());
            }
        }
        return retFiles;
    }

    private synchronized boolean uploadToCloud() throws IOException {
        sUploadStatus = UPLOAD_LOADING;
        images = FileIOUtils.readAllBmpFiles();
        // A null or empty result gives a count of zero, which the following onUploadFinished call
        // matches at once, so the evaluation is sent with no URLs.
        feedBackFileCount = (null != images)? images.size():0;
        if(images == null || images.isEmpty()) {
            onUploadFinished(false);
            return true;
        } else {
            // Both this method and onUploadFinished lock this instance, so a callback arriving on
            // another thread waits until this loop and the final check below have finished.
            for (final String imageUrl: images) {
                final Attachment lib = new Attachment();
                lib.localPath = imageUrl;
                boolean started = UploadFileLoader.getInstance().startUploadFile(lib, new UploadCallBack(lib) {
                    @Override
                    public void onTaskSuccess(int i, Header[] headers) {
                        VoipLog.d("onTaskSuccess" + imageUrl);
                        MiLinkMonitor.getInstance().trace("ac_account", "", -1, "voip.uploadlog", 0, 0, 0, 0,
                                0, 0, VTAccountManager.getInstance().getVoipId());
                        imagesUrl.add(lib.url);
                        onUploadFinished(true);
                    }

                    @Override
                    public void onTaskFailure(int i, Ks3Error error, Header[] headers, String s, Throwable throwable) {
                        VoipLog.d("onTaskFailure" + imageUrl);
                        MiLinkMonitor.getInstance().trace("ac_account", "", -1, "voip.uploadlog", error.getErrorCode(), 0, 0, 0,
                                0, 0, VTAccountManager.getInstance().getVoipId());
                        // A failure still counts as finished, so the evaluation goes out with the
                        // URLs of whichever uploads succeeded.
                        onUploadFinished(true);
                    }
                }, 0);
                // An upload that did not start never reports back; it counts as finished here, or
                // the loading guard would stay set and block every later evaluation.
                if (!started) {
                    filesUploadFinished++;
                }
            }
            // Rechecks without counting, which covers uploads that never started: with two files
            // that both fail to start, the counter is already 2 here, equals the count of 2, and
            // this call sends the evaluation.
            onUploadFinished(false);
        }
        return true;
    }

    /**
     * uploadFile true counts one finished file; false only compares the counter with the total.
     */
    private synchronized void onUploadFinished(boolean uploadFile) {

        if(uploadFile){
            filesUploadFinished ++;
        }
        if(filesUploadFinished == feedBackFileCount) {
            // The flag is set to success before the evaluation runs, so a new task may start while
            // this report is still being sent on the pool.
            sUploadStatus = UPLOAD_SUCCESS;
            ThreadPool.runOnPool(new Runnable() {
                @Override
                public void run() {
                    DriftBottleAdapter.getInstance().evaluateSync(reportVuid, reportFeedbackStar, imagesUrl, reportMsg);
                    VideoShotTool.getInstance().setEvaluateBarrage("");
                    // Runs only after evaluateSync returns on the pool thread, so the bmp files
                    // stay on disk until the report call is done.
                    FileIOUtils.deleteAllBmpFiles();

                }
            });
        }
    }

    List<String> getImages() {
        List<String> images = new ArrayList<String>();
        return images;
    }
}
