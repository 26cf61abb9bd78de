/*
 * Adapts the KS3 put-object response handler into a per-attachment callback. Subclasses supply
 * only success and failure handling, and the other lifecycle hooks do nothing. On a successful
 * result, the resource id is written back onto the attachment.
 */
package com.mi.suliao.upload;

import com.ksyun.ks3.exception.Ks3Error;
import com.ksyun.ks3.model.result.CompleteMultipartUploadResult;
import com.ksyun.ks3.services.handler.PutObjectResponseHandler;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.log.VoipLog;

import org.apache.http.Header;

public abstract class UploadCallBack extends PutObjectResponseHandler
{
    private Attachment mAtt;

    public UploadCallBack(Attachment att)
    {
        mAtt = att;
    }

    public abstract void onTaskFailure(int statusCode, Ks3Error error, Header[] headers,
                                       String response, Throwable throwable);

    public abstract void onTaskSuccess(int statusCode, Header[] headers);

    @Override
    public void onTaskCancel()
    {

    }

    @Override
    public void onTaskProgress(double progress)
    {

    }

    @Override
    public void onTaskStart()
    {

    }

    @Override
    public void onTaskFinish()
    {

    }

    /**
     * On success, stores resId on the attachment; on failure, only logs its local path. The
     * download URL is returned unchanged in both cases.
     */
    public String onPostExecute(boolean result, String downloadUrl,
                                String resId)
    {
        if (result)
        { // 上传文件成功。
            mAtt.resourceId = resId;
        } else
        { // 上传失败！
            VoipLog.w("upload file failed! localPath = " + mAtt.localPath);
        }

        return downloadUrl;
    }

    /**
     * The multipart-complete result is discarded, so both success forms end in the two-argument
     * onTaskSuccess.
     */
    public void onTaskSuccess(int statusCode, Header[] headers, CompleteMultipartUploadResult result)
    {
        onTaskSuccess(statusCode, headers);
    }

}
