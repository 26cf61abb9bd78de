/*
 * A FileImage that decodes a bitmap from a local file, can fall back to a network hook, then
 * rotates and filters the result. getBitmap and getBitmapWithoutFromHttp run the same steps,
 * except that only getBitmap tries getBitmapByHttpImage. loadBmpInUiThread checks the memory cache
 * first, then loads on the calling thread without the network step, caches the result and shows
 * it. In this class, getBitmapByHttpImage returns null, and updateAttachmentAndSaveBitmap and
 * initFilePath do nothing; subclasses can override them.
 */
package com.mi.suliao.business.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.cache.ImageCache;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.utils.ImageLoader;
import com.mi.suliao.business.utils.ImageUtils;

public class ComposeFileImage extends FileImage {
    protected String mUrl;
    public Attachment mAttachment;
    public long mMessageId;

    /**
     * do extra resource processing like image bind view, etc.
     */
    public boolean needResetParams = false;

    public ComposeFileImage(String path) {
        super(path);
    }

    public ComposeFileImage(String path, String url) {
        super(path);
        mUrl = url;
    }

    public ComposeFileImage(String path, int width, int height, Bitmap.Config config, String url) {
        super(path, width, height, config);
        mUrl = url;
    }

    public ComposeFileImage(String path, int width, int height, String url) {
        super(path, width, height, null);
        mUrl = url;
    }

    public Bitmap getBitmapByHttpImage(ImageCache imageCache) {
        // Returning null here means getBitmap has no network fallback unless a subclass overrides
        // this method.
        return null;
    }

    public void updateAttachmentAndSaveBitmap(Bitmap bm) {

    }

    public void initFilePath() {
    }



    @Override
    public Bitmap getBitmap(ImageCache imageCache) {
        Bitmap bm = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;

        // With a known size, the pixel count is passed to ImageLoader as the limit, for example
        // 200×150 gives 30000. Otherwise a fixed 102400 is used. An empty path skips decoding
        // altogether.
        if (width > 0 && height > 0 && !TextUtils.isEmpty(filePath)) {

            bm = ImageLoader.getBitmap(filePath, width * height);

        } else if (!TextUtils.isEmpty(filePath)) {
            bm = ImageLoader.getBitmap(filePath, 102400);
        }

        if (bm == null) {
            bm = getBitmapByHttpImage(imageCache);
        }

        if (bm != null) {
            // This hook receives the decoded bitmap before rotation and filtering.
            updateAttachmentAndSaveBitmap(bm);
            // Rotation runs before the filter, so the filter receives the rotated bitmap.
            bm = ImageUtils.rotateBitmap(bm, this.filePath);
        }

        if (bm != null && this.filter != null) {
            bm = this.filter.filter(bm, GlobalData.app());
        }
        return bm;
    }

    Bitmap getBitmapWithoutFromHttp(ImageCache imageCache) {
        Bitmap bm = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;

        if (width > 0 && height > 0 && !TextUtils.isEmpty(filePath)) {

            bm = ImageLoader.getBitmap(filePath, width * height);

        } else if (!TextUtils.isEmpty(filePath)) {
            bm = ImageLoader.getBitmap(filePath, 102400);
        }

        if (bm != null) {
            updateAttachmentAndSaveBitmap(bm);
            bm = ImageUtils.rotateBitmap(bm, this.filePath);
        }

        if (bm != null && this.filter != null) {
            bm = this.filter.filter(bm, GlobalData.app());
        }
        return bm;
    }

    @Override
    public void processImageView(ImageView view, final Bitmap bm) {
        super.processImageView(view, bm);
        if (view == null || !needResetParams) {
            return;
        }
    }

    public boolean loadBmpInUiThread(ImageCache imageCache, ImageView imageView) {
        // A cache hit skips decoding, rotation and filtering entirely.
        Bitmap bitmap = imageCache.getBitmapFromMemCache(getMemCacheKey());

        if (bitmap == null) {

            // This call never reaches getBitmapByHttpImage. On a miss, the view is left unchanged
            // and the method returns false.
            bitmap = getBitmapWithoutFromHttp(imageCache);

            if (bitmap != null) {
                // Only non-null results are cached, so a failed load is tried again on the next
                // call.
                imageCache.addBitmapToMemCache(getMemCacheKey(), bitmap);
            }

        }

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            // Runs after the bitmap is set, so subclass handling sees the view already showing it.
            processImageView(imageView, bitmap);
            return true;
        }
        return false;
    }
}
