/*
 * Draws a white circular progress arc that starts at 12 o'clock and sweeps clockwise by progress /
 * fMax of a full turn, with the whole-number progress centred inside. setProgress throttles
 * redraws: it always redraws at 0 or at the maximum, refuses while onDraw runs, and otherwise
 * redraws only if at least drawTimeStamp ms have passed since the last draw. All geometry comes
 * from the static diameter, not the measured size, and setfMax needs a positive value before
 * setProgress, since the sweep is divided by it.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.utils.DisplayUtils;

public class ProgressView extends View {
    private static float diameter = DisplayUtils.dip2px(60);
    static int STROKE_WIDTH = DisplayUtils.dip2px(3);
    private float fArcNum;
    private float fMax;
    private float density = GlobalData.screenDensity;
    /**
     * Inset of the arc from the diameter square; read only in init, so setPadding after
     * construction does not move the arc.
     */
    private int padding = 10;
    private boolean needReDraw = true;
    /**
     * Value shown as text; updated only when setProgress accepts a redraw, so getProgress can lag
     * the last value passed.
     */
    private float lastDrawProgress = 0;
    // 最后一次重绘时间
    private long mLastDrawTime = 0;
    // 两次重绘时间时间差
    private long drawTimeStamp = 100;

    public float getDensity() {
        return density;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public float getProgress() {
        return lastDrawProgress;
    }

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 圆形进度背景
        setBackgroundDrawable(context.getResources()
                .getDrawable(2130838298));
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Square of at least diameter per side, with the height spec unused; e.g. a 100 px width
        // spec with a 180 px diameter gives 180 x 180.
        int measuredDimension = Math.max(MeasureSpec.getSize(widthMeasureSpec), (int)diameter);
        setMeasuredDimension(measuredDimension, measuredDimension);
    }

    private Paint arcPaint = null;
    private Paint textPaint = null;
    private RectF rect = null;

    private void init() {
        // Needed for onDraw to be called on this View.
        setWillNotDraw(false);
        setWillNotCacheDrawing(false);
        if (arcPaint == null) {
            arcPaint = new Paint();
            arcPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            arcPaint.setColor(Color.WHITE);
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeWidth(STROKE_WIDTH);
        }
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize(DisplayUtils.dip2px(18));
            // Baseline sits about an eighth of the diameter below centre: with diameter 180,
            // textHeight is 45 and the baseline 90 + 22 = 112, the 22 from integer division.
            int textHeight = (int)(this.diameter / 4);
            this.textBaseline = this.diameter / 2 + textHeight / 2;
        }
        if (rect == null) {
            rect = new RectF(padding, padding, diameter - padding, diameter - padding);
        }

    }

    float textBaseline;

    @SuppressWarnings("unused")
    public void setStep(int step) {
    }

    private boolean isDrawing = false;

    @Override
    protected void onDraw(Canvas canvas) {
        isDrawing = true;
        if(diameter == 0) {
        }
        super.onDraw(canvas);
        canvas.drawArc(rect, -90, fArcNum, false, arcPaint);
         // Text is the truncated progress, e.g. 37.9 shows as 37.
         String  text = String.valueOf((int)lastDrawProgress);
         int textWidth = (int)textPaint.measureText(text);
         // 居中显示
         float textX = diameter / 2 - textWidth / 2;
         canvas.drawText(text, textX,textBaseline, textPaint);
        super.onDraw(canvas);
        mLastDrawTime = System.currentTimeMillis();
        isDrawing = false;
    }

    public boolean      setProgress(float num) {

        if(num == 0 || num >= fMax) {
            needReDraw = true;
        }else if(isDrawing) {
            return false;
        }else {
            if(mLastDrawTime == 0) {
                //第一次重绘的数据
                needReDraw = true;
            }else if(System.currentTimeMillis() - mLastDrawTime >= drawTimeStamp) {
                //距离上次重绘时间超过需要的重绘时间间隔
                needReDraw = true;
            }else {
                //距离上次重绘时间小于需要的时间间隔，不重绘
                needReDraw = false;
            }
        }


        // The sweep is updated even when the redraw is skipped, so the next draw uses the newest
        // arc; e.g. 50 of 200 gives 90 degrees.
        this.fArcNum = num / fMax * 360;

        if(needReDraw) {
            lastDrawProgress = num;
            invalidate();
        }

        return needReDraw;
    }

    public float getfArcNum() {
        return fArcNum;
    }

    public void setfArcNum(float fArcNum) {
        this.fArcNum = fArcNum;
    }

    public float getfMax() {
        return fMax;
    }

    public void setfMax(float fMax) {
        this.fMax = fMax;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Clearing both lets the first setProgress after showing again redraw at once.
        if(visibility == View.GONE){
            lastDrawProgress = 0;
            mLastDrawTime = 0;
        }
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }
}
