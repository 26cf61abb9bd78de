/*
 * Makes thumbnail bitmaps for video items by grabbing a frame from the local video file with
 * ThumbnailUtils, then optionally running it through the inherited filter. Cache keys come from
 * the local video path when there is one, else from the remote url. The memory key also carries
 * the filter id, so filtered and unfiltered thumbnails of one video are cached apart. getBitmap
 * serves the image-loading path. loadBmpInUiThread checks the memory cache, builds and stores on a
 * miss, and sets the bitmap on the given ImageView right away, finishing with processImageView.
 */
package com.mi.suliao.business.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.cache.DiskLruCache;
import com.mi.suliao.business.cache.ImageCache;
import com.mi.suliao.business.utils.SDCardUtils;
import com.mi.suliao.log.VoipLog;

public class VideoThumbnailImage extends FileImage{

    public static final float VIDEO_IMG_SCALE = 1.3f ;
    private String mUrl ;
    private String mVideoFilePath ;
    private OnDownloadedListener listener ;

    /**
     * When true, processImageView leaves the scale type alone, so scaling the caller set on the
     * ImageView is kept.
     */
    public boolean needSetParams = false;
    
    public VideoThumbnailImage(String filepath ,String videoFilePath, String url) {
        super(filepath);
        mUrl = url ;
        mVideoFilePath = videoFilePath;
    }

    @Override
    public String getMemCacheKey() {
        String key = "";
        if (!TextUtils.isEmpty(mVideoFilePath)) {
            key = DiskLruCache.getCommonUrlDiskKey(mVideoFilePath);
        } else if (!TextUtils.isEmpty(mUrl)) {
            key = DiskLruCache.getCommonUrlDiskKey(mUrl);
        }
        return key + (filter == null ? "" : filter.getId());
    }

    
    @Override
    public String getDiskCacheKey() {
        return (!TextUtils.isEmpty(mVideoFilePath)) ? (DiskLruCache.getCommonUrlDiskKey(mVideoFilePath)) : (DiskLruCache.getCommonUrlDiskKey(mUrl));
    }

    @Override
    public void processImageView(ImageView imageView, Bitmap bm) {
        // Clears any placeholder background once the real thumbnail is shown.
        imageView.setBackgroundDrawable(null);
        if(!needSetParams) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }
    
    @SuppressLint("NewApi")
    @Override
    public Bitmap getBitmap(ImageCache imageCache) {
        // Only a local path can yield a bitmap here; with only a url set this returns null.
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(mVideoFilePath)) {
            bitmap = ThumbnailUtils.createVideoThumbnail(mVideoFilePath, MediaStore.Images.Thumbnails.MINI_KIND);
            VoipLog.v("Video: local video path is: " + mVideoFilePath);
        }
        // The filter runs only on a real frame, so a failed extraction stays null.
        if (bitmap != null && filter != null) {
            bitmap = filter.filter(bitmap, GlobalData.app());
        }
        return bitmap;
    }


    public void setOnDownloadedListener(OnDownloadedListener l){
        listener = l ;
    }
    
    public static interface OnDownloadedListener{
        public void onDownloaded(Bitmap bmp);
    }

    /**
     * Returns true only when a bitmap was shown; a busy SD card or a failed extraction returns
     * false and leaves the ImageView unchanged.
     */
    public boolean loadBmpInUiThread(ImageCache cache, ImageView iv) {
        Bitmap bmp = null;
        if(!SDCardUtils.isSDCardBusy()){
            bmp = cache.getBitmapFromMemCache(getMemCacheKey());
            if (bmp == null) {
                bmp = ThumbnailUtils.createVideoThumbnail(mVideoFilePath, MediaStore.Images.Thumbnails.MINI_KIND);
                if (bmp != null && filter != null) {
                    bmp = filter.filter(bmp, GlobalData.app());
                }
                if (bmp != null) {
                    // Stored under the same filter-suffixed key it was looked up by, so the next
                    // call hits the cache.
                    cache.addBitmapToMemCache(getMemCacheKey(), bmp);
                }
            }
            if(bmp != null){
                iv.setImageBitmap(bmp);
                processImageView(iv, bmp);
            }
        }
        return bmp == null?false:true;
    }
}
