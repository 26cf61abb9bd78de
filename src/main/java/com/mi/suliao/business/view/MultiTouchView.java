/*
 * Shows a picture through three matrices. The base matrix fits the drawable into the view, the
 * user matrix holds pinch zoom and drag, and the draw matrix is the base followed by the user
 * matrix. Every gesture changes the user matrix and then calls applyMatrix, which rebuilds the
 * draw matrix and shifts the picture back within bounds. A new drawable resets the zoom and
 * refits, and a size change refits while keeping the zoom.
 */
package com.mi.suliao.business.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.xiaomi.channel.common.giflib.GifImageView;

/**
 * Full-screen picture view: the picture is fitted to the view, pinched to zoom (1x to 4x),
 * dragged while zoomed and double-tapped between 1x and 2x. Animated drawables (GIFs) are started
 * (GifImageView) and stopped on request.
 */
public class MultiTouchView extends GifImageView {
    private static final float MAX_SCALE = 4f;

    public interface OnSetImageDrawableListener {
        void onImageDrawableSet(Drawable drawable);
    }

    /**
     * The drawable's intrinsic rect mapped into the view with CENTER fit. It stays the identity
     * until both the drawable and the view have a size.
     */
    private final Matrix mBaseMatrix = new Matrix();
    /**
     * Zoom and pan applied after the fit. Its X scale is what getScale reports, so 1 means fitted.
     * applyMatrix writes its bounding shift back into it, so the stored pan never drifts out of
     * range.
     */
    private final Matrix mUserMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private OnSetImageDrawableListener mSetImageListener;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public MultiTouchView(Context context) {
        this(context, null);
    }

    public MultiTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The clamp keeps the result between 1 and 4. For example, at scale 3 with a pinch
                // factor of 2 the target is 4, not 6.
                float target = Math.max(1f, Math.min(MAX_SCALE, getScale() * detector.getScaleFactor()));
                // postScale multiplies, so the clamped absolute target is turned into a relative
                // factor. In the example above this is 4/3.
                float factor = target / getScale();
                mUserMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Dragging pans only while zoomed. At the fitted scale the scroll is consumed and
                // has no effect.
                if (isZoomed()) {
                    mUserMatrix.postTranslate(-dx, -dy);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap animates over 200 ms back to 1x when zoomed, and to 2x otherwise.
                zoomTo(isZoomed() ? 1f : 2f, 200f);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The click fires only once the detector rules out a double tap, so the first tap
                // of a double tap does not click.
                return performClick();
            }
        });
    }

    public void setOnSetImageDrawableListener(OnSetImageDrawableListener listener) {
        mSetImageListener = listener;
    }

    public void setBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The reset comes before the fit, so each new picture starts fitted and centred.
        mUserMatrix.reset();
        fitToView();
        if (mSetImageListener != null) {
            mSetImageListener.onImageDrawableSet(drawable);
        }
    }

    public void stopDrawableAnimation() {
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).stop();
        }
    }

    public float getScale() {
        float[] values = new float[9];
        mUserMatrix.getValues(values);
        // Only uniform scales and translations are posted, so the X scale equals the Y scale.
        return values[Matrix.MSCALE_X];
    }

    public boolean isZoomed() {
        // The small margin over 1 absorbs float rounding, so a picture animated back to 1x counts
        // as not zoomed.
        return getScale() > 1.01f;
    }

    /**
     * Zooms about the view's centre to scale (1 = fitted), over durationMs (0 = at once).
     */
    public void zoomTo(final float scale, float durationMs) {
        final float target = Math.max(1f, Math.min(MAX_SCALE, scale));
        if (durationMs <= 0) {
            setScaleAboutCenter(target);
            return;
        }
        // The animation runs from the current absolute scale. Each frame's value becomes a
        // relative factor in setScaleAboutCenter.
        ValueAnimator anim = ValueAnimator.ofFloat(getScale(), target);
        anim.setDuration((long) durationMs);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setScaleAboutCenter((Float) animation.getAnimatedValue());
            }
        });
        anim.start();
    }

    private void setScaleAboutCenter(float scale) {
        float factor = scale / getScale();
        mUserMatrix.postScale(factor, factor, getWidth() / 2f, getHeight() / 2f);
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The base fit depends on the view size, so it is redone here. The user zoom is left as it
        // is.
        fitToView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event. Returning true keeps the rest of the gesture coming to
        // this view.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    private void fitToView() {
        Drawable d = getDrawable();
        mBaseMatrix.reset();
        // A missing drawable, one with no intrinsic size, or a view not yet laid out leaves the
        // base at identity.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
            mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /**
     * Keeps a zoomed picture covering the view where it is larger than it, centred where smaller.
     */
    private void applyMatrix() {
        Drawable d = getDrawable();
        mDrawMatrix.set(mBaseMatrix);
        // postConcat applies the user matrix after the fit, so zoom and pan act in view pixels.
        mDrawMatrix.postConcat(mUserMatrix);
        if (d != null) {
            RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            mDrawMatrix.mapRect(rect);
            float dx = 0;
            float dy = 0;
            // A picture narrower than the view is centred. For example, with the view 1080 wide, a
            // rect 540 wide at left 100 gives dx = 270 - 100 = 170.
            if (rect.width() <= getWidth()) {
                dx = (getWidth() - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < getWidth()) {
                dx = getWidth() - rect.right;
            }
            if (rect.height() <= getHeight()) {
                dy = (getHeight() - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < getHeight()) {
                dy = getHeight() - rect.bottom;
            }
            // The same shift goes into both matrices, so the next gesture starts from the
            // corrected pan.
            mUserMatrix.postTranslate(dx, dy);
            mDrawMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(mDrawMatrix);
    }
}
