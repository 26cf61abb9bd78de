/*
 * Sends a user feedback report on an intent-service worker thread, with the app's log folder
 * attached when asked. A "submit_feedback" command takes the feedback text from the intent. Under
 * a lock it may then zip every file below the external-storage logs folder into log.zip, upload
 * that archive and keep the returned URL. Last, it posts a JSON description of the device, app,
 * account and feedback to the report endpoint. The fields mFeedbackContent and mLogUrl carry data
 * from onHandleIntent and the upload step into buildFeedbackInfo, so zipping must come before
 * uploading, and both must come before submitting.
 */
package com.mi.suliao.business.service;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import com.mi.suliao.business.data.FeedbackData;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.manager.VersionManager;
import com.mi.suliao.business.utils.FeedbackUtils;
import com.mi.suliao.business.utils.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackService extends BaseService {

    private static final String TAG = FeedbackService.class.getSimpleName();
    /**
     * Kept across intents on this service instance and replaced only when an intent carries the
     * "feedback_file" extra.
     */
    private String mFeedbackContent;
    private String mLogUrl = "";
    private Object mUploadLock = new Object();

    public FeedbackService() {
        super("FeedbackService");
    }

    @Override
    protected void onHandleIntent(Intent aIntent) {
        String serviceCommand = aIntent.getStringExtra("service_command");
        String uploadLogCommand = aIntent.getStringExtra("upload_log_command");

        if ("submit_feedback".equals(serviceCommand)) {

            if (aIntent.hasExtra("feedback_file")) {
                // 读取反馈内容
                mFeedbackContent = aIntent.getStringExtra("feedback_file");
            }

            synchronized (mUploadLock) {

                // Cleared on each submission so a URL from an earlier upload is never attached to
                // this report; it stays empty when the intent does not ask for logs.
                mLogUrl = "";
                if ("upload_logfiles".equals(uploadLogCommand)) {
                    packageFeedback();
                    mLogUrl = uploadLogFiles();
                    Log.i(TAG, "log file url back from server = " + mLogUrl);
                }

                submitOneFeedback();
            }
        }
    }

    /**
     * Looks only at the direct children of the logs folder for one named log.zip, posts it to the
     * upload endpoint and returns the "url" field of the JSON reply. Returns an empty string when
     * the folder or archive is missing, when the upload throws IOException, or when the reply has
     * no readable url.
     */
    private String uploadLogFiles() {
        File[] listFiles;
        File upFile = null;
        File logFileDir = new File(Environment.getExternalStorageDirectory() + "/Xiaomi/ON/logs");

        if (logFileDir.exists()) {
            listFiles = logFileDir.listFiles();
            for (File listFile : listFiles != null ? listFiles : new File[0]) {
                if (listFile.getName().equals("log.zip")) {
                    upFile = new File(listFile.getAbsolutePath());
                }
            }
        }

        String url = "";
        if (upFile != null) {
            try {
                String result = NetworkUtils.uploadLogfile(getApplicationContext(),
                        "https://upload.example/api/upfile", upFile);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    url = jsonObject.getString("url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }


        }
        return url;
    }

    private FeedbackData buildFeedbackInfo() {

        Log.i("FeedbackService", "versionName = " + VersionManager.getVersionName(getApplicationContext())
                + "    versionCode=" + VersionManager.getCurrentVersionCode(getApplicationContext()));

        FeedbackData feedbackData = new FeedbackData();

        feedbackData.setUUID(VTAccountManager.getInstance().getMiId());
        feedbackData.setOsVersion(Build.VERSION.RELEASE);
        feedbackData.setLogFile(mLogUrl);
        feedbackData.setContent(mFeedbackContent);
        feedbackData.setModel(Build.MODEL);
        feedbackData.setLanguage(Locale.getDefault().toString());
        feedbackData.setPackageName(getPackageName());
        feedbackData.setAppVersionCode(String.valueOf(VersionManager.getCurrentVersionCode(this)));
        feedbackData.setAppVersionName(VersionManager.getVersionName(this));

        // Local time written as year-month-day-hourminutesecond, with hyphens between the date
        // parts and before the time.
        String timeStamp = DateFormat.format("yyyy-MM-dd-HHmmss", System.currentTimeMillis()).toString();
        feedbackData.setTimestamp(timeStamp);

        feedbackData.setAppName("Voip");

        return feedbackData;
    }

    /**
     * 发送一条反馈内容
     */
    private int submitOneFeedback() {
        String feedbackUrl = "https://reports.example/api/feedbackdata";

        FeedbackData feedbackData = buildFeedbackInfo();

        String content = FeedbackUtils.convertFeedbackDataToJson(feedbackData);

        BasicNameValuePair basicPair = new BasicNameValuePair("data", content);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(basicPair);

        // Stays -1 if the post, the JSON parse or the integer parse throws; only a trimmed
        // "result" of 1 is logged as success.
        int sendResult = -1;
        try {
            String responseText = NetworkUtils.doHttpPost(this, feedbackUrl, params);

            JSONObject res = new JSONObject(responseText);
            sendResult = Integer.valueOf(res.getString("result").trim());

            Log.v(TAG, "The feedback is sent. Return:" + sendResult);
        } catch (Exception e) {
            Log.e(TAG, "submitOneFeedback  getException: " + e, e);
            e.printStackTrace();
        }

        if (sendResult == 1) {
            Log.i(TAG, "feedback log upload success");
        }
        return 1;
    }

    /**
     * Writes the archive to log.tmp and renames it to log.zip only after createZipFile finishes,
     * so uploadLogFiles never picks up a half-written archive. The old log.zip is deleted before
     * the folder is listed, so it is not packed into the new one. On any IOException no log.zip is
     * left behind, and uploadLogFiles then sends nothing.
     */
    private void packageFeedback() {
        File zipTempFile = new File(Environment.getExternalStorageDirectory() +
                "/Xiaomi/ON/logs" + File.separator + "log.tmp");

        File zipFile = new File(Environment.getExternalStorageDirectory() +
                "/Xiaomi/ON/logs" + File.separator + "log.zip");

        if (zipFile.exists())
            zipFile.delete();

        try {
            ArrayList<File> files = new ArrayList<File>();
            File logRootDir = new File(Environment.getExternalStorageDirectory() +
                    "/Xiaomi/ON/logs");
            File[] logDirs = logRootDir.listFiles();

            if (logDirs == null) {
                throw new IOException("failed to get log files!");
            }

            HashMap<String, String> cutPrefixMap = new HashMap<String, String>();
            getLogFiles(files, logDirs, logRootDir.getName(), cutPrefixMap);

            FeedbackUtils.createZipFile(files, zipTempFile, cutPrefixMap);
            if (!zipTempFile.renameTo(zipFile)) {
                throw new IOException("failed to rename temporary file!");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // After a successful rename the temporary file no longer exists, so this delete
            // matters only when zipping or renaming failed.
            zipTempFile.delete();
        }
    }

    /**
     * Walks the tree depth first. An entry whose listFiles is null is treated as a file: it is
     * added to listFiles and its absolute path is mapped to its folder path, which starts at the
     * root folder's name. Other entries are walked with that path extended by their name. For
     * example, logs/net/a.txt maps to logs/net, and logs/b.txt maps to logs. Empty folders add
     * nothing.
     */
    private void getLogFiles(ArrayList<File> listFiles, File[] logDirs, String rootDir, HashMap<String, String> fullPathToDir) {
        for (File logDir : logDirs) {
            File[] subDir = logDir.listFiles();
            if (subDir == null) {
                listFiles.add(logDir);
                fullPathToDir.put(logDir.getAbsolutePath(), rootDir);
            } else {
                getLogFiles(listFiles, logDir.listFiles(), rootDir + File.separator + logDir.getName(), fullPathToDir);
            }
        }
    }

    @Override
    protected ComponentName getComponentName() {
        // Lets BaseService find this service's manifest meta-data.
        return new ComponentName(this, FeedbackService.class);
    }
}
