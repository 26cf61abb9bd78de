/*
 * Runs the screen for a one-to-one voice or video call. It builds two CallFloatView tiles, one for
 * the remote user and one for the local user, stores them in mFloatViews keyed by voip id, and
 * uses mVuidOfLargeView to record which id fills the full-screen tile. Main-thread EventBus
 * callbacks deliver engine stream events, call state changes, remote pass info, profile updates
 * and battery updates. These feed updateByCallState and bindFloatView, which set the layout,
 * timers, speaker and engine joins, and attach or detach engine video renders. The constructor
 * calls onCreate, which calls onViewCreated, which ends by calling init. onDestroy removes the
 * listeners and receivers and cancels the timer tasks. One click listener handles every control by
 * its integer view tag.
 */
package com.mi.suliao.business.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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

import com.mi.suliao.R;
import com.mi.suliao.business.Receiver.BatteryReceiver;
import com.mi.suliao.business.activity.BaseActivity;
import com.mi.suliao.business.adapter.MaskAdapter;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.database.ChatMessageDao;
import com.mi.suliao.business.database.pojo.CallLog;
import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.emoji.SmileyParser;
import com.mi.suliao.business.emoji.SmileyPicker;
import com.mi.suliao.business.event.OldDriftBottleReadyEvent;
import com.mi.suliao.business.fragment.ChooseMultiUserFragment;
import com.mi.suliao.business.fragment.FragmentDataListener;
import com.mi.suliao.business.fragment.MessageFeedsFragment;
import com.mi.suliao.business.fragment.PhotoPickerFragment;
import com.mi.suliao.business.manager.ImageCacheManager;
import com.mi.suliao.business.manager.MaskManager;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.model.DriftBottleMsg;
import com.mi.suliao.business.model.PhotoUploadItem;
import com.mi.suliao.business.utils.AttachmentUtils;
import com.mi.suliao.business.utils.CallTimeLog;
import com.mi.suliao.business.utils.CommonUtils;
import com.mi.suliao.business.utils.DeviceUtils;
import com.mi.suliao.business.utils.DialogUtils;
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
import com.mi.suliao.business.utils.VideoShotTool;
import com.mi.suliao.business.utils.VoipLockUtils;
import com.mi.suliao.business.utils.VoipMediaUtils;
import com.mi.suliao.chat.ChatManager;
import com.mi.suliao.controller.CallActionController;
import com.mi.suliao.controller.CallState;
import com.mi.suliao.controller.CallStateManager;
import com.mi.suliao.controller.MakeCallController;
import com.mi.suliao.controller.VtalkEventController;
import com.mi.suliao.engine.EnginePluginManager;
import com.mi.suliao.engine.MiEngineAdapter;
import com.mi.suliao.eventbus.VtalkEvent;
import com.mi.suliao.json.JsonObject;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.upload.PhotoUploadTask;
import com.mi.suliao.user.UserProfileManager;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.conferencemanager.ConferenceEngine;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance serves one call. mCallToUser is the first joined user, and the local user is built
 * from the account. Both are fixed in onViewCreated, and most methods assume both tiles exist from
 * then on.
 */
public class SingleCallView extends BaseCallView {

    private static final String TAG = "SingleCallView";
    private TextView mCallStatusTv;
    private TextView mCallMsgTv;
    private User mCallToUser;
    /**
     * The three timer tasks are created lazily in startTimer, all on CallStateManager's shared
     * timer. cancelTask cancels them and sets them back to null.
     */
    private CheckNetworkQualityTask mCheckNetworkQualityTask;
    private CheckVoipCallStatusTimerTask mCheckVoipCallStatusTimerTask;
    private UpdateEndTimerTask mUpdateEndTimerTask;
    private Animation mFadeInAnimation;
    private Animation mFadeOutAnimation;
    // video
    private ImageWorker mImageWorker;
    private CallLog mCallLog;

    /**
     * Maps a voip id to the tile that currently shows that user. switchSmallAndLarge and
     * switchLocalAndRemoteVideo swap the tile objects behind two keys, so a key keeps following
     * its user while the tile object under it changes.
     */
    private Map<String, CallFloatView> mFloatViews = new ConcurrentHashMap<String, CallFloatView>();
    /**
     * Reverse lookup from a tile's render layout to an id. unbindVideoOfLayout reads it to tell
     * the engine which uid's render to remove from that layout. The swap methods rewrite it
     * together with mFloatViews.
     */
    private Map<RelativeLayout, String> mLayoutMap = new ConcurrentHashMap<RelativeLayout, String>();

    private ImageView mAvatarImageView;

    /**
     * Flipped on each camera switch (tag 102) and set back to true by reset() when the call ends.
     */
    private boolean mIsForegroundCamera = true;

    /**
     * Period of UpdateEndTimerTask in milliseconds, so the stored call end time moves forward once
     * a minute while speaking.
     */
    private final int UPDATE_END_TIME_PERIOD = 60000;
    public final int REQUEST_CODE_TAKE_VIDEO = 1501;

    private boolean mIsLoadingMsg = false;
    private boolean mIsPendingLoad = false;

    /**
     * mRootView must be inflated before onCreate runs, because every findViewById in onViewCreated
     * searches it. The database listener is added last and removed in onDestroy.
     */
    public SingleCallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRootView = LayoutInflater.from(context).inflate(2130903165, this, true);
        onCreate();
        ChatMessageDao.getInstance().addDatabaseDataChangeListener(mMsgChangeListener);

    }

    @Override
    protected void rotateAnimationChangeMode() {
        // Does nothing until the engine has started, so an early flip leaves the mode unchanged.
        // Called once the flip animation from tag 110 is under way.
        if (mEngineAdapter.hasStarted()) {
            // Inverts the current mode: video goes to audio and audio goes to video. The new mode
            // is stored before the pool task below reads it.
            boolean isToVideoMode = mCallStateManager.isVideo() ? false : true;
            mCallStateManager.setIsVideoMode(isToVideoMode);

            // Speaker routing and camera start or stop run on a pool thread, while the UI updates
            // after this block run right away on the calling thread. The pool task reads the mode
            // again, so it sees the value just stored.
            ThreadPool.runOnPool(new Runnable() {
                @Override
                public void run() {

                    // Video calls use the loudspeaker. Audio calls force it off through
                    // switchSpeakerForce, so a flip to audio always goes back to the earpiece.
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

            if (isToVideoMode) {
                mCallStatusTv.setText("");
            } else {
                // In audio mode the status line shows a fixed text and a toast announces the
                // change. In video mode the status line is cleared because the video fills the
                // screen.
                mCallStatusTv.setText(2131428176);
                ToastUtils.showCallToast(getActivity(), 2131428092);
            }

            showTopBtns(isToVideoMode);
            // A value of -1 clears any mode-mismatch tip, matching the branch in the call-action
            // handler where both sides agree on the mode.
            updateFixedTv(-1);

            mChangeModeBtn.setCompoundDrawablesWithIntrinsicBounds(0, isToVideoMode ? 2130837670 : 2130837669, 0, 0);
            mChangeModeBtn.setText(isToVideoMode ? 2131427424 : 2131427425);

            if (mCallToUser != null) {
                // Tells the remote side about the new mode with no extra pass info. The remote
                // receives this as an empty pass info, which the mode comparison in case 126
                // handles.
                MakeCallController.singlePassInfo(mCallToUser, isToVideoMode, null);
            }

            // Order matters. The blur depends on the new mode, the tiles redraw for it, and
            // adjustMarginOnRotate may then swap the large and small tiles.
            setBackgroundBlur();
            for (CallFloatView cv : mFloatViews.values()) {
                cv.updateViewAfterAnimation(mCallStateManager.isVideo());
            }
            adjustMarginOnRotate();
        }
    }

    /**
     * Shows or hides the background image of the local user's tile, only in video mode. The local
     * tile must already be in mFloatViews, which onViewCreated guarantees.
     */
    private void setBackgroundMask(boolean isVisibility) {
        if (mCallStateManager.isVideo()) {
            if (isVisibility) {
                mFloatViews.get(VTAccountManager.getInstance().getVoipId()).showBackgroundIv();
            } else {
                mFloatViews.get(VTAccountManager.getInstance().getVoipId()).hideBackgroundIv();
            }
        }
    }

    /**
     * Reads the user on the tile stored under the remote id and blurs the large tile's background
     * with that user's avatar. Blur is on in audio mode and off in video mode. If no tile or user
     * is found there, nothing changes.
     */
    private void setBackgroundBlur() {
        CallFloatView smallView = mFloatViews.get(mCallToUser.getVoipIDAsString());
        if (smallView != null){
            User smallUser = smallView.getUser();
            if (smallUser != null) {
                mFloatViews.get(mVuidOfLargeView).setBackgroundBlur(!mCallStateManager.isVideo(), smallUser.getAvatarUrl());
            }
        }
    }

    /**
     * Used by onCallEnd with View.GONE to hide both tiles at once.
     */
    private void setFloatViewsVisibility(int visibility) {
        for (CallFloatView cv : mFloatViews.values()) {
            cv.setVisibility(visibility);
        }
    }

    /**
     * MiEngine 有更新状态的时候，触发处理相应事件
     */
    public void onEventMainThread(MiEngineAdapter.ConferenceCallBackEvent event) {
        // Every branch except the first checks mEngineAdapter first, because onDestroy sets it to
        // null while EventBus may still be delivering events.
        if (event != null) {
            switch (event.type) {
                // In compatible mode the engine audio mode is reapplied. The waiting tone plays
                // only when the state manager asks for it and allows it. Otherwise the request
                // flag is cleared explicitly.
                case 0:
                    if (DeviceUtils.isCompatibleMode()) {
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
                        } catch (NumberFormatException nfe) {
                            VoipLog.e(nfe);
                        }
                    }
                    break;
                // The remote id is stored in mPendingRemoteId before binding. Later rebinds (init,
                // onResume, orientation changes, tile swaps) use it to decide whether remote video
                // exists.
                case 5:
                    VoipLog.d(TAG, "TYPE_ONREMOTE_STREAM_CREATED");
                    if (mEngineAdapter != null) {
                        String remoteVuid = String.valueOf(event.retObj);
                        mPendingRemoteId = remoteVuid;
                        bindFloatView(remoteVuid, true);
                    }
                    break;
                // Clearing mPendingRemoteId to an empty string marks that no remote stream exists.
                // bindFloatView with false then detaches the render and, in video mode, shows the
                // tile in its 2G state.
                case 6:
                    VoipLog.d(TAG, "TYPE_ONREMOTE_STREAM_REMOVED");
                    if (mEngineAdapter != null) {
                        String remoteVuid = String.valueOf(event.retObj);
                        mPendingRemoteId = "";
                        bindFloatView(remoteVuid, false);
                    }
                    break;
                // Both event types bind the local user's tile as having an active stream.
                case 7:
                case 9:
                    VoipLog.d(TAG, "TYPE_ONLOCALSTREAM_ACTIVE");
                    if (mEngineAdapter != null) {
                        bindFloatView(VTAccountManager.getInstance().getVoipId(), true);
                    }
                    break;
                case 10:
                    VoipLog.d(TAG, "TYPE_ONLOCALSTREAM_DEACTIVE");
                    if (mEngineAdapter != null) {
                        bindFloatView(VTAccountManager.getInstance().getVoipId(), false);
                    }
                    break;
                // Detaches every tile, running bindFloatView with false for each one present.
                case 12:
                    VoipLog.d(TAG, "TYPE_ON_STREAM_REMOVED_ALL");
                    if (mEngineAdapter != null) {
                        for (CallFloatView cv : mFloatViews.values()) {
                            bindFloatView(cv.getUserId(), false);
                        }
                    }
                    break;
                // Like case 5, but goes through bindVideoByForce, which passes its flag on to the
                // engine and never changes the tile to an audio or 2G state.
                case 13:
                    VoipLog.d(TAG, "TYPE_ONREMOTE_STREAM_CREATED_FORCE");
                    if (mEngineAdapter != null) {
                        String remoteVuid = String.valueOf(event.retObj);
                        mPendingRemoteId = remoteVuid;
                        bindVideoByForce(remoteVuid, true);
                    }
                    break;
                default:

                    break;
            }

        }
    }

    /**
     * Id of the remote user whose video stream exists, or an empty string when there is none. init
     * seeds it from the engine, and engine events 5, 6 and 13 update it.
     */
    private String mPendingRemoteId = "";

    /**
     * Needs an engine, a live activity and a layout. The uid passed to the engine comes from
     * mLayoutMap, so a layout that has not been registered passes a null uid.
     */
    private void unbindVideoOfLayout(RelativeLayout layout) {
        if (mEngineAdapter != null && getActivity() != null && layout != null) {
            String vuid = mLayoutMap.get(layout);
            mEngineAdapter.removeViewOfUid(layout, vuid);
        }
    }

    /**
     * Picks one of four outcomes. Video mode with a stream and a measured size attaches the render
     * and marks the tile STATE_VIDEO. Video mode with a stream but no size only detaches the
     * render. Video mode without a stream detaches the render and shows STATE_2G. Audio mode
     * detaches the render and shows STATE_AUDIO. The id must already have a tile.
     */
    private void bindFloatView(String vuid, boolean isLocalCreated) {
        VoipLog.d(TAG, "bindFloatView CallState = " + (mCallStateManager == null ? "null" : mCallStateManager.getCallState()));
        if (mEngineAdapter != null && mCallStateManager != null) {
            CallFloatView cv = mFloatViews.get(vuid);
            if (mCallStateManager.isVideo()) {
                if (isLocalCreated) {
                    int[] values = cv.getCurrentSize();
                    if (values != null) {
                        // The fifth argument is true only for the tile that is not
                        // mVuidOfLargeView, which tells the engine this render is the small
                        // overlay.
                        mEngineAdapter.showVideoOfUid(cv.getRenderView(), cv.getLayoutId(), values[0], values[1], mVuidOfLargeView.equals(vuid) ? false : true,
                                false);
                        mFloatViews.get(vuid).setState(CallFloatView.STATE_VIDEO);
                    } else {
                        unbindVideoOfLayout(cv.getRenderView());
                    }
                } else {
                    unbindVideoOfLayout(cv.getRenderView());
                    mFloatViews.get(vuid).setState(CallFloatView.STATE_2G);
                }

            } else {
                unbindVideoOfLayout(cv.getRenderView());
                mFloatViews.get(vuid).setState(CallFloatView.STATE_AUDIO);

            }
        }

    }

    /**
     * Differs from bindFloatView in three ways: nothing happens in audio mode, the tile is never
     * set to 2G or audio, and isLocalCreated goes to the engine as its last argument instead of a
     * fixed false.
     */
    private void bindVideoByForce(String vuid, boolean isLocalCreated) {
        VoipLog.d(TAG, "bindVideoByForce CallState = " + (mCallStateManager == null ? "null" : mCallStateManager.getCallState()));
        if (mEngineAdapter != null && mCallStateManager != null) {
            CallFloatView cv = mFloatViews.get(vuid);
            if (mCallStateManager.isVideo()) {
                int[] values = cv.getCurrentSize();
                if (values != null) {
                    mEngineAdapter.showVideoOfUid(cv.getRenderView(), cv.getLayoutId(), values[0], values[1], mVuidOfLargeView.equals(vuid) ? false : true,
                            isLocalCreated);
                    mFloatViews.get(vuid).setState(CallFloatView.STATE_VIDEO);
                } else {
                    unbindVideoOfLayout(cv.getRenderView());
                }

            }
        }

    }

    // the vuid of largeview
    private String mVuidOfLargeView;

    /**
     * Swaps the user and display state between the large tile and the tile under vuid, then
     * re-keys both maps so each id points at the tile now showing that user. No render call is
     * made. Example: large is remote R and small is me M. Calling with M leaves the former large
     * object holding M under key M, and mVuidOfLargeView becomes M.
     */
    private void switchSmallAndLarge(String vuid) {
        CallFloatView smallView = mFloatViews.get(vuid);
        if (smallView != null) {
            CallFloatView largeView = mFloatViews.get(mVuidOfLargeView);
            if (largeView == null) {
                VoipLog.e(TAG, "view of mVuidOfLargeView is null " + mVuidOfLargeView);
                return;
            }
            User smallUser = smallView.getUser();
            int smallState = smallView.getState();

            smallView.setUser(largeView.getUser());
            smallView.setState(largeView.getState());

            mFloatViews.put(mVuidOfLargeView, smallView);
            mLayoutMap.put(smallView.getRenderView(), mVuidOfLargeView);

            largeView.setUser(smallUser);
            largeView.setState(smallState);
            mFloatViews.put(vuid, largeView);
            mLayoutMap.put(largeView.getRenderView(), vuid);
            mVuidOfLargeView = vuid;

        }

    }

    /**
     * Same swap as switchSmallAndLarge, but video only, and it then moves the video renders.
     * Whether the old large user had a stream is read before the swap, because the swap changes
     * mVuidOfLargeView.
     */
    private void switchLocalAndRemoteVideo(String vuid) {
        if (mCallStateManager.isVideo()) {
            CallFloatView smallView = mFloatViews.get(vuid);
            if (smallView != null) {
                CallFloatView largeView = mFloatViews.get(mVuidOfLargeView);
                if (largeView == null) {
                    VoipLog.e(TAG, "view of mVuidOfLargeView is null " + mVuidOfLargeView);
                    return;
                }
                User smallUser = smallView.getUser();
                int smallState = smallView.getState();
                boolean largeFloatViewCreated = true;
                // For the local user, the engine's own flag says whether a stream exists. For the
                // remote user, the check is whether mPendingRemoteId contains the large id.
                if (largeView.isMyself()) {
                    largeFloatViewCreated = mEngineAdapter.isLocalCreated();
                } else {
                    largeFloatViewCreated = mPendingRemoteId.contains(mVuidOfLargeView);
                }

                smallView.setUser(largeView.getUser());
                smallView.setState(largeView.getState());

                mFloatViews.put(mVuidOfLargeView, smallView);
                mLayoutMap.put(smallView.getRenderView(), mVuidOfLargeView);

                largeView.setUser(smallUser);
                largeView.setState(smallState);
                mFloatViews.put(vuid, largeView);
                mLayoutMap.put(largeView.getRenderView(), vuid);
                mVuidOfLargeView = vuid;

                // Both users had video, so the engine swaps the renders between the two layouts by
                // layout id without rebinding.
                if (largeFloatViewCreated && smallState == CallFloatView.STATE_VIDEO) {
                    mEngineAdapter.switchRenderWithUid(largeView.getLayoutId(), smallView.getLayoutId());
                } else if (largeFloatViewCreated) {
                    unbindVideoOfLayout(largeView.getRenderView());
                    bindFloatView(smallView.getUserId(), true);
                } else if (smallState == CallFloatView.STATE_VIDEO) {
                    unbindVideoOfLayout(smallView.getRenderView());
                    bindFloatView(largeView.getUserId(), true);
                }
            }
        }

    }

    @Override
    public void onViewCreated() {
        VoipLog.v("SingleCallView onViewCreated");
        // The top, control and smiley containers are built first because the listeners and the
        // hideAllBtns call below use the views they create.
        mAboveLayout = mRootView.findViewById(R.id.above_layout_rl);
        mFloatContainer = (RelativeLayout) mRootView.findViewById(R.id.float_video_container);

        // top
        initCallTopContainer();

        initCallControlContainer();

        initSmileyContainer();

        initMaskContainer();

        hideAllBtns();

        mMaskOpenTv = (TextView) findViewById(R.id.mask_tv);
        // While the mask is on, a tap opens a confirmation dialog, guarded against fast double
        // taps. The mask turns off only if the call is still speaking and the view is not
        // destroyed. While the mask is off, a tap turns it on immediately. Both paths send the new
        // mask index to the remote user and toggle the engine filter.
        mMaskOpenTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MaskManager.getInstance().getMaskOn()) {
                    if (!CommonUtils.isFastDoubleClick()) {
                        DialogUtils.showNormalDialog(getActivity(), 0, 2131427697,
                                2131427525, 2131427522, new DialogUtils.IDialogCallback() {
                                    @Override
                                    public void process(DialogInterface dialogInterface, int which) {
                                        if (mCallStateManager.isSpeaking() && !isDestory()) {
                                            mMaskOpenTv.setText(2131427699);
                                            MaskManager.getInstance().setMaskOn(false);
                                            mMaskOpenTv
                                                    .setBackgroundResource(2130837647);
                                            MakeCallController.passMyMaskIndex(mCallToUser);
                                            EnginePluginManager.getInstance().setFilterOn(
                                                    MaskManager.getInstance().getDisplayOrder(),
                                                    false);
                                            MobclickAgent.onEvent(GlobalData.app(), "open_mask");
                                        }
                                    }
                                }, null);
                    }
                } else {
                    mMaskOpenTv.setText(2131427681);
                    MaskManager.getInstance().setMaskOn(true);
                    mMaskOpenTv.setBackgroundResource(2130837648);
                    MakeCallController.passMyMaskIndex(mCallToUser);
                    EnginePluginManager.getInstance().setFilterOn(
                            MaskManager.getInstance().getDisplayOrder(), true);
                }
            }
        });

        // bottom
        mFixedTv = (TextView) mRootView.findViewById(R.id.tv_info_tip);
        mBottomArea = (ViewGroup) mRootView.findViewById(R.id.bottom_container);
        mBottomLeftTv = (TextView) mRootView.findViewById(R.id.bottom_left_tv);
        mBottomMiddleTv = (TextView) mRootView.findViewById(R.id.bottom_middle_tv);
        mBottomRightTv = (TextView) mRootView.findViewById(R.id.bottom_right_tv);
        mBottomLeftTv.setOnClickListener(mClickListener);
        mBottomMiddleTv.setOnClickListener(mClickListener);
        mBottomRightTv.setOnClickListener(mClickListener);

        // On the lock screen the bottom bar is hidden and the ring container's refuse and accept
        // buttons take over. The fall animator is prepared here and started by updateRingContainer
        // when the state is RINGING.
        if (mIsLockScreen) {
            mBottomArea.setVisibility(View.GONE);

            initRingContainer();
            mRingRefuseTv.setOnClickListener(mClickListener);
            mRingAcceptTv.setOnClickListener(mClickListener);

            initFallAnimator();
        }
        mCallStatusTv = (TextView) mRootView.findViewById(R.id.target_status_tv);
        mCallMsgTv = (TextView) mRootView.findViewById(R.id.call_msg);

        // An outgoing call shows the status line and, if one is set, the text of
        // ShootItem.sCurrentMsg. An incoming call hides both lines.
        if (mCallStateManager.getIsCallOut()) {
            if (ShootItem.sCurrentMsg != null) {
                mCallMsgTv.setVisibility(View.VISIBLE);
                mCallMsgTv.setText(ShootItem.sCurrentMsg.getText());
            }
            mCallStatusTv.setVisibility(View.VISIBLE);
        } else {
            mCallMsgTv.setVisibility(View.GONE);
            mCallStatusTv.setVisibility(View.GONE);
        }

        // Tag 111 on the root view sends taps on the empty background to case 111 of
        // mClickListener, which toggles the controls while speaking.
        mRootView.setTag(111);
        mRootView.setOnClickListener(mClickListener);

        Vector<User> users = mCallStateManager.getJoinedUsers();

        // With no joined users the call state is reset and the call ended, and the method returns
        // before any tile exists and before init. Nothing is bound and no timer starts.
        if (users == null || users.size() < 1) {
            VoipLog.w("SingleCallViewinit users is Empty");
            CallStateManager.getsInstance().reset();
            CallActionController.onActionCallEnded();
            return;
        }
        // A missing avatar triggers a profile request. The UsersUpdateEvent handler later pushes
        // the new avatar into that user's tile.
        if (TextUtils.isEmpty(users.get(0).getAvatarUrl())) {
            List<Long> vuids = new ArrayList<Long>();
            vuids.add(users.get(0).getVoipID());
            UserProfileManager.getInstance().postUsersUpdateRequest(vuids);
        }
        // The first joined user becomes the remote party. Its tile is created first and starts as
        // the large tile.
        mCallToUser = users.get(0);
        addFloatView(mCallToUser);
        CallTimeLog.getInstance().recordStringValue("target_id", mCallToUser.getVoipIDAsString());
        mVuidOfLargeView = mCallToUser.getVoipIDAsString();

        // The local user is built from the account data, not taken from the joined list. Its tile
        // is created second.
        User myself = new User();
        myself.setVoipID(VTAccountManager.getInstance().getVoipIdAsLong());
        myself.setPhoneNumber(VTAccountManager.getInstance().getPhoneNumber());
        myself.setAvatarUrl(VTAccountManager.getInstance().getAvatarUrl());
        addFloatView(myself);

        // Margins need both tiles. The blur reads the remote tile. The mask shows the local tile's
        // background. init runs last because it applies the current call state to everything built
        // above.
        adjustMargin();
        setBackgroundBlur();
        setBackgroundMask(true);
        initLockAndResource();

        init();
    }

    private View mMaskView;

    private void initMaskContainer() {
        mMaskView = mRootView.findViewById(R.id.mask_view);

    }

    private void initCallTopContainer() {
        mCallTopContainer = mRootView.findViewById(R.id.call_top_container);
        // On MIUI V6 the top container's top margin grows by the status bar height so it sits
        // below the bar. Later layout passes repeat the same adjustment for the small tile.
        if(BaseActivity.isMIUIV6) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCallTopContainer
                    .getLayoutParams();
            params.topMargin = params.topMargin + FloatVideoView.getStatusBarHeight();
            mCallTopContainer.setLayoutParams(params);
        }
        mMinimizeBtn = (TextView) mCallTopContainer.findViewById(R.id.call_minimize_tv);
        minimizeBtnLayout = mCallTopContainer.findViewById(R.id.call_minimize_ll);
        mMinimizeBtn.setTag(97);
        mMinimizeBtn.setOnClickListener(mClickListener);
        mInviteBtn = (ImageView) mCallTopContainer.findViewById(R.id.call_invite);
        mInviteBtn.setTag(122);
        // The second tag names a statistics key. mClickListener sends a count for it before
        // dispatching on the main tag.
        mInviteBtn.setTag(R.id.is_send_tracker_flag, StatisticWorkerKey.T1_1V1_BTN_ADD_PERSON);
        mInviteBtn.setOnClickListener(mClickListener);
        mCallTopContainer.setVisibility(View.VISIBLE);
        // The minimize control shows only on outgoing calls here. showOnSpeaking and
        // adjustMarginOnSpeaking make it visible once talking starts. The invite button is hidden
        // in all cases.
        if (mCallStateManager.getIsCallOut()) {
            minimizeBtnLayout.setVisibility(View.VISIBLE);
        } else {
            minimizeBtnLayout.setVisibility(View.GONE);
        }
        VoipLog.d("mMinimizeBtn" + mMinimizeBtn.getVisibility());
        mInviteBtn.setVisibility(View.GONE);
        mCallNameTv = (TextView) mCallTopContainer.findViewById(R.id.call_nickname);
    }

    private void initCallControlContainer() {
        // pannel

        maskViewPager = (MaskViewPager) mRootView.findViewById(R.id.call_control_container);

        // Builds a two-page pager. The first page holds text input, emoji, the photo button and
        // the chat list. The second page holds call controls: camera switch, speaker, hang-up and
        // mode change.
        maskAdapter = new MaskAdapter(getActivity());
        // pannel 1
        mAttPanel = inflate(getActivity(), 2130903055, null);
        mAttPanel.setTag(111);
        mAttPanel.setOnClickListener(mClickListener);

        mTextEt = (EditText) mAttPanel.findViewById(R.id.editTextMessage);
        mTextEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // The right button's tag decides what it does. Empty text sets tag 112, which opens
            // the photo picker. Non-empty text sets tag 114, which sends the text. The icon,
            // background and emoji button style change to match.
            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                if (str == null || str.length() == 0) {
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

        // Tapping the input counts a statistics event. If the emoji picker was showing, its button
        // style resets and the picker hides. If the photo picker is marked shown, the soft
        // keyboard is hidden.
        mTextEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.T1_1V1_BTN_TEXT_INPUT, 1);
                if (mSmileyPicker != null && mSmileyPicker.isShown()) {
                    setEmojiBtnStyle();
                }
                hideSmileyPicker();
                if (PhotoPickerFragment.isShown) {
                    KeyBoardUtil.hideSoftInput(getActivity());
                }
            }
        });

        mAttEmojiBtn = (ImageView) mAttPanel.findViewById(R.id.btnEmoji);
        mAttEmojiBtn.setTag(113);
        mAttEmojiBtn.setOnClickListener(mClickListener);

        mAttRightBtn = (ImageView) mAttPanel.findViewById(R.id.btnSwitchPic);
        mAttRightBtn.setTag(112);
        mAttRightBtn.setOnClickListener(mClickListener);
        ListView chatListView = (ListView) mAttPanel.findViewById(R.id.chatListView);
        // While speaking, tapping any chat row toggles the control overlay, the same as tapping
        // the background.
        chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mCallStateManager != null && mCallStateManager.isSpeaking()) {
                    actionViewModeChange();
                }
            }
        });

        mTalkChatview = new ChatListView(chatListView, getActivity(), false);

        // pannel 2
        mOpPanel = inflate(getActivity(), 2130903059, null);
        mOpPanel.setTag(111);
        mOpPanel.setOnClickListener(mClickListener);

        mSwitchBtn = (TextView) mOpPanel.findViewById(R.id.chat_switch);
        mSwitchBtn.setTag(102);
        mSwitchBtn.setOnClickListener(mClickListener);

        mFreeBtn = (TextView) mOpPanel.findViewById(R.id.chat_free);
        mFreeBtn.setTag(105);
        mFreeBtn.setOnClickListener(mClickListener);
        // The speaker button's icon reflects the stored speaker state when the panel is built.
        // Taps on tag 105 toggle the real speaker state.
        mFreeBtn.setCompoundDrawablesWithIntrinsicBounds(0, mCallStateManager.getFreeBtnStatus() ? 2130837586 :
                2130837585, 0, 0);

        mHangUpBtn = (TextView) mOpPanel.findViewById(R.id.chat_hang_down);
        mHangUpBtn.setTag(106);
        mHangUpBtn.setTag(R.id.is_send_tracker_flag, StatisticWorkerKey.T1_1V1_BTN_HUNG);
        mHangUpBtn.setOnClickListener(mClickListener);

        mChangeModeBtn = (TextView) mOpPanel.findViewById(R.id.chat_change_mode);
        // The mode button's icon and label are set for the current mode. rotateAnimationChangeMode
        // and onSpeaking set them again after changes.
        mChangeModeBtn.setCompoundDrawablesWithIntrinsicBounds(0, mCallStateManager.isVideo() ? 2130837670 : 2130837669, 0, 0);
        mChangeModeBtn.setText(mCallStateManager.isVideo() ? 2131427424 : 2131427425);
        mChangeModeBtn.setTag(110);
        mChangeModeBtn.setOnClickListener(mClickListener);

        maskViewPager.setAdapter(newControlPanelAdapter());
        maskViewPager.setOnPageChangeListener(new NoEdgeEffectViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Highlights the dot indicator at the selected position. Every page change also goes
            // through actionViewModeChange, which may close the keyboard or picker or toggle the
            // controls while speaking.
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < mDotIvArray.length; i++) {
                    mDotIvArray[i].setSelected(i == position);
                }
                actionViewModeChange();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The loop above reads indexes 0 and 1 of mDotIvArray, so both dots must be assigned
        // before any page change fires.
        mDotIvArray[0] = (ImageView) mRootView.findViewById(R.id.dv_left);
        mDotIvArray[1] = (ImageView) mRootView.findViewById(R.id.dv_right);

        // Opens the pager on the call-controls page.
        maskViewPager.setCurrentItem(1);

    }

    private void initSmileyContainer() {
        ViewStub smileyVs = (ViewStub) mRootView.findViewById(R.id.call_smiley_container);
        // The ViewStub is inflated once here. mSmileyPicker is then the real picker view used by
        // the emoji and back-key logic.
        mSmileyPicker = (SmileyPicker) smileyVs.inflate();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        VoipLog.d(TAG, " density : " + DisplayUtils.getDensity());
        VoipLog.v(TAG, "onCreate");

        // EventBus registration comes first so events raised during onViewCreated and init are
        // received. onDestroy unregisters. The 2 is the subscriber priority.
        EventBus.getDefault().register(this, 2);
        // for sensor
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // set image worker
        mImageWorker = new ImageWorker(this.getActivity());
        mImageWorker.setImageCache(ImageCacheManager.get(this.getActivity(),
                "common_image_cache_2"));
        // onViewCreated runs init. The chat view and mCallToUser it creates are needed by the
        // listener setup just below.
        onViewCreated();
        // mTalkChatview is built in initCallControlContainer, before the early return in
        // onViewCreated. mCallToUser stays null if that return was taken.
        if (mTalkChatview != null) {
            mTalkChatview.setDataChangeListener(chatViewDataChangeListener);
            mTalkChatview.setCallToUser(mCallToUser);
        }
        // 加载聊天记录
        loadMsgFromDb();
        SmileyParser.getInstance().init(GlobalData.app());

        PhotoUploadTask.getInstance().addUploadPhotoDataListener(uploadPhotoDataChangeListener);
    }

    private void reset() {
        // Only the camera-facing flag is reset. onCallEnd calls this after the renders are
        // detached.
        mIsForegroundCamera = true;
    }

    /**
     * True while the mode-flip animation runs. mClickListener ignores every click during that
     * time.
     */
    private boolean mIsRotating = false;

    /**
     * On API 16 the first onResume only clears this flag. Later resumes schedule the delayed
     * rebind.
     */
    private boolean mFirstBind = true;

    @Override
    public void onPause() {
        super.onPause();
        VoipLog.d(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();

        // The statistics branches are checked in order, so BUSY, INVITING_DENY and
        // SEND_INVITE_TIMEOUT count as the recall-panel view even though isInvitePeriod also
        // includes them.
        updateEarMode(mCallStateManager.getCallState());
        if(isShowRecallPanel(mCallStateManager.getCallState())) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.CF_1V1_VIEW, 1);
        } else if(isInvitePeriod(mCallStateManager.getCallState())) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.MC_1V1_VIEW, 1);
        } else if(mCallStateManager.getCallState() == CallState.RINGING) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.RC_1V1_VIEW, 1);
        }else if(mCallStateManager.getCallState() == CallState.SPEAKING) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.T1_1V1_VIEW, 1);
        }

        // If the call is speaking but the engine reports that video has not started, the camera is
        // started again after returning to the screen.
        if (mEngineAdapter != null && !mEngineAdapter.checkStartVideoStatus() && CallStateManager.getsInstance().isSpeaking()) {
            VoipLog.d(TAG, "isLocalCreated is false,and start camera");
            mEngineAdapter.startCamera();
        }

        // on API 16, rebind the small view's video a moment after resuming (skipped on the first resume)
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            // 500 ms after a later resume, the small tile is detached and bound again. If the
            // remote user is large, the small tile is the local user and uses the engine's local
            // flag. If the local user is large, the small tile is the remote user and is bound
            // only when it matches mPendingRemoteId.
            if (!mFirstBind) {
                GlobalData.globalUIHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boolean isMyFullScreen = mVuidOfLargeView.equals(VTAccountManager.getInstance().getVoipId());
                        CallFloatView smallFloatView = mFloatViews.get(getSmallVuid());
                        if (smallFloatView != null) {
                            unbindVideoOfLayout(smallFloatView.getRenderView());
                            bindFloatView(smallFloatView.getUserId(),
                                    !isMyFullScreen ? mEngineAdapter.isLocalCreated() : smallFloatView.getUserId()
                                            .equals(mPendingRemoteId));
                        }

                    }
                }, 500);
            } else {
                mFirstBind = false;
            }
        }

    }

    /**
     * Returns the id of whichever user is not on the large tile. If the local user is large, the
     * result is the remote id; otherwise it is the local id.
     */
    protected String getSmallVuid() {
        return mVuidOfLargeView.equals(VTAccountManager.getInstance().getVoipId()) ? mCallToUser.getVoipIDAsString()
                : VTAccountManager.getInstance().getVoipId();

    }

    @Override
    public void onBackPressed() {
        // Only acts while speaking. A visible emoji picker is closed first and its button reset.
        // Otherwise the button overlay is toggled.
        if (mCallStateManager != null && mCallStateManager.isSpeaking()) {
            //重置表情按键
            if (mSmileyPicker != null && mSmileyPicker.isShown()) {
                setEmojiBtnStyle();
                hideSmileyPicker();
            } else {
                hideAllBtns(!mIsHideAllBtns);
            }
        }
    }

    @Override
    protected void actionViewModeChange() {
        // Closes the top layer in order of priority: first the soft keyboard, then an open emoji
        // picker with its button style reset, and only when neither is open does it toggle the
        // whole button overlay. Outside the speaking state it does nothing.
        if (mCallStateManager.isSpeaking()) {
            KeyBoardUtil.isSoftInputOpen(getActivity(), mTextEt);
            if (mIsKeyboradShown) {
                KeyBoardUtil.hideSoftInput(getActivity());
            } else if (mSmileyPicker != null && mSmileyPicker.isPickerShowed()) {
                hideSmileyPicker();
                setEmojiBtnStyle(1);
            } else {
                hideAllBtns(!mIsHideAllBtns ? true : false);
            }
        }

    }

    @Override
    public void hangupCall() {
        // In a leaving state the call is already ending, so the screen waits 2000 ms and then
        // reports the call as ended. In any other state the call is cancelled through the
        // controller.
        if (mCallStateManager.getCallState() == CallState.LEAVING_ACTIVE
                || mCallStateManager.getCallState() == CallState.LEAVING_POSITIVE) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CallActionController.onActionCallEnded();
                }
            }, 2000);
        } else {
            MakeCallController.cancelCall();
        }

    }

    @Override
    protected void updateOrientation() {
        // Passes the new orientation to every tile. The tile sizes themselves are changed by
        // adjustMarginOnOrientation.
        for (CallFloatView cv : mFloatViews.values()) {
            cv.updateOrientation(mCurrentOrientation);
        }
    }

    @Override
    public int getBuddyType() {
        // 0 stands in for "no remote user" when onViewCreated returned before mCallToUser was set.
        return mCallToUser != null ? mCallToUser.getBuddyType() : 0;
    }

    @Override
    public long getTarget() {
        return mCallToUser != null ? mCallToUser.getVoipID() : 0;
    }

    private String getDisplayName() {
        // Uses the contact name when canUseName allows it, otherwise the formatted phone number.
        // Returns an empty string when there is no remote user.
        return mCallToUser != null ? (mCallToUser.canUseName() ? mCallToUser.getName() : VTPhoneNumUtils
                .formatPhoneNum(mCallToUser.getPhoneNumber())) : "";
    }

    private void onSendInvite(CallState state) {
        // Among invite-period states, only INVITING and INVITING_RING start the timers. States
        // such as BUSY or SEND_INVITE_TIMEOUT do not.
        if (state == CallState.INVITING || state == CallState.INVITING_RING) {
            startTimer();
        }

    }

    private void onRing() {
        startTimer();

    }

    private void onSpeaking() {
        // An audio call with the speaker flag off is routed to the earpiece when talking starts.
        // Video calls and an active speaker flag keep their current routing.
        if (!mCallStateManager.isVideo()
                && !mCallStateManager.getFreeBtnStatus()) {
            VoipLog.d(TAG, "switchSpeaker onSpeaking");
            switchSpeaker(false);
        }

        showOnSpeaking();

        StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.T1_1V1_VIEW, 1);

        // The layout switches to the speaking arrangement. A remote tile still in its ring state
        // hides its info overlay in video mode. The background blur and mask are then updated for
        // talking.
        adjustMargin();
        CallFloatView smallView = mFloatViews.get(mCallToUser.getVoipIDAsString());
        if (smallView != null && smallView.getState() == CallFloatView.STATE_RING
                && mCallStateManager.isVideo()) {
            smallView.hideInfoView();
        }

        setBackgroundBlur();
        setBackgroundMask(false);
        updateFixedTv(-3);
        // startTimer runs only once, so if the invite or ring states already started it, this call
        // changes nothing. notifyRemoteNetwork then sends the local network type to the remote
        // user.
        startTimer();
        notifyRemoteNetwork();

        // Tells the engine the local network type, when known, and the current battery level and
        // charging state. Later battery changes arrive through BatteryStateEvent.
        if (mEngineAdapter != null) {
            String netWorkType = getNetworkName(mCurrentNetworkType);
            if (!TextUtils.isEmpty(netWorkType)) {
                mEngineAdapter.setLocalNetWork(netWorkType);
            }
            mEngineAdapter.setPowerStatus(BatteryReceiver.sPower, BatteryReceiver.sIsCharge);
        }

        // Makes the hardware volume keys control the voice-call stream while talking.
        getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        if (mCallStateManager.isVideo()) {
            showTopBtns(true);
            mChangeModeBtn.setCompoundDrawablesWithIntrinsicBounds(0, 2130837670, 0, 0);
            mChangeModeBtn.setText(2131427424);
        } else {
            showTopBtns(false);
            mChangeModeBtn.setCompoundDrawablesWithIntrinsicBounds(0, 2130837669, 0, 0);
            mChangeModeBtn.setText(2131427425);
        }
        mMaskOpenTv.setVisibility(View.VISIBLE);

        // Checked last so that a 2G network on either side detaches the remote video that the
        // steps above may have set up.
        update2GMode(getNetworkName(mCurrentNetworkType));
    }

    @Override
    protected void update2GMode(String network) {
        VoipLog.d(TAG, "update2GMode : " + network);
        // Applies when either the given network name is "2G" or the remote user is marked as 2G,
        // and only while speaking. Only the remote user's tile is detached and switched to
        // STATE_2G; the local tile is left alone.
        if ((network.equals("2G") || mCallStateManager.isRemote2g()) && mCallStateManager.isSpeaking()) {
            CallFloatView smallView = mFloatViews.get(mCallToUser.getVoipIDAsString());
            unbindVideoOfLayout(smallView.getRenderView());
            smallView.setState(CallFloatView.STATE_2G);
        }
    }

    // < Hold wifi and wake lock to avoid from being sleep.
    private void initLockAndResource() {
        VoipLockUtils.getInstance().holdWifiLock();
        // The Wi-Fi lock is always held. The wake lock is held only for incoming calls.
        if (!mCallStateManager.getIsCallOut()) {
            VoipLockUtils.getInstance().holdWakeLock();
        }
    }

    // < Cancel the timer when the call is ended.
    private void cancelTask() {
        // < Cancel the check call status timer.
        if (mCheckVoipCallStatusTimerTask != null) {
            // Each task is cancelled and set to null. A second call, such as onDestroy after
            // onCallEnd, finds nulls and does nothing.
            mCheckVoipCallStatusTimerTask.cancel();
            mCheckVoipCallStatusTimerTask = null;
        }
        if (mUpdateEndTimerTask != null) {
            mUpdateEndTimerTask.cancel();
            mUpdateEndTimerTask = null;
        }
        if (mCheckNetworkQualityTask != null) {
            mCheckNetworkQualityTask.cancel();
            mCheckNetworkQualityTask = null;
        }
    }

    @Override
    public void onDestroy() {
        // Teardown order: timers, tiles, handler, network receiver, data listeners, image worker,
        // engine reference, EventBus, then the proximity lock.
        super.onDestroy();
        VoipLog.v("SingleCallView onDestroy ");
        cancelTask();

        for (CallFloatView cv : mFloatViews.values()) {
            cv.destroy();
        }

        if (mHandler != null) {
            // Removing all callbacks drops delayed work still pending on the handler, such as the
            // 2000 ms call-ended post, auto hang-up, or the mode-flip message. The handler is then
            // set to null.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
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

        // With the engine reference null, the null checks in the event handlers and timer tasks
        // skip engine work that runs late.
        mEngineAdapter = null;
        EventBus.getDefault().unregister(this);
        VoipLockUtils.getInstance().releaseProximityLock();
        mHasDestory = true;
        if (mCallToUser != null) {
            // Marks the conversation with the remote user as read when the call screen is
            // destroyed.
            MessageFeedsFragment.sendReadAck(mCallToUser.getVoipID(), mCallToUser.getBuddyType(), true);
        }
    }

    private boolean mHasDestory = false;

    // < Cancel the timers, unbind the videos and hide the float views.
    private void onCallEnd() {
        // Every layout registered in mLayoutMap is detached before the tiles are hidden, so no
        // engine render stays attached to a hidden tile.
        cancelTask();

        for (RelativeLayout renderView : mLayoutMap.keySet()) {
            unbindVideoOfLayout(renderView);
        }

        setFloatViewsVisibility(View.GONE);
        reset();
        // Also resets the camera-facing flag and removes the in-call notification.
        NotificationUtils.removeNotification(VTalkApplication.getInstance(), NotificationUtils.INCALL_NOTIFICATON_ID);

    }

    private OnClickListener mClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clicks are ignored during the flip animation and for views without a tag.
            if (mIsRotating || v.getTag() == null) {
                return;
            }
            // A view that also carries the tracker-flag tag sends one statistics count before its
            // action runs.
            if (v.getTag(R.id.is_send_tracker_flag) != null) {
                StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", (String)v.getTag(R.id.is_send_tracker_flag), 1);
            }
            try {
                // The tag goes through String.valueOf and then Integer.valueOf, so a tag that is
                // not numeric throws NumberFormatException, which is logged below and the click is
                // ignored.
                int tag = Integer.valueOf(String.valueOf(v.getTag()));
                switch (tag) {
                    // Tag 97 is the minimize button from initCallTopContainer.
                    case 97:
                        CallActionController.onActionCallMinimise();
                        break;
                    case 101:
                        // Toggles audio mute on a pool thread, and only while speaking.
                        if (mCallStateManager.isSpeaking()) {
                            ThreadPool.runOnPool(new Runnable() {
                                @Override
                                public void run() {
                                    if (mEngineAdapter != null) {
                                        if (mEngineAdapter.isMuteAudio()) {
                                            mEngineAdapter.unMuteAudio();
                                        } else {
                                            mEngineAdapter.muteAudio();
                                        }

                                    }
                                }
                            });
                        }
                        break;
                    case 103:
                        // Toggles video mute only in video mode. Although the guard also allows
                        // the invite period, the toggle itself happens only while speaking, so
                        // during the invite period the tap does nothing.
                        if (mCallStateManager.isVideo()
                                && (isInvitePeriod(mCallStateManager.getCallState()) || mCallStateManager.isSpeaking())) {
                            if (mEngineAdapter.isMuteVideo()) {
                                if (mCallStateManager.isSpeaking()) {
                                    mEngineAdapter.unMuteVideo();
                                }
                            } else if (mCallStateManager.isSpeaking()) {
                                mEngineAdapter.muteVideo();
                            }
                        }
                        break;
                    case 104:
                        CallActionController.onActionAddUser();
                        break;
                    case 105:
                        // The speaker state is read and inverted on the pool thread.
                        // switchSpeakerForce is used so the change applies whatever the call mode.
                        ThreadPool.runOnPool(new Runnable() {
                            @Override
                            public void run() {
                                switchSpeakerForce(!VoipMediaUtils.getInstance().isSpeakerphoneOn());
                            }
                        });
                        break;
                    // The hang-up button ends the call. The invite button is made unclickable first.
                    case 106:
                        mInviteBtn.setClickable(false);
                        // Outgoing calls also record a caller-side statistics event. Analytics
                        // then tell a hang-up during talk apart from cancelling before the call
                        // connects.
                        if (CallStateManager.getsInstance().getIsCallOut()) {
                            StaticticsWorkerHelper.detectCallOutWrong();
                        }
                        VoipLog.v("cancel for self");
                        MobclickAgent.onEvent(GlobalData.app(), "call_cancel_for_normal");
                        if (mCallStateManager.isSpeaking()) {
                            MobclickAgent.onEvent(GlobalData.app(), "hang_up_call");
                            if (mCallStateManager.getIsCallOut()) {
                                MobclickAgent.onEvent(GlobalData.app(), "hang_up_call_by_caller");
                            }
                        } else {
                            MobclickAgent.onEvent(GlobalData.app(), "cancel_call");
                        }
                        hangupCall();
                        break;
                    case 112:
                        // Opens the photo picker only when the engine has started and the call is
                        // speaking. A fast double tap shows a toast and returns before the click
                        // finishes. At most 6 photos can be picked. The result comes back as
                        // request code 1 in onFragmentResult.
                        if (mEngineAdapter != null && mEngineAdapter.hasStarted() && CallStateManager.getsInstance().isSpeaking()) {
                            if(CommonUtils.isFastDoubleClick()) {
                                ToastUtils.showCallToast(getActivity(), 2131427790);
                                return;
                            }
                            KeyBoardUtil.hideSoftInput(getActivity());
                            PhotoPickerFragment.isShown = true;
                            Bundle bundle = new Bundle();
                            bundle.putInt("max_selected_count", 6);
                            Fragment fragment = FragmentNaviUtils.addFragment(getActivity(), android.R.id.content, PhotoPickerFragment.class,
                                    bundle, true, true, true);
                            if (fragment instanceof PhotoPickerFragment) {
                                if (getActivity() instanceof FragmentDataListener) {
                                    ((PhotoPickerFragment) fragment).initDataResult(
                                            1, (FragmentDataListener) getActivity());
                                }
                            }
                        }
                        break;
                    case 114:
                        // Sends non-empty text and clears the input. Clearing fires
                        // afterTextChanged, which switches the right button back to tag 112, the
                        // photo button.
                        if (mTextEt != null && !TextUtils.isEmpty(mTextEt.getText())) {
                            savedTalkInfoToDatabase(mTextEt.getText().toString());
                            mTextEt.setText("");
                        }
                        break;
                    case 113:
                        StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.T1_1V1_BTN_EMOJI, 1);
                        // The picker is tied to mTextEt before toggling. If it is showing, it
                        // hides and the keyboard opens; otherwise the keyboard hides and the
                        // picker opens.
                        if (mSmileyPicker != null) {
                            mSmileyPicker.setEditText(mTextEt, true);
                        }
                        setEmojiBtnStyle();

                        if (mSmileyPicker != null && mSmileyPicker.isPickerShowed()) {
                            hideSmileyPicker();

                            HttpDownloader.showSoftKeyboard(getActivity(), mTextEt);
                            // While the keyboard appears, the upper layout's height is pinned to
                            // the value derived from the keyboard. It is released 500 ms later.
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
                    case 111:
                        if (CallStateManager.getsInstance().isSpeaking()) {
                            actionViewModeChange();
                        }
                        break;
                    case 110:
                        // Counts which direction the flip goes, based on the mode before the flip.
                        if (mCallStateManager.isVideo()) {
                            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.T1_1V1_BTN_TURN_AUDIO, 1);
                        } else {
                            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.T1_1V1_BTN_TURN_VIDEO, 1);
                        }
                        // The flip needs a started engine. The 3D rotation turns around the centre
                        // of the root view over 800 ms and keeps its final transform.
                        if (mEngineAdapter != null && mEngineAdapter.hasStarted()) {
                            float centerX = mRootView.getWidth() / 2.0f;
                            float centerY = mRootView.getHeight() / 2.0f;
                            Rotate3dAnimation flip = new Rotate3dAnimation(centerX, centerY, true);
                            flip.setDuration(800);
                            flip.setFillAfter(true);

                            flip.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    // Each tile prepares for the flip using the mode before the
                                    // change. mIsRotating blocks clicks until onAnimationEnd.
                                    mIsRotating = true;
                                    for (CallFloatView cv : mFloatViews.values()) {
                                        cv.updateViewBeforeAnimation(mCallStateManager.isVideo());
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

                            mRootView.startAnimation(flip);

                            // ROTATE_ANIMATION_CHANGE_MODE is posted 700 ms after the start, so
                            // the mode changes just before the 800 ms flip ends.
                            if (mCallStateManager.isVideo()) {
                                mHandler.sendEmptyMessageDelayed(ROTATE_ANIMATION_CHANGE_MODE, 700);
                            } else {
                                mHandler.sendEmptyMessageDelayed(ROTATE_ANIMATION_CHANGE_MODE, 700);
                            }
                        }
                        break;
                    case 102:
                        // The camera switch runs on a pool thread in video mode, either while
                        // speaking or during the invite period. The facing flag is flipped on that
                        // thread together with the engine call.
                        if (mCallStateManager.isVideo()
                                && (mCallStateManager.isSpeaking() || isInvitePeriod(mCallStateManager.getCallState()))) {
                            ThreadPool.runOnPool(new Runnable() {
                                @Override
                                public void run() {
                                    if (mEngineAdapter != null) {
                                        mIsForegroundCamera = !mIsForegroundCamera;
                                        mEngineAdapter.switchCamera();
                                    }
                                }
                            });

                        }
                        break;
                    case 108:
                        // Accept as audio, after the network check. The toast shows, the speaker
                        // is forced off, and the mode is set to audio before acceptCall(false).
                        // Because the mode is now audio, both bindFloatView calls take the audio
                        // branch, which detaches any render and sets STATE_AUDIO.
                        acceptNetworkCheck(new AcceptCallback() {
                            @Override
                            public void accept() {
                                if (mEngineAdapter != null) {
                                    ToastUtils.showCallToast(getActivity(), 2131428092);
                                    switchSpeakerForce(false);
                                    onModeChanged(false);
                                    MakeCallController.acceptCall(false);
                                    bindFloatView(VTAccountManager.getInstance().getVoipId(), false);
                                    bindFloatView(mCallToUser.getVoipIDAsString(), false);
                                }
                            }

                            @Override
                            public void reject() {
                                VoipLog.v("cancel for reject");
                                MobclickAgent.onEvent(GlobalData.app(), "call_cancel_for_normal");
                                hangupCall();
                            }
                        });
                        break;
                    case 109:
                        // Accept as video. The accept time is recorded before the engine accept,
                        // and onModeChanged(true) then reapplies the current state in video mode.
                        acceptNetworkCheck(new AcceptCallback() {
                            @Override
                            public void accept() {
                                CallStateManager.getsInstance().setAcceptTime(System.currentTimeMillis());
                                MakeCallController.acceptCall(true);
                                onModeChanged(true);
                                MobclickAgent.onEvent(GlobalData.app(), "accept_call_success");
                                VoipLog.v("accept_call");
                            }

                            @Override
                            public void reject() {
                                VoipLog.v("cancel for reject");
                                MobclickAgent.onEvent(GlobalData.app(), "call_cancel_for_normal");
                                hangupCall();
                            }
                        });
                        break;
                    case 118:
                        // Redial. The pending AUTO_HANGUP is cancelled first so the screen does
                        // not close during the new call. The local tile's foreground view is
                        // hidden, and tone and vibration stop before reCallToUser.
                        mHandler.removeMessages(AUTO_HANGUP);
                        mFloatViews.get(VTAccountManager.getInstance().getVoipId()).hideForegroundView(true);
                        VoipMediaUtils.getInstance().stopToneAndVibrate();
                        MakeCallController.reCallToUser(mCallToUser);
                        break;
                    case 122:
                        // Invite more people. The ids of everyone already joined go in as a
                        // filter, at most 2 users can be chosen, and the result returns as request
                        // code 100.
                        if (mEngineAdapter.hasStarted() && getActivity() != null) {
                            KeyBoardUtil.hideSoftInput(getActivity());
                            Bundle bundle = new Bundle();
                            ArrayList<String> filterVuids = new ArrayList<String>();
                            for (User user : CallStateManager.getsInstance().getJoinedUsers()) {
                                filterVuids.add(user.getVoipIDAsString());
                            }

                            bundle.putInt("maxChoosedUsers", 2);
                            bundle.putStringArrayList("filterUsers", filterVuids);
                            Fragment fragment = FragmentNaviUtils.addFragment(getActivity(),
                                    android.R.id.content, ChooseMultiUserFragment.class, bundle, true, true, true);
                            if (fragment instanceof ChooseMultiUserFragment) {
                                if (getActivity() instanceof FragmentDataListener) {
                                    ((ChooseMultiUserFragment) fragment).initDataResult(
                                            100, (FragmentDataListener) getActivity());
                                }
                            }
                        }
                        break;
                    case 121:
                        // Tag 121 is set on every tile by addFloatView. In audio mode a tile tap
                        // toggles the controls. In video mode, tapping the large tile toggles the
                        // controls, and tapping the small tile swaps the two only when
                        // isBackgroundState is true.
                        if (mCallStateManager.isSpeaking() && v instanceof CallFloatView) {
                            if (!mCallStateManager.isVideo()) {
                                actionViewModeChange();
                            } else {
                                CallFloatView cv = (CallFloatView) v;
                                if (!mVuidOfLargeView.equals(cv.getUserId())) {
                                    if (cv.isBackgroundState()) {
                                        switchLocalAndRemoteVideo(cv.getUserId());
                                    }
                                } else {
                                    actionViewModeChange();
                                }

                            }

                        }
                        break;
                }
            } catch (NumberFormatException nfe) {
                VoipLog.e(nfe);
            }
        }
    };

    private boolean isInvitePeriod(CallState state) {
        // States in which the call is still being set up from the caller's side. Only INVITING and
        // INVITING_RING start timers through onSendInvite.
        return state == CallState.SEND_INVITE || state == CallState.INVITING
                || state == CallState.SEND_INVITE_TIMEOUT || state == CallState.BUSY
                || state == CallState.INVITING_DENY || state == CallState.INVITING_RING;
    }

    private boolean isShowRecallPanel(CallState state) {
        // States for which onResume counts the recall-panel view. BUSY, INVITING_DENY and
        // SEND_INVITE_TIMEOUT are also in isInvitePeriod.
        return state == CallState.SEND_INVITE_TIMEOUT || state == CallState.CALL_TIMEOUT
                || state == CallState.OFFLINE || state == CallState.END_ON_ERROR
                || state == CallState.ENGINE_ERR || state == CallState.BUSY
                || state == CallState.INVITING_DENY;
    }

    private void cancelAfterRecallPanel(CallState state) {
        mHandler.removeMessages(AUTO_HANGUP);
        mHandler.sendEmptyMessageDelayed(AUTO_HANGUP, 6 * 1000);
    }

    @Override
    public void setOrientation(int oreitation) {
        // Relayout happens only when the orientation actually changes, so repeated sensor reports
        // with the same value cost nothing.
        if (mOrientation != oreitation) {
            mOrientation = oreitation;
            adjustMarginOnOrientation();
        }
    }

    private void updateRingContainer(CallState state) {
        // Only on the lock screen. The ring container is always hidden, and entering RINGING
        // starts the fall animation built in onViewCreated.
        if (mIsLockScreen) {
            mRingContainer.setVisibility(View.GONE);
            if (state == CallState.RINGING) {
                mFallAnimator.start();
            }
        }
    }

    private void updateBottomBarBtns(CallState state) {
        // Hides the bottom area in every state.
        hideBottomArea();
    }

    private void startTimer() {
        // < avoid starting the timer tasks more than once
        if (!mHasStartTimer) {
            mHasStartTimer = true;
            // All three tasks share the one Timer from CallStateManager. The elapsed-time task
            // runs every 1000 ms from 0, the end-time task runs every 60000 ms from 0, and the
            // network check waits 30000 ms and then repeats every CHECK_NETWORK_QUALITY_PERIOD.
            // mHasStartTimer is not cleared in this class, so later calls from onSendInvite,
            // onRing or onSpeaking schedule nothing.
            Timer timer = CallStateManager.getsInstance().initCheckNetworkAndElapseTimer();
            if (mCheckVoipCallStatusTimerTask == null)
                mCheckVoipCallStatusTimerTask = new CheckVoipCallStatusTimerTask();
            timer.schedule(mCheckVoipCallStatusTimerTask, 0, 1000);

            if (mUpdateEndTimerTask == null)
                mUpdateEndTimerTask = new UpdateEndTimerTask();
            timer.schedule(mUpdateEndTimerTask, 0,
                    UPDATE_END_TIME_PERIOD);

            if (mCheckNetworkQualityTask == null) {
                mCheckNetworkQualityTask = new CheckNetworkQualityTask();
            }
            timer.schedule(mCheckNetworkQualityTask, 30000,
                    CHECK_NETWORK_QUALITY_PERIOD);
        }
    }

    @Override
    protected void notifyRemoteNetwork() {
        // Sends the local network name under the key "remote_network" only when the name is
        // non-empty. The receiving side of case 126 below reads the same key.
        String netWorkType = getNetworkName(mCurrentNetworkType);
        if (!TextUtils.isEmpty(netWorkType)) {
            mPassInfo = new JsonObject();
            mPassInfo.put("remote_network", netWorkType);
            MakeCallController
                    .singlePassInfo(mCallToUser, mCallStateManager.isVideo(), mPassInfo.toJsonString());
        }
    }

    @Override
    protected void onModeChanged(boolean isVideo) {
        // Stores the new mode and then re-runs the full state update, so timers, layout and
        // speaker follow the new mode.
        mCallStateManager.setIsVideoMode(isVideo);
        VoipLog.d(TAG, "switchSpeaker onModeChanged state = " + mCallStateManager.getCallState());
        updateByCallState(mCallStateManager.getCallState());
    }

    private void checkJoin() {
        // Joins the engine room only when the engine has loaded and this user has not joined yet.
        // Repeated state events therefore cause at most one join.
        if (mEngineAdapter != null && !mEngineAdapter.hasMeJoined() && mEngineAdapter.getHasLoad()) {
            if (mEngineAdapter != null && !mEngineAdapter.hasMeJoined() && mEngineAdapter.getHasLoad()) {
                mEngineAdapter.joinRoom();
            }
        }
    }

    private void processCallStateByEngine(CallState state) {
        // Any of the active states (inviting, ringing or speaking) makes sure the engine room has
        // been joined.
        switch (state) {
            case INVITING:
            case INVITING_RING:
            case RINGING:
            case SPEAKING:
                checkJoin();
                break;
            default:
                break;
        }
    }

    private void updateByCallState(CallState state) {
        // 根据通话状态更新ui
        mCallStatusTv.setText(getEventMsg(state));

        // The status text and engine join come first, then the state-specific branch. Bottom bar,
        // ring container and ear mode are updated at the end for every state.
        processCallStateByEngine(state);

        if (isInvitePeriod(state)) {
            onSendInvite(state);
        } else if (state == CallState.RINGING) {
            onRing();
        } else if (state == CallState.SPEAKING) {
            // Entering SPEAKING applies the speaking UI and then tells the controller that talking
            // has started.
            onSpeaking();
            CallActionController.onActionSpeaking();
        } else if (state == CallState.INVITING_DENY
                || state == CallState.OFFLINE
                || state == CallState.SEND_INVITE_TIMEOUT) {

        } else if (state == CallState.LEAVING_ACTIVE || state == CallState.LEAVING_POSITIVE) {
            // Leaving states tear down the call UI here. hangupCall handles the delayed end for
            // those states.
            onFinish();
        } else if (state == CallState.END_ON_ERROR) {
            hangupCall();
        } else if (state == CallState.IDLE) {
            CallActionController.onActionCallEnded();
        }
        updateBottomBarBtns(state);

        updateRingContainer(state);

        updateEarMode(state);

    }

    private void onFinish() {
        // The floating video window is removed before the call-end cleanup detaches renders and
        // hides tiles.
        FloatVideoWindow.getInstance().removeFloatVideoView();
        VoipLog.v("SingleCallViewonFinish");
        onCallEnd();
    }

    /**
     * Remembers whether the last reading was 0.0, so only a change in the reading triggers work.
     */
    private boolean mHasProximityActived = false;

    @Override
    protected void updateModeByProximityValue(float value) {
        // Acts only in video mode and only on changes. A reading of 0.0 switches to the earpiece,
        // tells the remote user audio, and stops video. The next non-zero reading restores the
        // speaker, tells the remote user video, and restarts camera and video. The stored mode
        // itself never changes here.
        if (value == 0.0) {
            if (!mHasProximityActived) {
                mHasProximityActived = true;
                if (mCallStateManager.isVideo()) {
                    switchSpeaker(false);
                    if (mCallToUser != null) {
                        MakeCallController.singlePassInfo(mCallToUser, false, null);
                    }
                    mEngineAdapter.stopVideo();
                }
            }
        } else {
            if (mHasProximityActived) {
                mHasProximityActived = false;
                if (mCallStateManager.isVideo()) {
                    switchSpeaker(true);
                    if (mCallToUser != null) {
                        MakeCallController.singlePassInfo(mCallToUser, true, null);
                    }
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

    private class NetworkConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every connectivity broadcast refreshes the network note while the view still has an
            // activity.
            if (getActivity() != null) {
                updateNetworkStatusNote();
            }

        }

    }

    @Override
    public void init() {
        super.init();

        // The receiver is created once and registered only when the activity exists and is not
        // finishing. onDestroy unregisters it through getContext().
        if (mNetworkConnectionChangeReceiver == null) {
            mNetworkConnectionChangeReceiver = new NetworkConnectionChangeReceiver();
            if (getActivity() != null && !getActivity().isFinishing())
                getActivity().registerReceiver(
                        mNetworkConnectionChangeReceiver,
                        new IntentFilter(
                                ConnectivityManager.CONNECTIVITY_ACTION));
        }

        // The engine is set up before the state is applied, so updateByCallState can join the
        // room.
        initMiEngine();
        mCallLog = mCallStateManager.getCallLog();
        updateNetworkStatusNote();
        VoipLog.d(TAG, "switchSpeaker init state = " + mCallStateManager.getCallState());
        updateByCallState(mCallStateManager.getCallState());
        if (mEngineAdapter != null) {
            // After the state update, mPendingRemoteId takes the engine's stored remote uid, so a
            // view rebuilt mid-call knows an existing remote stream before refreshCurrentLayouts
            // binds.
            mPendingRemoteId = mEngineAdapter.getPendingRemoteUid();
        }
        refreshCurrentLayouts();
        hideBeforeSpeaking();
    }

    private void refreshCurrentLayouts() {

        // In video mode the local tile is bound using the engine's local-stream flag. While
        // speaking, the remote tile is bound in video mode only if its id equals mPendingRemoteId;
        // in audio mode it always gets the audio state.
        if (mCallStateManager.isVideo()) {
            bindFloatView(VTAccountManager.getInstance().getVoipId(), mEngineAdapter.isLocalCreated());
        }
        if (mCallStateManager.isSpeaking()) {
            if (mCallStateManager.isVideo()) {
                bindFloatView(mCallToUser.getVoipIDAsString(), mPendingRemoteId.equals(mCallToUser.getVoipIDAsString()));
            } else {
                bindFloatView(mCallToUser.getVoipIDAsString(), false);
            }
        }
    }

    private boolean addFloatView(User user) {
        boolean addResult = false;
        // A null user or an id that already has a tile is skipped, so the method returns false and
        // nothing is added. New tiles start in STATE_RING with tag 121 so their taps reach
        // mClickListener.
        if (user != null && !mFloatViews.containsKey(user.getVoipIDAsString())) {
            CallFloatView floatView = new CallFloatView(getActivity());
            floatView.setImageWorker(mImageWorker);
            floatView.setUser(user);
            floatView.setState(CallFloatView.STATE_RING);
            floatView.setTag(121);
            floatView.setOnClickListener(mClickListener);
            mFloatContainer.addView(floatView);
            mFloatViews.put(user.getVoipIDAsString(), floatView);
            mLayoutMap.put(floatView.getRenderView(), floatView.getLayoutId());
            addResult = true;
        }
        return addResult;

    }

    private void hideBeforeSpeaking() {
        // On the lock screen both tiles stay hidden until talking starts. The minimize control
        // shows only on outgoing calls.
        if (mIsLockScreen) {
            if (!mCallStateManager.getIsCallOut()) {
                minimizeBtnLayout.setVisibility(View.GONE);
            } else {
                minimizeBtnLayout.setVisibility(View.VISIBLE);
            }
            mFloatViews.get(VTAccountManager.getInstance().getVoipId()).setVisibility(View.GONE);
            mFloatViews.get(mCallToUser.getVoipIDAsString()).setVisibility(View.GONE);
        }
    }

    private void showOnSpeaking() {
        // Reverses hideBeforeSpeaking on the lock screen. onSpeaking calls this at the start of
        // the talking state.
        if (mIsLockScreen) {
            minimizeBtnLayout.setVisibility(View.VISIBLE);
            mFloatViews.get(VTAccountManager.getInstance().getVoipId()).setVisibility(View.VISIBLE);
            mFloatViews.get(mCallToUser.getVoipIDAsString()).setVisibility(View.VISIBLE);
        }
        VoipLog.d("mMinimizeBtn showOnSpeaking" + mMinimizeBtn.getVisibility());
    }

    // < set the margin of all children views
    private void adjustMargin() {
        // No tiles means nothing to arrange. Otherwise the speaking state chooses between the two
        // layouts.
        if (mFloatViews.size() == 0) {
            return;
        }
        if (mCallStateManager.isSpeaking()) {
            adjustMarginOnSpeaking();
        } else {
            adjustMarginBeforeSpeaking();
        }
    }

    private void adjustMarginBeforeSpeaking() {
        VoipLog.d(TAG,"adjustMarginBeforeSpeaking");
        // Before talking, the remote tile is inset: width SCREEN_WIDTH - 100, height SCREEN_HEIGHT
        // - 180, at offset (50, 60). For example, a 1080 x 1920 screen gives a 980 x 1740 tile.
        // The top container uses the same offset.
        CallFloatView largeView = mFloatViews.get(mCallToUser.getVoipIDAsString());
        if (largeView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) largeView.getLayoutParams();
            params.width = CallFloatView.SCREEN_WIDTH - 100;
            params.height = CallFloatView.SCREEN_HEIGHT - 180;
            params.leftMargin = 50;
            params.topMargin = 60;
            largeView.setCurrentSize(params.width, params.height);
            largeView.setLarge(true);
            largeView.setLayoutParams(params);

            RelativeLayout.LayoutParams paramsMiddleTop = (RelativeLayout.LayoutParams) mCallTopContainer.getLayoutParams();
            paramsMiddleTop.leftMargin = 50;
            paramsMiddleTop.topMargin = 60;
            mCallTopContainer.setLayoutParams(paramsMiddleTop);
        }
        // The local tile sits at the top right at small size, with a right margin of 100 and a top
        // margin of 50 plus the status bar on MIUI V6. It is brought to the front so it draws
        // above the remote tile.
        CallFloatView rightTopView = mFloatViews.get(VTAccountManager.getInstance().getVoipId());
        if (rightTopView != null) {
            RelativeLayout.LayoutParams params0 = (RelativeLayout.LayoutParams) rightTopView.getLayoutParams();
            params0.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params0.width = CallFloatView.SMALL_WIDTH;
            params0.height = CallFloatView.SMALL_HEIGHT;
            params0.rightMargin = 100;
            params0.topMargin = 50;
            if(BaseActivity.isMIUIV6) {
                params0.topMargin = params0.topMargin + FloatVideoView.getStatusBarHeight();
            }
            rightTopView.setCurrentSize(params0.width, params0.height);
            rightTopView.setLarge(false);
            rightTopView.bringToFront();
            rightTopView.setLayoutParams(params0);
        }

    }

    private void adjustMarginOnSpeaking() {
        VoipLog.d(TAG,"adjustMarginOnSpeaking");
        // The tile under mVuidOfLargeView, which may be either user after a swap, fills the whole
        // screen at (0, 0) for the current orientation.
        CallFloatView largeView = mFloatViews.get(mVuidOfLargeView);
        largeView.setCanMove(true);
        if (largeView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) largeView.getLayoutParams();
            params.width = getScreenWidth();
            params.height = getScreenHeight();
            params.leftMargin = 0;
            params.topMargin = 0;
            largeView.setCurrentSize(params.width, params.height);
            largeView.setLarge(true);
            largeView.setLayoutParams(params);
        }
        int left = (getScreenWidth() - CallFloatView.SMALL_WIDTH)/2;
        if(!mCallStateManager.isVideo()){
            left = (getScreenWidth() - CallFloatView.LARGE_WIDTH)/2;
        }

        // The small tile is the one not under mVuidOfLargeView.
        CallFloatView rightTopView = mFloatViews.get(mVuidOfLargeView.equals(VTAccountManager.getInstance().getVoipId())?mCallToUser.getVoipIDAsString():VTAccountManager.getInstance().getVoipId());
        rightTopView.setCanMove(true);
        if (rightTopView != null) {
            RelativeLayout.LayoutParams paramsRight = (RelativeLayout.LayoutParams) rightTopView.getLayoutParams();
            paramsRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            // Video mode gives the small tile the orientation-aware small size and a 50 px right
            // margin. Audio mode gives it LARGE_WIDTH x LARGE_HEIGHT, and left becomes its right
            // margin, which centres it. For example, with a 1080 px screen and a 400 px
            // LARGE_WIDTH, the margin is 340.
            if(mCallStateManager.isVideo()) {
                paramsRight.width = getSmallWidth();
                paramsRight.height = getSmallHeight();
                rightTopView.setCurrentSize(paramsRight.width, paramsRight.height);
            }else{
                paramsRight.width = CallFloatView.LARGE_WIDTH;
                paramsRight.height = CallFloatView.LARGE_HEIGHT;
            }
            paramsRight.rightMargin = mCallStateManager.isVideo()?50:left;
            paramsRight.topMargin = 0;
            if(BaseActivity.isMIUIV6) {
                paramsRight.topMargin = paramsRight.topMargin + FloatVideoView.getStatusBarHeight();
            }

            rightTopView.setLarge(false);
            rightTopView.bringToFront();
            rightTopView.setLayoutParams(paramsRight);
        }

        // The top container returns to (0, 0). The minimize control becomes visible and the status
        // and message lines hide, because the tiles now carry the call display.
        RelativeLayout.LayoutParams paramsMiddleTop = (RelativeLayout.LayoutParams) mCallTopContainer.getLayoutParams();
        paramsMiddleTop.leftMargin = 0;
        paramsMiddleTop.topMargin = 0;
        mCallTopContainer.setLayoutParams(paramsMiddleTop);

        minimizeBtnLayout.setVisibility(View.VISIBLE);
        mCallMsgTv.setVisibility(View.GONE);
        mCallStatusTv.setVisibility(View.GONE);

        // Tells the controller that the engine layout changed after the resize.
        VtalkEventController.onActionEngineChange();
    }

    private void adjustMarginOnOrientation() {
        // Resizes both tiles for the new orientation and then rebinds them, because the engine
        // render needs the new size passed through bindFloatView.
        boolean isLargeMyself = mVuidOfLargeView.equals(VTAccountManager.getInstance().getVoipId());

        boolean isLandscape = mOrientation == Configuration.ORIENTATION_LANDSCAPE;
        CallFloatView largeView = mFloatViews.get(mVuidOfLargeView);
        if (largeView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) largeView.getLayoutParams();
            params.width = getScreenWidth();
            params.height = getScreenHeight();
            largeView.setCurrentSize(params.width, params.height);
            largeView.setLayoutParams(params);
            largeView.setLandscape(isLandscape);
            if (mEngineAdapter != null) {
                // A stream exists for the large user if that user is local and the engine reports
                // a local stream, or if that user is remote and is the pending remote id.
                bindFloatView(largeView.getUserId(), isLargeMyself ? mEngineAdapter.isLocalCreated() : mVuidOfLargeView
                        .equals(mPendingRemoteId));
            }

        }
        // video
        int margin = (getScreenWidth() - getSmallWidth())/2;
        CallFloatView smallView = mFloatViews.get(isLargeMyself ? mCallToUser.getVoipIDAsString() : VTAccountManager.getInstance()
                .getVoipId());
        if (smallView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) smallView.getLayoutParams();
            // Before talking, the right margin centres the small tile. While speaking it keeps its
            // current margin.
            if(!mCallStateManager.isSpeaking()) {
                params.rightMargin = margin;
            }
            params.width = getSmallWidth();
            params.height = getSmallHeight();
            smallView.setCurrentSize(params.width, params.height);
            smallView.setLayoutParams(params);
            smallView.setLandscape(isLandscape);
            // A small tile still in STATE_RING is not rebound. Its stream flag uses the opposite
            // user from the large-tile case.
            if (smallView.getState() != CallFloatView.STATE_RING && mEngineAdapter != null) {
                bindFloatView(smallView.getUserId(),
                        isLargeMyself ? smallView.getUserId().equals(mPendingRemoteId) : mEngineAdapter.isLocalCreated());
            }
        }
    }

    private void adjustMarginOnRotate() {
        // Runs after a mode flip. On a switch to audio while the remote user is large, the two
        // tiles swap so the local user becomes large. The remote tile is then placed as the small
        // or centred tile.
        boolean isLargeMyself = mVuidOfLargeView.equals(VTAccountManager.getInstance().getVoipId());
        String vuidOfSmall = isLargeMyself ? mCallToUser.getVoipIDAsString() : VTAccountManager.getInstance().getVoipId();

        if (!mCallStateManager.isVideo() && !isLargeMyself) {
            switchSmallAndLarge(vuidOfSmall);
        }

        // video
        CallFloatView smallView = mFloatViews.get(mCallToUser.getVoipIDAsString());
        if (smallView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) smallView.getLayoutParams();

            int margin = 0;
            // Video mode gives the small size with a 10 dp left margin. Audio mode gives the large
            // size, centred by a left margin of (screen width - LARGE_WIDTH) / 2. Both modes use a
            // top margin of 56.67 dp.
            if(mCallStateManager.isVideo()) {
                margin = (getScreenWidth() - CallFloatView.SMALL_WIDTH) / 2;
                params.width = CallFloatView.SMALL_WIDTH;
                params.height = CallFloatView.SMALL_HEIGHT;
                smallView.setCurrentSize(params.width, params.height);
            }else{
                margin = (getScreenWidth() - CallFloatView.LARGE_WIDTH) / 2;
                params.width = CallFloatView.LARGE_WIDTH;
                params.height = CallFloatView.LARGE_HEIGHT;
            }

            params.leftMargin = mCallStateManager.isVideo()?DisplayUtils.dip2px(10.0f):margin;
            params.topMargin = DisplayUtils.dip2px(56.67f);

            smallView.setLayoutParams(params);
        }


    }

    private int getScreenWidth() {
        // Landscape uses the landscape screen constants and portrait uses the portrait ones.
        // getScreenHeight follows the same rule.
        return mOrientation == Configuration.ORIENTATION_LANDSCAPE ? CallFloatView.LANDSCAPE_SCREEN_WIDTH : CallFloatView.SCREEN_WIDTH;
    }

    private int getScreenHeight() {
        return mOrientation == Configuration.ORIENTATION_LANDSCAPE ? CallFloatView.LANDSCAPE_SCREEN_HEIGHT : CallFloatView.SCREEN_HEIGHT;
    }

    private int getSmallWidth() {
        // In landscape the small tile's width and height swap. For example, a 240 x 320 portrait
        // tile becomes 320 x 240 in landscape.
        return mOrientation == Configuration.ORIENTATION_LANDSCAPE ? CallFloatView.SMALL_HEIGHT : CallFloatView.SMALL_WIDTH;
    }

    private int getSmallHeight() {
        return mOrientation == Configuration.ORIENTATION_LANDSCAPE ? CallFloatView.SMALL_WIDTH : CallFloatView.SMALL_HEIGHT;
    }

    public void onEventMainThread(CallStateManager.CallStateChangeEvent event) {
        // Events without a state are dropped. Every other state change goes through
        // updateByCallState.
        if (event != null && event.callState != null) {

            VoipLog.v("ONENIGHT", "SingleCallView onEventMainThread state=" + event.callState);
            VoipLog.d(TAG, "switchSpeaker onEventMainThread state = " + event.callState);
            updateByCallState(event.callState);
        }

    }

    public void onEventMainThread(UserProfileManager.UsersUpdateEvent event) {
        // Only the first user in the event is read, and only a non-empty avatar updates a tile. A
        // user without a tile is ignored.
        if (event != null && event.users != null && event.users.size() > 0) {
            User updateUser = event.users.get(0);
            if (!TextUtils.isEmpty(updateUser.getAvatarUrl())) {
                CallFloatView updateFloatView = mFloatViews.get(updateUser.getVoipIDAsString());
                if (updateFloatView != null) {
                    updateFloatView.updateUserAvatar(updateUser.getAvatarUrl());
                }
            }
        }
    }

    public void onEventMainThread(OldDriftBottleReadyEvent ev) {
        // Shows the ring text only if the ring view exists, which happens on the lock-screen
        // layout. An empty list shows a fixed fallback string. Otherwise the first message's text
        // is shown and also handed to VideoShotTool.
        if (ev != null && mRingMainTv != null) {
            mRingMainTv.setVisibility(View.VISIBLE);
            VoipLog.e(TAG, "oldDriftBottlereadyEvent size = " + ev.getMsgList().size());
            if (ev.getMsgList().size() == 0) {
                VoipLog.e(TAG, "oldDriftBottlereadyEvent msg = null");
                mRingMainTv.setText(getResources().getString(2131427448));
            } else {
                DriftBottleMsg msg = ev.getMsgList().get(0);

                if (msg != null) {
                    mRingMainTv.setText(msg.getText());
                    VideoShotTool.getInstance().setEvaluateBarrage(msg.getText());
                }
            }
        }
    }

    public void onEventMainThread(CallActionController.CallActionEvent ev) {
        if (ev != null) {
            VoipLog.v(TAG, "onEventMainThread action=" + ev.action);
            switch (ev.action) {
                case 126:
                    // A non-empty pass info is parsed as JSON, and each known key is handled on
                    // its own. A maskIndex of 0 starts a screen video capture.
                    if (ev.passInfo != null && !ev.passInfo.isEmpty()) {
                        JsonObject jsonObject = JsonObject.parseObject(ev.passInfo);
                        VoipLog.d(TAG, "onEventMainThread passInfo : " + jsonObject.toString());
                        if (jsonObject.containsKey("maskIndex")) {
                            long index = jsonObject.getNum("maskIndex");
                            VoipLog.d(TAG, "maskIndex : " + index);
                            if (index == 0) {
                                VideoShotTool.getInstance().captureScreenVideo();
                            }
                        }
                        // bad_network matches the key CheckNetworkQualityTask sends. It toggles
                        // the network warning on the sender's tile, if that tile exists.
                        if (jsonObject.containsKey("bad_network") && mFloatViews.get(String.valueOf(ev.uuid)) != null) {
                            mFloatViews.get(String.valueOf(ev.uuid)).setShowNetwork(jsonObject.getBool("bad_network"));
                        }
                        // remote_network matches the key sent by notifyRemoteNetwork. While
                        // speaking it is given to the engine and checked for 2G.
                        if (jsonObject.containsKey("remote_network")) {
                            String remote_network = jsonObject.getString("remote_network");
                            VoipLog.d(TAG, " TYPE_PASS_NETWORK_TYPE : " + remote_network);

                            if (mEngineAdapter != null && mCallStateManager.isSpeaking()) {
                                mEngineAdapter.setRemoteNetWork(remote_network);
                                update2GMode(remote_network);
                            }

                        }


                    } else {
                        // An empty pass info compares modes. Remote in video with local in audio
                        // shows tip 1. Local in video with remote in audio shows a toast. Matching
                        // modes clear the tip.
                        boolean isRemoteVideoMode = ev.isVideo;
                        boolean isLocalVideoMode = mCallStateManager.isVideo();
                        if (isRemoteVideoMode && !isLocalVideoMode) {
                            // < Local is audio mode and remote is video.
                            updateFixedTv(1);
                        } else if (!isRemoteVideoMode && isLocalVideoMode) {
                            // < Local is video mode and the remote is audio.
                            ToastUtils.showCallToast(GlobalData.app(), 2131428093);
                        } else {
                            // < remove the previous tip
                            updateFixedTv(-1);
                        }
                    }

                    break;
                case 128:
                    // An event without video unbinds the sender's tile. If the local side is in
                    // video mode, a toast tells the user first.
                    if (!ev.isVideo) {
                        if (mCallStateManager.isVideo()) {
                            ToastUtils.showCallToast(GlobalData.app(), 2131427376);
                        }
                        bindFloatView(String.valueOf(ev.uuid), false);
                    }
                    break;
            }

        }
    }

    public void onEventMainThread(VtalkEvent.BatteryStateEvent event) {

        if (event != null) {
            VoipLog.d(TAG, " power : " + event.power + "  isCharge : " + event.isCharge);
            // Battery changes reach the engine only while speaking. onSpeaking sends the first
            // reading.
            if (mEngineAdapter != null && mCallStateManager.isSpeaking()) {
                mEngineAdapter.setPowerStatus(event.power, event.isCharge);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, final Bundle bundle) {
        switch (requestCode) {
            // Selected photos are processed on a pool thread because the work reads files and
            // writes to the database.
            case 1: {
                if (resultCode != Activity.RESULT_OK)
                    break;
                final ArrayList<String> selectedSet = bundle
                        .getStringArrayList("selected_photo");
                final boolean isHighQuality = bundle.getBoolean("result_is_high_quality", false);
                ThreadPool.runOnPool(new Runnable() {
                    @Override
                    public void run() {
                        // Each selected photo becomes its own message of type 2 with outbound
                        // status 1. Unless high quality was chosen, the image is compressed first;
                        // an IOException there is logged and the uncompressed file continues. The
                        // upload starts only when the database insert returns a positive id.
                        for (int i = 0; i < selectedSet.size(); i++) {
                            ChatMessage msg = new ChatMessage();
                            msg.setTarget(mCallToUser.getVoipID());
                            msg.setBuddyType(mCallToUser.getBuddyType());
                            msg.setSender(VTAccountManager.getInstance().getVoipIdAsLong());
                            msg.setMsgType(2);
                            msg.setOutboundStatus(1);
                            List<Attachment> attachments = new ArrayList<Attachment>();
                            Attachment att = new Attachment();
                            att.localPath = selectedSet.get(i);
                            att.mimeType = AttachmentUtils.getMimeType(2, att.localPath);
                            File file = new File(att.localPath);
                            att.fileSize = (int) file.length();
                            if (!isHighQuality) {
                                try {
                                    ImageUtils.preprocessImagesFileWithCache(att, 1);
                                } catch (IOException ioe) {
                                    VoipLog.e(ioe);
                                }
                            }
                            AttachmentUtils.updateAttWidthAndHeight(att);
                            attachments.add(att);
                            msg.setContent(attachments);

                            if (ChatMessageDao.getInstance().insert(msg) > 0) {
                                startUploadTask(msg, attachments);
                            } else {
                                VoipLog.w("ChatMessageDao.getInstance().insert failed: msg=" + msg.toString());
                            }
                        }
                    }
                });
            }
            break;
            case 100: {
                if (resultCode != Activity.RESULT_OK)
                    break;
                // The chosen users are merged with everyone already joined, and a new call to all
                // of them goes out with type 3 in the current video mode.
                ArrayList<User> userList = bundle.getParcelableArrayList("selectedUsers");
                // < add user callout
                userList.addAll(CallStateManager.getsInstance().getJoinedUsers());
                MakeCallController.callToUsers(userList, 3, CallStateManager.getsInstance().isVideo());
            }
            default:
                break;
        }
    }

    /**
     * Upload progress only triggers a refresh; the map of progress values is not read.
     * notifyChatView moves the refresh onto the UI thread.
     */
    private PhotoUploadTask.UpdateChatViewDataChangeListener uploadPhotoDataChangeListener = new PhotoUploadTask.UpdateChatViewDataChangeListener() {
        @Override
        public void chatViewDataChange(ConcurrentHashMap<Long, PhotoUploadItem> mPhotoUploadPercent) {
            notifyChatView(mPhotoUploadPercent);
        }
    };

    /**
     * Uploads requested by the chat list run on a pool thread.
     */
    private ChatListView.ChatViewDataChangeListener chatViewDataChangeListener = new ChatListView.ChatViewDataChangeListener() {
        @Override
        public void onStartUploadPhoto(final ChatMessage chat, final List<Attachment> attachments) {
            ThreadPool.runOnPool(new Runnable() {
                @Override
                public void run() {
                    startUploadTask(chat, attachments);
                }
            });
        }
    };

    private void startUploadTask(final ChatMessage chatMessage, List<Attachment> attList) {
        PhotoUploadTask.getInstance().startUploadTask(chatMessage, attList);
    }

    private void notifyChatView(final ConcurrentHashMap<Long, PhotoUploadItem> mPhotoUploadPercent) {
        // Refreshes the chat list only while the view still has an activity and a chat view.
        ThreadPool.runOnUi(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && mTalkChatview != null) {
                    mTalkChatview.setTalkViewNotify();
                }
            }
        });
    }

    private void savedTalkInfoToDatabase(final String info) {
        // Text is saved only when there is a remote user. Smileys are converted into the stored
        // form before saving, and the message is sent only if the database insert returns a
        // positive id.
        if (mCallToUser != null) {
            ThreadPool.runOnPool(new Runnable() {
                @Override
                public void run() {
                    ChatMessage msg = new ChatMessage();
                    msg.setTarget(mCallToUser.getVoipID());
                    msg.setBuddyType(mCallToUser.getBuddyType());
                    msg.setSender(VTAccountManager.getInstance().getVoipIdAsLong());
                    msg.setMsgType(1);
                    msg.setOutboundStatus(1);
                    Attachment att = new Attachment();
                    att.mimeType = "text/plain";
                    att.text = SmileyParser.getInstance().convertString(info, 1).toString();
                    msg.setContent(att);
                    if (ChatMessageDao.getInstance().insert(msg) > 0) {
                        ChatManager.getInstance().sendChatMsgAsync(msg);
                    }
                }
            });
        }
    }

    /**
     * Runs every second on the timer thread. It formats the time since the call started talking;
     * for example, 75 seconds gives "01:15". The UI post checks the state again because it may
     * have changed, and an IDLE state found there ends the call.
     */
    private class CheckVoipCallStatusTimerTask extends TimerTask {
        @Override
        public void run() {
            if (mCallStateManager.isSpeaking() && mEngineAdapter != null) {

                final String tickTime = DateUtils.formatElapsedTime((System.currentTimeMillis() - CallStateManager.getsInstance().getSpeakTime()) / 1000);

                GlobalData.globalUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallStateManager.isSpeaking()) {
                            setCallElapsedTime(tickTime);
                        } else if (mCallStateManager.getCallState() == CallState.IDLE) {
                            CallActionController.onActionCallEnded();
                        }

                    }
                });

            }
        }
    }

    private class UpdateEndTimerTask extends TimerTask {
        @Override
        public void run() {
            // Moves the stored end time forward once a minute while talking, so the call log keeps
            // a recent end time.
            if (mCallStateManager.isSpeaking() && mEngineAdapter != null) {
                mCallStateManager.updateEndTime();
            }
        }
    }

    private class CheckNetworkQualityTask extends TimerTask {
        @Override
        public void run() {
            // Runs only with a network, while speaking, with a live engine and an OutVideoStat. An
            // RTT above 500 marks the network bad and shows tip 4: for example, 620 sends
            // bad_network true. An RTT of 500 or less clears it: for example, 120 sends false with
            // tip -4. The flag goes to the remote user on every run.
            if (hasNetwork() && mCallStateManager.isSpeaking() && mEngineAdapter != null
                    && mEngineAdapter.getOutVideoStat() != null && mEngineAdapter.getOutVideoStat() instanceof ConferenceEngine.OutVideoStat) {
                ConferenceEngine.OutVideoStat stat = (ConferenceEngine.OutVideoStat) mEngineAdapter.getOutVideoStat();
                if (stat != null) {
                    mPassInfo = new JsonObject();
                    mCurrentRTT = stat.mRTT;
                    if (mCurrentRTT > 500) {
                        mPassInfo.put("bad_network", true);
                        updateFixedTv(4);
                    } else {
                        mPassInfo.put("bad_network", false);
                        updateFixedTv(-4);
                    }
                    MakeCallController.singlePassInfo(mCallToUser, CallStateManager.getsInstance().isVideo(), mPassInfo.toJsonString());
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                // Volume keys are consumed here and never reach the base class. While RINGING they
                // also silence the ring tone and vibration. Other keys go to the base class.
                CallState state = mCallStateManager.getCallState();
                if (state == CallState.RINGING) {
                    VoipMediaUtils.getInstance().stopToneAndVibrate();
                }
                result = true;
                break;
            }
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }
}
