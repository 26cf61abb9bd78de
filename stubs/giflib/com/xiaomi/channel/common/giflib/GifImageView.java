// Replacement for the gif library's image view: an ImageView that shows GIF resources through
// GifDrawable (animated) and starts the animation of the drawable it shows.
package com.xiaomi.channel.common.giflib;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mi.suliao.business.common.BaseMeta;

import java.io.IOException;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** A GIF resource is shown animated; any other resource as ImageView shows it. */
    @Override
    public void setImageResource(int resId) {
        GifDrawable gif = null;
        try {
            gif = new GifDrawable(getResources().openRawResource(resId));
        } catch (IOException | RuntimeException e) {
            // not a GIF (or not a file resource)
        }
        if (gif != null) {
            setImageDrawable(gif);
            gif.start();
        } else {
            super.setImageResource(resId);
        }
    }

    /** Sets the picture that will be shown, with the drawable to show until it has loaded. */
    public void setMeta(BaseMeta meta, Drawable empty) {
        setImageDrawable(empty);
    }

    public void startDrawableAnimation() {
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).stop();
        }
        super.onDetachedFromWindow();
    }
}
