/*
 * A draggable floating tile that shows one group-call member as video, a volume wave, or an avatar
 * with a name, by switching which child views are visible. setUser binds the name and avatar. If
 * no name is available, it looks up the member's phone number on a pool thread and posts the
 * update back to the UI thread. setState drives the transitions between ring, video, wave and
 * audio. The square and large flags choose between the 46.67dp and 66.67dp avatar sizes, and
 * updateViewBeforeAnimation and updateViewAfterAnimation bracket a switch between audio and video.
 * Touch drags move the tile by changing its right and top margins, clamped to the screen using
 * mCurrentSize.
 */
package com.mi.suliao.business.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.cache.AvatarDataCache;
import com.mi.suliao.business.cache.GroupCache;
import com.mi.suliao.business.database.GroupMemberDao;
import com.mi.suliao.business.database.pojo.Group;
import com.mi.suliao.business.database.pojo.GroupMember;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.manager.VersionManager;
import com.mi.suliao.business.utils.BoxBlurFilter;
import com.mi.suliao.business.utils.DisplayUtils;
import com.mi.suliao.business.utils.RoundAvatarWithPaddingFilter;
import com.mi.suliao.business.utils.VTPhoneNumUtils;
import com.mi.suliao.controller.CallStateManager;
import com.mi.suliao.log.VoipLog;

/**
 * 群聊中每个成员头像和视频悬浮view
 * 
 */
public class GroupFloatView extends RelativeLayout {
    private static final String TAG = "GroupFloatView";
    /**
     * mCurrentState holds one of these values. STATE_DEFAULT is only the starting value, because
     * setState has no case for it and ignores it.
     */
    public static final int STATE_DEFAULT = 0;
    public static final int STATE_RING = 1;
    public static final int STATE_VIDEO = 2;
    public static final int STATE_WAVE = 3;
    public static final int STATE_AUDIO = 4;
    /** 全屏宽度 */
    public static final int SCREEN_WIDTH = GlobalData.screenWidth;
    /** 全屏高度 */
    public static final int SCREEN_HEIGHT = GlobalData.screenHeight - FloatVideoView.getStatusBarHeight();
    /** 横屏宽度 */
    public static final int LANDSCAPE_SCREEN_WIDTH = GlobalData.screenHeight;
    /** 横屏高度 */
    public static final int LANDSCAPE_SCREEN_HEIGHT = GlobalData.screenWidth - FloatVideoView.getStatusBarHeight();
    /** 小尺寸 */
    public static final int SMALL_WIDTH = DisplayUtils.dip2px(80.0f); // 80dp
    public static final int SMALL_HEIGHT = DisplayUtils.dip2px(80.0f); // 80dp
    /** 大尺寸 */
    public static final int LARGE_WIDTH = DisplayUtils.dip2px(106.67f); // 106.67dp
    public static final int LARGE_HEIGHT = DisplayUtils.dip2px(106.67f); // 106.67dp
    /**
     * Applied on all four sides only in square mode, together with the bordered background, so the
     * border stays visible around the content.
     */
    public static final int PADDING = DisplayUtils.dip2px(0.33f); // 0.33dp
    private int mCurrentState = STATE_DEFAULT;
    /**
     * Starts as the full portrait screen and is only changed through setCurrentSize.
     * getCurrentSize hands out this same array, so callers see later updates.
     */
    private int[] mCurrentSize = { SCREEN_WIDTH, SCREEN_HEIGHT };
    /**
     * The raw screen coordinates at ACTION_DOWN are kept beside the latest raw coordinates. The
     * offset between them drives the drag, and exact equality on ACTION_UP means a click.
     */
    private float mXDownInScreen;
    private float mYDownInScreen;
    private float mXInScreen;
    private float mYInScreen;
    /**
     * The margins captured at ACTION_DOWN, which form the fixed base that each ACTION_MOVE offset
     * is added to.
     */
    private int mRightMargin;
    private int mTopMargin;
    /**
     * Square mode forces the large avatar size regardless of mIsLarge. mIsLarge only takes effect
     * when square mode is off.
     */
    private boolean mIsSquare;
    private boolean mIsLandscape = false;
    private boolean mIsLarge = false;
    private boolean mIsMyself = false;
    private boolean mIsShowNetwork; // 是否显示“当前网络不佳”
    private boolean mNeedBreath;
    private boolean mIsBreath; // 是否正在呼吸灯
    private boolean mIsBackgroundBlur = false; // 是否显示背景模糊
    /**
     * Starts at 0, so a first updateOrientation(0) changes nothing and the info layout keeps its
     * unrotated state.
     */
    private int mOrientation;
    private User mUser;
    private OnFloatViewListener mListener;
    private ImageWorker mImageWorker;
    /**
     * Set to null by stopBreathAnimator after the first stop, so setBreath skips starting it from
     * then on.
     */
    private ObjectAnimator mBreathAnimator;
    private RelativeLayout mRenderView; // 视频布局
    private ImageView mAvatarBlurIv; // 头像模糊
    private ImageView mBackgroundIv; // 模糊背景
    private View mInfoView; // 单个用户头像信息布局
    private ImageView mAvatarIv; // 头像布局
    private VolumeColumnView mVolumeView; // 波纹布局
    private TextView mNameTv; // 用户名字
    private TextView mTipTv; // 提示文本，仅用在紧凑布局
    private View mForegroundView; // 前景布局
    private TextView mNetworkTv; // “当前网络不佳”

    public GroupFloatView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public GroupFloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public GroupFloatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * 初始化
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Inflates the item layout into this view itself and caches its children. Every later
        // method dereferences these fields without null checks.
        inflate(context, R.layout.layout_group_float_view_item, this);
        mRenderView = (RelativeLayout) findViewById(R.id.glove_layout);
        mAvatarBlurIv = (ImageView) findViewById(R.id.glove_avatar_blur_iv);
        mBackgroundIv = (ImageView) findViewById(R.id.glove_background_iv);
        mInfoView = findViewById(R.id.glove_info_layout);
        mAvatarIv = (ImageView) findViewById(R.id.glove_avatar_iv);
        mVolumeView = (VolumeColumnView) findViewById(R.id.glove_volume_cloumn_view);
        mNameTv = (TextView) findViewById(R.id.glove_name_tv);
        mTipTv = (TextView) findViewById(R.id.glove_tip_tv);
        mForegroundView = findViewById(R.id.glove_forground_layout);
        mNetworkTv = (TextView) findViewById(R.id.glove_network_tv);
        // 初始化呼吸灯动画
        mBreathAnimator = ObjectAnimator.ofFloat(mAvatarIv, "alpha", 0.3f, 1f);
        mBreathAnimator.setInterpolator(new LinearInterpolator());
        mBreathAnimator.setDuration(1600L);
        mBreathAnimator.setStartDelay(1000L);
        mBreathAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mBreathAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mBreathAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mAvatarIv.setAlpha(1f); // 可能重播结束时候，停在0.3处
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * 判断是否能进入后台，包括视频和波纹
     * 
     * @return
     */
    public boolean isBackgroundState() {
        // setShowNetwork uses this to decide whether the network warning can be shown at once. In
        // other states the flag is only stored.
        return mCurrentState == STATE_VIDEO || mCurrentState == STATE_WAVE;
    }

    private int getScreenWidth() {
        return mIsLandscape ? LANDSCAPE_SCREEN_WIDTH : SCREEN_WIDTH;
    }

    private int getScreenHeight() {
        return mIsLandscape ? LANDSCAPE_SCREEN_HEIGHT : SCREEN_HEIGHT;
    }

    /**
     * Dragging left raises the right margin and dragging down raises the top margin. For example,
     * with a base right margin of 100 and the finger moving from x=500 to x=470, the result is
     * 130. With a 1080px-wide screen and a 240px-wide tile, the right margin is capped at 840 so
     * the tile cannot leave the screen.
     */
    private void updateViewPosition() {
        LayoutParams lp = (LayoutParams) this.getLayoutParams();
        // 右边距，不能小于0，不能超出屏幕
        lp.rightMargin = mRightMargin + (int) (mXDownInScreen - mXInScreen);
        if (lp.rightMargin < 0) {
            lp.rightMargin = 0;
        } else if (getScreenWidth() - mCurrentSize[0] - lp.rightMargin < 0) {
            lp.rightMargin = getScreenWidth() - mCurrentSize[0];
        }
        // 上边距，不能小于0，不能超出屏幕
        lp.topMargin = mTopMargin + (int) (mYInScreen - mYDownInScreen);
        if (lp.topMargin < 0) {
            lp.topMargin = 0;
        } else if (getScreenHeight() - mCurrentSize[1] - lp.topMargin < 0) {
            lp.topMargin = getScreenHeight() - mCurrentSize[1];
        }
        this.setLayoutParams(lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true, so this view consumes the whole gesture and a click has to be
        // synthesized on ACTION_UP.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            LayoutParams lp = (LayoutParams) this.getLayoutParams();
            mRightMargin = lp.rightMargin;
            mTopMargin = lp.topMargin;
            mXDownInScreen = event.getRawX();
            mYDownInScreen = event.getRawY();
            mXInScreen = event.getRawX();
            mYInScreen = event.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            mXInScreen = event.getRawX();
            mYInScreen = event.getRawY();
            updateViewPosition();
            break;
        // Any difference in raw coordinates between down and up, even a fraction of a pixel,
        // counts as a drag and produces no click.
        case MotionEvent.ACTION_UP:
            // 没有发生滑动，将此次事件当作点击事件
            if (mXDownInScreen == mXInScreen && mYDownInScreen == mYInScreen) {
                // 判断版本号
                if (VersionManager.getCurrentSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    // callOnClick invokes the OnClickListener directly. performClick is used on
                    // older SDKs, where callOnClick does not exist.
                    this.callOnClick();
                } else {
                    this.performClick();
                }
            }
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * 设置ImageWorker，需要在构造函数后就要设置，否则有可能无法显示头像
     * 
     * @param imageWorker
     */
    public void setImageWorker(ImageWorker imageWorker) {
        // bindView and updateUserAvatar read mImageWorker.avatarBmpCache without a null check, so
        // this must be set before setUser.
        mImageWorker = imageWorker;
    }

    /**
     * 绑定用户数据，包括头像、别名等，头像显示时默认显示手机号，有可能没有头像
     * 
     * @param user
     */
    public void setUser(User user) {
        // A null user is ignored and the previous binding stays in place.
        if (user != null) {
            mUser = user;
            // Compares the account's VoIP id string with this user's id string. The result decides
            // the "my name" label, the empty layout id and several visibility choices.
            mIsMyself = VTAccountManager.getInstance().getVoipId().equals(mUser.getVoipIDAsString());
            VoipLog.w(TAG, "bindView user id : " + mUser.getVoipID());
            bindView();
        }
    }

    private void bindView() {
        // Self always shows the "my name" string. For others, getDisplayName returns the name if
        // usable, else the formatted phone number, which can be empty.
        String name = "";
        if (mIsMyself) {
            name = getContext().getString(R.string.my_name);
        } else {
            name = getDisplayName();
        }
        VoipLog.w("GroupFloatView, bindView user.name=" + name);
        if (TextUtils.isEmpty(name)) { // 名字为空，就去取手机号
            // Runs on the thread pool because it reads the group cache and the member DAO. The UI
            // change is posted back with runOnUi, since mNameTv may only be touched on the UI
            // thread.
            ThreadPool.runOnPool(new Runnable() {
                @Override
                public void run() {
                    // 从群成员信息中获取手机号
                    Group group = GroupCache.getInstance().getGroupByVoipId(
                            CallStateManager.getsInstance().getRoomId());
                    // Nothing is shown when the current room's group is not cached. The name view
                    // then keeps whatever text it had.
                    if (group != null) {
                        GroupMember groupMember = GroupMemberDao.getInstance().getGroupMember(
                                CallStateManager.getsInstance().getRoomId(), mUser.getVoipID());
                        if (groupMember != null) {
                            final String phoneNumber = groupMember.getPhoneNumber();
                            ThreadPool.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    // Stores the number on mUser and recomputes the display name,
                                    // which now falls back to the formatted number.
                                    updateUserPhoneNumber(phoneNumber);
                                }
                            });
                        } else {
                            VoipLog.w(TAG, "group member is null");
                        }
                    }
                }

            });
        } else {
            mNameTv.setText(name);
        }
        if (mUser != null) {
            // The cached avatar URL may be empty, in which case updateUserAvatar shows the default
            // loading bitmap instead.
            updateUserAvatar(AvatarDataCache.getInstance().getAvatarUrlByVoipId(mUser.getVoipID()));
        } else {
            mAvatarIv.setImageBitmap(mImageWorker.avatarBmpCache.getCallDefaultLoadingBmp());
        }
    }

    /**
     * 更新用户手机号，只有没有用户名的时候才显示手机号
     * 
     * @param phoneNumber
     */
    public void updateUserPhoneNumber(String phoneNumber) {
        // Empty numbers are ignored. Storing the number on mUser lets getDisplayName format it
        // when the user's name cannot be used.
        if (!TextUtils.isEmpty(phoneNumber)) {
            mUser.setPhoneNumber(phoneNumber);
            String displayName;
            if (mIsMyself) {
                displayName = getContext().getString(R.string.my_name);
            } else {
                displayName = getDisplayName();
            }
            mNameTv.setText(displayName);
        }
    }

    /**
     * 用户名可用时显示用户名，否则显示手机号
     * 
     * @return
     */
    private String getDisplayName() {
        // Returns an empty string without a user, and bindView treats an empty result as the cue
        // to look up the phone number.
        if (mUser != null) {
            if (mUser.canUseName()) {
                return mUser.getName();
            } else {
                return VTPhoneNumUtils.formatPhoneNum(mUser.getPhoneNumber());
            }
        }
        return "";
    }

    /**
     * 更新用户头像
     * 
     * @param avatarUrl
     */
    public void updateUserAvatar(String avatarUrl) {
        // The same URL feeds both the round 83.33dp avatar, drawn with 0.67dp padding and the
        // loading bitmap as a placeholder, and the box-blurred copy loaded by updateAvatarBlur.
        if (!TextUtils.isEmpty(avatarUrl) && mUser != null) {
            mUser.setAvatarUrl(avatarUrl);
            HttpImage httpImage = new HttpImage(mUser.getAvatarUrl());
            httpImage.filter = new RoundAvatarWithPaddingFilter(DisplayUtils.dip2px(0.67f),
                    DisplayUtils.dip2px(83.33f));
            httpImage.width = DisplayUtils.dip2px(83.33f);
            httpImage.height = DisplayUtils.dip2px(83.33f);
            httpImage.loadingBitmap = mImageWorker.avatarBmpCache.getCallDefaultLoadingBmp();
            mImageWorker.loadImage(httpImage, mAvatarIv);
            // 头像模糊
            updateAvatarBlur(avatarUrl);
        } else {
            mAvatarIv.setImageBitmap(mImageWorker.avatarBmpCache.getCallDefaultLoadingBmp());
        }
    }

    /**
     * The blurred copy goes into mAvatarBlurIv, which is shown in square wave mode, in the audio
     * state for self, and when setBackgroundBlur is enabled for self.
     */
    private void updateAvatarBlur(String url) {
        HttpImage httpImage = new HttpImage(url);
        httpImage.filter = new BoxBlurFilter();
        httpImage.width = DisplayUtils.dip2px(83.33f);
        httpImage.height = DisplayUtils.dip2px(83.33f);
        mImageWorker.loadImage(httpImage, mAvatarBlurIv);
    }

    /**
     * 获取当前view状态，包括默认、铃声、视频、波纹和语音
     * 
     * @return
     */
    public int getState() {
        return mCurrentState;
    }

    public User getUser() {
        return mUser;
    }

    /**
     * 唯一键值：voip id
     * 
     * @return
     */
    public String getUserId() {
        // Dereferences mUser, so calling this before setUser throws a NullPointerException. The
        // state-change logging calls it too.
        return String.valueOf(mUser.getVoipID());
    }

    /**
     * 用于创建当前view的渲染layout，如果是自己传""
     * 
     * @return
     */
    public String getLayoutId() {
        // Self gets an empty string and every other member gets their VoIP id, which is how the
        // render layout tells local from remote.
        return mIsMyself ? "" : getUserId();
    }

    /**
     * 获取当前view对应的渲染layout
     * 
     * @return
     */
    public RelativeLayout getRenderView() {
        return mRenderView;
    }

    /**
     * 获取当前view大小，包括了宽和高
     * 
     * @return
     */
    public int[] getCurrentSize() {
        // Returns the internal array rather than a copy.
        return mCurrentSize;
    }

    /**
     * 设置当前view大小
     * 
     * @param width
     * @param height
     */
    public void setCurrentSize(int width, int height) {
        // Does nothing when the size is unchanged. In the video state, a change calls mListener,
        // so the listener must be set before resizing a video tile.
        if (mCurrentSize[0] != width || mCurrentSize[1] != height) {
            mCurrentSize[0] = width;
            mCurrentSize[1] = height;
            // 视频状态下大小改变需要重新绑定渲染，其他无需绑定
            if (mCurrentState == STATE_VIDEO) {
                mListener.onRenderSizeChanged(getUserId());
            }
        }
    }

    public boolean isMyself() {
        return mIsMyself;
    }

    /**
     * 横屏模式
     * 
     * @param isLandscape
     */
    public void setLandscape(boolean isLandscape) {
        mIsLandscape = isLandscape;
    }

    /**
     * 显示当前“当前网络不佳”的提示
     * 
     * @param isShowNetwork
     */
    public void setShowNetwork(boolean isShowNetwork) {
        // Outside video and wave, only the flag is stored. changeToVideoState and
        // changeToWaveState read it later to show or hide the warning.
        if (mIsShowNetwork != isShowNetwork) {
            mIsShowNetwork = isShowNetwork;
            if (isBackgroundState()) { // 视频或者波纹状态才需要背景和“当前网络不佳”
                mForegroundView.setVisibility(mIsShowNetwork ? VISIBLE : GONE);
                mNetworkTv.setVisibility(mIsShowNetwork ? VISIBLE : GONE);
            }
        }
    }

    /**
     * 主动设置是否large模式，这个会一直保留在large模式，而squareMode会覆盖large
     * 
     * @param isLarge
     */
    public void setLarge(boolean isLarge) {
        // Turning large off while in square mode keeps the large size, because square mode forces
        // it. The small size is applied when square mode ends.
        if (mIsLarge != isLarge) {
            mIsLarge = isLarge;
            if (mIsLarge) {
                adjustToLargeSize();
            } else if (!mIsSquare) { // 非紧凑模式，才恢复
                adjustToSmallSize();
            }
        }
    }

    /**
     * 设置当前view进入紧凑模式，主要用于视频悬浮窗未展开情况
     * ps:目前只支持紧凑和非紧凑模式切换，紧凑模式大小固定，暂时没有做只设置不显示操作
     * 
     * @param isSquare
     */
    public void setSquareMode(boolean isSquare) {
        // Repeated calls with the same value do nothing. Each branch adjusts padding, border,
        // size, tip text and background for the current state.
        if (mIsSquare != isSquare) {
            mIsSquare = isSquare;
            if (mIsSquare) {
                setPadding(PADDING, PADDING, PADDING, PADDING);
                setBackgroundResource(R.drawable.video_item_boder);
                adjustToLargeSize(); // 无论如何，都进入大头像模式
                // 紧凑模式背景和文字提示
                if (mCurrentState == STATE_RING) {
                    mBackgroundIv.setVisibility(GONE);
                    mTipTv.setVisibility(VISIBLE);
                    mTipTv.setText(R.string.rsc_wait);
                } else if (mCurrentState == STATE_WAVE) {
                    mAvatarBlurIv.setVisibility(VISIBLE);
                    mBackgroundIv.setVisibility(GONE);
                    mTipTv.setVisibility(VISIBLE);
                    mTipTv.setText(R.string.in_remote_state);
                }
            } else {
                setPadding(0, 0, 0, 0);
                setBackgroundDrawable(null);
                // Large is chosen unless this is a group-speaking video call without mIsLarge. For
                // example, in a speaking video call with mIsLarge false, the small size is used.
                if (!CallStateManager.getsInstance().isGroupSpeaking()
                        || !CallStateManager.getsInstance().isVideo() || mIsLarge) { // 进入大头像模式
                    adjustToLargeSize();
                } else { // 进入小头像模式
                    adjustToSmallSize();
                    // In a non-square video call, a ringing member gets the background image
                    // behind the small avatar.
                    if (mCurrentState == STATE_RING) {
                        mBackgroundIv.setVisibility(VISIBLE);
                    }
                }
                // 非紧凑模式背景和文字提示
                if (mCurrentState == STATE_WAVE) {
                    mAvatarBlurIv.setVisibility(GONE);
                    mBackgroundIv.setVisibility(VISIBLE);
                }
                // The tip text exists only in the compact layout, so it is hidden for every state
                // here.
                mTipTv.setVisibility(GONE);
            }
        }
    }

    /**
     * Shrinks both the avatar and the volume view to 46.67dp, so the wave and the avatar occupy
     * the same box. It also uses the mini text size for the name.
     */
    private void adjustToSmallSize() {
        LinearLayout.LayoutParams avatarLayoutParams = (LinearLayout.LayoutParams) mAvatarIv.getLayoutParams();
        avatarLayoutParams.width = DisplayUtils.dip2px(46.67f);
        avatarLayoutParams.height = DisplayUtils.dip2px(46.67f);
        mAvatarIv.setLayoutParams(avatarLayoutParams);
        LinearLayout.LayoutParams volumeLayoutParams = (LinearLayout.LayoutParams) mVolumeView.getLayoutParams();
        volumeLayoutParams.width = DisplayUtils.dip2px(46.67f);
        volumeLayoutParams.height = DisplayUtils.dip2px(46.67f);
        mVolumeView.setLayoutParams(volumeLayoutParams);
        mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_mini));
    }

    /**
     * Enlarges both the avatar and the volume view to 66.67dp, and sizes the name text from a
     * view-size dimension.
     */
    private void adjustToLargeSize() {
        LinearLayout.LayoutParams avatarLayoutParams = (LinearLayout.LayoutParams) mAvatarIv.getLayoutParams();
        avatarLayoutParams.width = DisplayUtils.dip2px(66.67f);
        avatarLayoutParams.height = DisplayUtils.dip2px(66.67f);
        mAvatarIv.setLayoutParams(avatarLayoutParams);
        LinearLayout.LayoutParams volumeLayoutParams = (LinearLayout.LayoutParams) mVolumeView.getLayoutParams();
        volumeLayoutParams.width = DisplayUtils.dip2px(66.67f);
        volumeLayoutParams.height = DisplayUtils.dip2px(66.67f);
        mVolumeView.setLayoutParams(volumeLayoutParams);
        mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.view_size_mini));
    }

    public void setBreath(boolean needBreath) {
        // Acts only on the first switch from false to true, and requests with false are ignored.
        // The animation starts only if the tile is ringing at that moment.
        if (!mNeedBreath && needBreath) {
            mNeedBreath = true;
            if (mCurrentState == STATE_RING) {
                mIsBreath = true;
                if (mBreathAnimator != null) {
                    VoipLog.d(TAG, "mBreathAnimator start");
                    mBreathAnimator.start();
                }
            }
        }
    }

    public void setBackgroundBlur(boolean isBackgroundBlur) {
        VoipLog.d(TAG, "setBackgroundBlur : " + isBackgroundBlur);
        // The flag is recorded for every member, but only self's blurred avatar visibility follows
        // it.
        if (mIsBackgroundBlur != isBackgroundBlur) {
            mIsBackgroundBlur = isBackgroundBlur;
            if (mIsMyself) {
                mAvatarBlurIv.setVisibility(mIsBackgroundBlur ? VISIBLE : GONE);
            }
        }
    }

    public void setListener(OnFloatViewListener listener) {
        mListener = listener;
    }

    /**
     * 屏幕方向改变时，更新相应的视图
     * 
     * @param orientation 设备的方向
     */
    public void updateOrientation(int orientation) {
        // Maps orientation codes 0, 1, 2 and 3 to rotations of 0, 180, 270 and 90 degrees on the
        // info layout only. Other values are stored but cause no rotation.
        if (mOrientation != orientation) {
            mOrientation = orientation;
            switch (mOrientation) {
            case 0:
                mInfoView.setRotation(0);
                break;
            case 1:
                mInfoView.setRotation(180);
                break;
            case 2:
                mInfoView.setRotation(270);
                break;
            case 3:
                mInfoView.setRotation(90);
                break;
            default:
                break;
            }
        }
    }

    /**
     * 动画切换前view更新方法
     * 
     * @param isVideo
     */
    public void updateViewBeforeAnimation(boolean isVideo) {
        // When switching to video, the render or volume view is hidden before the animation. When
        // switching to audio, an audio-state tile hides its avatar and name instead.
        if (isVideo) {
            if (mCurrentState == STATE_VIDEO) {
                mRenderView.setVisibility(GONE);
            } else if (mCurrentState == STATE_WAVE) {
                mVolumeView.setVisibility(GONE);
            }
        } else if (mCurrentState == STATE_AUDIO) {
            mAvatarIv.setVisibility(GONE);
            mNameTv.setVisibility(GONE);
        }
    }

    /**
     * 动画切换后view更新方法
     * 
     * @param isVideo
     */
    public void updateViewAfterAnimation(boolean isVideo) {
        // Runs after the animation and finishes the switch. Audio turns into wave and wave turns
        // into audio through setState, while a ringing tile is only resized.
        if (isVideo) {
            if (mCurrentState == STATE_AUDIO) { // 音频转视频文本无需更新，直接进入波纹状态
                setState(STATE_WAVE);
            } else if (mCurrentState == STATE_RING) { // 视频通话中，铃声状态大小区分紧凑模式和普通下模式
                if (mIsSquare) {
                    adjustToLargeSize();
                } else {
                    adjustToSmallSize();
                    mBackgroundIv.setVisibility(VISIBLE);
                }
            }
        } else {
            if (mCurrentState == STATE_WAVE) { // 视频转音频文本无需更新，直接进入语音状态
                setState(STATE_AUDIO);
            } else if (mCurrentState == STATE_RING) { // 音频通话中，铃声状态不区分
                adjustToLargeSize();
                mBackgroundIv.setVisibility(GONE);
            }
        }
    }

    /**
     * 设置当前view状态，包括默认、铃声、视频、波纹和语音
     * 
     * @param state
     */
    public void setState(int state) {
        // Setting the current state again does nothing. Entering video, wave or audio ends any
        // running breath animation.
        switch (state) {
        case STATE_RING:
            if (mCurrentState != STATE_RING) {
                changeToRingState();
            }
            break;
        case STATE_VIDEO:
            if (mCurrentState != STATE_VIDEO) {
                changeToVideoState();
                stopBreathAnimator(); // 进入视频状态，需要停止之前可能的呼吸灯
            }
            break;
        case STATE_WAVE:
            if (mCurrentState != STATE_WAVE) {
                changeToWaveState();
                stopBreathAnimator(); // 进入波纹状态，需要停止之前可能的呼吸灯
                if (mIsSquare) { // 紧凑状态下强制进入大头像模式
                    adjustToLargeSize();
                } else if (!mIsLarge) { // 非紧凑布局并且不是large模式就进入小头像模式
                    adjustToSmallSize();
                } else { // 剩下就是large布局
                    adjustToLargeSize();
                }
            }
            break;
        case STATE_AUDIO:
            if (mCurrentState != STATE_AUDIO) {
                changeToAudioState();
                stopBreathAnimator(); // 进入音频状态，需要停止之前可能的呼吸灯
                adjustToLargeSize();
            }
            break;
        }
    }

    /**
     * Ringing always hides video, wave and warning views. Others show avatar and name, while self
     * shows nothing but the tip text in square mode.
     */
    private void changeToRingState() {
        VoipLog.d(TAG, getUserId() + " changeToRingState last state:" + mCurrentState);
        mRenderView.setVisibility(GONE); // 无论如何，铃声状态都是不显示界面的
        mAvatarBlurIv.setVisibility(GONE);
        mBackgroundIv.setVisibility(GONE);
        mVolumeView.setVisibility(GONE);
        mForegroundView.setVisibility(GONE);
        mNetworkTv.setVisibility(GONE);
        if (!mIsMyself) {
            mAvatarIv.setVisibility(VISIBLE);
            mNameTv.setVisibility(VISIBLE);
        } else {
            mAvatarIv.setVisibility(GONE);
            mNameTv.setVisibility(GONE);
        }
        if (mIsSquare) { // 紧凑布局，铃声状态显示提示文本
            mTipTv.setVisibility(VISIBLE);
            mTipTv.setText(R.string.rsc_wait);
        } else {
            mTipTv.setVisibility(GONE);
        }
        mCurrentState = STATE_RING;
    }

    /**
     * Hides every avatar and text view and shows the render layout. The network warning is
     * restored from mIsShowNetwork so it survives state changes.
     */
    private void changeToVideoState() {
        VoipLog.d(TAG, getUserId() + " changeToVideoState last state:" + mCurrentState);
        mAvatarBlurIv.setVisibility(GONE);
        mBackgroundIv.setVisibility(GONE);
        mVolumeView.setVisibility(GONE);
        mAvatarIv.setVisibility(GONE);
        mNameTv.setVisibility(GONE);
        mTipTv.setVisibility(GONE);
        mRenderView.setVisibility(VISIBLE);
        // The warning follows the recorded flag here.
        if (!mIsShowNetwork) { // 是否需要显示“当前网络不佳”
            mForegroundView.setVisibility(GONE);
            mNetworkTv.setVisibility(GONE);
        } else {
            mForegroundView.setVisibility(VISIBLE);
            mNetworkTv.setVisibility(VISIBLE);
        }
        mCurrentState = STATE_VIDEO;
    }

    /**
     * Hides the avatar in favor of the volume view. For self, the volume view and name are not
     * turned on here, so self's earlier visibility for them is kept.
     */
    private void changeToWaveState() {
        VoipLog.d(TAG, getUserId() + " changeToWaveState last state:" + mCurrentState);
        mRenderView.setVisibility(GONE);
        mAvatarIv.setVisibility(GONE);
        if (!mIsMyself) {
            mVolumeView.setVisibility(VISIBLE);
            mNameTv.setVisibility(VISIBLE);
        }
        if (!mIsShowNetwork) { // 是否需要显示“当前网络不佳”
            mForegroundView.setVisibility(GONE);
            mNetworkTv.setVisibility(GONE);
        } else {
            mForegroundView.setVisibility(VISIBLE);
            mNetworkTv.setVisibility(VISIBLE);
        }
        if (mIsSquare) { // 紧凑布局
            mBackgroundIv.setVisibility(GONE);
            mAvatarBlurIv.setVisibility(VISIBLE);
            // 显示提示文本
            mTipTv.setVisibility(VISIBLE);
            mTipTv.setText(R.string.in_remote_state);
        } else { // 非紧凑布局，可能是对方波纹，也可能是自己波纹
            mBackgroundIv.setVisibility(VISIBLE);
            mAvatarBlurIv.setVisibility(GONE);
            mTipTv.setVisibility(GONE);
        }
        mCurrentState = STATE_WAVE;
    }

    /**
     * Others show avatar and name. Self shows only the blurred avatar, whatever mIsBackgroundBlur
     * is.
     */
    private void changeToAudioState() {
        VoipLog.d(TAG, getUserId() + " changeToAudioState last state:" + mCurrentState);
        mRenderView.setVisibility(GONE);
        mBackgroundIv.setVisibility(GONE);
        mVolumeView.setVisibility(GONE);
        mForegroundView.setVisibility(GONE);
        mNetworkTv.setVisibility(GONE);
        mTipTv.setVisibility(GONE);
        if (!mIsMyself) { // 对方
            mAvatarIv.setVisibility(VISIBLE);
            mNameTv.setVisibility(VISIBLE);
            mAvatarBlurIv.setVisibility(GONE);
        } else { // 自己
            mAvatarIv.setVisibility(GONE);
            mNameTv.setVisibility(GONE);
            mAvatarBlurIv.setVisibility(VISIBLE);
        }
        mCurrentState = STATE_AUDIO;
    }

    /**
     * end() fires onAnimationEnd, which resets the avatar alpha to 1. Only the first stop after a
     * start does anything, because mIsBreath guards it.
     */
    private void stopBreathAnimator() {
        if (mIsBreath) {
            mIsBreath = false;
            mBreathAnimator.end();
            mBreathAnimator = null;
        }
    }

    /**
     * Delegates cleanup to the volume column view, and is skipped when that view was not found in
     * the layout.
     */
    public void destroy() {
        // 释放波纹布局
        if (mVolumeView != null) {
            mVolumeView.destroy();
        }
    }
}
