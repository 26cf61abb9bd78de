/*
 * Records the size and timing of one image load and logs the resulting rate. A caller sets the
 * start time first. It then passes the decoded bitmap, how the image was obtained and the end time
 * to setPhotoMonitorInfo, which fills size, type and end time together. processPhotoDownedMonitor
 * divides the byte size by the elapsed time and logs the result.
 */
package com.mi.suliao.business.utils;

import android.graphics.Bitmap;
import android.os.Build;

import com.mi.suliao.business.view.BaseImage;
import com.mi.suliao.log.VoipLog;

public class ImageDownLoadStatistics {

    private String TAG = "ImageDownLoadStatistics";

    /**
     * How the image was obtained; null until it is set by the constructor, setDownedType or
     * setPhotoMonitorInfo.
     */
    private DownloadType downloadType;

    private long startTime;//用户网络连接时间

    private long downedTime;//下载用户的结束时间

    /**
     * Byte size from getBitmapSize; stays 0 until setPhotoMonitorInfo receives a non-null bitmap.
     */
    private long photoSize = 0;

    public ImageDownLoadStatistics() {
    }

    public ImageDownLoadStatistics(DownloadType downedType) {
        this.downloadType = downedType;
    }

    public void setDownedType(DownloadType downedType){
        this.downloadType = downedType;
    }

    public DownloadType getDownloadType(){
        return downloadType;
    }

    public void setStartTime(long time) {
        this.startTime = time;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setDownedTime(long time) {
        this.downedTime = time;
    }

    public long getDownedTime() {
        return downedTime;
    }

    private void setPhotoSize(Bitmap bitmap){
        photoSize = getBitmapSize(bitmap);
    }

    public long getPhotoSize(){
        return photoSize;
    }

    /**
     * A null bitmap leaves all three fields unchanged, so values from an earlier call survive.
     */
    public void setPhotoMonitorInfo(Bitmap bitmap,DownloadType downedType,long downedTime) {
        if (bitmap != null) {
            setPhotoSize(bitmap);
            setDownedType(downedType);
            setDownedTime(downedTime);
        }
    }

    public void processPhotoDownedMonitor(BaseImage baseImage) {
        /**
         * 记录下载图片速度
         */
        float subTime = getDownedTime() - getStartTime();
        // The subtraction is done in long and then widened to float, so the rate is fractional:
        // 40000 bytes over 300 time units gives about 133.3. Only positive rates are logged, which
        // drops the case where the size is still 0.
        float photoSpeed = getPhotoSize() / subTime;
        if(photoSpeed > 0){
            VoipLog.d(TAG,photoSpeed + "");
        }
    }

    /**
     * Uses the most exact count the running API level offers. From KitKat on it is the allocation
     * size, which can exceed the pixel bytes of a reused bitmap. From HONEYCOMB_MR1 it is
     * getByteCount; otherwise it is row bytes times height, for example 400 bytes per row by 300
     * rows gives 120000.
     */
    private int getBitmapSize(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return bitmap.getAllocationByteCount();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        }
        // Pre HC-MR1
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    @Override
    public String toString() {
        // photoSize is not part of this text.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("download_type:").append(downloadType).append("\n");
        stringBuffer.append("start_time:").append(startTime).append("\n");
        stringBuffer.append("downedTime:").append(downedTime).append("\n");
        return stringBuffer.toString();
    }

    public enum DownloadType {
        url,
        localpath,
        cache;

        private String downType;

        public void DownloadType(String type) {
            this.downType = type;
        }

        public String getDownType() {
            return this.downType;
        }

    }
}
