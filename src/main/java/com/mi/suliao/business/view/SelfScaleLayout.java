/*
 * Provides a floating layout that takes every touch for itself unless dispatch is enabled, and can
 * be dragged or shrunk. On ACTION_DOWN it records the time and the finger position. A move that
 * arrives more than 500 ms after the down switches to drag mode, and each later move re-lays the
 * view with its top-left corner at the finger's screen position, measured below the status bar. An
 * ACTION_UP that is still in click mode runs a scale-down animation. When that animation ends, the
 * 30% size is written into the layout params and the scale is reset to 1.
 */
package com.mi.suliao.business.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.log.VoipLog;

import java.lang.reflect.Field;

public class SelfScaleLayout extends RelativeLayout{

    // 默认缩放时长
    private final static int DEFAULT_DURING = 200;
    
	/**
	 * Stays the mode from ACTION_DOWN until a late move replaces it; an ACTION_UP in this mode
	 * triggers the scale animation.
	 */
	private final static int TOUCH_MODEL_CLICKED = 1;//点击模式 0x00000001
	
	/**
	 * Set by a move more than 500 ms after the down; in this mode moves drag the view and the
	 * ACTION_UP does nothing. Modes are compared with == only.
	 */
	private final static int TOUCH_MODEL_TOUCH = 1 << 1;//触摸模式 0x00000002
	
    /**
     * Milliseconds passed to AnimatorSet.setDuration. A new set is built on each
     * startScaleAnimation, so a change applies from the next call.
     */
    private int mScaleDuringTime = DEFAULT_DURING;
    
    private AnimationSet mAnimation = null;
    
    private Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
    
    /**
     * While false, onInterceptTouchEvent takes every event, so child views never receive touches.
     */
    private boolean mCanTouchDispatch = false;
    
    /**
     * Finger X relative to this view's left edge, from event.getX(); yInView is the matching Y.
     */
    private float xInView;
    
    /**
     * 手指移动时，相对于屏幕左上角的x坐标
     */
    private float xInScreen;
    
    /**
     * 手指移动时，相对于屏幕左上角的y坐标
     */
    private float yInScreen;
    
    /**
     * 手指按下时，相对于屏幕左上角的x坐标
     */
    private float xDownInScreen;
    
    /**
     * 手指按下时，相对于屏幕左上角的y坐标
     */
    private float yDownInScreen;
    
    private float yInView;
    
    /**
     * Status bar height in pixels, shared by all instances; 0 means not yet resolved, so
     * getStatusBarHeight tries the lookup again.
     */
    private static int statusBarHeight;
    
    private AnimationSet mAnimationSet;
    
    /**
     * Time of the last ACTION_DOWN in wall-clock milliseconds, used for the 500 ms hold threshold.
     */
    private long mTouckStartTimestamp = 0;
    
    private int mTouchMode = TOUCH_MODEL_CLICKED;
    
    public interface OnScaleAnimationListener {
        public void onAnimationEnd();
        public void onAnimationStart();
    }
    
    private OnScaleAnimationListener mOnScaleAnimationListener;
    
    public SelfScaleLayout(Context context) {
        super(context);
    }

    public SelfScaleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SelfScaleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * Returns this so setters can be chained.
     */
    public SelfScaleLayout setScaleDuringTime(int during) {
        mScaleDuringTime = during;
        return this;
    }
    
    public SelfScaleLayout setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
        return this;
    }
    
    /**
     * Acts only when mAnimationSet is non-null; otherwise the call just returns this.
     * setFillBefore works the same way.
     */
    public SelfScaleLayout setFillAfter(boolean flag) {
        if (mAnimationSet != null) {
            mAnimationSet.setFillAfter(flag);
        }
        return this;
    }
    
    public SelfScaleLayout setFillBefore(boolean flag) {
        if (mAnimationSet != null) {
            mAnimationSet.setFillBefore(flag);
        }
        return this;
    }
    
    /**
     * Passing true hands the interception decision to RelativeLayout, so children can receive
     * events.
     */
    public SelfScaleLayout setTouchDispatch(boolean canDispatch) {
        mCanTouchDispatch = canDispatch;
        return this;
    }
    
    public void setOnScaleAnimationListener(OnScaleAnimationListener scaleAnimationListener) {
        this.mOnScaleAnimationListener = scaleAnimationListener;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends every event, including ACTION_DOWN, to this view's own
        // onTouchEvent.
        if (!mCanTouchDispatch) {//默认false
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
    
    /**
     * Always returns true so that the rest of the gesture keeps arriving here after ACTION_DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                VoipLog.v("FloatVideoView ACTION_DOWN");
                mTouckStartTimestamp = System.currentTimeMillis();
                mTouchMode = TOUCH_MODEL_CLICKED;
                xInView = event.getX();
                yInView = event.getY();
                xDownInScreen = event.getRawX();
                // Raw coordinates are relative to the whole screen. The status bar height is
                // subtracted so that Y is measured from below the bar.
                yDownInScreen = event.getRawY() - getStatusBarHeight();
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();
                
                break;
                
            case MotionEvent.ACTION_MOVE:
                VoipLog.v("FloatVideoView ACTION_MOVE");
                long now = System.currentTimeMillis();
                // Example: a down at t=1000 and a move at t=1400 stay in click mode and nothing is
                // dragged; a move at t=1600 enters drag mode. The mode then holds until the next
                // down.
                if (now - mTouckStartTimestamp > 500) {
                    mTouchMode = TOUCH_MODEL_TOUCH;
                }
                
                if (mTouchMode == TOUCH_MODEL_TOUCH) {
                    
                    xInView = event.getX();
                    yInView = event.getY();
                    
                    
                    xInScreen = event.getRawX(); 
                    yInScreen = event.getRawY() - getStatusBarHeight();
                    
                    // The down position is overwritten with the current one because
                    // updateViewPosition places the top-left corner at
                    // xDownInScreen/yDownInScreen.
                    xDownInScreen = event.getRawX(); 
                    yDownInScreen = event.getRawY() - getStatusBarHeight();
                    
                    VoipLog.d("xInView == " + xInView + " yInView == " + yInView);
                    VoipLog.d("xInScreen == " + xInScreen + " yInScreen == " + yInScreen);
                    VoipLog.d("xDownInScreen == " + xDownInScreen + "yDownInScreen == " + yDownInScreen);
                    
                    updateViewPosition();
                }
                
                break;
            case MotionEvent.ACTION_UP:
                VoipLog.v("FloatVideoView ACTION_UP");
                // ACTION_CANCEL falls to default and is ignored. A drag therefore never ends with
                // a scale.
                if (mTouchMode == TOUCH_MODEL_CLICKED) {
                    startScaleAnimation();
                    mTouckStartTimestamp = 0;
                }
                
                break;
            default:
                break;
        }
        
        return true;
    }
    
    /**
     * Keeps the measured size and moves the bounds through layout() directly, not through layout
     * params. Example: finger at raw (300, 500) with a 60 px status bar and a 200x150 view gives
     * layout(300, 440, 500, 590).
     */
    private void updateViewPosition() {
        
        int left = (int) xDownInScreen;
        int top = (int) yDownInScreen;
        VoipLog.d("this.getMeasuredWidth() == " + this.getMeasuredWidth() + " this.getMeasuredHeight() == " + this.getMeasuredHeight());
        int right = left + this.getMeasuredWidth();
        int bottom = top + this.getMeasuredHeight();
        
        VoipLog.d("updateViewPosition : left == " + left + " top == " + top 
                + " width == " + right + " height == " + bottom);
        this.layout(left, top, right, bottom);
    }
    
    /**
     * Scales both axes from 1 to 0.3 about the default pivot, with the configured duration and
     * interpolator. Each call starts from scale 1 of the current size.
     */
    public void startScaleAnimation() {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, "scaleX", 1, 0.3f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, "scaleY", 1, 0.3f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(mScaleDuringTime);
        animatorSet.setInterpolator(mInterpolator);
        animatorSet.playTogether( scaleX, scaleY );
        
        animatorSet.addListener(new AnimatorListenerAdapter() {
            
            @Override
            public void onAnimationStart(Animator animation) {
                int width = SelfScaleLayout.this.getMeasuredWidth();
                int height = SelfScaleLayout.this.getMeasuredHeight();
                VoipLog.d("onAnimationStart :: width == " + width + " height == " + height);
                
            }
            
            @Override
            public void onAnimationEnd(Animator animation) {
                int width = SelfScaleLayout.this.getMeasuredWidth();
                int height = SelfScaleLayout.this.getMeasuredHeight();
                VoipLog.d("onAnimationEnd :: width == " + width + " height == " + height);
                
                SelfScaleLayout.this.getWidth();
                SelfScaleLayout.this.getHeight();
                
                VoipLog.d("onAnimationEnd2 :: width2 == " + width + " height2 == " + height);
                
                ViewGroup.LayoutParams lp = SelfScaleLayout.this.getLayoutParams();
                // The measured size is still the unscaled one here, because scale does not change
                // measurement. Example: 400x300 becomes layout params of 120x90.
                lp.width = (int) (SelfScaleLayout.this.getMeasuredWidth() * 0.3f);
                lp.height = (int)(SelfScaleLayout.this.getMeasuredHeight() * 0.3f);
                // Scale is reset before the new params apply, so the 0.3 factor is not applied on
                // top of the smaller size.
                SelfScaleLayout.this.setScaleX(1f);
                SelfScaleLayout.this.setScaleY(1f);
                SelfScaleLayout.this.setLayoutParams(lp);
            }
        });
        animatorSet.start();
    }
    
    /**
     * Reads the status_bar_height id from the internal com.android.internal.R$dimen class by
     * reflection and resolves it to pixels through the app's resources. Any exception is printed
     * and 0 is returned, leaving the cache empty for a retry on the next call.
     */
    public static int getStatusBarHeight() {  
        if ( statusBarHeight == 0) {  
            try {  
                Class<?> c = Class.forName("com.android.internal.R$dimen");  
                Object o = c.newInstance();  
                Field field = c.getField("status_bar_height");  
                int x = (Integer) field.get(o);  
                statusBarHeight = GlobalData.app().getResources().getDimensionPixelSize(x); 
            } catch (Exception e) {  
                
                e.printStackTrace();  
            }  
        }  
        return statusBarHeight;  
    }  
}
