/*
 * A RelativeLayout tile that shows one call participant in a ring, video or audio state by
 * toggling an info panel (sharp avatar, blurred avatar, name, volume bars) against a float panel
 * (video view, render container, speaking indicator). A caller injects an ImageWorker, then binds
 * a User with setUser, which resolves a display name and loads both avatars. setState routes
 * through the changeTo methods, which pass the still-unchanged mCurrentState to
 * updateUIToVideoState or updateUIToAudioState before overwriting it. The background is chosen
 * from mCurrentState, mIsSquareMode, mIsAudio, mIsMyself and the callout and caller-mode flags,
 * and each setter re-derives it only from the flags it reads.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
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
import com.mi.suliao.business.utils.BoxBlurFilter;
import com.mi.suliao.business.utils.DisplayUtils;
import com.mi.suliao.business.utils.RoundAvatarFilter;
import com.mi.suliao.business.utils.VTPhoneNumUtils;
import com.mi.suliao.controller.CallStateManager;
import com.mi.suliao.log.VoipLog;

@Deprecated
public class SmallFloatView extends RelativeLayout {
    private static final String TAG = "SmallFloatView";

    /**
     * Static finals are evaluated once at class initialisation from GlobalData, so later changes
     * there are not seen here; the status bar height is taken off the portrait height.
     */
    public static final int SCREEN_WIDTH = GlobalData.screenWidth;
    public static final int SCREEN_HEIGHT = GlobalData.screenHeight - FloatVideoView.getStatusBarHeight();

    /**
     * Landscape swaps the two screen dimensions and subtracts the status bar from what was the
     * width.
     */
    public static final int LANDSCAPE_SCREEN_WIDTH = GlobalData.screenHeight;
    public static final int LANDSCAPE_SCREEN_HEIGHT = GlobalData.screenWidth - FloatVideoView.getStatusBarHeight();

    public static final int SMALL_WIDTH = DisplayUtils.dip2px(80);
    public static final int SMALL_HEIGHT = DisplayUtils.dip2px(80);

    public static final int PADDING = DisplayUtils.dip2px(1);
    /**
     * Pixel sizes swapped in by attachCallerMode and restored by detachCallerMode; the font values
     * are already pixels and are applied with COMPLEX_UNIT_PX so they are not scaled twice.
     */
    public static final int CALLER_AVATAR_SIZE =  DisplayUtils.dip2px(63.33f);
    public static final int NORMAL_AVATAR_SIZE =  DisplayUtils.dip2px(43.33f);
    public static final int CALLER_FONT_SIZE = DisplayUtils.dip2px(16.33f);
    public static final int NORMAL_FONT_SIZE = DisplayUtils.dip2px(11.33f);

    /**
     * setState reacts only to these three values and ignores any other int.
     */
    public final static int STATE_RING = 0x00;
    public final static int STATE_VIDEO = 0x01;
    public final static int STATE_AUDIO = 0x02;

    private ImageWorker mImageWorker;
    private View mInfoView;
    private View mFloatView;
    private RelativeLayout mRenderView;
    private ImageView mAvatarIv;
    private ImageView mAvatarBlurIv;
    private TextView mNameTv;
    private ImageView mSpeakerIv;
    private AnimationDrawable mSpeakerDrawable;
    private VolumeColumnView mVolumeView;
    private View mVideoView;
    private TextView mNetworkTv;

    private OnFloatViewListener mListener;

    /**
     * The view starts in ring state, so setState(STATE_RING) on a fresh view changes nothing and
     * the first layout is whatever the inflated XML defines.
     */
    private int mCurrentState = STATE_RING;
    private boolean mIsCallerMode = false;
    private boolean mIsCaller = false;
    private boolean mIsCallout = false;
    private boolean mIsShowNetwork;
    private boolean mIsSquareMode = false;
    /**
     * getCurrentSize hands out this array itself, so a caller holding it sees later updates; it
     * starts at the portrait full-screen size.
     */
    private int[] mCurrentSize = new int[] {SCREEN_WIDTH, SCREEN_HEIGHT};
    private int mOrientation;

    private User mUser;
    private boolean mIsMyself = false;
    private boolean mIsAudio = false;
    private boolean mIsSpeaking = false;

    public final static int MSG_ROTATE_ANIMATION_TO_VIDEO = 100;
    public final static int MSG_ROTATE_ANIMATION_TO_AUDIO = 101;
    /**
     * The no-argument Handler binds to the looper of the constructing thread. Each message replays
     * a layout without touching mCurrentState: 100 lays out video as if leaving audio, 101 lays
     * out audio as if leaving video.
     */
    protected Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ROTATE_ANIMATION_TO_VIDEO:
                    updateUIToVideoState(STATE_AUDIO);
                    break;
                case MSG_ROTATE_ANIMATION_TO_AUDIO:
                    updateUIToAudioState(STATE_VIDEO);
                    break;
                default:
                    break;
            }
        }
    };

    public SmallFloatView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public SmallFloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public SmallFloatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Children are looked up after inflating into this view. The speaker image's background must
     * be an AnimationDrawable, or the cast throws.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        setPadding(PADDING, PADDING, PADDING, PADDING);
        inflate(context, R.layout.smallfloat_view, this);
        mInfoView = findViewById(R.id.infoview);
        mAvatarIv = (ImageView) mInfoView.findViewById(R.id.avatarview);
        mAvatarBlurIv = (ImageView) mInfoView.findViewById(R.id.avatar_blur_view);
        mNameTv = (TextView) mInfoView.findViewById(R.id.callername);
        mVolumeView = (VolumeColumnView) mInfoView.findViewById(R.id.voiceline);
        mFloatView = findViewById(R.id.floatview);
        mVideoView = mFloatView.findViewById(R.id.combo_videoview);
        mRenderView = (RelativeLayout) mFloatView.findViewById(R.id.render_view);
        mSpeakerIv = (ImageView) mFloatView.findViewById(R.id.speaker);
        mSpeakerDrawable = (AnimationDrawable) mSpeakerIv.getBackground();

        initNetworkTv();
    }

    /**
     * The network label is added in code after inflation, pinned bottom-centre 8dp above the edge,
     * and starts hidden.
     */
    private void initNetworkTv() {
        mNetworkTv = new TextView(getContext());

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_BOTTOM, TRUE);
        lp.addRule(CENTER_HORIZONTAL, TRUE);
        lp.bottomMargin = DisplayUtils.dip2px(8);
        addView(mNetworkTv, lp);

        mNetworkTv.setText(R.string.voice_extra_download_network_bad);
        mNetworkTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dip2px(12));
        mNetworkTv.setVisibility(View.GONE);
    }

    /**
     * Acts only when the flag changes; bringToFront keeps the label above the children inflated
     * before it.
     */
    public void updateNetwork(boolean isShowNetwork) {
        if (mIsShowNetwork != isShowNetwork) {
            mIsShowNetwork = isShowNetwork;
            mNetworkTv.setVisibility(mIsShowNetwork ? View.VISIBLE : View.GONE);
            if (mIsShowNetwork) {
                mNetworkTv.bringToFront();
            }
        }
    }

    public void setImageWorker(ImageWorker imageWorker) {
        mImageWorker = imageWorker;
    }


    /**
     * A null user is ignored and the previous user stays bound. mIsMyself compares the account's
     * id string against the user's, and bindView needs mImageWorker set already because the avatar
     * path reads its cache.
     */
    public void setUser(User user) {
        if (user != null) {
            mUser = user;
            mIsMyself = VTAccountManager.getInstance().getVoipId().equals(user.getVoipIDAsString());
            VoipLog.w("SmallFloatView, bindView user.voipid=" + mUser.getVoipID());
            bindView();
        }
    }

    /**
     * Entering square mode always sets the square background. Leaving it sets the other background
     * unless the tile is ringing, which gets none.
     */
    public void setSquareMode(boolean isSquareMode) {
        if (mIsSquareMode != isSquareMode) {
            mIsSquareMode = isSquareMode;
            if (mIsSquareMode) {
                setBackgroundResource(2130837972);
            } else {
                if (mCurrentState != STATE_RING) {
                	setBackgroundResource(2130837973);
                } else {
                    setBackgroundDrawable(null);
                }
            }
        }
    }

    public void setListener(OnFloatViewListener listener) {
        mListener = listener;
    }

    public int[] getCurrentSize() {
        return mCurrentSize;
    }

    /**
     * Only a real change is stored, and the listener hears of it only in video state; for example
     * 320x480 followed by 320x480 fires nothing. mListener must be set before a size change
     * arrives in video state.
     */
    public void setCurrentSize(int width, int height) {
        if (mCurrentSize[0] != width || mCurrentSize[1] != height) {
            mCurrentSize[0] = width;
            mCurrentSize[1] = height;
            if (mCurrentState == STATE_VIDEO) {
                mListener.onRenderSizeChanged(getUserId());
            }
        }
    }

    /**
     * Ignored while ringing. Visibility and the drawable's animation are started or stopped
     * together, and only on a change.
     */
    public void setSpeaking(boolean isSpeaking) {
        if (mCurrentState != STATE_RING) {
            if (mIsSpeaking != isSpeaking) {
                mIsSpeaking = isSpeaking;
                if (mIsSpeaking) {
                    mSpeakerIv.setVisibility(View.VISIBLE);
                    mSpeakerDrawable.start();
                } else {
                    mSpeakerIv.setVisibility(View.GONE);
                    mSpeakerDrawable.stop();
                }
            }
        }
    }

    /**
     * In audio, the local user shows the blurred avatar with no background; a remote user has no
     * blur and no background while ringing, and the non-square background otherwise, whatever the
     * square mode. Out of audio, the background follows the square mode, except a ringing remote
     * user, who gets none.
     */
    public void setIsAudio(boolean isAudio) {
        if (mIsAudio != isAudio) {
            mIsAudio = isAudio;
            if (mIsAudio) {
                if (mIsMyself) {
                    mAvatarIv.setVisibility(View.GONE);
                    mAvatarBlurIv.setVisibility(View.VISIBLE);
                    setBackgroundDrawable(null);
                } else {
                    if (mCurrentState == STATE_RING) {
                        mAvatarBlurIv.setVisibility(View.GONE);
                        setBackgroundDrawable(null);
                    } else {
                        setBackgroundResource(2130837973);
                    }
                }
            } else {
                if (mIsMyself) {
                    mAvatarIv.setVisibility(View.VISIBLE);
                    mAvatarBlurIv.setVisibility(View.GONE);
                    setBackgroundResource(mIsSquareMode ? 2130837972 : 2130837973);
                } else {
                    if (mCurrentState != STATE_RING) {
                        setBackgroundResource(mIsSquareMode ? 2130837972 : 2130837973);
                    } else {
                        setBackgroundDrawable(null);
                    }
                }
            }
        }
    }

    /**
     * Requires a bound user. An empty number is ignored; the name is recomputed because
     * getDisplayName may fall back to the formatted number.
     */
    public void updateUserPhoneNumber(String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            mUser.setPhoneNumber(phoneNumber);
            String name = getDisplayName();
            mNameTv.setText(name);
        }
    }

    /**
     * With no URL or no user, the sharp avatar gets the default loading bitmap and the blur is
     * left as it was. Otherwise the URL is stored on the user and loaded twice, once
     * round-filtered into the sharp view and once box-blurred.
     */
    public void updateUserAvatar(String avatarUrl) {
        if (TextUtils.isEmpty(avatarUrl) || mUser == null) {
            mAvatarIv.setImageBitmap(mImageWorker.avatarBmpCache
                    .getCallDefaultLoadingBmp());
        } else {
            mUser.setAvatarUrl(avatarUrl);
            HttpImage hi = new HttpImage(mUser.getAvatarUrl());
            hi.filter = new RoundAvatarFilter();
            hi.loadingBitmap = mImageWorker.avatarBmpCache
                    .getCallDefaultLoadingBmp();
            mImageWorker.loadImage(hi, mAvatarIv);

            updateAvatarBlur(avatarUrl);
        }
    }

    private void updateAvatarBlur(String url) {
        HttpImage hi = new HttpImage(url);
        hi.filter = new BoxBlurFilter();
        mImageWorker.loadImage(hi, mAvatarBlurIv);
    }

    public void updateOrientation(int orientation) {
    }

    public User getUser() {
        return mUser;
    }

    /**
     * Throws if no user is bound yet, since it reads mUser directly.
     */
    public String getUserId() {
        return String.valueOf(mUser.getVoipID());
    }

    /**
     * The local user maps to an empty layout id; everyone else maps to their voip id.
     */
    public String getLayoutId() {
        if (mIsMyself) {
            return "";
        }
        return getUserId();
    }

    public boolean isMyself() {
        return mIsMyself;
    }

    public RelativeLayout getRenderView() {
        return mRenderView;
    }

    /**
     * An empty name triggers a pool-thread lookup of this user's membership in the current room's
     * group; the phone number found is posted back to the UI thread for updateUserPhoneNumber. If
     * the group or member is missing, the name stays blank. The runnable reads mUser when it runs,
     * so a newer setUser in between changes whose member is fetched.
     */
    private void bindView() {
        String name = getDisplayName();
        VoipLog.w("SmallFloatView, bindView user.name=" + name);
        if (TextUtils.isEmpty(name)) {
            ThreadPool.runOnPool(new Runnable() {
                @Override
                public void run() {
                    Group group = GroupCache.getInstance().getGroupByVoipId(CallStateManager.getsInstance().getRoomId());
                    if (group != null) {
                        GroupMember groupMember = GroupMemberDao.getInstance().getGroupMember(CallStateManager.getsInstance().getRoomId(), mUser.getVoipID());
                        if (groupMember != null) {
                            final String phoneNumber = groupMember.getPhoneNumber();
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
        // Reached from setUser, mUser is already non-null, so the avatar URL is looked up by voip
        // id from AvatarDataCache.
        if (mUser != null) {
            String avatarUrl = AvatarDataCache.getInstance().getAvatarUrlByVoipId(mUser.getVoipID());
            updateUserAvatar(avatarUrl);
        } else {
            mAvatarIv.setImageBitmap(mImageWorker.avatarBmpCache
                    .getCallDefaultLoadingBmp());
        }
    }

    /**
     * Before a flip, the volume bars are always hidden, and the video view too when heading to
     * video.
     */
    public void updateViewBeforeAnimation(boolean isToVideo) {
        if (isToVideo) {
            mVideoView.setVisibility(View.GONE);
        }
        mVolumeView.setVisibility(View.GONE);
    }

    /**
     * Heading to video, the view reflects the state reached: the video view in video state, the
     * volume bars in audio state. Otherwise the video is hidden and the bars return unless
     * ringing.
     */
    public void updateViewAfterAnimation(boolean isToVideo) {
        if (isToVideo) {
            if (mCurrentState == STATE_VIDEO) {
                mVideoView.setVisibility(View.VISIBLE);
            } else if (mCurrentState == STATE_AUDIO) {
                mVolumeView.setVisibility(View.VISIBLE);
            }
        } else {
            mVideoView.setVisibility(View.GONE);
            if (mCurrentState != STATE_RING) {
                mVolumeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Switching to the state already held does nothing, so the changeTo methods only run on a real
     * transition.
     */
    public void setState(int type) {
        switch (type) {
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
                }
                break;
            default:
                break;
        }
    }

    public int getState() {
        return mCurrentState;
    }

    /**
     * Only the first attach acts until detachCallerout; it clears the background and, for the
     * local user, hides the sharp avatar.
     */
    public void attachCallout() {
        if (!mIsCallout) {
            mIsCallout = true;
            setBackgroundDrawable(null);
            if (mIsMyself) {
                mAvatarIv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Restores the blurred avatar for the local user always, and for a remote user only outside
     * ring state, together with the non-square background.
     */
    public void detachCallerout() {
        if (mIsCallout) {
            mIsCallout = false;
            if (mIsMyself) {
                mAvatarBlurIv.setVisibility(View.VISIBLE);
            } else {
                if (mCurrentState != STATE_RING) {
                    mAvatarBlurIv.setVisibility(View.VISIBLE);
                    setBackgroundResource(2130837973);
                }
            }
        }
    }

    /**
     * A second attach is ignored until detachCallerMode, so isCaller is fixed for the whole
     * attach. Only a caller gets the enlarged avatar and font.
     */
    public void attachCallerMode(boolean isCaller) {
        if (!mIsCallerMode) {
            mIsCallerMode = true;
            mIsCaller = isCaller;
            setBackgroundDrawable(null);
            if (mIsCaller) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mAvatarIv.getLayoutParams();
                lp.width = CALLER_AVATAR_SIZE;
                lp.height = CALLER_AVATAR_SIZE;
                mAvatarIv.setLayoutParams(lp);
                mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, CALLER_FONT_SIZE);
            }
        }
    }

    /**
     * Sizes are put back only when the attach enlarged them, tracked by mIsCaller.
     */
    public void detachCallerMode() {
        if (mIsCallerMode) {
            mIsCallerMode = false;
            if (mIsMyself) {
                mAvatarBlurIv.setVisibility(View.VISIBLE);
            } else {
                if (mCurrentState != STATE_RING) {
                    setBackgroundResource(2130837973);
                }
            }
            if (mIsCaller) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mAvatarIv.getLayoutParams();
                lp.width = NORMAL_AVATAR_SIZE;
                lp.height = NORMAL_AVATAR_SIZE;
                mAvatarIv.setLayoutParams(lp);
                mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, NORMAL_FONT_SIZE);
            }
        }
    }

    /**
     * Uses a ring background resource from a different range than the other two. Leaving audio
     * also clears mIsSpeaking, so the next setSpeaking(true) after ring is not dropped as a
     * no-change, and brings back the sharp avatar hidden by the audio layout.
     */
    private void changeToRingState() {
        setBackgroundResource(2131230914);
        mFloatView.setVisibility(View.GONE);
        mNameTv.setVisibility(View.VISIBLE);
        if (mCurrentState == STATE_VIDEO) {
            mInfoView.setVisibility(View.VISIBLE);
        } else if (mCurrentState == STATE_AUDIO) {
            mSpeakerDrawable.stop();
            mSpeakerIv.setVisibility(View.GONE);
            mIsSpeaking = false;
            mAvatarIv.setVisibility(View.VISIBLE);
        }
        mCurrentState = STATE_RING;
    }

    /**
     * From audio or ring the video layout is applied and the video view shown; mCurrentState is
     * written last so updateUIToVideoState sees the previous state.
     */
    private void changeToVideoState() {
        if (mCurrentState == STATE_AUDIO) {
            updateUIToVideoState(mCurrentState);
            mVideoView.setVisibility(View.VISIBLE);
        } else if (mCurrentState == STATE_RING) {
            updateUIToVideoState(mCurrentState);
            mVideoView.setVisibility(View.VISIBLE);
        }
        mCurrentState = STATE_VIDEO;
    }

    /**
     * The blurred avatar is hidden and the speaker animation stopped only when leaving audio.
     */
    private void updateUIToVideoState(int lastState) {
        mInfoView.setVisibility(View.GONE);
        mFloatView.setVisibility(View.VISIBLE);
        mSpeakerIv.setVisibility(View.GONE);
        mVolumeView.setVisibility(View.GONE);
        if (lastState != STATE_RING) {
            if (lastState == STATE_AUDIO) {
                mAvatarBlurIv.setVisibility(View.GONE);
                mSpeakerDrawable.stop();
            }
        }
    }

    /**
     * The audio layout is applied from video or ring, and mCurrentState is written last so
     * updateUIToAudioState sees the state being left.
     */
    private void changeToAudioState() {
        if (mCurrentState == STATE_VIDEO) {
            updateUIToAudioState(mCurrentState);
        } else if (mCurrentState == STATE_RING) {
            updateUIToAudioState(mCurrentState);
        }
        mCurrentState = STATE_AUDIO;
    }

    /**
     * The sharp avatar becomes INVISIBLE rather than GONE, keeping its space in the layout. A
     * remote user in audio gets the non-square background here; the video view is hidden only when
     * coming from video.
     */
    private void updateUIToAudioState(int lastState) {
        VoipLog.d(TAG, "updateUIToAudioState : " + getUserId());
        mInfoView.setVisibility(View.VISIBLE);
        mFloatView.setVisibility(View.VISIBLE);
        mNameTv.setVisibility(View.GONE);
        mAvatarBlurIv.setVisibility(View.VISIBLE);
        mAvatarIv.setVisibility(View.INVISIBLE);
        mVolumeView.setVisibility(View.VISIBLE);
        if (mIsAudio) {
            if (!mIsMyself) {
                setBackgroundResource(2130837973);
            }
        }
        if (lastState == STATE_VIDEO) {
            mVideoView.setVisibility(View.GONE);
        }
    }

    /**
     * Rotates about the view's centre for 800ms and keeps the end transform via fillAfter; at the
     * end the video view is shown only if the state is video by then.
     */
    private void startRotateAnimation() {
        float centerX = getWidth() / 2.0f;
        float centerY = getHeight() / 2.0f;
        Rotate3dAnimation rotation = new Rotate3dAnimation(centerX, centerY, true);
        rotation.setDuration(800);
        rotation.setFillAfter(true);
        rotation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                if (mCurrentState == STATE_VIDEO) {
                    mVideoView.setVisibility(View.VISIBLE);
                }
            }
        });
        startAnimation(rotation);
    }


    /**
     * Returns an empty string with no user; otherwise the user's name, or the formatted phone
     * number when canUseName is false.
     */
    private String getDisplayName() {
        String displayName = "";
        if (mUser != null) {
            if (mUser.canUseName()) {
                displayName = mUser.getName();
            } else {
                displayName = VTPhoneNumUtils.formatPhoneNum(mUser.getPhoneNumber());
            }
        }

        return displayName;
    }
}
