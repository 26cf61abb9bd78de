/*
 * An image button that draws a ring around its content: the ring grows on touch-down, shrinks on
 * release, and the view can also run an endlessly repeating vertical bounce. Touches are reported
 * to the AnimatorObservable singleton. dispatchTouchEvent pauses or resumes its animators and
 * drives the ring. onTouchEvent reports down, drag and up, together with whether the view was near
 * rest. The ring animator is created in init, dropped on detach and rebuilt on reattach. The
 * bounce set is built once, on first request, and reused until releaseBounceAnimatorSet clears it.
 */
package com.mi.suliao.business.view;

import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.mi.suliao.R;

public class CircleImageView extends ImageView {

    private static final String ANIMATOR_PROGRESS = "animationProgress";

    /**
     * 触摸圆圈
     */
    private Paint mCirclePaint;
    /**
     * Extra ring radius in pixels: 0 at rest and mWaveRingRadius when fully shown. It is written
     * by the ring animator and by setAnimationProgress.
     */
    private float animationProgress;
    private int centerX;
    private int centerY;
    private int outerRadius;
    private int mWaveRingRadius;
    private int mDefaultColor = 0xFF000000;
    private ObjectAnimator mCircleAnimator;
    private static final int CIRCLE_ANI_TIME = 300;

    /**
     * 焦点圆圈
     */
    private Paint mFocusPaint;
    private static final int PAINT_WIDTH = 2;

    /**
     * Y position of the last ACTION_DOWN, used as the origin when measuring drag distance.
     */
    private int mLastMotionY;
    private int mTouchSlop;

    private static final float BOUNCE_DISTANCE = 200.0f;
    private static final int BOUNCE_ANI_TIME = 1800;
    private boolean mIsPlayArrow = false;

    private AnimatorSet mBounceAniSet;

    public CircleImageView(Context context) {
        super(context);
        init(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onDetachedFromWindow sets the animator to null, so a view attached again needs a new one
        // before the show and hide methods use it.
        if (mCircleAnimator == null) {
            createCircleAnimator();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling before dropping the reference stops a running ring animation from continuing
        // to update a detached view.
        mCircleAnimator.cancel();
        mCircleAnimator = null;

        releaseBounceAnimatorSet();
    }

    void init(Context context, AttributeSet attrs) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setFocusable(true);
        setScaleType(ScaleType.CENTER_INSIDE);
        setClickable(true);
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setStyle(Paint.Style.FILL);

        mFocusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFocusPaint.setStyle(Paint.Style.STROKE);
        mFocusPaint.setStrokeWidth(PAINT_WIDTH);

        int color = mDefaultColor;
        mWaveRingRadius = getResources().getDimensionPixelOffset(R.dimen.menu_circle_animator_radius);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
            color = a.getColor(R.styleable.CircleImageView_menu_animate_color, mDefaultColor);
            a.recycle();
        }
        setColor(color);

        // init runs from every constructor, so the animator exists before the first attach, and
        // onAttachedToWindow only rebuilds it after a detach.
        createCircleAnimator();
    }

    private void createCircleAnimator() {
        // The 0 to 0 range is replaced through setFloatValues in showTouchCircle and
        // hideTouchCircle before each start.
        mCircleAnimator = ObjectAnimator.ofFloat(this, ANIMATOR_PROGRESS, new float[] { 0.0f, 0.0f});
        mCircleAnimator.setDuration(CIRCLE_ANI_TIME);
        mCircleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ObjectAnimator also calls setAnimationProgress through the property name, so
                // both paths write the same field and request a redraw.
                animationProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }

        });
    }

    /**
     * Only the index from the first call counts, because the set is cached until it is released.
     * For index 0, 1 and 2, the upward peak is 200/6≈33, 200/4=50 and 200/2=100 pixels, and the
     * start delay is 500, 300 and 100 ms. Larger indexes therefore bounce higher and start sooner.
     */
    public AnimatorSet getBounceAnimatorSet(int index) {
        if (mBounceAniSet == null) {
            mBounceAniSet = new AnimatorSet();

            Keyframe kf0 = Keyframe.ofFloat(0.f, 0);
            kf0.setInterpolator(new AccelerateInterpolator());

            // Over one 1800 ms cycle, the view rises to its peak at 10%, overshoots downward at
            // 25%, rebounds at 30%, settles at 50% and then rests at 0 for the second half.
            Keyframe kf1 = Keyframe.ofFloat(.1f, -BOUNCE_DISTANCE / (6 - index * 2));
            Keyframe kf2 = Keyframe.ofFloat(.25f, 5 + index * 2);
            Keyframe kf3 = Keyframe.ofFloat(.3f, -1 - index * 2);
            Keyframe kf4 = Keyframe.ofFloat(.4f, index);
            Keyframe kf5 = Keyframe.ofFloat(.5f, 0);
            Keyframe kf6 = Keyframe.ofFloat(1f, 0);

            PropertyValuesHolder pvhHolder = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_Y, kf0, kf1, kf2, kf3, kf4, kf5, kf6);

            ObjectAnimator translateY = ObjectAnimator.ofPropertyValuesHolder(this, pvhHolder);
            translateY.setDuration(BOUNCE_ANI_TIME);
            // Repeats forever. The only stop in this class is end() in releaseBounceAnimatorSet,
            // which detach also calls.
            translateY.setRepeatCount(ObjectAnimator.INFINITE);
            translateY.setStartDelay(500 - 200 * index);

            mBounceAniSet.play(translateY);

        }
        return mBounceAniSet;
    }

    public void releaseBounceAnimatorSet() {
        if (mBounceAniSet != null) {
            // end() moves the animation to its last keyframe, where translationY is 0, before the
            // reference is dropped.
            mBounceAniSet.end();
        }
        mBounceAniSet = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is outerRadius - mWaveRingRadius + progress - 1. For a 100 px view with a 10
        // px wave radius, that is 39 at rest and 49 when fully shown. The ring is drawn before
        // super.onDraw, so the image paints over it.
        canvas.drawCircle(centerX, centerY, outerRadius - mWaveRingRadius + animationProgress - 1, mFocusPaint);
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2;
        centerY = h / 2;
        // Uses the smaller side so the circle fits inside a non-square view.
        outerRadius = Math.min(w, h) / 2;
    }

    public float getAnimationProgress() {
        return animationProgress;
    }

    public void setAnimationProgress(float animationProgress) {
        this.animationProgress = animationProgress;
        invalidate();
    }

    public void setColor(int color) {
        mDefaultColor = color;
        mCirclePaint.setColor(mDefaultColor);
        mFocusPaint.setColor(mDefaultColor);
        invalidate();
    }

    public void hideTouchCircle() {
        // Starts from the current progress, so releasing during the grow animation shrinks the
        // ring from where it is instead of jumping.
        mCircleAnimator.setFloatValues(animationProgress, 0.0f);
        mCircleAnimator.start();
    }

    public void showTouchCircle(){
        mCircleAnimator.setFloatValues(animationProgress, mWaveRingRadius);
        mCircleAnimator.start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            showTouchCircle();
            // Handled in dispatchTouchEvent, so the ring and the pause/resume signals happen
            // whether or not onTouchEvent consumes the event.
            AnimatorObservable.createInstacne().onAnimatorPause();
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            hideTouchCircle();
            AnimatorObservable.createInstacne().onAnimatorResume();
            break;
        default:
            break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Masking strips the pointer-index bits, so multi-touch variants of an action match the
        // plain action codes.
        action = action & MotionEvent.ACTION_MASK;

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mLastMotionY = (int) event.getY();

            // check if is PlayArrow
            if (Math.abs(getTranslationY()) < 5.0f) {
                mIsPlayArrow = true;
            }

            AnimatorObservable.createInstacne().onViewTouchDown(this, mIsPlayArrow);
            break;
        case MotionEvent.ACTION_MOVE: {
            int y = (int) event.getY();
            int yDiff = Math.abs(y - mLastMotionY);

            // The threshold is twice the system touch slop. For example, a 24 px slop means the
            // finger must move more than 48 px vertically before a move is reported, and it
            // reports again on every later event past that distance.
            if (yDiff > mTouchSlop * 2) {
                AnimatorObservable.createInstacne().onViewMove(this);
            }
            break;
        }
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP: 
            AnimatorObservable.createInstacne().onViewTouchUp(this);
            mIsPlayArrow = false;
            break;
        default:
            break;
        }

        // always let the super class handle the event so click actions still work
        return super.onTouchEvent(event);
    }

}
