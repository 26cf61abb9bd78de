/*
 * Bitmap filter that reports a fixed id and returns its input bitmap unchanged.
 */
package com.mi.suliao.business.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.mi.suliao.business.view.BitmapFilter;

public class RectAvatarFilter implements BitmapFilter {
    static final float radius = DisplayUtils.dip2px(2.33f);

    @Override
    public String getId() {
        return "RectAvatarFilter";
    }

    @Override
    public Bitmap filter(Bitmap input, Context context) {
        // Hands back the same instance, not a copy.
        return input;
    }
}
