/*
 * Turns an origin Bitmap into a filtered Bitmap using a Context, and names the filter by a string
 * id.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.graphics.Bitmap;

public interface BitmapFilter {
    public Bitmap filter(Bitmap origin, Context context);

    public String getId();
}
