/*
 * Provides the shared behaviour of a call screen: speaker routing, the swipe-to-answer lock panel
 * and its animations, the ringing popup, network and status notes, button rotation from device
 * tilt, and an in-call chat list. Subclasses supply the call target, buddy type, mode switching
 * and hang-up. onCreate must run first, because it sets mCallStateManager, which most other
 * methods read. Subclasses then set the views, call init and build the animators before the lock
 * panel takes touches. Work from other threads reaches the view through mHandler (exposed by
 * getCallViewHandler), and database message callbacks fill mMsgMap, which feeds mTalkChatview.
 */
package com.mi.suliao.business.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.MyCameraActivity;
import com.mi.suliao.business.adapter.MaskAdapter;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.database.ChatMessageDao;
import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.emoji.SmileyPicker;
import com.mi.suliao.business.fragment.FragmentDataListener;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.manager.VersionManager;
import com.mi.suliao.business.utils.AsyncTaskUtils;
import com.mi.suliao.business.utils.DialogUtils;
import com.mi.suliao.business.utils.DisplayUtils;
import com.mi.suliao.business.utils.HttpDownloader;
import com.mi.suliao.business.utils.KeyBoardUtil;
import com.mi.suliao.business.utils.NetAvailableUtils;
import com.mi.suliao.business.utils.PermissionManager;
import com.mi.suliao.business.utils.VTPhoneNumUtils;
import com.mi.suliao.business.utils.VoipLockUtils;
import com.mi.suliao.business.utils.VoipMediaUtils;
import com.mi.suliao.business.utils.VoipSDKkit;
import com.mi.suliao.business.view.dialog.V6AlertDialog;
import com.mi.suliao.controller.CallState;
import com.mi.suliao.controller.CallStateManager;
import com.mi.suliao.controller.MakeCallController;
import com.mi.suliao.driftbottle.DriftBottleAdapter;
import com.mi.suliao.engine.EngineTypeUtils;
import com.mi.suliao.engine.MiEngineAdapter;
import com.mi.suliao.json.JsonObject;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.preference.SettingsPreferenceUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseCallView extends RelativeLayout implements android.hardware.SensorEventListener, FragmentDataListener{
    private static final String TAG = "BaseCallView";

    protected static final int ANIMATION_TIME = 100;
    protected static final int MSG_VIEW_MODE_CHANGE = 0x65;
    /**
     * Keeps mMsgMap and the chat list in step with database changes for this call's target and
     * buddy type. Each callback returns early when nothing applies, then posts its UI work to
     * mHandler so the list is only touched on the handler's thread.
     */
    ChatMessageDao.MessageChangeListener mMsgChangeListener = new ChatMessageDao.MessageChangeListener() {
        @Override
        public void onDatabaseDataChanged(int opType, HashSet<String> msgKeySet) {

        }

        @Override
        public void onNewMessageList(Collection<ChatMessage> msgList) {
            // Counted before the null and activity checks, so every callback is counted, including
            // those that then do nothing.
            newMessageListCount++;

            if (msgList == null)
                return;

            if (getActivity() == null || getActivity().isFinishing())
                return;

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    VoipLog.d("MessageFeedsFragment mDatabaseDataChangeListener onNewMessageList msgList.size=" + msgList.size());
                    int countGroup = 0;
                    ChatMessage chat = null;
                    for (ChatMessage msg : msgList) {
                        // A message is kept only if it matches this view's buddy type and target
                        // and has a displayable type (1 or 2). Its key replaces any earlier entry,
                        // so a duplicate delivery updates the entry rather than adding a row.
                        if (msg.getBuddyType() == getBuddyType() && msg.getTarget() == getTarget()
                                && canShowMsgType(msg.getMsgType())) { // 仅接受图片和文字消息
                            VoipLog.d("MessageFeedsFragment mDatabaseDataChangeListener onNewMessageList add Msg=" + msg.toString());
                            mMsgMap.put(msg.getMsgKey(), msg);
                            countGroup++;
                            chat = msg;
                        }
                    }

                    // The list is refreshed only while a one-to-one or group call is in the
                    // speaking state. Otherwise the new messages wait in mMsgMap until a later
                    // refresh.
                    if (mTalkChatview != null && countGroup > 0
                            && (CallStateManager.getsInstance().isGroupSpeaking() || CallStateManager.getsInstance().isSpeaking())) {
                        showMsg();
                        mTalkChatview.setTalkViewData(mMsgMap.values());

                        // The list scrolls to the end if the last accepted message was sent by the
                        // local user, or if the user is already near the bottom. For example, with
                        // 10 items and last visible position 8, 8 + 2 >= 10 scrolls; at position 7
                        // it does not.
                        if (((chat != null && chat.getSender() == VTAccountManager.getInstance().getVoipIdAsLong())
                                || mTalkChatview.getListView().getLastVisiblePosition() + 2 >= mTalkChatview.getAdapter().getCount()))
                            mTalkChatview.moveToLastItem();
                    }
                }
            });
        }

        @Override
        public void onUpdateMessageList(final Collection<ChatMessage> msgList) {
            if (msgList != null && msgList.size() > 0
                    && getActivity() != null && !getActivity().isFinishing()) {

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int countGroup = 0;
                        for (ChatMessage msg : msgList) {
                            // Only messages already in the map are replaced, so an update can
                            // never add a message that onNewMessageList filtered out.
                            if (mMsgMap.containsKey(msg.getMsgKey())) {
                                mMsgMap.put(msg.getMsgKey(), msg);
                                countGroup++;
                            }
                        }
                        if (mTalkChatview != null && countGroup > 0) {
                            mTalkChatview.setTalkViewData(mMsgMap.values());
                        }

                    }
                });
            }
        }

        @Override
        public void onDeleteAllMsg(final long target, final int buddyType) {
            // Events for any other target or buddy type are ignored, so deleting another
            // conversation leaves this call's list intact.
            if (target != getTarget() || buddyType != getBuddyType())
                return;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mMsgMap.clear();
                    if (mTalkChatview != null)
                        mTalkChatview.setTalkViewData(mMsgMap.values());
                }
            });
        }
    };


    protected static final int ROTATE_ANIMATION_CHANGE_MODE = 100;
    protected static final int SCALE_ANIMATION_TIME = 400; // ms
    protected static final int MOVE_ANIMATION_TIME = 800;
    protected static final int LOCK_ANIMATION_TIME = 1400;
    protected static final int RING_ANIMATION_TIME = 500;

    public static final int CHECK_NETWORK_QUALITY_PERIOD = 10000;
    public static final int CHECK_NETWORK_STATUS_PERIOD = 1000;

    /**
     * Converted from dp to pixels once, when the class is loaded, so these stay fixed for the life
     * of the process.
     */
    public static final int TOP_PANEL_HEIGHT = DisplayUtils.dip2px(48.33f);
    public static final int OP_PANEL_HEIGHT = DisplayUtils.dip2px(80);

    /**
     * LOW and HIGH are the peak heights of the idle bounce of the lock icons. MAX is the drag
     * distance that counts as a completed swipe. MOVE is how far the arrow climbs. ICON_SIZE is
     * the icon's base edge length, which the scale animators multiply.
     */
    public static final int LOCK_Y_LOW_HEIGHT = DisplayUtils.dip2px(8);
    public static final int LOCK_Y_HIGH_HEIGHT = DisplayUtils.dip2px(32);
    public static final int LOCK_MAX_HEIGHT = DisplayUtils.dip2px(48);
    public static final int LOCK_MOVE_HEIGHT = DisplayUtils.dip2px(48);
    public static final int LOCK_ICON_SIZE = DisplayUtils.dip2px(63.33f);

    /**
     * Used as the bounds of the bounce animator, so the bounce phase runs from -π to 2π in
     * radians.
     */
    public static final float LOCK_X_SCALE = (float)Math.PI;
    public static final float LOCK_ICON_SCALE_SIZE = 1.2f;
    public static final float EXTRA_LOCK_X_SCALE = (float)Math.PI;
    public static final int MSG_EARPHONE_PLUGGED = 200;
    public static final int MSG_EARPHONE_UNPLUGGED = 201;
    public static final int MSG_ON_PROXIMITY_CHANGED = 301;
    public static final int ORIENTATION_UP = 0;
    public static final int ORIENTATION_DOWN = 1;
    public static final int ORIENTATION_LEFT = 2;
    public static final int ORIENTATION_RIGHT = 3;
    public static final String FREE = "free";
    public static final String LOCAL = "localView";
    public static final String REMOTE_NETWORK_TYPE = "remote_network";
    public static final String BAD_NETWORK_STATE = "bad_network";
    public static final int MSG_ACCEPT_BY_EARPHONE = 0xca;
    protected static final int AUTO_HANGUP = 300;
    /**
     * Static, so the count is shared by every call view in the process.
     */
    static int newMessageListCount = 0;

    protected ValueAnimator mBounceAnimator;
    protected ValueAnimator mScaleOutAnimator;
    protected ValueAnimator mScaleInAnimator;
    protected ValueAnimator mMoveUpAnimator;
    protected ValueAnimator mFallAnimator;

    protected boolean mIsHideAllBtns = false;

    /**
     * The status note now shown in mFixedTv. It holds one of the FIXED_TYPE values, and
     * updateFixedTv both reads and writes it to decide whether a request shows, replaces or clears
     * the note.
     */
    protected int mFixedType = FIXED_TYPE_GONE;

    protected static final int FIXED_TYPE_GONE = 0;
    protected static final int FIXED_TYPE_CHANGE_MODE = 1;
    protected static final int FIXED_TYPE_ON_TRAFFIC_SPEAKING = 2;
    protected static final int FIXED_TYPE_ON_TRAFFIC_RING = 3;
    protected static final int FIXED_TYPE_BAD_NETWORK = 4;

    protected View mRootView;
    protected View mOpPanel;

    protected ImageView mAvatarBlurIv;

    protected SensorManager mSensorManager;
    /**
     * Latest accelerometer and magnetometer readings. Both stay null until each sensor has
     * reported once, and orientation is not computed before that.
     */
    protected float[] mAccValues = null;
    protected float[] mMagValues = null;
    /**
     * 4x4 rotation and inclination matrices, filled by SensorManager.getRotationMatrix.
     * mOrientations then gets azimuth, pitch and roll in radians.
     */
    protected float[] mR = new float[16];
    protected float[] mI = new float[16];
    protected float[] mOrientations = new float[3];
    protected float mXDownInScreen; // UI Down时，在屏幕中的横坐标
    protected float mYDownInScreen; // UI Down时，在屏幕中的纵坐标
    protected float mXInScreen; // UI Down UP Move时，在屏幕中的横坐标
    protected float mYInScreen; // UI Down UP Move时，在屏幕中的纵坐标
    /**
     * The dragged icon's bottom margin when the finger went down. Drag offsets are added to it.
     */
    protected int mInitBottomMargin;


    protected CallStateManager mCallStateManager;
    protected MiEngineAdapter mEngineAdapter;

    /**
     * Created on the first loadMsgFromDb call and never cleared, so history is loaded at most once
     * per view.
     */
    AsyncTask<Void, Void, List<ChatMessage>> mLoadMsgTask;




    public abstract int getBuddyType();

    protected boolean mIsInitBlur = false;
    /**
     * True for incoming calls, set in onCreate. It selects the swipe-style lock panel over the
     * plain bottom area in showBottomArea.
     */
    protected boolean mIsLockScreen;

    protected ImageView[] mDotIvArray = new ImageView[2];

    protected View mCallTopContainer;
    protected ImageView mInviteBtn;
    protected TextView mSwitchBtn;
    protected TextView mMinimizeBtn;
    protected TextView mCallNameTv;
    protected TextView mFixedTv;
    protected RelativeLayout mFloatContainer;
    protected TextView mFreeBtn;

    protected TextView mEngineTv;

    protected boolean mIsTopBarShowing = true;
    protected boolean mIsBottomBarShowing = true;
    protected AnimatorSet mAnimatorSet;
    protected int mOrientation;
    protected int mLastOrientation = 0;
    protected int mCurrentOrientation = 0;
    protected MaskViewPager maskViewPager;
    protected MaskAdapter maskAdapter;
    protected ImageView mAttBtn, mAttEmojiBtn, mAttRightBtn;
    protected View mAttPanel;
    protected TextView mMaskOpenTv;
    protected View minimizeBtnLayout;

    /**
     * Messages shown in the chat list, keyed by message key. It is written from posted handler
     * runnables and from the load task's onPostExecute.
     */
    protected ConcurrentHashMap<String, ChatMessage> mMsgMap = new ConcurrentHashMap<String, ChatMessage>();
    protected JsonObject mPassInfo = new JsonObject();

    protected View mLockContainer;
    protected View mRefuseArea;
    protected ImageView mRefuseArrowIv;
    protected TextView mRefuseTv;
    protected ImageView mRefuseIv;
    protected MyTouchListener mRefuseTouchListener;
    protected View mVideoArea;
    protected ImageView mVideoArrowIv;
    protected TextView mVideoTv;
    protected ImageView mVideoIv;
    protected MyTouchListener mVideoTouchListener;
    protected View mAudioArea;
    protected ImageView mAudioArrowIv;
    protected TextView mAudioTv;
    protected ImageView mAudioIv;
    protected MyTouchListener mAudioTouchListener;

    protected View mCallControlContainer;
    protected TextView mHangUpBtn;

    protected View mAboveLayout;

    protected ChatListView mTalkChatview;
    protected EditText mTextEt;
    protected SmileyPicker mSmileyPicker;

    protected View mRingContainer;
    protected TextView mRingRefuseTv;
    protected TextView mRingAcceptTv;
    protected TextView mRingMainTv;
    /**
     * Orientation at the last size change. onSizeChanged uses it to tell a rotation apart from the
     * soft keyboard opening or closing.
     */
    protected int mLastTalkViewOrientation;
    protected boolean mIsKeyboradShown = false;

    protected Animation mTopInAnimation, mTopOutAnimation;
    protected Animation mInAnimatin, mOutAnimation;

    protected int mCurrentNetworkType;
    protected TextView mChangeModeBtn;
    protected TextView mNetworkStatusTv;
    protected boolean mHasStartTimer = false;
    protected boolean isLocalCamera = false;
    /**
     * Set by onDestroy. The history load task checks it so it does not touch views after the
     * screen is gone.
     */
    private boolean isDestory = false;

    protected int mCurrentRTT;

    public BaseCallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fetches the engine adapter lazily from the call state manager. For a video call it starts
     * the camera only while the local user has not yet joined, so calling this again after joining
     * does not restart the camera. Camera start failures are logged and do not stop the screen
     * from coming up.
     */
    protected void initMiEngine() {
        if (mEngineAdapter == null) {
            mEngineAdapter = mCallStateManager.getEnginAdapter();
        }

        if (mCallStateManager.isVideo()) {
            if (mEngineAdapter != null && !mEngineAdapter.hasMeJoined()) {
                try {
                    mEngineAdapter.startCamera();
                } catch (Exception e) {
                    VoipLog.e(e);
                }
            }
        }
    }

    /**
     * Does nothing until there is an activity and an engine adapter. During a call, the volume
     * keys are first tied to the voice-call stream, so they change call volume rather than media
     * volume.
     */
    protected void switchSpeaker(boolean isSpeakerOn) {
        final FragmentActivity activity = getActivity();
        if (activity != null && mEngineAdapter != null) {
            if (this.mCallStateManager.isSpeaking() || this.mCallStateManager.isGroupSpeaking()) {
                activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            }
            VoipLog.d(TAG, "switchSpeaker target = " + isSpeakerOn + ", current = " + VoipMediaUtils.getInstance().isSpeakerphoneOn());
            mEngineAdapter.setSpeaker(isSpeakerOn);
        }
    }


    /**
     * Like switchSpeaker but uses the engine's forced setter. It is called when an earphone is
     * plugged in or pulled out.
     */
    protected void switchSpeakerForce(final boolean turnSpeakOn) {
        final FragmentActivity activity = getActivity();
        if (activity == null || mEngineAdapter == null)
            return;

        if (mCallStateManager.isSpeaking() || mCallStateManager.isGroupSpeaking()) {
            activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        }

        mEngineAdapter.setSpeakerForce(turnSpeakOn);


        // The free (speaker) button state and icon are updated on the UI thread, and only for
        // audio calls that are in the speaking state. Video calls keep their button unchanged.
        ThreadPool.runOnUi(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || mCallStateManager.isVideo())
                    return;

                if (mCallStateManager.isSpeaking() || mCallStateManager.isGroupSpeaking()) {
                    VoipLog.d(TAG, "switchSpeakerForce SwitchSpeaker: mFreeBtnSelected = " + mCallStateManager.getFreeBtnStatus() +
                            ", target = " + turnSpeakOn + ", current = " + VoipMediaUtils.getInstance().isSpeakerphoneOn());
                    mCallStateManager.setFreeBtnStatus(turnSpeakOn);
                    mFreeBtn.setCompoundDrawablesWithIntrinsicBounds(0, turnSpeakOn ? R.drawable.call_gesture_free_open : R.drawable.call_gesture_free_close, 0, 0);
                }
            }
        });
    }

    public void onViewCreated(){

    };

    /**
     * Asks the user to grant microphone permission if it is missing; the dialog's positive button
     * opens the permission manager. The screen carries on setting up either way. The host activity
     * must be a MyCameraActivity, because the last step casts to it.
     */
    public void onCreate() {
        if (!PermissionManager.getInstance().checkRecordAudio(getActivity())) {
            DialogUtils.showNormalDialog(getActivity(), R.string.sl_call_in_title, R.string.sl_call_no_record_audio_permission, R.string.sl_go_auth,
                    R.string.sdk_cancel, new DialogUtils.IDialogCallback() {
                @Override
                public void process(DialogInterface dialog, int which) {
                    PermissionManager.startPermissionManager(getActivity());
                }
            }, null);

        }

        mCallStateManager = CallStateManager.getsInstance();
        // A call that this side did not place is treated as incoming and gets the swipe lock
        // panel.
        mIsLockScreen = !mCallStateManager.getIsCallOut();

        ((MyCameraActivity)getActivity()).hideMaskAllButton();
    }


    /**
     * The proximity wake lock is released whenever the screen is paused, so the display cannot
     * stay blanked while the call screen is in the background.
     */
    public void onPause(){
        VoipLockUtils.getInstance().releaseProximityLock();
    };

    public void onResume(){

    };

    /**
     * A load task that is still running is cancelled with interruption. A task that has already
     * finished is left alone, and its result handler checks isDestory.
     */
    public void onDestroy(){
        isDestory = true;
        if (mLoadMsgTask != null && mLoadMsgTask.getStatus() == AsyncTask.Status.RUNNING)
            mLoadMsgTask.cancel(true);
    };

    boolean isDestory(){
        return isDestory;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

    };

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle extras){

    };

    public Handler getCallViewHandler() {
        return this.mHandler;
    }

    /**
     * Dispatches the view's message codes. This handler is created without an explicit looper, so
     * it runs on the looper of the thread that builds the view. The mode-change message only acts
     * while a call is in the speaking state.
     */
    protected Handler mHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case ROTATE_ANIMATION_CHANGE_MODE:
                    rotateAnimationChangeMode();
                    break;
                case MSG_VIEW_MODE_CHANGE:
                    if (CallStateManager.getsInstance().isSpeaking() || CallStateManager.getsInstance().isGroupSpeaking()) {
                        actionViewModeChange();
                    }
                    break;
                // Delayed hang-up: it records an analytics event and ends the call through the
                // subclass's hangupCall.
                case AUTO_HANGUP:
                    VoipLog.v("cancel for auto hangup");
                    MobclickAgent.onEvent(GlobalData.app(), "call_cancel_for_normal");
                    hangupCall();

                    break;
                // When an earphone is plugged in, the speaker is always forced off.
                case MSG_EARPHONE_PLUGGED:
                    VoipLog.d(TAG, "handleMessage SwitchSpeakerForce: MSG_EARPHONE_PLUGGED");
                    switchSpeakerForce(false);
                    break;
                // When an earphone is pulled out, the speaker turns on for video, or for an audio
                // call whose free button is selected. Outside the speaking state, it also turns on
                // while ringing, so the ring can be heard.
                case MSG_EARPHONE_UNPLUGGED:
                    VoipLog.d(TAG, "handleMessage SwitchSpeakerForce: MSG_EARPHONE_UNPLUGGED");
                    if (mCallStateManager.isSpeaking() || mCallStateManager.isGroupSpeaking()) {
                        switchSpeakerForce(mCallStateManager.isVideo() || mCallStateManager.getFreeBtnStatus());

                    } else {
                        switchSpeakerForce(mCallStateManager.isVideo() || mCallStateManager.isRinging()
                                || mCallStateManager.isGroupRinging());
                    }
                    break;
                // Answering from the earphone's media key: the accept time is stored before the
                // call is accepted, then the subclass is told that the mode changed.
                case MSG_ACCEPT_BY_EARPHONE:
                    VoipLog.d(TAG, "onKeyDown KEYCODE_MEDIA_PLAY_PAUSE");
                    CallStateManager.getsInstance().setAcceptTime(System.currentTimeMillis());
                    MakeCallController.acceptCall(true);
                    onModeChanged(true);
                    break;
            }
        }
    };


    protected abstract void onModeChanged(boolean newMode);

    public abstract void hangupCall();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    public abstract void setOrientation(int orientation);

    protected abstract void rotateAnimationChangeMode();

    /**
     * Guesses whether the soft keyboard is shown. The first size change after an orientation
     * change only records the new orientation. After that, a smaller height means the keyboard
     * opened, and a larger one means it closed. For example, a height going from 1920 to 1100 sets
     * mIsKeyboradShown; an equal height leaves it unchanged.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mLastTalkViewOrientation != this.mOrientation) {
            mLastTalkViewOrientation = this.mOrientation;
        } else {
            if (h < oldh) {
                mIsKeyboradShown = true;
            } else if (h > oldh) {
                mIsKeyboradShown = false;
            }
        }
    }


    protected abstract void actionViewModeChange();

    @Override
    public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {

    }

    protected abstract void updateOrientation();

    public abstract void onBackPressed();

    public void init() {
        setEngineTv();
    }

    protected final int SELECT_MAX_PHOTO = 6;

    /**
     * Returns null when the view's context is not a FragmentActivity. Callers such as
     * switchSpeaker check for that, so they do nothing in that case.
     */
    protected FragmentActivity getActivity() {
        return (getContext() instanceof FragmentActivity ? (FragmentActivity) getContext() : null);
    }

    public abstract long getTarget();



    /**
     * In debuggable builds the room id is appended to the shown text, for example "00:42;roomID :"
     * followed by the id.
     */
    protected void setCallElapsedTime(String i) {
        if (GlobalData.isDebuggable()) {
            String roomId = CallStateManager.getsInstance().getRoomIdAsStr();
            i += ";roomID :" + roomId;
        }
        mCallNameTv.setText(i);
    }

    /**
     * Needs mRootView to be set before init runs, because the engine label is looked up inside it.
     */
    protected void setEngineTv() {
        mEngineTv = (TextView)mRootView.findViewById(R.id.engine);
        mEngineTv.setText(EngineTypeUtils.getInstance().getEngineName());
    }

    /**
     * The control pager's pages (dv_left, dv_right): mAttPanel's text, smiley, photo and chat
     * list, then mOpPanel's switch, speaker, hang-up and mode buttons.
     */
    protected PagerAdapter newControlPanelAdapter() {
        return new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            // The pager reuses the same two panel views rather than building new ones. destroyItem
            // must remove a panel before it can be added again, because a view can have only one
            // parent.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View panel = position == 0 ? mAttPanel : mOpPanel;
                container.addView(panel);
                return panel;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        };
    }

    /**
     * Shows or hides every pager dot together. Callers show them when the bars are visible and
     * hide them when the bars are hidden.
     */
    protected void updateDotViews(boolean hasNetwork) {
        for (int i = 0; i < mDotIvArray.length; i++) {
            mDotIvArray[i].setVisibility(hasNetwork ? VISIBLE : GONE);
        }
    }


    /**
     * Changes the status note on the global UI handler, so calls from any thread take effect in
     * the order they were posted. A positive type shows that note and replaces whatever is shown.
     * A negative type clears the note only if its opposite is currently shown, and is ignored
     * otherwise.
     */
    protected void updateFixedTv(final int fixedType) {
        GlobalData.globalUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mFixedType == fixedType)
                    return;

                // Clearing uses the sum with the current type. With mFixedType 2, a request of -2
                // gives 0 and hides the note. A request of -3 gives -1, fails the next test too,
                // and changes nothing.
                if (fixedType == FIXED_TYPE_GONE || mFixedType + fixedType == FIXED_TYPE_GONE) {
                    mFixedType = FIXED_TYPE_GONE;
                     mFixedTv.setVisibility(GONE);

                } else if (fixedType >= FIXED_TYPE_GONE) {
                    mFixedType = fixedType;

                    switch (mFixedType) {
                        case FIXED_TYPE_CHANGE_MODE:
                            mFixedTv.setText(R.string.call_in_switch_mode_by_move);
                            mFixedTv.setVisibility(VISIBLE);
                            break;
                        case FIXED_TYPE_ON_TRAFFIC_RING:
                            mFixedTv.setText(R.string.call_in_on_traffic_ring);
                            mFixedTv.setVisibility(VISIBLE);
                            break;
                        case FIXED_TYPE_ON_TRAFFIC_SPEAKING:
                            mFixedTv.setText(R.string.call_in_on_traffic_speaking);
                            mFixedTv.setVisibility(VISIBLE);
                            break;
                        case FIXED_TYPE_BAD_NETWORK:
                            // The bad-network note also shows the round-trip time stored in
                            // mCurrentRTT when the note is posted.
                            mFixedTv.setText(getResources().getString(R.string.call_in_network_unstable) + " RTT : "+mCurrentRTT);
                            mFixedTv.setVisibility(VISIBLE);
                            break;
                    }
                }
            }
        });
    }

    /**
     * The argument is both the target state and the animation flag: true hides the bars with
     * animation, false shows them with animation. A request for the state already recorded in
     * mIsHideAllBtns does nothing. The soft keyboard is dismissed in every case.
     */
    protected void hideAllBtns(boolean useAnimation) {
        HttpDownloader.hideSoftKeyboard(getActivity());
        if (mIsHideAllBtns == useAnimation)
            return;

        mIsHideAllBtns = useAnimation;

        if (useAnimation) {
            hideTopBar(true);
            hideBottomBar(true);
            updateDotViews(false);
            return;
        }

        showTopBar(true);
        showBottomBar(true);
        updateDotViews(true);
    }

    /**
     * Shows the bars without animation. Like hideAllBtns(), it does nothing when the recorded
     * state already matches.
     */
    protected void showAllBtns() {
        if (!mIsHideAllBtns)
            return;

        mIsHideAllBtns = false;

        showTopBar(false);
        showBottomBar(false);
        updateDotViews(true);
    }

    protected void hideAllBtns() {
        if (mIsHideAllBtns)
            return;

        mIsHideAllBtns = true;

        hideTopBar(false);
        hideBottomBar(false);
        updateDotViews(false);
    }

    protected void showTopBar(boolean useAnimation) {
    }

    protected void hideTopBar(boolean useAnimation) {
    }

    /**
     * The slide-in animation is loaded once and reused. The pager becomes visible when the slide
     * starts, so it is drawn during the slide.
     */
    protected void showBottomBar(boolean useAnimation) {
        if (mInAnimatin == null) {
            mInAnimatin = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.push_bottom_in);
            mInAnimatin.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    maskViewPager.setVisibility(VISIBLE);
                }


                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        // Checked after the lazy setup, so the animation is ready even when this call returns
        // early.
        if (mIsBottomBarShowing) {
            return;
        }
        if (useAnimation) {
            maskViewPager.startAnimation(mInAnimatin);
        } else {
            maskViewPager.setVisibility(VISIBLE);
        }
        mIsBottomBarShowing = true;
    }

    /**
     * Mirror of showBottomBar. When animated, the pager is set to GONE only when the slide-out
     * ends, so it stays visible while it slides away.
     */
    protected void hideBottomBar(boolean useAnimation) {
        if (mOutAnimation == null) {
            mOutAnimation = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.push_bottom_out);
            mOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    maskViewPager.setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        if (!mIsBottomBarShowing)
            return;

        if (useAnimation) {
            maskViewPager.startAnimation(mOutAnimation);
        } else {
            maskViewPager.setVisibility(GONE);
        }
        mIsBottomBarShowing = false;
    }

    /**
     * Brings the bars back, then after a 400 ms delay switches the pager to its first page, which
     * holds the chat panel.
     */
    protected void showMsg() {
        showAllBtns();
        GlobalData.globalUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                maskViewPager.setCurrentItem(0);
            }
        }, 400);
    }

    /**
     * A positive id opens the picker at that animated-emoji group. The picker is sized to its
     * measured height or the keyboard height, whichever is larger. This happens only when a
     * keyboard height is known, so it takes the keyboard's place; with a zero height the picker
     * keeps its own layout.
     */
    protected final void showSmileyPicker(int animemojiPid) {
        if (animemojiPid > 0)
            mSmileyPicker.show(getActivity(), animemojiPid, 0);
        else
            mSmileyPicker.show(getActivity());
        int keyBoardHeight = KeyBoardUtil.getKeyboardHeight(getActivity());
        int defaultHeight = Math.max(mSmileyPicker.getMeasuredHeight(), keyBoardHeight);
        if (keyBoardHeight != 0) {
            lockHeightOfAboveView(KeyBoardUtil.getAboveLayoutHeight(getActivity()));
            // A width of -1 is MATCH_PARENT.
            LinearLayout.LayoutParams emojiHeightParams = new LinearLayout.LayoutParams(-1, defaultHeight);
            mSmileyPicker.setLayoutParams(emojiHeightParams);
        }
    }

    protected final void hideSmileyPicker() {
        if (mSmileyPicker != null) {
            mSmileyPicker.hide();
            unlockHeightOfAboveView();
        }
    }

    /**
     * Height 0 with weight 1 lets the layout above the picker fill the space left in its
     * LinearLayout.
     */
    protected final void unlockHeightOfAboveView() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mAboveLayout.getLayoutParams();
        layoutParams.height = 0;
        layoutParams.weight = 1.0F;
        mAboveLayout.setLayoutParams(layoutParams);
        mAboveLayout.postInvalidate();
    }

    /**
     * Weight 0 with a fixed height keeps the layout above the picker from shrinking when the
     * picker opens.
     */
    protected void lockHeightOfAboveView(int height) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mAboveLayout.getLayoutParams();
        layoutParams.height = height;
        layoutParams.weight = 0.0F;
    }


    protected void limitSmallView(int orientation) {
    }


    protected void moveSmallView(int fingerX, int fingerY) {
    }

    /**
     * Hides the invite, switch and free buttons together.
     */
    protected void hideTopBtns() {
        mInviteBtn.setVisibility(GONE);
        mSwitchBtn.setVisibility(GONE);
        mFreeBtn.setVisibility(GONE);
    }

    /**
     * The invite button is hidden in both cases. true shows the camera switch button, false shows
     * the speaker (free) button instead.
     */
    protected void showTopBtns(boolean display) {
        mInviteBtn.setVisibility(GONE);
        if (display) {
            mSwitchBtn.setVisibility(VISIBLE);
            mFreeBtn.setVisibility(GONE);
        } else {
            mSwitchBtn.setVisibility(GONE);
            mFreeBtn.setVisibility(VISIBLE);
        }
    }

    /**
     * Inflates the lock panel and wires each of the three swipe targets. A ViewStub can be
     * inflated only once, so this must run once per view. Each listener is attached to both the
     * icon and its surrounding area, so a touch on either starts the same drag.
     */
    protected void initLockContainer() {
        ViewStub lockVs = (ViewStub)mRootView.findViewById(R.id.lock_call_view_stub);
        mLockContainer = lockVs.inflate();

        mRefuseArea = mLockContainer.findViewById(R.id.refuse_area);
        mRefuseArrowIv = (ImageView)mLockContainer.findViewById(R.id.refuse_arrow);
        mRefuseTv = (TextView)mLockContainer.findViewById(R.id.refuse_tv);
        mRefuseIv = (ImageView)mLockContainer.findViewById(R.id.refuse);
        mRefuseTouchListener = new MyTouchListener(mRefuseArea, mRefuseIv, mRefuseTv, mRefuseArrowIv);
        mRefuseIv.setOnTouchListener(mRefuseTouchListener);
        mRefuseArea.setOnTouchListener(mRefuseTouchListener);


        mVideoArea = mLockContainer.findViewById(R.id.video_area);
        mVideoArrowIv = (ImageView)mLockContainer.findViewById(R.id.video_arrow);
        mVideoTv = (TextView)mLockContainer.findViewById(R.id.video_tv);
        mVideoIv = (ImageView)mLockContainer.findViewById(R.id.video);
        mVideoTouchListener = new MyTouchListener(mVideoArea, mVideoIv, mVideoTv, mVideoArrowIv);
        mVideoIv.setOnTouchListener(mVideoTouchListener);
        mVideoArea.setOnTouchListener(mVideoTouchListener);



        mAudioArea = mLockContainer.findViewById(R.id.audio_area);
        mAudioArrowIv = (ImageView)mLockContainer.findViewById(R.id.audio_arrow);
        mAudioTv = (TextView)mLockContainer.findViewById(R.id.audio_tv);
        mAudioIv = (ImageView)mLockContainer.findViewById(R.id.audio);
        mAudioTouchListener = new MyTouchListener(mAudioArea, mAudioIv, mAudioTv, mAudioArrowIv);
        mAudioIv.setOnTouchListener(mAudioTouchListener);
        mAudioArea.setOnTouchListener(mAudioTouchListener);

    }

    /**
     * Inflates the ringing popup and sizes it to the screen minus 100 px in width and 180 px in
     * height. With a 50 px left margin it is centred horizontally, and it sits 60 px from the top.
     * The old messages for the caller are then pulled on a pool thread, so the popup is not held
     * up by the request.
     */
    protected void initRingContainer() {
        ViewStub ringVs = (ViewStub)mRootView.findViewById(R.id.ring_call_view_stub);
        mRingContainer = ringVs.inflate();

        LayoutParams lp = (LayoutParams)mRingContainer.getLayoutParams();
        lp.width = CallFloatView.SCREEN_WIDTH - 100;
        lp.height = CallFloatView.SCREEN_HEIGHT - 180;
        lp.leftMargin = 50;
        lp.topMargin = 60;

        mRingMainTv = (TextView)mRingContainer.findViewById(R.id.select_num_title);
        mRingRefuseTv = (TextView)mRingContainer.findViewById(R.id.refuse_tv);
        mRingRefuseTv.setTag(106);
        mRingAcceptTv = (TextView)mRingContainer.findViewById(R.id.use_select_sim);
        mRingAcceptTv.setTag(109);

        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                DriftBottleAdapter.getInstance().pullOldMsg(mCallStateManager.getSenderVuid());
            }
        });
    }


    /**
     * The popup grows from 50/120 (about 0.42) to full size over 500 ms, after a 500 ms start
     * delay. It becomes visible only when the growth starts, and its scale is reset to exactly 1
     * at the end.
     */
    protected void initFallAnimator() {
        mFallAnimator = ValueAnimator.ofFloat(50f, 120f);
        mFallAnimator.setInterpolator(new LinearInterpolator());
        mFallAnimator.setDuration(RING_ANIMATION_TIME);
        mFallAnimator.setStartDelay(RING_ANIMATION_TIME);
        mFallAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = Float.parseFloat(animation.getAnimatedValue().toString());

                mRingContainer.setScaleX(progress / 120f);
                mRingContainer.setScaleY(progress / 120f);
            }
        });

        mFallAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mRingContainer.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mRingContainer.setScaleX(1);
                mRingContainer.setScaleY(1);
                VoipLog.v("ring layout shown");
                MobclickAgent.onEvent(GlobalData.app(), "pop_out_call_in_view_success");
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
     * Start of a drag on a lock target. The idle bounce is paused where it is on KitKat and later,
     * since ValueAnimator.pause needs that API level; older versions end it instead. The other
     * targets are hidden, the icon starts to grow, and the arrow starts climbing. The icon's
     * current margin and the touch position are recorded, so moves are measured from here.
     */
    protected void actionDownOnLockArea(View v, ImageView iv, TextView tv, ImageView arrow, MotionEvent event) {
        if (VersionManager.isKitkatOrLater()) {
            mBounceAnimator.pause();
        } else {
            mBounceAnimator.end();
        }
        hideAllLockView();

        v.setVisibility(VISIBLE);
        tv.setVisibility(INVISIBLE);

        // 滑动动画
        startOutAnimator(iv);
        startMoveAnimator(arrow);

        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
        mInitBottomMargin = lp.bottomMargin;
        mXDownInScreen = event.getRawX();
        mYDownInScreen = event.getRawY();
        mXInScreen = event.getRawX();
        mYInScreen = event.getRawY();
    }

    /**
     * Ends a drag. A bottom margin of at least LOCK_MAX_HEIGHT counts as a completed swipe: the
     * panel is hidden, all lock animators stop, and the icon's click handler performs the action.
     */
    protected void actionUpOnLockArea(View v, ImageView iv, TextView tv) {
        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
        int locationY = lp.bottomMargin;

        if (locationY >= LOCK_MAX_HEIGHT) {
            // 操作成功

            mLockContainer.setVisibility(GONE);
            endLockAnimator();
            // View.callOnClick exists from API 15. Older versions use performClick instead.
            if (VersionManager.getCurrentSdkVersion() >= 15){
                iv.callOnClick();
            } else {
                iv.performClick();
            }
        } else {
            // 操作失败
            iv.setAlpha(1.0f);
            showAllLockView();
            tv.setVisibility(VISIBLE);
            startInAnimator(iv);
            mMoveUpAnimator.end();
            if (VersionManager.isKitkatOrLater()) {
                mBounceAnimator.resume();
            } else {
                mBounceAnimator.start();
            }

        }
    }

    protected void actionMoveOnLockArea(View v, ImageView iv, MotionEvent event) {
        mXInScreen = event.getRawX();
        mYInScreen = event.getRawY();
        updateViewPosition(iv);
    }

    /**
     * Moving the finger up lowers rawY, so the margin grows by the distance dragged. Margins below
     * 0 are clamped. Past LOCK_MAX_HEIGHT, the icon fades over three more times that distance. For
     * example, with LOCK_MAX_HEIGHT at 144 px and a margin of 288 px, alpha = 144/432 = 0.33, so
     * the icon shows at about 0.67 opacity. It is fully clear at 576 px.
     */
    protected void updateViewPosition(View view) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();

        lp.bottomMargin = mInitBottomMargin + (int) (mYDownInScreen - mYInScreen);

        if (lp.bottomMargin < 0) {
            lp.bottomMargin = 0;
        } else if (lp.bottomMargin > LOCK_MAX_HEIGHT) {
            float alpha = (float) (lp.bottomMargin - LOCK_MAX_HEIGHT) * 1.0f / (LOCK_MAX_HEIGHT * 3);
            if (alpha > 1.0f)
                alpha = 1.0f;
            view.setAlpha(1.0f - alpha);
        }
        view.setLayoutParams(lp);
    }

    protected void hideBottomArea() {
        mBottomArea.setVisibility(GONE);
        if (mIsLockScreen) {
        }
    }

    /**
     * For an incoming call on the swipe panel, all three targets are shown. Otherwise, or when
     * isCallerIn is true, the plain bottom area is shown.
     */
    protected void showBottomArea(boolean isCallerIn) {
        if (isCallerIn){
            mBottomArea.setVisibility(VISIBLE);
        } else if (mIsLockScreen) {
            mRefuseArea.setVisibility(VISIBLE);
            mVideoArea.setVisibility(VISIBLE);
            mAudioArea.setVisibility(VISIBLE);
        } else {
            mBottomArea.setVisibility(VISIBLE);
        }
    }

    /**
     * A video target that is GONE stays GONE, so an audio-only layout does not gain a video button
     * while the targets are hidden and shown again.
     */
    protected void hideAllLockView() {
        mRefuseArea.setVisibility(INVISIBLE);
        if (mVideoArea.getVisibility() != GONE)
            mVideoArea.setVisibility(INVISIBLE);
        mAudioArea.setVisibility(INVISIBLE);
    }

    protected void showAllLockView() {
        mRefuseArea.setVisibility(VISIBLE);

        if (mVideoArea.getVisibility() != GONE)
            mVideoArea.setVisibility(VISIBLE);
        mAudioArea.setVisibility(VISIBLE);
    }

    /**
     * Needs all four lock animators to exist, so initViewAnimator and initBounceAnimator must run
     * first.
     */
    protected void endLockAnimator() {
        mBounceAnimator.end();
        mScaleInAnimator.end();
        mScaleOutAnimator.end();
        mMoveUpAnimator.end();
    }

    /**
     * Listeners are cleared before a new one is added, so only the icon touched last is resized.
     * Size grows from LOCK_ICON_SIZE to 1.2 times that over 400 ms.
     */
    protected void startOutAnimator(final View view) {
        mScaleOutAnimator.removeAllUpdateListeners();
        mScaleOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = Float.parseFloat(animation.getAnimatedValue().toString());
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                lp.height = (int) (LOCK_ICON_SIZE * progress);
                lp.width = (int) (LOCK_ICON_SIZE * progress);
                view.setLayoutParams(lp);

            }
        });
        mScaleOutAnimator.start();
    }

    /**
     * Shrinks back from whatever scale the grow animation had reached, not always from 1.2. A
     * quick release therefore does not jump in size. This reads mScaleOutAnimator's value, so
     * startOutAnimator must have run first.
     */
    protected void startInAnimator(final View view) {
        mScaleInAnimator.setFloatValues(Float.parseFloat(mScaleOutAnimator.getAnimatedValue().toString()), 1.0f);
        mScaleOutAnimator.end();

        mScaleInAnimator.removeAllUpdateListeners();
        mScaleInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = Float.parseFloat(animation.getAnimatedValue().toString());
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                lp.height = (int) (LOCK_ICON_SIZE * progress);
                lp.width = (int) (LOCK_ICON_SIZE * progress);
                view.setLayoutParams(lp);
            }
        });
        mScaleInAnimator.start();
    }

    /**
     * Animates the arrow's bottom margin from 0 to LOCK_MOVE_HEIGHT every 800 ms, repeating until
     * it is ended. The arrow is shown while this runs and hidden when it ends or is cancelled.
     */
    protected void startMoveAnimator(final View view) {
        mMoveUpAnimator.removeAllUpdateListeners();
        mMoveUpAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = Float.parseFloat(animation.getAnimatedValue().toString());
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                lp.bottomMargin = (int) progress;
                view.setLayoutParams(lp);

            }
        });
        // Old listeners are removed, so ending the animator hides only the arrow of the current
        // drag.
        mMoveUpAnimator.removeAllListeners();
        mMoveUpAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                view.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mMoveUpAnimator.start();
    }

    /**
     * Sends a lock target's touch events to the down, move and up handlers. It always passes the
     * area and icon given to the constructor, not the view that was touched, so the icon and the
     * area behave alike.
     */
    private class MyTouchListener implements OnTouchListener {
        private View v;
        private ImageView iv;
        private TextView tv;
        private ImageView arrow;

        public MyTouchListener(View v, ImageView iv, TextView tv, ImageView arrow) {
            this.v = v;
            this.iv = iv;
            this.tv = tv;
            this.arrow = arrow;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    actionDownOnLockArea(this.v, iv, tv, arrow, event);
                    break;
                case MotionEvent.ACTION_UP:
                    actionUpOnLockArea(this.v, iv, tv);
                    break;
                case MotionEvent.ACTION_MOVE:
                    actionMoveOnLockArea(this.v, iv, event);
                    break;
            }
            // Returning true consumes the down event, which the view system needs to keep sending
            // this listener the move and up events of the same gesture.
            return true;
        }
    }

    /**
     * Builds the three drag animators once. The move animator repeats forever, so it has to be
     * ended explicitly, as actionUpOnLockArea and endLockAnimator do.
     */
    protected void initViewAnimator() {
        mScaleOutAnimator = ValueAnimator.ofFloat(1f, LOCK_ICON_SCALE_SIZE);
        mScaleOutAnimator.setInterpolator(new LinearInterpolator());
        mScaleOutAnimator.setDuration(SCALE_ANIMATION_TIME);

        mScaleInAnimator = ValueAnimator.ofFloat(LOCK_ICON_SCALE_SIZE, 1f);
        mScaleInAnimator.setInterpolator(new LinearInterpolator());
        mScaleInAnimator.setDuration(SCALE_ANIMATION_TIME);

        mMoveUpAnimator = ValueAnimator.ofFloat(0f,  LOCK_MOVE_HEIGHT);
        mMoveUpAnimator.setInterpolator(new LinearInterpolator());
        mMoveUpAnimator.setDuration(MOVE_ANIMATION_TIME);
        mMoveUpAnimator.setRepeatCount(ValueAnimator.INFINITE);
    }

    /**
     * Idle wave of the three lock icons. The phase runs from -π to 2π every 1400 ms, repeating
     * forever. The 1000 ms start delay applies before the first cycle only.
     */
    protected void initBounceAnimator() {
        mBounceAnimator = ValueAnimator.ofFloat(-LOCK_X_SCALE, LOCK_X_SCALE * 2);
        mBounceAnimator.setInterpolator(new LinearInterpolator());
        mBounceAnimator.setDuration(LOCK_ANIMATION_TIME);
        mBounceAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mBounceAnimator.setStartDelay(LOCK_ANIMATION_TIME - 400);
        mBounceAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = Float.parseFloat(animation.getAnimatedValue().toString());

                // past 3/4 pi the icons stay where they are until the next cycle
                if(progress > 3 * Math.PI / 4) {
                    return;
                }
                int height = 0;
                LinearLayout.LayoutParams lp;
                // Refuse icon: from -π to 0 it rises as -LOW·sin(p), peaking at p = -π/2. Up to
                // π/4 it makes a small dip of a quarter of LOW. LOW/4 is integer division.
                if (progress <= Math.PI / 4) {
                    if (progress <= 0) {
                        height = (int) (LOCK_Y_LOW_HEIGHT * Math.cos(progress + Math.PI / 2));
                    } else {
                        height = -(int) (LOCK_Y_LOW_HEIGHT / 4 * Math.sin(progress * 4));
                    }
                    lp = (LinearLayout.LayoutParams) mRefuseIv.getLayoutParams();
                    lp.bottomMargin = height;
                    mRefuseIv.setLayoutParams(lp);
                }

                // Audio icon: from -π/2 to π/2 it follows LOW·cos(p), peaking at 0. Up to 3π/4 it
                // dips, because sin(4p) is non-negative there.
                if (progress >= - Math.PI / 2) {
                    if (progress <= Math.PI / 2) {
                        height = (int) (LOCK_Y_LOW_HEIGHT * Math.cos(progress));
                    } else {
                        height = -(int) (LOCK_Y_LOW_HEIGHT / 4 * Math.sin(progress * 4));
                    }
                    lp = (LinearLayout.LayoutParams) mAudioIv.getLayoutParams();
                    lp.bottomMargin = height;
                    mAudioIv.setLayoutParams(lp);
                }

                // Video icon: 2p/3 + π/6 maps -π to -π/2 and π/2 to π/2. The icon therefore rises
                // from 0 to HIGH at p = -π/4 and falls back to 0, then dips by an eighth of HIGH.
                // The staggered peaks at -π/2, -π/4 and 0 make the wave travel across the icons.
                if (progress <= Math.PI / 2) {
                    height = (int) (LOCK_Y_HIGH_HEIGHT * Math.cos(2.0f * progress / 3.0f + Math.PI / 6));
                } else {
                    height = -(int) (LOCK_Y_HIGH_HEIGHT / 8 * Math.sin(progress * 4));
                }
                lp = (LinearLayout.LayoutParams) mVideoIv.getLayoutParams();
                lp.bottomMargin = height;
                mVideoIv.setLayoutParams(lp);
            }
        });
    }

    /**
     * Maps a call state to the status text. Most cases pick a string resource, which is resolved
     * at the end. Two cases build the text directly. IDLE, a video call in the speaking state, and
     * group inviting on video leave the id at 0, so they return an empty string.
     */
    public String getEventMsg(CallState eventType) {
        String msg = "";

        int id = 0;



        Resources res = VTalkApplication.getInstance().getResources();
        switch (eventType) {
            case IDLE:

                break;
            case INVITING:
                id = R.string.connecting_call;
                break;
            case INVITING_DENY:
                id = R.string.call_end_for_cancel;
                break;
            case INVITING_RING:
                id = R.string.out_call_tip_if_user_ring;
                break;
            case RINGING:
                id = mCallStateManager.isVideo() ? R.string.video_ring : R.string.audio_ring;
                break;
            // Uses the caller's name if it may be shown, otherwise their formatted phone number.
            // Only the in-memory user cache is consulted, so an uncached caller gives an empty
            // name in the text.
            case GROUP_RING:
                long voipId = CallStateManager.getsInstance().getSenderVuid();
                User user = UserCache.getInstance().getUserByVoipIdOnlyInCache(voipId);
                String name = "";
                if (user != null) {
                    if (user.canUseName()){
                        name = user.getName();
                    } else {
                        name = VTPhoneNumUtils.formatPhoneNum(user.getPhoneNumber());
                    }
                }
                msg = res.getString(mCallStateManager.isVideo() ? R.string.group_video_ring_by_voip_id : R.string.group_audio_ring_by_voip_id, name);
                break;
            case SPEAKING:
            case GROUP_SPEAKING:
                id = mCallStateManager.isVideo() ? 0 : R.string.speaking_call;
                break;
            case BUSY:
                id = R.string.call_end_for_busy;
                break;
            case CALL_TIMEOUT:
                id = R.string.no_one_answer;
                break;
            case LEAVING_ACTIVE:
                id = R.string.call_end_for_normal;
                // An incoming call that ended with a denial reads as rejected rather than as a
                // normal end.
                if (CallStateManager.getsInstance().isDeny() && !CallStateManager.getsInstance().getIsCallOut()) {
                    id = R.string.call_end_for_reject;
                }
                break;
            case LEAVING_POSITIVE:
               if (CallStateManager.getsInstance().isTimeout())
                    id = R.string.miss_call;
                else
                    id = R.string.call_end_for_cancel;
                break;
            case SEND_GROUP_INVITE:
            case GROUP_INVITING:
                if (!mCallStateManager.isVideo()) {
                    id = R.string.connecting_call;
                }
                break;
            case SEND_INVITE:
                id = R.string.connecting_call;
                break;
            case OFFLINE:
                id = R.string.call_user_busy;
                break;
            case END_ON_ERROR:
                msg = res.getString(R.string.call_end_for_error, mCallStateManager.getErrCode());
                break;

            case SEND_INVITE_TIMEOUT:
                id = R.string.call_timeout_and_try_later;
                break;

            case GROUP_LEAVE_ACTIVE:
                id = R.string.call_end_for_normal;
                if (CallStateManager.getsInstance().isDeny() && !CallStateManager.getsInstance().getIsCallOut()) {
                    id = R.string.call_end_for_reject;
                }
                break;
            case GROUP_LEAVE_POSITIVE:
                id = R.string.call_end_for_cancel;
                break;

            default:
                VoipLog.w(TAG + ",getEventMsg unprocessState=" + eventType);
                break;
        }

        if (id != 0) {
            msg = res.getString(id);
        }

        return msg;
    }

    protected abstract void notifyRemoteNetwork();

    /**
     * Outcome of acceptNetworkCheck: accept continues answering the call; reject is called when
     * the user cancels the mobile-data warning.
     */
    protected interface AcceptCallback{
        void accept();
        void reject();
    }

    /**
     * Refreshes network state and notes. Both traffic notes are cleared first, so only a mobile
     * type can bring one back. With no network, a dialog is shown. The mobile generation number is
     * written into the text. If there is a network and a call is in the speaking state, the remote
     * side and the engine are told the local network name.
     */
    protected void updateNetworkStatusNote() {
        updateFixedTv(-FIXED_TYPE_ON_TRAFFIC_SPEAKING);

        updateFixedTv(-FIXED_TYPE_ON_TRAFFIC_RING);

        mCurrentNetworkType = VoipSDKkit.getAPNType(GlobalData.app());

        String network = null;

        Resources resources = getResources();

        // network types: -1 none, 1 wifi, 2/3/4 mobile generations
        switch (mCurrentNetworkType) {
            case -1:
                updateFixedTv(-FIXED_TYPE_BAD_NETWORK);
                network = resources.getString(R.string.call_in_no_network);
                // mHasShowDialog blocks repeat dialogs while one is open. It is cleared only after
                // that dialog is dismissed.
                if (!mHasShowDialog) {
                    mHasShowDialog = true;
                    DialogUtils.showNormalDialog(getActivity(), 0, R.string.call_in_no_network, R.string.call_no_network_tip, 0, null, null, new V6AlertDialog.DismissCallBack() {
                        @Override
                        public void beforeDismissCallBack() {
                        }

                        @Override
                        public void afterDismissCallBack() {
                            mHasShowDialog = false;
                        }
                    });
                }
                break;
            case 1:
                network = resources.getString(R.string.call_in_is_wifi);
                break;
            case 2:
            case 3:
            case 4:
                network = String.format(resources.getString(R.string.call_in_is_gross), mCurrentNetworkType);
                if (mCallStateManager.isGroupSpeaking() || mCallStateManager.isSpeaking()) {
                    updateFixedTv(FIXED_TYPE_ON_TRAFFIC_SPEAKING);
                } else if (mCallStateManager.getCallState() == CallState.GROUP_RING || mCallStateManager.getCallState() == CallState.RINGING) {
                    updateFixedTv(FIXED_TYPE_ON_TRAFFIC_RING);
                }
                break;
        }
        // The 2G flag is updated on every refresh, so it is cleared again when the network changes
        // away from type 2.
        CallStateManager.getsInstance().setIs2g(mCurrentNetworkType == 2);

        update2GMode(getNetworkName(mCurrentNetworkType));
        if (mCurrentNetworkType != -1) {
            if (mCallStateManager.isSpeaking() || mCallStateManager.isGroupSpeaking()) {
                notifyRemoteNetwork();
                if (mEngineAdapter != null) {
                    mEngineAdapter.setLocalNetWork(getNetworkName(mCurrentNetworkType));
                }
            }
        }

        VoipLog.i(TAG, "updateNetworkStatusNote  network: " + network);
    }

    /**
     * Types without a name, such as -1, give an empty string.
     */
    protected String getNetworkName(int type) {
        String networkName = "";
        switch (type) {
            case 2:
                networkName = "2G";
                break;
            case 3:
                networkName = "3G";
                break;
            case 4:
                networkName = "4G";
                break;
            case 1:
                networkName = "WIFI";
                break;
        }
        return networkName;
    }

    protected void update2GMode(String networkName) {
    }

    protected boolean hasNetwork() {
        return mCurrentNetworkType != -1;
    }

    /**
     * Rotates the call buttons from the last orientation to the current one over 300 ms. Video
     * calls rotate the camera switch button and audio calls rotate the free button, along with the
     * hang-up, invite and mode buttons.
     */
    protected void updateUiRotation() {
        if (mCurrentOrientation == mLastOrientation)
            return;

        int startDegrees = orientationToDegrees(mLastOrientation);
        int endDegrees = orientationToDegrees(mCurrentOrientation);
        // Takes the short way around. For example, 0 to 270 becomes 360 to 270 (a -90° turn
        // instead of +270°), and 270 to 0 becomes 270 to 360.
        if (startDegrees == 0 && endDegrees == 270) {
            startDegrees = 360;
        } else if (startDegrees == 270 && endDegrees == 0) {
            endDegrees = 360;
        }
        ObjectAnimator hangUpAni = ObjectAnimator.ofFloat(mHangUpBtn,
                "rotation", new float[]{
                        startDegrees, endDegrees});
        ObjectAnimator inviteAni = ObjectAnimator.ofFloat(mInviteBtn,
                "rotation", new float[]{
                        startDegrees, endDegrees});
        ObjectAnimator changeAni = ObjectAnimator.ofFloat(mChangeModeBtn,
                "rotation", new float[]{
                        startDegrees, endDegrees});

        mAnimatorSet = new AnimatorSet();
        if (mCallStateManager.isVideo()) {
            ObjectAnimator switchAni = ObjectAnimator.ofFloat(mSwitchBtn,
                    "rotation", new float[]{
                            startDegrees, endDegrees});

            mAnimatorSet.playTogether(hangUpAni, inviteAni, changeAni, switchAni);
        } else {
            ObjectAnimator freeAni = ObjectAnimator.ofFloat(mFreeBtn,
                    "rotation", new float[]{
                            startDegrees, endDegrees});

            mAnimatorSet.playTogether(hangUpAni, inviteAni, changeAni, freeAni);
        }
        mAnimatorSet.setDuration(300);
        mAnimatorSet.start();
    }

    /**
     * UP and any unknown value give 0 degrees.
     */
    private int orientationToDegrees(int orientation) {
        int degrees = 0;

        switch (orientation) {
            case ORIENTATION_DOWN:
                degrees = 180;
                break;
            case ORIENTATION_RIGHT:
                degrees = 90;
                break;
            case ORIENTATION_LEFT:
                degrees = 270;
        }
        return degrees;
    }

    /**
     * On Wi-Fi the call is answered at once. On mobile data, the user confirms first if the
     * mobile-call setting is on; otherwise the call is answered directly. A null callback does
     * nothing.
     */
    protected void acceptNetworkCheck(final AcceptCallback acceptCallback) {
        if (acceptCallback != null) {
            if (NetAvailableUtils.isNetWifiConnected(getActivity())) {
                acceptCallback.accept();
            } else if (SettingsPreferenceUtils.getStateMobileCall()) {
                DialogUtils.showNormalDialog(getActivity(), 0,
                        mCallStateManager.isVideo() ? R.string.content_accept_video_check : R.string.content_accept_check,
                        R.string.sdk_ok,
                        R.string.sdk_cancel,
                        new DialogUtils.IDialogCallback() {
                            @Override
                            public void process(DialogInterface dialog, int which) {
                                acceptCallback.accept();
                            }
                        }, new DialogUtils.IDialogCallback() {
                            @Override
                            public void process(DialogInterface dialog, int which) {
                                acceptCallback.reject();
                            }
                        });
            } else {
                acceptCallback.accept();
            }
        }
    }

    protected TextView mBottomLeftTv, mBottomMiddleTv, mBottomRightTv;

    protected ViewGroup mBottomArea;
    boolean mHasShowDialog = false;

    /**
     * Only message types 1 and 2 are shown in the chat list; others are filtered out.
     */
    boolean canShowMsgType(int msgType) {
        return msgType == 1 || msgType == 2;
    }

    /**
     * Loads this conversation's stored messages from the start of the current call, on a
     * background executor. Results are merged into mMsgMap by key, so messages that also arrived
     * through the listener are not doubled. The list is refreshed and scrolled to the end after
     * each one.
     */
    protected void loadMsgFromDb() {
        if (mLoadMsgTask == null) {
            mLoadMsgTask = new AsyncTask<Void, Void, List<ChatMessage>>() {
                @Override
                protected List<ChatMessage> doInBackground(Void... params) {
                    return ChatMessageDao.getInstance().getImgAndTextMsgListByTargetAndTypeAndTime(getTarget(), getBuddyType(),
                           CallStateManager.getsInstance().getCallLog().getStartTime());
                }

                @Override
                protected void onPostExecute(List<ChatMessage> chatMessages) {
                    super.onPostExecute(chatMessages);

                    if (isDestory)
                        return;

                    if (chatMessages != null && chatMessages.size() > 0)
                        for (ChatMessage msg : chatMessages) {
                            mMsgMap.put(msg.getMsgKey(), msg);
                            mTalkChatview.setTalkViewData(mMsgMap.values());
                            mTalkChatview.moveToLastItem();
                        }
                }
            };
            AsyncTaskUtils.exe(mLoadMsgTask, new Void[0]);
        }
    }

    /**
     * Uses style 2 when the text box has content and the default style otherwise.
     */
    protected void setEmojiBtnStyle() {
        if (mTextEt != null && mTextEt.length() != 0) {
            this.setEmojiBtnStyle(2);
        } else {
            this.setEmojiBtnStyle(-1);
        }
    }


    /**
     * Picks the emoji button icon from the style and from whether the picker is open. Style 2 and
     * the default case swap the two icons that styles 0 and 1 show, so their open and closed
     * images are reversed. Nothing happens when the button is null.
     */
    protected void setEmojiBtnStyle(int style) {
        if (mAttEmojiBtn != null)
            switch (style) {
                case 0:
                    if (mSmileyPicker != null && mSmileyPicker.isPickerShowed()) {
                        mAttEmojiBtn.setImageResource(R.drawable.avatar_emoji_gape_1_black);
                    } else {
                        mAttEmojiBtn.setImageResource(R.drawable.avatar_emoji_black);
                    }
                    break;
                case 1:
                    if (mSmileyPicker != null && mSmileyPicker.isPickerShowed()) {
                        mAttEmojiBtn.setImageResource(R.drawable.avatar_emoji_gape_1);
                    } else {
                        mAttEmojiBtn.setImageResource(R.drawable.avatar_emoji_gray);
                    }
                    break;
                case 2:
                    if (mSmileyPicker != null && mSmileyPicker.isPickerShowed()) {
                        mAttEmojiBtn.setImageResource(R.drawable.avatar_emoji_black);
                    } else {
                        mAttEmojiBtn.setImageResource(R.drawable.avatar_emoji_gape_1_black);
                    }
                    break;
                default:
                    if (mSmileyPicker != null && mSmileyPicker.isPickerShowed()) {
                        mAttEmojiBtn.setImageResource(R.drawable.avatar_emoji_gray);
                    } else {
                        mAttEmojiBtn.setImageResource(R.drawable.avatar_emoji_gape_1);
                    }
            }

    }

    /**
     * When the proximity sensor cannot be registered, the proximity lock is released in every
     * state except speaking. This keeps the screen from being blanked during ringing or after the
     * call.
     */
    protected void updateEarMode(CallState state) {
        if (!CallStateManager.getsInstance().canRegisterSensor()) {
            if (state != CallState.SPEAKING && state != CallState.GROUP_SPEAKING) {
                VoipLockUtils.getInstance().releaseProximityLock();
            }
        }
    }

    /**
     * Works out the device orientation from the latest accelerometer and magnetometer readings.
     * Proximity events fall through and recompute from the stored readings; other sensor types are
     * ignored.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        if (values == null)
            return;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                mAccValues = event.values;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                mMagValues = event.values;
                break;
            case Sensor.TYPE_PROXIMITY:
                break;
            default:
                return;
        }

        if (mAccValues == null || mMagValues == null)
            return;

        // getRotationMatrix returns false when the readings cannot be used, for example in free
        // fall, and the orientation is then left unchanged.
        if (SensorManager.getRotationMatrix(mR, mI, mAccValues, mMagValues)) {
            SensorManager.getOrientation(mR, mOrientations);
            int yAngle = (int) Math.toDegrees(mOrientations[1]);
            int zAngle = (int) Math.toDegrees(mOrientations[2]);

            int orientation = ORIENTATION_UP;

            // Pitch beyond ±45° decides up or down first. Otherwise, a roll of 45–135° means left
            // and -135 to -45° means right. Anything else counts as up. For example, pitch -10°
            // with roll 90° gives ORIENTATION_LEFT.
            if (yAngle < -45) {
                orientation = ORIENTATION_UP;
            } else if (yAngle > 45) {
                orientation = ORIENTATION_DOWN;
            } else if (zAngle > 45 && zAngle < 135) {
                orientation = ORIENTATION_LEFT;
            } else if (zAngle < -45 && zAngle > -135) {
                orientation = ORIENTATION_RIGHT;
            }

            // Only a real change is passed on. The previous value is kept in mLastOrientation for
            // updateUiRotation, and the engine is told on every change, but the view is updated
            // only while a call is in the speaking state.
            if (orientation != mCurrentOrientation) {
                mLastOrientation = mCurrentOrientation;
                mCurrentOrientation = orientation;

                mEngineAdapter.setOrientation(mCurrentOrientation);

                if (this.mCallStateManager.isSpeaking() || this.mCallStateManager.isGroupSpeaking()){
                    updateOrientation();
                }
            }
        }
    }

    abstract protected void updateModeByProximityValue(float value);
}
