/*
 * setImageDrawable and onSizeChanged both reset the shared matrix to the smallest scale that
 * covers the square, centred in the view. Each pinch or drag edits that matrix, then keepCovering
 * raises the scale and shifts the picture back as far as needed before the matrix is applied, so
 * no gesture leaves a gap in the square.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The picture under the crop square of ClipImageLayout: pinched and dragged by the user, it always
 * covers the square, which spans the width less the horizontal padding and is centred
 * vertically. clip() returns what the square shows.
 */
public class ClipZoomImageView extends ImageView {
    /**
     * A cap on zoom as a multiple of the covering scale, not of the picture's own pixels.
     */
    private static final float MAX_SCALE = 4f;
    private final Matrix mMatrix = new Matrix();
    private int mHorizontalPadding;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public ClipZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (getDrawable() == null) {
                    return true;
                }
                float factor = detector.getScaleFactor();
                float scale = getScale();
                float max = getMinScale() * MAX_SCALE;
                // Clamps the step to land exactly on the cap: at scale 1.5 with a cap of 2.0, a
                // factor of 1.5 is cut to about 1.33.
                if (scale * factor > max) {
                    factor = max / scale;
                }
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepCovering();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // The scroll distances are positive when the finger moves left or up, so the
                // picture moves by their negatives to follow it.
                mMatrix.postTranslate(-dx, -dy);
                keepCovering();
                return true;
            }
        });
    }

    public void setHorizontalPadding(int padding) {
        mHorizontalPadding = padding;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitSquare();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitSquare();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * The crop square in view coordinates.
     */
    private RectF getSquare() {
        float side = getWidth() - 2 * mHorizontalPadding;
        float top = (getHeight() - side) / 2;
        return new RectF(mHorizontalPadding, top, mHorizontalPadding + side, top + side);
    }

    private float getScale() {
        float[] v = new float[9];
        mMatrix.getValues(v);
        return v[Matrix.MSCALE_X];
    }

    private float getMinScale() {
        Drawable d = getDrawable();
        RectF square = getSquare();
        // The larger ratio makes both sides at least the square's size: a 2000x1000 picture over a
        // 1000-pixel square gives max(0.5, 1.0) = 1.0, so the short side exactly fills it.
        return Math.max(square.width() / d.getIntrinsicWidth(), square.height() / d.getIntrinsicHeight());
    }

    private void fitSquare() {
        Drawable d = getDrawable();
        // Without a picture size or a laid-out width no covering scale can be computed;
        // onSizeChanged calls this again once the view has a size.
        if (d == null || d.getIntrinsicWidth() <= 0 || getWidth() <= 0) {
            return;
        }
        float scale = getMinScale();
        mMatrix.reset();
        mMatrix.postScale(scale, scale);
        mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2,
                (getHeight() - d.getIntrinsicHeight() * scale) / 2);
        setImageMatrix(mMatrix);
    }

    private void keepCovering() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        float min = getMinScale();
        if (getScale() < min) {
            float f = min / getScale();
            mMatrix.postScale(f, f, getWidth() / 2f, getHeight() / 2f);
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(rect);
        RectF square = getSquare();
        float dx = 0;
        float dy = 0;
        // Each axis moves only as far as needed to close a gap. Since the scale is now at least
        // the covering scale, the picture is at least as wide and tall as the square, so a gap
        // cannot open on both sides of one axis.
        if (rect.left > square.left) {
            dx = square.left - rect.left;
        } else if (rect.right < square.right) {
            dx = square.right - rect.right;
        }
        if (rect.top > square.top) {
            dy = square.top - rect.top;
        } else if (rect.bottom < square.bottom) {
            dy = square.bottom - rect.bottom;
        }
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    /**
     * The part of the picture inside the crop square, at screen resolution; null without a
     * picture or a laid-out view.
     */
    public Bitmap clip() {
        if (getDrawable() == null || getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        // The view is drawn whole, matrix included, and the square is cut from that, its edges
        // truncated to whole pixels.
        Bitmap whole = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(whole));
        RectF square = getSquare();
        Bitmap clipped = Bitmap.createBitmap(whole, (int) square.left, (int) square.top,
                (int) square.width(), (int) square.height());
        // createBitmap may return the source itself when the cut spans all of it, so the full
        // render is recycled only when it is a separate bitmap.
        if (clipped != whole) {
            whole.recycle();
        }
        return clipped;
    }
}
