/*
 * Draws mPageNum dots, evenly spaced and centred in the view, with the dot at mPageIndex dark and
 * the others light. setPageNum stores both values and requests a redraw.
 */
package com.mi.suliao.business.emoji;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.mi.suliao.business.utils.DisplayUtils;

/**
 * Row of dots under the smiley pages: one per page of the current tab, the shown page's dot
 * filled.
 */
public class SmileyPoint extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Sizes are converted from dp once, when the view is built.
     */
    private final float mRadius = DisplayUtils.dip2px(3);
    private final float mGap = DisplayUtils.dip2px(8);
    private int mPageNum;
    private int mPageIndex;

    public SmileyPoint(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageNum(int pageNum, int pageIndex) {
        mPageNum = pageNum;
        mPageIndex = pageIndex;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With a single page, or none, no dots are drawn.
        if (mPageNum <= 1) {
            return;
        }
        float step = 2 * mRadius + mGap;
        // Centres the row. Example: radius 9 px and gap 24 px give a step of 42. Width 300 with 3
        // pages gives x = (300 - 84) / 2 = 108, so the centres are at 108, 150 and 192.
        float x = (getWidth() - step * (mPageNum - 1)) / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < mPageNum; i++) {
            mPaint.setColor(i == mPageIndex ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(x + i * step, y, mRadius, mPaint);
        }
    }
}
