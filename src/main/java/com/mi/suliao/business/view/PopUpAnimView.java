/*
 * Shows a panel that slides up from below its own position while its dimmed background fades in,
 * and reverses both on dismiss. show() and dismiss() each build a fresh AnimatorSet and pass it to
 * playAnimation, which starts it only when no set is running; the listeners on each set raise and
 * clear the shared mPlayingAnimation flag. The slide distance is the measured height read when the
 * set is built, so the view must be measured before show() or dismiss(), or it slides zero pixels.
 */
package com.mi.suliao.business.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

public class PopUpAnimView extends LinearLayout {
    
    private static final int ANIMATE_DURATION = 200;
    private static final int BACKGROUND_COLOR = 0x50000000;
    
    private ColorDrawable mBgDrawable;
    /**
     * Alpha factor the background reaches at the end of the fade-in and starts from in the
     * fade-out.
     */
    private int mBgColorAlpha;
    
    public PopUpAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopUpAnimView(Context context) {
        super(context);
        init(context);
    }
    
    public boolean isPlayingAnimation() {
        return mPlayingAnimation;
    }

    private void init(Context context) {
        mBgDrawable = new ColorDrawable(BACKGROUND_COLOR);
        // setAlpha() scales the alpha of BACKGROUND_COLOR (0x50, which is 80 of 255), so a factor
        // of 255 returns the fade-in to this dimming level and not to full opacity.
        mBgColorAlpha = 255;
        
        // The animators change the alpha of this same drawable, so the fade shows up as this
        // view's background.
        setBackgroundDrawable(mBgDrawable);
        setFocusable(true);
        // A clickable view consumes the touches it receives, so taps on the dimmed area do not
        // reach views behind it.
        setClickable(true);
    }
    
    public void dismiss() {
        playAnimation(getOutAnimation());
    }
    
    /**
     * A request made while a set is running is dropped, not queued, so dismiss() during the
     * slide-in leaves the view shown.
     */
    private void playAnimation(Animator animator) {
        if (!mPlayingAnimation) {
            animator.start();
        }
    }

    /**
     * 底部窗口弹入效果
     */
    private Animator getInAnimator() {
        Animator animatorBg = ObjectAnimator.ofInt(mBgDrawable, "alpha", 0, mBgColorAlpha);

        // Starts one full measured height below the laid-out position, e.g. 400 px down for a 400
        // px tall view, and eases to 0.
        Animator animator3 = ObjectAnimator.ofFloat(this, "translationY", getMeasuredHeight(),
                0);

        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new DecelerateInterpolator());
        set.setDuration(ANIMATE_DURATION);
        // Both animators run together under the set's duration and decelerate interpolator.
        set.play(animator3).with(animatorBg);

        set.addListener(mUpAnimListener);
        return set;
    }

    private Animator getOutAnimation() {
        Animator animatorBg = ObjectAnimator.ofInt(mBgDrawable, "alpha", mBgColorAlpha, 0);
        Animator animator3 = ObjectAnimator.ofFloat(this, "translationY", 0, getMeasuredHeight());

        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new DecelerateInterpolator());
        set.setDuration(ANIMATE_DURATION);
        set.play(animator3).with(animatorBg);

        set.addListener(mDownAnimListener);
        return set;
    }

    public void show() {
        playAnimation(getInAnimator());
    }
    
    private boolean mShowInAnimation = true;
    private boolean mPlayingAnimation;

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    private class BaseAnimatorListener extends AnimatorListenerAdapter {

        @Override
        public void onAnimationStart(Animator animation) {
            mPlayingAnimation = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            mPlayingAnimation = false;
        }
    }
    
    /**
     * The offset is applied before the view turns visible, so it never appears at its final spot
     * before the first frame.
     */
    private BaseAnimatorListener mUpAnimListener = new BaseAnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            setTranslationY(getMeasuredHeight());
            setVisibility(View.VISIBLE);
        }
    };

    private BaseAnimatorListener mDownAnimListener = new BaseAnimatorListener() {

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // GONE after the slide-out, so the hidden panel takes no layout space and gets no
            // touches.
            setVisibility(View.GONE);
            mShowInAnimation = true;
        }
    };
}
