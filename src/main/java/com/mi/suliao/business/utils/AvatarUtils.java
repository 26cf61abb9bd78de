/*
 * Loads user avatars as circle-cropped bitmaps into image views, and builds thumbnail and sized
 * URLs along the way. Downloads land in one private file per account. They are decoded at full
 * size, cropped round and handed to the view on the main thread. The bitmaps are kept in a map
 * keyed by URL and, for the settings screen, in a single static field. Every background task
 * shares one single-thread executor, so downloads and local decodes run one after another in the
 * order they were queued. Other helpers compose avatar URLs from an id, a timestamp and a file
 * type, and parse the last two back out.
 */
package com.mi.suliao.business.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.mi.suliao.R;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.log.VoipLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AvatarUtils {

    private static final String TAG = AvatarUtils.class.getSimpleName();

    /**
     * One worker thread means two tasks never read or write the shared avatar file at the same
     * time, and a task queued behind a slow download waits for it to finish.
     */
    private static ExecutorService AVATAR_TASK_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Circle bitmaps keyed by the URL the caller passed, not by the resized one. Both task types
     * put entries on the main thread, and nothing here removes them. A null result is stored too,
     * and because get then returns null, the next request downloads again.
     */
    private static Map<String, Bitmap> sCacheBitmap = new HashMap<String, Bitmap>();
    /**
     * Circle bitmap for the settings screen, filled by downloadSettingAvatar and reused until that
     * method is called with isNew.
     */
    private static Bitmap sAvatarBitmap = null;

    /**
     * Edge in pixels that both download tasks request through getAvatarUrlByResolution.
     */
    public static final int AVATAR_SIZE_320 = 320;

    /**
     * Base that genAvatarUrl puts before the id and timestamp.
     */
    public static final String avatarPrefix = "http://kssws.ks-cdn.com/0mi/";

    /**
     * Shortcut for a square 320 by 320 thumbnail.
     */
    public static final String getAvatarThumbnailUrl_320(String url) {
        return getAvatarThumbnailUrl(url, 320, 320);
    }

    public static final String getAvatarThumbnailUrl(String url, int w, int h) {
        // 如果url为""或null，也需要返回
        if (!TextUtils.isEmpty(url)) {
            StringBuilder thumbnailUrl = new StringBuilder();
            // For w = 100 and h = 50 the result ends in "&w=100&h=50".
            thumbnailUrl.append(url).append("@base@tag=imgScale&m=1&c=1&w=").append(w)
                    .append("&h=").append(h);
            return thumbnailUrl.toString();
        }
        return url;
    }

    /**
     * Absolute path of the signed-in account's avatar file in the app's private files directory.
     * The account id in the name gives one file per account, and every task here reads or writes
     * this same file whatever URL it was given.
     */
    private final static String getAvatarPath() {
        VTalkApplication app = VTalkApplication.getInstance();
        return app.getApplicationContext().getFileStreamPath("avatar_image_" +
                VTAccountManager.getInstance().getMiId()).getAbsolutePath();
    }

    // 获取头像
    public static void downloadSettingAvatar(boolean isNew, String path, ImageView img) {
        // isNew forces a reload from disk. The previous bitmap is dropped, not recycled, since
        // views may still show it.
        if (isNew || sAvatarBitmap == null) {
            if (sAvatarBitmap != null) {
                sAvatarBitmap = null;
            }
            File file = new File(getAvatarPath());
            // Without the account file on disk, the avatar is fetched by URL instead and
            // sAvatarBitmap stays null, so the next call checks the disk again.
            if (!file.exists()) {
                // 文件不存在，重新下载
                Log.e(TAG, "downloadSettingAvatar   File don't exist!");
                // Goes through the cache-or-task path; the task saves the file and fills img
                // itself when it finishes.
                downloadAvatar(VTAccountManager.getInstance().getAvatarUrl(), img);
            } else {
                Options options = new Options();
                // inSampleSize 1 decodes at full resolution with no downscaling; the same options
                // recur in every decode below.
                options.inSampleSize = 1;
                options.inJustDecodeBounds = false;
                sAvatarBitmap = BitmapFactory.decodeFile(path, options);
                sAvatarBitmap = ImageUtils.getCircleBitmap(sAvatarBitmap);
                if (img != null && sAvatarBitmap != null) {
                    img.setImageBitmap(sAvatarBitmap);
                }
            }

        } else if (img != null) {
            // Cached path: no disk access, and the bitmap from an earlier load is shown again.
            img.setImageBitmap(sAvatarBitmap);
        }

    }

    /**
     * async task download.
     */
    public static void downloadAvatar(String url, ImageView img, boolean forceRefresh) {
        if (TextUtils.isEmpty(url)) {
            // 用户未上传自己的头像，使用客户端默认值
            if (img != null) {
                img.setImageDrawable(VTalkApplication.getInstance().getResources()
                        .getDrawable(R.drawable.ic_default_head));
            }
            return;
        }
        // A cache hit is used only when there is a view to fill. With img null, or on a miss, a
        // task runs and refreshes the cache entry. forceRefresh has no effect on a hit, since the
        // cached bitmap is shown as it is.
        Bitmap bitmap = sCacheBitmap.get(url);
        if (bitmap != null && img != null) {
            img.setImageBitmap(bitmap);
        } else {
            // Queued on the shared single thread, so results reach views in request order.
            DownloadAvatarTask loadAvatarTask = new DownloadAvatarTask(img, url, forceRefresh);
            loadAvatarTask.executeOnExecutor(AVATAR_TASK_EXECUTOR);
        }
    }

    /**
     * async task download.
     */
    public static void downloadAvatar(String url, ImageView img) {
        // Same as the three-argument form without forcing, so an avatar file already on disk is
        // reused.
        downloadAvatar(url, img, false);
    }

    /**
     * 更新当前登录用户的头像.
     */
    public static void downloadXiaoAccountAvatar(ImageView img, boolean forceRefresh) {
        String url = VTAccountManager.getInstance().getXiaomiAccountAsatarurl();
        Log.e(TAG, "xiaomi account url:" + url);
        // An empty URL from the account manager leads to the default head image.
        downloadAvatar(url, img, forceRefresh);

    }

    /*
         * 下载头像的task
    */
    private static class DownloadAvatarTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * The caller's URL, kept unresized because onPostExecute uses it as the cache key.
         */
        private String mAvatarUrl;
        private ImageView mImgAvatar;
        private boolean mForceRefresh;

        public DownloadAvatarTask(ImageView img, String url, boolean forceRefresh) {
            mImgAvatar = img;
            mAvatarUrl = url;
            mForceRefresh = forceRefresh;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            File file = new File(getAvatarPath());
            // Downloads only when no file is on disk or a refresh is forced. Otherwise the file
            // already there is decoded, whatever URL this task holds.
            if (!file.exists() || mForceRefresh) {
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    // The request is rewritten to the 320 pixel variant of the URL.
                    Network.downloadFile(getAvatarUrlByResolution(mAvatarUrl, AVATAR_SIZE_320), fos);
                } catch (FileNotFoundException e) {
                }
                // An empty file left by a failed download is removed, so the decode below is
                // skipped and the next task downloads again instead of reusing it.
                if (file.length() == 0) {
                    file.delete();
                }
            }
            Bitmap bitmap = null;
            if (file.exists()) {
                Options options = new Options();
                options.inSampleSize = 1;
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(getAvatarPath(), options);
                bitmap = ImageUtils.getCircleBitmap(bitmap);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            // Runs on the main thread. The view is set only for a non-null result, but the cache
            // is written either way.
            if (mImgAvatar != null && result != null) {
                mImgAvatar.setImageBitmap(result);
            }
            sCacheBitmap.put(mAvatarUrl, result);
        }
    }


    /**
     * 下载头像并缓存
     */
    public static void downloadAvatarInCache(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Bitmap bitmap = sCacheBitmap.get(url);
        // Only a miss starts a download; a bitmap already cached for this URL is kept.
        if (bitmap == null) {
            LoadAvatarTask loadAvatarTask = new LoadAvatarTask(url);
            loadAvatarTask.executeOnExecutor(AVATAR_TASK_EXECUTOR);
        }

    }


    /**
     * Unlike DownloadAvatarTask, it always downloads, overwriting the account file, and has no
     * view to update. When it finishes it caches the bitmap and passes the URL to the account
     * manager.
     */
    private static class LoadAvatarTask extends AsyncTask<Void, Void, Bitmap> {
        private String mAvatarUrl;

        public LoadAvatarTask(String url) {
            mAvatarUrl = url;
        }
        @Override
        protected Bitmap doInBackground(Void... params) {
            // 下载头像图片
            File file = new File(getAvatarPath());
            try {
                FileOutputStream fos = new FileOutputStream(file);
                Network.downloadFile(getAvatarUrlByResolution(mAvatarUrl, AVATAR_SIZE_320), fos);
            } catch (FileNotFoundException e) {
                // A failed open is only logged, and the code below then decodes whatever file is
                // already on disk.
                Log.e(TAG, "downloadAvatarInCache  downloadFile exception: " + e);
            }

            Bitmap bitmap = null;
            if (file.exists()) {
                Options options = new Options();
                options.inSampleSize = 1;
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(getAvatarPath(), options);
                bitmap = ImageUtils.getCircleBitmap(bitmap);
            }

            return bitmap;
        }
        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Runs on the main thread after the download and stores the result even when it is
            // null.
            sCacheBitmap.put(mAvatarUrl, result);
            VTAccountManager.getInstance().setAvatarUrl(mAvatarUrl);
        }
    }

    /**
     * Rewrites a URL to ask for resolution res by setting or replacing a numeric suffix after the
     * last underscore, keeping any extension. With res 320, "dir/7_160.jpg" becomes
     * "dir/7_320.jpg", "dir/7_320.jpg" comes back unchanged and "dir/pic.jpg" becomes
     * "dir/pic_320.jpg"; a null URL gives an empty string.
     */
    public static String getAvatarUrlByResolution(String oriUrl, int res) {
        String newUrl = "";
        if (oriUrl != null) {
            StringBuilder sb = new StringBuilder();
            int preValidFileNameIndex = oriUrl.lastIndexOf(".");
            // A dot before the last underscore is not treated as an extension, so the suffix goes
            // at the end: "a.b/c_160" becomes "a.b/c_320".
            if (preValidFileNameIndex == -1 || preValidFileNameIndex < oriUrl.lastIndexOf("_")) {
                preValidFileNameIndex = oriUrl.length();
            }
            int preOldResolutionIndex = oriUrl.lastIndexOf("_");
            boolean isContain = false;
            if (preOldResolutionIndex != -1) {
                String oriRes = oriUrl.substring(preOldResolutionIndex + 1, preValidFileNameIndex);
                try {
                    int iOriRes = Integer.valueOf(oriRes);
                    if (iOriRes == res) {
                        //如果是当然分辨率，就直接用
                        return oriUrl;
                    } else {
                        isContain = true;
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric tail keeps the underscore text, so "dir/x_y.jpg" becomes
                    // "dir/x_y_320.jpg".
                    isContain = false;
                }

            }
            if (isContain) {
                sb.append(oriUrl.subSequence(0, preOldResolutionIndex));
            } else {
                sb.append(oriUrl.subSequence(0, preValidFileNameIndex));
            }
            sb.append("_").append(res);
            sb.append(oriUrl.substring(preValidFileNameIndex));
            newUrl = sb.toString();
        }
        return newUrl;
    }

    /**
     * Copies a local image over the account avatar file; a failed copy is only logged. Neither
     * cached bitmap changes, so callers pass isNew to downloadSettingAvatar to show the new
     * picture there.
     */
    public static void updateLocalAvatar(String path) {
        File srcFile = new File(path);
        File destFile = new File(getAvatarPath());
        try {
            IOUtils.copyFile(srcFile, destFile);
        } catch (IOException e) {
            VoipLog.e(e);
        }
    }

    /**
     * After the delete, the next DownloadAvatarTask finds no file and downloads again.
     */
    public static void clearLocalAvatar() {
        File avatar = new File(getAvatarPath());
        if (avatar.exists()) {
            avatar.delete();
        }
    }

    /**
     * Decodes the file at path into a circle bitmap off the main thread and shows it, without
     * caching. It shares the avatar executor, so it waits behind any queued download.
     */
    public static void showLocalAvatar(final String path, final ImageView image) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        AsyncTask<Void, Void, Bitmap> loadAvatarTask = new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {

                Bitmap bitmap = null;
                File file = new File(path);
                if (file.exists()) {
                    Options options = new Options();
                    options.inSampleSize = 1;
                    options.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeFile(path, options);
                    bitmap = ImageUtils.getCircleBitmap(bitmap);
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);

                if (image != null && result != null) {
                    image.setImageBitmap(result);
                }
            }
        };
        loadAvatarTask.executeOnExecutor(AVATAR_TASK_EXECUTOR);
    }

    /**
     * vid，用户id
     * avatarTimeStamp，时间戳
     * avatarType， 图片后缀名
     */
    public static String genAvatarUrl(long vid, long avatarTimeStamp, String avatarType) {
        // A negative id or timestamp gives an empty string. For vid 7, timestamp 42 and type
        // "jpg", the result is the prefix followed by "7_42.jpg", which getAvatarTimeStamp and
        // getAvatarType read back as 42 and "jpg".
        if (vid < 0 || avatarTimeStamp < 0) {
            return "";
        }
        StringBuffer avatarUrl = new StringBuffer();
        avatarUrl.append(avatarPrefix).append(vid)
                .append("_").append(avatarTimeStamp)
                .append(".").append(avatarType);
        return avatarUrl.toString();
    }

    /**
     * Returns the text after the last dot: "7_42.jpg" gives "jpg". An empty URL, or one with no
     * dot, gives an empty string.
     */
    public static String getAvatarType(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        int typeIndex = url.lastIndexOf(".");
        if (typeIndex == -1) {
            return "";
        }
        return url.substring(typeIndex + 1, url.length());
    }

    /**
     * Parses the number between the last underscore and the last dot. It returns -1 when there is
     * no underscore, when the last dot lies before it, or when the text is not a number.
     */
    public static long getAvatarTimeStamp(String url) {
        int begin = url.lastIndexOf("_");
        int end = url.lastIndexOf(".");
        // && binds tighter than ||, so this reads begin < 0 || (end > 0 && end < begin).
        if (begin < 0 || end > 0 && end < begin) {
            return -1;
        }
        String timestampe;
        // An end of 0 or -1 means no usable dot, so everything after the underscore is parsed:
        // "7_42" gives 42.
        if (end > 0) {
            timestampe = url.substring(begin + 1, end);
        } else {
            timestampe = url.substring(begin + 1, url.length());
        }
        long timeStamp = -1;
        try {
            timeStamp = Long.valueOf(timestampe);
        } catch (NumberFormatException e) {
            VoipLog.e(e);
        }
        return timeStamp;
    }

}
