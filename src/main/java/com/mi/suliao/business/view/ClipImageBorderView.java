/*
 * Paints a dimmed frame around a centred square and a white outline along its edge. The square's
 * side is the view width minus twice the padding from setHorizontalPadding, the same rule
 * ClipZoomImageView uses, so the two line up when given equal padding and size.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.mi.suliao.business.utils.DisplayUtils;

/**
 * Drawn over ClipZoomImageView: darkens everything outside the crop square and outlines it.
 */
public class ClipImageBorderView extends View {
    private int mHorizontalPadding;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mBorderWidth = DisplayUtils.dip2px(1);

    public ClipImageBorderView(Context context) {
        super(context);
    }

    public void setHorizontalPadding(int padding) {
        mHorizontalPadding = padding;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Example: width 1080 and padding 40 give a side of 1000; with height 1920, top is 460, so
        // the square spans 460 to 1460.
        int side = w - 2 * mHorizontalPadding;
        int top = (h - side) / 2;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xaa000000);
        canvas.drawRect(0, 0, w, top, mPaint);
        canvas.drawRect(0, top + side, w, h, mPaint);
        canvas.drawRect(0, top, mHorizontalPadding, top + side, mPaint);
        canvas.drawRect(w - mHorizontalPadding, top, w, top + side, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mBorderWidth);
        mPaint.setColor(Color.WHITE);
        canvas.drawRect(mHorizontalPadding, top, w - mHorizontalPadding, top + side, mPaint);
    }
}
