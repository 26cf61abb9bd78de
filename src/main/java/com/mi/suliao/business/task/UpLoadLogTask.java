/*
 * Gathers feedback attachments and uploads them. It zips recent log folders, the system ANR trace,
 * an app trace file and crash dump files into one archive, then starts uploading that archive and
 * each chosen image. Once every upload callback has reported, it runs NotifyFeedbackTask with the
 * message and the returned URLs. The static sUploadStatus flag stops a second task from starting
 * while one is running. It is set to UPLOADING here and returned to NOT_UPLOADING by
 * NotifyFeedbackTask, or here when an IOException occurs before any upload begins.
 */
package com.mi.suliao.business.task;

import android.os.AsyncTask;
import android.os.Environment;

import com.ksyun.ks3.exception.Ks3Error;
import com.mi.milink.sdk.debug.MiLinkMonitor;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.manager.FeedbackManager;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.upload.UploadCallBack;
import com.mi.suliao.upload.UploadFileLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class UpLoadLogTask extends AsyncTask<Void, Void, Integer> {

    private boolean mNeedShowToast = false;
    private int feedBackFileCount = 0;
    private String logsurl = "";
    private List<String> imagesUrl = new ArrayList<String>();
    private int filesUploadFinished = 0;
    public static final int UPLOADING = 1;
    public static final int SUCCESSED = 2;
    public static final int FAILED = 3;
    public static final int NOT_UPLOADING = 0;
    private List<String> images;//图片地址
    private String feedBackMessage;// 反馈内容
    private boolean uploadLogs = true;
    private String mErrorMessage;
    /**
     * Shared by all instances; volatile so that a value written on a worker or callback thread is
     * seen by the next task's check.
     */
    public static volatile int sUploadStatus = NOT_UPLOADING;

    /**
     * Keeps the defaults: no feedback message, and logs are zipped and uploaded.
     */
    public UpLoadLogTask(boolean needShowToast, List<String> image) {
        this.mNeedShowToast = needShowToast;
        this.images = image;
    }

    public UpLoadLogTask(boolean needShowToast, List<String> image, String feedBackMessage, boolean uploadLogs) {
        this.mNeedShowToast = needShowToast;
        this.images = image;
        this.feedBackMessage = feedBackMessage;
        this.uploadLogs = uploadLogs;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Integer result) {
        switch (result) {
            case UPLOADING:
                if (mNeedShowToast) {
                    ToastUtils.showToast(VTalkApplication.getInstance().getApplicationContext(), "正在上传日志");
                }
                break;
            case FAILED:
                if (mNeedShowToast) {
                    ToastUtils.showToast(VTalkApplication.getInstance().getApplicationContext(), "上传日志失败");
                }
                break;
            case SUCCESSED:
                break;
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {

        // Another task still holds the flag, so this one uploads nothing and onPostExecute only
        // reports that an upload is in progress.
        if (UPLOADING == sUploadStatus) {
            return UPLOADING;
        }
        sUploadStatus = UPLOADING;
        if (mNeedShowToast) {
            ToastUtils.showToast(VTalkApplication.getInstance().getApplicationContext(), "开始上传日志");
        }
        try {
            // uploadToCloud returns once the uploads have started, not when they finish, so
            // SUCCESSED and the stored upload time mark the launch; the notification comes later
            // from the callbacks.
            boolean success = uploadToCloud();
            // 设置最新上传时间
            if (success) {
                FeedbackManager.getInstance().setLastUploadTime();
                return SUCCESSED;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Nothing was uploaded, so no NotifyFeedbackTask will clear the flag.
            sUploadStatus = NOT_UPLOADING;
        }
        return FAILED;
    }

    /**
     * Not recursive. For a folder it returns the absolute paths of direct children whose names end
     * with a dot plus ext. For a single file it returns that file if the name matches, and for a
     * missing path it returns an empty list. For example, with ext "dmp" it keeps crash.dmp but
     * not crash.dmp.bak.
     */
    private static List<String> findDmpFiles(String srcDir, String ext) {
        List<String> retFiles = new ArrayList<String>();
        File f = new File(srcDir);
        if (f.exists()) {
            if (f.isDirectory()) {//directory是文件夹，并且存在
                File[] files = f.listFiles();
                for (File file : files != null ? files : new File[0]) {
                    if (file.getName().endsWith("." + ext)) {
                        retFiles.add(file.getAbsolutePath());
                        VoipLog.d("Adding " + file.getName());
                    }
                }
            } else {
                if (f.getName().endsWith("." + ext)) {
                    retFiles.add(f.getAbsolutePath());
                    VoipLog.d("Adding " + f.getName());
                }
            }
        }
        return retFiles;
    }

    private boolean uploadToCloud() throws IOException {
        // Number of callbacks to wait for: one per image, plus one for the zip if logs are asked
        // for and zipping succeeds. For example, 2 images plus a zip gives 3.
        feedBackFileCount = images != null ? images.size() : 0;
        List<File> logDirPath = FeedbackManager.findLogDir(3);
        //追加入anr trace文件地址
        if (UpLoadLogTask.getAnrLogsPath() != null) {
            logDirPath.add(UpLoadLogTask.getAnrLogsPath());
        }
        // Nothing is zipped when logs are not requested or no log folder was found; only images
        // are uploaded then.
        if (uploadLogs && !logDirPath.isEmpty()) {
            for (File f : logDirPath) {
                VoipLog.d("log dir to zip : " + f.getName());
            }
            File zipTmpFile = FeedbackManager.getZipFile();
            List<String> extraFiles = new ArrayList<>();
            //加入trace文件
            extraFiles.add(Environment.getExternalStorageDirectory().getPath() + "/voip-data/com.mi.suliao/" + "trace" + ".txt");
            //加入dmp文件
            List<String> dmpFiles = UpLoadLogTask.findDmpFiles(Environment.getExternalStorageDirectory().getPath() + "/voip-data/com.mi.suliao/", "dmp");
            extraFiles.addAll(dmpFiles);
            boolean success = FeedbackManager.doZipDir(logDirPath, extraFiles, zipTmpFile);
            if (success) {
                // Counted before its upload starts, so the total is final before any callback can
                // compare against it.
                feedBackFileCount++;
                final Attachment attachment = new Attachment();
                attachment.localPath = zipTmpFile.getAbsolutePath();
                attachment.fileSize = (int) zipTmpFile.length();
                UploadFileLoader.getInstance().startUploadFile(attachment, new UploadCallBack(attachment) {
                    @Override
                    public void onTaskSuccess(int statusCode, Header[] headers) {
                        VoipLog.d("onTaskSuccess" + zipTmpFile.getAbsoluteFile());
                        MiLinkMonitor.getInstance().trace("ac_account", "", -1, "voip.uploadlog", 0, 0, 0, 0, 0, 0, VTAccountManager.getInstance().getVoipId());
                        logsurl = attachment.url;
                        onUploadFinished(true);
                    }

                    @Override
                    public void onTaskFailure(int statusCode, Ks3Error ks3Error, Header[] headers, String responseBody, Throwable error) {
                        VoipLog.d("onTaskFailure" + zipTmpFile.getAbsoluteFile());
                        MiLinkMonitor.getInstance().trace("ac_account", "", -1, "voip.uploadlog", ks3Error.getErrorCode(), 0, 0, 0, 0, 0, VTAccountManager.getInstance().getVoipId());
                        if (mNeedShowToast) {
                            ToastUtils.showToast(VTalkApplication.getInstance().getApplicationContext(), "上传日志失败" + ", " + mErrorMessage);
                        }
                        // A failed archive upload still counts as finished, so the notification is
                        // not held back; logsurl stays empty.
                        onUploadFinished(true);
                    }
                }, 0);
                uploadLogs = true;
            }
        }
        if (images != null) {
            for (final String imageUrl : images) {
                final Attachment attachment = new Attachment();
                attachment.localPath = imageUrl;
                UploadFileLoader.getInstance().startUploadFile(attachment, new UploadCallBack(attachment) {
                    @Override
                    public void onTaskSuccess(int statusCode, Header[] headers) {
                        VoipLog.d("onTaskSuccess" + imageUrl);
                        MiLinkMonitor.getInstance().trace("ac_account", "", -1, "voip.uploadlog", 0, 0, 0, 0, 0, 0, VTAccountManager.getInstance().getVoipId());
                        imagesUrl.add(attachment.url);
                        onUploadFinished(true);
                    }

                    @Override
                    public void onTaskFailure(int statusCode, Ks3Error ks3Error, Header[] headers, String responseBody, Throwable error) {
                        VoipLog.d("onTaskFailure" + imageUrl);
                        MiLinkMonitor.getInstance().trace("ac_account", "", -1, "voip.uploadlog", ks3Error.getErrorCode(), 0, 0, 0, 0, 0, VTAccountManager.getInstance().getVoipId());
                        // A failed image also counts toward the total but adds no URL.
                        onUploadFinished(true);
                    }
                }, 0);
            }
        }
        // Counts nothing, but covers the case with no uploads at all: with no images and no
        // archive, 0 equals 0 and the notification is sent here.
        onUploadFinished(false);
        return uploadLogs;
    }

    /**
     * Once the count matches, joins the image URLs with commas (two URLs u1 and u2 become
     * "u1,u2"). It then passes the message, that list and the log URL to NotifyFeedbackTask,
     * replacing a null message or URL with an empty string.
     */
    private synchronized void onUploadFinished(boolean uploadFile) {
        if (uploadFile) {
            filesUploadFinished++;
        }
        if (filesUploadFinished == feedBackFileCount) {
            sUploadStatus = SUCCESSED;
            StringBuffer sb = new StringBuffer();
            if (imagesUrl.size() > 0) {
                sb.append(imagesUrl.get(0));
                for (int i = 1; i < imagesUrl.size(); i++) {
                    sb.append(",").append(imagesUrl.get(i));
                }
            }
            NotifyFeedbackTask notifyFeedbackTask = new NotifyFeedbackTask(mNeedShowToast);
            notifyFeedbackTask.execute(feedBackMessage != null ? feedBackMessage : "", sb.toString(), logsurl != null ? logsurl : "");
        }
    }

    /**
     * Returns the system ANR trace file, or null when it does not exist.
     */
    public static File getAnrLogsPath() {
        String anrFileName = "/data/anr/traces.txt";
        File anrFile = new File(anrFileName);
        if (!anrFile.exists()) {
            anrFile = null;
        }
        return anrFile;
    }
}
