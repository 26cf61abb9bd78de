/*
 * Wraps the glow-free pager with one flag; while the flag is false, both touch hooks return false,
 * so swipes neither steal touches from the pages nor move the pager.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager of the call masks and of the main tabs; swiping can be turned off.
 */
public class MaskViewPager extends NoEdgeEffectViewPager {
    private boolean mScrollable = true;

    public MaskViewPager(Context context) {
        super(context);
    }

    public MaskViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollable(boolean scrollable) {
        mScrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits, so when turned off the pager gets no part of any gesture.
        return mScrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mScrollable && super.onTouchEvent(ev);
    }
}
