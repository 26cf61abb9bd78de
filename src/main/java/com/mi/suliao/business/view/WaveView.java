/*
 * Overlays three animated sine waves on an ImageView's normal drawing. start shows the view and
 * begins a chain of posts to the global UI handler that advances each wave's phase angle every 50
 * ms and invalidates. onDraw then traces each wave as short line segments across the width. stop
 * cancels the pending post and hides the view.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.mi.suliao.business.base.GlobalData;

public class WaveView extends ImageView {

    /**
     * Per wave, index 0 to 2: amplitude share, stroke width, periods per 360 px, and phase advance
     * in degrees per tick.
     */
    private static final float[] AMPLITUDE_FACTORS = {0.4f, 0.7f, 1f};
    private static final float[] STROKE_WIDTHS = {1f, 1f, 2f};
    private static final float[] WAVE_CYCLES = {1f, 2f, 2f};
    private static final int[] WAVE_SPEEDS = {8, 8, 10};
    private int[] angles = {0, 0, 0};
    
    private boolean mIsRunning = false;
    private Paint mPaint;
    private float mAmplitudeFactor = 1.0f;
    private float mHeight;
    private float mWidth;
    private int mStep = 4;
    private Runnable mPending;
          
    public WaveView(Context context) {
        super(context);
        init();
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init() {
        mPaint = new Paint();
        mPaint.setColor(Color.rgb(255, 255, 255));
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mWidth = getWidth();
        mHeight = getHeight();
        
        float centerY = mHeight / 2;
        // Leaves 10 px of the half-height unused; for height 100 and factor 1 the waves peak at
        // 16, 28 and 40 px. A factor below 20/height makes this negative and mirrors the waves.
        float amplitude = mHeight/2 * mAmplitudeFactor - 10;
        // Steps 4 px at a time; each step draws one segment of every wave ending at x = i.
        for (int i = mStep; i <= mWidth; i += mStep) {
            for (int j = 0; j < AMPLITUDE_FACTORS.length; j++) {
                mPaint.setStrokeWidth(STROKE_WIDTHS[j]);
                drawOneLine(i, centerY, amplitude * AMPLITUDE_FACTORS[j], angles[j], WAVE_CYCLES[j], canvas);
            }
        }
    }
    
    private void drawOneLine(int i, float centerY, float amplitude, int angle, float cycle, Canvas canvas) {
        // x is read as degrees and scaled by the cycle count, so a cycle of 2 repeats every 180
        // px; angle shifts the phase to move the wave.
        double pre = (i - mStep + angle) * Math.PI / 180 * cycle;
        float preY = (float) Math.sin(pre) * amplitude + centerY;
        double tme = (i + angle) * Math.PI / 180 * cycle;
        float curY = (float) Math.sin(tme) * amplitude + centerY;
        canvas.drawLine(i-mStep, preY, i, curY, mPaint);
    }
    
    public void setAmplitudeFactor(float factor) {
        // Takes effect on the next onDraw; no redraw is requested here.
        mAmplitudeFactor = factor;
    }
    
    private void repeat() {
        if (mIsRunning) {
            // Reposts every 50 ms while running. Stop removes the pending post, which ends the
            // chain.
            GlobalData.globalUIHandler.postDelayed(mPending = new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < WAVE_SPEEDS.length; i++) {
                        angles[i] += WAVE_SPEEDS[i];
                        // Each speed divides 360 * cycle exactly (45, 90 and 72 ticks), so the
                        // reset falls on a whole number of periods and the wave does not jump.
                        if (angles[i] >= 360 * WAVE_CYCLES[i]) {
                            angles[i] = 0;
                        }
                    }
                    invalidate();
                    repeat();
                }
            }, 50);
        }
    }
    
    public void start() {
        if (!mIsRunning) {
            mIsRunning = true;
            setVisibility(View.VISIBLE);
            repeat();
        }
    }
    
    public void stop() {
        if (mIsRunning) {
            mIsRunning = false;
            // Removing mPending cancels the next tick; with mIsRunning false, a tick already
            // running does not post another.
            GlobalData.globalUIHandler.removeCallbacks(mPending);
            setVisibility(View.GONE);
        }
    }
    
}
