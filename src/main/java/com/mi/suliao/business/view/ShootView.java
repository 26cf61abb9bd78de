/*
 * Draws chat messages as outlined text sliding right to left on a transparent SurfaceView kept
 * above other windows. addChatMessage puts a ChatItem into mShootMap for each new message id. run
 * starts on a pool thread when the surface is created; each ~16 ms it clears the canvas, moves and
 * draws every item and drops the ones that have left. mDrawLock and mIsRunning tie the loop to the
 * surface's life, so no canvas is locked after surfaceDestroyed returns.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.utils.DisplayUtils;
import com.mi.suliao.log.VoipLog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ShootView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private static final String TAG = "ShootView";

    public ShootView(Context context) {
        super(context);
        init();
    }

    public ShootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private SurfaceHolder mHolder = null;
    /**
     * volatile so the loop condition in run sees surfaceDestroyed's write.
     */
    private volatile boolean mIsRunning = false;
    private final Object mDrawLock = new Object();
    public static final int BASIC_SPEED = 5;

    /**
     * A concurrent map because items are added on the caller's thread while the drawing thread
     * iterates and removes them; its iterator does not throw on concurrent changes.
     */
    private Map<Long , ChatItem> mShootMap = new ConcurrentHashMap<Long , ChatItem>();
    /**
     * Ids ever added. Nothing removes them, so each message id is shown at most once for the life
     * of the view.
     */
    private Set<Long> mChatSet = new HashSet<Long>();

    /**
     * The CLEAR paint erases each frame to transparent pixels; with the transparent format and
     * on-top order, only the text shows over what lies below.
     */
    private void init() {
        mHolder = getHolder();
        mHolder.addCallback(this);
        mClearPaint = new Paint();
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        setZOrderOnTop(true);
        mHolder.setFormat(PixelFormat.TRANSPARENT);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        VoipLog.d(TAG , "surfaceCreated");
        mIsRunning = true;
        ThreadPool.runOnPool(this);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        VoipLog.d(TAG , "surfaceDestroyed");
        // Taking the lock waits for any frame in progress, and run checks the flag again inside
        // the lock, so no canvas is locked once this returns.
        synchronized (mDrawLock) {
            mIsRunning = false;
        }
    }

    @Override
    public void run() {
        while (mIsRunning) {
            synchronized (mDrawLock) {
                // Nothing is drawn while the map is empty and the loop only sleeps; the frame that
                // removes the last item is still posted, already cleared.
                if(mIsRunning && mShootMap.size() > 0) {
                    Canvas canvas = mHolder.lockCanvas();
                    canvas.drawRect(0, 0, getWidth(), getHeight(), mClearPaint);
                    Iterator<ChatItem> items = mShootMap.values().iterator();
                    while(items.hasNext()) {
                        ChatItem item = items.next();
                        // The item moves before it is drawn. It is removed, without being drawn,
                        // once its right edge passes x = 0.
                        item.mX -= item.mSpeed;
                        if (item.mX + item.mWidth < 0) {
                            items.remove();
                        } else {
                            item.onDraw(canvas);
                        }
                    }
                    mHolder.unlockCanvasAndPost(canvas);
                }
            }
            try {
                // Gives about 60 frames a second. Speed is counted per frame, so a longer sleep
                // slows the text.
                Thread.sleep(16);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private class ChatItem {
        public ChatItem(ChatMessage chatMessage, int x, int y) {
            mChatMessage = chatMessage;
            mX = x;
            mY = y;
            init();
        }
        public String mText;
        private Paint mTextPaint;
        public int mWidth;
        public int mHeight;
        public int mX;
        public int mY;
        public int mSpeed;
        private int mInColor;
        private int mOutColor;

        public ChatMessage mChatMessage;
        private void init() {
            mText = mChatMessage.getFirstContent().text;
            // Gives 5 to 9 pixels per frame: 5 + 5 * [0, 1) lies in [5, 10), and the cast
            // truncates.
            mSpeed = (int) (BASIC_SPEED + BASIC_SPEED * Math.random());
            mInColor = 0xFFFFFFFF;
            // The outline colour is one of the five TEXT_COLORS, indexes 0 to 4.
            mOutColor = TEXT_COLORS[(int) (Math.random() * 5)];
            // 填充
            mTextPaint = new Paint();
            mTextPaint.setAntiAlias(true);
            mTextPaint.setColor(mInColor);
            mTextPaint.setTextSize(DisplayUtils
                    .dip2px(18));
            // 获取字符串bounds数据
            Rect bounds1 = new Rect();
            mTextPaint.getTextBounds(mText, 0, mText.length(), bounds1);
            mWidth = bounds1.width();
            mHeight = bounds1.height();
            // drawText takes y as the baseline, so mY is kept between mHeight and SCREEN_HEIGHT -
            // mHeight. On a 1920 px screen with 40 px text, 1900 becomes 1880 and 10 becomes 40.
            if(SCREEN_HEIGHT - mY < mHeight){
                mY = SCREEN_HEIGHT - mHeight;
            } else if (mY < mHeight) {
                mY = mHeight;
            }
            VoipLog.d(TAG , mChatMessage + ":" + mX + ":" + mY + ":" + mWidth + ":" + mHeight);
        }

        /**
         * Draws twice at the same spot: first fake-bold in mOutColor, then plain in white on top,
         * so the wider coloured glyphs show as a rim around the white text.
         */
        private void onDraw(Canvas canvas) {
            // 描边
            mTextPaint.setColor(mOutColor);
            mTextPaint.setStrokeWidth(1.0f);
            mTextPaint.setFakeBoldText(true);
            mTextPaint.setShadowLayer(1, 0, 0, Color.TRANSPARENT);
            canvas.drawText(mText, mX, mY, mTextPaint);
            // 填充文字
            mTextPaint.setColor(mInColor);
            mTextPaint.setStrokeWidth(0.0f);
            mTextPaint.setFakeBoldText(false);
            mTextPaint.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
            canvas.drawText(mText, mX, mY, mTextPaint);
        }
    }
    /**
     * Read once when the class loads, like every static final here.
     */
    private static final int SCREEN_Width = DisplayUtils.getScreenWidth();
    private static final int SCREEN_HEIGHT = DisplayUtils.getScreenHeight();

    /**
     * Resolved when the class loads, so GlobalData.app() must already return the application by
     * then.
     */
    public static final int[] TEXT_COLORS = {
            GlobalData.app().getResources().getColor(R.color.ugc_drift_scene_color0),
            GlobalData.app().getResources().getColor(R.color.ugc_drift_scene_color1),
            GlobalData.app().getResources().getColor(R.color.ugc_drift_scene_color2),
            GlobalData.app().getResources().getColor(R.color.ugc_drift_scene_color3),
            GlobalData.app().getResources().getColor(R.color.ugc_drift_scene_color4)};

    private Paint mClearPaint;
    private Thread mThread;

    /**
     * Returns false for an id seen before, even if its item has already left the screen. A new
     * item starts at x = SCREEN_Width, just past the right edge, and moves on the next frame.
     */
    public boolean addChatMessage(ChatMessage chatMessage) {
        if(mChatSet.contains(chatMessage.getMsgId())) {
            return false;
        }
        mChatSet.add(chatMessage.getMsgId());
        ChatItem item = new ChatItem(chatMessage, SCREEN_Width,
                getRandomHeight());
        mShootMap.put(chatMessage.getMsgId() , item);
        return true;
    }

    /**
     * Return values are ignored, so ids already seen in chatList are skipped.
     */
    public void setChatList(List<ChatMessage> chatList){
        for(ChatMessage msg : chatList){
            addChatMessage(msg);
        }
    }

    private int getRandomHeight() {

        double random = Math.random();
        // Gives a baseline from 0 to SCREEN_HEIGHT - 1. ChatItem moves it when the text would
        // run off the top or bottom.
        return (int) (SCREEN_HEIGHT * random);
    }
}
