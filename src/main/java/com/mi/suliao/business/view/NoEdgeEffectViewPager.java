package com.mi.suliao.business.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager that draws no glow at its first and last page.
 */
public class NoEdgeEffectViewPager extends ViewPager {

    /**
     * Page events of this pager.
     */
    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }

    public NoEdgeEffectViewPager(Context context) {
        super(context);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public NoEdgeEffectViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
}
