package com.mi.suliao.business.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.cache.DiskLruCache;
import com.mi.suliao.business.cache.ImageCache;
import com.mi.suliao.business.utils.HttpDownloader;
import com.mi.suliao.business.utils.ImageLoader;
import com.mi.suliao.log.VoipLog;

import java.io.File;

/**
 * Image at a URL, kept in the disk cache under the URL's key once downloaded.
 */
public class HttpImage extends BaseImage {
    public String url;
    /**
     * The full-size image's URL, when url names a thumbnail of it.
     */
    public String fullSizeUrl;
    /**
     * Decode size limits; 0 decodes at full size.
     */
    public int width;
    public int height;
    public Bitmap.Config config;
    public Bitmap loadingBitmap;
    public BitmapFilter filter;
    /**
     * Set for large originals, which are downloaded in parts.
     */
    public boolean isUseDDXC;
    /**
     * Decode at the image's own size, ignoring width and height (the caller scales it itself).
     */
    public boolean getRawBmp;

    private DownloadCompletedListener mCompletedListener;
    /**
     * Told of the download's progress and end; null when nobody listens.
     */
    protected HttpDownloader.OnDownloadDiskCacheProgress mDownloadProgress;

    public interface DownloadCompletedListener {
        void onComplete(ImageView imageView, Bitmap bitmap);
    }

    protected HttpImage() {
    }

    public HttpImage(String url) {
        this(url, url);
    }

    public HttpImage(String url, String fullSizeUrl) {
        this.url = url;
        this.fullSizeUrl = fullSizeUrl;
    }

    public static String diskKey(String url) {
        return DiskLruCache.getCommonUrlDiskKey(url);
    }

    /**
     * Disk cache key of the full-size image.
     */
    public String getFullImgDiskCacheKey() {
        return diskKey(fullSizeUrl);
    }

    public void setDownloadCompletedListener(DownloadCompletedListener listener) {
        mCompletedListener = listener;
    }

    @Override
    public String getMemCacheKey() {
        return url + (filter != null ? filter.getId() : "") + "-" + width + "X" + height;
    }

    @Override
    public String getDiskCacheKey() {
        return diskKey(url);
    }

    /**
     * The cached file of this image, or "" when it has not been downloaded.
     */
    public String getLocalFilePath(ImageCache imageCache) {
        if (imageCache == null || imageCache.getDiskLruCache() == null || TextUtils.isEmpty(url)) {
            return "";
        }
        String path = imageCache.getDiskLruCache().getCacheFilePath(getDiskCacheKey());
        return (!TextUtils.isEmpty(path) && new File(path).exists()) ? path : "";
    }

    /**
     * Expected byte size of the download; 0 when unknown.
     */
    protected long getFinalSize() {
        return 0;
    }

    @Override
    public Bitmap getBitmap(ImageCache imageCache) {
        Bitmap bmp = null;
        if (imageCache != null && !TextUtils.isEmpty(url)) {
            bmp = imageCache.getBitmapFromDiskCache(getDiskCacheKey(), getRawBmp ? 0 : width,
                    getRawBmp ? 0 : height, config);
        }
        if (bmp == null && getFromHttp) {
            return getHttpBitmap(imageCache);
        }
        return applyFilter(bmp);
    }

    /**
     * The disk-cached copy read at once on the calling thread (e.g. a thumbnail shown while the
     * original loads); null when there is none.
     */
    public Bitmap getBmpFromDiskCacheInUi(ImageCache imageCache) {
        if (imageCache == null || TextUtils.isEmpty(url)) {
            return null;
        }
        return imageCache.getBitmapFromDiskCache(getDiskCacheKey(), width, height, config);
    }

    /**
     * Downloads url to a temporary file, stores the decoded image in the disk cache and returns
     * it. A full-size download shorter than getFinalSize() counts as failed.
     */
    @Override
    public Bitmap getHttpBitmap(ImageCache imageCache) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        final HttpDownloader.OnDownloadDiskCacheProgress progress = mDownloadProgress;
        File tmp = new File(GlobalData.app().getCacheDir(), "http_" + getDiskCacheKey() + ".tmp");
        try {
            HttpDownloader.downloadFile(GlobalData.app(), url, tmp, progress == null ? null : new HttpDownloader.OnDownloadProgress() {
                @Override
                public void onDownloaded(long downloaded, long totalLength) {
                    progress.onDownloaded(downloaded, totalLength);
                }

                @Override
                public void onCompleted(String localPath) {
                }

                @Override
                public void onFailed() {
                }

                @Override
                public void onCanceled() {
                }
            }, false);
            Bitmap bmp = null;
            if (!tmp.exists() || tmp.length() == 0
                    || (getFinalSize() > 0 && url.equals(fullSizeUrl) && tmp.length() < getFinalSize())
                    || (bmp = BitmapFactory.decodeFile(tmp.getPath())) == null) {
                VoipLog.w("HttpImage download failed: " + url);
                if (progress != null) {
                    progress.onFailed();
                }
                return null;
            }
            if (imageCache != null) {
                imageCache.addBitmapToDiskCache(getDiskCacheKey(), bmp,
                        bmp.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100);
            }
            if (progress != null) {
                progress.onCompleted(imageCache != null && imageCache.getDiskLruCache() != null
                        ? imageCache.getDiskLruCache().get(getDiskCacheKey()) : null);
            }
            if (!getRawBmp && width > 0 && height > 0) {
                bmp = ImageLoader.getBitmap(tmp.getPath(), width * height);
            }
            return applyFilter(bmp);
        } finally {
            tmp.delete();
        }
    }

    private Bitmap applyFilter(Bitmap bmp) {
        if (bmp != null && filter != null) {
            return filter.filter(bmp, GlobalData.app());
        }
        return bmp;
    }

    @Override
    public Bitmap getLoadingBitmap() {
        return loadingBitmap;
    }

    @Override
    public void processImageView(ImageView imageView, Bitmap bitmap) {
        if (mCompletedListener != null) {
            mCompletedListener.onComplete(imageView, bitmap);
        }
    }

    @Override
    public boolean needGetFromHttp() {
        return true;
    }

    @Override
    public int getAsyncLoadLevel() {
        return 0;
    }
}
