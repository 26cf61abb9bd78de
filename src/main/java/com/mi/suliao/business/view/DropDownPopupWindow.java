/*
 * Full-screen popup that dims the screen behind content sliding down from the top edge.
 * showAsDropDown and showAtLocation hide the content, clear the dim and set a flag.
 * RootPanel.dispatchDraw then starts the enter animation after the first draw, when the content's
 * measured height is known. dismiss plays the reverse animation and closes the window only in the
 * out listener's onAnimationEnd. mPlayingAnimation, set by the listeners, makes playAnimation
 * ignore any animation requested while another is running. A click handled by the root panel,
 * outside content that takes clicks, dismisses the popup.
 */
package com.mi.suliao.business.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public class DropDownPopupWindow extends PopupWindow {

    /**
     * Added to the root panel at full width and wrap height, so it sits at the top and the rest of
     * the panel shows the dim background.
     */
    protected View mContentView;
    private ColorDrawable mBgDrawable;
    private FrameLayout mRootPanel;
    private FrameLayout mCoverView;

    private boolean mShowInAnimation;

    private static final int ANIMATE_DURATION = 200;
    private static final int BACKGROUND_COLOR = 0x99000000;

    private int mBgColorAlpha;

    private boolean mPlayingAnimation;

    public DropDownPopupWindow(Context context, View content) {
        super(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        mContentView = content;

        mRootPanel = new RootPanel(context);
        FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mRootPanel.addView(content, lps);

        mBgDrawable = new ColorDrawable(BACKGROUND_COLOR);
        // setAlpha() scales the alpha of BACKGROUND_COLOR (153), so a factor of 255 returns the
        // show animation to this dimming level; showing resets the drawable to 0.
        mBgColorAlpha = 255;
        mRootPanel.setBackgroundDrawable(mBgDrawable);
        setContentView(mRootPanel);

        setFocusable(true);
        // No window animation, so only the animators below move the content.
        setAnimationStyle(0);
        setBackgroundDrawable(context.getResources().getDrawable(android.R.color.transparent));
    }

    public void setDropCover(Drawable coverBg) {
        setDropCover(coverBg, Gravity.TOP);
    }

    /**
     * The cover view is created on the first call and reused afterwards. It is added after the
     * content, so it is drawn above it, and each call replaces its background and gravity.
     */
    public void setDropCover(Drawable coverBg, int gravity) {
        if (mCoverView == null) {
            mCoverView = new FrameLayout(mRootPanel.getContext());
            FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            mRootPanel.addView(mCoverView, lps);
        }
        mCoverView.setBackgroundDrawable(coverBg);
        FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) mCoverView.getLayoutParams();
        lps.gravity = gravity;
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);
        // Content stays invisible and the dim stays at 0 until the enter animation starts, so
        // nothing appears at its final position first.
        mBgDrawable.setAlpha(0);
        mContentView.setVisibility(View.INVISIBLE);
        mShowInAnimation = true;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        mBgDrawable.setAlpha(0);
        mContentView.setVisibility(View.INVISIBLE);
        mShowInAnimation = true;
    }

    @Override
    public void dismiss() {
        // If an animation is already playing, playAnimation skips this one, so the window stays
        // shown.
        Animator animation = getOutAnimation();
        playAnimation(animation);
    }

    private void playAnimation(Animator animation) {
        if (!mPlayingAnimation) {
            animation.start();
        }
    }

    /**
     * Keeps mPlayingAnimation true from an animation's start to its end; both listeners below
     * extend it.
     */
    private class BaseAnimatorListener extends AnimatorListenerAdapter {

        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            mPlayingAnimation = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            mPlayingAnimation = false;
        }

    }

    private BaseAnimatorListener mInAnimListener = new BaseAnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            mContentView.setVisibility(View.VISIBLE);
            // Moves the content above the top edge before it becomes visible, matching the
            // animator's start value.
            mContentView.setTranslationY(-mContentView.getMeasuredHeight());
        }

    };

    private BaseAnimatorListener mOutAnimListener = new BaseAnimatorListener() {

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // Calls PopupWindow's own dismiss; calling this class's dismiss would start another
            // out animation instead of closing.
            DropDownPopupWindow.super.dismiss();
        }

    };

    /**
     * Runs both parts together over 200 ms. For example, with a measured height of 300, the
     * content moves from -300 to 0 while the dim alpha goes from 0 to 255.
     */
    private Animator getInAnimator() {
        Animator bgAnim = ObjectAnimator.ofInt(mBgDrawable, "alpha", 0, mBgColorAlpha);
        Animator contentAnim = ObjectAnimator.ofFloat(
                mContentView, "translationY", -mContentView.getMeasuredHeight(), 0);

        AnimatorSet animSet = new AnimatorSet();
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.setDuration(ANIMATE_DURATION);
        animSet.play(contentAnim).with(bgAnim);
        animSet.addListener(mInAnimListener);
        return animSet;
    }

    /**
     * Mirrors the enter animation: the content slides back up by its measured height while the dim
     * fades from 255 to 0.
     */
    private Animator getOutAnimation() {
        Animator bgAnim = ObjectAnimator.ofInt(mBgDrawable, "alpha", mBgColorAlpha, 0);
        Animator contentAnim = ObjectAnimator.ofFloat(
                mContentView, "translationY", 0, -mContentView.getMeasuredHeight());

        AnimatorSet animSet = new AnimatorSet();
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.setDuration(ANIMATE_DURATION);
        animSet.play(contentAnim).with(bgAnim);
        animSet.addListener(mOutAnimListener);
        return animSet;
    }

    private class RootPanel extends FrameLayout {

        public RootPanel(Context context) {
            super(context);
            // Being clickable makes a touch that reaches the panel call performClick.
            setClickable(true);
        }

        @Override
        public void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            // Start the enter animation once the content has been measured and drawn
            if (mShowInAnimation) {
                // The flag is cleared before animating, so later redraws of the panel do not
                // restart the enter animation.
                mShowInAnimation = false;
                Animator animation = getInAnimator();
                playAnimation(animation);
            }
        }

        @Override
        public boolean performClick() {
            dismiss();
            return true;
        }

    }

}
