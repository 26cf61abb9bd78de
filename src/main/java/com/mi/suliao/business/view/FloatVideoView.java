/*
 * Gives the video a container of viewWidth by viewHeight and moves the window it sits in when
 * dragged. Touch-down stores the finger's screen position and the window's x and y; moves past the
 * touch slop become a drag that sets the window to that start position plus the finger's travel; a
 * release without a drag is a click. Moving the window needs setParams to have been called and the
 * view to be attached.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.mi.suliao.business.utils.DisplayUtils;

/**
 * The floating video window's content: a container the call's video is drawn into. Dragging it
 * moves the window; a tap is a click.
 */
public class FloatVideoView extends RelativeLayout {
    public final int viewWidth = DisplayUtils.dip2px(90);
    public final int viewHeight = DisplayUtils.dip2px(160);

    private final RelativeLayout mViewContainer;
    private WindowManager.LayoutParams mParams;
    private final WindowManager mWindowManager;
    private final int mTouchSlop;
    private float mDownRawX;
    private float mDownRawY;
    private int mDownX;
    private int mDownY;
    private boolean mDragging;

    public FloatVideoView(Context context) {
        super(context);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mViewContainer = new RelativeLayout(context);
        addView(mViewContainer, new LayoutParams(viewWidth, viewHeight));
    }

    /**
     * Height of the system status bar in pixels, 0 when the system has none.
     */
    public static int getStatusBarHeight() {
        Resources res = Resources.getSystem();
        // getIdentifier returns 0 when the system resources have no such dimension, which is how
        // the fallback of 0 arises.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * The window's layout params, updated while the view is dragged.
     */
    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    public RelativeLayout getViewContainer() {
        return mViewContainer;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Screen coordinates are used because the window moves under the finger, which
                // would shift view-relative ones on every update.
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                mDownX = mParams != null ? mParams.x : 0;
                mDownY = mParams != null ? mParams.y : 0;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mDownRawX;
                float dy = event.getRawY() - mDownRawY;
                if (!mDragging && Math.hypot(dx, dy) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging && mParams != null && getParent() != null) {
                    // Offsets are added to the touch-down position rather than the last move, so
                    // truncation never accumulates: a finger 30.7 px right of its start puts the
                    // window 30 px right of where it began.
                    mParams.x = mDownX + (int) dx;
                    mParams.y = mDownY + (int) dy;
                    mWindowManager.updateViewLayout(this, mParams);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    performClick();
                }
                break;
            default:
                break;
        }
        return true;
    }
}
