/*
 * Backs the smiley picker's ViewPager with a list of SmileyPage views, each page serving as its
 * own pager key. A page taken out of the pager is unloaded, and its SmileyItem cells go into a
 * shared cache that pages loaded later draw from. clearAllPages empties both lists and refreshes
 * the pager.
 */
package com.mi.suliao.business.emoji;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The smiley picker's pages. Cells of pages taken off screen are kept for reuse by the pages
 * loaded next.
 */
public class SmileyAdapter extends PagerAdapter {
    private final List<SmileyPage> mPages = new ArrayList<SmileyPage>();
    /**
     * Filled by SmileyPage.unload and drained by SmileyPage.obtainItem; getSmileyCaches hands out
     * this list itself.
     */
    private final List<SmileyItem> mSmileyCaches = new ArrayList<SmileyItem>();

    public void addView(SmileyPage page) {
        // The page keeps this adapter so that it can reach the cell cache when it loads and
        // unloads.
        page.setAdapter(this);
        mPages.add(page);
        notifyDataSetChanged();
    }

    public SmileyPage getPage(int position) {
        return mPages.get(position);
    }

    public void clearAllPages() {
        mPages.clear();
        mSmileyCaches.clear();
        notifyDataSetChanged();
    }

    public List<SmileyItem> getSmileyCaches() {
        return mSmileyCaches;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page view is also the object returned by instantiateItem, so identity is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SmileyPage page = mPages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        SmileyPage page = (SmileyPage) object;
        container.removeView(page);
        // Unloading after removal hands the page's cells to the cache. The page shows no smileys
        // until load() runs again.
        page.unload();
    }

    @Override
    public int getItemPosition(Object object) {
        int index = mPages.indexOf(object);
        // A page no longer in the list, for example after clearAllPages, gets POSITION_NONE, so
        // the pager drops it on notifyDataSetChanged.
        return index < 0 ? POSITION_NONE : index;
    }
}
