/*
 * Registers the group, avatar-data and user caches under their tags. loadCaches runs each cache's
 * one-time load on ThreadPool, but only when the current account has a positive voip id.
 */
package com.mi.suliao.business.cache;

import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.manager.VTAccountManager;

import java.util.HashMap;

public class CacheManager {

    private static CacheManager sInstance = new CacheManager();

    public static CacheManager getInstance() {
        return sInstance;
    }

    /**
     * Entries are keyed by getTag, so two caches that returned the same tag would overwrite each
     * other.
     */
    private final HashMap<String, CommonCache> CACHE_MAP = new HashMap<String, CommonCache>();

    private CacheManager() {
        CACHE_MAP.put(GroupCache.getInstance().getTag(), GroupCache.getInstance());
        CACHE_MAP.put(AvatarDataCache.getInstance().getTag(), AvatarDataCache.getInstance());
        CACHE_MAP.put(UserCache.getInstance().getTag(), UserCache.getInstance());
    }

    private void ensureCacheLoaded() {
        for (CommonCache cache : CACHE_MAP.values()) {
            cache.ensureCacheDataLoaded();
        }
    }

    /**
     * Does nothing before login. Calling it again is cheap, because each cache's
     * ensureCacheDataLoaded loads only once.
     */
    public void loadCaches() {
        if (VTAccountManager.getInstance().getVoipIdAsLong() > 0) {
            ThreadPool.runOnPool(new Runnable() {

                @Override
                public void run() {
                    ensureCacheLoaded();
                }
            });
        }
    }
}
