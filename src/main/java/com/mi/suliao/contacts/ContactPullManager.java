/*
 * Schedules pulls of new friends and user profiles on the contacts handler thread when the app
 * comes to the foreground. A pull runs at once unless one was sent in the last fifteen minutes.
 * Pulls are skipped until the first contact upload is done.
 */
package com.mi.suliao.contacts;

import com.mi.suliao.log.VoipLog;

public class ContactPullManager {
    private static final String TAG = ContactPullManager.class.getSimpleName();

    private static ContactPullManager sInstance = new ContactPullManager();

    private long mLastPullTime;
    private boolean mIsForeground = true;

    public static ContactPullManager getInstance() {
        return sInstance;
    }

    private ContactPullManager() {

    }

    public void setForeground(boolean isForeground) {
        mIsForeground = isForeground;
        if (mIsForeground) {
            // Example: five minutes after the last pull, 300000 < 900000, so the next pull waits a
            // full fifteen minutes, not the remaining ten. mLastPullTime starts at 0, so the first
            // foreground call pulls at once.
            if (System.currentTimeMillis() - mLastPullTime < 15 * 60 * 1000) {
                pullDelay(15 * 60 * 1000);
            } else {
                pullWhenForeground();
            }
        }
    }

    private void pullWhenForeground() {
        VoipLog.v(TAG + " pullWhenForeground() ");
        pullDelay(0);
    }

    public void pullDelay(long delayTime) {
        VoipLog.v(TAG + " pullDelay(), delayTime=" + delayTime);
        // Removing first keeps at most one pending pull, so repeated calls restart the delay
        // instead of queuing extra pulls.
        ContactsManager.getInstance().getHandler().removeCallbacks(mRunnable);
        ContactsManager.getInstance().getHandler().postDelayed(mRunnable, delayTime);
    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (!ContactsManager.getInstance().isFirstUpload()) {
                ContactsManager.getInstance().sendGetNewFriendsReqAsync();
                ContactsManager.getInstance().sendUpdateUserProfileReqAsync();
                mLastPullTime = System.currentTimeMillis();
            }
        }
    };
}
