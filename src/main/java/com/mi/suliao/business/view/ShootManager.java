/*
 * Shows drift bottle messages as items that slide from right to left across mRootView. addMessage
 * caches the latest message per sender, up to MAX_CACHE_SIZE entries. When a pooled item is free,
 * it posts a runnable that takes an item from mIdleList, claims a height slot for it and moves it
 * to mUsedList. mShootAnimator then shifts each used item left every FRAME_TIME ms and returns it
 * to the pool once it has left the screen. A DriftBottleMsgReadyEvent starts a Timer whose
 * ShootTask feeds one message every GET_SHOOT_PERIOD ms while the screen is in front and not
 * paused; destroy must be called to unregister from EventBus and stop that timer.
 */
package com.mi.suliao.business.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.cache.DriftBottleCache;
import com.mi.suliao.business.event.DriftBottleMsgReadyEvent;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.model.DriftBottleMsg;
import com.mi.suliao.business.utils.DisplayUtils;
import com.mi.suliao.log.VoipLog;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps a pool of reusable ShootItem views and slides them from right to left over mRootView,
 * driven by one repeating tick on the UI handler. Each visible item holds its own height slot,
 * recorded as one bit of mTakedHeight.
 */
public class ShootManager {

    public static final String TAG = "ShootManager";

    public static final int ANIMATION_TIME = 2 * 1000;
    public static final int X_SCALE = 10;
    /**
     * Size of the item pool and the most items on screen at once. It is below the 10 height slots,
     * so getRandomHeightIndex always has a free slot to find.
     */
    public static final int MAX_COUNT = 8;
    private static final int SCREEN_Width = DisplayUtils.getScreenWidth();
    private static final int SCREEN_HEIGHT = DisplayUtils.getScreenHeight();
    private static final int SHOOT_HEIGHT = DisplayUtils.dip2px(280f);
    private static final int MY_HEIGHT_POSITION_START = 8;
    private static final int MIN_HEIGHT = DisplayUtils.dip2px(3);
    private static final int UNIT_HEIGHT = DisplayUtils.dip2px(30);
    /**
     * Top margin of each height slot: slot i sits MIN_HEIGHT + i * UNIT_HEIGHT from the top, so
     * 3dp, 33dp and so on up to 273dp for slot 9. The same index is the item's bit in
     * mTakedHeight.
     */
    private static final int[] SHOOT_HEIGHT_ARRAY = {
            MIN_HEIGHT,
            MIN_HEIGHT + UNIT_HEIGHT,
            MIN_HEIGHT + UNIT_HEIGHT * 2,
            MIN_HEIGHT + UNIT_HEIGHT * 3,
            MIN_HEIGHT + UNIT_HEIGHT * 4,
            MIN_HEIGHT + UNIT_HEIGHT * 5,
            MIN_HEIGHT + UNIT_HEIGHT * 6,
            MIN_HEIGHT + UNIT_HEIGHT * 7,
            MIN_HEIGHT + UNIT_HEIGHT * 8,
            MIN_HEIGHT + UNIT_HEIGHT * 9,
    };
   /**
    * Delay before the first ShootTask run and the period between runs.
    */
   private static final int GET_SHOOT_PERIOD = 2 * 1000;
    private static final int FRAME_TIME = 16;

    private static final int UPDATE_SHOOT_PERIOD = 1 * 1000;
    /**
     * Items not on screen. Items only move between this list and mUsedList; new ones are created
     * only in the first constructor.
     */
    private List<ShootItem> mIdleList = new ArrayList<ShootItem>();
    /**
     * Items currently attached to mRootView and moved on each tick.
     */
    private List<ShootItem> mUsedList = new ArrayList<ShootItem>();
    //Bit mask of the height slots currently taken
    private int mTakedHeight = 0;
    private Runnable mShootAnimator;
    private ViewGroup mRootView;
    private Activity mActivity;

    private boolean mIsPaused = false;
    //is front of the stage
    private boolean mIsFront = false;

    private ImageWorker mImageWorker;

    /**
     * Messages currently flying, so the same message is not shown twice at once; an entry leaves
     * when its item goes off screen.
     */
    private Set<DriftBottleMsg> msgOnScreen = new HashSet<DriftBottleMsg>();
    private boolean mIsStartAnimation = false;
    private Timer mTimer;
    private ShootTask mShootTask;
    private int mSpeedFactor = 1;

    /**
     * Fills the pool with MAX_COUNT text items and registers for EventBus so onEventMainThread can
     * start the timer.
     */
    public ShootManager(Activity activity, ViewGroup rootView) {
        mActivity = activity;
        mRootView = rootView;
        for (int i = 0; i < MAX_COUNT; i++) {
            mIdleList.add(new ShootTextItem(mActivity));
        }
        initAnimator();
        EventBus.getDefault().register(this);
        mTimer = new Timer();
    }

    /**
     * A landscape size sets the factor to 2, anything else to 1: 1920 by 1080 gives 2, while 1080
     * by 1920 or equal sides give 1.
     */
    public void setSpeed(int screenWidth, int screenHeight) {
        if (screenWidth > screenHeight) {
            mSpeedFactor = 2;
        } else {
            mSpeedFactor = 1;
        }
    }

    /**
     * This constructor leaves mIdleList empty and creates no Timer, so addMessage never posts an
     * item and startTimer does nothing.
     */
    public ShootManager(Activity activity, ViewGroup rootView, ImageWorker imageWorker) {
        mActivity = activity;
        mRootView = rootView;
        mImageWorker = imageWorker;
        initAnimator();
    }

    /**
     * Builds the tick only once, whichever constructor runs.
     */
    private void initAnimator() {
        if (mShootAnimator == null) {
            // A tick every FRAME_TIME ms on the UI handler, repeated while items fly: each item moves
            // item.mSpeed pixels per tick. Paced by the main looper's clock (an animator's frames
            // may all run in one step of it), a flying item stays on screen, and can be tapped.
            mShootAnimator = new Runnable() {
                @Override
                public void run() {
                    Iterator<ShootItem> items = mUsedList.iterator();
                    while (items.hasNext()) {
                        ShootItem item = items.next();
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) item.getLayoutParams();
                        // An item whose right edge is at or left of x = 0 is off screen. Its slot
                        // bit is cleared so the slot can be claimed again, and its message leaves
                        // msgOnScreen so it may fly again.
                        if (item.getWidth() + lp.leftMargin <= 0) {
                            mRootView.removeView(item);
                            items.remove();
                            mTakedHeight &= ~(1 << item.mIndex);
                            mIdleList.add(item);
                            if (msgOnScreen.contains(item.mMsg)) {
                                msgOnScreen.remove(item.mMsg);
                            }
                        } else {
                            lp.leftMargin -= item.mSpeed;
                            // Keeps the right margin matched to the left one: on a 1080 px screen,
                            // a 200 px item at leftMargin 500 gets rightMargin 380.
                            lp.rightMargin = SCREEN_Width - (item.getMeasuredWidth() + lp.leftMargin);
                            item.setLayoutParams(lp);
                        }
                        MobclickAgent.onEvent(GlobalData.app(), "accept_barrage_account");
                    }
                    // With no items left, stopAnimation also hides mRootView; the next shown item
                    // shows it again and restarts the tick.
                    if (mUsedList.size() == 0) {
                        stopAnimation();
                    } else {
                        GlobalData.globalUIHandler.postDelayed(this, FRAME_TIME);
                    }
                }
            };
        }
    }

    /**
     * Latest cached message for each sender id, kept in step with mCachedMsgList.
     */
    private Map<Long, DriftBottleMsg> driftBottleMsgMap = new HashMap<Long, DriftBottleMsg>();
    /**
     * How many times each message has been put on screen; ShootTask drops a cached message once
     * its count reaches 2. It is read and written under its own lock, from the UI runnable and
     * from the Timer thread.
     */
    private Map<DriftBottleMsg, Integer> showTimes = new HashMap<DriftBottleMsg, Integer>();

    /**
     * Most messages kept in mCachedMsgList; once it is exceeded, the oldest entry is evicted.
     */
    final int MAX_CACHE_SIZE = 40;
    private List<DriftBottleMsg> mCachedMsgList = new ArrayList<DriftBottleMsg>();

    /**
     * Records hisMsg in the cache, then posts the work of showing it to the UI thread if an item
     * is idle and fewer than MAX_COUNT are flying. Returns true whenever that post is made, even
     * if the runnable later shows nothing; a null message returns false.
     */
    public boolean addMessage(final DriftBottleMsg hisMsg) {
        boolean success = false;
        if (hisMsg == null) {
            return success;
        }
        VoipLog.v("DriftBottle"+hisMsg.getFromId());
        DriftBottleMsg chatMsg = driftBottleMsgMap.get(hisMsg.getFromId());
        // A new sender is appended. A known sender's older message is removed and the new one
        // appended, so each sender appears once and the list runs from least to most recently
        // updated.
        if (chatMsg == null) {
            if(mCachedMsgList != null) {
                mCachedMsgList.add(hisMsg);
                driftBottleMsgMap.put(hisMsg.getFromId(), hisMsg);
            }
        } else {
            if(mCachedMsgList != null) {
                mCachedMsgList.remove(chatMsg);
                mCachedMsgList.add(hisMsg);
                driftBottleMsgMap.put(hisMsg.getFromId(), hisMsg);
            }
        }
        // One eviction per call is enough, since each call grows the list by at most one: the 41st
        // distinct sender pushes out the entry at index 0.
        if (mCachedMsgList != null && mCachedMsgList.size() > MAX_CACHE_SIZE) {
            VoipLog.v("DriftBottle remove" + mCachedMsgList.get(0).getFromId());
            driftBottleMsgMap.remove(mCachedMsgList.get(0).getFromId());
            mCachedMsgList.remove(0);
        }
        VoipLog.v("DriftBottle mCacheMsgList size " + mCachedMsgList.size() + " driftBottleMsgMap size " + driftBottleMsgMap.size());
        if (hisMsg != null && mIdleList.size() != 0 && mUsedList.size() < MAX_COUNT) {
            mRootView.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again here because other posted runnables may have taken the last
                    // idle item or put this message on screen first.
                    if (mIdleList.size() > 0 && !msgOnScreen.contains(hisMsg)) {
                        synchronized (showTimes) {
                            if (showTimes.containsKey(hisMsg)) {
                                showTimes.put(hisMsg, showTimes.get(hisMsg) + 1);
                            } else {
                                showTimes.put(hisMsg, 1);
                            }
                        }

                        msgOnScreen.add(hisMsg);

                        ShootItem item = mIdleList.remove(0);
                        item.processView(hisMsg);
                        item.initSpeed();
                        // Claims a free slot bit; the tick frees it once the item has left the
                        // screen.
                        item.mIndex = getRandomHeightIndex(item.mIsMyself);
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.topMargin = SHOOT_HEIGHT_ARRAY[item.mIndex];
                        // Keeps the item's bottom on screen: on a 700 px screen, a 100 px item
                        // with topMargin 650 is moved up to 600.
                        if(SCREEN_HEIGHT  - lp.topMargin < item.getHeight()) {
                            lp.topMargin = SCREEN_HEIGHT - item.getHeight();
                        }
                        // Starts just past the right edge, using the width measured in processView
                        // for the matching negative right margin.
                        lp.leftMargin = SCREEN_Width;
                        lp.rightMargin = -item.getMeasuredWidth();
                        mRootView.addView(item, lp);
                        mUsedList.add(item);
                        // Only posts a tick if none is pending.
                        startAnimation();
                    }
                }
            });
            return true;
        }
        return success;
    }

    /**
     * mUsedList only grows when the posted runnables run, so during this loop the size check sees
     * the count from before the call; addMessage applies its own pool checks.
     */
    public void setChatList(List<DriftBottleMsg> chatList) {
        for (DriftBottleMsg msg : chatList) {
            if (mUsedList.size() < MAX_COUNT) {
                addMessage(msg);
            }
        }
        // Restarts the tick for items already flying; items added above start it from their own
        // runnables.
        if (mUsedList.size() > 0) {
            startAnimation();
        }
    }

    /**
     * Takes a one-bit mask, not an index, and works as test-and-set: a free bit is claimed in
     * mTakedHeight before true is returned.
     */
    private boolean isHeightValid(int height) {
        VoipLog.d(TAG, "isHeightValid position : " + height);
        boolean valid = false;
        if ((mTakedHeight & height) == 0) {
            mTakedHeight |= height;
            valid = true;
        }
        return valid;
    }

    /**
     * Draws indexes uniformly from 0 to 9 until one is free. For example, with slots 0 to 7 taken,
     * each try succeeds with a chance of 2 in 10. The pool holds at most MAX_COUNT items, so at
     * most 8 bits are set and the loop ends.
     */
    private int getRandomHeightIndex(boolean isMine) {
        int index;
        do {
            int position;
            index = (int) (SHOOT_HEIGHT_ARRAY.length * Math.random());
            position = 1 << index;
            if (isHeightValid(position)) {
                break;
            }
        } while (true);
        VoipLog.d(TAG, "getRandomHeight index : " + index);
        return index;
    }
    /**
     * The flag stops repeated starts: one tick is pending while it is set.
     */
    private void startAnimation() {
        if (!mIsStartAnimation) {
            mIsStartAnimation = true;
            GlobalData.globalUIHandler.postDelayed(mShootAnimator, FRAME_TIME);
            mRootView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes any pending tick and hides mRootView. Items keep their margins and continue from
     * there when startAnimation runs.
     */
    private void stopAnimation() {
        if (mIsStartAnimation) {
            GlobalData.globalUIHandler.removeCallbacks(mShootAnimator);
            mRootView.setVisibility(View.GONE);
            mIsStartAnimation = false;
        }
    }

    /**
     * Acts only when the paused state changes. While paused, resume does not restart the tick and
     * ShootTask adds nothing.
     */
    public void update(boolean isPaused) {
        if (mIsPaused != isPaused) {
            mIsPaused = isPaused;
            if (mIsPaused) {
                stopAnimation();
            } else {
                startAnimation();
            }
        }
    }

    /**
     * EventBus calls this on the main thread for each DriftBottleMsgReadyEvent; repeated events
     * change nothing once the task is scheduled.
     */
    public void onEventMainThread(DriftBottleMsgReadyEvent event){
        VoipLog.d(TAG , "start timer");
        //start Timer
        startTimer();
    }

    /**
     * Schedules ShootTask only once: the first run comes after GET_SHOOT_PERIOD, then one every
     * GET_SHOOT_PERIOD ms. After destroy, mTimer is null and this does nothing.
     */
    public void startTimer(){
        if(mTimer != null && mShootTask == null){
            mShootTask = new ShootTask();
            mTimer.schedule(mShootTask , GET_SHOOT_PERIOD , GET_SHOOT_PERIOD);
        }
    }

    /**
     * Stops every source of work before clearing the lists: EventBus events, the timer task and
     * the pending tick.
     */
    public void destroy() {
        EventBus.getDefault().unregister(this);
        if(mShootTask != null){
            mShootTask.cancel();
            mShootTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        GlobalData.globalUIHandler.removeCallbacks(mShootAnimator);
        mUsedList.clear();
        mIdleList.clear();
    }

    /**
     * Marking the screen as not in front also stops ShootTask from adding messages.
     */
    public void pause() {
        mIsFront = false;
        stopAnimation();
    }

    /**
     * Restarts the tick only if update has not paused it.
     */
    public void resume() {
        mIsFront = true;
        if (!mIsPaused) {
            startAnimation();
        }
    }

    /**
     * Runs on the Timer's own thread and feeds at most one message per run.
     */
    private class ShootTask extends TimerTask{

        @Override
        public void run() {
            if(mIsFront && !mIsPaused && mUsedList.size()<MAX_COUNT){
                DriftBottleMsg msg = DriftBottleCache.getInstance().nextDriftBottleMsg();
                boolean isAbond = false;
                // Falls back to the oldest cached message when DriftBottleCache has none. It is
                // taken out of the cache and the map, so addMessage below appends it again as new
                // and cached messages cycle from oldest to newest.
                if (msg == null && mCachedMsgList.size() > 0) {
                    VoipLog.v("DriftBottle remove" + mCachedMsgList.get(0).getFromId());
                    driftBottleMsgMap.remove(mCachedMsgList.get(0).getFromId());
                    msg = mCachedMsgList.remove(0);
                    synchronized (showTimes) {
                        // Parsed as (counted and at least 2) or (sent by this account). Either way
                        // the message is dropped from the cycle and its count is removed, while a
                        // message shown once still gets a second showing.
                        if (showTimes.containsKey(msg) && showTimes.get(msg) >= 2 || msg.getFromId() == VTAccountManager.getInstance().getVoipIdAsLong()) {
                            isAbond = true;
                            showTimes.remove(msg);
                        }
                    }
                }
                // When both sources are empty, msg is null and addMessage returns false without
                // doing anything.
                if(!isAbond)
                    addMessage(msg);
            }
        }
    }
}
