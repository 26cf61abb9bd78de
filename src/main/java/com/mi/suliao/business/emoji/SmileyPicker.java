/*
 * A panel that shows emoji pages in a `ViewPager` with a tab strip and a page indicator.
 * `initSmiley` builds the pages from the arrays `SmileyParser.init` loaded, so that init must have
 * run first. Pages are filled lazily: the first page at once, the second after a short delay, and
 * neighbours as pages are selected. `show` sizes the panel to the measured soft-keyboard height
 * and builds the pages if needed; `hide` tears them all down and clears `mIsInited`, so the next
 * `show` rebuilds.
 */
package com.mi.suliao.business.emoji;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.mi.suliao.R;
import com.mi.suliao.business.common.Animemoji;
import com.mi.suliao.business.utils.DisplayUtils;
import com.mi.suliao.business.utils.KeyBoardUtil;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.preference.PreferenceUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SmileyPicker extends LinearLayout implements ViewPager.OnPageChangeListener {

    /**
     * Static and shared by every instance. `getKeyboardHeight` reads it from a dimension resource
     * the first time it is called with an activity.
     */
    public static int DEFAULT_PICKER_HEIGHT; // 默认键盘高度
    protected View mRootView;
    private ViewPager mContentView;
    protected SmileyAdapter mAdapter;
    protected LinearLayout mSmileyTab;
    /**
     * `mPageCount` is the running total of pages across tabs, so a new tab's first page index is
     * its value before the tab's pages are added.
     */
    public int mTabCount = 0; //tab item count
    public int mPageCount = 0; //page count
    public List<View> mTabViews = new ArrayList<View>();
    public ImageWorker mImageWorker;
    private SmileyPoint mSmileyPoint;
    /**
     * False until `initSmiley` completes, and false again after `hide`; `show` checks it to decide
     * whether to rebuild.
     */
    private boolean mIsInited = false;

    /**
     * Inflates the layout into this view itself, so the pager, tab strip and indicator ids must
     * exist in that layout.
     */
    public SmileyPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRootView = inflate(context, R.layout.layout_smiley_picker, this);
        mContentView = (ViewPager) mRootView.findViewById(R.id.smiley_pager);
        mSmileyTab = (LinearLayout) mRootView.findViewById(R.id.smiley_tab);
        mSmileyPoint = (SmileyPoint) mRootView.findViewById(R.id.smiley_point);
    }

    /**
     * Null before `initSmiley` has created the adapter.
     */
    public List<SmileyItem> getSmileyItemCaches() {
        return mAdapter != null ? mAdapter.getSmileyCaches() : null;
    }

    /**
     * Resets the tab and page counters together with the views. Without the reset, a rebuilt tab
     * would store a stale first-page index.
     */
    private void clearAllViewsAndArgs() {
        mTabViews.clear();
        mTabCount = 0;
        mPageCount = 0;
        mCurrentAnimeId = 0;
        if (mAdapter != null) {
            mAdapter.clearAllPages();
        }
        mSmileyTab.removeAllViews();
        setShouldHide(true);
    }

    /**
     * The image worker is stored first, so a later `show` that rebuilds through this method reuses
     * it.
     */
    public void initSmiley(ImageWorker imageWorker) {
        mImageWorker = imageWorker;
        clearAllViewsAndArgs();
        mAdapter = new SmileyAdapter();
        mContentView.setAdapter(mAdapter);
        mContentView.setOnPageChangeListener(this);

        // Lays emoji out six per row in four rows. Each page holds 6×4−1 = 23 emoji, so the 106
        // ids fill 4 full pages plus one page of 14, making 5 pages.
        int pageNum = addSmiley(SmileyParser.mSmileyV6Ids, SmileyParser.mSmileyV6Texts,
                6, 4, R.drawable.smiley_tab_1);

        mContentView.setCurrentItem(0);
        mSmileyPoint.setPageNum(pageNum, 0);
        setCurrentTab(0);

        // Loads only the first page now and the second 100 ms later on the first page's handler;
        // other pages load when selected.
        if (mAdapter.getCount() >= 1) {
            SmileyPage first = mAdapter.getPage(0);
            if (!first.mIsInited) {
                first.load();
            }

            first.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter.getCount() > 1) {
                        SmileyPage second = mAdapter.getPage(1);
                        if (!second.mIsInited) {
                            second.load();
                        }
                    }
                }
            }, 100);
        }
        mIsInited = true;
    }

    /**
     * Replaces every scroll duration with `mDuration`, which stays 0, meaning an instant jump,
     * until a value is assigned.
     */
    public class FixedSpeedScroller extends Scroller {
        private int mDuration = 0;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }

    /**
     * Swaps a `FixedSpeedScroller` into `ViewPager`'s private `mScroller` field via reflection. If
     * the field is missing or cannot be set, the exception is ignored and the default scroller
     * stays.
     */
    private void setViewPagerScrollSpeed(int duration) {
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(mContentView.getContext());
            scroller.mDuration = duration;
            mScroller.set(mContentView, scroller);
        } catch (NoSuchFieldException exception) {
        } catch (IllegalArgumentException exception) {
        } catch (IllegalAccessException exception) {
        }
    }

    /**
     * Computes pageNum as the ceiling of length / (columns×rows−1), builds one page per slice
     * [start, end), then adds one tab icon followed by a 1-pixel divider.
     */
    private int addSmiley(final int[] list, final String[] texts, int columnNum, int rowNum, int resId) {
        int pageNum = list.length / (columnNum * rowNum - 1)
                + (list.length % (columnNum * rowNum - 1) == 0 ? 0 : 1);

        for (int i = 0; i < pageNum; i++) {
            int start = (columnNum * rowNum - 1) * i;
            int end = start + columnNum * rowNum - 1;
            // Clamps the last slice. Page index 4 has start 92 and end 115, clamped to 106.
            end = end > list.length ? list.length : end;
            addSmileyPage(list, texts, columnNum, rowNum, start, end, pageNum, i);
        }

        View tabView = inflate(getContext(), R.layout.layout_smiley_tab_item, null);
        ImageView tabIcon = (ImageView) tabView.findViewById(R.id.smiley_tab_icon);
        tabIcon.setImageDrawable(getResources().getDrawable(resId));
        // Stores the tab's first page index, computed before its pages are added to `mPageCount`;
        // the first tab gets 0.
        tabView.setTag(R.id.smiley_first_page_index, mPageCount);
        mSmileyTab.addView(tabView);
        mTabViews.add(tabView);
        View splitView = new View(getContext());
        splitView.setBackgroundColor(getResources().getColor(R.color.smiley_tab_splitview));
        LinearLayout.LayoutParams params = new
                LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
        splitView.setLayoutParams(params);
        mSmileyTab.addView(splitView);
        mTabCount++;
        mPageCount += pageNum;

        return pageNum;
    }

    /**
     * Fills one page with the ids and texts in [start, end). When texts is null no page is added,
     * though `addSmiley` still adds pageNum to `mPageCount`.
     */
    private void addSmileyPage(final int[] list,
                               final String[] texts, int columnNum, int rowNum,
                               int start, int end, int pageNum, int pageIndex) {
        if (texts != null) {
            SmileyPage page = new SmileyPage(getContext(), columnNum, rowNum, mTabCount, pageNum, pageIndex, false, this);
            page.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Walks all 23 slots but only fills those below end, so the last page of the 5-page
            // example gets 14 emoji.
            for (int i = 0; i < columnNum * rowNum - 1; i++) {
                if (start + i < end) {
                    SmileyItemData smileyInfo = new SmileyItemData();
                    smileyInfo.mImageResId = list[start + i];
                    smileyInfo.mText = texts[start + i];
                    page.addSmiley(smileyInfo);
                }
            }
            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.height = ViewPager.LayoutParams.FILL_PARENT ;
            params.width = ViewPager.LayoutParams.FILL_PARENT;
            // These pager params replace the `LinearLayout` params set a few lines above.
            page.setLayoutParams(params);
            page.setPadding(DisplayUtils.dip2px(15), DisplayUtils.dip2px(15),
                    DisplayUtils.dip2px(15), DisplayUtils.dip2px(15));
            mAdapter.addView(page);
        }
    }

    public interface OnStateChangeListener {
        void onHide();
    }

    public interface OnVisibilityChangeListener {
        void onVisibilityChanged(int visibility);
    }

    public interface OnAnimemojiClickListener {
        void onClick(Animemoji animemoji);
    }

    private EditText mEditText;
    private boolean mIsPickerShowed;
    private OnStateChangeListener mStateChangeListener;
    private int mPickerHeight;
    private boolean shouldHide;
    private OnVisibilityChangeListener mOnVisibilityChangeListener;
    private OnAnimemojiClickListener mAnimemojiClickListener;
    private IAnimemojiHandler mAnimemojiHandler;
    public int mCurrentAnimeId;

    public void setEditText(EditText editText, boolean useDefaultClickListener) {
        mEditText = editText;

    }

    public EditText getEditText() {
        return mEditText;
    }

    public static int getScreenHeight(Activity activity) {
        Window window = activity.getWindow();
        int screenHeight = window.getWindowManager().getDefaultDisplay().getHeight();
        return screenHeight;
    }

    /**
     * Estimates the keyboard as screen height minus the visible frame's top, its height and the
     * bottom bar. For example, 1920 − 60 − 1100 − 0 gives 760. A value above the minimum dimension
     * is saved and used. A result of exactly 0 falls back to the saved value when one exists.
     * Anything else, including small positive or negative results, uses the default.
     */
    public static int getKeyboardHeight(Activity activity) {
        if (DEFAULT_PICKER_HEIGHT == 0 && activity != null) {
            DEFAULT_PICKER_HEIGHT = (int) activity.getResources().getDimension(R.dimen.default_keyboard_picker_height);
        }
        int keyboardHeight = DEFAULT_PICKER_HEIGHT;
        if (activity == null) {
            return keyboardHeight;
        } else {
            int heightFromSet = PreferenceUtils.getSettingInt(activity, "pref_key_keboard_height", 0);
            Rect r = new Rect();
            Window window = activity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(r);
            int statusBarHeight = r.top;
            keyboardHeight = getScreenHeight(activity) - statusBarHeight - r.height() - KeyBoardUtil.getBottomBarHeight(activity);
            if (keyboardHeight != 0
                    && keyboardHeight > activity.getResources().getDimensionPixelSize(R.dimen.keyboard_picker_height_min)) {
                PreferenceUtils.setSettingInt(activity, "pref_key_keboard_height", keyboardHeight);
            } else if (keyboardHeight == 0 && heightFromSet != 0) {
                keyboardHeight = heightFromSet;
            } else {
                keyboardHeight = DEFAULT_PICKER_HEIGHT;
            }
        }
        return keyboardHeight;
    }

    /**
     * Does nothing if the panel is already visible. A positive `heightLimit` caps the keyboard
     * height, and a limit of zero or less uses it as is.
     */
    public void show(Activity activity, int from, int heightLimit) {
        if (getVisibility() != VISIBLE) {
            mIsPickerShowed = true;
            mPickerHeight = SmileyPicker.getKeyboardHeight(activity);
            if (heightLimit <= 0) {
                getLayoutParams().height = mPickerHeight;
            } else {
                getLayoutParams().height = Math.min(mPickerHeight, heightLimit);
            }
            setVisibility(VISIBLE);
            if (!mIsInited) {
                initSmiley(mImageWorker);
            }
        }
    }

    public void show(Activity activity) {
        show(activity, -1, 0);
    }

    /**
     * Runs only while shown. The listener is told before the pages are cleared, and
     * `notifyDataSetChanged` makes the pager drop the cleared pages.
     */
    public void hide() {
        if (isShown()) {
            mIsPickerShowed = false;
            setVisibility(GONE);
            if (mStateChangeListener != null) {
                mStateChangeListener.onHide();
            }
            clearAllViewsAndArgs();
            mAdapter.notifyDataSetChanged();
            mIsInited = false;
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Forwards every call to the listener, even when the visibility does not change.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (mOnVisibilityChangeListener != null)
            mOnVisibilityChangeListener.onVisibilityChanged(visibility);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    /**
     * Updates the tab and the page dots, then loads the selected page and the pages on either
     * side, so a swipe in either direction shows a filled page.
     */
    @Override
    public void onPageSelected(int position) {

        SmileyPage page = mAdapter.getPage(position);
        setCurrentTab(page.mTabIndex);
        mSmileyPoint.setPageNum(page.mPageNum, page.mPageIndex);

        if (!page.mIsInited) {
            page.load();
        }
        if (mAdapter.getCount() > position + 1) {
            SmileyPage nextPage = mAdapter.getPage(position + 1);
            if (!nextPage.mIsInited) {
                nextPage.load();
            }
        }
        if (position > 0) {
            SmileyPage prePage = mAdapter.getPage(position - 1);
            if (!prePage.mIsInited) {
                prePage.load();
            }
        }

    }

    /**
     * Only the selected index is passed to the animemoji handler, once per call.
     */
    private void setCurrentTab(int currentTab) {
        for (int i = 0; i < mTabViews.size(); i++) {

            if (i == currentTab) {
                mTabViews.get(i).setSelected(true);

                if (mAnimemojiHandler != null) {
                    mAnimemojiHandler.onAnimeScrolled(i);
                }
            } else {
                mTabViews.get(i).setSelected(false);
            }
        }
    }

    public boolean isPickerShowed() {
        return mIsPickerShowed;
    }

    public OnAnimemojiClickListener getOnAnimemojiOnClickListener() {
        return mAnimemojiClickListener;
    }

    public interface IAnimemojiHandler {

        void onAnimeScrolled(int index);

        String getAnimeDesc(int id, int subId);
    }

    /**
     * Returns "" when no handler is set.
     */
    public String getAnimeDesc(int id, int subId) {
        String desc = "";
        if (mAnimemojiHandler != null) {
            desc = mAnimemojiHandler.getAnimeDesc(id, subId);
        }
        return desc;
    }

    public void setShouldHide(boolean shouldHide) {
        this.shouldHide = shouldHide;
    }
}
