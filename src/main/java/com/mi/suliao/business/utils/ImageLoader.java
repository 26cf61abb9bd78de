package com.mi.suliao.business.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mi.suliao.log.VoipLog;

import java.io.InputStream;

/**
 * Decodes images no larger than a pixel budget: the image is shrunk by a power of two until its
 * width times height fits, so a 4000x3000 photo for a budget of 102400 is read at 1/16 (250x187).
 */
public class ImageLoader {

    public static Bitmap getBitmap(String path, int maxPixels) {
        return getBitmap(path, maxPixels, new BitmapFactory.Options());
    }

    /** options supplies the decoding settings (such as inPreferredConfig); its size is set here. */
    public static Bitmap getBitmap(String path, int maxPixels, BitmapFactory.Options options) {
        InputStreamLoader loader = new InputStreamLoader(path);
        try {
            return decode(loader, maxPixels, options);
        } finally {
            loader.close();
        }
    }

    public static Bitmap getBitmap(int resId, int maxPixels, Context context) {
        InputStreamLoader loader = new InputStreamLoader(resId);
        try {
            return decode(loader, maxPixels, new BitmapFactory.Options());
        } finally {
            loader.close();
        }
    }

    /** The image's bounds (outWidth, outHeight, outMimeType), its pixels not read. */
    public static BitmapFactory.Options getBitmapSize(InputStreamLoader loader) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = loader.get();
        if (in != null) {
            BitmapFactory.decodeStream(in, null, options);
        }
        loader.close();
        return options;
    }

    /** Null when the data cannot be read or decoded, or memory runs out. */
    static Bitmap decode(InputStreamLoader loader, int maxPixels, BitmapFactory.Options options) {
        BitmapFactory.Options bounds = getBitmapSize(loader);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (maxPixels > 0 && (long) (bounds.outWidth / sample) * (bounds.outHeight / sample) > maxPixels) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        InputStream in = loader.get();
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (OutOfMemoryError e) {
            VoipLog.e("out of memory decoding an image at 1/" + sample);
            return null;
        }
    }
}
