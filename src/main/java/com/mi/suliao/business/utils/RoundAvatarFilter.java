/*
 * Returns ImageUtils.circleBitmap of the input, with the smaller side as size and 0 as last
 * argument, or null for null input; getId gives a fixed key.
 */
package com.mi.suliao.business.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.mi.suliao.business.view.BitmapFilter;

public class RoundAvatarFilter implements BitmapFilter {
    @Override
    public Bitmap filter(Bitmap in, Context context) {
        if (in == null) {
            return null;
        }
        return ImageUtils.circleBitmap(in, Math.min(in.getWidth(), in.getHeight()), 0);
    }

    @Override
    public String getId() {
        return "RoundAvatarFilter";
    }
}
