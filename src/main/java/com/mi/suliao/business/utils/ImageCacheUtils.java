package com.mi.suliao.business.utils;

import android.graphics.Bitmap;

public class ImageCacheUtils {

    /** The memory a bitmap takes, in bytes: what memory caches count against their limit. */
    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getByteCount();
    }
}
