/*
 * Starts the upload of one attachment to the KS3 cloud store after getting a signed authorization
 * for it. startUploadFile checks the attachment, the network and the local file, then computes the
 * file's size and Base64 MD5. It first asks FileUploadSenderWorker for the token. Only if that
 * returns null does it build a parameter list, encrypt it into a GET URL through genAuthHost and
 * fromParamListToString, and decrypt the JSON reply. Either path copies the url and object key
 * onto the attachment and hands the bucket, key, ACL, token and date to Ks3FileUploader, whose
 * startUpload result becomes the return value.
 */
package com.mi.suliao.upload;

import android.text.TextUtils;

import com.ksyun.ks3.util.DateUtil;
import com.ksyun.ks3.util.Md5Utils;
import com.mi.milink.sdk.util.crypt.Cryptor;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.Base64Coder;
import com.mi.suliao.business.utils.Network;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.proto.AuthUploadFileProto;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传文件的接口
 */
public class UploadFileLoader
{
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final UploadFileLoader instance = new UploadFileLoader();

    public static UploadFileLoader getInstance()
    {
        return instance;
    }

    /*
      接入HTTP鉴权服务，支持HTTP鉴权服务和KS3云服务
    */
    public boolean startUploadFile(Attachment att, UploadCallBack callBack, int type)
    { // 返回true表示已开始上传。
        // Returns false without ever invoking the callback for a null attachment, an empty local
        // path or a non-positive attId.
        if (att == null || TextUtils.isEmpty(att.localPath) || att.attId <= 0)
        {
            return false;
        }
        // 调用Network的hasNetwork判断网络
        if (!Network.hasNetwork(GlobalData.app()))
        {
            // Shows a toast when there is no network, then reports false.
            ToastUtils.showToast(GlobalData.app(), 2131428145);
            VoipLog.v("UploadFileLog", "Upload failed, there is no available network. Type=" + type);
            return false;
        } else if (!att.needUpload() || att.isLocalPathEmpty())
        { // 附件已上传或本地路径为空
            VoipLog.v("UploadFileLog", "Upload failed, the attachment has been uploaded to the ks3 cloud. Type=" + type);
            return false;
        }

        String fileMd5;
        try
        { // 读取文件。
            File file = new File(att.localPath);
            // A missing file or a directory ends the call with false.
            if (!file.exists() || !file.isFile())
            {
                VoipLog.d("UploadFileLog", "File has been deleted or not exist");
                return false;
            }
            // The size is recorded on the attachment before hashing, so it stays set even if the
            // MD5 step throws.
            att.fileSize = (int) file.length();
            // 计算文件的MD5
            fileMd5 = Md5Utils.md5AsBase64(file);
            VoipLog.d("UploadFileLog", "Start upload file, fileMd5=" + fileMd5);
        } catch (FileNotFoundException e)
        {
            VoipLog.e(e);
            VoipLog.v("UploadFileLog", "Catch exception = " + e.toString());
            return false;
        } catch (IOException e)
        {
            VoipLog.e(e);
            VoipLog.v("UploadFileLog", "Catch exception = " + e.toString());
            return false;
        }

        // 从服务器拿到元数据和安全令牌
        AuthUploadFileProto.AuthResponse authResponse = FileUploadSenderWorker.getKs3AuthToken(att.attId, "PUT", fileMd5, att.mimeType, DateUtil.GetUTCTime(), "",
                att.getSuffixFromLocalPath(), type);
        // A non-null response from FileUploadSenderWorker skips the HTTP request. If its fileInfo
        // is null, the method returns false rather than falling back.
        if (authResponse != null)
        { // 使用直接返回的安全令牌。
            String authToken = authResponse.getAuthorization();
            AuthUploadFileProto.FileInfo fileInfo = authResponse.getFileInfo();
            if (fileInfo != null)
            {
                VoipLog.d("UploadFileLog", "Start to upload file, fileInfo=" + fileInfo.toString());
                att.url = fileInfo.getUrl();
                att.objectKey = fileInfo.getObjectKey();
                return new Ks3FileUploader(att, fileInfo.getBucket(), fileInfo.getObjectKey(),
                        fileInfo.getAcl(), att.attId, authToken, callBack, authResponse.getDate(), type).startUpload();
            } else
            {
                VoipLog.e("UploadFileLog", "Failed to upload the att because fileInfo is null!");
                return false;
            }
        }

        // 请求服务器，获取安全令牌。
        List<NameValuePair> values = new ArrayList<NameValuePair>();
        // canonicalizedHeaders is sent empty, matching the empty value passed on the first path.
        values.add(new BasicNameValuePair("canonicalizedHeaders", ""));
        values.add(new BasicNameValuePair("contentMd5", fileMd5));
        values.add(new BasicNameValuePair("contentType", att.mimeType));
        values.add(new BasicNameValuePair("httpVerb", "PUT"));
        values.add(new BasicNameValuePair("suffix", att.getSuffixFromLocalPath()));
        values.add(new BasicNameValuePair("vuid", VTAccountManager.getInstance().getVoipId()));
        // Type 1 adds authType HEAD; any other type sends no authType.
        if (type == 1)
        { // 令牌类型。
            values.add(new BasicNameValuePair("authType", "HEAD"));
        }

        try
        {
            String srcContentStr = "";
            // 向MFAS服务请求令牌
            srcContentStr = Network.doHttpGet(GlobalData.app(), genAuthHost(values));
            // The reply must be JSON; a parse error is caught below and the method returns false.
            JSONObject json = new JSONObject(srcContentStr);
            // A missing errorCode reads as -1, so only an explicit 0 counts as success.
            int errorCode = json.optInt("errorCode", -1);
            if (errorCode == 0)
            { //安全令牌成功返回。
                String data = null;
                data = json.optString("data");
                // data is Base64 text encrypted with the account's security key; a null result
                // from decryption returns false.
                byte[] result = Base64Coder.decode(data);
                byte[] decrypted = Cryptor.decrypt(result, VTAccountManager.getInstance().getSecurity().getBytes());
                if (decrypted == null)
                {
                    return false;
                }
                String newData = new String(decrypted);
                json = new JSONObject(newData);
                // The decrypted JSON holds fileInfo (url, objectKey, bucket, acl) next to
                // authorization and date. optString gives an empty string for any field that is
                // missing.
                if (json.has("fileInfo") && json.optJSONObject("fileInfo") != null)
                {
                    JSONObject fileInfoJson = json.optJSONObject("fileInfo");
                    att.url = fileInfoJson.optString("url");
                    att.objectKey = fileInfoJson.optString("objectKey");
                    return new Ks3FileUploader(att, fileInfoJson.optString("bucket"), fileInfoJson.optString("objectKey"),
                            fileInfoJson.optString("acl"), att.attId, json.optString("authorization"), callBack, json.optString("date"), type)
                            .startUpload();
                } else
                {
                    return false;
                }
            } else
            { // 安全令牌失败返回。
                return false;
            }
        } catch (IOException e)
        {
            VoipLog.e(e);
        } catch (JSONException e)
        {
            VoipLog.e(e);
        }
        // Reached only after an IOException or JSONException has been logged.
        return false;
    }


    /**
     * 从参数列表转换成字符串
     *
     * @param nameValuePairs 参数列表
     * @return 参数字符串
     */
    public static String fromParamListToString(List<NameValuePair> nameValuePairs)
    {
        // All pairs go into one JSON object, so a later pair with the same name overwrites an
        // earlier one.
        JSONObject param = new JSONObject();
        try
        {
            for (NameValuePair nameValuePair : nameValuePairs)
            {
                if (nameValuePair.getValue() != null)
                {// 跳过值为null的参数
                    param.put(nameValuePair.getName(), nameValuePair.getValue());
                }
            }
        } catch (JSONException e)
        {
            VoipLog.d("", "Failed to convert from param list to string: " + e.toString());
            // A JSON error returns null, unlike the empty string returned when encryption or
            // encoding fails.
            return null;
        }
        // The JSON text is encrypted with the account security key, Base64 encoded, and
        // URL-encoded so it can sit in a query string.
        byte[] encodeBytes = Cryptor.encrypt(param.toString().getBytes(), VTAccountManager.getInstance().getSecurity().getBytes());
        // Stays empty if encryption returns null or if UTF-8 encoding throws.
        String authKey = "";
        if (encodeBytes != null)
        {
            char[] encodeStr = Base64Coder.encode(encodeBytes);
            try
            {
                authKey = URLEncoder.encode(String.valueOf(encodeStr), "UTF-8");
            } catch (UnsupportedEncodingException e)
            {
                VoipLog.e(e);
            }
        }
        return authKey;
    }

    /**
     * 生成请求URL 供 doHttpGet 使用
     *
     * @param nameValuePairs 参数列表 需要包含签名信息
     * @return 请求URL
     */
    public static String genAuthHost(List<NameValuePair> nameValuePairs)
    {
        // Builds the request URL from the URL-encoded service token and the already-encoded data
        // string. A null from fromParamListToString is appended as the text null.
        StringBuffer sb = new StringBuffer();
        try
        {
            sb.append("https://auth-service.example/mfas/auth");
            sb.append("?").append("token=");
            sb.append(URLEncoder.encode(VTAccountManager.getInstance().getServiceToken(), "UTF-8"));
            sb.append("&");
            sb.append("data=");
            sb.append(fromParamListToString(nameValuePairs));
        } catch (UnsupportedEncodingException e)
        {
            // If encoding fails, the partial URL built so far is still returned.
            VoipLog.e(e);
        }
        return sb.toString();
    }

}
