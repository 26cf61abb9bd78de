/*
 * Hosts the call screen's upper content and a bottom operation bar in one RelativeLayout, stacking
 * them vertically in onLayout so the bar starts just below the content. showBottomBar and
 * hideBottomBar start a 300 ms Scroller run over the bar's height, and computeScroll applies each
 * step with scrollTo, so the whole container scrolls up to reveal the bar or back down to hide it.
 * hasShown flips as soon as a run starts, and isMoving records whether computeScroll still found
 * the scroller active.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.utils.DisplayUtils;
import com.mi.suliao.log.VoipLog;

public class CallControlContainer extends RelativeLayout {
	private static final int snapVelocity = 100;
	private VelocityTracker velocityTracker;
	
	private String TAG = "CallControlContainer";
	private boolean isMoving = false;
	/**
	 * Bar height of 82 dp in pixels; it is both the bar's layout height and the scroll distance,
	 * so a full show scrolls exactly one bar height.
	 */
	private  int mBottomBarHeight = DisplayUtils.dip2px(82);
	
    private RelativeLayout mUpContainer;
    private LinearLayout   mDownContainer;
    
    private float mDownY = 0;
    private float mCurY = 0;
    private float mDownX = 0;
    private long mDownTime = 0;
    private boolean hasShown = false;

    private Scroller mScroller;

    public CallControlContainer(Context context, AttributeSet attr) {
        super(context,attr);
        
        // Child order matters: onLayout stacks by index, so the upper content at index 0 must come
        // before the bar at index 1.
        mUpContainer = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.fragment_call_v6,null);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mUpContainer, 0, lp);
        
        
        mDownContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.bottom_operation_v6,null);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, mBottomBarHeight);
        // onLayout places children itself and does not apply RelativeLayout rules, so the bar's
        // position comes from stacking order.
        lp.addRule(RelativeLayout.BELOW, R.id.call_video_layout);
        mDownContainer.setGravity(Gravity.CENTER_VERTICAL);
        addView(mDownContainer, 1, lp);
        
        
        Interpolator sInterpolator = new AccelerateDecelerateInterpolator();
        mScroller = new Scroller(context, sInterpolator);
    }

    public void onShown() {
        hasShown = true;
    }

    public void onHiden() {
        hasShown = false;
    }

    public RelativeLayout getUpContainer() {
        return mUpContainer;
    }


    public LinearLayout getDownContainer() {
        return mDownContainer;
    }



    @Override
    public void computeScroll() {
        // 先判断mScroller滚动是否完成
        if (mScroller.computeScrollOffset()) {

            // 这里调用View的scrollTo()完成实际的滚动
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());

            // 必须调用该方法，否则不一定能看到滚动效果
            postInvalidate();
            
            isMoving = true;//滚动还未结束
        }
        else
        	isMoving = false;//滚动结束
        
        super.computeScroll();
    }


    public void showBottomBar () {
    	VoipLog.v(TAG + " showBottomBar");
        // Scrolls the content from scrollY 0 to mBottomBarHeight over 300 ms, lifting everything
        // by the bar height so the bar comes into view.
        mScroller.startScroll(0, 0, 0, mBottomBarHeight, 300);
        onShown();
        postInvalidate();
    }

    public void hideBottomBar() {
    	VoipLog.v(TAG + " hideBottomBar");
        // Reverse run from mBottomBarHeight back to 0; hasShown is cleared at once, before the
        // scroll ends.
        mScroller.startScroll(0, mBottomBarHeight, 0, -mBottomBarHeight, 300);
        onHiden();
        postInvalidate();
    }
    
    public void showOrHideBottomBar() {
        // Decides from the actual scroll position rather than hasShown, so a run still in progress
        // counts as shown once scrollY is above 0.
        if (getScrollY() > 0 ){
            hideBottomBar();
        }
        else
        {
            showBottomBar();
        }
    }
    public boolean hasShowBottomBar () {
        return hasShown;
    }
    
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each child is measured again with the parent's own specs after RelativeLayout's pass,
		// and those measured heights drive the stacking in onLayout.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int len = getChildCount();

		for (int i = 0; i < len; i++) {
			View child = getChildAt(i);
			measureChild(child,  widthMeasureSpec, heightMeasureSpec);
		}
	}
    
    
    @Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int len = getChildCount();

		// Children are stacked vertically, each spanning the full screen width
		final int w = GlobalData.screenWidth;
		// Running top edge: each child starts where the previous one ended, so a 1000 px upper
		// container puts the bar at 1000 down to 1000 plus its height.
		int startY = 0;
		for (int i = 0; i < len; i++) {
			View child = getChildAt(i);
			int childHeight = child.getMeasuredHeight();
			VoipLog.v("onLayout" + " childHeight=" + childHeight
					+ ",startY=" + startY + ",dy=" + (startY + childHeight));
			child.layout(0, startY, w, startY + childHeight);
			startY += childHeight;
		}
	}
}
