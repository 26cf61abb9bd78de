/*
 * Tracks the MiLink connection state reported by the SDK callbacks, posts a status-change event on
 * every update and tells registered listeners about connect or disconnect on server state updates.
 * The three callbacks share mCurrentState, which isConnected reads. Each callback also calls sync,
 * which pulls drift bottle messages every time and then runs a sync request limited by
 * mLastSyncTime. The sync runs on the calling thread, not on a separate one.
 */
package com.mi.suliao.milinkclient;

import com.mi.milink.sdk.client.MiLinkObserver;
import com.mi.suliao.business.cache.DriftBottleCache;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.eventbus.VtalkEvent;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.signal.SignalSenderWorker;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MLinkStatusObserver extends MiLinkObserver {
    //60秒
    private static final long SYNC_INTERVAL = 1 * 60 * 1000;
    /**
     * Eager singleton built at class load; the constructor is private, so getInstance is the only
     * way to reach it.
     */
    private static MLinkStatusObserver sInstance = new MLinkStatusObserver();
    private List<MLinkStatusListener> mListeners;
    /**
     * Starting at 0 makes the first time check pass as soon as the server state is 2, because the
     * elapsed time is then the whole epoch time.
     */
    private long mLastSyncTime = 0;
    /**
     * Written by all three state callbacks; onLoginStateUpdate collapses it to either 2 or 0.
     */
    private int mCurrentState;
    /**
     * Called directly from sync, so it runs on whichever SDK callback thread triggered the update.
     */
    private Runnable mSyncRunnable = new Runnable() {
        @Override
        public void run() {
            VoipLog.v("MLinkStatusObserver syncRunnable");
            if (MiLinkClientAdapter.getsInstance().getMilinkclient().getServerState() == 2) { // 还被踢的时候 服务是2，但是登录状态没有true
                // The time is stamped only after a request is actually sent, so an attempt skipped
                // for lack of a voip id or login does not start a new 60-second wait.
                if (System.currentTimeMillis() - mLastSyncTime > SYNC_INTERVAL) {
                    VoipLog.v("MLinkStatusObserver", "Sync start running");
                    if (VTAccountManager.getInstance().getVoipIdAsLong() > 0 &&
                            MiLinkClientAdapter.getsInstance().getMilinkclient().isMiLinkLogined()) {
                        SignalSenderWorker.getInstance().sendSyncRequest();
                        mLastSyncTime = System.currentTimeMillis();
                    }
                }
            }
        }
    };

    /**
     * Private so that sInstance stays the only instance; the listener list is created empty here.
     */
    private MLinkStatusObserver() {
        super();
        mListeners = new ArrayList<MLinkStatusListener>();
    }

    public static MLinkStatusObserver getInstance() {
        return sInstance;
    }

    public boolean isConnected() {
        return mCurrentState == 2;
    }

    /**
     * Duplicates are rejected by equals, so a listener added twice is still called once per
     * update.
     */
    public void addMLinkStatusListener(MLinkStatusListener lintener) {
        if (!mListeners.contains(lintener)) {
            mListeners.add(lintener);
        }
    }

    public void removeMLinkStatusListener(MLinkStatusListener listener) {
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    @Override
    public void onSuicideTime(int servicePid) {
    }

    @Override
    public void onInternalError(int errCode, String errMsg) {
    }

    @Override
    public void onServiceConnected(long timePoint) {
        VoipLog.v("MLinkStatusObserver onServiceConnected, timePoint=" + timePoint);
        // Reads the state straight from the client because this callback carries no state
        // argument; unlike onServerStateUpdate, it does not notify listeners.
        mCurrentState = MiLinkClientAdapter.getsInstance().getMilinkclient().getServerState();
        EventBus.getDefault().post(new VtalkEvent.MilinkStatusChangeEvent());
        sync();
    }

    @Override
    public void onServerStateUpdate(int oldState, int newState) {
        VoipLog.v("MLinkStatusObserver onServerStateUpdate, oldState=" + oldState + ", newState=" + newState);
        mCurrentState = newState;
        // Here sync runs before the event is posted and listeners are called, while the other two
        // callbacks post first.
        sync();
        EventBus.getDefault().post(new VtalkEvent.MilinkStatusChangeEvent());
        // Any state other than 2 counts as a disconnect, so a move between two non-2 states still
        // calls onMLinkDisconnect again.
        if (newState == 2) {
            for (MLinkStatusListener listener : mListeners) {
                listener.onMLinkConnect();
            }
        } else {
            for (MLinkStatusListener listener : mListeners) {
                listener.onMLinkDisconnect();
            }
        }
    }

    @Override
    public void onLoginStateUpdate(int loginState) {
        VoipLog.v("MLinkStatusObserver onLoginStateUpdate ,i=" + loginState);
        // Mapping every other login state to 0 means isConnected is true only for login state 2.
        if (loginState == 2) {
            mCurrentState = 2;
        } else {
            mCurrentState = 0;
        }
        EventBus.getDefault().post(new VtalkEvent.MilinkStatusChangeEvent());
        sync();
    }

    private void sync() {
        // The drift bottle pull happens on every sync call, whatever the sync interval says.
        DriftBottleCache.getInstance().pullDriftBottleMsg();
        VoipLog.v("MLinkStatusObserver sync");
        mSyncRunnable.run();
    }

    public interface MLinkStatusListener {
        void onMLinkConnect();

        void onMLinkDisconnect();
    }

}
