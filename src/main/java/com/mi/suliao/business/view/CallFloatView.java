/*
 * Shows one participant's tile in a call and switches it between ring, video, wave, audio and 2G
 * looks by turning inflated child views on and off; it also binds the user's name and avatar and
 * lets a small tile be dragged. setState sends each request to one changeTo method, which sets the
 * visibility of the children and then records mCurrentState. Other methods read that state,
 * including the drag gate, setShowNetwork and the before/after animation hooks. Dragging saves the
 * margins and raw touch point on ACTION_DOWN, then recomputes the right and top margins on each
 * move, clamped to the screen size that mIsLandscape and mCurrentSize select. setImageWorker must
 * come before setUser or any avatar method, since they all dereference mImageWorker.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

public class CallFloatView extends RelativeLayout {

	private static final String TAG = "CallFloatView";
	
	/**
	 * State codes for setState; STATE_DEFAULT is only the starting value, since setState has no
	 * case for it and ignores it like any unknown code.
	 */
	public static final int STATE_DEFAULT = 0;
	public static final int STATE_RING = 1;
	public static final int STATE_VIDEO = 2;
	public static final int STATE_WAVE = 3;
	public static final int STATE_AUDIO = 4;
	public static final int STATE_2G = 5;
	
	private int mCurrentState = STATE_DEFAULT;
	
	/**
	 * These static finals read GlobalData once, when the class is initialised, so later changes to
	 * GlobalData are not seen; the landscape pair simply swaps width and height.
	 */
	public static final int SCREEN_WIDTH = GlobalData.screenWidth;
	public static final int SCREEN_HEIGHT = GlobalData.screenHeight;
	public static final int LANDSCAPE_SCREEN_WIDTH = GlobalData.screenHeight;
	public static final int LANDSCAPE_SCREEN_HEIGHT = GlobalData.screenWidth;
	public static final int SMALL_WIDTH = DisplayUtils.dip2px(93.33f);
	public static final int SMALL_HEIGHT = DisplayUtils.dip2px(150);
	public static final int LARGE_WIDTH = DisplayUtils.dip2px(123.33f);
	public static final int LARGE_HEIGHT = DisplayUtils.dip2px(123.33f);
	/**
	 * Starts at the full screen size and is the width and height used for drag clamping;
	 * setCurrentSize writes into this same array and getCurrentSize hands it out, so callers share
	 * it.
	 */
	private int[] mCurrentSize = {SCREEN_WIDTH, SCREEN_HEIGHT};
	/**
	 * Starts at 0, so a first updateOrientation(0) changes nothing and the info view keeps its
	 * layout rotation.
	 */
	private int mOrientation;
	private boolean mIsLandscape = false;
	private boolean mIsLarge = false;
	private boolean mIsMyself = false; // true when this view shows the local user
	private boolean mIsBackgroundBlur = false;
	private boolean mIsBackgroundMask = false;
	
	private ImageWorker mImageWorker;
	private User mUser;
	
	// container for the video render surface
	private RelativeLayout mRenderView;
	
	private ImageView mBackgroundIv;
	private ImageView mAvatarBlurIv;
	private ImageView mWelcomeIv;
	
	private View mInfoView;
	private ImageView mAvatarIv;
	private VolumeColumnView mVolumeView;
	private TextView mNameTv;
	
	private View mForegroundView;
	private TextView mNetworkTv;
	private TextView mNetwork2GTv;
	private Animation mFadeInAnimation;
	private Animation mFadeOutAnimation;
	private Animation mBgFadeInAnimation;
    private Animation mBgFadeOutAnimation;
    /**
     * Whether the network foreground and text may stay visible in video and wave states.
     */
    private boolean mIsShowNetwork;
    /**
     * Dragging is off until setCanMove(true) is called.
     */
    private boolean mCanMove = false;
	
	public CallFloatView(Context context) {
		super(context);
		init(context, null, 0);
	}
	
	public CallFloatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}
	
	public CallFloatView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}
	
	/**
	 * inflate attaches the layout's children to this view, so every findViewById must follow it;
	 * the animations are loaded last because their listeners act on the found views.
	 */
	private void init(Context context, AttributeSet attrs, int defStyle) {
		int layout_id = R.layout.call_float_view;
		inflate(context, layout_id, this);
		mRenderView = (RelativeLayout) findViewById(R.id.call_float_view_render);
		mAvatarBlurIv = (ImageView) findViewById(R.id.call_float_view_avatar_blur);
		mBackgroundIv = (ImageView) findViewById(R.id.call_float_view_background);
		mWelcomeIv = (ImageView) findViewById(R.id.call_float_view_waiting);
		mInfoView = findViewById(R.id.call_float_view_info_layout);
		mAvatarIv = (ImageView) findViewById(R.id.call_float_view_avatar);
		mVolumeView = (VolumeColumnView) findViewById(R.id.call_float_view_volume_bar);
		mNameTv = (TextView) findViewById(R.id.call_float_view_name);
		mForegroundView = findViewById(R.id.call_float_view_foreground);
		mNetworkTv = (TextView) findViewById(R.id.call_float_view_network_info);
		mNetwork2GTv = (TextView) findViewById(R.id.call_float_view_network_2g);
		
		initFadeAnimation();
		initBackgroundFadeAnimation();
	}
	
	/**
	 * Whether the view is in a state that shows a background (video, wave or 2G).
	 */
	public boolean isBackgroundState() {
		return mCurrentState == STATE_VIDEO || mCurrentState == STATE_WAVE || mCurrentState == STATE_2G;
	}
	
	/**
	 * In landscape the stored portrait width and height are swapped, so clamping uses the rotated
	 * screen.
	 */
	private int getScreenWidth() {
		return mIsLandscape ? LANDSCAPE_SCREEN_WIDTH : SCREEN_WIDTH;
	}
	
	private int getScreenHeight() {
		return mIsLandscape ? LANDSCAPE_SCREEN_HEIGHT : SCREEN_HEIGHT;
	}
	
	private float mXDownInScreen;
	private float mYDownInScreen;
	private float mXInScreen;
	private float mYInScreen;
	private int mRightMargin;
	private int mTopMargin;
	
	/**
	 * rightMargin grows as the finger moves left and topMargin grows as it moves down, each from
	 * the values saved at ACTION_DOWN. Example: right margin 40, down at x=500, now at 560 gives
	 * 40+(500-560)=-20, which is clamped to 0; top margin 100, down at y=300, now at 350 gives
	 * 150.
	 */
	private void updateViewPosition() {
		RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) getLayoutParams();
		lp.rightMargin = mRightMargin + (int)(mXDownInScreen - mXInScreen);
		if (lp.rightMargin < 0) {
			lp.rightMargin = 0;
		} else if (getScreenWidth() - mCurrentSize[0] - lp.rightMargin < 0) {
			lp.rightMargin = getScreenWidth() - mCurrentSize[0];
		}
		lp.topMargin = mTopMargin + (int)(mYInScreen - mYDownInScreen);
		if (lp.topMargin < 0) {
			lp.topMargin = 0;
		} else if (getScreenHeight() - mCurrentSize[1] - lp.topMargin - 200 < 0) { // keep 200 px free at the bottom
			lp.topMargin = getScreenHeight() - mCurrentSize[1] - 200;
			VoipLog.v("topMargin" + lp.topMargin);
		}
		setLayoutParams(lp);
	}
	
	/**
	 * Always returns true, so the view takes the whole gesture. A tap is an ACTION_UP within 1 px
	 * of the down point on both axes, and it is turned into a click.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		// The current point is reset to the down point as well, so a tap with no MOVE events
		// compares equal on ACTION_UP.
		case MotionEvent.ACTION_DOWN:
			RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) getLayoutParams();
			mRightMargin = lp.rightMargin;
			mTopMargin = lp.topMargin;
			mXDownInScreen = event.getRawX();
			mYDownInScreen = event.getRawY();
			mXInScreen = event.getRawX();
			mYInScreen = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The latest point is recorded even when the tile can't move, so a finger that wanders
			// still blocks the click on ACTION_UP.
			mXInScreen = event.getRawX();
			mYInScreen = event.getRawY();
			
			// only small views in a background state can be dragged
			if (mCanMove && !mIsLarge && isBackgroundState()) {
				updateViewPosition();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (Math.abs(mXDownInScreen - mXInScreen) < 1 
					&& Math.abs(mYDownInScreen - mYInScreen) < 1) {
				// callOnClick exists only from API level 15, so older platforms fall back to
				// performClick.
				if (VersionManager.getCurrentSdkVersion() >= 15) {
					callOnClick();
				}
				else {
					performClick();
				}
			}
			break;
		default:
			break;
		}
		
		return true;
	}
	
	/********** avatar/background view + volume view + name view **********/
	
	public void setImageWorker(ImageWorker imageWorker) {
		mImageWorker = imageWorker;
	}
	
	/**
	 * A null user is ignored and the previous user stays bound; mIsMyself compares the account's
	 * voip id string with the user's.
	 */
	public void setUser(User user) {
		if (user != null) {
			mUser = user;
			mIsMyself = VTAccountManager.getInstance().getVoipId().equals(user.getVoipIDAsString());
			VoipLog.w(TAG, "bindView user id : " + mUser.getVoipID());
			bindView();
		}
	}
	
	/**
	 * Picks the local label for the own tile, else the display name. When that is empty it looks
	 * up the group member for the current room on the pool thread and posts the phone number back
	 * to the UI thread, where updateUserPhoneNumber rebuilds the name.
	 */
	private void bindView() {
		String name = "";
		if (mIsMyself) {
			name = getContext().getString(R.string.call_self_name);
		} else {
			name = getDisplayName();
		}
		VoipLog.w(TAG + ", bindView user.name=" + name);
		// no name known: look up the phone number from the group member
		if (TextUtils.isEmpty(name)) {
			ThreadPool.runOnPool(new Runnable() {
				@Override
				public void run() {
					Group group = GroupCache.getInstance().getGroupByVoipId(CallStateManager.getsInstance().getRoomId());
					if (group != null) {
						final GroupMember member = GroupMemberDao.getInstance().getGroupMember(
								CallStateManager.getsInstance().getRoomId(),
								mUser.getVoipID());
						if (member != null) {
							final String phoneNumber = member.getPhoneNumber();
							ThreadPool.runOnUi(new Runnable() {
								@Override
								public void run() {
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

		// The avatar URL comes from the avatar cache by voip id; updateUserAvatar falls back to
		// the default loading bitmap when it is empty.
		if (mUser != null) {
			updateUserAvatar(AvatarDataCache.getInstance().getAvatarUrlByVoipId(mUser.getVoipID()));
		} else {
			mAvatarIv.setImageBitmap(mImageWorker.avatarBmpCache.getCallDefaultLoadingBmp());
		}
	}
	
	/**
	 * An empty number changes nothing. Otherwise the number is stored on the user and the label is
	 * rebuilt, so a user without a usable name now shows the formatted number.
	 */
	public void updateUserPhoneNumber(String phoneNumber) {
		if (!TextUtils.isEmpty(phoneNumber)) {
			mUser.setPhoneNumber(phoneNumber);
			String displayName = "";
			if (mIsMyself) {
				displayName = getContext().getString(R.string.call_self_name);
			} else {
				displayName = getDisplayName();
			}
			mNameTv.setText(displayName);
		}
	}
	
	/**
	 * Uses the user's name when canUseName allows it, else the formatted phone number; with no
	 * user bound it returns an empty string.
	 */
	private String getDisplayName() {
		return mUser != null ? (mUser.canUseName() ? mUser.getName() : 
			VTPhoneNumUtils.formatPhoneNum(mUser.getPhoneNumber())) : "";
	}

	/**
	 * Loads a round, padded avatar at 83.33 dp into mAvatarIv. Other users also get a box-blurred
	 * copy in mAvatarBlurIv, and an empty URL or missing user shows the default loading bitmap.
	 */
	public void updateUserAvatar(String avatarUrl) {
		if (!TextUtils.isEmpty(avatarUrl) && mUser != null) {
			mUser.setAvatarUrl(avatarUrl);
			HttpImage image = new HttpImage(mUser.getAvatarUrl());
			image.filter = new RoundAvatarWithPaddingFilter(
			        DisplayUtils.dip2px(0.67f), DisplayUtils.dip2px(83.33f));
			image.width = DisplayUtils.dip2px(83.33f);
			image.height = DisplayUtils.dip2px(83.33f);
			image.loadingBitmap = mImageWorker.avatarBmpCache.getCallDefaultLoadingBmp();
			mImageWorker.loadImage(image, mAvatarIv);
			if (!mIsMyself) {
				updateAvatarBlur(avatarUrl);
			}
		} else {
			mAvatarIv.setImageBitmap(mImageWorker.avatarBmpCache.getCallDefaultLoadingBmp());
		}
	}
	
	/**
	 * Only loads the blurred image; whether mAvatarBlurIv shows it is decided by the state methods
	 * and setBackgroundBlur.
	 */
	private void updateAvatarBlur(String url) {
		HttpImage image = new HttpImage(url);
		image.filter = new BoxBlurFilter();
		image.width = DisplayUtils.dip2px(83.33f);
		image.height = DisplayUtils.dip2px(83.33f);
		mImageWorker.loadImage(image, mAvatarBlurIv);
	}
	
	public void hideInfoView() {
		mAvatarIv.setVisibility(View.GONE);
		mNameTv.setVisibility(View.GONE);
	}
	
	public int getState() {
		return mCurrentState;
	}
	
	public User getUser() {
		return mUser;
	}
	
	/**
	 * Needs a bound user. The changeTo methods log through it, so setState must not run before
	 * setUser.
	 */
	public String getUserId() {
		return String.valueOf(mUser.getVoipID());
	}
	
	/**
	 * Layout id of this view: empty for the local user, the user id otherwise.
	 */
	public String getLayoutId() {
		return mIsMyself ? "" : getUserId();
	}
	
	public RelativeLayout getRenderView() {
		return mRenderView;
	}
	
	public int[] getCurrentSize() {
		return mCurrentSize;
	}
	
	/**
	 * Writes into the shared array in place, so any array earlier returned by getCurrentSize now
	 * reads the new size.
	 */
	public void setCurrentSize(int width, int height) {
		if (!(mCurrentSize[0] == width && mCurrentSize[1] == height)) {
			mCurrentSize[0] = width;
			mCurrentSize[1] = height;
		}
	}
	
	public boolean isMyself() {
		return mIsMyself;
	}
	
	public void setLandscape(boolean isLandscape) {
		mIsLandscape = isLandscape;
	}
	
	/**
	 * Acts only on a change. Outside video, wave and 2G only the flag is stored;
	 * changeToVideoState and changeToWaveState later hide the overlay when the flag is false but
	 * never show it.
	 */
	public void setShowNetwork(boolean isShowNetwork) {
	    if (mIsShowNetwork != isShowNetwork) {
	        mIsShowNetwork = isShowNetwork;
	        if (isBackgroundState()) {
	            mForegroundView.setVisibility(
	                    mIsShowNetwork ? View.VISIBLE : View.GONE);
	            mNetworkTv.setVisibility(
	                    mIsShowNetwork ? View.VISIBLE : View.GONE);
	        }
	    }
	}
	
	
	/**
	 * Acts only on a change. setState(STATE_AUDIO) later forces the large name size whatever this
	 * flag is, while wave state chooses the size by it.
	 */
	public void setLarge(boolean isLarge) {
		if (mIsLarge != isLarge) {
			mIsLarge = isLarge;
			if (mIsLarge) {
				adjustToLargeSize();
			} else {
				adjustToSmallSize();
			}
		}
	}
	
	/**
	 * Shrinks the volume view and the name text.
	 */
	private void adjustToSmallSize() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mVolumeView.getLayoutParams();
		// Small tiles use a 46.67 dp volume view, large ones 83.33 dp.
		lp.width = DisplayUtils.dip2px(46.67f);
		lp.height = DisplayUtils.dip2px(46.67f);
		mVolumeView.setLayoutParams(lp);
		mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
		        getResources().getDimensionPixelSize(R.dimen.cf_name_text_low));
	}
	
	/**
	 * Enlarges the volume view and the name text.
	 */
	private void adjustToLargeSize() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mVolumeView.getLayoutParams();
		lp.width = DisplayUtils.dip2px(83.33f);
		lp.height = DisplayUtils.dip2px(83.33f);
		mVolumeView.setLayoutParams(lp);
		mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
                getResources().getDimensionPixelSize(R.dimen.cf_name_text_high));
	}
	
	/**
	 * Reloads only when the flag flips, so a new URL passed while blur is already on is not
	 * loaded.
	 */
	public void setBackgroundBlur(boolean isBackgroundBlur, final String avatarUrl) {
		VoipLog.d(TAG, "setBackgroundBlur : " + isBackgroundBlur + " avatar url : " + avatarUrl);
		if (mIsBackgroundBlur != isBackgroundBlur) {
			mIsBackgroundBlur = isBackgroundBlur;
			if (mIsBackgroundBlur) {
				mAvatarBlurIv.setVisibility(View.VISIBLE);
				HttpImage image = new HttpImage(avatarUrl);
				image.filter = new BoxBlurFilter();
				image.width = DisplayUtils.dip2px(83.33f);
				image.height = DisplayUtils.dip2px(83.33f);
				mImageWorker.loadImage(image, mAvatarBlurIv);
			} else {
				mAvatarBlurIv.setVisibility(View.GONE);
			}
		}
	}
	
	
	/**
	 * Codes 0 to 3 rotate the info view to 0, 180, 270 and 90 degrees; for example 2 gives 270.
	 * Any other code is stored but leaves the rotation unchanged.
	 */
	public void updateOrientation(int orientation) {
		if (mOrientation != orientation) {
			mOrientation = orientation;
			switch (mOrientation) {
			case 0:
	            mInfoView.setRotation(0.0f);
	            break;
	        case 1:
	            mInfoView.setRotation(180.0f);
	            break;
	        case 2:
	            mInfoView.setRotation(270.0f);
	            break;
	        case 3:
	            mInfoView.setRotation(90.0f);
	            break;
			}
		}
	}
	
	/**
	 * Hides the part about to be replaced before a switch animation: the render view or volume
	 * view when going to video, the avatar and name when leaving audio.
	 */
	public void updateViewBeforeAnimation(boolean isVideo) {
		if (isVideo) {
			if (mCurrentState == STATE_VIDEO) {
				mRenderView.setVisibility(View.GONE);
			} else if (mCurrentState == STATE_WAVE) {
				mVolumeView.setVisibility(View.GONE);
			}
		} else {
			if (mCurrentState == STATE_AUDIO) {
				mAvatarIv.setVisibility(View.GONE);
				mNameTv.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Finishes only the audio-to-wave and wave-to-audio switches; any other state is left
	 * unchanged.
	 */
	public void updateViewAfterAnimation(boolean isVideo) {
		if (isVideo) {
			if (mCurrentState == STATE_AUDIO) {
				setState(STATE_WAVE);
			}
		} else {
			if (mCurrentState == STATE_WAVE) {
				setState(STATE_AUDIO);
			}
		}
	}
	
	/**
	 * Asking for the current state does nothing, so the name text size is only reset when the
	 * state really changes.
	 */
	public void setState(int state) {
		switch (state) {
		case STATE_RING:
			if (mCurrentState != STATE_RING) {
				changeToRingState();
			}
			break;
		case STATE_VIDEO:
			if (mCurrentState != STATE_VIDEO) {
				changeToVideoState();
			}
			break;
		case STATE_AUDIO:
			if (mCurrentState != STATE_AUDIO) {
				changeToAudioState();
				mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
		                getResources().getDimensionPixelSize(R.dimen.cf_name_text_high));
			}
			break;
		case STATE_WAVE:
			if (mCurrentState != STATE_WAVE) {
				changeToWaveState();
				mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
		                getResources().getDimensionPixelSize(
		                        mIsLarge ? R.dimen.cf_name_text_high : R.dimen.cf_name_text_low));
			}
			break;
		case STATE_2G:
			if (mCurrentState != STATE_2G) {
				changeTo2GState();
			}
			break;
		}
	}
	
	/**
	 * Only another user's tile shows the avatar, name and waiting image; the own tile hides all
	 * three, leaving an empty ring tile.
	 */
	private void changeToRingState() {
		VoipLog.d(TAG, getUserId() + " changeToRingState last state:" + mCurrentState);
		mRenderView.setVisibility(View.GONE);
		mAvatarBlurIv.setVisibility(View.GONE);
		mBackgroundIv.setVisibility(View.GONE);
		mVolumeView.setVisibility(View.GONE);
        mForegroundView.setVisibility(View.GONE);
		mNetworkTv.setVisibility(View.GONE);
		mNetwork2GTv.setVisibility(View.GONE);
		if (!mIsMyself) {
			mAvatarIv.setVisibility(View.VISIBLE);
			mNameTv.setVisibility(View.VISIBLE);
		} else {
			mAvatarIv.setVisibility(View.GONE);
			mNameTv.setVisibility(View.GONE);
		}
		
		if (!mIsMyself) {
            mWelcomeIv.setVisibility(View.VISIBLE);
        } else {
            mWelcomeIv.setVisibility(View.GONE);
        }
		
		mCurrentState = STATE_RING;
	}
	
	/**
	 * The network overlay is left as it was when mIsShowNetwork is true. The own tile shows the
	 * mask drawable, fading in, only after showBackgroundIv has set the mask flag.
	 */
	private void changeToVideoState() {
		VoipLog.d(TAG, getUserId() + " changeToVideoState last state:" + mCurrentState);
		mWelcomeIv.setVisibility(View.GONE);
		mAvatarBlurIv.setVisibility(View.GONE);
		mVolumeView.setVisibility(View.GONE);
		mAvatarIv.setVisibility(View.GONE);
		mNameTv.setVisibility(View.GONE);
		mNetwork2GTv.setVisibility(View.GONE);
		mRenderView.setVisibility(View.VISIBLE);
        
        if (!mIsShowNetwork) {
            mForegroundView.setVisibility(View.GONE);
            mNetworkTv.setVisibility(View.GONE);
        }
		
        if (mIsMyself && mIsBackgroundMask) {
            mBackgroundIv.setBackgroundResource(R.drawable.ic_group_float_mask);
            mBackgroundIv.startAnimation(mBgFadeInAnimation);
            mBackgroundIv.setVisibility(View.VISIBLE);
        } else {
            mBackgroundIv.setVisibility(View.GONE);
        }
		
		mCurrentState = STATE_VIDEO;
	}
	
	/**
	 * For the own tile the volume view and name keep whatever visibility they had before; only
	 * another user's tile has them turned on.
	 */
	private void changeToWaveState() {
		VoipLog.d(TAG, getUserId() + " changeToWaveState last state:" + mCurrentState);
		mRenderView.setVisibility(View.GONE);
		mWelcomeIv.setVisibility(View.GONE);
		mAvatarBlurIv.setVisibility(View.GONE);
		mAvatarIv.setVisibility(View.GONE);
		mNetwork2GTv.setVisibility(View.GONE);
		
		mBackgroundIv.setVisibility(View.VISIBLE);
		if (!mIsMyself) {
			mVolumeView.setVisibility(View.VISIBLE);
			mNameTv.setVisibility(View.VISIBLE);
		}
        
		if (!mIsShowNetwork) {
            mForegroundView.setVisibility(View.GONE);
            mNetworkTv.setVisibility(View.GONE);
        }
		
		mCurrentState = STATE_WAVE;
	}
	
	/**
	 * The own tile shows the blurred avatar instead of the avatar and name, while other users get
	 * the plain avatar and name.
	 */
	private void changeToAudioState() {
		VoipLog.d(TAG, getUserId() + " changeToAudioState last state:" + mCurrentState);
		mRenderView.setVisibility(View.GONE);
		mBackgroundIv.setVisibility(View.GONE);
		mWelcomeIv.setVisibility(View.GONE);
		mVolumeView.setVisibility(View.GONE);
        mForegroundView.setVisibility(View.GONE);
		mNetworkTv.setVisibility(View.GONE);
		mNetwork2GTv.setVisibility(View.GONE);
		
		if (!mIsMyself) {
			mAvatarIv.setVisibility(View.VISIBLE);
			mNameTv.setVisibility(View.VISIBLE);
			mAvatarBlurIv.setVisibility(View.GONE);
		} else {
			mAvatarIv.setVisibility(View.GONE);
			mNameTv.setVisibility(View.GONE);
			mAvatarBlurIv.setVisibility(View.VISIBLE);
		}
		
		mCurrentState = STATE_AUDIO;
	}
	
	/**
	 * Another user's tile shows the background and the 2G text. The text is filled only on large
	 * tiles, with the 2G message when CallStateManager reports 2G and the network-unusual message
	 * otherwise; small tiles get empty text.
	 */
	private void changeTo2GState() {
		VoipLog.d(TAG, getUserId() + " changeToWaveState last state:" + mCurrentState);
		mRenderView.setVisibility(View.GONE);
		mWelcomeIv.setVisibility(View.GONE);
		mAvatarBlurIv.setVisibility(View.GONE);
		mAvatarIv.setVisibility(View.GONE);
		mVolumeView.setVisibility(View.GONE);
		mNameTv.setVisibility(View.GONE);
		mForegroundView.setVisibility(View.GONE);
		mNetworkTv.setVisibility(View.GONE);
		
		if (!mIsMyself) {
			mBackgroundIv.setVisibility(View.VISIBLE);
			mNetwork2GTv.setVisibility(View.VISIBLE);
			if (mIsLarge) {
				if (CallStateManager.getsInstance().is2g()) {
					mNetwork2GTv.setText(R.string.call_no_network_2g);
				} else {
					mNetwork2GTv.setText(R.string.call_network_unusual);
				}
			} else {
				mNetwork2GTv.setText("");
			}
		} else {
			mBackgroundIv.setVisibility(View.GONE);
			mNetwork2GTv.setVisibility(View.GONE);
		}
		
		mCurrentState = STATE_2G;
	}
	
	/**
	 * Releases the volume view; its other children need no explicit teardown here.
	 */
	public void destroy() {
		if (mVolumeView != null) {
			mVolumeView.destroy();
		}
	}
	
	/**
	 * The fade-out listener hides the foreground only when the animation ends, so
	 * hideForegroundView(true) leaves it visible while it fades.
	 */
	private void initFadeAnimation() {
        mFadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        mFadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);

        mFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mForegroundView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
	
	public void showForegroundView(boolean useAnimation) {
	    if (useAnimation) {
	        // Visibility is set right after the fade-in starts, so the view is shown and animated
	        // together.
	        mForegroundView.startAnimation(mFadeInAnimation);
	        mForegroundView.setVisibility(View.VISIBLE);
	    } else {
	        mForegroundView.setVisibility(View.VISIBLE);
	    }
    }
    
    public void hideForegroundView(boolean useAnimation) {
        if (useAnimation) {
            mForegroundView.startAnimation(mFadeOutAnimation);
        } else {
            mForegroundView.setVisibility(View.GONE);
        }
    }
    
    /**
     * The background fade-out ends by putting back the plain background colour in place of the
     * mask drawable and hiding the view, ready for the next changeToVideoState.
     */
    private void initBackgroundFadeAnimation() {
    	mBgFadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        mBgFadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);

        mBgFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            	mBackgroundIv.setBackgroundResource(R.color.float_window_bg_color);
                mBackgroundIv.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
    
    /**
     * Sets only the flag; the mask appears at the next switch into video state for the own tile.
     */
    public void showBackgroundIv() {
    	mIsBackgroundMask = true;
    }
    
    /**
     * Clears the flag and always starts the fade-out, even when the background is already hidden;
     * the listener then resets its drawable and hides it.
     */
    public void hideBackgroundIv() {
    	mIsBackgroundMask = false;
    	mBackgroundIv.startAnimation(mBgFadeOutAnimation);
    }
	
    /**
     * Allows ACTION_MOVE to reposition the tile, which still happens only while it is small and in
     * a background state.
     */
    public void setCanMove(boolean canMove) {
    	mCanMove = canMove;
    }
}
