/*
 * A deprecated RelativeLayout that follows the finger and tells a tap from a drag. On ACTION_DOWN
 * it records the raw touch point and the current right and top margins. Each ACTION_MOVE rebuilds
 * both margins from those saved values plus the finger's displacement, clamped to the screen and
 * to optional top/bottom limits set by setLimitDirection. A release with no movement fires the
 * click listener. The view also hosts a hidden "network bad" label and a Runnable that reposts
 * itself to slide the view toward a side edge.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.manager.VersionManager;
import com.mi.suliao.business.utils.DisplayUtils;
import com.mi.suliao.log.VoipLog;

/**
 * 可拖拽并能识别点击事件
 */

@Deprecated
public class SmallMoveView extends RelativeLayout {
    public static final int DIRECTION_DEFAULT = 0;
    public static final int DIRECTION_TOP = 1;
    public static final int DIRECTION_BOTTOM = 2;
    private static int sViewWidth = CallFloatView.SMALL_WIDTH;
    private static int sViewHeight = CallFloatView.SMALL_HEIGHT;

    /**
     * Screen bounds are read once, when the class loads. The usable height excludes the status
     * bar, so top margins are clamped within the area below it.
     */
    private static int sScreenWidth = DisplayUtils.getScreenWidth();
    private static int sScreenHeight = DisplayUtils.getScreenHeight() - FloatVideoView.getStatusBarHeight();
    private static int sLimitTopMargin = DisplayUtils.dip2px(48.33f);
    private static int sLimitBottomMargin = DisplayUtils.dip2px(80);

    private static int sDefaultMargin = DisplayUtils.dip2px(10f);
    private float xInScreen;
    private float yInScreen;
    private float xDownInScreen;//第一次down的屏幕位置
    private float yDownInScreen;
    private int rightMargin;
    private int topMargin;
    /**
     * Index 0 is the minimum top margin and index 1 the minimum gap below the view. Both start at
     * 0, so until a limit is set only the screen bounds dragging.
     */
    private int[] mLimitMarginArray = new int[2];
    private boolean moveToRight = true;
    private boolean mIsShowNetwork;
    private TextView mNetworkTv;
    private Runnable mMoveRunnable;

    public SmallMoveView(Context context) {
        super(context);
        init();
    }

    public SmallMoveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SmallMoveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * DIRECTION_TOP or DIRECTION_BOTTOM enables that band and snapshots the current top margin
     * through recordMargin. A value of -1 clears the top limit and -2 clears the bottom one,
     * because only those make direction + 1 or direction + 2 equal DIRECTION_DEFAULT. Any other
     * value changes nothing.
     */
    public void setLimitDirection(int direction) {
        if (direction == DIRECTION_TOP) {
            mLimitMarginArray[0] = sLimitTopMargin;
            recordMargin();
        } else if (direction == DIRECTION_BOTTOM) {
            mLimitMarginArray[1] = sLimitBottomMargin;
            recordMargin();
        } else if (direction + 1 == DIRECTION_DEFAULT) {
            mLimitMarginArray[0] = 0;
        } else if (direction + 2 == DIRECTION_DEFAULT) {
            mLimitMarginArray[1] = 0;
        }
    }

    /**
     * Uses the fixed band sizes, not the active limits, and the top test wins. At density 3 the
     * bands are about 145 and 240 px. With screen height 1800 and view height 300, top 100 gives
     * TOP, and top 1300 leaves 1800-300-1300 = 200 < 240, giving BOTTOM.
     */
    public int getCurrentDirection(){
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        int top = params.topMargin;
        return top<sLimitTopMargin ? DIRECTION_TOP :
                sScreenHeight - sViewHeight - top < sLimitBottomMargin ? DIRECTION_BOTTOM :
                        DIRECTION_DEFAULT;
    }

    /**
     * 防止当对这个用到的时候重新改变初始位置
     */
    private void recordMargin(){
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        topMargin = params.topMargin;
    }

    /**
     * Offsets from the saved base rather than the current margin. With base 100, topExcess 30
     * gives 130, and a second call with 30 still gives 130. The base is replaced by recordMargin
     * or by the next ACTION_DOWN.
     */
    public void adjustMargin(int topExcess) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.topMargin = topMargin + topExcess;
        setLayoutParams(params);
    }

    private void init() {
        setPadding(2, 2, 2, 2);
        // Each run moves rightMargin 20 px and reposts itself through startMove until the margin
        // would cross 0 or screen width minus view width. At that point it clamps to the edge and
        // stops. ACTION_DOWN removes a pending run, so touching the view halts the slide.
        mMoveRunnable = new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                if (moveToRight) {
                    params.rightMargin -= 20;
                    if (params.rightMargin < 0) {
                        params.rightMargin = 0;
                        setLayoutParams(params);
                    } else {
                        setLayoutParams(params);
                        startMove();
                    }
                } else {
                    params.rightMargin += 20;
                    if (sScreenWidth - sViewWidth - params.rightMargin < 0) {
                        params.rightMargin = sScreenWidth - sViewWidth;
                        setLayoutParams(params);
                    } else {
                        setLayoutParams(params);
                        startMove();
                    }
                }
            }
        };
        initNetworkTv();
    }

    private void initNetworkTv() {
        mNetworkTv = new TextView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        params.bottomMargin = DisplayUtils.dip2px(8f);
        addView(mNetworkTv,params);
        mNetworkTv.setText(R.string.network_bad);
        mNetworkTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,DisplayUtils.dip2px(12f));
        mNetworkTv.setVisibility(View.GONE);
    }

    public void updateNetwork(boolean isShowNetwork){
        if(mIsShowNetwork != isShowNetwork){
            mIsShowNetwork = isShowNetwork;
            mNetworkTv.setVisibility(mIsShowNetwork ? VISIBLE : GONE);
            if(mIsShowNetwork){
                mNetworkTv.bringToFront();
            }
        }
    }

    /**
     * The right margin grows as the finger moves left, since it is measured from the right edge.
     * For example, down at x 500, now at 430, with start margin 20, gives 20 + 70 = 90. Top uses
     * the opposite sign, y now minus y down.
     */
    private void updateViewPosition() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.rightMargin = rightMargin + (int) (xDownInScreen - xInScreen);
        if (params.rightMargin < 0) {
            params.rightMargin = 0;
        } else if (sScreenWidth - sViewWidth - params.rightMargin < 0) {
            params.rightMargin = sScreenWidth - sViewWidth;
        }

        params.topMargin = topMargin + (int) (yInScreen - yDownInScreen);
        if (params.topMargin < mLimitMarginArray[0]) {
            params.topMargin = mLimitMarginArray[0];
        } else if (sScreenHeight - sViewHeight - params.topMargin < mLimitMarginArray[1]) {
            params.topMargin = sScreenHeight - sViewHeight - mLimitMarginArray[1];
        }
        VoipLog.e(params.rightMargin + ":" + rightMargin + ":" + xDownInScreen + ":" + xInScreen + ":" + (xDownInScreen - xInScreen));
        setLayoutParams(params);
    }

    public void recoverViewPosition() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.rightMargin = sDefaultMargin;
        params.topMargin = sDefaultMargin;
        setLayoutParams(params);
    }

    /**
     * Returning true for every action keeps MOVE and UP events coming after DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 手指按下时记录必要数据,纵坐标的值都是相对于父控件的
                GlobalData.globalUIHandler.removeCallbacks(mMoveRunnable);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                rightMargin = params.rightMargin;
                // Clamps a margin that would push the view past the left screen edge before it
                // becomes the drag base.
                if (sScreenWidth - sViewWidth - rightMargin < 0) {
                    rightMargin = sScreenWidth - sViewWidth;
                    params.rightMargin = rightMargin;
                    setLayoutParams(params);
                }

                topMargin = ((RelativeLayout.LayoutParams) getLayoutParams()).topMargin;
                xDownInScreen = event.getRawX();
                yDownInScreen = event.getRawY();
                xInScreen = event.getRawX();
                yInScreen = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                xInScreen = event.getRawX();
                yInScreen = event.getRawY();
                // 手指移动的时候更新小悬浮窗的位置
                updateViewPosition();
                break;
            case MotionEvent.ACTION_UP:
                // 如果手指离开屏幕时，xDownInScreen和xInScreen相等，且yDownInScreen和yInScreen相等，则视为触发了单击事件。
                if (xDownInScreen == xInScreen && yDownInScreen == yInScreen) {
                    // The tap test needs exactly equal raw coordinates, so a 1 px move counts as a
                    // drag. callOnClick exists from API 15; older versions use performClick.
                    if(VersionManager.getCurrentSdkVersion() >= 15) {
                        this.callOnClick();
                    } else {
                        performClick();
                    }

                }
                break;
            default:
                break;
        }
        return true;
    }

    private void startMove() {
        GlobalData.globalUIHandler.postDelayed(mMoveRunnable, 10);
    }


}
