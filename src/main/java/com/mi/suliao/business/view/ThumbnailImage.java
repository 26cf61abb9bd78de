/*
 * Builds a downscaled thumbnail of a local image file for the BaseImage loading framework, rotated
 * to match its EXIF orientation. One constructor bounds the result by width and height, the other
 * by a total pixel count, and the chosen mode drives both the cache keys and the decode path.
 * getBitmap tries the disk cache first. On a miss it decodes and stores the unrotated thumbnail,
 * and rotation is applied after either path.
 */
package com.mi.suliao.business.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.ImageView;

import com.mi.suliao.business.cache.ImageCache;
import com.mi.suliao.business.utils.BitmapReader;
import com.mi.suliao.business.utils.ImageExifUtils;

public class ThumbnailImage extends BaseImage {

    private static final int MODE_WITDH_HEIGHT = 0;
    private static final int MODE_PX = 1;

    private String origPath;
    private int width;
    private int height;
    private int mode;
    /**
     * Pixel-count budget for MODE_PX: the result's width times height should not exceed it.
     */
    private int px;

    public Bitmap loadingImage = null;
    private CompletedListener listener;

    public interface CompletedListener{
        void onComplete(ImageView iv,Bitmap bitmap);
    }

    public void setCompletedListener(CompletedListener completedListener) {
        listener = completedListener;
    }

    public ThumbnailImage(String path,int px){
        origPath = path;
        this.px = px;
        mode = MODE_PX;
    }

    public ThumbnailImage(String path,int w,int h){
        origPath = path;
        this.width = w;
        this.height = h;
        mode = MODE_WITDH_HEIGHT;
    }



    @Override
    public String getMemCacheKey() {
        // The keys carry the mode's size parameters, so different thumbnail sizes of one file get
        // separate cache entries.
        return mode == MODE_WITDH_HEIGHT ? "thumbnail"+ origPath + "-" + width + "X" + height : "thumbnail"+ origPath + "-" + px;
    }

    @Override
    public String getDiskCacheKey() {
        return HttpImage.diskKey(getMemCacheKey());
    }

    @Override
    public Bitmap getBitmap(ImageCache cache) {
        Bitmap bmp = cache.getBitmapFromDiskCache(getDiskCacheKey(), width, height, null);

        //如果磁盘缓存中不存在该缩略图，重新生成，并存入到磁盘缓存中
        if(bmp == null){
            if(mode == MODE_WITDH_HEIGHT){
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(origPath, options);

                //缩小后的图像大小
                options.inJustDecodeBounds = false;
                options.inSampleSize = BitmapReader.calculateInSampleSize(options, width, height);
                bmp = BitmapReader.decodeBmpFromFile(origPath, options);

            }else{
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(origPath, options);

                int scaledWidth = options.outWidth;
                int scaledHeight = options.outHeight;
                int times = 0;
                // The loop halves both sides until the area fits px, then steps back one halving
                // so the decoder samples no smaller than the budget, and the Matrix scale does the
                // rest. Example: 4000x3000 with px 1,000,000 halves twice to 1000x750, steps back
                // to times 1, and decodes at inSampleSize 2 to about 2000x1500. The scale is then
                // sqrt(1,000,000/3,000,000) ≈ 0.577, giving about 1155x866.
                while(scaledWidth * scaledHeight > px){
                        scaledWidth = scaledWidth / 2;
                        scaledHeight = scaledHeight / 2;
                        times++;
                        //找到最小的那一层
                }
                if(times > 0){
                    times--;
                    scaledWidth = scaledWidth * 2;
                    scaledHeight = scaledHeight * 2;
                }


                try {
                    final BitmapFactory.Options options1 = new BitmapFactory.Options();
                    options1.inSampleSize = (int) Math.pow(2, times);
                    bmp = BitmapReader.decodeBmpFromFile(origPath, options1);

                    //对该调整大小的还需要在调整一下
                    if(bmp!=null && bmp.getWidth()*bmp.getHeight()>px){
                        double s = Math.pow(px/(bmp.getWidth()*bmp.getHeight()*1.0), 0.5);
                        Matrix matrix = new Matrix();
                        matrix.postScale((float)s, (float)s);
                        bmp = Bitmap.createBitmap(bmp, 0, 0,bmp.getWidth(), bmp.getHeight(), matrix, true);
                    }

                }catch (OutOfMemoryError error){
                    // Only the pixel-count path catches OutOfMemoryError; it returns null before
                    // anything is written to the cache.
                    return null;
                }

            }

            //保存到本地磁盘缓存中
            cache.addBitmapToDiskCache(getDiskCacheKey(),bmp);
        }

        //查看是否需要旋转
        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(origPath);
            if (exif != null) {
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                rotation = (int)ImageExifUtils.exifOrientationToDegrees(orientation);
            }
        }catch (Exception e){
        }

        // Rotation runs after caching, so the cached copy stays unrotated and is turned again on
        // every load. An unreadable EXIF block leaves rotation at 0.
        if(bmp!=null && rotation != 0){
            Matrix resultMatrix = new Matrix();
            resultMatrix.postRotate(rotation);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),resultMatrix, true);
        }
        return bmp;
    }

    @Override
    public int getAsyncLoadLevel() {
        return 0;
    }

    @Override
    public Bitmap getHttpBitmap(ImageCache cache) {
        // Thumbnails come from the local file, so there is no HTTP source to fall back on.
        return null;
    }

    @Override
    public Bitmap getLoadingBitmap() {
        return loadingImage;
    }

    @Override
    public void processImageView(ImageView iv, Bitmap bm) {
        // Without a listener, the finished bitmap is not applied to the ImageView here.
        if(listener != null){
            listener.onComplete(iv,bm);
        }
    }
}
