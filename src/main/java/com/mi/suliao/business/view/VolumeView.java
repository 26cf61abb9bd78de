/*
 * Draws a circle with six scrolling volume bars on a TextureView that is its own surface listener
 * and render task. Once the surface is available it sizes the layout from the view, sets the
 * volatile running flag and queues run on the pool. run then locks the view's canvas, clears it,
 * draws the circle and bars, scrolls the height queue and posts, pausing 160 ms per frame.
 * Destruction of the surface clears the flag, ending the loop after its current pass.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.log.VoipLog;

import java.util.LinkedList;

public class VolumeView extends TextureView implements TextureView.SurfaceTextureListener, Runnable {
    private static final String TAG = "VolumeView";

    private static final double SQRT_TWO = Math.sqrt(2);
    private static final double ARC_OFFSET = Math.PI / 8;
    private static final double ARC_UNIT = Math.PI / 3;
    private static final int COLUMN_COUNT = 6;

    private Thread mThread;
    /**
     * Volatile because the pool thread polls it while the surface callbacks set and clear it.
     */
    private volatile boolean mIsRunning = false;

    private int mWidth;
    private int mHeight;
    private Paint mClearPaint;
    private Paint mCirclePaint;
    private Paint mColumnPaint;
    private float mMaxHeight;
    private float mMaxFactor = 0.8f;
    /**
     * Per column: [0] centre y, [1] left x, [2] width, filled by updatePosition.
     */
    private float[][] mPosition = new float[COLUMN_COUNT][3];
    private float mRectMargin;

    private LinkedList<Float> mHeightQueue;
    private double mCurrentX = 0;

    public VolumeView(Context context) {
        super(context);
        init();
    }

    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setColor(Color.WHITE);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(1.67f);

        mColumnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColumnPaint.setColor(Color.WHITE);

        mClearPaint = new Paint();
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));


        mThread = new Thread(this);

        // mMaxHeight is still zero here, so the bars start at zero height until frames replace the
        // queue entries.
        initHeightQueue();
    }

    @Override
    public void run() {
        VoipLog.d(TAG, "run : " + mIsRunning);
        while (mIsRunning) {
            Canvas canvas;
            try {
                // If lockCanvas returns null the first draw throws NullPointerException, which the
                // catch below logs; that pass skips the post and the sleep, and the loop tries
                // again at once.
                canvas = lockCanvas();

                canvas.drawRect(0, 0, mWidth, mHeight, mClearPaint);

                canvas.drawCircle(mWidth / 2, mHeight/ 2, mWidth / 2 - mWidth / 64, mCirclePaint);
                for (int i = 0; i < mPosition.length; i++) {
                    // The queue tail, the newest height, goes to the leftmost column, so heights
                    // move one column right per frame; each bar spans half its height above and
                    // below centre.
                    canvas.drawRect(mPosition[i][1], 
                            mPosition[i][0] + mHeightQueue.get(COLUMN_COUNT - i - 1)/2, 
                            mPosition[i][1] + mPosition[i][2], 
                            mPosition[i][0] - mHeightQueue.get(COLUMN_COUNT - i - 1)/2, 
                            mColumnPaint);
                }

                updateHeightQueue();
                unlockCanvasAndPost(canvas);
                // 160 ms between frames, about six per second.
                Thread.sleep(160);
            } catch (InterruptedException e) {
                VoipLog.e(TAG, e);
            } catch (NullPointerException e) {
                VoipLog.e(TAG, e);
            }
        }
    }

    public void updatePosition(int width, int height) {
        mWidth = width;
        mHeight = height;

        // Inset to the square inscribed in the circle plus width/32; the inner width is then split
        // into 26 units holding six one-unit bars at units 5, 8 ... 20. For width 320 the inset is
        // about 56.9 px.
        mRectMargin = (float) (mWidth / 2 * (1 - 1 / SQRT_TWO) + mWidth / 32);

        mMaxHeight = (mHeight - mRectMargin * 2) * mMaxFactor;
        for (int i = 0; i < mPosition.length; i++) {
            mPosition[i][0] = mHeight / 2;
            mPosition[i][1] = (mRectMargin + (mWidth - mRectMargin * 2) * (i * 3 + 5)
                    / (3 * COLUMN_COUNT + 8));
            mPosition[i][2] = (mWidth - mRectMargin * 2) / (3 * COLUMN_COUNT + 8);
        }
    }

    private void initHeightQueue()  {
        mHeightQueue = new LinkedList<Float>();
        for (int i = 0; i < mPosition.length; i++) {
            double yValue = (1 + Math.sin(ARC_UNIT * (COLUMN_COUNT - i) + ARC_OFFSET)) / 2;
            mHeightQueue.offer((float)(yValue * mMaxHeight));
        }
    }

    private void updateHeightQueue() {
        mHeightQueue.poll();
        double yValue = (1 + Math.sin(ARC_UNIT * mCurrentX + ARC_OFFSET)) / 2;
        // Heights fall between max/6 and max: two thirds of a sine sample in [0, 1], a random part
        // up to max/6, and a fixed max/6.
        mHeightQueue.offer((float)(yValue * mMaxHeight * 2 / 3
                + mMaxHeight * Math.random() / COLUMN_COUNT + mMaxHeight / COLUMN_COUNT));
        mCurrentX -= 1;
        // Six steps of pi/3 cover one full period, so the phase restarts at 0.
        if (mCurrentX == -COLUMN_COUNT) {
            mCurrentX = 0;
        }
    }

    public void setMax(float amplitude) {
        mMaxHeight = amplitude;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        VoipLog.d(TAG, "onSurfaceTextureAvailable");
        // Uses the view's own size, not the width and height passed in.
        updatePosition(getWidth(), getHeight());
        
        try {
            mIsRunning = true;
            ThreadPool.runOnPool(this);
        } catch (Exception e) {
            VoipLog.e(TAG, e);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
            int height) {
        updatePosition(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The loop ends after its current pass; true lets the TextureView release the
        // SurfaceTexture.
        mIsRunning = false;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
