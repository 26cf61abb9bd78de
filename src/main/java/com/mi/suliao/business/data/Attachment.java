/*
 * Describes one message attachment and converts it to and from JSON. toJSONObject writes
 * snake_case keys that parseJSONString reads back, so the two must change together. The static
 * MIME predicates back both the instance checks and MessageType. getFilePath resolves a readable
 * file by trying localPath first and then the image cache.
 */
package com.mi.suliao.business.data;

import android.text.TextUtils;

import com.mi.suliao.business.cache.ImageCache;
import com.mi.suliao.business.utils.AttachmentUtils;
import com.mi.suliao.business.view.ComposeHttpImage;
import com.mi.suliao.business.view.HttpImage;
import com.mi.suliao.log.VoipLog;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 可以表示text,image,audio,video等格式的附件。
 */
public class Attachment implements Serializable {

    /**
     * text/plain
     * image/JPEG
     * audio/AMR
     */
    public String mimeType = "";
    /**
     * 一个语音(audio)的时间
     */
    public int duration;
    /**
     * 当mimeType是text时,才能有值
     */
    public String text = "";
    public String url = "";
    /**
     * for video
     */
    public String thumbnailUrl = "";

    /**
     * 本地文件的路径
     */
    public String localPath = "";

    public int fileSize;
    @Deprecated
    public String filename;
    public String resourceId;

    /**
     * for image:长和宽
     */
    public int width;
    public int height;

    /**
     * 附件id
     */
    public long attId;

    public String objectKey;

    public static boolean isTextMimeType(String mimeType) {
        // Comparison lowercases and trims first, so " IMAGE/png" counts as an image here; null and
        // empty give false.
        return TextUtils.isEmpty(mimeType) ? false : mimeType.toLowerCase().trim().startsWith("text/");
    }

    public static boolean isVideoMimeType(String mimeType) {
        return TextUtils.isEmpty(mimeType) ? false : mimeType.toLowerCase().trim().startsWith("video/");
    }

    public static boolean isAudioMimeType(String mimeType) {
        return TextUtils.isEmpty(mimeType) ? false : mimeType.toLowerCase().trim().startsWith("audio/");
    }

    public static boolean isImageMimeType(String mimeType) {
        return TextUtils.isEmpty(mimeType) ? false : mimeType.toLowerCase().trim().startsWith("image/");
    }

    public Attachment() {
        this.mimeType = "text/plain";
        // A fresh attachment defaults to plain text and receives a newly generated id, so it
        // already passes the attId check in toJSONObject.
        this.attId = AttachmentUtils.generateAttachmentId();
    }

    public Attachment(String attJsonStr) {
        // If the string is empty or parsing fails, fields keep their initial values, and an empty
        // string leaves attId at 0, which toJSONObject rejects.
        parseJSONString(attJsonStr);
    }

    public boolean needUpload() {
        // True whenever resourceId is null or empty.
        return TextUtils.isEmpty(resourceId);
    }

    public boolean isText() {
        return isTextMimeType(mimeType);
    }

    public boolean isImage() {
        return isImageMimeType(mimeType);
    }

    public boolean isVideo() {
        return isVideoMimeType(mimeType);
    }

    public JSONObject toJSONObject() {
        // Both checks throw before any JSON is built, so callers must set a mime type and a
        // positive attId first.
        if (TextUtils.isEmpty(mimeType)) {
            throw new IllegalArgumentException("mimeType 不能为空");
        }
        if (attId <= 0) {
            throw new IllegalArgumentException("attId 必须是大于0的有效值");
        }

        JSONObject attJson = new JSONObject();
        try {
            attJson.put("att_id", attId);
            attJson.put("mime_type", mimeType);

            // text, url and local_path are only written when non-empty; the remaining keys are
            // always put.
            if (!TextUtils.isEmpty(text))
                attJson.put("text", text);

            if (!TextUtils.isEmpty(url))
                attJson.put("url", url);

            if (!TextUtils.isEmpty(localPath))
                attJson.put("local_path", localPath);

            attJson.put("duration", duration);
            attJson.put("file_size", fileSize);
            attJson.put("filename", filename);
            attJson.put("resource_id", resourceId);
            attJson.put("width", width);
            attJson.put("height", height);
            attJson.put("thumbnail_url", thumbnailUrl);
            attJson.put("object_key", objectKey);
        } catch (JSONException e) {
            VoipLog.e(e);
            return attJson;
        }

        return attJson;
    }

    public boolean parseJSONString(String jsonString) {
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject attJson = new JSONObject(jsonString);
                // A missing att_id gets a newly generated id instead of 0.
                this.attId = attJson.optLong("att_id", AttachmentUtils.generateAttachmentId());
                // mime_type is the one required key: getString throws when it is absent, and the
                // method returns false. attId has already been assigned by then, while the later
                // fields keep their old values.
                this.mimeType = attJson.getString("mime_type");
                this.text = attJson.optString("text", "");
                this.url = attJson.optString("url", "");
                this.thumbnailUrl = attJson.optString("thumbnail_url", "");
                this.localPath = attJson.optString("local_path", "");
                this.duration = attJson.optInt("duration");
                this.fileSize = attJson.optInt("file_size");
                this.filename = attJson.optString("filename", "");
                this.resourceId = attJson.optString("resource_id", "");

                this.width = attJson.optInt("width", 0);
                this.height = attJson.optInt("height", 0);
                this.objectKey = attJson.optString("object_key", "");
            } catch (JSONException e) {
                VoipLog.e(e);
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("{").append("attId=").append(attId).append(",").append("mimeType=").append(mimeType).append(",")
                .append("text=").append(text).append(",").append("url=").append(url).append(",")
                .append("thumbnail_url=").append(thumbnailUrl).append(",").append("localPath=").append(localPath).append(",")
                .append("duration=").append(duration).append(",").append("fileSize=").append(fileSize).append(",")
                .append("resourceId=").append(resourceId).append(",").append("width=").append(width).append(",")
                .append("height=").append(height).append(",")
                .append("filename=").append(filename).append(",").append("object_key=").append(objectKey).append("}");

        return sb.toString();
    }

    public String getSuffixFromLocalPath() {
        return AttachmentUtils.getSuffixFromFilePath(localPath);
    }

    public boolean isLocalPathEmpty() {
        return TextUtils.isEmpty(localPath);
    }

    public String getFilePath(ImageCache imageCache) {
        String filePath = "";
        // The local path is used only if the file still exists; otherwise the url is looked up in
        // the image cache.
        if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
            filePath = localPath;
        } else if (!TextUtils.isEmpty(url)) {
            HttpImage hi = new HttpImage(url);
            filePath = hi.getLocalFilePath(imageCache);
            // If the plain url has no cached file, a second lookup goes through ComposeHttpImage
            // for this attachment. The result stays "" when there is neither a local path nor a
            // url.
            if (TextUtils.isEmpty(filePath)){
                ComposeHttpImage composeHttpImage = new ComposeHttpImage(this, -1L, 1);
                filePath = composeHttpImage.getLocalFilePath(imageCache);
            }
        }
        return filePath;
    }

}
