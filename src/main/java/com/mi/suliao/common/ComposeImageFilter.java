/*
 * Turns a chat image into a bubble-shaped bitmap for message lists. getImageScaledSize clamps the
 * picture's size between minimum and maximum bounds. The picture is rescaled to fit. A nine-patch
 * bubble background is drawn at that size with an emboss effect. The picture is then composited so
 * that it shows only where the bubble has pixels. The static size map reads its bounds from
 * resources and the display width once, and all instances share it.
 */
package com.mi.suliao.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.utils.DisplayUtils;
import com.mi.suliao.business.view.BitmapFilter;

import java.util.HashMap;

public class ComposeImageFilter implements BitmapFilter {
    /**
     * Fixed bounds, converted from dip to pixels, used instead of the resource bounds when isWall
     * is true.
     */
    private static final int WALL_MIN_SIZE = DisplayUtils.dip2px(33.33f);
    private static final int WALL_MAX_SIZE = DisplayUtils.dip2px(133.33f);
    /**
     * Filled lazily on first use and then shared by every instance; later calls never refresh it,
     * even if the display changes.
     */
    private static final HashMap<String, Integer> sImageSizeMap = new HashMap<String, Integer>();

    private int bgResId;
    boolean isReceive = false;
    float scale = 1;
    /**
     * Received and sent bubbles use emboss light from mirrored x directions, so the bevel shading
     * differs by side.
     */
    private MaskFilter receivedMaskFilter =
            new EmbossMaskFilter(new float[] {1, -1, 1},0.9f, 6, 1.5f);//定义光线效果
    private MaskFilter sendMaskFilter =
            new EmbossMaskFilter(new float[]{-1, -1, 1}, 0.9f, 6, 1.5f);

    public ComposeImageFilter(int bgResId, boolean isReceive, float scale) {
        this.bgResId = bgResId;
        this.scale = scale;
        this.isReceive = isReceive;
    }

    /**
     * Scales each axis on its own to the exact target, so aspect ratio is kept only if the caller
     * passes proportional sizes; a negative target returns null.
     */
    private Bitmap getScaleImage(Bitmap src, float dst_w, float dst_h) {

        if (src == null || dst_w < 0 || dst_h < 0) {
            return null;
        }

        int src_w = src.getWidth();
        int src_h = src.getHeight();
        float scale_w = dst_w / src_w;
        float scale_h = dst_h / src_h;
        Matrix matrix = new Matrix();
        matrix.postScale(scale_w, scale_h);
        return Bitmap.createBitmap(src, 0, 0, src_w, src_h, matrix,
                true);
    }

    public static HashMap<String, Integer> getImageSizeMap() {
        if (sImageSizeMap.size() == 0) {
            initImageSizeMap();
        }
        return sImageSizeMap;
    }

    /**
     * Does nothing once the map has entries; the min/max image size resources are picked by
     * display width, with breakpoints at 1080 and 720 pixels.
     */
    public static void initImageSizeMap() {
        if (sImageSizeMap.size() == 0) {
            sImageSizeMap.put("image_default_width",
                    GlobalData.app().getResources().getDimensionPixelSize(R.dimen.bd_recycle_image_imageview_default_width));
            sImageSizeMap.put("image_default_height",
                    GlobalData.app().getResources().getDimensionPixelSize(R.dimen.bd_recycle_image_imageview_default_height));
            sImageSizeMap.put("image_default_gif_width",
                    GlobalData.app().getResources().getDimensionPixelSize(R.dimen.bb_recycle_image_imageview_default_width_gif));
            sImageSizeMap.put("image_default_gif_height",
                    GlobalData.app().getResources().getDimensionPixelSize(R.dimen.bb_recycle_image_imageview_default_height_gif));

            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) GlobalData.app().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);

            int width = dm.widthPixels;
            if (width >= 1080) {
                sImageSizeMap.put("image_min_size",
                        GlobalData.app().getResources().getDimensionPixelSize(2131099796));
                sImageSizeMap.put("image_max_size",
                        GlobalData.app().getResources().getDimensionPixelSize(2131099793));
            } else if (width >= 720) {
                sImageSizeMap.put("image_min_size",
                        GlobalData.app().getResources().getDimensionPixelSize(2131099798));
                sImageSizeMap.put("image_max_size",
                        GlobalData.app().getResources().getDimensionPixelSize(2131099795));
            } else {
                sImageSizeMap.put("image_min_size",
                        GlobalData.app().getResources().getDimensionPixelSize(2131099797));
                sImageSizeMap.put("image_max_size",
                        GlobalData.app().getResources().getDimensionPixelSize(2131099794));
            }
        }
    }

    /**
     * Clamps a size into [min, max] and mostly keeps the ratio, but the ratio breaks when the
     * second side also has to be clamped. Example with min 100 and max 400: 800x200 gives 400x100;
     * 50x300 first gives 100x600, which is clamped to 100x400. Non-wall bounds are the resource
     * values times scale. A zero width or height that reaches a division throws
     * ArithmeticException.
     */
    public static int[] getImageScaledSize(int width, int height, boolean isWall, float scale) {
        int[] ret = new int[2];

        int mImageMinSize = isWall ? WALL_MIN_SIZE : (int)(getImageSizeMap().get("image_min_size") * scale);
        int mImageMaxSize = isWall ? WALL_MAX_SIZE : (int)(getImageSizeMap().get("image_max_size") * scale);

        if (width >= mImageMaxSize) {
            ret[0] = mImageMaxSize;
            ret[1] = mImageMaxSize * height / width;
            if (ret[1] < mImageMinSize) {
                ret[1] = mImageMinSize;
            } else if (ret[1] > mImageMaxSize) {
                ret[1] = mImageMaxSize;
            }
        } else if (width < mImageMinSize) {
            ret[0] = mImageMinSize;
            ret[1] = ret[0] * height / width;
            if (ret[1] > mImageMaxSize) {
                ret[1] = mImageMaxSize;
            }
        } else if (height > mImageMaxSize) {
            ret[1] = mImageMaxSize;
            ret[0] = mImageMaxSize * width / height;
            if (ret[0] < mImageMinSize) {
                ret[0] = mImageMinSize;
            }
        } else if (height < mImageMinSize) {
            ret[1] = mImageMinSize;
            ret[0] = mImageMinSize * width / height;
            if (ret[0] > mImageMaxSize) {
                ret[0] = mImageMaxSize;
            }
        } else {
            ret[0] = width;
            ret[1] = height;
        }
        return ret;
    }

    /**
     * 利用 srcbitmap 与八方向拉伸图片生成 聊天气泡
     *
     */
    public Bitmap getShapedBitmap(Context context, Bitmap srcbitmap, int bgResId) {
        // Either argument missing gives null. Any exception in the steps below, including a
        // resource that is not a nine-patch, is caught and also gives null.
        if (srcbitmap == null || bgResId == 0) {
            return null;
        }

        Bitmap mRetbitmap = null;
        try {
            int[] scaledsize = getImageScaledSize(srcbitmap.getWidth(),
                    srcbitmap.getHeight(), false, this.scale);

            int mWidth = scaledsize[0];
            int mHeight = scaledsize[1];

            Bitmap mScrbitmap;
            // If the source is smaller on both sides, it is stretched to exactly the target size.
            // If it is narrower, or wider, it is scaled to the target width. If it is only
            // shorter, it is scaled to the target height. Each of these single-side cases keeps
            // the aspect ratio. Example: an 800x200 source with target 400x100 is wider, so it is
            // scaled to 400x100.
            if (srcbitmap.getWidth() < mWidth && srcbitmap.getHeight() < mHeight) {
                mScrbitmap = getScaleImage(srcbitmap, mWidth, mHeight);
            } else if (srcbitmap.getWidth() < mWidth) {
                mScrbitmap = getScaleImage(srcbitmap, mWidth, mWidth * srcbitmap.getHeight() / srcbitmap.getWidth());
            } else if (srcbitmap.getHeight() < mHeight) {
                mScrbitmap = getScaleImage(srcbitmap, mHeight * srcbitmap.getWidth() / srcbitmap.getHeight(), mHeight);
            } else if (srcbitmap.getWidth() > mWidth) {
                mScrbitmap = getScaleImage(srcbitmap, mWidth, mWidth * srcbitmap.getHeight() / srcbitmap.getWidth());
            } else {
                mScrbitmap = srcbitmap;
            }
            // bt is the output canvas; the frame and the picture are both drawn into it at the
            // target size.
            Bitmap bt = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bt);
            Paint paint = new Paint();
            Rect rect1 = new Rect(0, 0, mWidth, mHeight);
            RectF rect = new RectF(rect1);

            NinePatchDrawable drawable = (NinePatchDrawable) context.getResources().getDrawable(bgResId);
            // With no drawable, the scaled picture is returned without a bubble, and bt is left
            // unused.
            if (null == drawable) {
                mRetbitmap = mScrbitmap;
            } else {
                drawable.setBounds(rect1);
                Bitmap framebitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
                Canvas framecanvas = new Canvas(framebitmap);
                drawable.draw(framecanvas);

                paint.setAntiAlias(true);
                // Transparent clear, so pixels outside the bubble shape stay transparent for the
                // SRC_IN step.
                canvas.drawARGB(0, 0, 0, 0);
                paint.setColor(Color.BLACK);
                paint.setDither(true);//防抖动
                // The emboss filter stays on the paint for both draws, so the picture layer is
                // shaded as well.
                paint.setMaskFilter(isReceive ? receivedMaskFilter : sendMaskFilter);
                paint.setStyle(Paint.Style.STROKE);
                // 绘制边框
                canvas.drawBitmap(framebitmap, rect1, rect, paint);
                // 绘制图案
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                // SRC_IN keeps picture pixels only where the frame left alpha, which gives the
                // picture the bubble's outline. The source rect takes the top-left region no
                // larger than the target, so any overflow from the scaling above is cropped rather
                // than squeezed.
                canvas.drawBitmap(mScrbitmap, new Rect(0, 0, Math.min(mWidth, mScrbitmap.getWidth()), Math.min(mHeight, mScrbitmap.getHeight())), rect1, paint); // 画上 srcbitmap
                mRetbitmap = bt;
                // When no scaling was needed, mScrbitmap is the caller's srcbitmap, so the
                // caller's input is recycled here too.
                framebitmap.recycle();
                mScrbitmap.recycle();
            }
        } catch (Exception e) {
            mRetbitmap = null;
        }
        return mRetbitmap;
    }

    @Override
    public Bitmap filter(Bitmap bitmap, Context context) {
        // A zero or negative resource id passes the bitmap through untouched.
        if (bitmap != null && bgResId > 0) {
            return getShapedBitmap(context, bitmap, bgResId);
        } else {
            return bitmap;
        }
    }

    @Override
    public String getId() {
        // The id depends only on bgResId, so filters that differ only in isReceive or scale report
        // the same id.
        return "ReceiveComposeImageFilter_" + bgResId;
    }
}
