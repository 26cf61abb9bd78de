/*
 * Draws a pie-style upload progress circle while the view has no image drawable. setProgress
 * queues target percentages, and drawProgress posts a step every 10 ms on the global UI handler
 * that raises mProgress by one and redraws until it reaches the current target, then takes the
 * next queued target. When the queue is empty and progress has reached 100, the listener taken
 * from the PhotoUploadItem gets the ChatMessage, and the view hides and resets to 0.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.model.PhotoUploadItem;

import java.util.LinkedList;
import java.util.Queue;

/**
 * custom view 来实现圆形的进度条效果
 */

public class ArcProgressView extends ImageView {

    private String TAG = "ArcProgressView";


    // 圆形进度条的圆圈的画笔
    private Paint mCirclePaint;
    //圆形进度条的画笔
    private Paint mArcPaint;
    // 当前绘制的进度
    private int mProgress;

    /**
     * Target the animation is currently climbing toward, taken from mQueue.
     */
    private int mValue;
    /**
     * True while a drawProgress chain is pending, so setProgress starts only one chain at a time.
     */
    private boolean mIsRunning;

    /**
     * Targets that arrived while a chain was already running, consumed in arrival order.
     */
    private Queue<Integer> mQueue = new LinkedList<Integer>();

    private UpdatePhotoUploadProcessListener updatePhotoUploadProcessListener;

    private ChatMessage chatMessage;

    /**
     * The item must not be null because its listener is read here; without a listener, reaching
     * 100 neither hides the view nor resets progress.
     */
    public void setUpdatePhotoLoadProcessListener(PhotoUploadItem item, ChatMessage msg) {
        this.updatePhotoUploadProcessListener = item.getUpdateChatViewDataChangeListener();
        this.chatMessage = msg;
    }

    public interface UpdatePhotoUploadProcessListener {
        /**
         * 更新ChatMessage
         */
        public void updatePhotoSuccess(ChatMessage message);
    }


    public ArcProgressView(Context context) {
        super(context);
        init(context, null, 0);
    }

    /**
     * 初始化相关
     */
    public ArcProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ArcProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);

        mArcPaint = new Paint();
        mArcPaint.setAntiAlias(true);
        if(attrs != null){
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ArcProgressView, defStyle, 0);
            // Index 0 is the circle color and index 1 is the arc color. A resource id of 0 means
            // the attribute is absent, which falls back to gray and white.
            int mCircleColor = a.getResourceId(0, 0);
            int mArcColor = a.getResourceId(1, 0);
            mCirclePaint.setColor(mCircleColor > 0?getResources().getColor(mCircleColor):Color.GRAY);
            mArcPaint.setColor(mArcColor > 0?getResources().getColor(mArcColor):Color.WHITE);
            a.recycle();
        }else {
            mCirclePaint.setColor(Color.GRAY);
            mArcPaint.setColor(Color.WHITE);
        }
    }

    /**
     * 绘制部分
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Once an image drawable is set, only the image is drawn and the progress pie is skipped.
        if(getDrawable() == null){
            int width = getWidth();
            int height = getHeight();
            // This is the shorter side, so it is used as the diameter and halved for the radius,
            // which keeps the circle inside a non-square view.
            int radius = Math.min(width, height);
            //绘制圆心为图片的中心点
            canvas.drawCircle(width / 2, height / 2, radius / 2, mCirclePaint);
            RectF rectF = new RectF(width / 2 - radius / 2, height / 2 - radius / 2, width / 2 + radius / 2, height / 2 + radius / 2);
            // The sweep starts at 270 degrees, the top of the circle. For example, mProgress 25
            // gives 25*360/100 = 90 degrees, a quarter pie. Integer math truncates the result.
            canvas.drawArc(rectF, 270, mProgress * 360 / 100, true, mArcPaint);
        }
    }

    /**
     * 设置加载的进度
     */
    public void setProgress(int progress) {
        Log.d(TAG, "tuning test process value = " + progress);
        mQueue.offer(progress);
        // Later calls only enqueue, and the running chain picks up their values when it finishes
        // its current target.
        if (!mIsRunning) {
            mIsRunning = true;
            mValue = mQueue.poll();
            Log.d(TAG, "tuning test process mValue = " + mValue);
            drawProgress();
        }
    }

    /**
     * 360转动加载
     */
    public void drawProgress() {
        GlobalData.globalUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "tuning test process = " + mProgress);
                //加载动画
                if (mProgress < mValue) {
                    mProgress++;
                    invalidate();
                    drawProgress();
                } else {
                    if (!mQueue.isEmpty()) {
                        mValue = mQueue.poll();
                        drawProgress();
                    } else {
                        mIsRunning = false;
                        // Completion is checked only after the queue has drained, so a 100 that
                        // arrives before other values still finishes last.
                        if(mProgress >= 100) {
                            Log.d(TAG, "tuning test process 100%");
                            if (updatePhotoUploadProcessListener != null) {
                                updatePhotoUploadProcessListener.updatePhotoSuccess(chatMessage);
                                setVisibility(GONE);
                                mProgress = 0;
                            }

                        }
                    }
                }

            }
        }, 10);
    }
}
