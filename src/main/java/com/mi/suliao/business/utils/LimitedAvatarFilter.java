/*
 * Bitmap filter that rescales an avatar so that its width and height each fall within a minimum
 * and a maximum. The default limits are converted from dip to pixels when the class loads. Each
 * side is clamped on its own, so the aspect ratio can change.
 */
package com.mi.suliao.business.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.mi.suliao.business.view.BitmapFilter;

public class LimitedAvatarFilter implements BitmapFilter {

    public static final int DEFAULT_MAX_SIZE = DisplayUtils.dip2px(93.33f);
    public static final int DEFAULT_MIN_SIZE = DisplayUtils.dip2px(46.77f);

    private int mMaxSize;
    private int mMinSize;

    public LimitedAvatarFilter() {
        this.mMaxSize = DEFAULT_MAX_SIZE;
        this.mMinSize = DEFAULT_MIN_SIZE;
    }

    public LimitedAvatarFilter(int maxSize, int minSize) {
        this.mMaxSize = maxSize;
        this.mMinSize = minSize;
    }

    @Override
    public Bitmap filter(Bitmap input, Context context) {
        return input == null ? null : ImageUtils.scaleBitmapToDesire(input, getLimitedSize(input.getWidth()),
                getLimitedSize(input.getHeight()), true);
    }

    /**
     * Clamps into the range: with a maximum of 140 and a minimum of 70, 50 becomes 70, 200 becomes
     * 140 and 100 stays 100.
     */
    private int getLimitedSize(int initSize) {
        if (initSize < mMinSize) {
            initSize = mMinSize;
        } else if (initSize > mMaxSize) {
            initSize = mMaxSize;
        }
        return initSize;
    }

    /**
     * The id includes the max and min sizes.
     */
    @Override
    public String getId() {
        return "LimitedAvatarFilter_" + mMaxSize + "_" + mMinSize;
    }

}
