/*
 * A group call screen that shows one GroupFloatView tile per participant, the local user included,
 * and keeps the tiles in step with the call state, with engine stream callbacks and with member
 * changes that EventBus delivers on the main thread. Three maps share the bookkeeping: mFloatViews
 * maps a voip id to its tile, mLayoutMap maps a tile's render layout to an id for unbinding video,
 * and mCallToUsers holds the User behind each tile. Engine and member events that arrive on the
 * answering side before GROUP_SPEAKING are queued in mRunnableMap and replayed by onSpeaking. The
 * constructor runs onCreate, which builds the views through onViewCreated and then init, which
 * starts the engine and applies the current call state; onDestroy undoes the registrations. A chat
 * panel and a button panel share a pager, and typed text and picked photos are stored as chat
 * messages and sent or uploaded on the thread pool.
 */
package com.mi.suliao.business.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.suliao.business.Receiver.BatteryReceiver;
import com.mi.suliao.business.adapter.MaskAdapter;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.cache.AvatarDataCache;
import com.mi.suliao.business.cache.GroupCache;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.database.ChatMessageDao;
import com.mi.suliao.business.database.GroupMemberDao;
import com.mi.suliao.business.database.pojo.CallLog;
import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.database.pojo.Group;
import com.mi.suliao.business.database.pojo.GroupMember;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.emoji.SmileyParser;
import com.mi.suliao.business.emoji.SmileyPicker;
import com.mi.suliao.business.fragment.ChooseMultiUserFragment;
import com.mi.suliao.business.fragment.FragmentDataListener;
import com.mi.suliao.business.fragment.MessageFeedsFragment;
import com.mi.suliao.business.fragment.PhotoPickerFragment;
import com.mi.suliao.business.manager.ImageCacheManager;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.model.PhotoUploadItem;
import com.mi.suliao.business.utils.AttachmentUtils;
import com.mi.suliao.business.utils.DisplayUtils;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.HttpDownloader;
import com.mi.suliao.business.utils.ImageUtils;
import com.mi.suliao.business.utils.KeyBoardUtil;
import com.mi.suliao.business.utils.NotificationUtils;
import com.mi.suliao.business.utils.StaticticsWorkerHelper;
import com.mi.suliao.business.utils.StatisticWorkerKey;
import com.mi.suliao.business.utils.StatisticsWorker;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.utils.VTPhoneNumUtils;
import com.mi.suliao.business.utils.VoipLockUtils;
import com.mi.suliao.business.utils.VoipMediaUtils;
import com.mi.suliao.chat.ChatManager;
import com.mi.suliao.controller.CallActionController;
import com.mi.suliao.controller.CallState;
import com.mi.suliao.controller.CallStateManager;
import com.mi.suliao.controller.MakeCallController;
import com.mi.suliao.engine.MiEngineAdapter;
import com.mi.suliao.eventbus.VtalkEvent;
import com.mi.suliao.json.JsonObject;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.upload.PhotoUploadTask;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.conferencemanager.ConferenceEngine;

import de.greenrobot.event.EventBus;

import io.agoravoice.voiceengine.IAudioEventHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements OnFloatViewListener so every tile created in addFloatView can call
 * onRenderSizeChanged, which rebinds that tile's video at its new size.
 */
public class GroupCallView extends BaseCallView implements OnFloatViewListener   {
    private static final String TAG = "GroupCallView";

    /**
     * Set in init from the call state manager; it supplies the target id and buddy type for chat
     * messages and the read ack in onDestroy. While it is null, getBuddyType and getTarget return
     * 0 and typed text is not saved.
     */
    private CallLog mCallLog;
    private TextView mCallStatusTv;
    /**
     * Time of the first tap in clickSwitchMode's double-tap check; zero means no first tap is
     * pending.
     */
    private long mClickTime;
    /**
     * Tile per voip id string. switchLocalAndRemoteVideo swaps the users between two tile objects
     * and re-points both keys, so a key always names the user a tile currently shows.
     * ConcurrentHashMap iteration order is unspecified, so the slot a remote tile gets in the
     * layout methods follows the map's order, not the order of joining.
     */
    private Map<String, GroupFloatView> mFloatViews = new ConcurrentHashMap<>();
    /**
     * Render layout of each tile mapped to the id that unbindVideoOfLayout passes to
     * removeViewOfUid; onCallEnd walks its keys to unbind every layout.
     */
    private Map<RelativeLayout, String> mLayoutMap = new ConcurrentHashMap<>();
    /**
     * User shown by each tile, keyed like mFloatViews. It is also handed to the chat list,
     * rebuilds the callee list for a recall, and is compared with the joined list in
     * signalMemberUpdate to find members who left.
     */
    private Map<String, User> mCallToUsers = new ConcurrentHashMap<>();

    /**
     * Actions held back until the call reaches GROUP_SPEAKING. The LinkedHashMap replays them in
     * arrival order, and the per-user key means a later event for the same user replaces the
     * earlier one.
     */
    private Map<String, Runnable> mRunnableMap = new LinkedHashMap<>();
    /**
     * Flipped on a pool thread by the mute button and only while an engine exists; reset restores
     * false when the call ends.
     */
    private boolean mIsMute = false;
    /**
     * Tracks the camera facing; each switch-camera click flips it before asking the engine to
     * switch.
     */
    private boolean mIsForegroundCamera = true;
    private boolean mIsOpenCamera = true;
    /**
     * Set only at the very end of onDestroy.
     */
    private boolean mHasDestory = false;
    private boolean mIsLoadingMsg = false;

    private boolean mIsPendingLoad = false;
    private ConcurrentHashMap<Long, PhotoUploadItem> photoUploadPercent = new ConcurrentHashMap<>();
    /**
     * Replaced in init by the engine's list of remote ids whose video stream is waiting; a remote
     * counts as having video when its id is in this list.
     */
    private List<String> mPendingRemoteId = new ArrayList<>();

    /**
     * True between onResume and onPause.
     */
    private boolean mIsFront = false;
    /**
     * True while the flip animation runs; the click listener drops every click during that time.
     */
    private boolean mIsRotating = false;
    /**
     * Id of the tile shown full screen in large mode. It starts as the local user, moves to the
     * tapped user on a double tap or a swap, and falls back to the local user when that remote
     * leaves.
     */
    private String mVuidOfLargeView;
    /**
     * Member count of the group from GroupCache; 4 blocks further invites, and 0 means unknown, so
     * the invite limit then uses the joined users.
     */
    private int mGroupMemberCount = 0;
    /**
     * Grid layout when true, one full-screen tile over a strip of small tiles when false; it only
     * matters in video mode.
     */
    private boolean mIsSquareMode = true;
    /**
     * Tile count at the last layout; adjustMargin(false) skips the relayout when the count has not
     * changed.
     */
    private int mLastCount = 0;
    private ImageWorker mImageWorker;

    /**
     * Both timer tasks are created lazily in startTimer and dropped by cancelTask, since a
     * cancelled TimerTask cannot be scheduled again.
     */
    private CheckNetworkQualityTask mCheckNetworkQualityTask;
    private CheckVoipCallStatusTimerTask mCheckVoipCallStatusTimerTask;

    /**
     * Upload progress from PhotoUploadTask only triggers a redraw of the chat list through
     * notifyChatView; the progress map itself is not read here.
     */
    private PhotoUploadTask.UpdateChatViewDataChangeListener uploadPhotoDataChangeListener = new PhotoUploadTask.UpdateChatViewDataChangeListener() {

        @Override
        public void chatViewDataChange(ConcurrentHashMap<Long, PhotoUploadItem> mPhotoUploadPercent) {
            notifyChatView(mPhotoUploadPercent);
        }
    };

    /**
     * When the chat list asks for a photo message to be uploaded, the work is handed to the pool
     * through startUploadTask.
     */
    private ChatListView.ChatViewDataChangeListener chatViewDataChangeListener = new ChatListView.ChatViewDataChangeListener() {
        @Override
        public void onStartUploadPhoto(ChatMessage chat, List<Attachment> attachments) {
            startUploadTask(chat, attachments);
        }
    };

    // Dispatches clicks by the action code stored in the view's tag.
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        // Each clickable view carries an integer action tag, and some carry a second tag holding a
        // statistics key that is counted before the action runs. A tag that does not parse as an
        // integer raises NumberFormatException, which is logged, and the click is ignored.
        @Override
        public void onClick(View view) {
            // Clicks during the flip animation are dropped so the mode cannot change while the
            // views are turning.
            if (!mIsRotating && view.getTag() != null) {
                if (view.getTag(2131296257) != null) {
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                            (String) view.getTag(2131296257), 1L);
                }
                try {
                    // Tags are set as Integer objects; String.valueOf followed by parsing turns,
                    // for example, tag 106 into action 106, the hang-up case.
                    int action = Integer.valueOf(String.valueOf(view.getTag()));
                    switch (action) {
                        case 97:
                            CallActionController.onActionCallMinimise();
                            break;
                        // Mute toggle runs on the pool; the flag flips only when an engine exists,
                        // so it stays in step with the calls made on the engine.
                        case 101:
                            ThreadPool.runOnPool(new Runnable() {
                                @Override
                                public void run() {
                                    if (mEngineAdapter != null) {
                                        mIsMute = !mIsMute;
                                        if (mIsMute) {
                                            mEngineAdapter.muteAudio();
                                        } else {
                                            mEngineAdapter.unMuteAudio();
                                        }
                                    }
                                }
                            });
                            break;
                        // Camera switching only applies in video mode.
                        case 102:
                            if (mCallStateManager.isVideo()) {
                                ThreadPool.runOnPool(new Runnable() {
                                    @Override
                                    public void run() {
                                        mIsForegroundCamera = !mIsForegroundCamera;
                                        mEngineAdapter.switchCamera();
                                    }
                                });
                            }
                            break;
                        // Toggles outgoing video only while speaking in video mode: if the engine
                        // reports video muted it unmutes it, otherwise it mutes it.
                        case 103:
                            if (mCallStateManager.isVideo() && mCallStateManager.isGroupSpeaking()) {
                                if (mEngineAdapter.isMuteVideo()) {
                                    if (mCallStateManager.isGroupSpeaking()) {
                                        mEngineAdapter.unMuteVideo();
                                    } else {
                                        ThreadPool.runOnUi(new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        });
                                    }
                                } else if (mCallStateManager.isGroupSpeaking()) {
                                    mEngineAdapter.muteVideo();
                                } else {
                                    ThreadPool.runOnUi(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    });
                                }
                            }
                            break;
                        case 104:
                            CallActionController.onActionAddUser();
                            break;
                        // The new speaker state is the opposite of the actual audio route read
                        // from VoipMediaUtils, not of a stored flag.
                        case 105:
                            ThreadPool.runOnPool(new Runnable() {
                                @Override
                                public void run() {
                                    switchSpeakerForce(!VoipMediaUtils.getInstance().isSpeakerphoneOn());
                                }
                            });
                            break;
                        case 106:
                            // The invite button is made unclickable first so it cannot be used
                            // once hang-up has started; outgoing calls also report the cancel to
                            // the statistics helper.
                            mInviteBtn.setClickable(false);
                            if (CallStateManager.getsInstance().getIsCallOut()) {
                                StaticticsWorkerHelper.detectCallOutWrong();
                            }
                            VoipLog.v("cancel for self");
                            MobclickAgent.onEvent(GlobalData.app(), "call_cancel_for_normal");
                            hangupCall();
                            break;
                        case 108:
                            // Audio-only answer after the network check: it forces the earpiece,
                            // switches the view to audio mode, accepts without video and binds the
                            // local tile; a reject hangs up instead.
                            acceptNetworkCheck(new BaseCallView.AcceptCallback() {
                                @Override
                                public void accept() {
                                    if (mEngineAdapter != null) {
                                        ToastUtils.showToast(getActivity(), 2131428092);
                                        switchSpeakerForce(false);
                                        onModeChanged(false);
                                        MakeCallController.acceptCall(false);
                                        bindFloatView(VTAccountManager.getInstance().getVoipId(),
                                                mEngineAdapter.isLocalCreated());
                                    }
                                }

                                @Override
                                public void reject() {
                                    VoipLog.v("cancel for reject");
                                    hangupCall();
                                    MobclickAgent.onEvent(GlobalData.app(), "call_cancel_for_normal");
                                }
                            });
                            break;
                        case 109:
                            // Video answer: the accept time is recorded before accepting with
                            // video, and then the view is switched to video mode.
                            acceptNetworkCheck(new BaseCallView.AcceptCallback() {
                                @Override
                                public void accept() {
                                    CallStateManager.getsInstance().setAcceptTime(System.currentTimeMillis());
                                    MakeCallController.acceptCall(true);
                                    onModeChanged(true);
                                }

                                @Override
                                public void reject() {
                                    VoipLog.v("cancel for reject");
                                    MobclickAgent.onEvent(GlobalData.app(), "call_cancel_for_normal");
                                    hangupCall();
                                }
                            });
                            break;
                        case 110:
                            // The counted statistic names the target mode: in video mode the
                            // button turns the call to audio, otherwise to video.
                            if (mCallStateManager.isVideo()) {
                                StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                                        StatisticWorkerKey.T1_GROUP_BTN_TURN_AUDIO, 1L);
                            } else {
                                StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                                        StatisticWorkerKey.T1_GROUP_BTN_TURN_VIDEO, 1L);
                            }
                            // The flip runs only after the engine has started: an 800 ms 3D
                            // rotation about the root's centre, with the mode-change message
                            // queued at 700 ms, shortly before the rotation ends.
                            if (mEngineAdapter != null && mEngineAdapter.hasStarted()) {
                                float centerX = mRootView.getWidth() / 2.0f;
                                float centerY = mRootView.getHeight() / 2.0f;
                                Rotate3dAnimation rotation = new Rotate3dAnimation(centerX, centerY, true);
                                rotation.setDuration(800);
                                rotation.setFillAfter(true);
                                rotation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        // At the start of the flip every tile is prepared with the
                                        // mode it is leaving; rotateAnimationChangeMode later
                                        // finishes them with the new mode.
                                        mIsRotating = true;
                                        for (GroupFloatView floatView : mFloatViews.values()) {
                                            floatView.updateViewBeforeAnimation(mCallStateManager.isVideo());
                                        }
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        mIsRotating = false;
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                mRootView.startAnimation(rotation);
                                if (mCallStateManager.isVideo()) {
                                    mHandler.sendEmptyMessageDelayed(ROTATE_ANIMATION_CHANGE_MODE, 700);
                                } else {
                                    mHandler.sendEmptyMessageDelayed(ROTATE_ANIMATION_CHANGE_MODE, 700);
                                }
                            }
                            break;
                        // Taps on the background and on the panels toggle the control overlay, but
                        // only during the speaking state.
                        case 111:
                            if (CallStateManager.getsInstance().isGroupSpeaking()) {
                                actionViewModeChange();
                            }
                            break;
                        case 112: {
                            // Opens the photo picker over the activity content with at most 6
                            // selectable photos; request code 1 routes the result back to
                            // onFragmentResult through the activity acting as
                            // FragmentDataListener.
                            if (mEngineAdapter != null && mEngineAdapter.hasStarted()
                                    && CallStateManager.getsInstance().isGroupSpeaking()) {
                                KeyBoardUtil.hideSoftInput(getActivity());
                                PhotoPickerFragment.isShown = true;
                                Bundle bundle = new Bundle();
                                bundle.putInt("max_selected_count", 6);
                                Fragment fragment = FragmentNaviUtils.addFragment(getActivity(),
                                        android.R.id.content, PhotoPickerFragment.class, bundle, true, true, true);
                                if (fragment instanceof PhotoPickerFragment
                                        && getActivity() instanceof FragmentDataListener) {
                                    ((PhotoPickerFragment) fragment)
                                            .initDataResult(1, (FragmentDataListener) getActivity());
                                }
                                VoipLog.d(TAG, "tuning system_time button= " + System.currentTimeMillis());
                            }
                            break;
                        }
                        case 113:
                            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                                    StatisticWorkerKey.T1_GROUP_BTN_EMOJI, 1L);
                            // The picker is pointed at the text field before toggling, so picked
                            // smileys go into mTextEt.
                            if (mSmileyPicker != null) {
                                mSmileyPicker.setEditText(mTextEt, true);
                            }
                            setEmojiBtnStyle();
                            // When the picker is open it is closed and the keyboard is brought up;
                            // the height of the area above is held and released 500 ms later so
                            // that area keeps its size while the keyboard opens.
                            if (mSmileyPicker != null && mSmileyPicker.isPickerShowed()) {
                                hideSmileyPicker();
                                HttpDownloader.showSoftKeyboard(getActivity(), mTextEt);
                                lockHeightOfAboveView(KeyBoardUtil.getAboveLayoutHeight(getActivity()));
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        unlockHeightOfAboveView();
                                    }
                                }, 500);
                            } else {
                                KeyBoardUtil.hideSoftInput(getActivity());
                                showSmileyPicker(-1);
                            }
                            break;
                        case 114:
                            // Empty text is ignored. Clearing the field fires afterTextChanged,
                            // which turns the right button back into the photo button (tag 112).
                            if (mTextEt != null && !TextUtils.isEmpty(mTextEt.getText())) {
                                savedTalkInfoToDatabase(mTextEt.getText().toString());
                                mTextEt.setText("");
                            }
                            break;
                        case 118: {
                            // A group room (id above 0) is recalled by room; otherwise the callee
                            // list is rebuilt from every user that has a tile, which includes the
                            // local user added in onViewCreated.
                            if (mCallStateManager.getRoomId() > 0) {
                                MakeCallController.reCallToGroup(true, mCallStateManager.getRoomId());
                                break;
                            }
                            List<User> callToUsersList = new ArrayList<>();
                            for (String key : mCallToUsers.keySet()) {
                                callToUsersList.add(mCallToUsers.get(key));
                            }
                            MakeCallController.reCallToUsers(callToUsersList, 1, true);
                            break;
                        }
                        case 121:
                            // Tile taps act only while speaking. In video large mode, tapping a
                            // small tile swaps it into the large slot when the tile reports the
                            // background state; other video taps feed the double-tap check, and in
                            // audio mode a tap toggles the overlay.
                            if (mCallStateManager.isGroupSpeaking() && view instanceof GroupFloatView) {
                                if (mCallStateManager.isVideo()) {
                                    GroupFloatView floatView = (GroupFloatView) view;
                                    if (!mIsSquareMode && !mVuidOfLargeView.equals(floatView.getUserId())) {
                                        if (floatView.isBackgroundState()) {
                                            switchLocalAndRemoteVideo(floatView.getUserId());
                                        }
                                    } else {
                                        clickSwitchMode(floatView.getUserId());
                                    }
                                } else {
                                    actionViewModeChange();
                                }
                            }
                            break;
                        case 122: {
                            // The call is capped at 4 participants. For example, with a group of 3
                            // members the chooser allows 4 - 3 = 1 more user; with the member
                            // count unknown (0) and 2 joined users it allows 2.
                            if (mGroupMemberCount == 4) {
                                ToastUtils.showToast(getActivity(), 2131427620);
                                break;
                            }
                            if (mEngineAdapter.hasStarted() && getActivity() != null) {
                                KeyBoardUtil.hideSoftInput(getActivity());
                                Bundle bundle = new Bundle();
                                ArrayList<String> joinedUsers = new ArrayList<>();
                                // Already-joined users are passed as a filter so the chooser does
                                // not offer them again; request code 100 returns the pick to
                                // onFragmentResult.
                                for (User user : CallStateManager.getsInstance().getJoinedUsers()) {
                                    joinedUsers.add(user.getVoipIDAsString());
                                }
                                if (mGroupMemberCount > 0) {
                                    bundle.putInt("maxChoosedUsers", 4 - mGroupMemberCount);
                                } else {
                                    bundle.putInt("maxChoosedUsers", 4 - joinedUsers.size());
                                }
                                bundle.putStringArrayList("filterUsers", joinedUsers);
                                Fragment fragment = FragmentNaviUtils.addFragment(getActivity(),
                                        android.R.id.content, ChooseMultiUserFragment.class, bundle, true, true, true);
                                if (fragment instanceof ChooseMultiUserFragment
                                        && getActivity() instanceof FragmentDataListener) {
                                    ((ChooseMultiUserFragment) fragment)
                                            .initDataResult(100, (FragmentDataListener) getActivity());
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } catch (NumberFormatException e) {
                    VoipLog.e(e);
                }
            }
        }
    };


    public GroupCallView(Context context, AttributeSet attrs) {
        // The layout is inflated into this view and onCreate runs at once, so the whole screen is
        // built during construction; the database listener is removed again in onDestroy.
        super(context, attrs);
        mRootView = LayoutInflater.from(context).inflate(2130903104, this, true);
        onCreate();
        ChatMessageDao.getInstance().addDatabaseDataChangeListener(mMsgChangeListener);
    }

    @Override
    protected void rotateAnimationChangeMode() {
        // Switches between video and audio once the engine has started. The mode flag is set
        // first, so the worker task and the UI updates below all read the new mode. Engine and
        // audio-route work runs on the worker thread; the buttons, status text, tiles and layout
        // change on the calling thread, and groupPassInfo tells the peers the new mode.
        if (mEngineAdapter.hasStarted()) {
            boolean isCameraVideo;
            // The new mode is the opposite of the current one: video becomes audio and audio
            // becomes video.
            if (!mCallStateManager.isVideo()) {
                isCameraVideo = true;
            } else {
                isCameraVideo = false;
            }

            mCallStateManager.setIsVideoMode(isCameraVideo);
            ThreadPool.runOnWorker(new Runnable() {
                @Override
                public void run() {
                    // Video mode prefers the loudspeaker and starts the camera and video; audio
                    // mode forces the earpiece and stops video.
                    if (mCallStateManager.isVideo()) {
                        switchSpeaker(true);
                    } else {
                        switchSpeakerForce(false);
                    }

                    if (mCallStateManager.isVideo()) {
                        mEngineAdapter.startCamera();
                        mEngineAdapter.startVideo();
                    } else {
                        mEngineAdapter.stopVideo();
                    }
                }
            });
            updateBottomBarBtns(mCallStateManager.getCallState());
            // Going to audio shows an audio status text and a toast; going to video clears the
            // status text.
            if (!isCameraVideo) {
                mCallStatusTv.setText(2131428176);
                ToastUtils.showToast(getActivity(), 2131428092);
            } else {
                mCallStatusTv.setText("");
            }
            showTopBtns(isCameraVideo);
            mChangeModeBtn.setCompoundDrawablesWithIntrinsicBounds(0,
                    isCameraVideo ? 2130837670 : 2130837669, 0, 0);
            mChangeModeBtn.setText(isCameraVideo ? 2131427424 : 2131427425);
            MakeCallController.groupPassInfo(isCameraVideo, null);
            setBackgroundBlur();
            for (GroupFloatView floatView : mFloatViews.values()) {
                floatView.updateViewAfterAnimation(mCallStateManager.isVideo());
            }
            // A forced relayout is needed because the layout rules differ between audio and video
            // even though the tile count has not changed.
            adjustMargin(true);
        }
    }

    private void setBackgroundBlur() {
        // The local tile is blurred in audio mode; this expects the local tile to exist, which
        // onViewCreated ensures.
        mFloatViews.get(VTAccountManager.getInstance().getVoipId()).setBackgroundBlur(!mCallStateManager.isVideo());
    }

    private void setFloatViewsVisibility(int visibility) {
        for (GroupFloatView floatView : mFloatViews.values()) {
            floatView.setVisibility(visibility);
        }
    }

    /**
     * Type 2 is a member leaving and type 3 a member-list update. On the answering side before
     * speaking starts, both are deferred into mRunnableMap; the calling side and an active call
     * apply them at once.
     */
    public void onEventMainThread(CallStateManager.MemberChangeEvent event) {
        if (event != null) {
            switch (event.type) {
                case 2:
                    final User user = event.userInfo;
                    if (mCallStateManager.getCallState() != CallState.GROUP_SPEAKING && !mCallStateManager.getIsCallOut()) {
                        mRunnableMap.put(user.getVoipIDAsString(), new Runnable() {
                            @Override
                            public void run() {
                                signalLeave(user);
                            }
                        });
                    } else {
                        signalLeave(user);
                    }
                    break;
                case 3:
                    if (mCallStateManager.getCallState() != CallState.GROUP_SPEAKING && !mCallStateManager.getIsCallOut()) {
                        // The map is cleared because signalMemberUpdate re-reads the whole joined
                        // list; this also drops queued per-user entries, and a single fixed key
                        // holds the one pending update.
                        mRunnableMap.clear();
                        mRunnableMap.put("", new Runnable() {
                            @Override
                            public void run() {
                                signalMemberUpdate(event.fromVuid);
                            }
                        });
                    } else {
                        signalMemberUpdate(event.fromVuid);
                    }
                    break;
            }
        }
    }

    private void removeUserByVuid(String vuid) {
        // An empty id is ignored.
        if (!TextUtils.isEmpty(vuid)) {
            if (vuid.equals(VTAccountManager.getInstance().getVoipId())) {
                // remove self
                GroupFloatView floatView = mFloatViews.get(vuid);
                mEngineAdapter.removeViewOfUid(floatView.getRenderView(), floatView.getLayoutId());
                mLayoutMap.remove(floatView.getRenderView());
            } else {
                User user = mCallToUsers.get(vuid);
                // The leave toast appears only during the speaking state, naming the user by
                // formatted display name.
                if (user != null && mCallStateManager.isGroupSpeaking()) {
                    ToastUtils.showToast(getActivity(), getResources().getString(2131427843,
                            VTPhoneNumUtils.formatPhoneNum(user.getDisplayName())));
                }
                // If the leaving user filled the large slot, the local user takes it over so the
                // large layout still has a tile.
                if (vuid.equals(mVuidOfLargeView)) {
                    mVuidOfLargeView = VTAccountManager.getInstance().getVoipId();
                }
                mCallToUsers.remove(vuid);
                GroupFloatView floatView = mFloatViews.get(vuid);
                if (floatView != null) {
                    mEngineAdapter.removeViewOfUid(floatView.getRenderView(), floatView.getLayoutId());
                    mLayoutMap.remove(floatView.getRenderView());
                    mFloatContainer.removeView(mFloatViews.remove(vuid));
                }
                // Passing false lets adjustMargin notice the smaller tile count and lay the
                // remaining tiles out again.
                adjustMargin(false);
            }
        }
    }

    public void onEventMainThread(VtalkEvent.GroupCacheChangeEvent event) {
        // Only event type 5 is handled: the member count is refreshed, and for every joined user
        // without a phone number the group member row is read on the pool.
        if (event.getEventType() == 5) {
            VoipLog.v(TAG, "group cache changed");
            Group group = GroupCache.getInstance().getGroupByVoipId(CallStateManager.getsInstance().getRoomId());
            if (group != null) {
                mGroupMemberCount = group.getGroupMemberCount();
                VoipLog.v(TAG, "group size is " + mGroupMemberCount);
                for (final User user : mCallStateManager.getJoinedUsers()) {
                    if (TextUtils.isEmpty(user.getPhoneNumber())) {
                        ThreadPool.runOnPool(new Runnable() {
                            @Override
                            public void run() {
                                GroupMember groupMember = GroupMemberDao.getInstance().getGroupMember(CallStateManager.getsInstance().getRoomId(), user.getVoipID());
                                if (groupMember != null) {
                                    final String phoneNumber = groupMember.getPhoneNumber();
                                    VoipLog.v(TAG, "update phoneNumber");
                                    // The tile is looked up again on the UI thread because the
                                    // user may have left while the database read was running.
                                    ThreadPool.runOnUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            GroupFloatView view = mFloatViews.get(user.getVoipIDAsString());
                                            if (view != null) {
                                                view.updateUserPhoneNumber(phoneNumber);
                                            }
                                        }
                                    });
                                } else {
                                    VoipLog.w(TAG, "group member is null");
                                }
                            }
                        });

                    }
                }
            }
        }
    }

    public void onEventMainThread(VtalkEvent.AvatarDataCacheChangeEvent event) {
        VoipLog.v(TAG, "avatar cache changed");
        // Only users whose own avatar URL is empty get the cached avatar URL for their voip id.
        for (User user : mCallStateManager.getJoinedUsers()) {
            if (TextUtils.isEmpty(user.getAvatarUrl())) {
                VoipLog.v(TAG, "update avatar");
                GroupFloatView floatView = mFloatViews.get(user.getVoipIDAsString());
                if (floatView != null) {
                    floatView.updateUserAvatar(
                            AvatarDataCache.getInstance().getAvatarUrlByVoipId(user.getVoipID()));
                }
            }
        }
    }

    public void onEventMainThread(CallActionController.CallActionEvent event) {
        if (event != null) {
            VoipLog.d(TAG, " onEventMainThread action= " + event.action);
            switch (event.action) {
                // Action 126 carries a peer's state. With pass info, a "bad_network" flag in the
                // JSON marks the sender's tile; without it, a toast reports that the sender
                // switched mode.
                case 126:
                    if (!TextUtils.isEmpty(event.passInfo)) {
                        JsonObject jsonObject = JsonObject.parseObject(event.passInfo);
                        GroupFloatView senderView = mFloatViews.get(String.valueOf(event.uuid));
                        if (jsonObject.containsKey("bad_network") && senderView != null) {
                            senderView.setShowNetwork(jsonObject.getBool("bad_network"));
                        }
                    } else {
                        // XOR is true only when the sender's mode differs from ours; for example
                        // local video and a remote now in audio gives true ^ false flip, so the
                        // audio toast names that sender.
                        boolean videoStrategyChange = event.isVideo ^ mCallStateManager.isVideo();
                        if (videoStrategyChange && mFloatViews.get(String.valueOf(event.uuid)) != null) {
                            String name = mFloatViews.get(String.valueOf(event.uuid)).
                                    getUser().getDisplayName();
                            if (event.isVideo) {
                                ToastUtils.showToast(GlobalData.app(), String.format(GlobalData.app().
                                        getString(2131428131), name));
                            } else {
                                ToastUtils.showToast(GlobalData.app(), String.format(GlobalData.app().
                                        getString(2131428130), name));
                            }
                        }
                    }
                    break;
            }
        }
    }

    public void onEventMainThread(MiEngineAdapter.ConferenceCallBackEvent event) {
        if (event != null) {
            String id;
            switch (event.type) {
                // Type 0: on devices whose product string contains that name the engine audio mode
                // is set, and the waiting tone plays when both flags allow it.
                case 0:

                    if (Build.PRODUCT.contains("pisces")) {
                        CallStateManager.getsInstance().setEngineAudioMode();
                    }
                    if (CallStateManager.getsInstance().needPlayWaitingTone()) {
                        if (mEngineAdapter != null && mCallStateManager.canPlayWaitingTone()) {
                            mEngineAdapter.playWaitingTone();
                        }
                    } else {
                        CallStateManager.getsInstance().setNeedPlayWaitingTone(false);
                    }
                    if (event.retObj != null) {
                        try {
                            Boolean.valueOf(String.valueOf(event.retObj));
                        } catch (NumberFormatException e) {
                            VoipLog.e(e);
                        }
                    }
                    break;
                // A remote joined the engine room: applied at once while speaking, otherwise
                // deferred under that user's id until onSpeaking.
                case 1:
                    if (mCallStateManager.getCallState() == CallState.GROUP_SPEAKING) {
                        engineJoin((String) event.retObj);
                    } else {
                        mRunnableMap.put((String) event.retObj, new Runnable() {
                            @Override
                            public void run() {
                                engineJoin((String) event.retObj);
                            }
                        });
                    }
                    break;
                // A remote left the engine room: deferred like a member leave on the answering
                // side before speaking, applied at once otherwise.
                case 2:
                    if (mCallStateManager.getCallState() != CallState.GROUP_SPEAKING && !mCallStateManager.getIsCallOut()) {
                        mRunnableMap.put((String) event.retObj, new Runnable() {
                            @Override
                            public void run() {
                                engineLeave((String) event.retObj);
                            }
                        });
                    } else {
                        engineLeave((String) event.retObj);
                    }
                    break;
                // Remote stream created (5) or removed (6): the tile is rebound with or without
                // video, except after this side has left the group.
                case 5:
                    if (mEngineAdapter != null) {
                        if (mCallStateManager.getCallState() != CallState.GROUP_LEAVE_ACTIVE) {
                            id = String.valueOf(event.retObj);
                            VoipLog.d(TAG, "TYPE_ONREMOTE_STREAM_CREATED : " + id);
                            bindFloatView(id, true);
                        }
                    }
                    break;
                case 6:
                    if (mEngineAdapter != null) {
                        if (mCallStateManager.getCallState() != CallState.GROUP_LEAVE_ACTIVE) {
                            id = String.valueOf(event.retObj);
                            VoipLog.d(TAG, "TYPE_ONREMOTE_STREAM_REMOVED : " + id);
                            bindFloatView(id, false);
                        }
                    }
                    break;
                // Local stream events (7, 9 and 10) rebind the local tile using whether the engine
                // has created the local stream.
                case 7:
                case 9:
                    if (mEngineAdapter != null) {
                        VoipLog.d(TAG, "TYPE_ONLOCALSTREAM_ACTIVE");
                        bindFloatView(VTAccountManager.getInstance().getVoipId(), mEngineAdapter.isLocalCreated());

                    }
                    break;
                case 10:
                    if (mEngineAdapter != null) {
                        VoipLog.d(TAG, "TYPE_ONLOCALSTREAM_DEACTIVE");
                        bindFloatView(VTAccountManager.getInstance().getVoipId(), mEngineAdapter.isLocalCreated());
                    }
                    break;
                case 11:
                    IAudioEventHandler.SpeakerInfo[] infos = (IAudioEventHandler.SpeakerInfo[]) event.retObj;
                    if (infos != null) {
                        Set<String> uidSet = new HashSet<>();
                        for (IAudioEventHandler.SpeakerInfo speaker : infos) {
                            if (speaker.volume > 50) {
                                uidSet.add(String.valueOf(speaker.uid));
                            }
                        }
                        for (GroupFloatView floatView : mFloatViews.values()) {
                        }
                    }
                    break;
                // All streams removed: every tile that is not still ringing falls back to its
                // non-video state.
                case 12:
                    VoipLog.d(TAG, "TYPE_ON_STREAM_REMOVED_ALL");
                    if (mEngineAdapter != null) {
                        for (GroupFloatView floatView : mFloatViews.values()) {
                            if (floatView.getState() != GroupFloatView.STATE_RING) {
                                bindFloatView(floatView.getUserId(), false);
                            }
                        }
                    }
                    break;

            }
        }
    }

    private void unbindVideoOfLayout(RelativeLayout layout) {
        // Unbinding needs the engine, an attached activity and a layout; otherwise it does
        // nothing. The id passed is whatever mLayoutMap holds for that layout.
        if (mEngineAdapter != null && getActivity() != null && layout != null) {

            String value = mLayoutMap.get(layout);
            mEngineAdapter.removeViewOfUid(layout, value);
        }
    }

    private void bindFloatView(String vuid, boolean isVideoStream) {
        // Chooses a tile's state and its video binding; an unknown id or a missing engine or state
        // manager is ignored. Video mode with a stream shows video (STATE_VIDEO), video mode
        // without a stream shows STATE_WAVE, and audio mode always unbinds and shows STATE_AUDIO.
        if (mEngineAdapter != null && mCallStateManager != null && mFloatViews.containsKey(vuid)) {
            GroupFloatView floatView = mFloatViews.get(vuid);
            if (mCallStateManager.isVideo()) {
                if (isVideoStream) {
                    int[] size = floatView.getCurrentSize();

                    // Video is shown at the tile's current size; the fifth argument is true for
                    // every tile except the one in mVuidOfLargeView. A tile without a size yet is
                    // unbound instead.
                    if (size != null) {
                        mEngineAdapter.showVideoOfUid(floatView.getRenderView(), floatView.getLayoutId(), size[0], size[1],
                                !mVuidOfLargeView.equals(vuid), false);
                        mFloatViews.get(vuid).setState(GroupFloatView.STATE_VIDEO);
                    } else {
                        unbindVideoOfLayout(floatView.getRenderView());
                    }
                } else {
                    unbindVideoOfLayout(floatView.getRenderView());
                    mFloatViews.get(vuid).setState(GroupFloatView.STATE_WAVE);
                }
            } else {
                unbindVideoOfLayout(floatView.getRenderView());
                mFloatViews.get(vuid).setState(GroupFloatView.STATE_AUDIO);
            }
        }
    }


    private void switchLocalAndRemoteVideo(String uid) {
        // Swaps the tapped small tile with the large one by swapping their users and states, not
        // by moving views: the small tile object takes the large user and the large object takes
        // the tapped user, and both maps are re-pointed.
        if (mCallStateManager.isVideo()) {
            GroupFloatView smallView = mFloatViews.get(uid);
            if (smallView != null) {
                GroupFloatView largeView = mFloatViews.get(mVuidOfLargeView);
                if (largeView == null) {
                    VoipLog.e(TAG, "view of mVuidOfLargeView is null "+mVuidOfLargeView );
                } else {
                    User user = smallView.getUser();
                    int state = smallView.getState();

                    boolean isVideoStream;
                    // Whether the outgoing large user has video: for the local user, whether the
                    // engine created the local stream; for a remote, whether its id is in the
                    // pending list.
                    if (largeView.isMyself()) {
                        isVideoStream = mEngineAdapter.isLocalCreated();
                    } else {
                        isVideoStream = mPendingRemoteId.contains(mVuidOfLargeView);
                    }

                    smallView.setUser(largeView.getUser());
                    smallView.setState(largeView.getState());
                    mFloatViews.put(mVuidOfLargeView, smallView);
                    mLayoutMap.put(smallView.getRenderView(), mVuidOfLargeView);
                    largeView.setUser(user);
                    largeView.setState(state);
                    mFloatViews.put(uid, largeView);
                    mLayoutMap.put(largeView.getRenderView(), uid);
                    mVuidOfLargeView = uid;
                    smallView.setLarge(false);
                    largeView.setLarge(true);

                    // Both have video: the engine swaps the two renders. Only the old large user
                    // had video: the large layout is unbound and the old user is rebound in the
                    // small tile. Only the tapped user had video: the small layout is unbound and
                    // that user is rebound in the large tile. Neither: nothing to rebind.
                    if (isVideoStream && state == GroupFloatView.STATE_VIDEO) {
                        mEngineAdapter.switchRenderWithUid(largeView.getLayoutId(), smallView.getLayoutId());
                    } else if (isVideoStream){
                        unbindVideoOfLayout(largeView.getRenderView());
                        bindFloatView(smallView.getUserId(), true);
                    } else if (state == GroupFloatView.STATE_VIDEO){
                        unbindVideoOfLayout(smallView.getRenderView());
                        bindFloatView(largeView.getUserId(), true);
                    }

                }
            }
        }
    }

    @Override
    public void onViewCreated() {
        VoipLog.v("GroupCallView onViewCreated");
        mAboveLayout = mRootView.findViewById(2131296527);
        mFloatContainer = (RelativeLayout) mRootView.findViewById(2131296528);
        initCallTopContainer();
        initCallControlContainer();
        initSmileyContainer();
        hideAllBtns();

        mAvatarBlurIv = (ImageView) findViewById(2131296371);
        mFixedTv = (TextView) mRootView.findViewById(2131296533);

        mBottomLeftTv = (TextView) mRootView.findViewById(2131296535);
        mBottomMiddleTv = (TextView) mRootView.findViewById(2131296536);
        mBottomRightTv = (TextView) mRootView.findViewById(2131296537);
        mBottomLeftTv.setOnClickListener(mClickListener);
        mBottomMiddleTv.setOnClickListener(mClickListener);
        mBottomRightTv.setOnClickListener(mClickListener);
        mBottomArea = (ViewGroup) mRootView.findViewById(2131296534);

        // On the lock screen the bottom bar is hidden and the lock container's answer and refuse
        // buttons take the clicks instead.
        if (mIsLockScreen) {
            mBottomArea.setVisibility(GONE);
            initLockContainer();
            mRefuseIv.setOnClickListener(mClickListener);
            mVideoIv.setOnClickListener(mClickListener);
            mAudioIv.setOnClickListener(mClickListener);
            initViewAnimator();
            initBounceAnimator();
        }

        mCallStatusTv = (TextView) mRootView.findViewById(2131296531);
        // The root gets action 111 so taps on empty space toggle the control overlay.
        mRootView.setTag(111);
        mRootView.setOnClickListener(mClickListener);

        // Load remote and self.
        mVuidOfLargeView = VTAccountManager.getInstance().getVoipId();
        Vector<User> users = mCallStateManager.getJoinedUsers();
        if (users != null) {
            for (int i = 0; i < users.size(); i++) {
                final User user = users.get(i);
                // Tiles are created for joined users not yet known; the local user gets a tile
                // built from account data only if the joined list did not already produce one.
                if (!mCallToUsers.containsKey(user.getVoipIDAsString())) {
                    addFloatView(user);
                }
            }
            if (!mFloatViews.containsKey(VTAccountManager.getInstance().getVoipId())) {
                User myself = new User();
                myself.setVoipID(VTAccountManager.getInstance().getVoipIdAsLong());
                myself.setPhoneNumber(VTAccountManager.getInstance().getPhoneNumber());
                myself.setAvatarUrl(VTAccountManager.getInstance().getAvatarUrl());
                addFloatView(myself);
            }

            // An incoming video call starts in large mode with the local user full screen, since
            // mVuidOfLargeView was just set to the local id.
            if (!mCallStateManager.getIsCallOut() && mCallStateManager.isVideo()) {
                mIsSquareMode = false;
            }
            adjustMargin(false);
            setBackgroundBlur();
            initLockAndResource();
        }

        Group group = GroupCache.getInstance().getGroupByVoipId(CallStateManager.getsInstance().getRoomId());
        if (group != null) {
            mGroupMemberCount = group.getGroupMemberCount();
        }
        init();
    }

    private void initCallTopContainer() {
        // Wires the top bar: minimise (action 97) and invite (action 122).
        mCallTopContainer = mRootView.findViewById(2131296530);

        mMinimizeBtn = (TextView) mCallTopContainer.findViewById(2131296396);
        mMinimizeBtn.setTag(97);
        mMinimizeBtn.setOnClickListener(mClickListener);

        mInviteBtn = (ImageView) mCallTopContainer.findViewById(2131296393);
        mInviteBtn.setTag(122);
        mInviteBtn.setOnClickListener(mClickListener);

        mCallNameTv = (TextView) mCallTopContainer.findViewById(2131296394);
    }

    private void initCallControlContainer() {
        //  call-control-container
        maskViewPager = (MaskViewPager) mRootView.findViewById(2131296529);
        maskAdapter = new MaskAdapter(getActivity());

        //bottom_containers
        mAttPanel = inflate(getActivity(), 2130903055, null);
        mAttPanel.setTag(111);
        mAttPanel.setOnClickListener(mClickListener);
        mTextEt = (EditText) mAttPanel.findViewById(2131296364);
        mTextEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The right button switches between photo (tag 112) and send (tag 114) as the text
                // empties or fills; because the click listener dispatches on the tag, the same
                // button changes behaviour.
                String s = editable.toString();
                if (s == null || s.length() == 0) {
                    mAttRightBtn.setBackgroundResource(2130837664);
                    mAttRightBtn.setTag(112);
                    mAttRightBtn.setImageResource(2130837651);
                    mTextEt.setSelected(false);
                    setEmojiBtnStyle(1);
                } else {
                    mAttRightBtn.setBackgroundResource(2130837666);
                    mAttRightBtn.setTag(114);
                    mAttRightBtn.setImageResource(2130837655);
                    mTextEt.setSelected(true);
                    setEmojiBtnStyle(0);
                }
            }
        });
        // Tapping the field hides the smiley picker; while the photo picker is marked shown, the
        // keyboard is hidden as well.
        mTextEt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                        "ac_button_times",
                        StatisticWorkerKey.T1_GROUP_BTN_TEXT_INPUT, 1L);
                if (mSmileyPicker != null && mSmileyPicker.isShown()) {
                    setEmojiBtnStyle();
                }
                hideSmileyPicker();
                if (PhotoPickerFragment.isShown) {
                    KeyBoardUtil.hideSoftInput(getActivity());
                }
            }
        });
        mAttEmojiBtn = (ImageView) mAttPanel.findViewById(2131296366);
        mAttEmojiBtn.setTag(113);
        mAttEmojiBtn.setOnClickListener(mClickListener);
        mAttRightBtn = (ImageView) mAttPanel.findViewById(2131296365);
        mAttRightBtn.setTag(112);
        mAttRightBtn.setOnClickListener(mClickListener);

        ListView chatListView = (ListView) mAttPanel.findViewById(2131296362);
        chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a chat message toggles the overlay, but only while speaking.
                if (mCallStateManager != null && mCallStateManager.isGroupSpeaking()) {
                    actionViewModeChange();
                }
            }
        });
        mTalkChatview = new ChatListView(chatListView, getActivity(), false);

        //op_containers
        mOpPanel = inflate(getActivity(), 2130903059, null);
        mOpPanel.setTag(111);
        mOpPanel.setOnClickListener(mClickListener);

        // Switch camera.
        mSwitchBtn = (TextView) mOpPanel.findViewById(2131296382);
        mSwitchBtn.setTag(102);
        mSwitchBtn.setOnClickListener(mClickListener);

        // Loudspeaker.
        mFreeBtn = (TextView) mOpPanel.findViewById(2131296383);
        mFreeBtn.setTag(105);
        mFreeBtn.setOnClickListener(mClickListener);
        // The speaker icon starts from the status the call state manager holds.
        mFreeBtn.setCompoundDrawablesWithIntrinsicBounds(0,
                mCallStateManager.getFreeBtnStatus() ? 2130837586 : 2130837585, 0, 0);

        // Hang-up.
        mHangUpBtn = (TextView) mOpPanel.findViewById(2131296384);
        mHangUpBtn.setTag(106);
        mHangUpBtn.setOnClickListener(mClickListener);

        // Change-mode.
        mChangeModeBtn = (TextView) mOpPanel.findViewById(2131296385);
        mChangeModeBtn.setCompoundDrawablesWithIntrinsicBounds(0,
                mCallStateManager.isVideo() ? 2130837670 : 2130837669, 0, 0);
        mChangeModeBtn.setText(mCallStateManager.isVideo() ? 2131427424 : 2131427425);
        mChangeModeBtn.setTag(110);
        mChangeModeBtn.setOnClickListener(mClickListener);

        maskViewPager.setAdapter(newControlPanelAdapter());
        maskViewPager.setOnPageChangeListener(new NoEdgeEffectViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The dot matching the new page is selected, and changing page also toggles the
                // overlay.
                for (int i = 0; i < mDotIvArray.length; i++) {
                    mDotIvArray[i].setSelected(i == position);
                }
                actionViewModeChange();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mDotIvArray[0] = (ImageView) mRootView.findViewById(2131296539);
        mDotIvArray[1] = (ImageView) mRootView.findViewById(2131296540);
        // The control pager starts on page 1, the buttons.
        maskViewPager.setCurrentItem(1);
    }

    private void initSmileyContainer() {
        // The smiley picker is inflated eagerly from its stub, so mSmileyPicker is set once
        // onViewCreated has run.
        ViewStub smileyVs = (ViewStub) mRootView.findViewById(2131296541);
        mSmileyPicker = (SmileyPicker) smileyVs.inflate();
    }

    private void destroyMiEngine() {
    }

    @Override
    public void onCreate() {
        // Registers with EventBus at priority 2 and gets the sensor service. The image worker must
        // exist before onViewCreated, because addFloatView hands it to every tile. The chat
        // listeners are attached afterwards, because onViewCreated creates mTalkChatview.
        super.onCreate();
        VoipLog.v("GroupCallView onCreate");
        EventBus.getDefault().register(this, 2);
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        mImageWorker = new ImageWorker(getActivity());
        mImageWorker.setImageCache(ImageCacheManager.get(getActivity(), "common_image_cache_2"));

        onViewCreated();

        if (mTalkChatview != null) {
            mTalkChatview.setDataChangeListener(chatViewDataChangeListener);
            mTalkChatview.setCallToUsers(mCallToUsers);
        }
        loadMsgFromDb();
        SmileyParser.getInstance().init(GlobalData.app());
        PhotoUploadTask.getInstance().addUploadPhotoDataListener(uploadPhotoDataChangeListener);
    }

    private void reset() {
        // Restores the per-call toggles to their defaults; onCallEnd calls it.
        mIsForegroundCamera = true;
        mIsMute = false;
        mIsOpenCamera = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsFront = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsFront = true;

        updateEarMode(mCallStateManager.getCallState());

        if (isShowRecallPanel(mCallStateManager.getCallState())) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                    StatisticWorkerKey.CF_GROUP_VIEW, 1L);
        } else if (isInvitePeriod(mCallStateManager.getCallState())) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                    StatisticWorkerKey.MC_GROUP_VIEW, 1L);
        } else if (mCallStateManager.getCallState() == CallState.GROUP_RING) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                    StatisticWorkerKey.RC_GROUP_VIEW, 1L);
        } else if (mCallStateManager.getCallState() == CallState.GROUP_SPEAKING) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                    StatisticWorkerKey.T1_GROUP_VIEW, 1L);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled only while speaking: an open smiley picker is closed first, otherwise
        // the overlay is toggled.
        if (mCallStateManager != null && mCallStateManager.isGroupSpeaking()) {
            if (mSmileyPicker != null && mSmileyPicker.isShown()) {
                setEmojiBtnStyle();
                hideSmileyPicker();
            } else {
                hideAllBtns(!mIsHideAllBtns);
            }
        }
    }

    private void clickSwitchMode(String vuid) {

        if (mClickTime == 0) {
            mClickTime = System.currentTimeMillis();
            mHandler.sendEmptyMessageDelayed(MSG_VIEW_MODE_CHANGE, 600);
        } else {
            if (Math.abs(System.currentTimeMillis() - mClickTime) < 500) {
                mHandler.removeMessages(MSG_VIEW_MODE_CHANGE);
                mClickTime = 0;
                mIsSquareMode = !mIsSquareMode;
                mVuidOfLargeView = vuid;
                adjustMargin(true);
            } else {
                mClickTime = System.currentTimeMillis();
                mHandler.sendEmptyMessageDelayed(MSG_VIEW_MODE_CHANGE, 600);
            }
        }
    }

    @Override
    protected void actionViewModeChange() {
        // Only while speaking, and in order: an open keyboard is hidden, else an open smiley
        // picker is closed, else the overlay is toggled.
        if (mCallStateManager.isGroupSpeaking()) {
            KeyBoardUtil.isSoftInputOpen(getActivity(), mTextEt);
            if (mIsKeyboradShown) {
                KeyBoardUtil.hideSoftInput(getActivity());
            } else if (mSmileyPicker != null && mSmileyPicker.isPickerShowed()) {
                hideSmileyPicker();
                setEmojiBtnStyle(1);
            } else {
                hideAllBtns(!mIsHideAllBtns);
            }
        }
    }

    @Override
    public void hangupCall() {
        // After this side has already left the group, ending is delayed by 2 seconds; in every
        // other state the group call is cancelled at once.
        if (mCallStateManager.getCallState() == CallState.GROUP_LEAVE_ACTIVE || mCallStateManager.getCallState() == CallState.GROUP_LEAVE_POSITIVE) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CallActionController.onActionCallEnded();

                }
            }, 2000);
        } else {
            MakeCallController.cancelGroupCall(true);
        }
    }

    @Override
    protected void updateOrientation() {
        // Every tile gets the current orientation.
        for (GroupFloatView floatView : mFloatViews.values()) {
            floatView.updateOrientation(mCurrentOrientation);
        }
    }

    @Override
    public int getBuddyType() {
        return mCallLog != null ? mCallLog.getBuddyType() : 0;
    }

    @Override
    public long getTarget() {
        return mCallLog != null ? mCallLog.getVoipId() : 0;
    }

    private void onSendInvite(CallState callState) {
        // The timer starts only in GROUP_INVITING, not during the other invite states.
        if (callState == CallState.GROUP_INVITING) {
            startTimer();
        }
        if (mCallStateManager.isVideo()) {
        }
    }

    private void onRing() {
        startTimer();
    }

    private void onSpeaking() {
        // Replays every deferred join, leave and member update on the UI thread, then clears the
        // map so none runs twice.
        for (Runnable runnable : mRunnableMap.values()) {
            ThreadPool.runOnUi(runnable);
        }
        mRunnableMap.clear();

        StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                StatisticWorkerKey.T1_GROUP_VIEW, 1L);
        VoipLog.v("GroupCallView onSpeaking");
        // Speaking always starts in grid mode with a forced relayout, breathing tiles, the timers,
        // and the engine told the network name and battery state.
        mIsSquareMode = true;
        adjustMargin(true);
        adjustOnBreath();
        setBackgroundBlur();
        updateFixedTv(-3);
        startTimer();
        notifyRemoteNetwork();
        if (mEngineAdapter != null) {
            String network = getNetworkName(mCurrentNetworkType);
            if (!TextUtils.isEmpty(network)) {
                mEngineAdapter.setLocalNetWork(network);
            }
            mEngineAdapter.setPowerStatus(BatteryReceiver.sPower, BatteryReceiver.sIsCharge);
        }
        // The hardware volume keys now control the voice-call stream.
        getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        if (mCallStateManager.isVideo()) {
            showTopBtns(true);
        } else {
            showTopBtns(false);
        }
    }

    private void initLockAndResource() {
        // The Wi-Fi lock is held for every call, the wake lock only for calls answered on this
        // side.
        VoipLockUtils.getInstance().holdWifiLock();
        if (!mCallStateManager.getIsCallOut()) {
            VoipLockUtils.getInstance().holdWakeLock();
        }
    }

    @Override
    public void onDestroy() {
        VoipLog.v("GroupCallView onDestroy ");
        // Timers and handler messages go first so no task runs after teardown; the engine
        // reference is cleared so the null checks in the event handlers skip their work; a read
        // ack is sent when a call log exists.
        cancelTask();
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        if (mNetworkConnectionChangeReceiver != null) {
            getContext().unregisterReceiver(mNetworkConnectionChangeReceiver);
            mNetworkConnectionChangeReceiver = null;
        }
        ChatMessageDao.getInstance().removeDatabaseDataChangeListener(mMsgChangeListener);
        PhotoUploadTask.getInstance().removeUploadPhotoDataListener(uploadPhotoDataChangeListener);
        if (mTalkChatview != null) {
            mTalkChatview.removeDataChangeListener(chatViewDataChangeListener);
        }
        if (mImageWorker != null) {
            mImageWorker.stop();
        }
        mEngineAdapter = null;
        EventBus.getDefault().unregister(this);

        VoipLockUtils.getInstance().releaseProximityLock();
        if (mCallLog != null) {
            MessageFeedsFragment.sendReadAck(mCallLog.getVoipId(), mCallLog.getBuddyType(), true);
        }

        mHasDestory = true;

    }

    private void onCallEnd() {
        // Unbinds the video of every layout, hides all tiles, resets the toggles, removes the
        // in-call notification and posts a status query for the room.
        cancelTask();
        for (RelativeLayout renderView : mLayoutMap.keySet()) {
            unbindVideoOfLayout(renderView);
        }
        setFloatViewsVisibility(View.GONE);
        reset();
        NotificationUtils.removeNotification(VTalkApplication.getInstance(), NotificationUtils.INCALL_NOTIFICATON_ID);
        EventBus.getDefault().post(new VtalkEvent.GroupStatusQueryEvent(mCallStateManager.getRoomId()));
    }

    private void onFinish() {

        FloatVideoWindow.getInstance().removeFloatVideoView();
        VoipLog.v("GroupCallViewonFinish");
        onCallEnd();
        destroyMiEngine();
    }

    private boolean isInvitePeriod(CallState callState) {
        // The three states of the sending side while invites are out.
        return (callState == CallState.SEND_GROUP_INVITE ||
                callState == CallState.GROUP_INVITING ||
                callState == CallState.SEND_GROUP_INVITE_TIMEOUT);
    }

    @Override
    public void setOrientation(int orientation) {
        // A new orientation forces a relayout; the same value does nothing.
        if (mOrientation != orientation) {
            mOrientation = orientation;
            adjustMargin(true);
        }
    }

    private boolean isShowRecallPanel(CallState callState) {
        // Failed or ended outgoing states that show the close and recall buttons.
        return callState == CallState.SEND_INVITE_TIMEOUT ||
                callState == CallState.CALL_TIMEOUT ||
                callState == CallState.OFFLINE ||
                callState == CallState.END_ON_ERROR ||
                callState == CallState.ENGINE_ERR ||
                callState == CallState.BUSY ||
                callState == CallState.INVITING_DENY;
    }

    private void updateBottomBarBtns(CallState callState) {
        // The bottom area is hidden first and reshown for three layouts: recall (close 106, recall
        // 118), inviting (cancel 106) and ringing. In any other state, speaking included, it stays
        // hidden.
        hideBottomArea();
        if (isShowRecallPanel(callState)) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                    StatisticWorkerKey.CF_GROUP_VIEW, 1L);
            showBottomArea(true);
            mBottomLeftTv.setCompoundDrawablesWithIntrinsicBounds(0,
                    2130837722, 0, 0);
            mBottomLeftTv.setText(getResources().getString(2131427450));
            mBottomLeftTv.setTag(106);
            mBottomLeftTv.setTag(2131296257, StatisticWorkerKey.CF_GROUP_BTN_CLOSE);
            mBottomLeftTv.setEnabled(true);
            mBottomLeftTv.setVisibility(View.VISIBLE);

            mBottomMiddleTv.setCompoundDrawablesWithIntrinsicBounds(0,
                    2130837716, 0, 0);
            mBottomMiddleTv.setText(getResources().getString(2131427848));
            mBottomMiddleTv.setTag(118);
            mBottomMiddleTv.setEnabled(true);
            mBottomMiddleTv.setVisibility(View.VISIBLE);
            mBottomRightTv.setVisibility(GONE);

        } else if (isInvitePeriod(callState)) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                    StatisticWorkerKey.MC_GROUP_VIEW, 1L);
            showBottomArea(true);
            mBottomLeftTv.setVisibility(View.GONE);
            mBottomMiddleTv.setCompoundDrawablesWithIntrinsicBounds(0,
                    2130837587, 0, 0);
            mBottomMiddleTv.setText(getResources().getString(2131427628));
            mBottomMiddleTv.setTag(106);
            mBottomMiddleTv.setTag(2131296257, StatisticWorkerKey.L1_GROUP_BTN_CANCEL);
            mBottomMiddleTv.setEnabled(true);
            mBottomMiddleTv.setVisibility(View.VISIBLE);
            mBottomRightTv.setVisibility(GONE);

        } else if (callState == CallState.GROUP_RING) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                    StatisticWorkerKey.RC_GROUP_VIEW, 1L);
            showBottomArea(false);
            // On the lock screen the ringing buttons are the lock container's refuse, video-answer
            // and audio-answer buttons; an audio call hides the video-answer area.
            if (mIsLockScreen) {
                mRefuseIv.setTag(106);
                mRefuseIv.setTag(2131296257, StatisticWorkerKey.L2_GROUP_BTN_REFUSE);
                if (mCallStateManager.isVideo()) {
                    mVideoIv.setTag(109);
                    mVideoIv.setTag(2131296257, StatisticWorkerKey.L2_GROUP_BTN_ANSWER);
                    mLockContainer.setPadding(90,
                            0, 90, mLockContainer.getPaddingBottom());
                } else {
                    mVideoArea.setVisibility(View.GONE);
                    mAudioIv.setBackgroundResource(2130837737);
                    mLockContainer.setPadding(120,
                            0, 120, mLockContainer.getPaddingBottom());
                }
                mAudioIv.setTag(108);
                mAudioIv.setTag(2131296257, StatisticWorkerKey.L2_GROUP_BTN_AUDIO_ANSWER);
            } else {
                // 挂断
                mBottomLeftTv.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                        .getDrawable(2130838271), null, null);
                mBottomLeftTv.setText(getResources().getString(2131427505));
                mBottomLeftTv.setTag(106);
                mBottomLeftTv.setTag(2131296257, StatisticWorkerKey.L2_GROUP_BTN_REFUSE);
                mBottomLeftTv.setEnabled(true);
                mBottomLeftTv.setVisibility(View.VISIBLE);
                // 接听
                if (mCallStateManager.isVideo()) {
                    mBottomMiddleTv.setCompoundDrawablesWithIntrinsicBounds(null,
                            getResources().getDrawable(2130837716), null, null);
                    mBottomMiddleTv.setText(getResources().getString(2131428074));
                    mBottomMiddleTv.setTag(109);
                    mBottomMiddleTv.setTag(2131296257, StatisticWorkerKey.L2_GROUP_BTN_ANSWER);
                    mBottomMiddleTv.setEnabled(true);
                    mBottomMiddleTv.setVisibility(View.VISIBLE);
                } else {
                    mBottomMiddleTv.setVisibility(GONE);
                }
                // 接听仅语音
                mBottomRightTv.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                        .getDrawable(2130837713), null, null);
                mBottomRightTv.setText(getResources().getString(2131427375));
                mBottomRightTv.setTag(108);
                mBottomRightTv.setTag(2131296257, StatisticWorkerKey.L2_GROUP_BTN_AUDIO_ANSWER);
                mBottomRightTv.setEnabled(true);
                mBottomRightTv.setVisibility(View.VISIBLE);
            }

        }
    }

    private void startTimer() {
        // Runs once per view, guarded by mHasStartTimer. The call-status task runs at once and
        // then every second; the network-quality task starts after 30 seconds and repeats every
        // CHECK_NETWORK_QUALITY_PERIOD.
        if (!mHasStartTimer) {
            mHasStartTimer = true;
            Timer timer = CallStateManager.getsInstance().initCheckNetworkAndElapseTimer();
            if (mCheckVoipCallStatusTimerTask == null) {
                mCheckVoipCallStatusTimerTask = new CheckVoipCallStatusTimerTask();
            }
            timer.schedule(mCheckVoipCallStatusTimerTask, 0, 1000);
            if (mCheckNetworkQualityTask == null) {
                mCheckNetworkQualityTask = new CheckNetworkQualityTask();
            }
            timer.schedule(mCheckNetworkQualityTask, 30000L,
                    CHECK_NETWORK_QUALITY_PERIOD);
        }
    }

    private void cancelTask() {
        // Each task is cancelled and then dropped, so a later startTimer would create fresh ones.
        if (mCheckNetworkQualityTask != null) {
            mCheckNetworkQualityTask.cancel();
            mCheckNetworkQualityTask = null;
        }
        if (mCheckVoipCallStatusTimerTask != null) {
            mCheckVoipCallStatusTimerTask.cancel();
            mCheckVoipCallStatusTimerTask = null;
        }
    }

    @Override
    protected void notifyRemoteNetwork() {

    }

    @Override
    protected void onModeChanged(boolean isCameraVideo) {
        // Stores the mode and then reapplies all state handling, which redraws the buttons and
        // runs the state's handler again.
        mCallStateManager.setIsVideoMode(isCameraVideo);
        updateByCallState(mCallStateManager.getCallState());
    }

    private void checkJoin() {
        // The engine joins the room once it has loaded and only if it has not joined yet.
        if (!mEngineAdapter.hasMeJoined() && mEngineAdapter.getHasLoad()) {
            if (mEngineAdapter != null && !mEngineAdapter.hasMeJoined() && mEngineAdapter.getHasLoad()) {
                mEngineAdapter.joinRoom();
            }
        }
    }

    private void processCallStateByEngine(CallState callState) {
        // The inviting, speaking and ringing states all make sure the engine has joined the room.
        switch (callState) {
            case GROUP_INVITING:
            case GROUP_SPEAKING:
            case GROUP_RING:
                checkJoin();
                break;

        }
    }

    private void updateByCallState(CallState callState) {
        // The state's own handler runs first, then the engine join, the bottom buttons and the ear
        // mode, so the buttons reflect whatever the handler changed. Every leaving state finishes
        // the view, and IDLE ends the call.
        mCallStatusTv.setText(getEventMsg(callState));

        if (isInvitePeriod(callState)) {
            onSendInvite(callState);
        } else if (callState == CallState.GROUP_RING) {
            onRing();
        } else if (callState == CallState.GROUP_SPEAKING) {
            onSpeaking();
        } else if (callState == CallState.INVITING_DENY ||
                callState == CallState.OFFLINE ||
                callState == CallState.SEND_INVITE_TIMEOUT) {
        } else if (callState == CallState.LEAVING_ACTIVE || callState == CallState.LEAVING_POSITIVE
                || callState == CallState.GROUP_LEAVE_ACTIVE || callState == CallState.GROUP_LEAVE_POSITIVE) {
            onFinish();
        } else if (callState == CallState.END_ON_ERROR) {
        } else if (callState == CallState.IDLE) {
            CallActionController.onActionCallEnded();
        }

        processCallStateByEngine(callState);
        updateBottomBarBtns(callState);
        updateEarMode(callState);
    }

    /**
     * Remembers that a near reading paused the video, so a far reading restores video only after
     * such a pause.
     */
    private boolean mHasProximityActived = false;

    @Override
    protected void updateModeByProximityValue(float proximityValue) {
        // 0 means near, anything else means far
        if (proximityValue == 0.0) {
            // Near while in video: loudspeaker off, peers told audio, outgoing video stopped. The
            // video mode flag itself is left unchanged.
            mHasProximityActived = true;
            if (mCallStateManager.isVideo()) {
                switchSpeaker(false);
                MakeCallController.groupPassInfo(false, null);
                mEngineAdapter.stopVideo();
            }
        } else {
            if (mHasProximityActived) {
                // Far after a near pause: loudspeaker, camera and video are restored and peers
                // told video.
                mHasProximityActived = false;
                if (mCallStateManager.isVideo()) {
                    switchSpeaker(true);
                    MakeCallController.groupPassInfo(true, null);
                    mEngineAdapter.startCamera();
                    mEngineAdapter.startVideo();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private BroadcastReceiver mNetworkConnectionChangeReceiver = null;

    @Override
    public void init() {
        // The connectivity receiver is registered only once. initMiEngine comes before the lines
        // that read mEngineAdapter for the pending remote ids; the call state is then applied and
        // the current layouts rebound.
        super.init();
        if (mNetworkConnectionChangeReceiver == null) {
            mNetworkConnectionChangeReceiver = new NetworkConnectionChangeReceiver();
            getActivity().registerReceiver(mNetworkConnectionChangeReceiver, new IntentFilter(ConnectivityManager.
                    CONNECTIVITY_ACTION));
        }
        initMiEngine();
        mCallLog = mCallStateManager.getCallLog();
        mPendingRemoteId = mEngineAdapter.getGroupPendingRemoteUid();
        updateNetworkStatusNote();
        updateByCallState(mCallStateManager.getCallState());
        refreshCurrentLayouts();
        if (mCallStateManager.getIsCallOut()) {
            adjustOnBreath();
        }
    }

    private void refreshCurrentLayouts() {
        // The local tile is bound in video mode; while speaking, remotes with a pending stream get
        // video, and other online remotes (status 2) get their non-video state.
        if (mCallStateManager.isVideo()) {
            bindFloatView(VTAccountManager.getInstance().getVoipId(), mEngineAdapter.isLocalCreated());
        }

        if (mCallStateManager.isGroupSpeaking()) {
            for (User user : mCallToUsers.values()) {
                if (mPendingRemoteId.contains(user.getVoipIDAsString()) && mCallStateManager.isVideo()) {
                    bindFloatView(user.getVoipIDAsString(), true);
                } else if (user.getOnlineStatus() == 2 && !VTAccountManager.getInstance().getVoipId().equals(user.getVoipIDAsString())) {
                    bindFloatView(user.getVoipIDAsString(), false);
                }
            }
        }
    }

    private class NetworkConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity changes refresh the network note while an activity is attached.
            if (getActivity() != null) {
                updateNetworkStatusNote();
            }
        }
    }

    private boolean addFloatView(User user) {
        // Does nothing for a null user or an id that already has a tile. A new tile starts
        // ringing, carries action 121 and enters all three maps; the result is true only when a
        // tile was created, so callers relayout only then.
        boolean isNew = false;
        if (user != null && !mFloatViews.containsKey(user.getVoipIDAsString())) {
            GroupFloatView floatView = new GroupFloatView(getActivity());
            floatView.setImageWorker(mImageWorker);
            floatView.setUser(user);
            floatView.setState(GroupFloatView.STATE_RING);
            floatView.setTag(121);
            floatView.setTag(2131296257, StatisticWorkerKey.T1_GROUP_BTN_CHANG_EMAP);
            floatView.setOnClickListener(mClickListener);
            floatView.setListener(this);
            mFloatContainer.addView(floatView);
            floatView.setSquareMode(mIsSquareMode);
            mFloatViews.put(user.getVoipIDAsString(), floatView);
            mLayoutMap.put(floatView.getRenderView(), floatView.getLayoutId());
            mCallToUsers.put(user.getVoipIDAsString(), user);
            isNew = true;
        }
        return isNew;
    }

    private void adjustOnBreath() {
        for (GroupFloatView view : mFloatViews.values()) {
            view.setBreath(true);
        }
    }

    private void adjustMargin(boolean isFore) {
        // Nothing to lay out without tiles. A relayout happens when the count changed or isFore
        // forces it; for example 3 tiles at the last layout and 3 now with isFore false skips the
        // work. Video mode picks grid or large layout, audio mode the audio layout.
        if (mFloatViews.size() == 0) {
            return;
        }

        if (mLastCount != mFloatViews.size() || isFore) {
            mLastCount = mFloatViews.size();

            if (mCallStateManager.isVideo()) {
                if (mIsSquareMode) {
                    adjustMarginOnSquare();
                } else {
                    adjustMarginOnLarge();
                }
            } else {
                adjustMarginOnAudio();
            }
        } else {
            return;
        }

    }

    private void adjustMarginOnAudio() {
        // Audio layout: the local tile fills the screen and remote tiles sit in a row near the
        // top, anchored to the right edge. With 2 remotes the row is inset by 70dp on each side,
        // with 3 remotes by 40dp.
        int extraEdge = 0;

        switch (mFloatViews.size() - 1) {
            case 0:
            case 1:
                break;
            case 2:
                extraEdge = DisplayUtils.dip2px(70);
                break;
            case 3:
                extraEdge = DisplayUtils.dip2px(40);
                break;
        }

        // Gap between remote tiles. For example, with a width of 1080, a tile width of 300, an
        // inset of 210 and 3 tiles: (1080 - 420 - 600) / 3 = 20.
        int margin = (getScreenWidth() - extraEdge * 2 - GroupFloatView.LARGE_WIDTH * (mFloatViews.size() - 1)) / mFloatViews.size();

        int index = 0;
        for (GroupFloatView floatView : mFloatViews.values()) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) floatView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

            if (floatView.isMyself()) {
                // Voip
                layoutParams.width = getScreenWidth();
                layoutParams.height = getScreenHeight();
                layoutParams.rightMargin = 0;
                layoutParams.topMargin = 0;
                layoutParams.leftMargin = 0;
                floatView.setCurrentSize(layoutParams.width, layoutParams.height);
                floatView.setSquareMode(false);
            } else {
                boolean isSenderVuid = floatView.getUserId().equals(String.valueOf(mCallStateManager.getSenderVuid()));
                // Remote
                layoutParams.width = GroupFloatView.LARGE_WIDTH;
                layoutParams.height = GroupFloatView.LARGE_HEIGHT;
                // Slots count from the right edge. With the numbers above, slot 0 gets rightMargin
                // 0 × 320 + 20 + 210 = 230 and slot 1 gets 550. The sender's tile always takes
                // slot n - 2, the leftmost, without using up an index, so the other remotes fill
                // slots from the right.
                layoutParams.rightMargin = (margin + GroupFloatView.LARGE_WIDTH) *
                        (isSenderVuid ? mFloatViews.size() - 2 : index++) + margin + extraEdge;
                layoutParams.topMargin = DisplayUtils.dip2px(56.67f);
                layoutParams.leftMargin = 0;
                floatView.setCurrentSize(layoutParams.width, layoutParams.height);
                floatView.setSquareMode(false);
                floatView.bringToFront();
            }
            floatView.setLayoutParams(layoutParams);
        }
    }

    private void adjustMarginOnLarge() {
        // Large layout: the tile in mVuidOfLargeView fills the screen, and the others become a
        // strip over it.
        int margin;
        int extraEdge = 0;

        if (mCallStateManager.isGroupSpeaking()) {
            margin = (getScreenWidth() - GroupFloatView.SMALL_WIDTH * (mFloatViews.size() - 1)) / mFloatViews.size();
        } else {
            switch (mFloatViews.size() - 1) {
                case 0:
                case 1:
                    break;
                case 2:
                    extraEdge = DisplayUtils.dip2px(70);
                    break;
                case 3:
                    extraEdge = DisplayUtils.dip2px(40);
                    break;
            }
            margin = (getScreenWidth() - extraEdge * 2 - GroupFloatView.LARGE_WIDTH * (mFloatViews.size() - 1)) / mFloatViews.size();
        }

        int index = 0;

        //self or remote
        GroupFloatView largeView = mFloatViews.get(mVuidOfLargeView);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) largeView.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        layoutParams.width = getScreenWidth();
        layoutParams.height = getScreenHeight();
        layoutParams.rightMargin = 0;
        layoutParams.topMargin = 0;
        layoutParams.leftMargin = 0;
        largeView.setLayoutParams(layoutParams);
        largeView.setLarge(true);
        largeView.setSquareMode(false);
        largeView.setCurrentSize(layoutParams.width, layoutParams.height);
        // Load remote and self.
        for (GroupFloatView floatView : mFloatViews.values()) {
            if (!floatView.getUserId().equals(mVuidOfLargeView)) {
                RelativeLayout.LayoutParams smallParams = (RelativeLayout.LayoutParams) floatView.getLayoutParams();
                smallParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                boolean isSenderVuid = floatView.getUserId().equals(String.valueOf(mCallStateManager.getSenderVuid()));

                // Before speaking, the strip uses the same spaced row as the audio layout, with
                // the sender leftmost.
                if (!mCallStateManager.isGroupSpeaking()) {
                    // Remote
                    smallParams.width = GroupFloatView.LARGE_WIDTH;
                    smallParams.height = GroupFloatView.LARGE_HEIGHT;
                    smallParams.rightMargin = (margin + GroupFloatView.LARGE_WIDTH) *
                            (isSenderVuid ? mFloatViews.size() - 2 : index++) + margin + extraEdge;
                } else {
                    // While speaking, small tiles are packed from the right: slot i gets
                    // rightMargin (5dp + SMALL_WIDTH) × i + 10dp.
                    smallParams.width = GroupFloatView.SMALL_WIDTH;
                    smallParams.height = GroupFloatView.SMALL_HEIGHT;
                    smallParams.rightMargin = (DisplayUtils.dip2px(5) + GroupFloatView.SMALL_WIDTH) * (index++)
                            + DisplayUtils.dip2px(10);
                }
                smallParams.topMargin = DisplayUtils.dip2px(56.67f);
                smallParams.leftMargin = 0;
                floatView.setLayoutParams(smallParams);
                floatView.setLarge(false);
                floatView.setSquareMode(false);
                floatView.setCurrentSize(smallParams.width, smallParams.height);
                floatView.bringToFront();
            }
        }
    }

    private void adjustMarginOnSquare() {
        // Remotes take grid slots 0 upward in map order; the local tile is laid out last, so it
        // gets the highest slot.
        int index = 0;
        int len = mFloatViews.size();
        for (GroupFloatView floatView : mFloatViews.values()) {
            if (!floatView.isMyself()) {
                autoMarginOnSquareMode(floatView, len, index);
                index++;
            }
        }

        autoMarginOnSquareMode(mFloatViews.get(VTAccountManager.getInstance().getVoipId()), len, index);
    }

    private void autoMarginOnSquareModeLandscape(GroupFloatView floatView, int len, int index) {
        // Landscape grid by columns: width is the full screen for one tile, otherwise half. Height
        // is full when the tile count is 2 or less, or for slot 2 of 3. With 3 tiles, slot 0 is
        // bottom-left, slot 1 top-left and slot 2 the full-height right half.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) floatView.getLayoutParams();
        if (len == 1){
            layoutParams.width = getScreenWidth();
        } else {
            layoutParams.width = getScreenWidth() / 2;
        }

        if (len == 3 && index == 2 || len <= 2 && index < len) {
            layoutParams.height = getScreenHeight();
        }  else {
            layoutParams.height = getScreenHeight() / 2;
        }

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        layoutParams.rightMargin = 0;
        if (index == 0) {
            layoutParams.topMargin = len <= 2? 0 : getScreenHeight() / 2;
            layoutParams.leftMargin = 0;
        } else if (index == 1) {
            layoutParams.topMargin = 0;
            layoutParams.leftMargin = len == 2 ? getScreenWidth() / 2 : 0;
        } else if (index == 2) {
            layoutParams.topMargin = len == 3 ? 0 : getScreenHeight() / 2;
            layoutParams.leftMargin = getScreenWidth() / 2;
        } else {
            layoutParams.topMargin = 0;
            layoutParams.leftMargin = getScreenWidth() / 2;
        }

        floatView.setLayoutParams(layoutParams);
        floatView.setSquareMode(true);
        // Video renders at the cell size minus the tile padding.
        floatView.setCurrentSize(layoutParams.width - GroupFloatView.PADDING,
                layoutParams.height - GroupFloatView.PADDING);
    }

    private void autoMarginOnSquareMode(GroupFloatView floatView, int len, int index) {
        // Portrait grid by rows: height is the full screen only for a single tile, width is full
        // when the count is 2 or less, or for slot 2 of 3. With 3 tiles: slot 0 top-left, slot 1
        // top-right, slot 2 the full-width bottom half. With 2 tiles they stack as top and bottom
        // halves; with 4 tiles they form quarters.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) floatView.getLayoutParams();

        if (len == 3 && index == 2 || len <= 2 && index < len) {
            layoutParams.width = getScreenWidth();
        }  else {
            layoutParams.width = getScreenWidth() / 2;
        }

        if (len == 1) {
            layoutParams.height = getScreenHeight();
        } else {
            layoutParams.height = getScreenHeight() / 2;
        }
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        layoutParams.rightMargin = 0;
        if (index == 0) {
            layoutParams.topMargin = 0;
            layoutParams.leftMargin = 0;
        } else if (index == 1) {
            layoutParams.topMargin = len == 2 ? getScreenHeight() / 2 : 0;
            layoutParams.leftMargin = len == 2 ? 0 : getScreenWidth() / 2;
        } else if (index == 2) {
            layoutParams.topMargin = getScreenHeight() / 2;
            layoutParams.leftMargin = 0;
        } else {
            layoutParams.topMargin = getScreenHeight() / 2;
            layoutParams.leftMargin = getScreenWidth() / 2;
        }

        floatView.setLayoutParams(layoutParams);
        floatView.setSquareMode(true);
        floatView.setCurrentSize(layoutParams.width - GroupFloatView.PADDING,
                layoutParams.height - GroupFloatView.PADDING);
    }

    private int getScreenWidth() {
        // Screen size comes from fixed GroupFloatView constants chosen by mOrientation, not from
        // measuring this view.
        return mOrientation == Configuration.ORIENTATION_LANDSCAPE ?
                GroupFloatView.LANDSCAPE_SCREEN_WIDTH : GroupFloatView.SCREEN_WIDTH;
    }

    private int getScreenHeight() {
        return mOrientation == Configuration.ORIENTATION_LANDSCAPE ?
                GroupFloatView.LANDSCAPE_SCREEN_HEIGHT : GroupFloatView.SCREEN_HEIGHT;
    }

    public void onEventMainThread(CallStateManager.CallStateChangeEvent event) {
        // Every call state change goes through updateByCallState.
        if (event != null && event.callState != null) {
            VoipLog.v("ONENIGHT", "GroupCallView onEventMainThread state=" + event.callState);
            updateByCallState(event.callState);
        }
    }

    public void onEventMainThread(VtalkEvent.BatteryStateEvent event) {
        if (event != null) {
            VoipLog.d(TAG, " power : " + event.power + "  isCharge : " + event.isCharge);
            // Battery changes reach the engine only while speaking.
            if (mEngineAdapter != null && mCallStateManager.isGroupSpeaking()) {
                mEngineAdapter.setPowerStatus(event.power, event.isCharge);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        // Request code 1 returns picked photos and 100 returns chosen users; -1 is
        // Activity.RESULT_OK.
        switch (requestCode) {
            case 1:
                if (resultCode == -1) {
                    final ArrayList<String> selectedSet = data.getStringArrayList("selected_photo");
                    final boolean isHighQualityChoose = data.getBoolean("result_is_high_quality", false);

                    ThreadPool.runOnPool(new Runnable() {
                        @Override
                        public void run() {

                            // Each photo becomes its own image message (type 2) on the pool.
                            // Unless high quality was chosen the file is preprocessed first, and a
                            // failure there is only logged, so the message is still sent. The
                            // upload starts only after the message row has been inserted.
                            for (int i = 0; i < selectedSet.size(); i++) {
                                ChatMessage chat = new ChatMessage();
                                chat.setTarget(mCallLog.getVoipId());
                                chat.setBuddyType(mCallLog.getBuddyType());
                                chat.setSender(VTAccountManager.getInstance().getVoipIdAsLong());
                                chat.setMsgType(2);
                                chat.setOutboundStatus(1);
                                List<Attachment> attachments = new ArrayList<Attachment>();
                                Attachment att = new Attachment();
                                att.localPath = selectedSet.get(i);
                                att.mimeType = AttachmentUtils.getMimeType(2, att.localPath);
                                File file = new File(att.localPath);
                                att.fileSize = (int) file.length();
                                if (!isHighQualityChoose) {
                                    try {
                                        ImageUtils.preprocessImagesFileWithCache(att, 1);
                                    } catch (IOException e) {
                                        VoipLog.e(e);
                                    }
                                }
                                AttachmentUtils.updateAttWidthAndHeight(att);
                                attachments.add(att);
                                chat.setContent(attachments);
                                if (ChatMessageDao.getInstance().insert(chat) > 0) {
                                    startUploadTask(chat, attachments);
                                } else {
                                    VoipLog.w("ChatMessageDao.getInstance().insert failed: msg=" + chat.toString());
                                }
                            }
                        }
                    });
                }
                break;
            case 100:
                if (resultCode == -1) {
                    // The chosen users plus everyone already joined are called again as one call
                    // with the current mode.
                    ArrayList<User> userList = data.getParcelableArrayList("selectedUsers");
                    //关联已有的人
                    userList.addAll(CallStateManager.getsInstance().getJoinedUsers());
                    MakeCallController.callToUsers(userList, 4, CallStateManager.getsInstance().isVideo());
                }
                break;
        }

    }

    private void startUploadTask(final ChatMessage chatMessage, final List<Attachment> attachments) {
        // Upload work always runs on the pool, whatever thread asked for it.
        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                PhotoUploadTask.getInstance().startUploadTask(chatMessage, attachments);
            }
        });
    }

    private void notifyChatView(ConcurrentHashMap<Long, PhotoUploadItem> mPhotoUploadPercent) {
        // Redraws the chat list on the UI thread, but only while an activity and the list exist.
        ThreadPool.runOnUi(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && mTalkChatview != null) {
                    mTalkChatview.setTalkViewNotify();
                }
            }
        });
    }

    private void savedTalkInfoToDatabase(final String talkInfo) {
        // Stores typed text as a type 1 message with smileys converted by SmileyParser; it is sent
        // only if the database insert succeeds. Nothing happens while there is no call log.
        if (mCallLog != null) {
            ThreadPool.runOnPool(new Runnable() {
                @Override
                public void run() {
                    ChatMessage chat = new ChatMessage();
                    chat.setTarget(mCallLog.getVoipId());
                    chat.setBuddyType(mCallLog.getBuddyType());
                    chat.setSender(VTAccountManager.getInstance().getVoipIdAsLong());
                    chat.setMsgType(1);
                    chat.setOutboundStatus(1);
                    Attachment att = new Attachment();
                    att.mimeType = "text/plain";
                    att.text = SmileyParser.getInstance().convertString(talkInfo, 1).toString();
                    chat.setContent(att);
                    if (ChatMessageDao.getInstance().insert(chat) > 0) {
                        ChatManager.getInstance().sendChatMsgAsync(chat);
                    }
                }
            });
        }
    }


    /**
     * 关闭铃声
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are always consumed here; while ringing they also stop the tone and
        // vibration. Every other key goes to the base class.
        boolean isProcess = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                CallState callState = mCallStateManager.getCallState();
                if (callState == CallState.GROUP_RING) {
                    VoipMediaUtils.getInstance().stopToneAndVibrate();
                }
                isProcess = true;
                break;
            default:
                isProcess = super.onKeyDown(keyCode, event);
                break;

        }
        return isProcess;
    }

    public void engineLeave(String uid) {
        // Removes the leaving user's tile while an engine exists.
        if (mEngineAdapter != null) {
            removeUserByVuid(String.valueOf(uid));
        }
    }

    public void engineJoin(String uid) {
        // A new id is looked up in UserCache on the pool and its tile added on the UI thread, with
        // a relayout only if a tile was really created. A known id counts as a re-join and shows a
        // toast when that user is online.
        if (mEngineAdapter != null) {
            final String vuid = String.valueOf(uid);
            if (!TextUtils.isEmpty(vuid)) {
                if (!mCallToUsers.containsKey(vuid)) {
                    ThreadPool.runOnPool(new Runnable() {
                        @Override
                        public void run() {
                            final User user = UserCache.getInstance().getUserByVoipIdAndNew(Long.valueOf(vuid), null);
                            ThreadPool.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    if (addFloatView(user)) {
                                        adjustMargin(false);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // for re-join
                    if (isUserConnected(vuid)) {
                        ToastUtils.showCallToast(getActivity(), getResources().getString(2131427660,
                                VTPhoneNumUtils.formatPhoneNum(mCallToUsers.get(vuid).getDisplayName())));
                    }
                }
            }
        }
    }

    private boolean isUserConnected(String vuid) {
        // Connected means present in the joined list with online status 2.
        boolean isConnected = false;
        Vector<User> users = mCallStateManager.getJoinedUsers();
        for (User user : users) {
            if (user.getVoipIDAsString().equals(vuid) && user.getOnlineStatus() == 2) {
                isConnected = true;
                break;
            }
        }
        return isConnected;
    }

    private void signalMemberUpdate(long fromVuid) {
        // Works only when more than one user has joined. Missing users get tiles: status 1 rings,
        // with a toast naming the inviter when fromVuid is positive, and status 2 shows state 3 in
        // video mode or 4 in audio mode. An existing ringing tile advances once its user comes
        // online.
        Vector<User> users = mCallStateManager.getJoinedUsers();
        if (users != null && users.size() > 1) {
            boolean isModify = false;
            for (User user : users) {
                if (!mCallToUsers.containsKey(user.getVoipIDAsString())) {
                    if (addFloatView(user)) {
                        if (user.getOnlineStatus() == 1) {
                            if (fromVuid > 0) {
                                ToastUtils.showCallToast(getActivity(), getActivity().getString(2131427653,
                                        VTPhoneNumUtils.formatPhoneNum(mCallToUsers.
                                                get(String.valueOf(fromVuid)).getDisplayName()),
                                        VTPhoneNumUtils.formatPhoneNum(user.getDisplayName())));
                            }
                            mFloatViews.get(user.getVoipIDAsString()).setState(GroupFloatView.STATE_RING);
                        } else if (user.getOnlineStatus() == 2) {
                            mFloatViews.get(user.getVoipIDAsString()).setState(
                                    mCallStateManager.isVideo() ? 3 : 4);
                        }
                        isModify = true;
                    }
                } else {
                    final GroupFloatView floatView = mFloatViews.get(user.getVoipIDAsString());
                    if (floatView != null && floatView.getState() == GroupFloatView.STATE_RING &&
                            user.getOnlineStatus() == 2) {
                        floatView.setState(mCallStateManager.isVideo() ? 3 : 4);
                    }
                }
            }

            // Ids with a tile but absent from the joined list are removed, each removal doing its
            // own relayout; the local user, if absent, only has its video unbound. With nothing
            // removed, additions relayout unless the call is ringing.
            List<String> callToUserList = new ArrayList<>(mCallToUsers.keySet());
            for (User user : users) {
                callToUserList.remove(user.getVoipIDAsString());
            }
            if (callToUserList.size() > 0) {
                for (String vuid : callToUserList) {
                    removeUserByVuid(vuid);
                }
            } else {
                if (mCallStateManager.getCallState() != CallState.GROUP_RING && isModify) {
                    adjustMargin(false);
                }
            }
        }
    }

    private void signalLeave(User user) {
        // A null user is ignored.
        if (user != null) {
            final String vuid = user.getVoipIDAsString();
            removeUserByVuid(vuid);
        }
    }

    @Override
    public void onRenderSizeChanged(String userId) {
        bindFloatView(userId, true);
    }

    private class CheckNetworkQualityTask extends TimerTask {

        @Override
        public void run() {
            if (hasNetwork() && mCallStateManager.isGroupSpeaking()) {
                if (mEngineAdapter != null && mEngineAdapter.getOutVideoStat() instanceof ConferenceEngine.OutVideoStat) {
                    ConferenceEngine.OutVideoStat videoStat = (ConferenceEngine.OutVideoStat) mEngineAdapter.getOutVideoStat();
                    mPassInfo = new JsonObject();
                    mCurrentRTT = videoStat.mRTT;
                    if (mCurrentRTT > 500) {
                        mPassInfo.put("bad_network", true);
                        updateFixedTv(4);
                    } else {
                        mPassInfo.put("bad_network", false);
                        updateFixedTv(-4);
                    }
                    MakeCallController.groupPassInfo(CallStateManager.getsInstance().isVideo(), mPassInfo.toJsonString());
                }
            }
        }
    }

    private class CheckVoipCallStatusTimerTask extends TimerTask {

        @Override
        public void run() {
            if (mCallStateManager.isGroupSpeaking() && mEngineAdapter != null) {
                final String tickTime = DateUtils.formatElapsedTime((System.currentTimeMillis() - mCallStateManager.getSpeakTime()) / 1000);
                GlobalData.globalUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallStateManager.isGroupSpeaking()) {
                            setCallElapsedTime(tickTime);
                        }
                    }
                });
            }
        }
    }

}
