// Replacement of the native image filter library that ImageFilterActivity was written against:
// computes the effects that R.array.gpuimage_effect_arr names (grayscale, warm, cool) from a
// bitmap's pixels, in Java, and returns the filtered ARGB pixels.
package com.mi.suliao.stub.gpuimage;

import android.graphics.Bitmap;

public final class GPUImageFilters {
    private GPUImageFilters() {
    }

    /** The bitmap's pixels with the named effect applied, or null for an effect it doesn't know. */
    public static int[] apply(Bitmap src, String effect) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        int warmth = "warm".equals(effect) ? 30 : "cool".equals(effect) ? -30 : 0;
        if (warmth == 0 && !"grayscale".equals(effect)) {
            return null;
        }
        for (int i = 0; i < px.length; i++) {
            int a = px[i] >>> 24;
            int r = (px[i] >> 16) & 0xff;
            int g = (px[i] >> 8) & 0xff;
            int b = px[i] & 0xff;
            if (warmth == 0) {
                r = g = b = (r * 299 + g * 587 + b * 114) / 1000;
            } else {
                r = clamp(r + warmth);
                b = clamp(b - warmth);
            }
            px[i] = a << 24 | r << 16 | g << 8 | b;
        }
        return px;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
