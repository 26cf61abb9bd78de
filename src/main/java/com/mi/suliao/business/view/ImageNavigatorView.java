package com.mi.suliao.business.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.mi.suliao.business.common.IModeSwitchable;

/**
 * Pages through full-screen pictures (MultiTouchViews) one at a time. While the shown picture is
 * zoomed, touches pan it instead of paging.
 */
@SuppressWarnings("deprecation")
public class ImageNavigatorView extends Gallery {
    private Activity mHostActivity;
    private boolean mFling;
    private boolean mToChild;
    private final Runnable mFlingEnd = new Runnable() {
        @Override
        public void run() {
            mFling = false;
        }
    };

    public ImageNavigatorView(Context context) {
        super(context);
    }

    public ImageNavigatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A host that is IModeSwitchable is asked at each touch down whether the touch is its own.
     */
    public void setHostActivity(Activity activity) {
        mHostActivity = activity;
    }

    public MultiTouchView getCurrentMultiTouchViewChild() {
        View v = getSelectedView();
        return v instanceof MultiTouchView ? (MultiTouchView) v : null;
    }

    /**
     * True while a fling to the next picture is settling.
     */
    public boolean isFling() {
        return mFling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mHostActivity instanceof IModeSwitchable && ((IModeSwitchable) mHostActivity).onTouchDown()) {
                return false;
            }
            MultiTouchView child = getCurrentMultiTouchViewChild();
            mToChild = child != null && child.isZoomed();
        }
        if (mToChild) {
            MultiTouchView child = getCurrentMultiTouchViewChild();
            if (child != null) {
                MotionEvent e = MotionEvent.obtain(event);
                e.offsetLocation(-child.getLeft(), -child.getTop());
                child.dispatchTouchEvent(e);
                e.recycle();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * A fling moves exactly one picture.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        mFling = true;
        removeCallbacks(mFlingEnd);
        postDelayed(mFlingEnd, 400);
        int key = (e1 != null && e2.getX() > e1.getX()) ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        onKeyDown(key, null);
        return true;
    }
}
