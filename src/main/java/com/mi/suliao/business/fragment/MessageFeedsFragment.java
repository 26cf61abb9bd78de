/*
 * Runs one conversation screen, with either a single contact or a group, chosen by the target id
 * and buddy type in the fragment arguments. Messages are paged from the chat message table into a
 * map keyed by message key. That map feeds the list adapter, and database change listeners keep it
 * current. Pull-down refresh loads older pages. A bottom panel switches between call buttons and a
 * recorder for hold-to-talk voice clips or camera videos, driven by changeMode and the recording
 * flags, and each finished clip becomes a stored message for upload. For groups, a background
 * signal query shows avatars of members currently in the group call, and registrations made in
 * onCreate are undone in onDestroy.
 */
package com.mi.suliao.business.fragment;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.suliao.R;
import com.mi.suliao.business.adapter.BaseMessageListAdapter;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.cache.AvatarDataCache;
import com.mi.suliao.business.cache.GroupCache;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.database.ChatMessageDao;
import com.mi.suliao.business.database.DatabaseDataChangeListener;
import com.mi.suliao.business.database.GroupDao;
import com.mi.suliao.business.database.GroupMemberDao;
import com.mi.suliao.business.database.ThreadDao;
import com.mi.suliao.business.database.UserDao;
import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.database.pojo.Group;
import com.mi.suliao.business.database.pojo.GroupMember;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.event.BackPressedEvent;
import com.mi.suliao.business.manager.GroupSettingManager;
import com.mi.suliao.business.manager.ImageCacheManager;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.AsyncTaskUtils;
import com.mi.suliao.business.utils.AttachmentUtils;
import com.mi.suliao.business.utils.AvatarUtils;
import com.mi.suliao.business.utils.CommonUtils;
import com.mi.suliao.business.utils.DisplayUtils;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.ImageUtils;
import com.mi.suliao.business.utils.NotificationUtils;
import com.mi.suliao.business.utils.RoundAvatarFilter;
import com.mi.suliao.business.utils.SDCardUtils;
import com.mi.suliao.business.utils.StatisticWorkerKey;
import com.mi.suliao.business.utils.StatisticsWorker;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.utils.VTPhoneNumUtils;
import com.mi.suliao.business.view.FloatVideoView;
import com.mi.suliao.business.view.HttpImage;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.business.view.VideoPlayView;
import com.mi.suliao.business.view.VoipTitleBar;
import com.mi.suliao.business.view.dialog.V6AlertDialog;
import com.mi.suliao.business.view.listview.MLBaseListView;
import com.mi.suliao.business.view.listview.PullDownRefreshListView;
import com.mi.suliao.chat.ChatManager;
import com.mi.suliao.controller.MakeCallController;
import com.mi.suliao.eventbus.VtalkEvent;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.proto.SignalProto;
import com.mi.suliao.signal.SignalSenderWorker;
import com.xiaomi.channel.common.audio.AudioTalkMediaPlayer;
import com.xiaomi.channel.common.audio.MLAudioRecord;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the recorder, surface, click, touch, list and video-player callbacks itself, so one
 * onClick and one onTouch serve several views. onClick dispatches on view id, while onTouch is
 * attached only to the camera preview, for tap-to-focus.
 */
public class MessageFeedsFragment extends BaseTabHostFragment implements MediaRecorder.OnErrorListener,
        SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        BaseMessageListAdapter.clickAvatarListener, VideoPlayView.OnVideoReadyListener,
        VideoPlayView.onStartPauseListener {
    /**
     * Id of the conversation partner, read from the "extra_target" argument. With buddy type 0 it
     * is looked up as a user and with 1 as a group. It also filters incoming database changes and
     * names the notifications to clear.
     */
    private long mTarget;
    /**
     * Read from "extra_buddy_type". The code branches on 0 for a single user and 1 for a group;
     * any other value skips both branches in createView.
     */
    private int mBuddyType;
    private VoipTitleBar mTitleBar;
    private MLBaseListView mFeedsListView;

    private ViewGroup mLoadingFooterView;
    private ViewGroup mEmptyFooterView;

    private HorizontalScrollView mHorizontalScrollView;
    private LinearLayout mHorizontalLayout;
    private BaseMessageListAdapter mAdapter;
    /**
     * Messages on screen keyed by message key, so a message loaded twice replaces itself instead
     * of appearing twice. It is created lazily on a background thread in loadData and also written
     * from database listener callbacks, hence the concurrent map. It stays null until the first
     * load runs, and the listeners check for that before touching it.
     */
    private Map<String, ChatMessage> mMsgMap;
    /**
     * Set in onPreExecute and cleared in onPostExecute of loadData, so only one initial load runs
     * at a time and pull-down refresh is refused meanwhile.
     */
    private boolean mIsLoading = false;
    /**
     * Becomes false once a page query returns fewer than 10 rows, which stops further pull-down
     * refreshes.
     */
    private boolean mHasMore = true;

    private View mCallStatusArea;
    /**
     * Group members by voip id, reloaded whenever the group member table changes. clickAvatar uses
     * it for senders missing from the user cache. It stays null for one-to-one chats.
     */
    private HashMap<Long, GroupMember> mGroupMembers;

    private View mAudioCall;
    private View mVideoCall;
    private View actionPan;
    private View message;
    private TextView switchBtn;
    private TextView cancelBtn;

    private View recordPan;
    private ImageView voiceMessageRecordBtn;

    private Handler mHandler;

    protected View recordMaskCover;
    private TextView processHintText;
    private TextView actionInfoText;
    private TextView actionHintText;
    private TextView sendVideoBtn;
    private View timer;

    private View placeHolder;

    /**
     * What the amplitude loop in the handler sends to itself every 100 ms while a voice clip
     * records.
     */
    protected final int MESSAGE_CODE_UPDATE_AMP = 1;

    /**
     * Values for mCurrentMode and changeMode. INIT_RECORD, FINISH_RECORD and SHOW_RECORD_LAYOUT
     * switch between the call panel and the record panel, and the others change the record panel
     * within voice or video mode. surfaceCreated opens the camera only when the mode is
     * VIDEO_RECORD.
     */
    private final int INIT_RECORD = 0;
    private final int AUDIO_RECORD = 1;
    private final int VIDEO_RECORD = 2;
    private final int AUDIO_RECORDING = 3;
    private final int VIDEO_RECORDING = 4;
    private final int AUDIO_RECORD_FINISHED = 5;
    private final int VIDEO_RECORD_FINISHED = 6;
    private final int FINISH_RECORD = 7;
    private final int SHOW_RECORD_LAYOUT = 8;

    /**
     * Camera held between setCamera and releaseCamera. It is unlocked after preview starts so a
     * MediaRecorder can take it, and relocked before release.
     */
    private Camera camera;
    private ImageView videoMessageRecordBtn;
    private View videoTimer;
    private RelativeLayout videoContainer;
    private View voiceMark;
    protected View switchCamera;
    private SurfaceView previewView;
    private VideoPlayView videoView;
    private ImageView videoMessageReplayBtn;
    /**
     * True only between a successful MediaRecorder.start in start() and stop, onError or doCancel.
     * It guards against double starts and tells stop whether there is a recorder to finish.
     */
    private boolean isRecording = false;
    /**
     * Set by stop once a video has been recorded, and cleared by doSend, onCancel and doCancel.
     * While it is set, tap-to-focus and surfaceCreated leave the camera alone.
     */
    private boolean hasRecorded = false;
    /**
     * Starts at the front camera. switchCamera toggles it between front and back, and
     * VIDEO_RECORD, SHOW_RECORD_LAYOUT and surfaceCreated set it back to front.
     */
    private int currentCamera = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private MediaRecorder mediaRecorder;
    /**
     * Each animator grows a progress bar from zero to the full screen width: 60 s for audio and 30
     * s for video, matching the limits setTime shows.
     */
    protected ValueAnimator mTimerAnimator;
    protected ValueAnimator mVideoTimerAnimator;
    private MLAudioRecord mAudioRecord;
    /**
     * Output path of the latest video, assigned in start() before recording begins. doEndRecord,
     * getDurationMS and doSend read it.
     */
    private String filePath;
    /**
     * Last mode passed to changeMode.
     */
    int mCurrentMode;
    /**
     * Wall-clock time a recording began. Both countdown timers subtract it from the current time
     * to show elapsed seconds, so audio and video share it.
     */
    private long startTime = 0;
    private boolean hasCamera = false;
    /**
     * Set when video recording starts. onCancel uses it to return to a fresh video panel instead
     * of closing the recorder.
     */
    private boolean hasVideoRecord = false;

    /**
     * Whether the record panel is in video rather than voice mode; it decides what switch_btn and
     * the back event do.
     */
    private boolean underVideoMode;
    private ImageWorker mImageWorker;

    /**
     * MediaRecorder error callback. It drops the recorder and the recording flag so a later
     * start() builds a new recorder, and leaves the camera as it is.
     */
    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
        mediaRecorder = null;
        isRecording = false;
        ToastUtils.showToast(getActivity(), R.string.error_happens_when_recording_video);
    }

    /**
     * Voice recorder whose only behaviour beyond the base class is starting the amplitude
     * animation and choosing the output file.
     */
    public class ComposeMessageAudioRecord extends MLAudioRecord {
        public ComposeMessageAudioRecord(Context context, Handler handler) {
            super(context, handler);
        }

        @Override
        public void onRecordStart() {
        }

        /**
         * Sending the first MESSAGE_CODE_UPDATE_AMP starts the handler's self-repeating 100 ms
         * loop that scales voiceMark. It reads the outer mHandler field at call time, not the
         * handler given to the constructor. The loop ends when the ACTION_UP branch of
         * onTouchAudioEvent removes the pending message.
         */
        @Override
        public void onRecordInitializationSucceed() {
            super.onRecordInitializationSucceed();
            mHandler.sendEmptyMessage(MESSAGE_CODE_UPDATE_AMP);
        }

        @Override
        public void onRecordInitializationFailed() {
        }

        @Override
        public void onRecordInitializationCancelled() {
        }

        @Override
        public void onRecordFinished() {
        }

        @Override
        public void onRecordFailed() {
        }

        @Override
        public void onEndingRecord() {
        }

        /**
         * Asks CommonUtils for a file name based on today's date, formatted yyyyMMdd, with an .spx
         * extension, inside the directory returned by AttachmentUtils.makeDirsIfNeeded.
         */
        @Override
        public String creatAudioPath() {
            return CommonUtils.getUniqueFileName(AttachmentUtils.makeDirsIfNeeded(3),
                    DateFormat.format("yyyyMMdd", System.currentTimeMillis()).toString() + ".spx");
        }
    }

    /**
     * An account change can alter how rows render, so the whole list is redrawn.
     */
    public void onEventMainThread(VtalkEvent.VoipAccountChangeEvent event) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloads the group member map on a pool thread whenever the member table changes, keeping
     * clickAvatar's phone number lookup current. It is skipped once the fragment is detached.
     */
    private DatabaseDataChangeListener mGroupMemberListener = new DatabaseDataChangeListener() {
        @Override
        public void onDatabaseDataChanged(int type, HashSet<String> changedIdSet) {
            if (!isDetached()) {
                ThreadPool.runOnPool(new Runnable() {
                    @Override
                    public void run() {
                        loadGroupMember();
                    }
                });
            }
        }
    };

    /**
     * An AsyncTask instance can execute only once, so a new QueryIsCallingTask replaces the old
     * one, which is cancelled first if still running. Only events naming this fragment's own group
     * trigger a query.
     */
    public void onEventMainThread(VtalkEvent.GroupStatusQueryEvent event) {
        if (event != null && event.getGroupId() == mTarget) {
            if (mQueryIsCallingTask != null && mQueryIsCallingTask.getStatus() == AsyncTask.Status.RUNNING) {
                mQueryIsCallingTask.cancel(true);
            }
            mQueryIsCallingTask = new QueryIsCallingTask();
            queryIsCalling();
        }
    }

    /**
     * Hides the call status strip for any update event, whichever group it names.
     */
    public void onEventMainThread(VtalkEvent.GroupStatusUpdateEvent event) {
        if (event != null) {
            mCallStatusArea.setVisibility(View.GONE);
        }
    }

    /**
     * Delivered on the posting thread, so the title change moves to the UI handler. For one-to-one
     * chats the title follows the cached user's display name, and empty names are ignored.
     */
    public void onEvent(VtalkEvent.UserCacheChangeEvent event) {
        GlobalData.globalUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBuddyType == 0 && !isDetached() && UserCache.getInstance().getUserByVoipIdOnlyInCache(mTarget) != null) {
                    final String newName = UserCache.getInstance().getUserByVoipIdOnlyInCache(mTarget).getDisplayName();
                    if (!TextUtils.isEmpty(newName)) {
                        mTitleBar.setTitle(newName, true);
                    }
                }
            }
        });

    }

    /**
     * Registrations made here are undone in onDestroy. Each DAO listener must be removed there
     * too, or the DAO keeps calling into this fragment after it is gone.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this, 0);
        ChatMessageDao.getInstance().addDatabaseDataChangeListener(mDatabaseDataChangeListener);
        GroupMemberDao.getInstance().addDatabaseDataChangeListener(mGroupMemberListener);
        GroupDao.getInstance().addDatabaseDataChangeListener(mDatabaseDataChangeListenerOnTitle);
    }

    /**
     * Builds the screen. It reads the target from the arguments and sets the title and settings
     * button by buddy type. It wires the list with pull-down paging, the call and recorder buttons
     * and the progress animators, then starts the first load and the camera surface. If the user
     * or group is not cached, it pops itself and returns early, leaving the rest unset.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // The code returned here is passed back to VoipLog.pe just before the final return; the
        // early returns skip that call.
        int code = VoipLog.ps("MessageFeedsFragment");
        if (getArguments() != null) {
            mTarget = getArguments().getLong("extra_target");
            mBuddyType = getArguments().getInt("extra_buddy_type");
        }
        View v = inflater.inflate(R.layout.tab_layout_feeds, container, false);
        recordPan = v.findViewById(R.id.layout_recroding);
        // The empty click listener and a touch listener returning true make the root view consume
        // every touch that reaches it, so taps on empty areas do not fall through to views beneath
        // this fragment.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // The footer holds both a loading indicator and an empty-conversation message, which
        // loadData and updateEmptyView toggle.
        View footerView = inflater.inflate(R.layout.view_refresh_footer, null);
        mLoadingFooterView = (ViewGroup) footerView.findViewById(R.id.refresh_footer_view);
        mEmptyFooterView = (ViewGroup) footerView.findViewById(R.id.empty_footer_view);
        mCallStatusArea = v.findViewById(R.id.call_status_area);
        videoContainer = (RelativeLayout) v.findViewById(R.id.video_container);
        videoContainer.setVisibility(View.GONE);

        mTitleBar = (VoipTitleBar) v.findViewById(R.id.title_bar);
        mTitleBar.setBackBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                mTitleBar.setEnableBackButton(false);
            }
        });
        mTitleBar.getRightImageBtn().setVisibility(View.VISIBLE);

        // The user or group must already be in the cache. Without it there is no title to show, so
        // the fragment removes itself.
        if (mBuddyType == 0) {
            User user = UserCache.getInstance().getUserByVoipIdOnlyInCache(mTarget);
            if (user == null) {
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                return v;
            }
            mTitleBar.setTitle(user.getDisplayName(), true);
            mTitleBar.getRightImageBtn().setBackgroundResource(R.drawable.title_bar_user_settings);
        } else if (mBuddyType == 1) {
            mTitleBar.getRightImageBtn().setBackgroundResource(R.drawable.title_bar_group_settings);
            Group group = GroupCache.getInstance().getGroupByVoipIdOnlyInCache(mTarget);
            if (group == null) {
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                return v;
            }
            // Falls back to the default group name when the name is empty, then appends the member
            // count, e.g. "Team( 5 )".
            mTitleBar.setTitle((TextUtils.isEmpty(group.getName()) ? group.getDefaultGroupName() : group.getName())
                    + "( " + group.getGroupMemberCount() + " )", true);
            // Runs the task created with the field; later refreshes come through
            // GroupStatusQueryEvent, which creates a new task each time.
            queryIsCalling();

            GroupSettingManager.getGroupBasicInfo(group.getVoipID(), false);
        }
        mTitleBar.getRightImageBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fast double taps are ignored, so only one settings fragment is added.
                if (!CommonUtils.isFastDoubleClick()) {
                    if (mBuddyType == 1) {
                        StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                                "ac_button_times", StatisticWorkerKey.D2_GROUP_BTN_TITLE_TOD3,
                                1L);
                    } else if (mBuddyType == 0) {
                        StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                                "ac_button_times", StatisticWorkerKey.D2_1V1_BTN_TITLE_TOD3, 1L);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putLong("extra_target", mTarget);
                    bundle.putInt("extra_buddy_type", mBuddyType);
                    FragmentNaviUtils.addFragment(getActivity(), R.id.only_container, MessageSettingFragment.class,
                            bundle, true, true, true);
                }
            }
        });

        mFeedsListView = (MLBaseListView) v.findViewById(R.id.feeds_list);

        mImageWorker = new ImageWorker(getActivity());
        mImageWorker.setImageCache(ImageCacheManager.get(getActivity(), "common_image_cache_2"));

        mAdapter = new BaseMessageListAdapter(mImageWorker, getActivity(), this);
        mAdapter.setClickAvatarListener(this);
        mFeedsListView.addFooterView(footerView);
        mFeedsListView.setDivider(null);
        mFeedsListView.setOnScrollListener(this);
        // Item clicks and long clicks are switched off on the list; the fragment's own onItemClick
        // and onItemLongClick are not attached.
        mFeedsListView.setOnItemClickListener(null);
        mFeedsListView.setOnItemLongClickListener(null);
        mFeedsListView.setPullDownEnabled(true);
        // Pull-down loads the next older page of up to 10 messages and keeps the reading position.
        mFeedsListView.setRefreshListener(new PullDownRefreshListView.OnRefreshListener() {
            // Number of newly added messages. doRefreshInBackground writes it on a background
            // thread and onPostRefresh reads it.
            int size = 0;

            @Override
            public void onPullDownStarted() {
            }

            @Override
            public boolean onBeforeRefresh() {
                // Refresh is allowed only while more rows may exist and no initial load is
                // running.
                return mHasMore && !mIsLoading;
            }

            @Override
            public boolean doRefreshInBackground() {
                size = 0;
                // Uses the sent time of the first message in the adapter's list as the upper
                // bound. Because the query uses <=, that message comes back again but is dropped
                // by the key check in loadFromDb, so size counts only new messages. An empty list
                // loads nothing and the refresh reports failure.
                if (mAdapter.getMsgList() != null && mAdapter.getMsgList().size() > 0) {
                    long startTime = mAdapter.getMsgList().get(0).getSentTime();
                    size = loadFromDb(startTime);
                }
                return size > 0 ? true : false;
            }

            @Override
            public void onPostRefresh(boolean succeeded) {
                if (succeeded && mMsgMap != null) {
                    mAdapter.setMsgList(mMsgMap.values());
                    // Selecting position size puts the message that was first before the refresh
                    // back at the top; e.g. with 10 older messages added, index 10 is selected.
                    mFeedsListView.setSelection(size);
                    size = 0;
                }
            }
        });

        actionPan = v.findViewById(R.id.layout_action_menu);
        mVideoCall = v.findViewById(R.id.layout_avchat_video_call);
        mAudioCall = v.findViewById(R.id.layout_avchat_audio_call);
        message = v.findViewById(R.id.layout_avchat_audio_record);
        cancelBtn = (TextView) v.findViewById(R.id.cancel_record);
        voiceMessageRecordBtn = (ImageView) v.findViewById(R.id.layout_touch_area_mask);
        switchBtn = (TextView) v.findViewById(R.id.switch_btn);

        mVideoCall.setOnClickListener(this);
        mAudioCall.setOnClickListener(this);
        message.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        voiceMessageRecordBtn.setOnTouchListener(mRecordAreaOnTouchListener);
        switchBtn.setOnClickListener(this);
        mFeedsListView.setAdapter(mAdapter);

        // The inner class reads mHandler from the field when recording initialises, which is after
        // initHandler has run below.
        mAudioRecord = new ComposeMessageAudioRecord(getActivity(), mHandler);
        // Animates from the screen width down to 0 and sets the bar width to screen width minus
        // the value, so the bar grows linearly. On a 1080 px screen it is 540 px wide after 30 of
        // the 60 seconds. timer is looked up further down, before any update can fire.
        mTimerAnimator = ValueAnimator.ofFloat(GlobalData.screenWidth, 0);
        mTimerAnimator.setInterpolator(new LinearInterpolator());
        mTimerAnimator.setDuration(60000L);
        mTimerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = Float.parseFloat(animation.getAnimatedValue().toString());
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timer.getLayoutParams();
                params.width = (GlobalData.screenWidth - (int) value);
                timer.setLayoutParams(params);
            }
        });

        // The video bar grows the same way over 30 seconds, the MediaRecorder limit set in
        // start().
        mVideoTimerAnimator = ValueAnimator.ofFloat(GlobalData.screenWidth, 0);
        mVideoTimerAnimator.setInterpolator(new LinearInterpolator());
        mVideoTimerAnimator.setDuration(30000L);
        mVideoTimerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = Float.parseFloat(animation.getAnimatedValue().toString());
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoTimer.getLayoutParams();
                params.width = (GlobalData.screenWidth - (int) value);
                videoTimer.setLayoutParams(params);
            }
        });

        timer = v.findViewById(R.id.timer);

        actionHintText = (TextView) v.findViewById(R.id.action_touchhint);
        sendVideoBtn = (TextView) v.findViewById(R.id.send_btn);

        videoMessageRecordBtn = (ImageView) v.findViewById(R.id.video_record_btn);
        sendVideoBtn.setOnClickListener(this);
        videoMessageRecordBtn.setOnClickListener(this);

        underVideoMode = false;

        voiceMark = v.findViewById(R.id.voice_mark);
        videoMessageReplayBtn = (ImageView) v.findViewById(R.id.video_replay_btn);
        videoMessageReplayBtn.setOnClickListener(this);
        videoTimer = v.findViewById(R.id.video_timer);

        processHintText = (TextView) v.findViewById(R.id.processHintText);

        switchCamera = v.findViewById(R.id.switch_camera);
        recordMaskCover = v.findViewById(R.id.layout_touch_area);
        actionInfoText = (TextView) v.findViewById(R.id.action_info_text);
        switchCamera.setOnClickListener(this);
        placeHolder = v.findViewById(R.id.placeholder);

        // changeMode touches many of the views found above, so it must run after all of them are
        // found. initHandler must run before the next line uses mHandler.
        changeMode(0);
        initHandler();
        // The first page, everything up to Long.MAX_VALUE with the map cleared, loads 100 ms later
        // on a background task.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData(Long.MAX_VALUE, true);
            }
        }, 100);

        setElementLayout();
        // The preview and playback views are found only when the device reports a camera;
        // otherwise previewView and videoView stay null.
        initVideoSurfaceViews(v);
        VoipLog.pe(code);
        return v;
    }

    /**
     * Marks this conversation as the one on screen through GlobalData and clears its
     * notifications. It also saves the audio mode and volume stream that onPause restores.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mBuddyType == 1) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                    "ac_button_times", StatisticWorkerKey.D2_GROUP_VIEW, 1L);
        } else if (mBuddyType == 0) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                    "ac_button_times", StatisticWorkerKey.D2_1V1_VIEW, 1L);
        }
        GlobalData.currentBuddy = mBuddyType;
        GlobalData.currentVuid = mTarget;

        // clear notification
        NotificationUtils.removeNotification(VTalkApplication.getInstance(), (int) mTarget);
        // Notifications are removed under both the target id and its negation, each cast to int.
        NotificationUtils.removeNotification(VTalkApplication.getInstance(), (int) (-mTarget));
        // Voice playback on this screen runs in normal mode, with the volume keys on the music
        // stream. The previous values are kept in mAudioMode and volumeControlStream.
        mAudioMode = mAudioManager.getMode();
        if (mAudioMode != AudioManager.MODE_NORMAL) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
        volumeControlStream = getActivity().getVolumeControlStream();
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

    }

    /**
     * Undoes onResume: clears the current-conversation marker, marks messages read and
     * acknowledges them, restores audio mode and volume stream, and stops playback on the worker
     * handler.
     */
    @Override
    public void onPause() {
        super.onPause();
        GlobalData.currentBuddy = -1;
        GlobalData.currentVuid = -1;
        sendReadAck(mTarget, mBuddyType, false);
        if (mAudioMode != mAudioManager.getMode()) {
            mAudioManager.setMode(mAudioMode);
        }
        getActivity().setVolumeControlStream(volumeControlStream);
        ThreadPool.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                AudioTalkMediaPlayer.getInstance(GlobalData.app()).stop();
            }
        });
    }

    /**
     * Disables the record button. If the file reports under 10 ms it warns that the clip is too
     * short; otherwise it shows the playback view with the recorded file, and the player calls
     * back onVideoReady, onVideoStart and onVideoPause.
     */
    @SuppressLint("NewApi")
    private void doEndRecord() {
        videoMessageRecordBtn.setEnabled(false);
        if (getDurationMS() < 10) {
            ToastUtils.showToast(GlobalData.app(), R.string.small_video_duration_hint);
        } else {
            videoView.setVisibility(View.VISIBLE);
            VoipLog.v("VideoViewLayout before init view: width=" + videoView.getLayoutParams().width + "height = " + videoView.getLayoutParams().height);
            videoView.initVideo(filePath, false, this, this);
            VoipLog.v("VideoViewLayout after init view: width=" + videoView.getLayoutParams().width + "height = " + videoView.getLayoutParams().height);
        }
    }

    /**
     * Reads the duration of filePath in milliseconds. A missing or non-numeric value makes
     * Integer.valueOf throw NumberFormatException, a subclass of IllegalArgumentException. It is
     * caught, the result stays 0, and doEndRecord treats that as too short.
     */
    public int getDurationMS() {
        int mediaDurationMs = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(filePath);
            String durr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mediaDurationMs = Integer.valueOf(durr);
        } catch (IllegalArgumentException ex) {
            VoipLog.e(ex.toString());
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                VoipLog.e(e.toString());
            }
        }
        return mediaDurationMs;
    }


    /**
     * Tells other screens to refresh their thread list and notifications and cancels a running
     * group query. stop() then ends any recording and releases the camera before the countdown
     * timers are cancelled.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().post(new VtalkEvent.RefreshThreadListEvent());
        EventBus.getDefault().post(new VtalkEvent.ClearNotificationEvent());
        if (mQueryIsCallingTask != null && mQueryIsCallingTask.getStatus() == AsyncTask.Status.RUNNING) {
            mQueryIsCallingTask.cancel(true);
        }

        stop();
        if (videoRecordTimer != null) {
            videoRecordTimer.cancel();
        }

        if (audioRecordTimer != null) {
            audioRecordTimer.cancel();
        }

    }

    /**
     * Listeners are removed before the handler is cleared. Their callbacks post to mHandler
     * without a null check, so they must no longer be called once it is null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ChatMessageDao.getInstance().removeDatabaseDataChangeListener(mDatabaseDataChangeListener);
        GroupDao.getInstance().removeDatabaseDataChangeListener(mDatabaseDataChangeListenerOnTitle);
        GroupMemberDao.getInstance().removeDatabaseDataChangeListener(mGroupMemberListener);
        EventBus.getDefault().unregister(this);

        if (mHandler != null) {
            // Removing every pending callback stops the delayed loads, scrolls, camera openings
            // and amplitude updates; moveToLast checks for the null set here.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

    }

    /**
     * The task passed in must not have executed yet, since an AsyncTask can run only once.
     */
    private void queryIsCalling() {
        AsyncTaskUtils.exe(mQueryIsCallingTask);
    }

    /**
     * Called with the members currently in the group call. A null or empty list hides the strip
     * and posts an update event. Otherwise it posts a query event, which this fragment also
     * handles when it names its own group, and rebuilds one round avatar per member.
     */
    private void updateCallStatusAreaViews(List<GroupMember> memberList) {
        if (memberList == null || memberList.isEmpty()) {
            EventBus.getDefault().post(new VtalkEvent.GroupStatusUpdateEvent(mTarget, 0L));
            mCallStatusArea.setVisibility(View.GONE);
            return;
        }
        EventBus.getDefault().post(new VtalkEvent.GroupStatusQueryEvent(mTarget));
        mCallStatusArea.setVisibility(View.VISIBLE);
        // The scroll view and the strip's join-call click listener are set up once and reused on
        // later refreshes.
        if (mHorizontalScrollView == null) {
            mHorizontalScrollView = (HorizontalScrollView) mCallStatusArea.findViewById(R.id.horizontal);
            mCallStatusArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                            "ac_button_times", StatisticWorkerKey.D2_GROUP_BTN_JOIN_GROUP_TALK,
                            1L);
                    MakeCallController.callToGroup(GroupCache.getInstance().getGroupByVoipIdOnlyInCache(mTarget),
                            true, getActivity());
                }
            });
        }
        if (mHorizontalLayout == null) {
            mHorizontalLayout = (LinearLayout) mCallStatusArea.findViewById(R.id.horizontal_layout);
        }

        // The avatar row is rebuilt from scratch each time. Each avatar is 33.33 dp wide, fills
        // the strip height and has 5 dp side margins, so each member takes 43.33 dp.
        mHorizontalLayout.removeAllViews();
        for (int i = 0; i < memberList.size(); i++) {
            GroupMember member = memberList.get(i);
            String avatarUrl = AvatarDataCache.getInstance().getAvatarUrlByVoipId(member.getVoipID());
            HttpImage hi = new HttpImage(AvatarUtils.getAvatarThumbnailUrl_320(avatarUrl), avatarUrl);
            hi.filter = new RoundAvatarFilter();
            hi.loadingBitmap = mImageWorker.avatarBmpCache.getDefaultLoadingBmp();
            ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtils.dip2px(33.33f),
                    LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(DisplayUtils.dip2px(5f), 0, DisplayUtils.dip2px(5f), 0);
            mHorizontalLayout.addView(imageView, layoutParams);
            mImageWorker.loadImage(hi, imageView);
        }
    }

    /**
     * Static, so it can run without a fragment instance. On a worker thread it reads the highest
     * stored sequence for the conversation. During a call, only unread call messages up to that
     * sequence are marked read; otherwise the thread's unread count is zeroed and all unread
     * messages are marked read.
     */
    public static void sendReadAck(final long target, final int buddyType, final boolean isCalling) {
        ThreadPool.runOnWorker(new Runnable() {
            @Override
            public void run() {
                long maxSeq = ChatMessageDao.getInstance().getMaxSeq(target, buddyType);
                if (isCalling) {
                    ChatMessageDao.getInstance().markCallingUnreadMessageAsRead(target, buddyType, maxSeq);
                } else {
                    ThreadDao.getInstance().updateUnreadCountByTarget(target, buddyType, 0);
                    ChatMessageDao.getInstance().markUnreadMessageAsRead(target, buddyType);
                }
                // A sequence of 0 or less means no stored message, so nothing is acknowledged. For
                // a single user, the read and max sequence in the user's extra data both become
                // maxSeq and the user is written back.
                if (maxSeq > 0) {
                    ChatManager.getInstance().sendReadAckAsync(target, maxSeq, buddyType);
                    if (buddyType == 0) {
                        User u = UserCache.getInstance().getUserByVoipId(target);
                        u.getUserExtraData().maxSeq = maxSeq;
                        u.getUserExtraData().readSeq = maxSeq;
                        UserDao.getInstance().insert(u);
                    } else if (buddyType == 1) {
                    }
                }
            }
        });

    }

    /**
     * Runs on background threads from loadData and the member listener; it replaces the whole map
     * reference rather than modifying it.
     */
    private void loadGroupMember() {
        if (mBuddyType == 1) {
            mGroupMembers = GroupMemberDao.getInstance().getGroupMembersHashMap(mTarget);
        }
    }

    /**
     * Loads up to 10 messages sent at or before startTime, newest first and excluding two msg_type
     * values, into mMsgMap, and returns how many new keys were added. Holding the DAO's lock
     * serialises this with other users of that lock. Callers must have created mMsgMap.
     */
    private int loadFromDb(long startTime) {
        int size = 0;
        synchronized (ChatMessageDao.getInstance().getLock()) {
            Cursor cursorMsg = null;
            try {
                StringBuilder msgSelection = new StringBuilder();
                msgSelection.append("target =? and buddy_type =? ");
                msgSelection.append(" and ").append("msg_type").append(" <> ?");
                msgSelection.append(" and ").append("msg_type").append(" <> ?");
                msgSelection.append(" and ").append("sent_time").append(" <= ?");
                cursorMsg = ChatMessageDao.getInstance().query(
                        ChatMessageDao.FULL_PROJECTION,
                        msgSelection.toString(),
                        new String[]{String.valueOf(mTarget), String.valueOf(mBuddyType),
                                String.valueOf(1), String.valueOf(2), String.valueOf(startTime)},
                        "sent_time DESC LIMIT 10");

                if (cursorMsg != null && cursorMsg.moveToFirst()) {
                    // Exactly 10 rows means older ones may exist; e.g. 7 rows sets mHasMore to
                    // false and stops further refreshes. An empty cursor leaves mHasMore
                    // unchanged.
                    mHasMore = cursorMsg.getCount() == 10;
                    do {
                        ChatMessage msg = new ChatMessage(cursorMsg);
                        // A new key counts toward size. A known key is replaced only when the
                        // loaded copy has an earlier sent time, and it does not count.
                        if (!mMsgMap.containsKey(msg.getMsgKey())) {
                            mMsgMap.put(msg.getMsgKey(), msg);
                            size++;
                        } else if (mMsgMap.get(msg.getMsgKey()) != null
                                && msg.getSentTime() < mMsgMap.get(msg.getMsgKey()).getSentTime()) {
                            mMsgMap.put(msg.getMsgKey(), msg);
                        }
                    } while (cursorMsg.moveToNext());
                }
            } finally {
                if (cursorMsg != null) {
                    cursorMsg.close();
                }
            }
            return size;
        }
    }

    /**
     * Runs one load unless another is in progress. onPreExecute shows the loading footer on the
     * very first load and sets mIsLoading. doInBackground refreshes group members, creates or
     * clears the map and queries. onPostExecute publishes the map to the adapter and scrolls to
     * the end. startTime bounds the query, and needClear discards what is already shown.
     */
    private void loadData(final long startTime, final boolean needClear) {
        if (!mIsLoading) {
            AsyncTaskUtils.exe(new AsyncTask<Boolean, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    if (mMsgMap == null) {
                        mLoadingFooterView.setVisibility(View.VISIBLE);
                        mEmptyFooterView.setVisibility(View.GONE);
                    }
                    mIsLoading = true;
                }

                @Override
                protected Boolean doInBackground(Boolean... params) {
                    loadGroupMember();
                    if (mMsgMap == null) {
                        mMsgMap = new ConcurrentHashMap<String, ChatMessage>();
                    }
                    if (needClear) {
                        mMsgMap.clear();
                    }
                    return loadFromDb(startTime) > 0 ? true : false;
                }

                @Override
                protected void onPostExecute(Boolean bret) {
                    super.onPostExecute(bret);
                    // If the fragment is detached by then, mIsLoading stays true, so no further
                    // loads or refreshes start on this instance.
                    if (!isDetached() && getActivity() != null) {
                        mIsLoading = false;
                        mLoadingFooterView.setVisibility(View.GONE);
                        updateEmptyView();
                        if (mAdapter != null) {
                            mAdapter.setMsgList(mMsgMap.values());
                            moveToLast();
                        }
                    }
                }
            });
        }
    }

    /**
     * The empty footer shows exactly when no message is held, including before the first load
     * creates the map.
     */
    private void updateEmptyView() {
        if (mMsgMap == null || mMsgMap.isEmpty()) {
            mEmptyFooterView.setVisibility(View.VISIBLE);
        } else {
            mEmptyFooterView.setVisibility(View.GONE);
        }
    }

    /**
     * Delayed 100 ms so the adapter has updated the list before the selection is set to the item
     * count, which lands on the last row.
     */
    private void moveToLast() {
        if (mHandler != null && !isDetached()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFeedsListView.setSelection(mAdapter.getCount());
                }
            }, 100);
        }
    }

    /**
     * The msg_type values that live updates may add to the list.
     */
    private boolean canShowMsgType(int msgType) {
        return msgType == 6 || msgType == 3 || msgType == 4;
    }

    /**
     * Keeps the on-screen map in step with the message table. New messages for this conversation
     * with a showable type are added at once, and updated ones replace only keys already shown. A
     * delete-all for this conversation empties the map. View updates go through mHandler to the
     * main thread.
     */
    private ChatMessageDao.MessageChangeListener mDatabaseDataChangeListener = new ChatMessageDao.MessageChangeListener() {

        @Override
        public void onNewMessageList(final Collection<ChatMessage> msgList) {
            if (msgList == null || isDetached() || mMsgMap == null) {
                return;
            }
            VoipLog.d("MessageFeedsFragment mDatabaseDataChangeListener onNewMessageList msgList.size="+msgList.size());
            for (final ChatMessage msg : msgList) {
                if (msg.getBuddyType() != mBuddyType || msg.getTarget() != mTarget || !canShowMsgType(msg.getMsgType())) {
                    continue;
                }
                VoipLog.d("MessageFeedsFragment mDatabaseDataChangeListener onNewMessageList add Msg="+msg.toString());
                mMsgMap.put(msg.getMsgKey(), msg);
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.setMsgList(mMsgMap.values());
                    mAdapter.notifyDataSetChanged();
                    updateEmptyView();
                    // Auto-scrolls only when the user is already near the bottom. With 50 items
                    // and last visible position 48, 48 + 2 >= 50 scrolls; position 30 leaves the
                    // view where it is.
                    if (mFeedsListView.getLastVisiblePosition() + 2 >= mAdapter.getCount()) {
                        moveToLast();
                    }
                }
            });
        }

        @Override
        public void onUpdateMessageList(final Collection<ChatMessage> msgList) {
            if (msgList == null || isDetached() || mMsgMap == null) {
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ChatMessage msg : msgList) {
                        // Updates for messages not on screen are ignored, so an edit cannot pull
                        // an older message into the list.
                        if (mMsgMap.containsKey(msg.getMsgKey())) {
                            mMsgMap.put(msg.getMsgKey(), msg);
                        }
                    }
                    updateEmptyView();
                    mAdapter.setMsgList(mMsgMap.values());
                }
            });
        }

        @Override
        public void onDeleteAllMsg(long target, int buddyType) {
            if (target == mTarget && buddyType == mBuddyType
                    && mMsgMap != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mMsgMap.clear();
                        mAdapter.setMsgList(mMsgMap.values());
                        updateEmptyView();
                    }
                });
            }
        }

        @Override
        public void onDatabaseDataChanged(int type, HashSet<String> changedIdSet) {

        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Request 200 returns the contact the user picked, which is opened for editing with the number
     * held in mTelephoneNumber. Request 300 returns a recorded video's path under
     * output_file_path, which becomes a message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 200:
                if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(mTelephoneNumber)) {
                    Intent intent = new Intent(Intent.ACTION_EDIT, data.getData());
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, mTelephoneNumber);
                    startActivity(intent);
                }
                break;
            case 300:
                if (resultCode == Activity.RESULT_OK) {
                    String localFile = data.getStringExtra("output_file_path");
                    if (!TextUtils.isEmpty(localFile)) {
                        constructVideoMessage(localFile);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Number chosen in the add-contact dialog, held until the contact picker result arrives in
     * onActivityResult.
     */
    private String mTelephoneNumber;

    /**
     * Offers two choices for a phone number. Item 0 opens the system add-contact screen; item 1
     * saves the number and opens a contact picker with request code 200. An empty number shows
     * nothing.
     */
    private void addContactConfirmDialog(final String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.is_add_phone_to_contact, VTPhoneNumUtils.formatPhoneNum(phoneNumber)));
            builder.setItems(R.array.contact_add_items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case 0:// new contact
                            CommonUtils.startSystemAddContact(getActivity(), phoneNumber);

                            break;
                        case 1:// existing contact
                            mTelephoneNumber = phoneNumber;
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                            startActivityForResult(intent, 200);
                            break;
                        default:
                            break;
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * A cached user of type 2 opens the contact detail screen, after recording a statistic for the
     * chat kind. Any other cached user with a phone number gets the add-contact dialog. A sender
     * missing from the user cache is looked up in the group member map, which is null for
     * one-to-one chats.
     */
    @Override
    public void clickAvatar(Long voipId, int buddyType) {
        User user = UserCache.getInstance().getUserByVoipIdOnlyInCache(voipId);
        if (user != null) {
            if (user.getType() == 2) {
                if (buddyType == 1) {
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                            "ac_button_times", StatisticWorkerKey.D2_GROUP_BTN_BTN_USER_INFO_TOC2, 1L);
                } else if (buddyType == 0) {
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                            "ac_button_times", StatisticWorkerKey.D2_1V1_BTN_USER_INFO_TOC2, 1L);
                }

                ContactDetailFragment.openContactDetailFragment(getActivity(), user.getVoipID(),
                        user.getBuddyType(), user.getLocalContactId(), user.getPhoneNumber(), user.getType(), true);
                return;
            }
            if (!TextUtils.isEmpty(user.getPhoneNumber())) {
                addContactConfirmDialog(user.getPhoneNumber());
            }
        } else if (mGroupMembers != null && mGroupMembers.containsKey(voipId)
                && !TextUtils.isEmpty(mGroupMembers.get(voipId).getPhoneNumber())) {
            addContactConfirmDialog(mGroupMembers.get(voipId).getPhoneNumber());
        }
    }

    /**
     * Sizes the preview and the playback view to the screen width and a portrait height of width *
     * 640 / 480; e.g. 1080 px wide gives 1440 px high. It fixes the surface buffer at 640 x 480 to
     * match the camera preview size, enables tap-to-focus and opens the chosen camera.
     */
    private void onCameraPreview() {
        float scaledScreenWidth = GlobalData.screenWidth;
        float scaledScreenHeight = GlobalData.screenHeight;

        int w = (int) scaledScreenWidth;
        int h = (int) (scaledScreenWidth * 640 / 480);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.setMargins(0, 0, 0, 0);
        previewView.setLayoutParams(params);
        previewView.getHolder().setFixedSize(640, 480);
        previewView.setOnTouchListener(this);

        videoView.setLayoutParams(params);
        videoView.fixWH(w, h);
        setCamera(currentCamera);
    }

    /**
     * Opens the front camera only when the video recorder panel is shown and no recording has been
     * made or is running. onCameraPreview then calls setCamera again, which releases the camera
     * just opened and reopens it.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        VoipLog.d("surfaceCreated");
        if (!hasRecorded && !isRecording && mCurrentMode == VIDEO_RECORD) {
            previewView.setVisibility(View.VISIBLE);
            currentCamera = Camera.CameraInfo.CAMERA_FACING_FRONT;
            setCamera(currentCamera);
            onCameraPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Releases any held camera first, since one Camera object is kept. It sets a 640 x 480
     * preview, 50 Hz anti-banding and a 90 degree display rotation for portrait, then starts
     * preview and autofocus. It then unlocks so MediaRecorder.setCamera can use the camera. Any
     * failure is printed and swallowed, so camera may be null or only partly set up.
     */
    @SuppressLint("NewApi")
    private void setCamera(int facing) {
        releaseCamera();

        try {
            camera = Camera.open(facing);

            Camera.Parameters cameraParameters = camera.getParameters();
            cameraParameters.setPreviewSize(640, 480);
            VoipLog.v("!++++antiband:" + cameraParameters.getAntibanding());
            cameraParameters.setAntibanding(Camera.Parameters.ANTIBANDING_50HZ);
            camera.setParameters(cameraParameters);
            camera.setDisplayOrientation(90);

            try {
                camera.setPreviewDisplay(previewView.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }

            camera.startPreview();
            camera.autoFocus(null);
            camera.unlock();

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Stops preview and relocks before release, since setCamera left the camera unlocked for
     * MediaRecorder. With no camera it does nothing.
     */
    private void releaseCamera() {
        if (camera == null) {
            return;
        }
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.lock();
        camera.release();
        camera = null;
    }

    /**
     * Once playback of the recorded clip is ready, the live preview is hidden so the player is
     * visible.
     */
    @Override
    public void onVideoReady(int w, int h, int duration, long size) {
        previewView.setVisibility(View.GONE);
    }

    /**
     * Tap-to-focus on the preview. On touch down, a rectangle centred on the finger and sized by
     * the touch's major and minor axes goes to submitFocusAreaRect. Returns false, so the event is
     * not consumed.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();

            float touchMajor = event.getTouchMajor();
            float touchMinor = event.getTouchMinor();

            Rect touchRect = new Rect((int) (x - touchMajor / 2), (int) (y - touchMinor / 2), (int) (x + touchMajor
                    / 2), (int) (y + touchMinor / 2));

            submitFocusAreaRect(touchRect);

        }
        return false;
    }

    /**
     * Acts only before a clip exists, on API 14 or later and with an open camera. The camera is
     * relocked to change parameters and unlocked again afterwards unless recording is under way.
     * When the camera supports no focus areas, it unlocks and returns early.
     */
    @SuppressLint("NewApi")
    private void submitFocusAreaRect(Rect touchRect) {
        if (!hasRecorded) {
            if (Build.VERSION.SDK_INT >= 14 && camera != null) {
                camera.lock();
                try {
                    Camera.Parameters cameraParameters = camera.getParameters();
                    if (cameraParameters.getMaxNumFocusAreas() == 0) {
                        if (!isRecording) {
                            camera.unlock();
                        }
                        return;
                    }
                    Rect focusArea = new Rect();
                    // Maps view pixels to the camera's -1000..1000 area coordinates. On a 1080 px
                    // wide preview, a touch at x = 540 gives 540 * 2000 / 1080 - 1000 = 0, the
                    // centre. Integer division truncates each edge.
                    focusArea.set(touchRect.left * 2000 / previewView.getWidth() - 1000, touchRect.top * 2000
                            / previewView.getHeight() - 1000, touchRect.right * 2000 / previewView.getWidth() - 1000,
                            touchRect.bottom * 2000 / previewView.getHeight() - 1000);

                    ArrayList<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                    // A single area with weight 1000, the largest weight the Camera API accepts.
                    focusAreas.add(new Camera.Area(focusArea, 1000));

                    cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    VoipLog.v("!+++++++antiband:" + cameraParameters.getAntibanding());
                    cameraParameters.setAntibanding(Camera.Parameters.ANTIBANDING_50HZ);
                    cameraParameters.setFocusAreas(focusAreas);
                    camera.setParameters(cameraParameters);
                    camera.autoFocus(null);

                } catch (RuntimeException e) {
                    VoipLog.e(e);
                }
                if (!isRecording) {
                    camera.unlock();
                }
            }
        }
    }

    /**
     * Opens a conversation screen with the two argument keys that createView reads.
     */
    public static void openMessageFeedsFragment(FragmentActivity fragmentActivity, long target, int buddyType) {
        Bundle bundle = new Bundle();
        bundle.putLong("extra_target", target);
        bundle.putInt("extra_buddy_type", buddyType);
        FragmentNaviUtils.addFragment(fragmentActivity, R.id.only_container,
                MessageFeedsFragment.class, bundle, true, true, true);
    }

    /**
     * Obtained from the application context when the fragment object is constructed.
     */
    private AudioManager mAudioManager = (AudioManager) VTalkApplication.getInstance().getSystemService(
            Context.AUDIO_SERVICE);
    private int mAudioMode;
    private int volumeControlStream;

    /**
     * Handles the hold-to-talk button, and every event goes to the recorder first. Touch down
     * starts the 60 s bar, the countdown and AUDIO_RECORDING. Lifting the finger stops everything
     * and sends the clip unless the finger left the button. Moves recolour the panel and hints by
     * whether lifting there would cancel.
     */
    protected final void onTouchAudioEvent(View v, MotionEvent event) {
        mAudioRecord.onTouch(v, event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                actionHintText.setText("");
                actionInfoText.setVisibility(View.VISIBLE);
                actionInfoText.setText(R.string.video_hint_text1);
                mTimerAnimator.start();
                voiceMark.setVisibility(View.VISIBLE);
                timer.setVisibility(View.VISIBLE);
                setTime(0, 60);
                audioRecordTimer.start();
                changeMode(AUDIO_RECORDING);
                startTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                audioRecordTimer.cancel();
                actionInfoText.setVisibility(View.GONE);
                timer.setVisibility(View.GONE);
                actionHintText.setText(R.string.slide_hint_text);
                recordPan.setBackgroundColor(getResources().getColor(R.color.color_record_not_cancel_background));
                processHintText.setTextColor(getResources().getColor(R.color.green));
                // Ends the amplitude loop started by onRecordInitializationSucceed.
                mHandler.removeMessages(MESSAGE_CODE_UPDATE_AMP);

                voiceMark.setScaleX(1f);
                voiceMark.setScaleY(1f);
                voiceMark.setVisibility(View.INVISIBLE);

                // end() jumps the animator to its final value, making the bar full width; the
                // width is also set explicitly below.
                mTimerAnimator.end();

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timer.getLayoutParams();
                params.width = GlobalData.screenWidth;
                timer.setLayoutParams(params);

                cancelBtn.setVisibility(View.VISIBLE);
                switchBtn.setVisibility(View.VISIBLE);
                // The cancel decision is passed on before stopRecordingAction, so the recorder
                // knows whether the clip is being discarded.
                mAudioRecord.setCancelled(isInAudioCancelArea((int) event.getRawX(), (int) event.getRawY()));
                mAudioRecord.stopRecordingAction();
                if (!isInAudioCancelArea((int) event.getRawX(), (int) event.getRawY())) {
                    constructAudioMessage();
                }
                changeMode(AUDIO_RECORD_FINISHED);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_UP:
                moveRecordingBarAction((int) event.getRawX(), (int) event.getRawY());

                if (isInAudioCancelArea((int) event.getRawX(), (int) event.getRawY())) {
                    actionInfoText.setText(R.string.video_hint_text4);
                    voiceMessageRecordBtn.setBackgroundResource(R.drawable.btn_recording_cancel);
                    processHintText.setTextColor(getResources().getColor(R.color.color_record_not_cancel_background));
                } else {
                    actionInfoText.setText(R.string.video_hint_text1);
                    voiceMessageRecordBtn.setBackgroundResource(R.drawable.btn_v2_voice_record_bg);
                    processHintText.setTextColor(getResources().getColor(R.color.green));
                }
                break;
            default:
                break;
        }
        return;
    }

    /**
     * True when the raw screen point is outside the record button or on its edge. With the button
     * at (100, 1500) and 200 px wide, x = 100 counts as outside and x = 150 as inside, if y is
     * within range.
     */
    protected final boolean isInAudioCancelArea(int xRaw, int yRaw) {
        int[] loc = new int[2];

        int recordBtnWidth = voiceMessageRecordBtn.getWidth();
        int recordBtnHeight = voiceMessageRecordBtn.getHeight();

        voiceMessageRecordBtn.getLocationOnScreen(loc);

        if (xRaw <= loc[0] || xRaw >= loc[0] + recordBtnWidth || yRaw <= loc[1]
                || yRaw >= loc[1] + recordBtnHeight) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handler on the thread that creates it. Messages are ignored once the activity is gone or
     * finishing.
     */
    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                final int code = msg.what;
                switch (code) {
                    case MESSAGE_CODE_UPDATE_AMP:
                        if (mAudioRecord != null) {
                            int amp = mAudioRecord.getPCMAmplitude();
                            // Amplitudes below 800 count as silence and values are capped at
                            // 32768. The scale is 1 + sqrt(3 * amp / 32768): 0 gives 1, 8192 gives
                            // about 1.87 and 32768 about 2.73.
                            if (amp < 800) {
                                amp = 0;
                            }

                            if (amp > 32768) {
                                amp = 32768;
                            }
                            float amplitude = 1 + (float) Math.sqrt((double) amp * 3 / 32768);
                            voiceMark.setScaleX(amplitude);
                            voiceMark.setScaleY(amplitude);
                            sendEmptyMessageDelayed(MESSAGE_CODE_UPDATE_AMP, 100);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Runs on a pool thread, so the file work and database insert stay off the main thread. A
     * stored message is uploaded only when the insert returns a positive value.
     */
    private void constructAudioMessage() {
        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                // recordings shorter than half a second are not sent
                if (mAudioRecord.getAudioLen() / 1000f < 0.5) {
                    VoipLog.v("AudioLen ceil=" + Math.ceil(mAudioRecord.getAudioLen() / 1000f));
                    ToastUtils.showToast(GlobalData.app(), R.string.audio_too_short_hint);
                } else {
                    ChatMessage chat = new ChatMessage();
                    chat.setTarget(mTarget);
                    chat.setBuddyType(mBuddyType);
                    chat.setSender(VTAccountManager.getInstance().getVoipIdAsLong());
                    chat.setMsgType(3);
                    chat.setOutboundStatus(1);
                    Attachment att = new Attachment();
                    att.localPath = mAudioRecord.getAudioPath();
                    // Rounds the length to whole seconds, with halves rounding down. 1400 ms gives
                    // ceil(0.9) = 1, 1600 ms gives ceil(1.1) = 2, and exactly 500 ms gives 0.
                    att.duration = (int) Math.ceil(mAudioRecord.getAudioLen() / 1000f - 0.5);
                    VoipLog.v("AudioLen audioLen=" + mAudioRecord.getAudioLen() / 1000f);
                    VoipLog.v("AudioLen ceil=" + Math.ceil(mAudioRecord.getAudioLen() / 1000f));
                    VoipLog.v("AudioLen duration=" + att.duration);
                    att.mimeType = AttachmentUtils.getMimeType(3, att.localPath);
                    chat.setContent(att);
                    if (ChatMessageDao.getInstance().insert(chat) > 0) {
                        ChatManager.getInstance().startUploadAudioMessage(chat);
                    } else {
                        VoipLog.w("ChatMessageDao.getInstance().insert failed: msg=" + chat.toString());
                    }
                }
            }
        });
    }

    /**
     * On a pool thread, builds a video message with the video first and its mini thumbnail, saved
     * as a JPEG, second. If the thumbnail cannot be made or saved, no message is stored. The
     * video's file size is cast to int.
     */
    private void constructVideoMessage(final String videoLocalPath) {
        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                ChatMessage chat = new ChatMessage();
                chat.setTarget(mTarget);
                chat.setBuddyType(mBuddyType);
                chat.setSender(VTAccountManager.getInstance().getVoipIdAsLong());
                chat.setMsgType(4);
                chat.setOutboundStatus(1);
                chat.setMsgStatus(-1);

                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoLocalPath, MediaStore.Video.Thumbnails.MINI_KIND);
                if (bitmap == null) {
                    VoipLog.w("createVideoThumbnail failed: path=" + videoLocalPath);
                    return;
                }
                String thumbImageLocalFile = ImageUtils.saveToLocal(bitmap,
                        AttachmentUtils.newFilePath(".jpeg"));
                if (thumbImageLocalFile == null || !new File(thumbImageLocalFile).exists()) {
                    VoipLog.w("save video thumbnail failed: path=" + videoLocalPath);
                    return;
                }
                List<Attachment> attachments = new ArrayList<Attachment>();
                Attachment att = new Attachment();
                att.localPath = thumbImageLocalFile;
                att.mimeType = AttachmentUtils.getMimeType(2, att.localPath);
                att.width = bitmap.getWidth();
                att.height = bitmap.getHeight();

                Attachment attVideo = new Attachment();
                attVideo.localPath = videoLocalPath;
                attVideo.mimeType = AttachmentUtils.getMimeType(4, attVideo.localPath);
                File videoFile = new File(attVideo.localPath);
                attVideo.fileSize = (int) videoFile.length();

                attachments.add(attVideo);
                attachments.add(att);
                chat.setContent(attachments);
                if (ChatMessageDao.getInstance().insert(chat) > 0) {
                    ChatManager.getInstance().startUploadVideoMessage(chat);
                } else {
                    VoipLog.w("ChatMessageDao.getInstance().insert failed: msg=" + chat.toString());
                }
            }
        });
    }

    /**
     * Call buttons place a video or voice call to the user or group, and the record button shows
     * the recorder panel. switch_btn toggles voice and video, and the video record button toggles
     * starting and stopping a video. Send stops any running recording before sending.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_avchat_video_call:
                if (mBuddyType == 0) {
                    User user = UserCache.getInstance().getUserByVoipId(mTarget);
                    MakeCallController.callToUser(user, true, getActivity());
                } else {
                    Group group = GroupCache.getInstance().getGroupByVoipIdOnlyInCache(mTarget);
                    MakeCallController.callToGroup(group, true, getActivity());
                }
                break;
            case R.id.layout_avchat_audio_call:
                if (mBuddyType == 0) {
                    User user = UserCache.getInstance().getUserByVoipId(mTarget);
                    MakeCallController.callToUser(user, false, getActivity());
                } else {
                    Group group = GroupCache.getInstance().getGroupByVoipIdOnlyInCache(mTarget);
                    MakeCallController.callToGroup(group, false, getActivity());
                }
                break;
            case R.id.layout_avchat_audio_record:
                changeMode(SHOW_RECORD_LAYOUT);
                break;
            case R.id.cancel_record:
                onCancel();
                break;
            case R.id.switch_btn:
                if (underVideoMode == false) {
                    mFeedsListView.setVisibility(View.GONE);
                    underVideoMode = true;
                    changeMode(VIDEO_RECORD);
                } else {
                    mFeedsListView.setVisibility(View.VISIBLE);
                    underVideoMode = false;
                    changeMode(AUDIO_RECORD);
                    sendVideoBtn.setVisibility(View.GONE);
                }
                break;
            case R.id.video_record_btn:
                if (isRecording) {
                    videoRecordTimer.cancel();
                    // stop recording and release
                    changeMode(VIDEO_RECORD_FINISHED);
                    stop();
                } else {
                    // start() leaves isRecording false on failure, so the countdown starts only
                    // after a successful start.
                    start();
                    if (isRecording) {
                        changeMode(VIDEO_RECORDING);
                        videoRecordTimer.start();
                    }
                }
                break;
            case R.id.switch_camera:
                switchCamera();
                break;
            case R.id.video_replay_btn:
                videoView.play();
                break;
            case R.id.send_btn:
                underVideoMode = false;
                if (isRecording) {
                    changeMode(VIDEO_RECORD_FINISHED);
                    stop();
                }
                // When stop() has just run, doEndRecord has already used filePath for the finished
                // clip.
                doSend();
                videoRecordTimer.cancel();
                break;
            default:
                break;
        }
        return;
    }

    /**
     * Discards the current recording and closes the recorder panel. If a video recording had
     * begun, the panel reopens straight into video mode, matching the restart label the cancel
     * button shows while recording video.
     */
    private void onCancel() {
        hasRecorded = false;
        underVideoMode = false;
        doCancel();
        stop();
        changeMode(FINISH_RECORD);
        actionInfoText.setVisibility(View.GONE);
        timer.setVisibility(View.GONE);
        videoTimer.setVisibility(View.GONE);
        if (hasVideoRecord) {
            hasVideoRecord = false;
            changeMode(SHOW_RECORD_LAYOUT);
            changeMode(VIDEO_RECORD);
            underVideoMode = true;
        }
        videoRecordTimer.cancel();
    }

    /**
     * Ticks every second for 32 s. Each tick shows whole seconds since startTime against the 30 s
     * limit, and onFinish pins the display to 30 of 30.
     */
    private CountDownTimer videoRecordTimer = new CountDownTimer(32000L, 1000L) {
        @Override
        public void onTick(long millisUntilFinished) {
            setTime((int) ((System.currentTimeMillis() - startTime) / 1000), 30);
        }

        @Override
        public void onFinish() {
            setTime(30, 30);
        }
    };

    /**
     * Ticks every 500 ms for 62 s, showing elapsed seconds against 60, and is pinned to 60 of 60
     * at the end. It is cancelled when the finger lifts.
     */
    private CountDownTimer audioRecordTimer = new CountDownTimer(62000L, 500L) {
        @Override
        public void onTick(long millisUntilFinished) {
            VoipLog.v("AudioLen setTime :" + mAudioRecord.getAudioLen() + " "
                    + (int) Math.ceil(mAudioRecord.getAudioLen() / 1000f));
            setTime((int) ((System.currentTimeMillis() - startTime) / 1000), 60);

        }

        @Override
        public void onFinish() {
            setTime(60, 60);
        }
    };

    /**
     * Turns the record panel background to the cancel colour while the finger is outside the
     * record button.
     */
    protected final void moveRecordingBarAction(int xRaw, int yRaw) {
        if (isInAudioCancelArea(xRaw, yRaw)) {
            recordPan.setBackgroundColor(getResources().getColor(R.color.color_record_is_cancel_background));
        } else {
            recordPan.setBackgroundColor(getResources().getColor(R.color.color_record_not_cancel_background));
        }
    }

    /**
     * Formats elapsed and limit seconds into the hint text. It is skipped when the activity or
     * view is gone, since timer callbacks can arrive late.
     */
    private void setTime(int p, int s) {
        if (getActivity() != null && !getActivity().isFinishing() && processHintText != null) {
            processHintText.setText(getResources().getString(R.string.videoRecordHint, p, s));
        }
    }

    /**
     * Rotation written into the video file: 270 for the front camera and 90 for the back, except
     * 90 for the front camera on devices isHtcDevice accepts.
     */
    @SuppressLint("NewApi")
    private void setOrientationHint() {
        if (isHtcDevice() && currentCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mediaRecorder.setOrientationHint(90);
        } else {
            mediaRecorder.setOrientationHint(currentCamera == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90);
        }
    }

    /**
     * True when the lowercased manufacturer is "htc" and the lowercased model is not in the
     * exception list.
     */
    private static boolean isHtcDevice() {
        String brand = android.os.Build.MANUFACTURER.toLowerCase();
        String model = android.os.Build.MODEL.toLowerCase();

        String exps[] = {"htc 802t"};

        boolean isExcp = false;
        for (String e : exps) {
            if (e.equals(model)) {
                isExcp = true;
                break;
            }
        }
        return isExcp ? false : "htc".equals(brand);
    }

    /**
     * Sends only when a path exists; the mode returns to the call panel either way.
     */
    private void doSend() {
        if (!TextUtils.isEmpty(filePath)) {
            constructVideoMessage(filePath);
        }
        hasRecorded = false;
        changeMode(FINISH_RECORD);
    }

    /**
     * Sets the visibility, labels and icons of the panels for one mode and stores the mode in
     * mCurrentMode. Several cases also act: VIDEO_RECORD reopens the front camera if the back one
     * was active, and AUDIO_RECORDING stops voice playback. VIDEO_RECORDING sets hasVideoRecord,
     * while SHOW_RECORD_LAYOUT clears it and schedules camera and scroll work.
     */
    private void changeMode(int mode) {
        Drawable drawable;
        mCurrentMode = mode;
        switch (mode) {
            case INIT_RECORD:
                actionPan.setVisibility(View.VISIBLE);
                recordPan.setVisibility(View.GONE);
                mFeedsListView.setVisibility(View.VISIBLE);
                processHintText.setVisibility(View.GONE);
                drawable = getResources().getDrawable(R.drawable.btn_map_send_location_bg);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                cancelBtn.setCompoundDrawables(null, drawable, null, null);
                break;
            case AUDIO_RECORD:
                mFeedsListView.setVisibility(View.VISIBLE);
                switchBtn.setText(R.string.switch_video_text);
                drawable = getResources().getDrawable(R.drawable.btn_switch_video_bg);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                switchBtn.setCompoundDrawables(null, drawable, null, null);
                sendVideoBtn.setVisibility(View.GONE);
                cancelBtn.setVisibility(View.VISIBLE);
                switchBtn.setVisibility(View.VISIBLE);
                sendVideoBtn.setVisibility(View.GONE);
                actionPan.setVisibility(View.GONE);

                actionPan.setVisibility(View.GONE);
                mTitleBar.setVisibility(View.VISIBLE);
                voiceMessageRecordBtn.setVisibility(View.VISIBLE);
                videoMessageRecordBtn.setVisibility(View.GONE);
                actionHintText.setText(R.string.slide_hint_text);
                break;
            case VIDEO_RECORD:
                mFeedsListView.setVisibility(View.GONE);
                switchBtn.setText(R.string.switch_video_text2);
                drawable = getResources().getDrawable(R.drawable.btn_switch_voice_bg);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                switchBtn.setCompoundDrawables(null, drawable, null, null);
                sendVideoBtn.setVisibility(View.GONE);
                cancelBtn.setVisibility(View.VISIBLE);
                switchBtn.setVisibility(View.VISIBLE);
                sendVideoBtn.setVisibility(View.GONE);
                actionPan.setVisibility(View.GONE);
                voiceMessageRecordBtn.setVisibility(View.GONE);
                videoMessageRecordBtn.setVisibility(View.VISIBLE);
                videoMessageRecordBtn.setEnabled(true);
                videoMessageRecordBtn.setImageResource(R.drawable.btn_video_record_ready);
                actionHintText.setText(R.string.video_hint_text);
                mTitleBar.setVisibility(View.GONE);
                switchCamera.setVisibility(View.VISIBLE);
                videoContainer.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                previewView.setVisibility(View.VISIBLE);
                if (currentCamera != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    currentCamera = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    setCamera(currentCamera);
                }
                break;
            case AUDIO_RECORDING:
                AudioTalkMediaPlayer.getInstance(GlobalData.app()).stop();
                mFeedsListView.setVisibility(View.VISIBLE);
                sendVideoBtn.setVisibility(View.GONE);
                cancelBtn.setVisibility(View.GONE);
                switchBtn.setVisibility(View.GONE);
                sendVideoBtn.setVisibility(View.GONE);
                actionPan.setVisibility(View.GONE);
                processHintText.setVisibility(View.VISIBLE);
                voiceMark.setVisibility(View.VISIBLE);
                recordMaskCover.setVisibility(View.VISIBLE);
                break;
            case VIDEO_RECORDING:
                hasVideoRecord = true;
                mFeedsListView.setVisibility(View.GONE);
                cancelBtn.setVisibility(View.VISIBLE);
                switchBtn.setVisibility(View.GONE);
                sendVideoBtn.setVisibility(View.VISIBLE);
                actionPan.setVisibility(View.GONE);
                videoMessageRecordBtn.setImageResource(R.drawable.btn_video_record);
                processHintText.setVisibility(View.VISIBLE);
                drawable = getResources().getDrawable(R.drawable.btn_video_record_restart);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                cancelBtn.setCompoundDrawables(null, drawable, null, null);
                cancelBtn.setText(R.string.restart_record);
                actionHintText.setText(R.string.stop_hint_text);
                actionInfoText.setVisibility(View.VISIBLE);
                actionInfoText.setText(R.string.video_hint_text6);
                switchCamera.setVisibility(View.GONE);
                break;
            case AUDIO_RECORD_FINISHED:
                mFeedsListView.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.VISIBLE);
                switchBtn.setVisibility(View.VISIBLE);
                sendVideoBtn.setVisibility(View.GONE);
                actionPan.setVisibility(View.GONE);
                processHintText.setVisibility(View.GONE);
                voiceMark.setVisibility(View.GONE);
                recordMaskCover.setVisibility(View.GONE);
                voiceMessageRecordBtn.setBackgroundResource(R.drawable.btn_v2_voice_record_bg);
                break;
            case VIDEO_RECORD_FINISHED:
                cancelBtn.setVisibility(View.VISIBLE);
                mFeedsListView.setVisibility(View.GONE);
                switchBtn.setVisibility(View.GONE);
                sendVideoBtn.setVisibility(View.VISIBLE);
                actionPan.setVisibility(View.GONE);
                processHintText.setVisibility(View.GONE);
                videoMessageReplayBtn.setVisibility(View.VISIBLE);
                videoMessageRecordBtn.setVisibility(View.GONE);
                actionHintText.setText(R.string.video_hint_text3);
                switchCamera.setVisibility(View.GONE);
                actionInfoText.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                VoipLog.v("VideoView_params w=" + params1.width + " h=" + params1.height);
                break;
            case FINISH_RECORD:
                mFeedsListView.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.VISIBLE);
                switchBtn.setVisibility(View.VISIBLE);
                sendVideoBtn.setVisibility(View.GONE);
                actionPan.setVisibility(View.VISIBLE);
                recordPan.setVisibility(View.GONE);
                mTitleBar.setVisibility(View.VISIBLE);
                break;
            case SHOW_RECORD_LAYOUT:
                actionPan.setVisibility(View.GONE);
                recordPan.setVisibility(View.VISIBLE);
                switchBtn.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.VISIBLE);
                sendVideoBtn.setVisibility(View.GONE);
                mFeedsListView.setVisibility(View.VISIBLE);
                switchBtn.setText(R.string.switch_video_text);
                drawable = getResources().getDrawable(R.drawable.btn_switch_video_bg);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                processHintText.setVisibility(View.GONE);
                switchBtn.setCompoundDrawables(null, drawable, null, null);
                drawable = getResources().getDrawable(R.drawable.btn_map_send_location_bg);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                cancelBtn.setCompoundDrawables(null, drawable, null, null);
                videoMessageRecordBtn.setVisibility(View.GONE);
                voiceMessageRecordBtn.setVisibility(View.VISIBLE);
                voiceMessageRecordBtn.setEnabled(true);

                videoMessageReplayBtn.setVisibility(View.GONE);
                timer.setVisibility(View.GONE);
                videoTimer.setVisibility(View.GONE);
                cancelBtn.setText(R.string.cancel);
                actionHintText.setText(R.string.slide_hint_text);
                hasVideoRecord = false;
                // The front camera opens 300 ms after the record panel appears, even in voice
                // mode; the back event releases it again.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        currentCamera = Camera.CameraInfo.CAMERA_FACING_FRONT;
                        setCamera(currentCamera);
                        onCameraPreview();
                    }
                }, 300);
                AudioTalkMediaPlayer.getInstance(GlobalData.app()).stop();
                // Scrolls to the last message 50 ms later, after the panel has changed the list
                // height.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFeedsListView.setSelection(mAdapter.getCount() -1);
                    }
                }, 50);

                break;
            default:
                break;
        }
    }

    /**
     * With no recorder, stop() throws and the catch returns, but the finally block still runs, so
     * the flags are reset and the playback view hidden.
     */
    private void doCancel() {
        try {
            mediaRecorder.stop();
        } catch (Exception e) {
            return;
        } finally {
            if (mediaRecorder != null) {
                mediaRecorder.release();
            }
            mediaRecorder = null;
            isRecording = false;
            // hasRecorded is cleared here on cancel, as onCancel does before calling doCancel.
            hasRecorded = false;
            videoView.setVisibility(View.GONE);
        }
    }

    /**
     * While the call panel is visible, cancels the recorder and consumes the back press; otherwise
     * returns false.
     */
    @Override
    public boolean onBackPressed() {
        if (actionPan.getVisibility() == View.VISIBLE) {
            onCancel();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Back press from the event bus. In video mode it cancels the recorder; in voice mode it
     * closes the record panel and releases the camera opened for it. With no record panel shown,
     * it leaves the screen.
     */
    public void onEventMainThread(BackPressedEvent event) {
        if (recordPan.getVisibility() == View.VISIBLE) {
            if (underVideoMode == true) {
                onCancel();
            } else {
                recordPan.setVisibility(View.GONE);
                actionPan.setVisibility(View.VISIBLE);
                releaseCamera();
            }
        } else {
            FragmentNaviUtils.popFragmentFromStack(getActivity());
        }
    }

    /**
     * previewView and videoView are set only here, and only when a camera exists. The surface
     * callback registered here then drives surfaceCreated.
     */
    private void initVideoSurfaceViews(View v) {
        if (getActivity() == null || isDetached()) {
            return;
        }
        int num = Camera.getNumberOfCameras();
        if (num <= 0) {
            hasCamera = false;
        } else {
            hasCamera = true;
            previewView = (SurfaceView) v.findViewById(R.id.video_preview_view);
            videoView = (VideoPlayView) v.findViewById(R.id.video_view);
            videoView.setHidePlayButton(true);
            previewView.getHolder().addCallback(this);
        }
    }

    /**
     * Shows the running video UI first, then builds a MediaRecorder on the unlocked camera. Setup
     * keeps the order MediaRecorder requires: sources, output format, encoders, then rates, sizes
     * and output file, then prepare and start. On any failure the recorder is released and the UI
     * returns to VIDEO_RECORD with a toast.
     */
    @SuppressLint("NewApi")
    private void start() {
        mVideoTimerAnimator.start();
        videoTimer.setVisibility(View.VISIBLE);
        cancelBtn.setVisibility(View.GONE);
        setTime(0, 30);
        changeMode(VIDEO_RECORDING);
        if (isRecording) {
            VoipLog.d("start isRecording or hasRecorded return!");
            return;
        } else {
            try {
                voiceMessageRecordBtn.setEnabled(false);
                // The voice record button is disabled for 1.5 s after a start.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        voiceMessageRecordBtn.setEnabled(true);
                    }
                }, 1500);

                mediaRecorder = new MediaRecorder();
                mediaRecorder.reset();
                mediaRecorder.setCamera(camera);
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                // Screens above 320 dpi take the 720p profile and others 480p. Only the profile's
                // codec and frame rate are used; size stays fixed at 640 x 480 and the video bit
                // rate at 2 Mbit/s.
                CamcorderProfile profile = CamcorderProfile.get(dm.densityDpi > 320 ? CamcorderProfile.QUALITY_720P
                        : CamcorderProfile.QUALITY_480P);

                mediaRecorder.setAudioChannels(1);
                mediaRecorder.setAudioEncodingBitRate(12200);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setVideoEncoder(profile.videoCodec);

                mediaRecorder.setAudioSamplingRate(8000);
                mediaRecorder.setVideoEncodingBitRate(2 * 1000000);
                mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
                // At 30 s the info listener below stops the recording, just as the stop button
                // would.
                mediaRecorder.setMaxDuration(30000);
                mediaRecorder.setVideoSize(640, 480);
                setOrientationHint();

                filePath = AttachmentUtils.newVideoFilePath();
                mediaRecorder.setOutputFile(filePath);
                mediaRecorder.setPreviewDisplay(previewView.getHolder().getSurface());
                mediaRecorder.setOnErrorListener(this);
                mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                    @Override
                    public void onInfo(MediaRecorder mr, int what, int extra) {
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                            stop();
                            changeMode(VIDEO_RECORD_FINISHED);
                            ToastUtils.showToast(getActivity(), R.string.max_video_record_time);
                        }
                    }
                });
                mediaRecorder.prepare();
                mediaRecorder.start();

                startTime = System.currentTimeMillis();
                isRecording = true;

            } catch (Exception e) {
                e.printStackTrace();
                if (mediaRecorder != null) {
                    mediaRecorder.release();
                }
                mediaRecorder = null;
                mVideoTimerAnimator.cancel();
                videoTimer.setVisibility(View.GONE);
                processHintText.setVisibility(View.GONE);
                actionInfoText.setVisibility(View.GONE);
                changeMode(VIDEO_RECORD);
                ToastUtils.showToast(getActivity(), R.string.error_happens_when_recording_video);
            }
        }
    }

    private void setElementLayout() {
        float scaledScreenWidth = GlobalData.screenWidth;
        float scaledScreenHeight = GlobalData.screenHeight - FloatVideoView.getStatusBarHeight();

        int h = (int) (scaledScreenWidth * 640 / 480);

        int remain = (int) scaledScreenHeight - h;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recordPan.getLayoutParams();
        params.height = remain;
        recordPan.setLayoutParams(params);

        RelativeLayout.LayoutParams centerBtnParams = (RelativeLayout.LayoutParams) videoMessageRecordBtn
                .getLayoutParams();
        centerBtnParams.height = (int) (0.6 * remain);
        centerBtnParams.width = centerBtnParams.height;
        centerBtnParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        videoMessageRecordBtn.setLayoutParams(centerBtnParams);
        voiceMessageRecordBtn.setLayoutParams(centerBtnParams);
        videoMessageReplayBtn.setLayoutParams(centerBtnParams);
        placeHolder.setLayoutParams(centerBtnParams);
    }

    @Override
    public void onVideoStart() {
        videoMessageReplayBtn.setImageResource(R.drawable.btn_video_record);
        actionHintText.setText(R.string.stop_hint_text);
    }

    @Override
    public void onVideoPause() {
        videoMessageReplayBtn.setImageResource(R.drawable.btn_video_record_replay);
        actionHintText.setText(R.string.video_hint_text3);
    }

    private void switchCamera() {
        switch (currentCamera) {
            case Camera.CameraInfo.CAMERA_FACING_BACK:
                currentCamera = Camera.CameraInfo.CAMERA_FACING_FRONT;
                break;
            case Camera.CameraInfo.CAMERA_FACING_FRONT:
                currentCamera = Camera.CameraInfo.CAMERA_FACING_BACK;
                break;
            default:
                break;
        }
        setCamera(currentCamera);
    }

    /**
     * Ends the video part and stops the progress bar. If a recording is running, it stops it with
     * every failure only logged, releases the recorder, marks hasRecorded and hands the file to
     * doEndRecord. The camera is released in both cases.
     */
    private void stop() {
        if (mVideoTimerAnimator != null) {
            mVideoTimerAnimator.cancel();
        }
        if (videoTimer != null) {
            videoTimer.setVisibility(View.GONE);
        }
        if (isRecording) {
            try {
                if (mediaRecorder != null) {
                    // With the error listener removed, errors raised while stopping do not reach
                    // onError.
                    mediaRecorder.setOnErrorListener(null);
                    mediaRecorder.setPreviewDisplay(null);
                    try {
                        mediaRecorder.stop();
                    } catch (IllegalStateException e) {
                        VoipLog.v(e.toString());
                    } catch (RuntimeException e) {
                        VoipLog.v(e.toString());
                    } catch (Exception e) {
                        VoipLog.v(e.toString());
                    }
                }
            } catch (IllegalStateException e) {
                VoipLog.e(e);
            } finally {
                if (mediaRecorder != null) {
                    mediaRecorder.release();
                }
                mediaRecorder = null;
                isRecording = false;
                hasRecorded = true;
                doEndRecord();
                releaseCamera();
            }
        }
        else {
            releaseCamera();
        }
    }

    /**
     * Asks the signal server, with a 3000 ms timeout, who is in this group's call, and returns the
     * members whose connection status is 2. Known members come from the member table; unknown ones
     * get a new record, and those are stored in bulk. An exception, a wrong room or a non-zero
     * error code yields an empty or partial list.
     */
    private class QueryIsCallingTask extends AsyncTask<Void, Void, ArrayList<GroupMember>> {
        @Override
        protected ArrayList<GroupMember> doInBackground(Void... params) {
            ArrayList<GroupMember> memberList = new ArrayList<GroupMember>();
            if (isCancelled()) {
                return memberList;
            }
            PacketData data = SignalSenderWorker.getInstance().queryGroupMembersSync(mTarget,
                    3000);
            if (data != null) {
                try {
                    SignalProto.SignalResponse response = SignalProto.SignalResponse.parseFrom(data.getData());
                    if (response == null || response.getErrorCode() != 0 || mTarget != response.getRoomId()) {
                        return memberList;
                    }
                    HashMap<Long, GroupMember> map = GroupMemberDao.getInstance().getGroupMembersHashMap(mTarget);
                    List<GroupMember> needInsertedList = new ArrayList<GroupMember>();
                    List<SignalProto.User> userList = response.getMembersList();
                    if (userList != null && !userList.isEmpty()) {
                        for (int i = 0; i < userList.size(); i++) {
                            if (userList.get(i).getConnStatus() == 2) {
                                if (map.get(userList.get(i).getVuid()) != null) {
                                    memberList.add(map.get(userList.get(i).getVuid()));
                                } else {
                                    GroupMember mb = new GroupMember();
                                    mb.setGroupId(mTarget);
                                    mb.setVoipID(userList.get(i).getVuid());
                                    mb.setPhoneNumber(userList.get(i).getPhoneNum());

                                    memberList.add(mb);
                                    needInsertedList.add(mb);
                                }
                            }
                        }
                    }
                    GroupMemberDao.getInstance().bulkInsert(needInsertedList);
                } catch (Exception e) {
                    VoipLog.e(e);
                }
            }
            return memberList;
        }

        @Override
        protected void onPostExecute(ArrayList<GroupMember> result) {
            updateCallStatusAreaViews(result);
        }
    }

    /**
     * Created with the fragment and replaced on each GroupStatusQueryEvent for this group.
     */
    private AsyncTask<Void, Void, ArrayList<GroupMember>> mQueryIsCallingTask = new QueryIsCallingTask();

    /**
     * Group table changes refresh the title, posted to the UI handler, in the same name-and-count
     * format as createView.
     */
    private DatabaseDataChangeListener mDatabaseDataChangeListenerOnTitle = new DatabaseDataChangeListener() {
        @Override
        public void onDatabaseDataChanged(int type, HashSet<String> changedIdSet) {
            if (mBuddyType == 1 && GroupCache.getInstance().getGroupByVoipId(mTarget) != null) {
                final Group group = GroupCache.getInstance().getGroupByVoipId(mTarget);
                GlobalData.globalUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mTitleBar.setTitle((TextUtils.isEmpty(group.getName()) ? group.getDefaultGroupName() : group.getName())
                                + "( " + group.getGroupMemberCount() + " )", true);
                    }
                });
            }
        }

    };

    /**
     * Wraps the hold-to-talk handler with storage checks on touch down. An unavailable, busy or
     * full card shows a toast, and the down event is not forwarded. Every event is consumed, so
     * the button keeps receiving the gesture.
     */
    private View.OnTouchListener mRecordAreaOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (SDCardUtils.isSDCardUnavailable() || SDCardUtils.isSDCardBusy()) {
                    ToastUtils.showToast(getActivity(), getString(R.string.sdcard_unavailable_for_audio_recording));
                    return true;
                } else {
                    if (SDCardUtils.isSDCardFull()) {
                        ToastUtils.showToast(getActivity(), R.string.sdcard_full_hit_when_record_audio);
                        return true;
                    }
                }
            }
            onTouchAudioEvent(v, event);
            return true;
        }
    };
}
