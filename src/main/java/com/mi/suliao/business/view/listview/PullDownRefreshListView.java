/*
 * A ListView whose top header stretches as the user drags down from the top of the list, and
 * starts a refresh when it is released past a threshold. dispatchTouchEvent arms a gesture when
 * the list is at its top. It then grows the header container by half the finger travel and, on
 * release, either hands control to an intercept listener or starts the bounce-back and possibly a
 * RefreshTask. The bounce-back is a frame loop of BuncingHandler messages that shrinks mCurOffsetY
 * every FRAME_DURATION ms. It parks at the trigger threshold while a refresh runs and collapses to
 * zero otherwise. mCurOffsetY, mIsRefreshing and isDown are the state shared by the touch code,
 * the animation and the task.
 */
package com.mi.suliao.business.view.listview;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.utils.AsyncTaskUtils;
import com.mi.suliao.business.view.RotateProgressBar;

import java.lang.ref.WeakReference;

public class PullDownRefreshListView extends XMBaseListView {
    /**
     * If onBeforeRefresh returns false, the task skips doRefreshInBackground and reports true.
     * doRefreshInBackground runs off the main thread, and its result is passed to onPostRefresh.
     * onPullDownStarted fires each time a gesture is armed.
     */
    public interface OnRefreshListener {
        public boolean onBeforeRefresh();
        public boolean doRefreshInBackground();
        public void onPostRefresh(boolean isRefreshSuccessfull);
        public void onPullDownStarted();
    }
    
    /**
     * Consulted on release. When it asks to intercept and the threshold was crossed,
     * onInterceptAnimation replaces both the bounce-back and the refresh, and isDown is left set.
     */
    public interface OnInterceptListener {
        public boolean needInterceptAnimation();
        public void onInterceptAnimation();
    }
    
    private static final int MSG_BUNCING_BACK = 0;
    
    /**
     * Used both as the delay between animation frames in ms and as the multiplier for the distance
     * moved per frame.
     */
    private final int FRAME_DURATION = 16;
    private final float MAXIMUM_VELOCITY = 1.5F;
    
    /**
     * True while a pull gesture is armed, meaning the list was at its top when the touch began or
     * moved.
     */
    private boolean isDown = false;
    /**
     * Y at which the gesture was armed; the header offset is measured from it.
     */
    private float mStartY = 0;
    /**
     * Extra header height in pixels above mOriHeight. It is written by touch moves, the animation
     * and RefreshTask.
     */
    private int mCurOffsetY = 0;
    private boolean mIsRefreshing = false;
    private BuncingHandler mHandler = new BuncingHandler(this);
    
    /**
     * Tracks which side of mTriggerRefreshThreshold the drag is on, so the hint text is only
     * swapped on a crossing.
     */
    private boolean mCanRefresh = false;
    private int mTriggerRefreshThreshold;

    private View mHeader = null;
    private View mContainer = null;
    private ImageView mBkgImgView = null;
    private int mOriHeight = 0;
    /**
     * Cap on the total container height, including mOriHeight. It is unbounded until
     * setHeaderBackground or setMaxPullDownFromRes sets it.
     */
    private int mMaxHeaderHeight = Integer.MAX_VALUE;
    private boolean mPullDownEnabled = true;
    private boolean mCanPullDown = true;
    private float mMaximumVelocity;
    private boolean mShowRefreshProgress = true;
    /**
     * Reference Y for drag detection, reset to 0 on UP and CANCEL.
     */
    private float mOffsetY = 0;
    private boolean mIsDragging = false;
    private boolean mIsPressing = false;
    
    private boolean mEnableSubLine = false;
    
    private Animation mAnimRotate;
    private Animation mAnimRotateBack;
    
    private RotateProgressBar mRotateProg;
    private CharSequence mPullDownToRefreshText;
    private CharSequence mReleaseText;
    private CharSequence mRefreshingText;
    
    /**
     * Y of the last DOWN, used to drive the progress rotation.
     */
    private float mTouchY;
    
    private OnRefreshListener mRefreshListener;
    private OnInterceptListener mInterceptListener;
    
    private RefreshTask mRefreshTask;
    
    public PullDownRefreshListView(Context context) {
        super(context);
        init();
    }
    
    public PullDownRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PullDownRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }
    
    public void setInterceptListener(OnInterceptListener listener) {
        mInterceptListener = listener;
    }
    
    public void setShowRefreshProgress(boolean show) {
        mShowRefreshProgress = show;
    }
    
    public boolean isRefreshing() {
        return mIsRefreshing;
    }
    
    public boolean isDragging() {
        return mIsDragging;
    }

    public boolean isPressing() {
        return mIsPressing;
    }
    
    /**
     * Does nothing while a refresh runs or when no listener is set. RefreshTask also rechecks
     * mIsRefreshing in onPreExecute.
     */
    public void doRefresh() {
        if (!mIsRefreshing && mRefreshListener != null) {
            mRefreshTask = new RefreshTask();
            AsyncTaskUtils.exe(AsyncTaskUtils.TYPE_SERIAL, mRefreshTask);
        }
    }
    
    /**
     * Sizes the background to the screen width while keeping the drawable's aspect ratio, and
     * makes that height the pull cap. For example, a 1080 px wide screen and a 720x480 drawable
     * give 1080*480/720 = 720. The context must be an Activity because of the cast. A drawable
     * with no intrinsic width leaves the size and cap untouched.
     */
    public void setHeaderBackground(Drawable drawable) {
        if (mBkgImgView != null) {
            mBkgImgView.setImageDrawable(drawable);
            int width = drawable.getMinimumWidth();
            int height = drawable.getMinimumHeight();
            if (width > 0) {
                DisplayMetrics dm = new DisplayMetrics();
                ((Activity)getContext()).getWindowManager()
                        .getDefaultDisplay() 
                        .getMetrics(dm);
                int viewHeight = dm.widthPixels * height / width;
                ViewGroup.LayoutParams lp = mBkgImgView.getLayoutParams();
                lp.height = viewHeight;
                mMaxHeaderHeight = viewHeight;
                mBkgImgView.setLayoutParams(lp);
            }
        }
    }
    
    /**
     * mOriHeight is the collapsed header height, added to every offset when the container is
     * resized.
     */
    public void setOriHeight(int height) {
        mOriHeight = height;
        ViewGroup.LayoutParams params = findViewById(R.id.pulldown_header_container).getLayoutParams();
        params.height = mOriHeight;
        
        View emptyView = mHeader.findViewById(R.id.messagelist_bkg_view);
        params = emptyView.getLayoutParams();
        params.height = mOriHeight;
    }
    
    public void setPullDownEnabled(boolean enabled) {
        mPullDownEnabled = enabled;
    }

    public void setPullDownHeaderVisibility(int visibility) {
        View pullHeader = findViewById(R.id.header_container);
        pullHeader.setVisibility(visibility);
    }
    
    public void setPullDownTextShadow(float radius, float dx, float dy, int color) {
        TextView extHeaderTxt = (TextView) findViewById(R.id.pulldown_header_text);
        extHeaderTxt.setShadowLayer(radius, dx, dy, color);
    }
    
    public void setPullDownTextColor(int color) {
        TextView extHeaderTxt = (TextView) findViewById(R.id.pulldown_header_text);
        extHeaderTxt.setTextColor(color);
    }
    
    public void setPullDownTextSize(int unit, float size) {
        TextView extHeaderTxt = (TextView) findViewById(R.id.pulldown_header_text);
        extHeaderTxt.setTextSize(unit, size);
    }
    
    public void setPullDownText(CharSequence norTxt, CharSequence pullTxt) {
        mPullDownToRefreshText = norTxt;
        TextView extHeaderTxt = (TextView) findViewById(R.id.pulldown_header_text);
        extHeaderTxt.setText(mPullDownToRefreshText);
        mReleaseText = pullTxt;
    }

    public void setRefreshingText(CharSequence refreshText) {
        mRefreshingText = refreshText;
    }
    
    public void setPullDownLine2TextShadow(float radius, float dx, float dy, int color) {
        TextView extHeaderTxtLine2 = (TextView) findViewById(R.id.pulldown_header_text_line2);
        extHeaderTxtLine2.setShadowLayer(radius, dx, dy, color);
    }
    
    public void setPullDownTextColorLine2(int color) {
        TextView extHeaderTxtLine2 = (TextView) findViewById(R.id.pulldown_header_text_line2);
        extHeaderTxtLine2.setTextColor(color);
    }
    
    /**
     * The second line shows only when the text is non-empty and setLine2Enabled(true) was called
     * earlier. Enabling afterwards does not re-show existing text.
     */
    public void setPullDownLine2Text(CharSequence text) {
        TextView extHeaderTxtLine2 = (TextView) findViewById(R.id.pulldown_header_text_line2);
        if (!TextUtils.isEmpty(text)) {
            extHeaderTxtLine2.setVisibility(View.VISIBLE);
            extHeaderTxtLine2.setText(text);
        } else {
            extHeaderTxtLine2.setVisibility(View.GONE);
        }
        if(!mEnableSubLine){
            extHeaderTxtLine2.setVisibility(View.GONE);
        }
    }

    public void setLine2Enabled(boolean enabled) {
        mEnableSubLine = enabled;
    }
    
    /**
     * Overrides any cap derived by setHeaderBackground; whichever call runs last wins.
     */
    public void setMaxPullDownFromRes(int resId) {
        mMaxHeaderHeight = getResources().getDimensionPixelSize(resId);
    }
    
    /**
     * Stops pending animation frames and drops the header and its views. After this, DOWN and MOVE
     * no longer arm a pull, because both require mHeader, and doAnimation returns early.
     */
    public void clearPullDownHeader() {
        mHandler.removeMessages(MSG_BUNCING_BACK);
        isDown = false;
        if (mHeader != null) {
            removeHeaderView(mHeader);
            mHeader = null;
        }
        if (mAnimRotate != null) {
            mAnimRotate.setAnimationListener(null);
            mAnimRotate = null;
        }
        mBkgImgView = null;
        mContainer = null;
    }
    
    /**
     * In edit mode, returns before any resources are read, so no header is added.
     */
    private void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setOverScrollMode(OVER_SCROLL_NEVER);
        }
        if(isInEditMode()) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        // Pixels per ms. At density 3 this is 3*1.5+0.5 = 5.0, so a frame moves 80 px while
        // refreshing and 40 px otherwise.
        mMaximumVelocity = density * MAXIMUM_VELOCITY + 0.5F;
        mPullDownToRefreshText = getContext().getString(R.string.ptr_pull_down_to_refresh);
        mReleaseText = getContext().getString(R.string.ptr_release_refresh);
        
        mTriggerRefreshThreshold = getResources().getDimensionPixelSize(R.dimen.header_anim_trigger_offset_y);
        addPullDownHeaderView();
    }
    
    /**
     * mContainer, mBkgImgView and mRotateProg point into this inflated header; the touch code and
     * animation resize and update them.
     */
    public void addPullDownHeaderView() { 
        mHeader = LayoutInflater.from(getContext()).inflate(R.layout.message_list_head_view, null);
        mContainer = mHeader.findViewById(R.id.pulldown_header_container);
        mBkgImgView = (ImageView) mHeader.findViewById(R.id.messagelist_background_image_view);
        mRotateProg = (RotateProgressBar) mHeader.findViewById(R.id.pulldown_header_prog);
        addHeaderView(mHeader);
    }
    
    /**
     * Every later rotation and indeterminate call goes to the alternative progress view instead.
     */
    public void changeProgressBar() {
        mRotateProg.setVisibility(View.GONE);
        mRotateProg = (RotateProgressBar) mHeader.findViewById(R.id.pulldown_header_prog_no_view);
        mRotateProg.setVisibility(View.VISIBLE);
    }
    
    public void setCanPullDown(boolean value) {
        this.mCanPullDown = value;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With pulling switched off, no state is tracked at all, not even the pressing and
        // dragging flags.
        if (!mCanPullDown) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mTouchY = ev.getY();
            mOffsetY = mTouchY;
            mIsPressing = true;
            if (!mPullDownEnabled || mHeader == null) {
                break;
            }
            mCanRefresh = false;
            if (!mIsRefreshing) {
                // pointToPosition returns -1 or 0 only when no row, or the header row, lies at the
                // header's resting bottom edge, meaning the list is scrolled to its top.
                if (pointToPosition(getPaddingLeft(), getPaddingTop() + mOriHeight) <= 0) {
                    isDown = true;
                    mStartY = ev.getY();
                    if(mRefreshListener != null) {
                        mRefreshListener.onPullDownStarted();
                    }
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            mIsDragging = false;
            mIsPressing = false;
            mOffsetY = 0;
            if(isDown) {
                // In the intercept case with mCanRefresh set, no bounce is queued and isDown stays
                // true until onViewHide or a later gesture.
                if (mInterceptListener != null && mInterceptListener.needInterceptAnimation()) {
                    if (mCanRefresh) {
                        mInterceptListener.onInterceptAnimation();       
                    } else {
                        mHandler.sendEmptyMessage(MSG_BUNCING_BACK);
                        isDown = false;
                    }
                } else {
                    // The bounce frame is handled later on the looper. If the refresh has set
                    // mIsRefreshing by then, the animation stops at the threshold instead of
                    // collapsing.
                    mHandler.sendEmptyMessage(MSG_BUNCING_BACK);
                    if (mCanRefresh) {
                        doRefresh();
                    }
                    isDown = false;
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // A fixed 30 px, not scaled by density, from the DOWN position marks the touch as a
            // drag.
            if (Math.abs(ev.getY() - mOffsetY) > 30) {
                mIsDragging = true;
            }
            if (isDown) {
                // The rotation is the distance moved upward from DOWN, so it is negative while
                // pulling down.
                mRotateProg.setRotate(mTouchY - ev.getY());
                TextView extHeaderTxt = (TextView) findViewById(R.id.pulldown_header_text);
                float curY = ev.getY();
                // A 10 px dead zone before the header starts to stretch.
                if(curY - mStartY > 10) {
                    ViewGroup.LayoutParams params = mContainer.getLayoutParams();
                    // Finger travel is halved. For example, 300 px below mStartY gives an offset
                    // of 150 and a container height of 150 + mOriHeight.
                    mCurOffsetY = (int)((curY - mStartY) / 2);
                    if (mCurOffsetY + mOriHeight < mMaxHeaderHeight) {
                        params.height = mCurOffsetY + mOriHeight;
                        mContainer.setLayoutParams(params);
                        if (mCurOffsetY >= mTriggerRefreshThreshold) {
                            if (!mCanRefresh) {
                                extHeaderTxt.setText(mReleaseText);    
                                mCanRefresh = true;
                            }
                        } else {
                            if (mCanRefresh) {
                                extHeaderTxt.setText(mPullDownToRefreshText);
                                mCanRefresh = false;
                            }
                        }
                    } else {
                        // Past the cap the height is not updated. The offset is pinned so the
                        // bounce starts from the cap, e.g. cap 600 and mOriHeight 200 give 400.
                        // mCanRefresh keeps its last value.
                        mCurOffsetY = Math.max(0, mMaxHeaderHeight - mOriHeight);                        
                    }
                    // the list itself gets a cancel while the header is being pulled
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(ev);
                    // The list has already seen the cancel, so the move is reported consumed.
                    return true;
                }
            }else {
                // Arms late when a gesture that began with the list scrolled down reaches the top,
                // with the header's top not above the list's top.
                if(mPullDownEnabled && !isDown && !mIsRefreshing) {
                    int pos = getFirstVisiblePosition();
                    if (pos <= 0 && mHeader != null && mHeader.getTop() >= 0) {
                        isDown = true;
                        mStartY = ev.getY();
                        mCanRefresh = false;
                        if(mRefreshListener != null) {
                            mRefreshListener.onPullDownStarted();
                        }
                    }
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            mIsDragging = false;
            mIsPressing = false;
            mOffsetY = 0;
            // A cancelled gesture bounces back without refreshing.
            onViewHide();
            break;
        default:
            break;
        }
        return super.dispatchTouchEvent(ev);
    }
    
    /**
     * Collapses an armed pull without refreshing and disarms the gesture.
     */
    public void onViewHide() {
        if(isDown) {
            mHandler.sendEmptyMessage(MSG_BUNCING_BACK);
        }
        isDown = false;
    }
    
    public void resume() {
        onViewHide();
        doRefresh();
    }
    
    /**
     * Runs one animation frame. mCurOffsetY is an int, so the float step is truncated. At density
     * 1 the velocity is 2.0, so not refreshing, 1.0*16 = 16 px per frame: 150 becomes 134.
     */
    private void doAnimation() {
        if (mContainer == null) {
            return;
        }
        ViewGroup.LayoutParams params = mContainer.getLayoutParams();
        if (mCurOffsetY >= 0) {
            float velocity;
            if(mIsRefreshing) {
                velocity = mMaximumVelocity;
            }else {
                velocity = mMaximumVelocity / 2;
            }
            mCurOffsetY -= FRAME_DURATION * velocity;
            if (mIsRefreshing) {
                // While refreshing, the header parks at the threshold with the progress spinning.
                // RefreshTask reposts a frame when it ends, and the collapse then continues to
                // zero.
                if (mCurOffsetY <= mTriggerRefreshThreshold) {
                    mCurOffsetY = mTriggerRefreshThreshold;
                    params.height = mCurOffsetY + mOriHeight; 
                    mContainer.setLayoutParams(params);
                    // Drops any frame still queued so the loop really stops.
                    mHandler.removeMessages(MSG_BUNCING_BACK);
                    return;
                }
            }
            // At rest, the default hint text returns and the progress stops spinning.
            if(mCurOffsetY <= 0) {
                mCurOffsetY = 0;
                params.height = mCurOffsetY + mOriHeight; 
                mContainer.setLayoutParams(params);
                mHandler.removeMessages(MSG_BUNCING_BACK);
                TextView extHeaderTxt = (TextView) findViewById(R.id.pulldown_header_text);
                extHeaderTxt.setText(mPullDownToRefreshText);
                mRotateProg.setIndeterminate(false);
                return;
            }
            params.height = mCurOffsetY + mOriHeight; 
            mContainer.setLayoutParams(params);
        }
        // Schedules the next frame; the loop runs until one of the returns above.
        mHandler.sendEmptyMessageDelayed(MSG_BUNCING_BACK, FRAME_DURATION);
    }
    
    /**
     * Holds the view only weakly, so queued frames do not keep it alive; frames for a collected
     * view are dropped. The no-argument Handler constructor binds it to the looper of the thread
     * that builds the view.
     */
    private static final class BuncingHandler extends Handler {
        private WeakReference<PullDownRefreshListView> mReference;
        
        public BuncingHandler(PullDownRefreshListView pullDownRefreshListView) {
            mReference = new WeakReference<PullDownRefreshListView>(pullDownRefreshListView);
        }
        
        @Override
        public void handleMessage(Message msg) {
            PullDownRefreshListView pullDownRefreshListView = mReference.get();
            if(pullDownRefreshListView != null) {
                switch (msg.what) {
                case MSG_BUNCING_BACK:
                    pullDownRefreshListView.doAnimation();
                    break;
                }
                super.handleMessage(msg);
            }
        }
        
    }
    
    private class RefreshTask extends AsyncTask<Void, Void, Boolean> {
        private boolean taskCancelled = false;
        
        @Override
        protected void onPreExecute() {
            if (mIsRefreshing) {
                // an old task is still in progress
                taskCancelled = true;
            } else {
                // Set before the listener runs, so touch moves stop arming new pulls and doRefresh
                // refuses new tasks.
                mIsRefreshing = true;
                TextView extHeaderTxt = (TextView) findViewById(R.id.pulldown_header_text);
                if(!TextUtils.isEmpty(mRefreshingText)) {
                    extHeaderTxt.setText(mRefreshingText);
                }else {
                    extHeaderTxt.setText(R.string.ptr_loading);
                }
                mRotateProg.setIndeterminate(true);
                ViewGroup.LayoutParams params = mContainer.getLayoutParams();
                // A refresh started without a pull, e.g. from resume, opens the header to the
                // header_anim_top dimension.
                if (mCurOffsetY == 0) {
                    mCurOffsetY = getContext().getResources().getDimensionPixelSize(R.dimen.header_anim_top);
                }
                params.height = mCurOffsetY + mOriHeight; 
                mContainer.setLayoutParams(params);
                if(mRefreshListener != null) {
                    // A false return from onBeforeRefresh skips the background step.
                    taskCancelled = !mRefreshListener.onBeforeRefresh();
                }
            }
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The skipped case reports success.
            if(taskCancelled) {
                return true;
            }
            if(mRefreshListener != null) {
                return mRefreshListener.doRefreshInBackground();
            }
            return false;
        }
        
        /**
         * Restores the container height and restarts the bounce. With mIsRefreshing cleared, the
         * animation collapses to zero instead of parking.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            mIsRefreshing = false;
            if (mContainer != null) {
                ViewGroup.LayoutParams params = mContainer.getLayoutParams();
                params.height = mOriHeight + mCurOffsetY;
                mContainer.setLayoutParams(params);
            }
            mHandler.sendEmptyMessageDelayed(MSG_BUNCING_BACK, FRAME_DURATION);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Cleared before the frame is queued, so doAnimation no longer stops at the threshold
            // and carries the header down to its resting height.
            mIsRefreshing = false;
            if (mContainer != null) {
                ViewGroup.LayoutParams params = mContainer.getLayoutParams();
                params.height = mOriHeight + mCurOffsetY; 
                mContainer.setLayoutParams(params);
            }
            if (mRefreshListener != null) {
                mRefreshListener.onPostRefresh(result);
            }
            mHandler.sendEmptyMessageDelayed(MSG_BUNCING_BACK, FRAME_DURATION);
            super.onPostExecute(result);
        }
        
        /**
         * Same cleanup as the other cancel path; onPostRefresh is not called on cancellation.
         */
        @Override
        protected void onCancelled(Boolean result) {
            super.onCancelled(result);
            mIsRefreshing = false;
            if (mContainer != null) {
                ViewGroup.LayoutParams params = mContainer.getLayoutParams();
                params.height = mOriHeight + mCurOffsetY; 
                mContainer.setLayoutParams(params);
            }
            mHandler.sendEmptyMessageDelayed(MSG_BUNCING_BACK, FRAME_DURATION);
        }
    }
}
