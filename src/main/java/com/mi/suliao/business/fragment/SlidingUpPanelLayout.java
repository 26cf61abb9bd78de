/*
 * Holds the panel position as one slide offset from 0 to 1 and turns it into the panel's top on
 * each layout pass. dispatchTouchEvent watches the touch stream without consuming it: it records
 * the start on a down event and moves the offset once the finger passes the touch slop. It settles
 * the panel on release. Settling animates through the same setSlideOffset path. A new touch or a
 * manual collapse or expand cancels it, and a cancelled settle reports neither expanded nor
 * collapsed.
 */
package com.mi.suliao.business.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.mi.suliao.R;

/**
 * Two children: the content, and a panel that sits at the bottom showing panelHeight of itself
 * (collapsed) and slides up to the top padding (expanded). The panel follows a vertical drag
 * of the drag view (or of the panel itself while sliding is enabled); on release it settles
 * expanded when pulled past half way, collapsed otherwise, and the listener hears each step.
 * Touches still reach the dragged child, so a button can be its own drag handle.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public interface PanelSlideListener {
        /**
         * slideOffset runs from 0 (collapsed) to 1 (expanded).
         */
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View releaseView);

        void onPanelExpanded(View releaseView);

        /**
         * The drag of releaseView ended past half way; the panel now settles expanded.
         */
        void onPanelViewExpandReleased(View releaseView);

        /**
         * The drag of releaseView ended short of half way; the panel now settles collapsed.
         */
        void onPanelViewCollapsedReleased(View releaseView);
    }

    private int mPanelHeight;
    private boolean mOverlay;
    private boolean mSlidingEnabled = true;
    private View mDragView;
    private boolean mDragViewSliding;
    /**
     * 0 is collapsed and 1 is expanded; it is written only through setSlideOffset, which clamps
     * it.
     */
    private float mSlideOffset;
    private PanelSlideListener mListener;
    private final int mTouchSlop;
    private float mDownY;
    /**
     * The offset at touch down; a drag moves the panel relative to it, not to its current
     * position.
     */
    private float mDownOffset;
    private boolean mDragging;
    private boolean mDownInDragView;
    private View mDraggedView;
    /**
     * The running or last settle animation; cancelSettle stops it and clears the field.
     */
    private ValueAnimator mSettle;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingUpPanelLayout);
        // The default is 68 dp converted to pixels.
        mPanelHeight = a.getDimensionPixelSize(R.styleable.SlidingUpPanelLayout_panelHeight,
                (int) (68 * getResources().getDisplayMetrics().density));
        mOverlay = a.getBoolean(R.styleable.SlidingUpPanelLayout_overlay, false);
        a.recycle();
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    /**
     * When overlayed, the content runs under the collapsed panel; otherwise it ends above it.
     */
    public void setOverlayed(boolean overlayed) {
        mOverlay = overlayed;
        requestLayout();
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mListener = listener;
    }

    public void setPanelHeight(int height) {
        mPanelHeight = height;
        requestLayout();
    }

    public void setSlidingUpLayoutPaddingTop(int top) {
        setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
    }

    /**
     * view drags the panel while isSliding is true; null clears it.
     */
    public void setTouchDragView(View view, boolean isSliding) {
        mDragView = view;
        mDragViewSliding = isSliding;
    }

    public void collapsePanelManual() {
        cancelSettle();
        setSlideOffset(0);
    }

    public void expandPanelManual() {
        cancelSettle();
        setSlideOffset(1);
    }

    private View getPanel() {
        // The panel is the second child; only the first two children are measured and placed.
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    /**
     * The panel's travel: from showing panelHeight at the bottom up to the top padding.
     */
    private int getSlideRange() {
        // Example: height 1000, top padding 100, bottom padding 0 and panelHeight 68 give a range
        // of 832 px.
        return Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom() - mPanelHeight);
    }

    private void setSlideOffset(float offset) {
        // Clamped so that overshooting drags stop at the ends; requestLayout makes onLayout move
        // the panel to the new offset.
        mSlideOffset = Math.max(0f, Math.min(1f, offset));
        requestLayout();
        if (mListener != null && getPanel() != null) {
            mListener.onPanelSlide(getPanel(), mSlideOffset);
        }
    }

    private void cancelSettle() {
        if (mSettle != null) {
            mSettle.cancel();
            mSettle = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount() && i < 2; i++) {
            View child = getChildAt(i);
            // Without overlay the content ends above the collapsed panel. For example, an inner
            // height of 900 leaves 832 for the content.
            int childHeight = i == 0 && !mOverlay ? innerHeight - mPanelHeight : innerHeight;
            // A wrap_content panel may be at most the inner height; every other child is given its
            // height exactly.
            int heightSpec = (i == 1 && child.getLayoutParams().height == LayoutParams.WRAP_CONTENT)
                    ? MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.AT_MOST)
                    : MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
            child.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY), heightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        if (getChildCount() > 0) {
            View content = getChildAt(0);
            content.layout(left, top, left + content.getMeasuredWidth(), top + content.getMeasuredHeight());
        }
        View panel = getPanel();
        if (panel != null) {
            int collapsedTop = getHeight() - getPaddingBottom() - mPanelHeight;
            // With the numbers above, collapsedTop is 932 and the range is 832. Offset 0.5 puts
            // the top at 516, and offset 1 puts it at 100, the top padding.
            int panelTop = collapsedTop - (int) (mSlideOffset * getSlideRange());
            panel.layout(left, panelTop, left + panel.getMeasuredWidth(), panelTop + panel.getMeasuredHeight());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The explicit drag view is used while its sliding flag is on; otherwise the panel itself
        // is used when sliding is enabled, and otherwise nothing drags.
        View dragView = mDragViewSliding && mDragView != null ? mDragView : (mSlidingEnabled ? getPanel() : null);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any settle, so the drag starts from where the panel is now.
                cancelSettle();
                mDownY = ev.getRawY();
                mDownOffset = mSlideOffset;
                // Raw screen coordinates are compared with getLocationOnScreen, which works
                // wherever the drag view sits in the hierarchy.
                mDownInDragView = dragView != null && isUnder(dragView, ev.getRawX(), ev.getRawY());
                mDragging = false;
                mDraggedView = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDownInDragView && dragView != null && getSlideRange() > 0) {
                    // Upward moves give a positive dy. Example: a range of 832 and dy 416 from
                    // offset 0 give 0.5.
                    float dy = mDownY - ev.getRawY();
                    // The slop keeps a tap on a button used as drag handle from moving the panel.
                    if (!mDragging && Math.abs(dy) > mTouchSlop) {
                        mDragging = true;
                    }
                    if (mDragging) {
                        mDraggedView = dragView;
                        setSlideOffset(mDownOffset + dy / getSlideRange());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a real drag is settled; a plain tap leaves the panel where it is.
                if (mDragging && mDraggedView != null) {
                    release(mDraggedView);
                }
                mDragging = false;
                break;
            default:
                break;
        }
        // Events are always passed on, so the children still receive the whole gesture.
        return super.dispatchTouchEvent(ev);
    }

    private boolean isUnder(View view, float rawX, float rawY) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        return rawX >= loc[0] && rawX < loc[0] + view.getWidth()
                && rawY >= loc[1] && rawY < loc[1] + view.getHeight();
    }

    private void release(final View releaseView) {
        // An offset of exactly 0.5 counts as expanded.
        final boolean expand = mSlideOffset >= 0.5f;
        if (mListener != null) {
            if (expand) {
                mListener.onPanelViewExpandReleased(releaseView);
            } else {
                mListener.onPanelViewCollapsedReleased(releaseView);
            }
        }
        cancelSettle();
        mSettle = ValueAnimator.ofFloat(mSlideOffset, expand ? 1f : 0f);
        mSettle.setDuration(200);
        mSettle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSlideOffset((Float) animation.getAnimatedValue());
            }
        });
        mSettle.addListener(new AnimatorListenerAdapter() {
            // One flag per animation, because cancel is followed by end, and a cancelled settle
            // must not report its final state.
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCancelled || mListener == null) {
                    return;
                }
                if (expand) {
                    mListener.onPanelExpanded(releaseView);
                } else {
                    mListener.onPanelCollapsed(releaseView);
                }
            }
        });
        mSettle.start();
    }
}
