/*
 * Runs the app's main tabbed screen. On creation, launch() shows a splash for 1.5 s, or sends the
 * user to login when no account is active, and reports whether setup may continue. When an account
 * is active, initView builds four tabs whose title, top button and click handler come from
 * parallel arrays indexed by tab position. The activity also registers with EventBus, loads caches
 * and, on Wi-Fi, checks for updates and uploads logs. A static instance and a static Home-key
 * receiver live from onCreate to onDestroy and from onResume to onPause. Back presses go to
 * back-stack fragments first, then to the current tab's fragment, then to a double-press exit.
 */
package com.mi.suliao.business;

import com.mi.suliao.R;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.mi.suliao.business.activity.BaseActivity;
import com.mi.suliao.business.activity.BaseTabFragmentActivity;
import com.mi.suliao.business.activity.FeedbackActivity;
import com.mi.suliao.business.activity.LoginActivity;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.cache.CacheManager;
import com.mi.suliao.business.database.ChatMessageDao;
import com.mi.suliao.business.database.ThreadDao;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.event.BackPressedEvent;
import com.mi.suliao.business.event.CheckUpdateEvent;
import com.mi.suliao.business.event.UserLogOffEvent;
import com.mi.suliao.business.fragment.ChooseMultiUserFragment;
import com.mi.suliao.business.fragment.ContactsListFragment;
import com.mi.suliao.business.fragment.DiscoveryFragment;
import com.mi.suliao.business.fragment.FragmentDataListener;
import com.mi.suliao.business.fragment.FragmentListener;
import com.mi.suliao.business.fragment.MessageFeedsFragment;
import com.mi.suliao.business.fragment.SettingFragment;
import com.mi.suliao.business.fragment.ThreadListFragment;
import com.mi.suliao.business.manager.FeedbackManager;
import com.mi.suliao.business.manager.ImageCacheManager;
import com.mi.suliao.business.manager.NotifyJumpToPermissionSettingManager;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.manager.VersionCheckManager;
import com.mi.suliao.business.manager.VersionManager;
import com.mi.suliao.business.task.UpLoadLogTask;
import com.mi.suliao.business.task.VersionCheckTask;
import com.mi.suliao.business.utils.AsyncTaskUtils;
import com.mi.suliao.business.utils.CommonUtils;
import com.mi.suliao.business.utils.DialogUtils;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.NetAndPermTipsManager;
import com.mi.suliao.business.utils.NetAvailableUtils;
import com.mi.suliao.business.utils.NotificationUtils;
import com.mi.suliao.business.utils.PermissionManager;
import com.mi.suliao.business.utils.StatisticWorkerKey;
import com.mi.suliao.business.utils.StatisticsWorker;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.business.view.VoipTabHost;
import com.mi.suliao.business.view.dialog.V6AlertDialog;
import com.mi.suliao.contacts.ContactPullManager;
import com.mi.suliao.contacts.ContactsManager;
import com.mi.suliao.controller.CallStateManager;
import com.mi.suliao.controller.MakeCallController;
import com.mi.suliao.engine.EngineTypeUtils;
import com.mi.suliao.eventbus.VtalkEvent;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.preference.PreferenceUtils;
import com.mi.suliao.preference.TabUnreadPreference;
import com.mi.suliao.preference.VoipPreferenceUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MiVTalkMainActivity extends BaseTabFragmentActivity implements OnHomePressedListener,
        FragmentDataListener {
    /**
     * Set in onCreate before launch runs and cleared in onDestroy, so getsInstance returns null
     * before creation and after destruction.
     */
    private static MiVTalkMainActivity sInstance = null;
    /**
     * Created only in onCreate when the account is active; registered on each onResume and
     * unregistered on each onPause.
     */
    private static HomePressedReceiver mReceiver = null;
    /**
     * Set by showThreadDetail from the intent extra; onResume reads it once to skip clearing
     * notifications, then resets it to false.
     */
    private boolean fromNotificationJumper = false;
    /**
     * True from onResume until onPause; needShowNotification and the invalid-packet handler both
     * read it.
     */
    private boolean isForeground = false;
    /**
     * Time of the last back press that no fragment consumed; the next press must come within 2000
     * ms of it to send the task to the back.
     */
    private long mLastPressBackTime;
    private ImageWorker mImageWorker;
    /**
     * Stays null until initView runs, which happens only for an active account, so every use
     * checks for null first.
     */
    NetAndPermTipsManager mNetAndPermTipsManager;

    /**
     * Value type held in mGroupStatusMap, keyed by a Long id.
     */
    public static class GroupStatus {
        public long timeStamp = 0;
        public int status = 0;
        public EngineTypeUtils.EngineType engine = null;

        public GroupStatus() {
        }

        /**
         * engine stays null when m is empty or matches neither the MIBEVO nor the AGORA engine type
         * string.
         */
        public GroupStatus(long t, int s, String m) {
            timeStamp = t;
            status = s;
            // The engine match is an exact, case-sensitive equals against each engine type's
            // string.
            if (!TextUtils.isEmpty(m)) {
                if (m.equals(EngineTypeUtils.EngineType.MIBEVO.getEngineType())) {
                    engine = EngineTypeUtils.EngineType.MIBEVO;
                } else if (m.equals(EngineTypeUtils.EngineType.AGORA.getEngineType())) {
                    engine = EngineTypeUtils.EngineType.AGORA;
                }
            }
        }
    }

    /**
     * getGroupStatusMap hands out this same instance, so callers read and change it directly; a
     * ConcurrentHashMap accepts no null keys or values.
     */
    private ConcurrentHashMap<Long, GroupStatus> mGroupStatusMap = new ConcurrentHashMap<Long, GroupStatus>();
    /**
     * Kept so that showInvalidPacketDialog does not open a second dialog while one is still
     * showing.
     */
    private V6AlertDialog mInvalidPacketDialog;

    public static MiVTalkMainActivity getsInstance() {
        return sInstance;
    }

    /**
     * Home按键监听
     */
    private static void registerHomeKeyReceiver(Context context) {
        // ACTION_CLOSE_SYSTEM_DIALOGS is the system broadcast sent when the Home key is pressed,
        // which is how the receiver learns of Home presses.
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Runs on every onResume; the matching unregister in onPause keeps registrations from
        // piling up.
        context.registerReceiver(mReceiver, homeFilter);
    }

    /**
     * Home按键监听
     */
    private static void unregisterHomeKeyReceiver(Context context) {
        // The null check covers a launch where onCreate never created the receiver.
        if (mReceiver != null) {
            context.unregisterReceiver(mReceiver);
        }
    }

    /**
     * Returns whether an account is active and schedules a 1500 ms task. If not opened from login,
     * the splash is shown, and after the delay it is hidden or the user is sent to login. If
     * opened from login with an active account, only the full-screen flag is held for the delay.
     * If opened from login without an active account, nothing is scheduled and the method returns
     * false.
     */
    private boolean launch() {
        // 从登录界面过来的不判断
        final boolean isFromLogin = getIntent().getBooleanExtra("open_from_login", false);

        // 已有账号
        boolean isActivated = VTAccountManager.getInstance().hasActivated();
        if (!isFromLogin) {
            // Full screen is held while the splash shows; the delayed runnable clears it.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            final SurfaceView iv = (SurfaceView) findViewById(R.id.main_splash_iv);
            iv.setVisibility(View.VISIBLE);
            iv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_splashscreen_mivideocall));
            // This runs after onCreate returns, so initView has already built the tabs when the
            // account is active.
            GlobalData.globalUIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    // Uses the activation state captured when launch ran; it is not checked again
                    // after the delay.
                    if (isActivated) {
                        if (isDoSetStausBar()) {
                            BaseActivity.setStatusBar(MiVTalkMainActivity.this);
                        }
                        iv.setBackgroundDrawable(null);
                        iv.setVisibility(View.GONE);
                        // 提示通知提升权限
                        if (NotifyJumpToPermissionSettingManager.needNotify()
                                && !PermissionManager.getInstance().checkSystemAlertWindow(MiVTalkMainActivity.this)) {
                            // Posts the permission dialog instead of showing it inline; it appears
                            // only when a reminder is due and the overlay permission is missing.
                            GlobalData.globalUIHandler.post(mShowFloatingWindowRunnable);
                        }
                        VersionManager.getsInstance().onVersionUpdate();
                    } else {
                        // Sets the stored key_need_clear setting to false before leaving for the
                        // login screen.
                        VoipPreferenceUtils.setSettingBoolean(GlobalData.app(),
                                "key_need_clear", false);
                        Intent i = new Intent(MiVTalkMainActivity.this, LoginActivity.class);
                        startActivity(i);
                        // Finishing means Back from the login screen does not return to this blank
                        // main screen.
                        MiVTalkMainActivity.this.finish();
                    }
                }
            }, 1500);
        } else {
            // There is no else branch, so opening from login without an active account schedules
            // nothing.
            if (isActivated) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                GlobalData.globalUIHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        if (isDoSetStausBar()) {
                            BaseActivity.setStatusBar(MiVTalkMainActivity.this);
                        }
                        // 提示通知提升权限
                        if (NotifyJumpToPermissionSettingManager.needNotify()
                                && !PermissionManager.getInstance().checkSystemAlertWindow(MiVTalkMainActivity.this)) {
                            GlobalData.globalUIHandler.post(mShowFloatingWindowRunnable);
                        }
                        VersionManager.getsInstance().onVersionUpdate();
                    }
                }, 1500);
            }
        }
        // onCreate uses this result to decide whether to build the tabs and register listeners.
        return isActivated;

    }

    /**
     * Returns the live map, not a copy.
     */
    public ConcurrentHashMap<Long, GroupStatus> getGroupStatusMap() {
        return mGroupStatusMap;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VoipLog.v("MiVTalkMainActivity onCreate()");
        // Paired with removePrefObserver in onDestroy.
        TabUnreadPreference.addPrefObserver(observer);
        setContentView(R.layout.mi_talkback_activity_tab_main);
        // Set before launch so other code can reach the activity through getsInstance during
        // setup.
        sInstance = MiVTalkMainActivity.this;

        // When this is false, the activity gets no tabs, no EventBus registration and no receiver,
        // but showThreadDetail below still runs.
        if (launch()) {
            initView();
            // Needed so the onEventMainThread handlers below receive events; onDestroy
            // unregisters.
            EventBus.getDefault().register(this);

            // The receiver calls back into onHomePressed and onHomeLongPressed of this activity.
            mReceiver = new HomePressedReceiver();
            mReceiver.setOnHomePressedReceiver(MiVTalkMainActivity.this);
            CacheManager.getInstance().loadCaches();
            // the phone's contacts go up once the account is active, if they may be read
            if (PermissionManager.getInstance().checkReadContacts(this)) {
                ContactsManager.getInstance().checkNeedUpload();
            }

            // The update check runs only on Wi-Fi, and only when an automatic check is allowed or
            // a forced check is needed.
            if (NetAvailableUtils.isNetWifiConnected(this)
                    && (VersionCheckManager.getInstance().canAutoCheck() || VersionCheckManager.getInstance()
                            .needForceCheck())) {
                VoipLog.d("canAutoCheck");
                checkUpdate();
            }

            // The automatic log upload also runs only on Wi-Fi, when the feedback manager allows
            // it.
            if (NetAvailableUtils.isNetWifiConnected(this) && FeedbackManager.getInstance().canAutoUpload()) {
                VoipLog.d("autoUploadFeedback");
                UpLoadLogTask autoUpLogTask = new UpLoadLogTask(false, null);
                autoUpLogTask.execute();
            }
        } else {
            VoipLog.w(getTag() + " account not active!");
        }
        // Handles a notification tap that started the activity; onNewIntent covers taps while it
        // already exists.
        showThreadDetail(getIntent());
    }

    /**
     * Removes every notification, then posts the in-call notification again if a call is not idle:
     * the group one for a group call, otherwise the single one. The call notification therefore
     * survives the clear.
     */
    private void clearNotification() {
        NotificationUtils.removeAllNotification(VTalkApplication.getInstance());
        if (!CallStateManager.getsInstance().isIdle()) {
            if (CallStateManager.getsInstance().isGroupTalk()) {
                NotificationUtils.showGroupCallNotify(VTalkApplication.getInstance());
            } else {
                NotificationUtils.showSingleCallNotify(VTalkApplication.getInstance());
            }
        }
    }

    @Override
    protected void onResume() {
        // Set before super.onResume so anything called during resume already sees the activity as
        // foreground.
        isForeground = true;
        super.onResume();
        // Example: a notification tap sets fromNotificationJumper, so this resume skips the clear
        // and resets the flag; the next resume on tab 0 clears normally.
        if (mTabHost != null && mTabHost.getCurrentTab() == 0 && !fromNotificationJumper) {//回到main界面时候，删除notification
            clearNotification();
        } else {
            fromNotificationJumper = false;
        }
        // Foreground is turned off in onStop, not onPause, so it stays true while a partly covered
        // screen is still visible.
        ContactPullManager.getInstance().setForeground(true);
        // Home按键监听
        registerHomeKeyReceiver(this);

        // Checks again on resume only when the global needUpdateApp flag is set, a forced check is
        // needed and Wi-Fi is connected.
        if (NetAvailableUtils.isNetWifiConnected(this) && GlobalData.needUpdateApp
                && VersionCheckManager.getInstance().needForceCheck()) {
            VoipLog.d("need_auto_check_in_main_onResume");
            checkUpdate();
        }

        // Refreshes the network and permission tip bar, since a permission may have changed while
        // the user was away.
        if (mNetAndPermTipsManager != null) {
            mNetAndPermTipsManager.updateStatusWithPermissionCheck();
        }
    }

    /**
     * Example: in the foreground on tab 2 this returns true; in the foreground on tab 0 it returns
     * false; in the background it always returns true.
     */
    public boolean needShowNotification() {
        return !isForeground || (mTabHost == null || mTabHost.getCurrentTab() != 0);
    }

    private void checkUpdate() {
        // Background checks pass false and run through AsyncTaskUtils; the manual update action
        // passes true and calls execute directly.
        VersionCheckTask versionCheckTask = new VersionCheckTask(MiVTalkMainActivity.this, false);
        AsyncTaskUtils.exe(versionCheckTask);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with setForeground(true) in onResume.
        ContactPullManager.getInstance().setForeground(false);
    }

    @Override
    protected void onPause() {
        // Cleared before the receiver is unregistered and before super.onPause.
        isForeground = false;
        // Home按键监听
        unregisterHomeKeyReceiver(this);
        super.onPause();
    }

    /**
     * Finds the top back-stack fragment by using its entry name as the fragment tag and forwards
     * the Home press if it is a FragmentListener; an empty back stack gives null, so nothing is
     * forwarded.
     */
    @Override
    public void onHomePressed() {
        // 按Home键
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.getBackStackEntryCount() == 0 ? null
                : fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
        if (fragment instanceof FragmentListener) {
            ((FragmentListener) fragment).onHomePressed();
        }
    }

    /**
     * Long-pressing Home is ignored.
     */
    @Override
    public void onHomeLongPressed() {
        // 长按Home键
    }

    public ImageWorker getImageWorker() {
        return this.mImageWorker;
    }

    // 初始化布局
    private void initView() {
        // Other screens reach this worker through getImageWorker; it uses the shared cache named
        // common_image_cache_2.
        mImageWorker = new ImageWorker(this);
        mImageWorker.setImageCache(ImageCacheManager.get(this, "common_image_cache_2"));

        mTabHost = (VoipTabHost) findViewById(R.id.main_tab_host);
        // The tab index selects the statistics key and indexes the four parallel arrays, so the
        // arrays must keep the same order as the addTab calls; an index above 3 would throw.
        mTabHost.setOnTabChangedListener(new VoipTabHost.XMOnTabChangedListener() {
            @Override
            public void onTabChanged(int index) {
                switch (index) {
                case 0:
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                            "ac_button_times", StatisticWorkerKey.TAB_DUOLIAO, 1);
                    break;
                case 1:
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                            "ac_button_times", StatisticWorkerKey.TAB_CONTACTS, 1);
                    break;
                case 2:
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                            "ac_button_times", StatisticWorkerKey.TAB_DISCOVER, 1);
                    break;
                case 3:
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                            "ac_button_times", StatisticWorkerKey.TAB_ME, 1);
                    break;
                }
                mTabHost.getTitleTv().setText(mTabStringResIdAry[index]);
                mTabHost.getTopBtn().setImageResource(mTabTopBtnResIdAry[index]);
                mTabHost.getTopBtn().setVisibility(mTabTopBtnVisibilityAry[index]);
                mTabHost.getTopBtn().setOnClickListener(mTabTopBtnClickListenerIdAry[index]);
                // Selecting the messages tab clears notifications, just as returning to it in
                // onResume does.
                if (index == 0 && mTabHost.getCurrentTab() >= 0) {
                    clearNotification();
                }
                if (mNetAndPermTipsManager != null) {
                    // The tip bar is hidden on tab 3 and shown on every other tab.
                    if (index == 3) {
                        mNetAndPermTipsManager.hide();
                    } else {
                        mNetAndPermTipsManager.show();
                    }
                }
            }
        });

        mTabHost.setFragmentManager(getSupportFragmentManager());
        mTabHost.getTabWidget().setFocusable(false);
        mTabHost.getTabWidget().setFocusableInTouchMode(false);
        // The order of these four addTab calls sets tab indexes 0 to 3, which the switch above and
        // the resource arrays rely on.
        addTab(mTabStringResIdAry[0], mTabIconResIdAry[0], ThreadListFragment.class, null);
        addTab(mTabStringResIdAry[1], mTabIconResIdAry[1], ContactsListFragment.class, null);
        addTab(mTabStringResIdAry[2], mTabIconResIdAry[2], DiscoveryFragment.class, null);
        addTab(mTabStringResIdAry[3], mTabIconResIdAry[3], SettingFragment.class, null);

        // The new-user flag is cleared at once, so only the first launch opens on the contacts
        // tab.
        if (VTAccountManager.getInstance().isNewUser()) {
            VTAccountManager.getInstance().setNewUser(false);
            // 新用户，跳转到添加联系人界面
            mTabHost.setCurrentTab(1);
        } else {
            // 默认显示第一个tab
            mTabHost.setCurrentTab(0);
        }

        // This action opens FeedbackActivity.
        mTabHost.setSettingAction(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MiVTalkMainActivity.this, FeedbackActivity.class);

                startActivity(intent);
            }
        });

        // Passes true, unlike the automatic checks, and starts the task with execute instead of
        // AsyncTaskUtils.
        mTabHost.setUpdateAction(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final VersionCheckTask versionCheckTask = new VersionCheckTask(MiVTalkMainActivity.this, true);
                versionCheckTask.execute();
            }
        });
        // Created after the tab host exists because it is built on it; onDestroy calls stopListen.
        mNetAndPermTipsManager = new NetAndPermTipsManager(this, mTabHost);
        mNetAndPermTipsManager.startListen();
    }

    /**
     * Reads targetId, buddyType and the jump flag from the extras; missing keys read as 0 or
     * false. Only when the flag is set does it look up the thread on a pool thread and open its
     * message feed on the UI thread.
     */
    private void showThreadDetail(Intent intent) {
        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                final long targetId = b.getLong("targetId");
                final int buddyType = b.getInt("buddyType");
                fromNotificationJumper = b
                        .getBoolean("from notification jump activity");
                if (fromNotificationJumper) {
                    ThreadPool.runOnPool(new Runnable() {
                        @Override
                        public void run() {
                            // The database lookup and update run off the UI thread; only opening
                            // the fragment is sent back to the UI thread.
                            final com.mi.suliao.business.database.pojo.Thread t = ThreadDao
                                    .getInstance().getThreadByTarget(targetId, buddyType);
                            ChatMessageDao.getInstance().update(t);
                            // When no thread matches the target, nothing is opened.
                            if (t != null) {
                                ThreadPool.runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        MessageFeedsFragment.openMessageFeedsFragment(
                                                MiVTalkMainActivity.this, t.getTarget(),
                                                t.getBuddyType());
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showThreadDetail(intent);
    }

    private void startGroupChat() {
    }

    protected String getTag() {
        return "MiVTalkpMainActivity";
    }

    /**
     * With a non-empty back stack, the top entry's name decides what happens: a
     * MessageFeedsFragment entry posts BackPressedEvent and is not popped here, while other
     * entries are popped and the fragment's onBackPressed result is ignored; an empty name does
     * nothing. With an empty back stack, the current tab's fragment may consume the press, and
     * otherwise the double-press rule applies.
     */
    @Override
    public void onBackPressed() {
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // Get the fragment
            String fName = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            if (!TextUtils.isEmpty(fName)) {
                final Fragment fragment = fm.findFragmentByTag(fName);
                VoipLog.d("fragment name=" + fName + ", fragment=" + fragment);
                if (fName.contains("MessageFeedsFragment")) {
                    EventBus.getDefault().post(new BackPressedEvent());
                } else {
                    FragmentNaviUtils.popFragmentFromStack(this);
                    if (fragment != null && fragment instanceof FragmentListener
                            && ((FragmentListener) fragment).onBackPressed()) {
                    }
                }
            }
        } else {
            if (mTabHost != null) {
                Fragment fragment = mTabHost.getCurrentFragment();
                if (fragment instanceof FragmentListener && ((FragmentListener) fragment).onBackPressed()) {
                } else {
                    // Example: a press at 10000 ms shows the toast; another at 11500 ms differs by
                    // 1500 < 2000 and sends the task back; one at 12500 ms instead shows the toast
                    // again and restarts the timer.
                    if (System.currentTimeMillis() - mLastPressBackTime < 2000) {
                        // Moves the task to the back rather than finishing, so the activity and
                        // its state stay alive.
                        moveTaskToBack(true);
                    } else {
                        mLastPressBackTime = System.currentTimeMillis();
                        ToastUtils.showToast(this, R.string.press_again_back);
                    }
                }
            }
        }
    }

    /**
     * Request code 100 comes from inviteGroupListener. One selected user places a single call; any
     * other size, including zero, goes to callToUsers.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        switch (requestCode) {
        case 100: {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<User> userList = data.getParcelableArrayList("selectedUsers");
                if (userList.size() == 1) {
                    MakeCallController.callToUser(userList.get(0), true, this);
                } else {
                    MakeCallController.callToUsers(userList, true, this);
                }
            }
            break;
        }
        }
    }

    /**
     * Top-button handler for tab 0. It opens the multi-user chooser in the full-screen container
     * with at most 3 choices and registers this activity under request code 100, so the selection
     * comes back through onFragmentResult.
     */
    private View.OnClickListener inviteGroupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                    "ac_button_times", StatisticWorkerKey.D1_BTN_TITLE_CREAT_GROUP, 1);
            Bundle args = new Bundle();
            args.putInt("maxChoosedUsers", 3);
            Fragment fragment = FragmentNaviUtils.addFragment(MiVTalkMainActivity.this,
                    R.id.main_full_container, ChooseMultiUserFragment.class, args, true, true, true);
            if (fragment instanceof ChooseMultiUserFragment && (MiVTalkMainActivity.this instanceof FragmentDataListener)) {
                ((ChooseMultiUserFragment) fragment).initDataResult(100,
                        MiVTalkMainActivity.this);
            }
        }
    };

    /**
     * Used for tabs 2 and 3, whose top button is set to GONE.
     */
    private View.OnClickListener addfriendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };
    /**
     * Top-button handler for tab 1; it opens the system's add-contact screen with an empty string
     * argument.
     */
    private View.OnClickListener addContactsListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                    "ac_button_times", StatisticWorkerKey.C1_BTN_TITLE_CREAT_CONTACT, 1);
            CommonUtils.startSystemAddContact(MiVTalkMainActivity.this, "");
        }
    };

    /**
     * Both buttons record a notify time through addNotifyTime; only the positive button also opens
     * the permission settings screen.
     */
    private Runnable mShowFloatingWindowRunnable = new Runnable() {
        @Override
        public void run() {
            DialogUtils.showNormalDialog(MiVTalkMainActivity.this, R.string.permission_not_open_title,
                    R.string.permission_not_open_for_suliao_jump, R.string.permission_jump_setting,
                    R.string.permission_jump_ignore, new DialogUtils.IDialogCallback() {

                        @Override
                        public void process(DialogInterface dialog, int which) {
                            NotifyJumpToPermissionSettingManager.addNotifyTime();
                            PermissionManager.startPermissionManager(MiVTalkMainActivity.this);
                        }
                    }, new DialogUtils.IDialogCallback() {

                        @Override
                        public void process(DialogInterface dialog, int which) {
                            NotifyJumpToPermissionSettingManager.addNotifyTime();
                        }
                    });
        }
    };

    // 按view的tag分发点击事件
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is cast to String, so a view with a non-String tag throws
            // ClassCastException; a null tag matches neither action.
            String action = (String) v.getTag();

            if ("group_chat".equals(action)) {
                startGroupChat();
            } else if ("back_fragment".equals(action)) {

            }

        }
    };

    /**
     * Indexed by tab position, like the arrays below; all of them need four entries in the same
     * order as the addTab calls.
     */
    private View.OnClickListener[] mTabTopBtnClickListenerIdAry = { inviteGroupListener, addContactsListener,
            addfriendListener, addfriendListener };
    private int[] mTabStringResIdAry = { R.string.tab_host_message_string, R.string.tab_host_contacts_string,
            R.string.tab_host_discover_string, R.string.tab_host_setting_string };
    private int[] mTabIconResIdAry = { R.drawable.tab_host_duoliao_icon, R.drawable.tab_host_contacts_icon,
            R.drawable.tab_host_discover_icon, R.drawable.tab_host_setting_icon };
    private int[] mTabTopBtnResIdAry = { R.drawable.default_title_group_add_icon,
            R.drawable.default_title_add_contacts_icon, R.drawable.default_title_add_contacts_icon,
            R.drawable.default_title_add_contacts_icon };
    /**
     * The top button shows only on tabs 0 and 1.
     */
    private int[] mTabTopBtnVisibilityAry = { View.VISIBLE, View.VISIBLE, View.GONE, View.GONE };

    /**
     * Reacts only to the unread-total key. It posts to the UI handler so the tab host is touched
     * on the main thread; a positive count shows a badge on tab 0 and any other value removes it.
     */
    private PreferenceUtils.PrefObserver observer = new PreferenceUtils.PrefObserver() {

        @Override
        public void notifyPrefChange(String key, Object newValue) {
            GlobalData.globalUIHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (key.equals("pref_key_unread_total_num")) {
                        if (TabUnreadPreference.getUnreadTotalNum() > 0) {
                            VoipLog.v("MiVTalkMainActivity", "show total unread num:" + TabUnreadPreference.getUnreadTotalNum());
                            mTabHost.showTabAlert(0, TabUnreadPreference.getUnreadTotalNum());
                        } else {
                            mTabHost.dismissTabAlert(0);
                        }
                    }
                }
            });
        }
    };

    /**
     * The onEventMainThread name makes EventBus deliver on the main thread. A log-off the user did
     * not start shows a dialog first; one the user started kills the processes at once; nothing
     * happens while the activity is finishing.
     */
    public void onEventMainThread(UserLogOffEvent event) {
        VoipLog.v("VoipLogOff", "Receive logoff event in MainActivity, user log off = "
                + event.isUserLogOff());
        if (event != null && !this.isFinishing()) {
            if (!event.isUserLogOff()) {
                this.showExitDialog(event);
            } else {
                VoipLog.v("VoipLogOff", "kill app without show dialog");
                VoipLog.v("VoipLogOff", "MiVTalkMainActivity receive user log off post event from: "
                        + event.getLogoffEnterence() + ". Start kill process");
                MiVTalkMainActivity.killAllVoipProcess(this);
            }
        }
    }

    public void onEventMainThread(CheckUpdateEvent event) {
        if (event != null && !this.isFinishing()) {
            checkUpdate();
        }
    }

    /**
     * Notifications are cleared only while the messages tab is selected.
     */
    public void onEventMainThread(VtalkEvent.ClearNotificationEvent event) {
        if (event != null) {
            if (mTabHost != null && mTabHost.getCurrentTab() == 0) {
                clearNotification();
            }
        }
    }

    /**
     * The dialog is shown only while the activity is in the foreground; events that arrive in the
     * background are dropped, not queued.
     */
    public void onEventMainThread(VtalkEvent.InvalidPacketEvent event) {
        if (event != null) {
            if (isForeground) {
                showInvalidPacketDialog();
            }
        }
    }

    private void showExitDialog(final UserLogOffEvent event) {
        VoipLog.v("VoipLogOff", "start show dialog");
        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.button_ok_string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (event != null) {
                    VoipLog.v("VoipLogOff", "MiVTalkMainActivity receive user log off post event from: "
                            + event.getLogoffEnterence() + ". Start kill process");
                }
                MiVTalkMainActivity.killAllVoipProcess(MiVTalkMainActivity.this);
            }
        });
        builder.setMessage(R.string.account_logoff_dialog_msg);
        V6AlertDialog logoffDialog = builder.create();
        logoffDialog.setCanceledOnTouchOutside(false);
        // With both touch-outside and back cancelling turned off, OK is the only way out, and it
        // kills the processes.
        logoffDialog.setCancelable(false);
        logoffDialog.show();
    }

    private void showInvalidPacketDialog() {
        // A new dialog is built only when none exists yet or the previous one is no longer
        // showing.
        if ((mInvalidPacketDialog == null) || (!mInvalidPacketDialog.isShowing())) {
            V6AlertDialog.Builder builder = new V6AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.invalid_packet_download, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openBrowser();
                }
            });
            builder.setMessage(R.string.invalid_packet_upgrade_msg);
            builder.setNegativeButton(R.string.iknown, null);
            mInvalidPacketDialog = builder.show();
        }
    }

    /**
     * Opens a fixed web page in a browser through ACTION_VIEW.
     */
    private void openBrowser() {
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setData(Uri.parse("http://www.mi.com"));
        startActivity(it);
    }

    /**
     * Kills every running process whose name starts with the package prefix, except its own, then
     * kills its own process.
     */
    public static void killAllVoipProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : infos) {
            if (info.pid != android.os.Process.myPid() && info.processName.startsWith("com.mi.suliao")) {
                android.os.Process.killProcess(info.pid);
                VoipLog.v("kill voip process name=" + info.processName + ",pid=" + info.pid);
            }
        }
        // The current process is killed last, because killing it ends execution and the loop above
        // must finish first.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onDestroy() {
        // Clears the static instance, removes the unread observer and stops the tip manager;
        // EventBus unregistration balances the register in onCreate.
        super.onDestroy();
        VoipLog.v("MiVTalkMainActivity onDestroy()");
        EventBus.getDefault().unregister(this);
        sInstance = null;
        TabUnreadPreference.removePrefObserver(observer);
        if (mNetAndPermTipsManager != null) {
            mNetAndPermTipsManager.stopListen();
        }
    }
}
