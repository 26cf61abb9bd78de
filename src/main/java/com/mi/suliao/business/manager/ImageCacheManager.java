package com.mi.suliao.business.manager;

import android.content.Context;

import com.mi.suliao.business.cache.ImageCache;

import java.util.HashMap;

/**
 * The process's image caches by name, each made once. The application makes the common one with
 * its memory size at start; a cache asked for by name alone before that gets a default size.
 */
public class ImageCacheManager {
    private static final int DEFAULT_MEM_CACHE_SIZE = 4 * 1024 * 1024;

    private static final HashMap<String, ImageCache> sCaches = new HashMap<String, ImageCache>();

    public static synchronized ImageCache get(Context context, ImageCache.ImageCacheParams params) {
        ImageCache cache = sCaches.get(params.uniqueName);
        if (cache == null) {
            cache = new ImageCache(context.getApplicationContext(), params);
            sCaches.put(params.uniqueName, cache);
        }
        return cache;
    }

    public static ImageCache get(Context context, String uniqueName) {
        return get(context, new ImageCache.ImageCacheParams(uniqueName, DEFAULT_MEM_CACHE_SIZE));
    }
}
