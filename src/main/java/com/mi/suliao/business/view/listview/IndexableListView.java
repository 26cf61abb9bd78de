package com.mi.suliao.business.view.listview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.mi.suliao.business.utils.DisplayUtils;

/**
 * List with an index bar (A, B, C...) along its right edge. Touching or sliding on a letter jumps
 * the list to that section, through the SectionIndexer; the touched letter is shown large in the
 * middle while the finger is down. With highlighting on, the bar marks the section at the top of
 * the list.
 */
public class IndexableListView extends ListView {

    /**
     * Told when the list (not the index bar) is touched, so the screen can drop the focus of a
     * search field.
     */
    public interface OnTouchEventFocusListener {
        void onTouchClearFocus();
    }

    private SectionIndexer mIndexer;
    private boolean mHighlight;
    private boolean mShowIndexBar = true;
    private boolean mIsIndexing;
    private int mCurrentSection = -1;
    private OnTouchEventFocusListener mFocusListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mBarWidth = DisplayUtils.dip2px(24);
    private final float mBarMargin = DisplayUtils.dip2px(8);
    private final float mPreviewSize = DisplayUtils.dip2px(64);

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setSectionIndexer(SectionIndexer indexer) {
        mIndexer = indexer;
        invalidate();
    }

    public void enableHighlightIndexBar(boolean enable) {
        mHighlight = enable;
        invalidate();
    }

    public void showIndexBar() {
        mShowIndexBar = true;
        invalidate();
    }

    public void hideIndexBar() {
        mShowIndexBar = false;
        mIsIndexing = false;
        invalidate();
    }

    /**
     * Ends an index touch that will get no up event (e.g. the list was replaced).
     */
    public void setIsIndexingIsFalse() {
        mIsIndexing = false;
        invalidate();
    }

    public void setOnTouchFocusClearListener(OnTouchEventFocusListener listener) {
        mFocusListener = listener;
    }

    private Object[] getSections() {
        Object[] sections = mIndexer == null ? null : mIndexer.getSections();
        return sections == null ? new Object[0] : sections;
    }

    private RectF getBarRect() {
        return new RectF(getWidth() - mBarWidth, mBarMargin, getWidth(), getHeight() - mBarMargin);
    }

    /**
     * The section whose letter lies at height y of the bar, clamped to the first and last.
     */
    int getSectionAt(float y) {
        int count = getSections().length;
        RectF bar = getBarRect();
        int section = (int) ((y - bar.top) / (bar.height() / count));
        return Math.max(0, Math.min(count - 1, section));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean onBar = mShowIndexBar && getSections().length > 0 && ev.getX() >= getWidth() - mBarWidth;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (onBar) {
                    mIsIndexing = true;
                    jumpTo(getSectionAt(ev.getY()));
                    return true;
                }
                if (mFocusListener != null) {
                    mFocusListener.onTouchClearFocus();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsIndexing) {
                    jumpTo(getSectionAt(ev.getY()));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsIndexing) {
                    mIsIndexing = false;
                    invalidate();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void jumpTo(int section) {
        mCurrentSection = section;
        setSelection(mIndexer.getPositionForSection(section));
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Object[] sections = getSections();
        if (!mShowIndexBar || sections.length == 0) {
            return;
        }
        RectF bar = getBarRect();
        float step = bar.height() / sections.length;
        int highlighted = mIsIndexing ? mCurrentSection
                : (mHighlight ? mIndexer.getSectionForPosition(getFirstVisiblePosition()) : -1);
        mPaint.setTextSize(Math.min(step * 0.8f, DisplayUtils.dip2px(12)));
        for (int i = 0; i < sections.length; i++) {
            mPaint.setColor(i == highlighted ? Color.rgb(0x42, 0x6b, 0xc8) : Color.GRAY);
            canvas.drawText(String.valueOf(sections[i]), bar.centerX(), bar.top + step * (i + 0.75f), mPaint);
        }
        if (mIsIndexing && mCurrentSection >= 0 && mCurrentSection < sections.length) {
            mPaint.setColor(0x99000000);
            RectF box = new RectF((getWidth() - mPreviewSize) / 2, (getHeight() - mPreviewSize) / 2,
                    (getWidth() + mPreviewSize) / 2, (getHeight() + mPreviewSize) / 2);
            canvas.drawRoundRect(box, mPreviewSize / 8, mPreviewSize / 8, mPaint);
            mPaint.setColor(Color.WHITE);
            mPaint.setTextSize(mPreviewSize / 2);
            canvas.drawText(String.valueOf(sections[mCurrentSection]), box.centerX(),
                    box.centerY() + mPaint.getTextSize() / 3, mPaint);
        }
    }
}
