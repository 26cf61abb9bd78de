/*
 * Makes a round avatar through ImageUtils.circleBitmap. It passes mStrokeWidth, which defaults to
 * 0.67 dip in pixels, and a size that is mDefaultAvatarWidth when positive, else the smaller
 * bitmap side; null input gives null. getId puts both values into the key, e.g.
 * RoundAvatarWithPaddingFilter_2_0, so filters configured differently get distinct ids.
 */
package com.mi.suliao.business.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.mi.suliao.business.view.BitmapFilter;

public class RoundAvatarWithPaddingFilter implements BitmapFilter {
    public static final int AVATAR_PADDING_WIDTH = DisplayUtils.dip2px(0.67f);

    public int mStrokeWidth = AVATAR_PADDING_WIDTH;
    public int mDefaultAvatarWidth = 0;

    public RoundAvatarWithPaddingFilter() {

    }

    public RoundAvatarWithPaddingFilter(int borderWidth) {
        mStrokeWidth = borderWidth;
    }

    public RoundAvatarWithPaddingFilter(int borderWidth, int defaultWidth) {
        mStrokeWidth = borderWidth;
        mDefaultAvatarWidth = defaultWidth;
    }

    @Override
    public Bitmap filter(Bitmap in, Context context) {
        if (in == null) {
            return null;
        }
        return ImageUtils.circleBitmap(in,
                mDefaultAvatarWidth > 0 ? mDefaultAvatarWidth : Math.min(in.getWidth(), in.getHeight()),
                mStrokeWidth);
    }

    @Override
    public String getId() {
        return "RoundAvatarWithPaddingFilter_" + mStrokeWidth + "_" + mDefaultAvatarWidth;
    }
}
