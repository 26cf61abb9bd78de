/*
 * Base for caches that load their data lazily, once, under mLoadingLock; subclasses supply the
 * loading, the tag and the change notification.
 */
package com.mi.suliao.business.cache;

public abstract class CommonCache {

    protected abstract String getTag();

    protected abstract void loadDatas();

    protected abstract void notifyCacheChanged(Object... arg);

    protected Object mLoadingLock = new Object();
    protected boolean mInitialized = false;

    public void ensureCacheDataLoaded() {
        synchronized (mLoadingLock) {
            if (!mInitialized) {
                loadDatas();
            }
            // If loadDatas throws, this line is not reached, so the next call retries the load. An
            // empty load still counts as done.
            mInitialized = true;
        }
    }

}
