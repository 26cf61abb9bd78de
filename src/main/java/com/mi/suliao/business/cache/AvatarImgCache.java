/*
 * Keeps avatar bitmaps in a single process-wide LruCache keyed by string, bounded by the total of
 * ImageCacheUtils.getBitmapSize over the entries rather than by entry count.
 */
package com.mi.suliao.business.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.mi.suliao.business.utils.ImageCacheUtils;

public class AvatarImgCache {
    private static AvatarImgCache sInstance;
    /**
     * The budget is 2 * 1024 * 1024 = 2,097,152, in whatever unit sizeOf returns.
     */
    final int MAX_MEM_SIZE = 1024 * 1024 * 2;
    private LruCache<String, Bitmap> mMemoryCache;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public synchronized static AvatarImgCache getInstance() {
        if (sInstance == null) {
            sInstance = new AvatarImgCache();
        }
        return sInstance;
    }

    private AvatarImgCache() {
        mMemoryCache = new LruCache<String, Bitmap>(MAX_MEM_SIZE) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return null == bitmap ? 0 : ImageCacheUtils.getBitmapSize(bitmap);
            }
        };
    }

    /**
     * Null keys or bitmaps are ignored here instead of reaching LruCache.put, which rejects them.
     */
    public void addBitmapToMemCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null && mMemoryCache != null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        if (mMemoryCache != null) {
            final Bitmap memBitmap = mMemoryCache.get(key);
            // A recycled bitmap cannot be drawn, so it is evicted and reported as a miss, and the
            // caller reloads it.
            if (memBitmap != null && !memBitmap.isRecycled()) {
                return memBitmap;
            } else if (memBitmap != null && memBitmap.isRecycled()) {
                mMemoryCache.remove(key);
            }
        }
        return null;
    }

}
