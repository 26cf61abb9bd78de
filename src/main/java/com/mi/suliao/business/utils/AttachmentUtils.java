/*
 * Gathers helpers for attachment files. They create per-type folders under a "mivtalk" directory
 * on external storage, each hidden from the media scanner with a .nomedia file, and build
 * thumbnail, gif and new-recording paths on top of those folders. Suffix and MIME helpers convert
 * between file names, MIME strings and the numeric message types used by chat messages. Attachment
 * ids come from a counter kept in preferences, and image attachments get their width and height
 * from the file's bounds and EXIF rotation. Downloads run in an AsyncTask that stores the result
 * path on the attachment and saves the chat message before calling back on the main thread.
 */
package com.mi.suliao.business.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.common.MessageType;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.database.ChatMessageDao;
import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.manager.ImageCacheManager;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.preference.VoipPreferenceUtils;

import java.io.File;
import java.io.IOException;

public class AttachmentUtils {
    /**
     * Starting value for the stored id counter when the preference has never been written.
     */
    private static final long MIN_ATTACHMENT_BASE_ID = 10240;

    /**
     * Once set true, getImageStoragePath skips the busy-card check for the rest of the process.
     */
    private static boolean isHasSD = false;

    public interface DownloadCallback {
        void onDownloadSuccess(String url);
        void onDownloadFailed(String url);
    }

    /**
     * Keeps everything after the first slash, with a leading dot: "image/png" gives ".png"; a
     * string with no slash gives "". Unlike getSuffixFromFilePath, the result includes the dot.
     */
    public static String getSuffixFromMimeType(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return "";
        }

        String suffix = "";
        int dotOfbackSlash = mimeType.indexOf('/');
        if (dotOfbackSlash >= 0) {
            suffix = "." + mimeType.substring(dotOfbackSlash + 1);
        }
        return suffix;
    }

    /**
     * A dot counts only if it comes after the last slash: "/x/y.jpg" gives "jpg", while "/a.b/c"
     * gives "" because the dot sits in a folder name.
     */
    public static String getSuffixFromFilePath(String filePath) {
        String suffix = "";
        if (!TextUtils.isEmpty(filePath)) {
            int lastIndexOfSlash = filePath.lastIndexOf('/');
            int lastIndexOfDot = filePath.lastIndexOf('.');
            if (lastIndexOfDot > lastIndexOfSlash) {
                suffix = filePath.substring(lastIndexOfDot + 1);
            }
        }
        return suffix;
    }

    /**
     * Takes the larger of the clock and the stored value, plus one, and stores it back, so ids
     * keep rising even if the clock moves backwards. Two calls in the same millisecond T give T+1,
     * then max(T, T+1)+1 = T+2. The method is synchronized, so concurrent callers in the process
     * never read the same stored value.
     */
    public static synchronized long generateAttachmentId() {
        long baseId = VoipPreferenceUtils.getSettingLong(GlobalData.app(), "pref_key_attachment_base_id", MIN_ATTACHMENT_BASE_ID);
        baseId = Math.max(System.currentTimeMillis(), baseId) + 1;
        VoipPreferenceUtils.setSettingLong(GlobalData.app(), "pref_key_attachment_base_id", baseId);
        return baseId;
    }

    /** if path doesn't exist, mkdirs */
    public static File makeDirsIfNeeded(int messageType) {
        // Returns null when the card is busy, so callers must handle a missing folder.
        if (SDCardUtils.isSDCardBusy()) {
            return null;
        }
        File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "mivtalk");
        // The .nomedia marker is written only when the folder already exists or was just created.
        if (root.isDirectory() || root.mkdirs()) {
            IOUtils.hideFromMediaScanner(root);
        }

        File result = null;
        // Any type not matched by these checks throws IllegalArgumentException instead of
        // returning null.
        if (MessageType.isImage(messageType)) {
            result = new File(root, "images");
        } else if (MessageType.isAudio(messageType)) {
            result = new File(root, "audio");
        } else if (MessageType.isVideo(messageType)) {
            result = new File(root, "video");
        } else if (messageType == 102) {
            result = new File(root, "music");
        }  else{
            throw new IllegalArgumentException("hey, what are you passing in ? " + messageType);
        }


        if (result.isDirectory() || result.mkdirs()) {
            IOUtils.hideFromMediaScanner(result);
        }

        return result;
    }

    /**
     * Same root and images folder as makeDirsIfNeeded, but the busy check is skipped once it has
     * passed.
     */
    public static File getImageStoragePath() {
        if (!isHasSD) {
            if (SDCardUtils.isSDCardBusy()) {
                return null;
            } else {
                isHasSD = true;
            }
        }

        File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "mivtalk");
        if (root.isDirectory() || root.mkdirs()) {
            IOUtils.hideFromMediaScanner(root);
        }

        File result = new File(root, "images");

        if (result.isDirectory() || result.mkdirs()) {
            IOUtils.hideFromMediaScanner(result);
        }
        return result;
    }

    public static int getMessageTypeFromMimeType(String mimeType) {
        int type = 100;
        if (!TextUtils.isEmpty(mimeType)) {
            // Order matters: "image/gif" is tested before "image/", so gifs get 5 rather than 2.
            // An empty or unmatched string stays at 100.
            if (mimeType.startsWith("audio/")) {
                type = 3;
            } else if (mimeType.startsWith("image/gif")) {
                type = 5;
            } else if (mimeType.startsWith("image/")) {
                type = 2;
            } else if (mimeType.startsWith("text/")) {
                type = 1;
            } else if (mimeType.startsWith("file/")) {
                type = 54;
            }
        }
        return type;
    }

    @SuppressLint("NewApi")
    public static void saveMultimedia(String path, String name, String mimeType) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        File file = new File(path);
        Context context = GlobalData.app();
        // The copy always goes to the DCIM/Camera folder, which is created when missing.
        File root = new File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_DCIM + File.separator + "Camera");
        if (!root.exists() || !root.isDirectory()) {
            root.mkdirs();
        }

        if (TextUtils.isEmpty(name)) {
            name = file.getName();
        }

        String suffix = IOUtils.getFileSuffix(name);

        // The file content is copied unchanged; only the name's extension is replaced. A gif is
        // forced to ".gif", and other images with an unsupported suffix are forced to ".jpg".
        // lastIndex > 0 keeps a name such as ".hidden" whole.
        if (mimeType.startsWith("image/gif")) {
            int lastIndex = name.lastIndexOf('.');
            if (lastIndex > 0) {
                name = name.substring(0, lastIndex);
            }
            name = CommonUtils.getUniqueFileName(root, name + ".gif");
        } else if (mimeType.startsWith("image") && !IOUtils.isSupportImageSuffix(suffix)) {
            int lastIndex = name.lastIndexOf('.');
            if (lastIndex > 0) {
                name = name.substring(0, lastIndex);
            }
            name = CommonUtils.getUniqueFileName(root, name + ".jpg");
        } else {
            name = CommonUtils.getUniqueFileName(root, name);
        }

        File result = new File(name);
        try {
            IOUtils.copyFile(file, result);
            // Scans the new file so it shows in the gallery, then shows a toast chosen by whether
            // the MIME type is an image.
            CommonUtils.scanMediaFile(context, name);
            Toast.makeText(context,
                    context.getString(mimeType.startsWith("image") ? 2131427880
                            : 2131427881), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            VoipLog.e("failed to copy file:" + path, e);
            Toast.makeText(context, 2131427879, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean updateAttWidthAndHeight(Attachment attach) {
        boolean updated = false;

        if (attach != null) {
            String path = attach.getFilePath(ImageCacheManager.get(GlobalData.app(),
                    "common_image_cache_2"));

            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                // Runs only when the file exists and a dimension is still zero, so sizes already
                // known are never overwritten.
                if (attach.width == 0 || attach.height == 0) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // Bounds-only decoding reads the width and height without loading the pixels.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, opts);
                    int degree = 0;
                    try {
                        ExifInterface exif = new ExifInterface(path);
                        if (exif != null) {
                            // read exif part
                            degree = (int) ImageExifUtils.exifOrientationToDegrees(exif.getAttributeInt(
                                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
                        }
                    } catch (Exception e) {
                        VoipLog.e(e.getMessage());
                    }

                    // Sideways photos swap the axes: a 4000x3000 file rotated 90 degrees is stored
                    // as width 3000 and height 4000.
                    if (degree == 90 || degree == 270) {
                        attach.width = opts.outHeight;
                        attach.height = opts.outWidth;
                    } else {
                        attach.width = opts.outWidth;
                        attach.height = opts.outHeight;
                    }
                    VoipLog.v(
                            "updateAttWidthAndHeight att=" + attach.attId + ", att.width=" + attach.width
                                    + ", att.height=" + attach.height + ", orientation=" + degree);
                    updated = true;
                }
            }
        }

        return updated;
    }

    public static String getThumbnailFilePath(String resourceId) {
        return getThumbnailFilePath(resourceId, null);
    }

    /**
     * Builds "<images folder>/thumbnail/<resourceId>.jpg". extend is appended as given, so it must
     * carry its own dot. Only the folder is created, not the file. Returns null for an empty id or
     * a busy card.
     */
    public static String getThumbnailFilePath(String resourceId, String extend) {
        if (TextUtils.isEmpty(resourceId)) {
            return null;
        }

        File dir = makeDirsIfNeeded(2);
        if (dir != null) {
            File folder = new File(dir.getAbsolutePath() + File.separator + "thumbnail");
            if (folder.isDirectory() || folder.mkdirs()) {
                hideFromMediaScanner(folder);
            }
            return folder.getAbsolutePath() + File.separator + resourceId
                    + (TextUtils.isEmpty(extend) ? ".jpg" : extend);
        }
        return null;
    }

    /**
     * createNewFile returns false rather than throwing when the name is already taken, so repeated
     * calls are harmless.
     */
    public static void hideFromMediaScanner(File folder) {
        File noMedia = new File(folder, ".nomedia");
        if (!noMedia.exists() || !noMedia.isFile()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                VoipLog.e(e);
            }
        }
    }

    public static boolean isResourceDownloading(String resourceId) {
        return AttachmentManagerUtils.isResourceDownloading(resourceId);
    }

    public static long getResourceDownloadingProgress(String resourceId) {
        return -1;
    }

    /**
     * The name is the MD5 digest of the resource id plus the MIME suffix, so "image/gif" gives
     * "<digest>.gif", and the same id always maps to the same path.
     */
    public static String getGifFilePath(String resourceId, String mimeType) {
        File dir = makeDirsIfNeeded(5);
        if (dir == null) {
            return null;
        }
        String suffix = getSuffixFromMimeType(mimeType);
        File gifFile = new File(dir, DecriptHandlerUtils.getMd5Digest(resourceId) + suffix);
        return gifFile.getAbsolutePath();
    }

    public static void downloadResource(Context context, Attachment lib, long smsId, int messageType,
                                        HttpUtils.OnDownloadProgress callback) {
    }

    public static void updateAttachmentCache(long smsId, Attachment attach) {
    }

    public static void removeDownloadingResource(String resourceId) {
        AttachmentManagerUtils.mDownloadingResources.remove(resourceId);
    }

    /**
     * Records the resource id with its size in AttachmentManagerUtils.mDownloadingResources;
     * removeDownloadingResource drops it by the same id.
     */
    public static void addDownloadingResource(String resId, long downloadSize) {
        AttachmentManagerUtils.mDownloadingResources.put(resId, downloadSize);
    }

    public static void updateLocalPathToMap(String id, String localPath) {
    }

    /**
     * Takes the suffix after the last '.', or after the last '+' when there is no dot. A type
     * found by FileUtils.getFileType wins over the suffix. For example, type 2 with "a/b.png" and
     * no detected type gives "image/png". Types other than 2, 4 and 3 return "".
     */
    public static String getMimeType(int messageType, String filePath) {
        int index = -1;
        if (!TextUtils.isEmpty(filePath)) {
            index = filePath.lastIndexOf('.');
            if (index < 0) {
                index = filePath.lastIndexOf("+");
            }
        }
        String suffix = "";
        if (index >= 0) {
            suffix = filePath.substring(index + 1);
        }
        String mimeType = "";
        String type;
        switch (messageType) {
            case 2:
                type = FileUtils.getFileType(filePath);
                if (TextUtils.isEmpty(type)) {
                    type = suffix;
                }
                mimeType = "image/" + type;
                break;
            case 4:
                type = FileUtils.getFileType(filePath);
                if (TextUtils.isEmpty(type)) {
                    type = suffix;
                }
                mimeType = "video/" + type;
                break;
            case 3:
                type = FileUtils.getFileType(filePath);
                if (TextUtils.isEmpty(type)) {
                    type = suffix;
                }
                mimeType = "audio/" + type;
                break;
            default:
                break;
        }
        return mimeType;
    }

    public static String newVideoFilePath() {
        File dirFile = AttachmentUtils.makeDirsIfNeeded(4);
        // Names follow the "yyyyMMdd" pattern plus ".3gp" in the type-4 folder; getUniqueFileName
        // resolves clashes between files made on the same day.
        String fileName = DateFormat.format("yyyyMMdd", System.currentTimeMillis()).toString() + ".3gp";
        return CommonUtils.getUniqueFileName(dirFile, fileName);
    }

    public static String newFilePath(String extName) {
        File dirFile = AttachmentUtils.makeDirsIfNeeded(4);
        // extName must include its dot, e.g. ".spx" gives a "yyyyMMdd.spx"-style name in the same
        // folder as newVideoFilePath.
        String fileName = DateFormat.format("yyyyMMdd", System.currentTimeMillis()).toString() + extName;
        return CommonUtils.getUniqueFileName(dirFile, fileName);
    }

    public static void downloadAttachment(final ChatMessage mChatMsg,
                                          final Attachment attachment, final String downloadFilePath,
                                          final DownloadCallback downloadCallback) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String localPath) {
                super.onPostExecute(localPath);
                // A failure passes the empty path to the callback. The toast is shown only when a
                // callback exists, so callers without one fail silently apart from the log.
                if (!TextUtils.isEmpty(localPath)) {
                    if (downloadCallback != null) {
                        downloadCallback.onDownloadSuccess(localPath);
                    }
                } else {
                    if (downloadCallback != null) {
                        downloadCallback.onDownloadFailed(localPath);

                        ToastUtils.showToast(GlobalData.app(), 2131427581);
                    }
                    VoipLog.v("DownLoadAudioMessageFaild :" + attachment.url);
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                File localFile = null;
                // An existing localPath takes priority over downloadFilePath, so a retry writes to
                // the same file.
                if (!TextUtils.isEmpty(attachment.localPath)) {
                    localFile = new File(attachment.localPath);
                } else {
                    localFile = new File(downloadFilePath);
                }

                HttpDownloader.downloadFile(GlobalData.app(), attachment.url, localFile, null, false);
                // Success is judged only by the file existing afterwards, so a file already
                // present at that path counts as success.
                attachment.localPath = (localFile != null && localFile.exists()) ? localFile.getPath() : "";

                // The message is saved whatever the outcome, so a failed download stores the empty
                // path.
                ChatMessageDao.getInstance().update(mChatMsg);
                return attachment.localPath;
            }
        };

        AsyncTaskUtils.exe(task);
    }

    public static void autoDownloadAttachment(ChatMessage chatMsg) {
        // Only message type 3 is fetched automatically, and only on Wi-Fi; the first attachment
        // goes to a new ".spx" path with no callback.
        if (3 == chatMsg.getMsgType()
                && Network.isWIFIConnected(GlobalData.app())) {
            Attachment att = chatMsg.getFirstContent();
            AttachmentUtils.downloadAttachment(chatMsg, att, newFilePath(".spx"), null);

            VoipLog.v("Auto Down Load Audio Message");
        }

    }

}
