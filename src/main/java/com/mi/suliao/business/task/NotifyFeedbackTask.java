/*
 * Posts the final feedback notice once UpLoadLogTask's uploads are done, then releases the shared
 * upload flag. doInBackground expects three strings: the feedback message, the comma-joined image
 * URLs and the log archive URL. It builds a form with account, device and app details and posts
 * it. onPostExecute shows a toast when asked and, in every case, sets UpLoadLogTask.sUploadStatus
 * back to NOT_UPLOADING, which lets the next UpLoadLogTask run.
 */
package com.mi.suliao.business.task;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.manager.FeedbackManager;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.manager.VersionManager;
import com.mi.suliao.business.utils.Base64Coder;
import com.mi.suliao.business.utils.HttpUtils;
import com.mi.suliao.business.utils.StringUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.log.VoipLog;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.SimpleRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NotifyFeedbackTask extends AsyncTask<String, Void, Integer> {

    private boolean mNeedShowToast;

    public NotifyFeedbackTask(boolean needShowToast) {
        mNeedShowToast = needShowToast;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        switch (integer) {
            case UpLoadLogTask.SUCCESSED:
                if (mNeedShowToast) {
                    ToastUtils.showToast(VTalkApplication.getInstance().getApplicationContext(), "上传日志成功");
                }
                break;
            case UpLoadLogTask.FAILED:
                if (mNeedShowToast) {
                    ToastUtils.showToast(VTalkApplication.getInstance().getApplicationContext(), "上传日志失败");
                }
                break;
        }
        // Runs for every outcome, including FAILED from an empty request or a caught exception.
        UpLoadLogTask.sUploadStatus = UpLoadLogTask.NOT_UPLOADING;
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
            String voipId = String.valueOf(VTAccountManager.getInstance().getVoipIdAsLong());
            if (voipId == null || voipId == "") voipId = "0";
            reqParams.add(new BasicNameValuePair("vuid", voipId));
            VoipLog.d("vuid == " + voipId);

            String phoneNumber = VTAccountManager.getInstance().getPhoneNumber();
            reqParams.add(new BasicNameValuePair("phonenumber", phoneNumber));
            // The message and the image list are Base64-encoded before sending, while the log URL
            // is sent as plain text.
            if (params[0] != null) {
                reqParams.add(new BasicNameValuePair("feedbackmessage", new String(Base64Coder.encode(StringUtils.getBytes(((params[0])))))));
            }
            if (params[1] != null) {
                reqParams.add(new BasicNameValuePair("imagesurls", new String(Base64Coder.encode(StringUtils.getBytes(params[1])))));
            }
            reqParams.add(new BasicNameValuePair("logurl", params[2]));
            reqParams.add(new BasicNameValuePair("appid", String.valueOf(10003)));
            reqParams.add(new BasicNameValuePair("time", String.valueOf(System.currentTimeMillis())));
            reqParams.add(new BasicNameValuePair("ua", "Android" + " " + Build.MODEL));
            reqParams.add(new BasicNameValuePair("os", "Android OS" + " " + Build.VERSION.RELEASE));
            reqParams.add(new BasicNameValuePair("version", "DuoLiao_" + VersionManager.getVersionName(GlobalData.app())));
            VoipLog.d("params == " + reqParams);
            // When the message, images and log URL are all empty there is nothing to report, so
            // the post is skipped and FAILED is returned.
            if (TextUtils.isEmpty(params[0]) && TextUtils.isEmpty(params[1]) && TextUtils.isEmpty(params[2])) {
                return UpLoadLogTask.FAILED;
            }
            SimpleRequest.MapContent postResult = HttpUtils.doV2Post("https://stats.example/notify.do", reqParams);
            // Any post that returns without throwing counts as success.
            return parseResult(postResult);
        } catch (AuthenticationFailureException e) {
            VoipLog.e(e);
        } catch (IOException e) {
            VoipLog.e(e);
        } catch (AccessDeniedException e) {
            VoipLog.e(e);
        }
        // Reached after an authentication, access or I/O failure, each already logged.
        return UpLoadLogTask.FAILED;
    }

    /**
     * Deletes the local zip archives through FeedbackManager and reports SUCCESSED without reading
     * the response.
     */
    private Integer parseResult(SimpleRequest.MapContent result) {
        FeedbackManager.clearZipFiles();
        return UpLoadLogTask.SUCCESSED;
    }
}
