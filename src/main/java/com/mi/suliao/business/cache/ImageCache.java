package com.mi.suliao.business.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.mi.suliao.business.utils.ImageCacheUtils;
import com.mi.suliao.business.utils.ImageLoader;
import com.mi.suliao.log.VoipLog;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Decoded bitmaps in a memory LRU bounded by their byte size, backed by a DiskLruCache of their
 * compressed files in the app's cache folder under the cache's name.
 */
public class ImageCache {
    private static final long DISK_CACHE_SIZE = 50 * 1024 * 1024;

    private final LruCache<String, Bitmap> mMemoryCache;
    private final DiskLruCache mDiskLruCache;

    public static class ImageCacheParams {
        public final String uniqueName;
        /** Bytes of decoded bitmaps kept in memory. */
        public final int memCacheSize;

        public ImageCacheParams(String uniqueName, int memCacheSize) {
            this.uniqueName = uniqueName;
            this.memCacheSize = memCacheSize;
        }
    }

    public ImageCache(Context context, ImageCacheParams params) {
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return ImageCacheUtils.getBitmapSize(bitmap);
            }
        };
        mDiskLruCache = DiskLruCache.open(new File(context.getCacheDir(), params.uniqueName), DISK_CACHE_SIZE);
    }

    /** Null when the cache folder could not be made. */
    public DiskLruCache getDiskLruCache() {
        return mDiskLruCache;
    }

    public void addBitmapToMemCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    /** A recycled bitmap can't be drawn: it is dropped and counts as a miss. */
    public Bitmap getBitmapFromMemCache(String key) {
        if (key == null) {
            return null;
        }
        Bitmap bitmap = mMemoryCache.get(key);
        if (bitmap != null && bitmap.isRecycled()) {
            mMemoryCache.remove(key);
            return null;
        }
        return bitmap;
    }

    /** Stored as PNG when the bitmap has transparency, else as JPEG. */
    public void addBitmapToDiskCache(String key, Bitmap bitmap) {
        if (bitmap != null) {
            addBitmapToDiskCache(key, bitmap, bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG
                    : Bitmap.CompressFormat.JPEG, 90);
        }
    }

    public void addBitmapToDiskCache(String key, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        if (mDiskLruCache == null || TextUtils.isEmpty(key) || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (bitmap.compress(format, quality, out)) {
            mDiskLruCache.put(key, out.toByteArray());
        } else {
            VoipLog.w("ImageCache cannot compress " + key);
        }
    }

    /**
     * The stored image of key, shrunk to about width x height pixels when both are positive, in
     * config when it is given; null when none is stored.
     */
    public Bitmap getBitmapFromDiskCache(String key, int width, int height, Bitmap.Config config) {
        if (mDiskLruCache == null || TextUtils.isEmpty(key)) {
            return null;
        }
        DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
        if (snapshot == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (config != null) {
            options.inPreferredConfig = config;
        }
        int maxPixels = (width > 0 && height > 0) ? width * height : 0;
        return ImageLoader.getBitmap(snapshot.getFile().getPath(), maxPixels, options);
    }
}
