/*
 * Pops a content view in a window and slides it by a fixed height when it appears and before it
 * closes. The content is wrapped in a RootPanel; each show call hides the content and raises
 * mShowInAnimation, and the panel's next draw consumes that flag to start the slide-in. dismiss()
 * runs the slide-out and lets its end listener close the window, and a click on the panel leads to
 * dismiss(). setWidthAndHeight must come before showing, because mWidth and mPopUpHeight set both
 * the pull-up position and the slide distance and stay 0 until then.
 */
package com.mi.suliao.business.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public class PopUpPopWindow extends PopupWindow {
    private static final int ANIMATE_DURATION = 100;
    private static final int BACKGROUND_COLOR = 0x99000000;

    private View mContentView;

    private FrameLayout mRootPanel;
    private static boolean mHasMenuPullUp = false;
    private int mWidth;
    private boolean mPlayingAnimation = false;
    private boolean mShowInAnimation = true;
    private int mPopUpHeight = 0;

    /**
     * Leaves mContentView unset, so the show and dismiss overrides, which use it, need the
     * four-argument constructor.
     */
    public PopUpPopWindow(Context context) {
        super(context);
    }

    public PopUpPopWindow(Context context, View contentView, int width, int height) {
        super(contentView, width, height, false);
        mContentView = contentView;
        mRootPanel = new RootPanel(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        mRootPanel.addView(contentView, lp);
        mRootPanel.setBackgroundDrawable(null);
        setContentView(mRootPanel);
        setFocusable(true);
        // Animation style 0 turns off the window's own animation, leaving the translation of the
        // content as the only motion.
        setAnimationStyle(0);
        setBackgroundDrawable(context.getResources()
                .getDrawable(android.R.color.transparent));
    }

    /**
     * 设置宽与高
     */
    public void setWidthAndHeight(int width, int height) {
        mWidth = width;
        mPopUpHeight = height;
    }

    /**
     * 菜单在anchor下方
     */
    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);
        // INVISIBLE keeps the content in layout, so it is measured but not shown until the
        // in-listener makes it visible.
        mContentView.setVisibility(View.INVISIBLE);
        mShowInAnimation = true;
    }

    /**
     * 在指定View的某个位置显示
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        mContentView.setVisibility(View.INVISIBLE);
        mShowInAnimation = true;
    }

    @Override
    public void dismiss() {
        // The window closes in mOutAnimListener, or at once when the out-animation cannot start.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || mPlayingAnimation) {
            // A dismiss that arrives while either slide is running closes the window at once.
            super.dismiss();
        } else {
            playAnimation(getOutAnimation());
        }
        mHasMenuPullUp = false;
    }

    /**
     * 窗口弹入效果
     */
    private Animator getInAnimator() {
        Animator animator3 = ObjectAnimator.ofFloat(mContentView, "translationY", mPopUpHeight, 0);
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new DecelerateInterpolator());
        set.setDuration(ANIMATE_DURATION);
        set.play(animator3);
        set.addListener(mInAnimListener);
        return set;
    }

    private Animator getOutAnimation() {
        // Moves the content mPopUpHeight pixels down, e.g. 300 px in 100 ms, before the out
        // listener closes the window.
        Animator animator3 = ObjectAnimator.ofFloat(mContentView, "translationY", 0, mPopUpHeight);
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new DecelerateInterpolator());
        set.setDuration(ANIMATE_DURATION);
        set.play(animator3);
        set.addListener(mOutAnimListener);
        return set;
    }

    /**
     * Starts nothing below ICE_CREAM_SANDWICH or while a slide is running.
     */
    private void playAnimation(Animator animator) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && !mPlayingAnimation) {
            animator.start();
        }
    }

    /**
     * 显示菜单，在anchor上方居中弹出
     */
    public void showAsPullUp(View anchor, int xoff, int yoff) {
        // Centres the window horizontally on the anchor and puts its top mPopUpHeight above the
        // anchor's top, so with yoff 0 its bottom edge meets the anchor. Example: anchor at screen
        // x 100 with width 200 and mWidth 120 give x = 100 + 100 + xoff - 60 = 140 + xoff.
        int xpos = mWidth / 2;
        int ypos = mPopUpHeight;
        int[] tmpLoc = new int[2];
        int[] location = new int[2];
        anchor.getLocationOnScreen(tmpLoc);
        location[0] = tmpLoc[0] + anchor.getWidth() / 2;
        location[1] = tmpLoc[1];
        showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, location[0] + xoff - xpos, location[1] - ypos
                + yoff);
    }

    private class RootPanel extends FrameLayout {

        public RootPanel(Context context) {
            super(context);
            setClickable(true);
        }

        @Override
        public void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            // The flag is cleared before starting, so later redraws do not restart the slide-in.
            if (mShowInAnimation) {
                mShowInAnimation = false;
                playAnimation(getInAnimator());
            }
        }

        @Override
        public boolean performClick() {
            dismiss();
            return true;
        }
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

    private BaseAnimatorListener mInAnimListener = new BaseAnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            mContentView.setVisibility(View.VISIBLE);
            mContentView.setTranslationY(-mContentView.getMeasuredHeight());
        }
    };

    private BaseAnimatorListener mOutAnimListener = new BaseAnimatorListener() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // Calls PopupWindow.dismiss() directly, since the overridden dismiss() would start
            // another slide-out.
            PopUpPopWindow.super.dismiss();
        }
    };
}
