/*
 * Buffers drift bottle messages in two lists: incoming batches go to mShootCache, and
 * nextDriftBottleMsg hands them out from mUICacheList. When the UI list runs dry, the whole shoot
 * cache moves into it. Refills go through pullMsg, which allows at most one request per TIME_GAP
 * and posts syncRunable on its own handler thread to call DriftBottleAdapter.syncMessage. The
 * public methods share LOCK. A DriftBottleMsgReadyEvent is posted when the shoot cache goes from
 * empty to non-empty.
 */
package com.mi.suliao.business.cache;

import android.os.Message;
import android.text.TextUtils;

import com.mi.suliao.business.event.DriftBottleMsgReadyEvent;
import com.mi.suliao.business.model.DriftBottleMsg;
import com.mi.suliao.common.CustomHandlerThread;
import com.mi.suliao.driftbottle.DriftBottleAdapter;
import com.mi.suliao.log.VoipLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DriftBottleCache {

    /**
     * Minimum gap of 10 seconds between scheduled pulls, counted from when the last pull was
     * scheduled.
     */
    public static int TIME_GAP = 10 * 1000;
    public final String TAG = "DRIFT_BOTTLE_CACHE";

    private final int CACHE_SIZE = 60;
    private final int MAX_CACHE_SIZE = 120;
    private int index = 0;
    private final int WARNING_LEVEL = 2;
    private static final DriftBottleCache instance = new DriftBottleCache();
    private final Object LOCK = new Object();
    /**
     * Sender ids already accepted; a later message from the same sender replaces the earlier one
     * instead of being added alongside it.
     */
    private Set<Long> mSeqSet = new HashSet<Long>();
    private CustomHandlerThread mThread = new CustomHandlerThread("DriftBottleCache") {

        @Override
        protected void processMessage(Message msg) {
        }

    };

    private List<DriftBottleMsg> mShootCache = Collections
            .synchronizedList(new ArrayList<DriftBottleMsg>());
    private List<DriftBottleMsg> mUICacheList = new ArrayList<DriftBottleMsg>();

    volatile boolean isSyncing = false;
    long mLastSyncTime = 0;

    public static DriftBottleCache getInstance() {
        return instance;
    }

    private DriftBottleCache() {

    }

    public DriftBottleMsg nextDriftBottleMsg() {
        synchronized (LOCK) {
            VoipLog.v(TAG, "nextDriftBottleMsg");
            // A null result only means nothing is buffered yet; a pull is scheduled one second
            // later, and the ready event tells callers when to try again.
            if (mShootCache.isEmpty() && mUICacheList.isEmpty()) {
                pullMsg(1000);
                return null;
            }
            // For example, with an empty UI list and 5 queued messages, all 5 move over, the shoot
            // cache is emptied and a pull is scheduled; one message is returned and 4 remain.
            if (mUICacheList.isEmpty()) {
                mUICacheList.addAll(mShootCache);
                mShootCache.clear();
                pullMsg(1000);
            }
            VoipLog.v(TAG, mUICacheList.get(0).getText().toString());
            return mUICacheList.remove(0);
        }
    }

    public void newSendDriftBottleMsg(DriftBottleMsg value) {
        synchronized (LOCK) {
            // A message the user just sent goes to the front, so it is the next one handed out.
            mUICacheList.add(0, value);
            VoipLog.v(TAG, mUICacheList.get(0).getText().toString());
        }
    }

    public void addNewDriftBottleMsg(List<DriftBottleMsg> value) {
        synchronized (LOCK) {
            VoipLog.v(TAG, "addNewDriftBottleMsg value.size=" + value.size());
            VoipLog.v(TAG, "mShootCache.size =" + mShootCache.size());
            VoipLog.v(TAG, "Current index" + index);
            int size = mShootCache.size();
            for (DriftBottleMsg msg : value) {
                // New sender: the message is kept only if it has text. Known sender: a message
                // with text replaces that sender's queued message and moves to the end; if that
                // earlier message already went to the UI list, the new one is simply appended.
                if (!mSeqSet.contains(msg.getFromId()))
                {
                    if (!TextUtils.isEmpty(msg.getText())) {
                        mShootCache.add(msg);
                        mSeqSet.add(msg.getFromId());
                    }
                    continue;
                } else {
                    if (TextUtils.isEmpty(msg.getText())) {
                        continue;
                    }
                    // The loop breaks right after remove, so the for-each iterator is never
                    // advanced after the list changes, which would throw
                    // ConcurrentModificationException.
                    for (DriftBottleMsg cMsg : mShootCache)
                        if (cMsg.getFromId() == msg.getFromId())
                        {
                            mShootCache.remove(cMsg);
                            break;
                        }
                    mShootCache.add(msg);
                    VoipLog.d(TAG, " msg is already in cache msg=" + msg.toString());
                }
            }
            VoipLog.v(TAG, "mShootCache.size =" + mShootCache.size());
            // size was taken before the loop, so the event fires only when the cache goes from
            // empty to non-empty, not for every batch.
            if (size == 0 && mShootCache.size() != 0) {
                DriftBottleMsgReadyEvent event = new DriftBottleMsgReadyEvent();
                EventBus.getDefault().post(event);
            }
            if (mShootCache.isEmpty()) {
                pullMsg(1000);
            }
        }
    }

    private void pullMsg(long delay) {

        // Callers hold LOCK, but isSyncing is written on the handler thread, which is why it is
        // volatile. If a sync is running, or the last one was scheduled less than TIME_GAP ago,
        // the request is dropped.
        if (isSyncing || System.currentTimeMillis() - mLastSyncTime < TIME_GAP) {
            return;
        }
        mLastSyncTime = System.currentTimeMillis();
        // Removing any pending run first leaves at most one queued sync.
        mThread.getHandler().removeCallbacks(syncRunable);
        mThread.getHandler().postDelayed(syncRunable, delay);
    }

    public void pullDriftBottleMsg() {
        synchronized (LOCK) {
            // Pulls right away (delay 0) when fewer than WARNING_LEVEL, that is 2, messages are
            // buffered.
            if (mShootCache.isEmpty() || mShootCache.size() < WARNING_LEVEL) {
                pullMsg(0);
            }
        }
    }

    Runnable syncRunable = new Runnable() {
        public void run() {
            isSyncing = true;
            // The check is repeated when the runnable runs, because a batch may have arrived
            // during the delay. mShootCache is a synchronized list, so it can be read here without
            // LOCK.
            if (mShootCache.isEmpty() || mShootCache.size() < WARNING_LEVEL) {
                DriftBottleAdapter.getInstance().syncMessage();
            }
            isSyncing = false;
        }
    };

}
