/*
 * Pages are filled with addSmiley and attached to an adapter for the cell cache. load() then
 * builds them and unload() tears them down, setting mIsInited to match. Each click reads the
 * picker's edit text at the moment of the tap, so the edit text may change between loading and
 * tapping.
 */
package com.mi.suliao.business.emoji;

import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mi.suliao.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the smiley picker: a grid of columnNum x rowNum cells, the smileys in order and a
 * delete key in the last cell. Tapping a smiley types its code (shown as the picture) into the
 * picker's edit text; delete removes the smiley or character before the cursor. Cells are built
 * by load() and given back to the adapter's cache when the page leaves the screen.
 */
public class SmileyPage extends LinearLayout {
    /**
     * True from load() until unload(); the field is public, so code outside the page can read it.
     */
    public boolean mIsInited;
    public final int mTabIndex;
    public final int mPageNum;
    public final int mPageIndex;

    private final int mColumnNum;
    private final int mRowNum;
    private final boolean mIsAnime;
    private final SmileyPicker mPicker;
    private final List<SmileyItemData> mSmileys = new ArrayList<SmileyItemData>();
    private final List<SmileyItem> mItems = new ArrayList<SmileyItem>();
    private SmileyAdapter mAdapter;

    public SmileyPage(Context context, int columnNum, int rowNum, int tabIndex, int pageNum, int pageIndex,
                      boolean isAnime, SmileyPicker picker) {
        super(context);
        setOrientation(VERTICAL);
        mColumnNum = columnNum;
        mRowNum = rowNum;
        mTabIndex = tabIndex;
        mPageNum = pageNum;
        mPageIndex = pageIndex;
        mIsAnime = isAnime;
        mPicker = picker;
    }

    void setAdapter(SmileyAdapter adapter) {
        mAdapter = adapter;
    }

    public void addSmiley(SmileyItemData data) {
        mSmileys.add(data);
    }

    public void load() {
        LinearLayout row = null;
        // Every cell of the grid is built, filled or not. Example: 7 columns by 3 rows give 21
        // cells. Cells 0 to 19 take smileys 0 to 19 when present and cell 20 is the delete key, so
        // a page shows at most columnNum*rowNum-1 smileys.
        for (int i = 0; i < mColumnNum * mRowNum; i++) {
            if (i % mColumnNum == 0) {
                row = new LinearLayout(getContext());
                // A new row starts every columnNum cells. Height 0 with weight 1 makes all rows
                // share the page height equally.
                addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            }
            View cell;
            if (i == mColumnNum * mRowNum - 1) {
                ImageView delete = new ImageView(getContext());
                delete.setImageResource(android.R.drawable.ic_input_delete);
                delete.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                delete.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteBeforeCursor(mPicker.getEditText());
                    }
                });
                cell = delete;
            } else if (i < mSmileys.size()) {
                cell = obtainItem(mSmileys.get(i));
            } else {
                // An empty view keeps the unused cells the same width as the filled ones.
                cell = new View(getContext());
            }
            row.addView(cell, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        mIsInited = true;
    }

    void unload() {
        // Only SmileyItem cells go back to the cache; the delete key and the empty cells are
        // discarded by removeAllViews.
        for (SmileyItem item : mItems) {
            item.reset();
            ((ViewGroup) item.getParent()).removeView(item);
            if (mAdapter != null) {
                mAdapter.getSmileyCaches().add(item);
            }
        }
        mItems.clear();
        removeAllViews();
        mIsInited = false;
    }

    private SmileyItem obtainItem(final SmileyItemData data) {
        SmileyItem item;
        List<SmileyItem> cache = mAdapter != null ? mAdapter.getSmileyCaches() : null;
        if (cache != null && !cache.isEmpty()) {
            // Takes the last cached cell, which may have come from another page.
            item = cache.remove(cache.size() - 1);
            // The worker and the anime mode are set again because the reused cell may carry those
            // of another page.
            item.setImageWorker(mPicker.mImageWorker);
            item.reUseInit(mIsAnime);
        } else {
            item = new SmileyItem(getContext(), R.layout.smiley_page_item, mIsAnime, mPicker.mImageWorker);
        }
        item.getImageView().setImageResource(data.mImageResId);
        // The listener is replaced on every use, so a reused cell types this smiley's text, not
        // that of its previous one.
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                insertSmiley(mPicker.getEditText(), data.mText);
            }
        });
        mItems.add(item);
        return item;
    }

    private void insertSmiley(EditText editText, String text) {
        if (editText == null || text == null) {
            return;
        }
        CharSequence smiley = SmileyParser.getInstance().addSmileySpans(getContext(), text, editText.getTextSize());
        Editable editable = editText.getText();
        // With no selection the positions can be -1, so they are clamped to 0. min and max handle
        // a backward selection, for example 5 to 2 replaces 2..5.
        int start = Math.max(0, editText.getSelectionStart());
        int end = Math.max(0, editText.getSelectionEnd());
        editable.replace(Math.min(start, end), Math.max(start, end), smiley);
    }

    /**
     * A smiley is removed whole, anything else one character at a time.
     */
    private void deleteBeforeCursor(EditText editText) {
        if (editText == null) {
            return;
        }
        Editable editable = editText.getText();
        int cursor = editText.getSelectionStart();
        // Nothing lies before the cursor, so nothing is deleted.
        if (cursor <= 0) {
            return;
        }
        int from = cursor - 1;
        // Only a span ending exactly at the cursor widens the deletion. Example: span 3..8 with
        // the cursor at 8 deletes 3..8. With the cursor at 5, the span ends at 8, so only 4..5 is
        // deleted.
        for (SmileySpan span : editable.getSpans(cursor - 1, cursor, SmileySpan.class)) {
            if (editable.getSpanEnd(span) == cursor) {
                from = Math.min(from, editable.getSpanStart(span));
            }
        }
        editable.delete(from, cursor);
    }
}
