/*
 * Stacks a 44dp title strip above a pager that fills the rest of the height. addPage appends a
 * title and a page together, so title child i matches page i. The adapter serves the page views
 * themselves from that list. A swipe or a title tap lands in onPageSelected, which marks the title
 * and then tells each registered listener.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mi.suliao.business.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Titled pages: a row of page titles above a pager. Tapping a title or swiping selects a page;
 * registered listeners hear each selection.
 */
public class PhotoPickerViewPager extends LinearLayout {

    public interface OnPageSelectedListener {
        void onPageSelected(int index);
    }

    private final LinearLayout mTitles;
    private final ViewPager mPager;
    /**
     * The adapter's data. It only grows through addPage.
     */
    private final List<View> mPages = new ArrayList<View>();
    /**
     * Holds no duplicates, because registerPageSelListener checks before adding.
     */
    private final List<OnPageSelectedListener> mListeners = new ArrayList<OnPageSelectedListener>();

    public PhotoPickerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTitles = new LinearLayout(context);
        addView(mTitles, new LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dip2px(44)));
        mPager = new ViewPager(context);
        // A height of 0 with weight 1 gives the pager all the height left below the strip.
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mPages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page view is its own key, as instantiateItem returns it.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = mPages.get(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTitle(position);
                // The loop walks a copy, so a listener may unregister itself during the callback.
                for (OnPageSelectedListener l : new ArrayList<OnPageSelectedListener>(mListeners)) {
                    l.onPageSelected(position);
                }
            }
        });
    }

    public void addPage(String title, View page) {
        // The index is fixed when the page is added, so the title always selects its own page.
        final int index = mPages.size();
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setGravity(Gravity.CENTER);
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(index);
            }
        });
        mTitles.addView(titleView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        mPages.add(page);
        // Without this notify call the pager would keep its old count and never show the new page.
        mPager.getAdapter().notifyDataSetChanged();
        // This gives the new title its selected state. When the first page is added, its title is
        // the one marked.
        selectTitle(mPager.getCurrentItem());
    }

    private void selectTitle(int position) {
        for (int i = 0; i < mTitles.getChildCount(); i++) {
            // Only the title at the given position is left selected. A position with no title
            // clears them all.
            mTitles.getChildAt(i).setSelected(i == position);
        }
    }

    public void registerPageSelListener(OnPageSelectedListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unRegisterPageSelListener(OnPageSelectedListener listener) {
        mListeners.remove(listener);
    }
}
