/*
 * Runs the in-call screen. When its view is created it reads the sticky CallActionEvent and
 * removes it. For an outgoing action-96 event it places the single or group call, and for action
 * 96 or 120 it puts a SingleCallView or GroupCallView in the root frame. Receivers for headset and
 * media keys, battery and the close-system-dialogs broadcast are registered in onCreate and
 * onResume, and released in onPause and onDestroy. Posted CallActionEvent and BlackListActionEvent
 * messages can hang up the view. While the call manager reports busy, onStop posts a call
 * notification and shows a floating window.
 */
package com.mi.suliao.business.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mi.suliao.R;
import com.mi.suliao.business.HomePressedReceiver;
import com.mi.suliao.business.MiVTalkMainActivity;
import com.mi.suliao.business.OnHomePressedListener;
import com.mi.suliao.business.Receiver.BatteryReceiver;
import com.mi.suliao.business.Receiver.MediaButtonReceiver;
import com.mi.suliao.business.Receiver.MediaKeyEventReceiver;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.fragment.FragmentDataListener;
import com.mi.suliao.business.utils.CommonUtils;
import com.mi.suliao.business.utils.Constants;
import com.mi.suliao.business.utils.ImageUtils;
import com.mi.suliao.business.utils.NotificationUtils;
import com.mi.suliao.business.utils.VTPhoneNumUtils;
import com.mi.suliao.business.utils.VoipMediaUtils;
import com.mi.suliao.business.view.BaseCallView;
import com.mi.suliao.business.view.FloatSpeakingWindow;
import com.mi.suliao.business.view.FloatVideoWindow;
import com.mi.suliao.business.view.GroupCallView;
import com.mi.suliao.business.view.SingleCallView;
import com.mi.suliao.business.view.dialog.V6AlertDialog;
import com.mi.suliao.controller.CallActionController;
import com.mi.suliao.controller.CallActionController.CallActionEvent;
import com.mi.suliao.controller.CallState;
import com.mi.suliao.controller.CallStateManager;
import com.mi.suliao.controller.MakeCallController;
import com.mi.suliao.engine.EngineTypeUtils;
import com.mi.suliao.log.VoipLog;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.List;

public class CallFragment extends Fragment implements OnHomePressedListener, FragmentDataListener{

    /**
     * Built in onCreate around the call view's handler, so it exists only once a call view has
     * been added; onDestroy unregisters it and sets it to null, so a second teardown skips it.
     */
    private MediaKeyEventReceiver mMediaKeyEventReceiver;

    /**
     * Created at most once in onCreate with this fragment as its listener. It is registered for
     * ACTION_CLOSE_SYSTEM_DIALOGS on each resume and unregistered on each pause.
     */
    private HomePressedReceiver mReceiver = null;

    // instance of CallView，包含语音通话和视频通话的界面
    private BaseCallView mCallView;

    /**
     * Taken from the consumed event. It chooses GroupCallView over SingleCallView, and the group
     * rather than the single notification in onStop.
     */
    private boolean mIsGroup = false;

    /**
     * True only for an incoming action-96 event; onResume clears it before ringing, so the tone
     * plays once per fragment.
     */
    private boolean mNeedPlayRingTone = false;

    View mView;

    private ViewGroup mRoot;

    private BatteryReceiver mBatteryReceiver;

    /**
     * Kept from the first attach only, so a later attach keeps the first activity. Every receiver
     * registration and unregistration here goes through it.
     */
    FragmentActivity mActivity;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState){
        // Inflated without a parent, then set up at once so the call view and receivers exist
        // before the view is returned.
        mView = inflater.inflate(R.layout.call_fragement, null);
        onCreate(mView);
        return mView;
   }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(null == mActivity){
            mActivity = (FragmentActivity)activity;
        }
    }

    /**
     * Builds the call from the sticky event. The engine is started before any call is placed. For
     * actions 96 and 120 the event is removed once read, so a recreated fragment does not find the
     * same event again.
     */
    void onCreate(View rootView) {

        // Notification 1001 is cleared and the notified flag reset because the call screen is now
        // in front; onStop sets the flag again when it reposts.
        NotificationUtils.removeNotification(VTalkApplication.getInstance(), 1001);
        CommonUtils.collapseStatusBar(mActivity);
        CallStateManager.getsInstance().setIsNotified(false);
        EventBus.getDefault().register(this);
        CallActionEvent event = EventBus.getDefault().getStickyEvent(CallActionEvent.class);
        // The engine is chosen by ratio only for outgoing action-96 calls outside debug builds.
        if ( event != null && event.action == 96&&event.isOut&&!Constants.isDebugBuild) {
            EngineTypeUtils.getInstance().setEngineFromRatio();
        }
        mNeedPlayRingTone = ( event != null && event.action == 96 && !event.isOut);
        // The engine is started only when no adapter exists yet, so coming back to this screen
        // reuses the running engine.
        if (CallStateManager.getsInstance().getEnginAdapter() == null) {
           CallStateManager.getsInstance().startEngine(mActivity);
        }

        // Every case except an action-120 event resets the free-button status to false; action 120
        // keeps whatever value is already set.
        if (event == null || event.action != 120) {
            CallStateManager.getsInstance().setFreeBtnStatus(false);
        }

        if ( event != null ) {
            if (event.action == 96) {
                mIsGroup = event.isGroup;
                EventBus.getDefault().removeStickyEvent(event);
                if (event.isOut) {
                    CallStateManager.getsInstance().setIsVideoMode(event.isVideo);
                    VoipLog.v("seven"+event.isVideo);
                    if (mIsGroup) {
                        // For types 1 and 4, groupExtraData is a List<User>. For type 2
                        // it is a Long key into the group status map. Any other type places no
                        // group call.
                        switch (event.groupInviteType) {
                            case 1:
                            case 4:
                                MakeCallController.callToUsers((List<User>) event.groupExtraData, event.groupInviteType, event.isVideo);
                                break;
                            case 2:
                                // For type 2, when the main activity and a status entry with an
                                // engine exist, that engine type is set before the call. Otherwise
                                // the current engine type is kept.
                                if (MiVTalkMainActivity.getsInstance() != null) {
                                    MiVTalkMainActivity.GroupStatus groupStatus = MiVTalkMainActivity.getsInstance().getGroupStatusMap().get((Long) event.groupExtraData);
                                    if (groupStatus != null && groupStatus.engine != null) {
                                        EngineTypeUtils.getInstance().setEngineType(groupStatus.engine,0);
                                    }
                                }
                                MakeCallController.callToGroup(event.isVideo, (Long) event.groupExtraData);
                                break;
                        }
                    } else {
                        // For a single outgoing call, the callee is looked up by the event's uuid
                        // in the user cache only.
                        MakeCallController.sendInviteRequestToUser(UserCache.getInstance().getUserByVoipIdOnlyInCache(event.uuid),
                                event.isVideo, false);
                    }
                }
            }else if(event.action == 120){
                mIsGroup = event.isGroup;
                EventBus.getDefault().removeStickyEvent(event);
            }
            else {
                // Any action other than 96 or 120 leaves here without adding a view or registering
                // any receiver.
                return;
            }

            mRoot = (ViewGroup) rootView.findViewById(R.id.id_call_view_root);

            addCallView(mIsGroup);

            if (this.mReceiver == null) {
                mReceiver = new HomePressedReceiver();
                mReceiver.setOnHomePressedReceiver(this);
            }
            // This receiver talks to the call view's handler, so it must be created after
            // addCallView. Its filter takes the app's media-key action plus wired-headset plug
            // changes, at priority 1000.
            mMediaKeyEventReceiver = new MediaKeyEventReceiver(mCallView.getCallViewHandler());
            IntentFilter mMediaFilter = new IntentFilter("action_media_keyevent_headsethoot_recevier");
            mMediaFilter.addAction(Intent.ACTION_HEADSET_PLUG); // 检测有线耳机
            mMediaFilter.setPriority(1000);
            mActivity.registerReceiver(mMediaKeyEventReceiver, mMediaFilter);
            /**
             * 初始化外放状态，注册电量广播
             */
            if (event.action != 120) {
                // The speaker starts off. It is turned on, if VoipMediaUtils allows it, for video
                // calls and for incoming calls still in RINGING or GROUP_RING. Example: an
                // incoming audio call in RINGING asks canEnableSpeaker, while an outgoing audio
                // call keeps false.
                boolean isOn = false;
                if (event.isVideo
                        || (!event.isOut && (CallStateManager.getsInstance().getCallState() == CallState.RINGING || CallStateManager
                                .getsInstance().getCallState() == CallState.GROUP_RING))) {
                    isOn = VoipMediaUtils.getInstance().canEnableSpeaker();

                }
                if (CallStateManager.getsInstance().getEnginAdapter() != null) {
                    CallStateManager.getsInstance().getEnginAdapter().setSpeaker(isOn);
                }
            }
            // Battery updates are registered for actions 96 and 120 alike, and released only in
            // onDestroy.
            mBatteryReceiver = new BatteryReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            mActivity.registerReceiver(mBatteryReceiver, filter);

        } else {
            VoipLog.w("SingleCallActivity onCreate but CallActionEvent is null");
        }
    }

    /**
     * 设置单聊和群聊要加载的CallView
     * 
     * @param isGroup
     *            是否为群聊
     */
    private void addCallView(boolean isGroup) {
        // 判断是否有悬浮窗 强制销毁，防止悬浮窗和正常界面同时显示
        FloatVideoWindow.getInstance().removeFloatVideoView();
        // Both floating windows are removed first so they never show beside the full screen. A
        // view is created only when none exists, so a second call keeps the existing view even if
        // the group flag changed.
        FloatSpeakingWindow.getInstance().removeFloatSpeakingView();
        if (mCallView == null) {
            if (!isGroup) {
                mCallView = new SingleCallView(mActivity, null);
            } else {
                mCallView = new GroupCallView(mActivity, null);
            }
            mRoot.addView(mCallView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Detaches the view from the root before destroying it, then drops the reference so onStop and
     * the event handlers see no view.
     */
    private void removeCallView() {
        if (mCallView != null) {
            mRoot.removeView(mCallView);
            mCallView.onDestroy();
            mCallView = null;
        }
    }

    public void onDetach(){
        super.onDetach();
        VoipLog.w("CallFragment", " onDetach() ");
    }

    /**
     * Each receiver from onCreate is unregistered only if it was set. Then the view is torn down,
     * the bus subscription ends, media is closed and the call-info event is cancelled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMediaKeyEventReceiver != null) {
            mActivity.unregisterReceiver(mMediaKeyEventReceiver);
            mMediaKeyEventReceiver = null;
        }
        if (mBatteryReceiver != null) {
            mActivity.unregisterReceiver(mBatteryReceiver);
            mBatteryReceiver = null;
        }
        removeCallView();
        EventBus.getDefault().unregister(this);

        VoipLog.w("CallFragment", " onDestroy() ");
        VoipMediaUtils.getInstance().closeMedia();
        CallActionController.cancelCallInfoEvent();
        ImageUtils.clearImageCompressCache();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The Home receiver is unregistered here to pair with its registration in onResume, and
        // the media-button component is released the same way.
        if (this.mReceiver != null) {
            mActivity.unregisterReceiver(mReceiver);
        }
        AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        ComponentName mMediaReceiver = new ComponentName(mActivity.getPackageName(), MediaButtonReceiver.class.getName());
        am.unregisterMediaButtonEventReceiver(mMediaReceiver);
        if (this.mCallView != null) {
            this.mCallView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        /**
         * 注册Home键监听广播
         */
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mActivity.registerReceiver(mReceiver, homeFilter);
        // 注册中控键监听广播
        AudioManager am = (AudioManager) mActivity .getSystemService(Context.AUDIO_SERVICE);
        ComponentName mMediaReceiver = new ComponentName(mActivity.getPackageName(), MediaButtonReceiver.class.getName());
        am.registerMediaButtonEventReceiver(mMediaReceiver);
        if (this.mCallView != null) {
            this.mCallView.onResume();
        }
        // An incoming call rings once its screen is up.
        if (mNeedPlayRingTone) {
            mNeedPlayRingTone = false;
            VoipMediaUtils.getInstance().playRingTone();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mCallView != null) {
            mCallView.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * 接收到Home键被按下的回调
     */
    @Override
    public void onHomePressed() {
    }

    /**
     * 接收到Home键被长按的回调
     */
    @Override
    public void onHomeLongPressed() {
    }

    /**
     * 处理通话动作事件，电话摘机时挂断当前通话
     */
    public void onEventMainThread(CallActionEvent event) {
        if (event != null) {
            VoipLog.w("CallFragment", " onEventMainThread: CallActionEvent action=" + event.action );
            // Only action 125 is handled, and only while a call view exists; every other action is
            // logged and ignored.
            switch (event.action ) {
                case 125:
                    if(mCallView != null ) {
                        VoipLog.v("cancel for phone state is off hook");
                        MobclickAgent.onEvent(GlobalData.app(), "call_cancel_for_other");
                        mCallView.hangupCall();
                    }
                    break;
            }
        }
    }
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        if (mCallView != null) {
            mCallView.onFragmentResult(requestCode, resultCode, data);
        }
    }

    public void onEventMainThread(final CallActionController.BlackListActionEvent event) {
        // The dialog appears only for a non-empty block list, with the blocked users' names placed
        // before the blocked-text string. OK hangs up only when the event asks for it and a call
        // view still exists.
        if (event != null && event.blackList != null && event.blackList.size() > 0) {
            V6AlertDialog.Builder builder = new V6AlertDialog.Builder(mActivity);
            builder.setMessage(vuidsToString(event.blackList) + getResources().getString(R.string.toast_vuid_blocked));
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(event.needHangUp && mCallView != null ){
                        VoipLog.v("cancel for black list");
                        MobclickAgent.onEvent(GlobalData.app(), "call_cancel_for_other");
                        mCallView.hangupCall();
                    }
                }
            });
            V6AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Joins cached display names, each formatted by VTPhoneNumUtils, with '、', skipping ids not
     * found in the cache. Example: found users A and B build 'A、B、', and the trailing separator is
     * cut to give 'A、B'. Null, empty or all-missing input gives an empty string.
     */
    private String vuidsToString(List<Long> vuids) {
        String vuidsStr = "";
        if (vuids != null && vuids.size() > 0) {
            for (Long vuid : vuids) {
                User user = UserCache.getInstance().getUserByVoipId(vuid);
                if (user != null) {
                    vuidsStr += VTPhoneNumUtils.formatPhoneNum(user.getDisplayName()) + "、";
                }
            }
            if (vuidsStr.length() > 0) {
                vuidsStr = vuidsStr.substring(0, vuidsStr.length() - 1);
            }
        }
        return vuidsStr;
    }

    @Override
    public void onStop() {
        super.onStop();
        // While the call manager is busy and a view exists, leaving the screen posts the group or
        // single notification, marks it as notified and shows the floating speaking window.
        if(CallStateManager.getsInstance().isBusy()) {
            // 通话中离开界面时显示通话通知
            if (mCallView != null) {
                if (mIsGroup) {
                    NotificationUtils.showGroupCallNotify(VTalkApplication.getInstance());
                } else {
                    NotificationUtils.showSingleCallNotify(VTalkApplication.getInstance());
                }
                CallStateManager.getsInstance().setIsNotified(true);
            }
            // 显示悬浮窗
            if (mCallView != null ) {
                FloatSpeakingWindow.getInstance().showFloatSpeakingWindow();
            }
        }
    }
}
