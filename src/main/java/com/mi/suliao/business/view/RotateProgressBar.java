package com.mi.suliao.business.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * The pull-down refresh spinner: it turns with the finger's pull, and spins on its own while
 * indeterminate (refreshing).
 */
public class RotateProgressBar extends ImageView {
    private boolean mIndeterminate;

    public RotateProgressBar(Context context) {
        super(context);
    }

    public RotateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turns the spinner by the pulled distance in pixels, one degree per pixel.
     */
    public void setRotate(float distance) {
        if (!mIndeterminate) {
            setRotation(distance % 360);
        }
    }

    public void setIndeterminate(boolean indeterminate) {
        mIndeterminate = indeterminate;
        if (indeterminate) {
            RotateAnimation spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            spin.setDuration(800);
            spin.setRepeatCount(Animation.INFINITE);
            spin.setInterpolator(new LinearInterpolator());
            startAnimation(spin);
        } else {
            clearAnimation();
        }
    }
}
