/*
 * Inflates a title area, a row of tab views and a MaskViewPager into one LinearLayout, and keeps
 * the selected tab, the row highlight and the pager page in step. setFragmentManager must run
 * before addTab, because addTab notifies the adapter it creates. addTab builds each fragment class
 * by reflection and appends it to mFragments, the list the adapter pages over. A tab tap goes
 * through setCurrentTab, which moves the pager and calls switchTab; a swipe reaches switchTab
 * through onPageSelected. switchTab casts fragments to BaseTabHostFragment, so every added class
 * must be one, and scroll callbacks track offsets for the bottom operation view and post
 * PageScrollStateChangeEvent on EventBus.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.fragment.BaseTabHostFragment;
import com.mi.suliao.log.VoipLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * 以TabHost为基础的控件,实现功能:
 * 1.切换Tab
 * 2.点击标签页切换内容
 * 3.标签页滑动，内容随之链接标签
 */
public class VoipTabHost extends LinearLayout implements NoEdgeEffectViewPager.OnPageChangeListener {
    public static final String CONTENT_AREA_TAG = "content_area";
    private FragmentManager mFragmentManager;
    private LinearLayout mTabWidget;
    private VoipTabAdapter mAdapter;
    private MaskViewPager mViewPager;
    /**
     * -1 means no tab has been switched to yet; getCurrentFragment returns null in that state.
     */
    private int mCurrentTab = -1;
    /**
     * Count of added tabs, which is also the index the next added tab receives.
     */
    private int mTabCount;
    private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    private float mLastPositionOffset = 0;
    /**
     * Tab that was current when a swipe began; changeOperationViewWithAnimation compares the pager
     * position with it to tell left from right.
     */
    private int mCurrentTabBeforePageScrolling = 0;
    private XMOnTabChangedListener mTabChangedListener;
    private ImageView mTitleLeftAlertIv, mTitleRightIv, mTopBtn;
    private TextView mTitleTv;
    /**
     * Latches set once a swipe crosses a threshold in that direction, so the change happens once
     * per gesture; both reset when the pager goes idle.
     */
    private boolean mHasChangeViewWhenScrollToLeft;
    private boolean mHasChangeViewWhenScrollToRight;
    /**
     * True while a tap-driven switch is in progress; it suppresses the swipe logic until the pager
     * reports idle.
     */
    private boolean mIsClick = false;
    private int onclickTag;
    private View updateButton;
    private View settingButton;
    
    public VoipTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        View v = inflate(getContext(), R.layout.fragment_main_tabhost, this);
        settingButton = v.findViewById(R.id.main_title_setting);
        updateButton = v.findViewById(R.id.main_title_update);
        mViewPager = (MaskViewPager) v.findViewById(R.id.viewpager);
        // Keeps up to three pages on each side of the current one alive instead of recreating
        // them.
        mViewPager.setOffscreenPageLimit(3);
        mTabWidget = (LinearLayout) v.findViewById(R.id.tabhost_txt_ll);
        mViewPager.setOnPageChangeListener(this);
        mTitleTv = (TextView) v.findViewById(R.id.title_tv);
        mTopBtn = (ImageView) v.findViewById(R.id.title_right_iv);
        // Same view id as settingButton, so both fields refer to one view.
        mTitleRightIv = (ImageView) v.findViewById(R.id.main_title_setting);
    }
    public TextView getTitleTv() {
        return mTitleTv;
    }

    public ImageView getTopBtn() {
        return mTopBtn;
    }
    
    /**
     * Precondition for addTab: without this call mAdapter is null when addTab notifies it.
     */
    public void setFragmentManager(FragmentManager fm) {
        mFragmentManager = fm;
        mAdapter = new VoipTabAdapter(mFragmentManager, mFragments);
        mViewPager.setAdapter(mAdapter);
    }
    
    /**
     * Indices at or past the child count are logged and ignored; a negative index gives a null
     * child from getChildAt and is skipped by the null check.
     */
    public void showTabAlert(int tabIndex, int alertNum) {
        int tabCount = mTabWidget.getChildCount();
        if (tabIndex >= tabCount) {
            VoipLog.d("showTabHint tabIndex wrong. tabCount == " + tabCount +" tabIndex == " + tabIndex);
            return;
        }
        View child = mTabWidget.getChildAt(tabIndex);
        if (child != null) {
            View alertArea = child.findViewById(R.id.tabhost_red_point_ll);
            alertArea.setVisibility(View.VISIBLE);
            TextView alertNumberTv = (TextView)alertArea.findViewById(R.id.red_point_tv);
            // Shows the count as plain decimal text; for example, 3 displays "3".
            alertNumberTv.setText(String.valueOf(alertNum));
        }
    }
    
    public void dismissTabAlert(int tabIndex){
        int tabCount = mTabWidget.getChildCount();
        if(tabIndex >= tabCount){
            VoipLog.d("dismissTabAlert tabIndex wrong. tabCount == " + tabCount +" tabIndex == " + tabIndex);
            return;
        }
        View child = mTabWidget.getChildAt(tabIndex);
        if(child!=null) {
            View alertArea = child.findViewById(R.id.tabhost_red_point_ll);
            alertArea.setVisibility(View.GONE);
            
        }
    }

    public LinearLayout getTabWidget() {
        return mTabWidget;
    }

    /**
     * The class needs an accessible no-arg constructor; if instantiation fails, the error is
     * logged and null is returned.
     */
    public Fragment addTab(View tabView, Class<?> fragment, Bundle args) {
        Class<?> ref = null;
        Fragment frag = null;
        try {
            ref = (Class<?>) fragment;
            frag = (Fragment) ref.newInstance();
            // The fragment goes into the list before its tab view goes into the row, so list index
            // and child index stay equal.
            mFragments.add(frag);
            mAdapter.notifyDataSetChanged();
            // Captured for the click listener; for example, the third tab added gets index 2.
            final int index = mTabCount;

            // Zero width with weight 1 makes all tabs share the row width equally.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            tabView.setLayoutParams(lp);
            mTabWidget.addView(tabView);
            final ControlBottomOperationViewsCallBack callback = null;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // a second click within 500 ms is treated as a repeated click, not a tab switch
                    Long lastClickTime = (Long) v.getTag();
                    long curClickTime = System.currentTimeMillis();
                    v.setTag(curClickTime);
                    
                    if(lastClickTime != null && (curClickTime - lastClickTime) <= 500) {
                        mIsClick = false;
                    } else {
                        mIsClick = true;
                    }
                    
                    if (mIsClick) {
                        setCurrentTab(index);
                    } else if(callback != null){
                        callback.onClickBottomOperationView();
                    }
                }
            });
            mTabCount++;
            // After every add, the first tab's highlight is set, even though mCurrentTab stays -1
            // until a switch happens.
            mTabWidget.getChildAt(0).setSelected(true);
        } catch (InstantiationException e) {
            VoipLog.e(e);
        } catch (IllegalAccessException e) {
            VoipLog.e(e);
        }
        return frag;

    }

    /**
     * Order matters: highlight the row, notify the listener, deselect the old fragment, record the
     * new index, then select the new fragment. Re-selecting the current tab does nothing.
     */
    private void switchTab(int currentTab) {
        if (mCurrentTab == currentTab) {
            return;
        }
        for (int i = 0; i < mTabCount; i++) {
            if (i == currentTab) {
                mTabWidget.getChildAt(i).setSelected(true);
            } else {
                mTabWidget.getChildAt(i).setSelected(false);
            }
        }
        if (mTabChangedListener != null) {
            mTabChangedListener.onTabChanged(currentTab);
        }
        if (mCurrentTab > -1) {
            BaseTabHostFragment frag = (BaseTabHostFragment) mFragments.get(mCurrentTab);
            frag.onDisselected();
        }
        mCurrentTab = currentTab;
        // A fragment the pager has not attached yet does not get onSelected.
        if (mFragments.get(currentTab).isAdded()) {
            BaseTabHostFragment frag = (BaseTabHostFragment) mFragments.get(currentTab);
            frag.onSelected();
        }

        changeOperationViewWithAnimation(currentTab, 0);
    }
    
    /**
     * setCurrentItem can also reach switchTab through onPageSelected; whichever call runs first
     * does the switch, and the other stops at the equality guard in switchTab.
     */
    public void setCurrentTab(int currentTab) {
        if(mCurrentTab == currentTab){
            return;
        }
        mViewPager.setCurrentItem(currentTab);
        switchTab(currentTab);
        Fragment fm = mFragments.get(currentTab);
        
        if(fm != null && fm instanceof ControlBottomOperationViewsCallBack) {
            ControlBottomOperationViewsCallBack callback = (ControlBottomOperationViewsCallBack) fm;
            callback.setCurrentBottomOperationView();
        }
    }
    
    /**
     * Carries the raw pager scroll state to EventBus subscribers on every state change.
     */
    public static class PageScrollStateChangeEvent {
        private int scrollState;
        public int getScrollState() {
            return scrollState;
        }
        
        public PageScrollStateChangeEvent(int scrollState) {
            this.scrollState = scrollState;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // For a swipe, remembers the starting tab, with -1 treated as tab 0; during a tap this is
        // left unchanged.
        if (!mIsClick) {
            mCurrentTabBeforePageScrolling = mCurrentTab == -1 ? 0 : mCurrentTab;
        }
        // 0: scroll state idle
        if(state == NoEdgeEffectViewPager.SCROLL_STATE_IDLE){
            // Going idle resets the offset, both latches and tap mode, so the next gesture starts
            // fresh.
            mLastPositionOffset = 0;
            mHasChangeViewWhenScrollToLeft = false;
            mHasChangeViewWhenScrollToRight = false;
            mIsClick = false;
            insureCorrectBottomOperationView();
        }
        EventBus.getDefault().post(new PageScrollStateChangeEvent(state));
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The offset is saved after the call, so the next frame can detect whether it moved.
        changeOperationViewWithAnimation(position, positionOffset);
        mLastPositionOffset = positionOffset;
    }
    
    private void insureCorrectBottomOperationView() {
    }
    
    /**
     * Skipped in tap mode and when the offset has not changed. The fragment at the starting tab
     * must implement the callback. Offsets within 0.02 of either edge snap; for example, 0.985
     * becomes 1 and 0.015 becomes 0. The pager reports the left page's index, so position equal to
     * start minus one means a leftward swipe.
     */
    private void changeOperationViewWithAnimation(int currentTab, float positionOffset){
        if(mIsClick) {
            return;
        }
        if(Math.abs(positionOffset - mLastPositionOffset) > 0) {
            Fragment fm = this.mFragments.get(mCurrentTabBeforePageScrolling);
            
            if(!(fm instanceof ControlBottomOperationViewsCallBack)) {
                return;
            }
            
            ControlBottomOperationViewsCallBack curCallBack = (ControlBottomOperationViewsCallBack) fm;
            
            // 避免出现滑动到一半的情况(0.01f ~ 0.99f)
            if (positionOffset >= 0.98f) {
                positionOffset = 1f;
            } else if (positionOffset <= 0.02f) {
                positionOffset = 0f;
            }
            if (currentTab == (mCurrentTabBeforePageScrolling - 1)) {
                // The left neighbour must also implement the callback, or this cast throws
                // ClassCastException.
                ControlBottomOperationViewsCallBack left = ((ControlBottomOperationViewsCallBack)this.mFragments.get(currentTab));
                // The left latch sets within (0, 0.45] and clears at 0.5 or more; the gap between
                // them keeps it from flickering.
                if ( positionOffset > 0&& positionOffset <= 0.45f) {
                    if (!mHasChangeViewWhenScrollToLeft) {
                        mHasChangeViewWhenScrollToLeft = true;
                    }
                } else if (positionOffset >= 0.5f && mHasChangeViewWhenScrollToLeft){
                    mHasChangeViewWhenScrollToLeft = false;
                }
            } else {
                int nextTab = mCurrentTabBeforePageScrolling + 1;
                // Clamped so a swipe from the last tab stays in range; for example, with 3 tabs
                // and start 2, nextTab stays 2.
                if (nextTab >= this.mFragments.size()) {
                    nextTab = this.mFragments.size() - 1;
                }
                ControlBottomOperationViewsCallBack next = ((ControlBottomOperationViewsCallBack)this.mFragments.get(nextTab));
                // The right latch sets at 0.55 or more and clears within (0, 0.5], which mirrors
                // the left side.
                if (positionOffset >= 0.55f) {
                    if (!mHasChangeViewWhenScrollToRight) {
                        if(next.getOperationViewDataList() != null && next.getOperationViewDataList().size() > 0) {
                            for(BottomOperationViewV6.OperationViewData data : next.getOperationViewDataList()) {
                            }
                        }
                        mHasChangeViewWhenScrollToRight = true;
                    }
                } else if (positionOffset > 0 && positionOffset <= 0.5f && mHasChangeViewWhenScrollToRight) {
                    mHasChangeViewWhenScrollToRight = false;
                }
            }
        }
    }
    
    @Override
    public void onPageSelected(int position) {
        switchTab(position);
    }
    
    public void setOnTabChangedListener(XMOnTabChangedListener xmOnTabChangeListener) {
        mTabChangedListener = xmOnTabChangeListener;
    }

    /**
     * Receives the new index from switchTab before the old and new fragments get their callbacks.
     */
    public static interface XMOnTabChangedListener {
        void onTabChanged(int index);
    }
    /**
     * when cur fragment indicate current pages it's custom action for bottom operation tab
     */
    public static interface ControlBottomOperationViewsCallBack {
        /**
         * Read from the next tab's fragment when a rightward swipe crosses the threshold.
         */
        public ArrayList<BottomOperationViewV6.OperationViewData> getOperationViewDataList();
        /**
         * Called by setCurrentTab after the switch when the selected fragment implements this
         * interface.
         */
        public void setCurrentBottomOperationView();

        void setViews(BottomOperationViewV6 bottomOperationView, View linearLayout,
                ViewGroup parent);
        
        /**
         * when users click bottom operation tab, have customer action for a specific fragment
         */
        public void onClickBottomOperationView();
    }
    
    /**
     * Returns null until some tab has been switched to.
     */
    public Fragment getCurrentFragment() {
        return this.mCurrentTab >= 0 ? mFragments.get(mCurrentTab) : null;
    }
    
    public int getCurrentTab() {
        return mCurrentTab;
    }
    
    public void setScrollable(boolean scrollable) {
        // Passes the flag through to MaskViewPager, which decides whether swipes move pages.
        mViewPager.setScrollable(scrollable);
    }
    public void setSettingAction(View.OnClickListener listener) {
    	settingButton.setOnClickListener(listener);
    }
    
    public void setUpdateAction(View.OnClickListener listener) {
    	updateButton.setOnClickListener(listener);
    }
}
