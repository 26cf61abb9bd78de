/*
 * A RelativeLayout cell that inflates a given layout holding an image view, adds a bottom-centred
 * caption, and sizes itself as either a small tile or a larger anime tile. setResId must run
 * before reUseInit, because the sizing and setIsAnimeSmiley both use the views it creates. For
 * anime tiles, a long press asks the IEmojiWindow to show a popup for the current Animemoji.
 * dispatchTouchEvent then follows the finger, closing the popup on release or once the finger
 * drifts more than 40 pixels, and stops the parent from intercepting while the press lasts. reset
 * clears the content so the cell can be filled again.
 */
package com.mi.suliao.business.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.common.Animemoji;
import com.mi.suliao.business.utils.DisplayUtils;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.log.VoipLog;

public class SmileyItem extends RelativeLayout {
    /**
     * Pixel sizes converted from dp; the root view gets the tile width and the image gets the
     * inner width, so a small tile is 46.67dp with a 26.67dp image.
     */
    static final int SMALL_SMILEY_WIDTH = DisplayUtils.dip2px(46.67f);
    static final int SMALL_SMILEY_IV_WIDTH = DisplayUtils.dip2px(26.67f);
    static final int ANIME_SMILEY_WIDTH = DisplayUtils.dip2px(60.0f);
    static final int ANIME_SMILEY_IV_WIDTH = DisplayUtils.dip2px(53.33f);

    private Context mContext;
    private View mRootView;

    private ImageView mSmileyImage;
    private int mResId;

    private ImageWorker mImageWorker;
    private Animemoji mAnimemoji;

    private TextView mDescView;

    private int mPosition;

    /**
     * Set by a long press and cleared on the next ACTION_DOWN, on ACTION_UP, or when no popup
     * could be shown; while it is true, releasing the finger closes the popup.
     */
    private boolean isLongClicked;

    private IEmojiWindow mPopupWindow;

    /**
     * View-local coordinates of the last ACTION_DOWN, used as the origin for the drift check.
     */
    private float posX;
    private float posY;

    public SmileyItem(Context context) {
        this(context, null);
    }

    public SmileyItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmileyItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * The order matters: inflating first gives reUseInit the views it sizes and the caption it
     * toggles.
     */
    public SmileyItem(Context context, int resId, boolean isAnimeSmiley, ImageWorker worker) {
        this(context);
        setResId(resId);
        setImageWorker(worker);
        reUseInit(isAnimeSmiley);
    }

    public void reUseInit(boolean isAnimeSmiley) {
        setIsAnimeSmiley(isAnimeSmiley);
        updateLayoutParams(isAnimeSmiley);
    }

    /**
     * Text is shown only when it is non-empty and an Animemoji is set, so setAnimemoji must come
     * first; otherwise the caption is hidden but still takes up its space.
     */
    public void setDescText(String desc) {
        if (TextUtils.isEmpty(desc) || mDescView == null || mAnimemoji == null) {
            if (mDescView != null) {
                mDescView.setVisibility(View.INVISIBLE);
            }
        } else {
            mDescView.setText(desc);
            mDescView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing until setResId has inflated the views; for example, an anime tile gets a 60dp
     * square root with a 53.33dp square image.
     */
    private void updateLayoutParams(boolean isAnimeSmiley) {
        if (mRootView == null || mSmileyImage == null) {
            return;
        }
        // 设置rootview
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRootView.getLayoutParams();
        int mWidth = isAnimeSmiley ? ANIME_SMILEY_WIDTH : SMALL_SMILEY_WIDTH;
        if (lp != null) {
            lp.width = mWidth;
            lp.height = lp.width;
        } else {
            lp = new RelativeLayout.LayoutParams(mWidth, mWidth);
        }

        // -1 is RelativeLayout.TRUE, so this turns the centring rule on.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        mRootView.setLayoutParams(lp);
        mRootView.requestLayout();

        // 设置ImageView, 此图层以FIT_XY
        RelativeLayout.LayoutParams ilp = (RelativeLayout.LayoutParams) mSmileyImage.getLayoutParams();
        int mIVWidth = isAnimeSmiley ? ANIME_SMILEY_IV_WIDTH : SMALL_SMILEY_IV_WIDTH;
        if (ilp != null) {
            ilp.width = mIVWidth;
            ilp.height = ilp.width;
        } else {
            ilp = new RelativeLayout.LayoutParams(mIVWidth, mIVWidth);
        }

        mSmileyImage.setLayoutParams(ilp);
        mSmileyImage.requestLayout();
    }

    public void setResId(int resId) {
        // Inflates only once, so a reused item keeps its first layout. With a null root the
        // inflated view has no params, and addView then gives it RelativeLayout defaults, which is
        // why the cast below succeeds.
        if (resId > 0 && mResId <= 0) {
            mRootView = inflate(mContext, resId, null);
            if (mRootView == null) {
                return;
            }

            addView(mRootView);

            // 设置位置
            LayoutParams lp = (LayoutParams) mRootView.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);

            // The inflated layout must contain an ImageView with id smiley_iv.
            mSmileyImage = (ImageView) mRootView.findViewById(R.id.smiley_iv);
            mSmileyImage.setScaleType(ImageView.ScaleType.FIT_XY);

            mResId = resId;

            // The caption is added after the root view, so it draws on top of it, pinned to the
            // bottom centre.
            mDescView = new TextView(mContext);
            mDescView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.3f);
            mDescView.setEllipsize(TextUtils.TruncateAt.END);
            mDescView.setSingleLine(true);
            mDescView.setTextColor(GlobalData.app().getResources().getColor(R.color.white));
            addView(mDescView);
            LayoutParams params = (LayoutParams) mDescView.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
    }

    public void setImageWorker(ImageWorker worker) {
        mImageWorker = worker;
    }

    /**
     * mDescView is used directly, so setResId must already have inflated the layout; only anime
     * tiles get the long-press listener, and reset removes it.
     */
    public void setIsAnimeSmiley(boolean isAnimeSmiley) {
        if (isAnimeSmiley) {
            mDescView.setVisibility(View.VISIBLE);

            // 设置长按侦听
            setOnLongClickListener(new OnLongClickListener() {
                
                @Override
                public boolean onLongClick(View v) {
                    isLongClicked = true;
                    // 阻止父控件拦截触摸事件
                    getParent().requestDisallowInterceptTouchEvent(isLongClicked);
                    // If no popup appeared, the flag is cleared so ACTION_UP does not try to
                    // dismiss one.
                    if(!popupWindow()){
                        isLongClicked = false;
                    }
    
                    // Returning true consumes the long press, so no click follows the release.
                    return true;
                }
            });

        } else {
            mDescView.setVisibility(View.INVISIBLE);
        }
    }

    public void setAnimemoji(Animemoji animemoji, int position) {
        mAnimemoji = animemoji;
        mPosition = position;
    }

    public void setPopupWindow(IEmojiWindow window) {
        mPopupWindow = window;
    }

    /**
     * The drawable is set as the background, so it stretches to the view's bounds; reset clears
     * both this and the image bitmap.
     */
    public void setImageDrawable(Drawable drawable) {
        mSmileyImage.setBackgroundDrawable(drawable);
    }

    public ImageView getImageView() {
        return mSmileyImage;
    }

    public void reset() {
        setImageDrawable(null);
        mAnimemoji = null;
        mPosition = 0;
        setOnClickListener(null);
        setOnLongClickListener(null);
        if (mImageWorker != null) {
            // Cancels any pending load so a late result cannot land on a cell that has been
            // refilled.
            mImageWorker.cancel(mSmileyImage);
        }
        mSmileyImage.setImageBitmap(null);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The action is not masked, so multi-touch pointer actions fall through to the default
        // case.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isLongClicked = false;
                posX = ev.getX();
                posY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (isLongClicked) {
                    dismissWindow();
                    isLongClicked = false;
                    // 恢复父控件拦截触摸事件
                    getParent().requestDisallowInterceptTouchEvent(isLongClicked);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float curX = ev.getX();
                float curY = ev.getY();
                // Drifting too far closes the popup but leaves the flag set, so ACTION_UP still
                // restores parent interception.
                if (isLongClicked && isOverMoved(curX, curY)) {
                    dismissWindow();
                }
                break;
            default:
                break;
        }

        // An IllegalArgumentException from the framework is logged, and the event is then reported
        // as unhandled.
        boolean result = false;
        try{
            result = super.dispatchTouchEvent(ev);
        }catch (IllegalArgumentException e){
            VoipLog.e(e);
        }

        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        try{
            result = super.onInterceptTouchEvent(ev);
        }catch (IllegalArgumentException e){
            VoipLog.e(e);
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        try{
            result = super.onTouchEvent(event);
        }catch (IllegalArgumentException e){
            VoipLog.e(e);
        }

        return result;
    }

    /**
     * Straight-line distance from the touch-down point; a move of (30,30) gives about 42.4, which
     * counts, while (24,32) gives exactly 40, which does not.
     */
    private boolean isOverMoved(float X, float Y) {
        double dis = Math.pow((X - posX), 2) + Math.pow((Y - posY), 2);
        dis = Math.sqrt(dis);
        if (dis > 40) {
            return true;
        }
        return false;
    }

    private boolean popupWindow() {
        if (mPopupWindow != null && mAnimemoji != null) {
            // The image view is passed as the popup's anchor, together with the stored position;
            // the boolean result reports whether a popup was shown.
            return mPopupWindow.showPopupWindow(mAnimemoji, mSmileyImage, mPosition);
        }
        else
            return false;
    }

    private void dismissWindow() {
        if (mPopupWindow != null) {
            // mAnimemoji may be null here if reset ran after the popup opened.
            mPopupWindow.dismissPopupWindow(mAnimemoji);
        }
    }
}
