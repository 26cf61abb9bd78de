package com.mi.suliao.business.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's base text view, under TopButtonV6 and the chat items' text overlays.
 */
public class MLTextView extends TextView {

    public MLTextView(Context context) {
        super(context);
    }

    public MLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
