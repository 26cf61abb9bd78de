/*
 * Fits the box blur to the bitmap filter interface: a null bitmap gives null, and any other bitmap
 * is blurred with a fixed radius of 30.
 */
package com.mi.suliao.business.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.mi.suliao.business.view.BitmapFilter;

public class BoxBlurFilter implements BitmapFilter {
    @Override
    public Bitmap filter(Bitmap bmp, Context context) {
        if (bmp == null) {
            return null;
        }

        final int radius = 30;
        return BoxBlur.fastblur(bmp, radius);
    }

    @Override
    public String getId() {
        return "BoxBlurFilter";
    }
}
