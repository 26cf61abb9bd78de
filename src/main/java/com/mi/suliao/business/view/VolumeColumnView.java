/*
 * Animates a volume indicator on a transparent TextureView: a thin circle with six vertical white
 * bars inside it whose heights scroll sideways every 200 ms. The inner Renderer is both the
 * surface listener and the pool task that draws. The surface-available callback sizes the layout,
 * starts the task and then hands over the SurfaceTexture under mLock, while the task waits on that
 * lock before drawing. Bar heights live in a six-entry queue that the drawing loop reads and
 * updateHeightQueue scrolls. halt, called from destroy or on surface destruction, clears the
 * volatile running flag and wakes any waiter.
 */
package com.mi.suliao.business.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.log.VoipLog;

import java.util.LinkedList;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class VolumeColumnView extends TextureView {
    private static final String TAG = "VolumeColumnView";

    private static final double SQRT_TWO = Math.sqrt(2);
    private static final int BG_COLOR = GlobalData.app().getResources()
            .getColor(R.color.white_p94);
    /**
     * ARC_UNIT is a sixth of a full turn, so COLUMN_COUNT steps of the sine in updateHeightQueue
     * cover exactly one period; ARC_OFFSET shifts every sample by pi/8.
     */
    private static final double ARC_OFFSET = Math.PI / 8;
    private static final double ARC_UNIT = Math.PI / 3;
    private static final int COLUMN_COUNT = 6;
    private Renderer mRenderer;

    private Thread mThread;
    /**
     * Volatile because the render thread polls it while the UI thread sets it in start and clears
     * it in halt.
     */
    private volatile boolean mIsRunning = false;

    private int mWidth;
    private int mHeight;
    private Paint mClearPaint;
    private Paint mCirclePaint;
    private Paint mColumnPaint;
    /**
     * Tallest bar in pixels; recomputed by updatePosition and replaceable through setMax.
     */
    private float mMaxHeight;
    private float mMaxFactor = 0.8f;
    /**
     * Per column: [0] vertical centre, [1] left x, [2] bar width, all in pixels.
     */
    private float[][] mPosition = new float[COLUMN_COUNT][3];
    private float mRectMargin;

    /**
     * Holds COLUMN_COUNT bar heights with the oldest at the head; each frame drops the head and
     * appends one, so the drawing loop can always read indices 0 to 5.
     */
    private LinkedList<Float> mHeightQueue;
    /**
     * Sine step for the next height; counts 0, -1 ... -5 and then wraps.
     */
    private double mCurrentX = 0;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public VolumeColumnView(Context context) {
        super(context);
        init();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public VolumeColumnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void init() {
        // Lets the pixels cleared each frame show what lies behind the view.
        setOpaque(false);

        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setColor(Color.parseColor("#7FFFFFFF"));
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(1.67f);

        mColumnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColumnPaint.setColor(Color.WHITE);

        mClearPaint = new Paint();
        // CLEAR mode makes every pixel the rectangle covers transparent, which wipes the previous
        // frame.
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // mMaxHeight is still zero here, so the queue starts with six zero heights, replaced one
        // per frame by updateHeightQueue.
        initHeightQueue();

        mRenderer = new Renderer();
        setSurfaceTextureListener(mRenderer);
    }

    /**
     * Lays out the circle's inner square and the six columns for a surface of the given size; both
     * size callbacks call it.
     */
    public void updatePosition(int width, int height) {
        mWidth = width;
        mHeight = height;

        // Inset from the edge to the square inscribed in the circle, radius times (1 - 1/sqrt 2),
        // plus width/32; the halving and the /32 are integer divisions. For width 320: 160 *
        // 0.2929 + 10 = 56.9 px.
        mRectMargin = (float) (mWidth / 2 * (1 - 1 / SQRT_TWO) + mWidth / 32);

        // Bars may use 80% of the inner square's height; for a 320 x 320 view that is (320 -
        // 113.7) * 0.8 = 165 px.
        mMaxHeight = (mHeight - mRectMargin * 2) * mMaxFactor;
        for (int i = 0; i < mPosition.length; i++) {
            mPosition[i][0] = mHeight / 2;
            // The inner width is cut into 3 * 6 + 8 = 26 units; column i starts at unit 3i + 5 and
            // is one unit wide, so bars sit at units 5, 8 ... 20 with two-unit gaps and five free
            // units on each side. For width 320 one unit is about 7.9 px.
            mPosition[i][1] = (mRectMargin + (mWidth - mRectMargin * 2) * (i * 3 + 5)
                    / (3 * COLUMN_COUNT + 8));
            mPosition[i][2] = (mWidth - mRectMargin * 2) / (3 * COLUMN_COUNT + 8);
        }
    }

    public void destroy() {
        if (mRenderer != null) {
            mRenderer.halt();
        }
    }

    private void initHeightQueue()  {
        mHeightQueue = new LinkedList<Float>();
        for (int i = 0; i < mPosition.length; i++) {
            double yValue = (1 + Math.sin(ARC_UNIT * (COLUMN_COUNT - i) + ARC_OFFSET)) / 2;
            mHeightQueue.offer((float)(yValue * mMaxHeight));
        }
    }

    /**
     * Scrolls the bars by one: drops the oldest height and appends a new one from the current sine
     * step plus noise.
     */
    private void updateHeightQueue() {
        mHeightQueue.poll();
        double yValue = (1 + Math.sin(ARC_UNIT * mCurrentX + ARC_OFFSET)) / 2;
        // Two thirds of a sine sample in [0, 1], plus a random part up to max/6, plus a fixed
        // max/6, so each height lies between max/6 and max. With max 165, sine 0.5 and random 0.5:
        // 55 + 13.75 + 27.5 = 96.25.
        mHeightQueue.offer((float)(yValue * mMaxHeight * 2 / 3
                + mMaxHeight * Math.random() / COLUMN_COUNT + mMaxHeight / COLUMN_COUNT));
        mCurrentX -= 1;
        // Exact comparison holds because mCurrentX only moves by whole numbers, which doubles
        // store exactly.
        if (mCurrentX == -COLUMN_COUNT) {
            mCurrentX = 0;
        }
    }

    /**
     * Stays in force until the next updatePosition recomputes the ceiling; only heights appended
     * afterwards use it.
     */
    public void setMax(float amplitude) {
        mMaxHeight = amplitude;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    class Renderer implements SurfaceTextureListener, Runnable {
        private Object mLock = new Object();
        private SurfaceTexture mSurfaceTexture;

        @Override
        public void run() {
            /* Wait until surface texture ready. */
            SurfaceTexture surfaceTexture = null;
            synchronized (mLock) {
                // Loops to survive spurious wake-ups; leaves with a texture, or with null when
                // halt ran first.
                while (mIsRunning) {
                    surfaceTexture = mSurfaceTexture;
                    if (surfaceTexture != null) {
                        break;
                    }
                    try {
                        mLock.wait();
                    } catch (InterruptedException ie) {
                        throw new RuntimeException(ie); // shouldn't happen
                    }
                }
            }

            VoipLog.d(TAG, "Got surfaceTexture=" + surfaceTexture);

            /* Do animation. */
            doAnimation();

            VoipLog.d(TAG, "Renderer thread exiting");
        }

        /**
         * Draws the circle and the columns every 200 ms until halted or the surface fails.
         */
        private void doAnimation() {
            Canvas canvas = null;
            Surface surface = null;
            // Reads the texture under mLock because onSurfaceTextureDestroyed clears it under the
            // same lock.
            synchronized (mLock) {
                SurfaceTexture surfaceTexture = mSurfaceTexture;
                if (surfaceTexture == null) {
                    VoipLog.d(TAG, "ST null on entry");
                    return;
                }
                surface = new Surface(surfaceTexture);
            }

            while (mIsRunning) {
                // Passing null locks the whole surface; a null result ends the loop.
                canvas = surface.lockCanvas(null);

                if (canvas == null) {
                    VoipLog.d(TAG, "lockCanvas() failed");
                    break;
                }

                try {
                    // Only logged; drawing still uses the sizes from updatePosition.
                    if (canvas.getWidth() != mWidth || canvas.getHeight() != mHeight) {
                        VoipLog.d(TAG, "WEIRD: width/height mismatch");
                    }
                    canvas.drawRect(0, 0, mWidth, mHeight, mClearPaint);
                    // Radius is half the width minus width/64, for 320 px: 160 - 5 = 155.
                    canvas.drawCircle(mWidth / 2, mHeight/ 2, mWidth / 2 - mWidth / 64,
                            mCirclePaint);
                    for (int i = 0; i < mPosition.length; i++) {
                        // Column i reads queue entry COLUMN_COUNT - i - 1, so the newest height
                        // goes to the leftmost bar and values move one column right per frame;
                        // each bar extends half its height above and below the centre line.
                        canvas.drawRect(mPosition[i][1], mPosition[i][0] 
                                + mHeightQueue.get(COLUMN_COUNT - i - 1).floatValue()/2, 
                                mPosition[i][1] + mPosition[i][2], 
                                mPosition[i][0] - mHeightQueue.get(COLUMN_COUNT - i - 1).
                                floatValue()/2, mColumnPaint);
                    }

                    updateHeightQueue();
                } finally {
                    /* Surface may have been destroyed. */
                    try {
                        // Posting from finally unlocks the canvas even when drawing throws; an
                        // IllegalArgumentException here ends the loop.
                        surface.unlockCanvasAndPost(canvas);
                        // Sets the pace at about five frames a second; an interrupt only cuts one
                        // wait short.
                        Thread.sleep(200);

                    } catch (IllegalArgumentException iae) {
                        VoipLog.d(TAG, "unlockCanvasAndPost failed: " + iae.getMessage());
                        break;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reached on every exit from the loop, whether halted or failed.
            surface.release();
        }

        /**
         * Tells the animation thread to stop (gracefully).
         */
        public void halt() {
            VoipLog.d(TAG + "halt()");
            synchronized (mLock) {
                mIsRunning = false;
                mLock.notify();              // wake up if sleeping
            }
        }

        @Override   // will be called on UI thread
        public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
            VoipLog.d(TAG + "onSurfaceTextureAvailable(" + width + "x" + height + ")");
            updatePosition(width, height);
            start();
            synchronized (mLock) {
                mSurfaceTexture = st;
                mLock.notify();              // wake up if sleeping
            }
        }

        @Override   // will be called on UI thread
        public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
            VoipLog.d(TAG + "onSurfaceTextureSizeChanged(" + width + "x" + height + ")");
            updatePosition(width, height);
        }

        @Override   // will be called on UI thread
        public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
            VoipLog.d(TAG + "onSurfaceTextureDestroyed");
            halt();
            synchronized (mLock) {
                mSurfaceTexture = null;
            }
            return true;
        }

        @Override   // will be called on UI thread
        public void onSurfaceTextureUpdated(SurfaceTexture st) {
        }

        /**
         * Each call queues another run of this task on the pool.
         */
        public synchronized void start() {
            mIsRunning = true;
            ThreadPool.runOnPool(this);
        }
    }
}
