/*
 * Builds three text views in code. Left and right texts fill the bar's height, pinned to its edges
 * with 12dp side padding. The title is a single line in the middle. Only the side texts take click
 * listeners, and all text comes from resource ids.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.suliao.business.utils.DisplayUtils;

/**
 * Title bar with a text button on each side of the title.
 */
public class TextTitleBar extends RelativeLayout {
    private final TextView mLeftText;
    private final TextView mTitle;
    private final TextView mRightText;

    public TextTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is 12dp turned into pixels, shared by both side texts.
        int padding = DisplayUtils.dip2px(12);
        mLeftText = new TextView(context);
        mLeftText.setGravity(Gravity.CENTER_VERTICAL);
        mLeftText.setPadding(padding, 0, padding, 0);
        // MATCH_PARENT height makes the whole bar height tappable, not just the glyphs.
        LayoutParams left = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        left.addRule(ALIGN_PARENT_LEFT);
        addView(mLeftText, left);

        mTitle = new TextView(context);
        mTitle.setSingleLine(true);
        LayoutParams center = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // CENTER_IN_PARENT centres the title on the whole bar, not between the side texts, so it
        // stays centred whatever their widths.
        center.addRule(CENTER_IN_PARENT);
        addView(mTitle, center);

        mRightText = new TextView(context);
        mRightText.setGravity(Gravity.CENTER_VERTICAL);
        mRightText.setPadding(padding, 0, padding, 0);
        LayoutParams right = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        right.addRule(ALIGN_PARENT_RIGHT);
        addView(mRightText, right);
    }

    public void setTitle(int resId) {
        mTitle.setText(resId);
    }

    public void setLeftText(int resId) {
        mLeftText.setText(resId);
    }

    public void setRightText(int resId) {
        mRightText.setText(resId);
    }

    public void setLeftOnClickListener(OnClickListener listener) {
        mLeftText.setOnClickListener(listener);
    }

    public void setRightBtnOnClickListener(OnClickListener listener) {
        mRightText.setOnClickListener(listener);
    }
}
