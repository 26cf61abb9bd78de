/*
 * Loads a message attachment as a full-screen image. The constructors size the request to the
 * screen and set the inherited HTTP and raw-bitmap flags; processImageView hands the bitmap to a
 * MultiTouchView and reports width and height to the listener given to setLoadImageListener.
 * isGetLayerDrawable picks layered drawing for attachments with a side of at least 4096, and
 * scaledBitmap fits a picture to the screen's aspect ratio, overwriting width and height with the
 * source size.
 */
package com.mi.suliao.business.view;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.widget.ImageView;

import com.mi.suliao.business.cache.ImageCache;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.utils.AttachmentUtils;
import com.mi.suliao.log.VoipLog;

import java.io.Serializable;

/**
 * 可以缩放的文件图片，设置为可以从http生成图片
 */
public class ScablableFileImage extends ComposeHttpImage {
    private static final int MIN_SCALED_WIDTH = 201; // 缩放的最小宽度
    private static final int MIN_SCALED_HEIGHT = 201; // 缩放的最小高度
    private final DisplayMetrics mMetrics;

    public ScablableFileImage(Attachment att, long msgId, DisplayMetrics metrics) {
        super(att, msgId);
        this.mMetrics = metrics;
        this.width = mMetrics.widthPixels;
        this.height = mMetrics.heightPixels;
        getFromHttp = true;
        getRawBmp = true;
    }

    public ScablableFileImage(Attachment att, long msgId, DisplayMetrics metrics,int thumbSize) {
        super(att, msgId,thumbSize);
        this.mMetrics = metrics;
        this.width = mMetrics.widthPixels;
        this.height = mMetrics.heightPixels;
        getFromHttp = true;
        getRawBmp = true;
    }


    /**
     * Keeps the original when both sides are under 201 or either side reaches the screen size; an
     * OutOfMemoryError or a same-instance result also return it.
     */
    private Bitmap scaledBitmap(Bitmap pic) {
        width = pic.getWidth();
        height = pic.getHeight();
        if ((width < MIN_SCALED_WIDTH && height < MIN_SCALED_HEIGHT)
                || (width >= mMetrics.widthPixels || height >= mMetrics.heightPixels)) {
            return pic;// 图片比最小宽度小，或者超过屏幕宽高，直接退出
        }
        Pair<Float, Float> scaledWH = getScaledWidthAndHeight(width, height);
        Bitmap scaledPic = null;
        try {
            scaledPic = Bitmap.createScaledBitmap(pic, scaledWH.first.intValue(),
                    scaledWH.second.intValue(), true);
            if (scaledPic != null && pic != scaledPic) {
                return scaledPic;
            }
        } catch (OutOfMemoryError e) {
            VoipLog.e("OOM in scale ", e);
        }
        return pic;
    }

    @Override
    public Bitmap getBitmap(ImageCache imgCache) {
        return super.getBitmap(imgCache);
    }

    @Override
    public Bitmap getHttpBitmap(ImageCache imgCache) {
        return super.getHttpBitmap(imgCache);
    }

    @Override
    public void processImageView(ImageView imageView, Bitmap bm) {
        VoipLog.v("ScablableFileImageView processImageView bm=" + bm);
        if (imageView instanceof MultiTouchView) {
            if (bm != null) {
                MultiTouchView mtimageView = (MultiTouchView) imageView;
                mtimageView.setBitmap(bm);
            }
            // Only a MultiTouchView is handled; the listener is called even when bm is null, with
            // width and height as last set, the screen size unless scaledBitmap ran.
            if (null != loadListener) {
                loadListener.successLoadImage(width, height);
            }
        }
    }

    private Pair<Float, Float> getScaledWidthAndHeight(float w, float h) {
        float screenWidth = mMetrics.widthPixels;
        float screenHeight = mMetrics.heightPixels;
        float rate = screenWidth / screenHeight;
        float pictureRate = w / h;
        // 如果图片宽高比大于屏幕宽高比，就把图片按照屏幕宽度进行缩放
        if (pictureRate >= rate) {
            float newWidth = screenWidth;
            float newHeight = newWidth / pictureRate;
            return new Pair<Float, Float>(newWidth, newHeight);
        } else {
            float newHeight = screenHeight;
            float newWidth = newHeight * pictureRate;
            return new Pair<Float, Float>(newWidth, newHeight);
        }
    }

    /**
     * Set by setLoadImageListener; while null, no size is reported.
     */
    private BaseImage.LoadImageSuccessListener loadListener;

    public void setLoadImageListener(BaseImage.LoadImageSuccessListener ls) {
        this.loadListener = ls;
    }

    @Override
    public boolean isGetLayerDrawable(ImageCache imgCache) {
        // 宽或高达到4096时使用分层绘制
        if (mAttachment != null && !TextUtils.isEmpty(this.getLocalFilePath(imgCache))) {
            // Missing dimensions are filled in first; if they are still not positive, the decision
            // falls to the superclass.
            if (mAttachment.width == 0 || mAttachment.height == 0) {
                AttachmentUtils.updateAttWidthAndHeight(mAttachment);
            }
            if (mAttachment.width > 0 && mAttachment.height > 0) {
                // E.g. 3000 x 5000 gives true, 3000 x 4000 false.
                return mAttachment.width >= 4096 || mAttachment.height >= 4096;
            }
        }
        return super.isGetLayerDrawable(imgCache);
    }

    public interface DownLoadOriPicListener extends Serializable {
        void updateFilePath(String path);
    }
}
