package com.mi.suliao.business.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mi.suliao.log.VoipLog;

public class BitmapReader {

    /**
     * The largest power of two by which the image whose bounds options holds can be shrunk while
     * both sides stay at least reqWidth and reqHeight; 1 when it is already small.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight) {
        int sample = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sample;
        }
        while (options.outWidth / (sample * 2) >= reqWidth
                && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    /** Decodes the file with options; null when it cannot be decoded or memory runs out. */
    public static Bitmap decodeBmpFromFile(String path, BitmapFactory.Options options) {
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            VoipLog.e("out of memory decoding " + path);
            return null;
        }
    }
}
