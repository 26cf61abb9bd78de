/*
 * Runs the main camera screen: a live local camera preview sits behind panels for choosing a mask,
 * typing a barrage message and opening settings, and the same screen also holds the call panel and
 * a rating overlay shown after a call. onCreate builds the views and logs in on a pool thread when
 * the account is not activated. It then registers with EventBus and two broadcast receivers, and
 * starts the preview unless the tutorial or a call screen takes over. Later changes mostly arrive
 * as EventBus events handled on the main thread: call actions switch between preview and call
 * layout, a finished tutorial reveals the panels, and engine callbacks bind the preview surface.
 * The preview engine, the isPreview flag and mPageCount are shared by these paths, and onPause and
 * onResume stop and restart the camera around them.
 */
package com.mi.suliao.business;

import com.mi.suliao.R;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mi.suliao.action.AppStatusAction;
import com.mi.suliao.business.Receiver.BatteryReceiver;
import com.mi.suliao.business.activity.BaseActivity;
import com.mi.suliao.business.activity.CallFragment;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.cache.DriftBottleCache;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.event.AccountStatusChangedEvent;
import com.mi.suliao.business.event.FirstShootItemClickEvent;
import com.mi.suliao.business.event.StickySpeakingEvent;
import com.mi.suliao.business.event.TutorialFinishedEvent;
import com.mi.suliao.business.fragment.FragmentDataListener;
import com.mi.suliao.business.fragment.OnSettingsFragment;
import com.mi.suliao.business.fragment.TutorialFragment;
import com.mi.suliao.business.manager.MaskManager;
import com.mi.suliao.business.manager.NotifyJumpToPermissionSettingManager;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.manager.VersionCheckManager;
import com.mi.suliao.business.task.VersionCheckTask;
import com.mi.suliao.business.utils.AntiCheatingUtils;
import com.mi.suliao.business.utils.AsyncTaskUtils;
import com.mi.suliao.business.utils.CommonUtils;
import com.mi.suliao.business.utils.Constants;
import com.mi.suliao.business.utils.DialogUtils;
import com.mi.suliao.business.utils.FileIOUtils;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.KeyBoardUtil;
import com.mi.suliao.business.utils.NetAndPermTipsManager;
import com.mi.suliao.business.utils.NetAvailableUtils;
import com.mi.suliao.business.utils.OnHttpUtils;
import com.mi.suliao.business.utils.PermissionManager;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.utils.VideoShotTool;
import com.mi.suliao.business.view.DrawSideLineTextView;
import com.mi.suliao.business.view.FloatSpeakingWindow;
import com.mi.suliao.business.view.FloatVideoWindow;
import com.mi.suliao.business.view.ShootItem;
import com.mi.suliao.business.view.ShootManager;
import com.mi.suliao.business.view.dialog.V6AlertDialog;
import com.mi.suliao.controller.CallActionController;
import com.mi.suliao.controller.CallState;
import com.mi.suliao.controller.CallStateManager;
import com.mi.suliao.controller.MakeCallController;
import com.mi.suliao.driftbottle.DriftBottleAdapter;
import com.mi.suliao.engine.EnginePluginManager;
import com.mi.suliao.engine.MiEngineAdapter;
import com.mi.suliao.engine.PreviewEngine;
import com.mi.suliao.eventbus.VtalkEvent;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;
import com.mi.suliao.setting.SettingsAdapter;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

/**
 * Implements FragmentDataListener so fragments shown over this screen can hand results back;
 * onFragmentResult forwards them to the call fragment while one exists.
 */
public class MyCameraActivity extends FragmentActivity implements FragmentDataListener {

    private static final String TAG = "MyCameraActivity";

    private ImageView settings;

    private RelativeLayout mRootRL;
    private RelativeLayout mActRootRL;
    private RelativeLayout mLocalSurfaceView;

    private TextView mMaskChooseTv;
    private TextView mSendBarrage;
    private PopupWindow mSendBarrageWindow;
    private EditText mEditText;
    private TextView mMaskCancelTv;
    private TextView mMaskChooseOkTv;

    //展示mask以及邀请朋友界面
    private ViewGroup mMaskAndInvitePannel;

    //选mask界面
    private ViewGroup mMaskChoosePannel;
    public DrawSideLineTextView mMaskDescription;
    //锁定界面
    private RelativeLayout mMaskCoverView;
    /**
     * Container and fragment of the call view; mCallFragment is non-null from showCallLayout until
     * hideCallLayout(true) removes it, and onFragmentResult depends on that.
     */
    ViewGroup mCallPanel;
    CallFragment mCallFragment;
    private FrameLayout mShootContainer;
    
    private TextView vuidTextView;

    /**
     * Created lazily by initLocalPreviewEngine and set back to null by destoryLocalPreviewEngine,
     * so the first preview after a call builds a new engine.
     */
    private PreviewEngine mPreviewEngine;

    private int currentCamera = 1;
    private int currentMaskPosition = 0;
    int oldAttInputVisibility = View.GONE;

    //Home动作响应
    private HomePressedReceiver mHomePressedReceiver;

    private MaskManager mMaskManager;
    private ShootManager mShootManager;
    private BatteryReceiver mBatteryReceiver;

    /**
     * Created after initView because it attaches to the root layout; permissions are checked again
     * on each onResume.
     */
    NetAndPermTipsManager mNetAndPermTipsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_mycamera);

        // launch and initView must run after setContentView because both look up views, and
        // initView must come before the filter and settings icon code below, which use mEditText
        // and settings.
        launch();
        initView();
       
        mNetAndPermTipsManager = new NetAndPermTipsManager(this, findViewById(R.id.act_mycamera_rl));
        mNetAndPermTipsManager.startListen();

        if (!(VTAccountManager.getInstance().hasActivated())) {
            // Login is a network call, so it runs on the pool; the view update that follows is
            // posted back to the main thread through runOnUiThread.
            ThreadPool.runOnPool(new Runnable() {

                @Override
                public void run() {
                    boolean bret = OnHttpUtils.login();
                    if (!bret) {
                        VoipLog.e("login failed!");
                    } else {
                        MiLinkClientAdapter.getsInstance().initCallBack();
                        // Account status and drift bottle messages are fetched only when the
                        // account reports activated after a successful login.
                        if (VTAccountManager.getInstance().hasActivated()) {
                            SettingsAdapter.getInstance().getMyAccountStatus();

                            //拉取漂流瓶
                            DriftBottleCache.getInstance().pullDriftBottleMsg();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupVuidView();
                            }
                        });
                    }
                }
            });
        }

        // Registered before startPreview and before the tutorial fragment is added, so events they
        // lead to, such as TutorialFinishedEvent or camera callbacks, reach the onEventMainThread
        // methods; onDestroy unregisters.
        EventBus.getDefault().register(this);

        mBarrageTv = (TextView) findViewById(R.id.view5);
        // Caps the barrage input. While CommonUtils.getLengthLimitIndex returns -1 the typed
        // source is kept whole; any other value is an index at which the source is cut, and a
        // toast is shown. The send path checks the same limit of 80 again.
        mEditText
                .setFilters(new InputFilter[]
                                 {
                                     new InputFilter()
                                     {

                                         @Override
                                         public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
                                         {

                                             int limitIndex = CommonUtils.getLengthLimitIndex(source.toString(), dest.toString(), 80);

                                             if (limitIndex != -1)
                                             {
                                                 ToastUtils.showToast(MyCameraActivity.this, R.string.barrage_count_extend);
                                                 return source.subSequence(0, limitIndex);
                                             }
                                             return source;
                                         }
                                     }
                                 });

        VoipLog.d(TAG, "AccountManager VoipId :" + VTAccountManager.getInstance().getVoipId());

        //灰度用来区分线上和内部版本
        setupVuidView();

        initFeedbackLayout();
        //Home动作响应
        mHomePressedReceiver = new HomePressedReceiver();
        mHomePressedReceiver.setOnHomePressedReceiver(mListener);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mHomePressedReceiver, filter);

        // Registered for ACTION_BATTERY_CHANGED and unregistered in onDestroy.
        mBatteryReceiver = new BatteryReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBatteryReceiver, intentFilter);

        // While the tutorial is pending, the panels are hidden and the camera is not started.
        // TutorialFinishedEvent later shows the panels and calls startPreview. A screen opened for
        // a call starts no camera either: onResume shows the call.
        if (!VTAccountManager.getInstance().shouldShowTutorial()) {
            if (getIntent().getIntExtra("action", 0) != 99) {
                startPreview();
            }
        } else {
            hideMaskAndInvitePannelForAnim();
            FragmentNaviUtils.addFragment(this, android.R.id.content, TutorialFragment.class, null, false, true);
        }

        // The settings icon gets the new-version badge only when both versions are known (neither
        // is -1) and the remote one is higher: remote 12 against current 10 gives new_settings,
        // while remote -1 keeps the plain icon. A later NewVersion event can still set the badge.
        int remoteVersion = VersionCheckManager.getInstance().getRemoteVersion();
        int currentVersion = VersionCheckManager.getCurrentVersion(this);
        if ((remoteVersion != -1) && (currentVersion != -1) && (remoteVersion > currentVersion)) {
            settings.setBackgroundResource(R.drawable.new_settings);
        } 
        else {
            settings.setBackgroundResource(R.drawable.settings);
        }
    }
    
    /**
     * Shows the VoIP id only when Constants.RELEASE_CHANNEL is "DEBUG". It is called again after a
     * background login, so the id shown is the one that login produced.
     */
    private void setupVuidView(){
        vuidTextView = (TextView)findViewById(R.id.vuid);
        if (Constants.RELEASE_CHANNEL.equals("DEBUG")) {
            vuidTextView.setText(VTAccountManager.getInstance().getVoipId());
            vuidTextView.setVisibility(View.VISIBLE);
        }
        else {
            vuidTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        VoipLog.d(TAG, " onresume");
        MobclickAgent.onResume(this);
        if (mNetAndPermTipsManager != null) {
            mNetAndPermTipsManager.updateStatusWithPermissionCheck();
        }
        // Resumes the shoot manager, which onPause and showCallLayout pause.
        mShootManager.resume();
        
        if (CallStateManager.getsInstance().isIdle()) {

        }

        // The floating speaking view is removed because the activity itself is now on screen; the
        // two window flags added next are cleared again in onPause.
        FloatSpeakingWindow.getInstance().removeFloatSpeakingView();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // This restarts the camera stopped in onPause, but only after the tutorial and outside a
        // call. This path does not go through the isPreview flag. A screen opened for a call
        // (MakeCallController.openCallActivity) takes the intent's action 99 once instead.
        if (getIntent().getIntExtra("action", 0) == 99) {
            // Removing the extra is what makes the call action run a single time: the next
            // onResume reads action 0 and falls to the else branch.
            getIntent().removeExtra("action");
            onEventMainThread(new CallActionController.CallActionEvent(99));
        } else if (!(VTAccountManager.getInstance().shouldShowTutorial())
                && (CallStateManager.getsInstance().getCallState() == CallState.IDLE)) {
            initLocalPreviewEngine();
        }
        
        // Account status is refetched only when the manager asks for it and the VoIP id is
        // positive, so an account without an id (0 or below) is skipped.
        if (VTAccountManager.getInstance().shouldCheckAccountStatus() && VTAccountManager.getInstance().getVoipIdAsLong() > 0) {
            ThreadPool.runOnPool(new Runnable() {
                
                @Override
                public void run() {
                    SettingsAdapter.getInstance().getMyAccountStatus();
                }
            });
        } 
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that onResume, which follows onNewIntent, reads the action
        // extra of the new intent, for example 99 when a call screen is reopened.
        setIntent(intent);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        // results of the pickers that the call views open here go on to the call
        if (mCallFragment != null) {
            mCallFragment.onFragmentResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Shows a splash image on the full-screen SurfaceView for 1500 ms, then removes the splash and
     * the full-screen flag, may ask for the floating-window permission, and on Wi-Fi may start a
     * version check.
     */
    private void launch() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final SurfaceView iv = (SurfaceView) this.findViewById(R.id.act_mycamera_sv);
        iv.setVisibility(View.VISIBLE);
        iv.setBackgroundDrawable(getResources().getDrawable(R.drawable.welcomeimage));

        GlobalData.globalUIHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                MyCameraActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                iv.setBackgroundDrawable(null);
                iv.setVisibility(View.GONE);

                // 第一次使用（教程未完成）时不弹悬浮窗权限提示
                if (NotifyJumpToPermissionSettingManager.needNotify() 
                        && (!PermissionManager.getInstance().checkSystemAlertWindow(MyCameraActivity.this))
                        && (!VTAccountManager.getInstance().shouldShowTutorial())) 
                {
                    GlobalData.globalUIHandler.post(mShowFloatingWindowRunnable);
                }

                // The automatic version check runs only on Wi-Fi, and then only when the manager
                // allows an automatic check or requires a forced one.
                if (NetAvailableUtils.isNetWifiConnected(MyCameraActivity.this)) {
                    if (VersionCheckManager.getInstance().canAutoCheck() || VersionCheckManager.getInstance().needForceCheck()) {
                        VersionCheckTask task = new VersionCheckTask(MyCameraActivity.this, false);
                        AsyncTaskUtils.exe(task, new Void[0]);
                    }
                }
            }
        }, 1500);

    }

    /**
     * Each clickable control gets an Integer tag from the constants below and shares
     * mMaskClickListener, which switches on that tag.
     */
    private void initView() {
        mRootRL = (RelativeLayout) findViewById(2131296317);
        mLocalSurfaceView = (RelativeLayout) findViewById(R.id.preview_layout);
        mActRootRL = (RelativeLayout) findViewById(R.id.act_mycamera_rl);
        mMaskChooseTv = (TextView) findViewById(R.id.tv_ClickMask);
        mSendBarrage = (TextView) findViewById(R.id.sendbarrage);
        mMaskCancelTv = (TextView) findViewById(R.id.tv_cancel);
        mMaskChooseOkTv = (TextView) findViewById(R.id.tv_choice);
        mMaskDescription = (DrawSideLineTextView) findViewById(R.id.maskdescription);

        mEditText = (EditText) findViewById(R.id.edit);
        mMaskCoverView = (RelativeLayout) findViewById(R.id.mask_cover_view);
        settings = (ImageView) findViewById(R.id.settings);
        mMaskAndInvitePannel = (ViewGroup) findViewById(R.id.index_rl);
        mMaskChoosePannel = (ViewGroup) findViewById(R.id.mask_pager_rl);
        mCallPanel = (ViewGroup) findViewById(R.id.call_rl);

        mShootContainer = (FrameLayout) findViewById(R.id.shoot_rl);
        // The timer starts here; onPause and showCallLayout pause the manager, onResume and
        // hideCallLayout resume it, and onDestroy destroys it.
        mShootManager = new ShootManager(this, mShootContainer);
        mShootManager.startTimer();

        // MaskManager has to be set up before any show or hide panel method runs, since they all
        // call into mMaskManager.
        initViewPager();

        mMaskChooseTv.setTag(MASK_CHOOSE);
        mMaskChooseTv.setOnClickListener(mMaskClickListener);

        mSendBarrage.setTag(BARRAGE_EDIT);
        mSendBarrage.setOnClickListener(mMaskClickListener);

        mMaskCancelTv.setTag(MASK_CANCEL);
        mMaskCancelTv.setOnClickListener(mMaskClickListener);

        mMaskChooseOkTv.setTag(MASK_CHOOSE_OK);
        mMaskChooseOkTv.setOnClickListener(mMaskClickListener);

        // A tap on the root layout carries MASK_TOUCH, for which the listener's switch has no
        // case, so it falls to default and does nothing.
        mRootRL.setTag(MASK_TOUCH);
        mRootRL.setOnClickListener(mMaskClickListener);
        settings.setTag(SETTINGS);
        settings.setOnClickListener(mMaskClickListener);
    }

    //==========事件处理================
    private static final int MASK_CHOOSE = 100;
    /**
     * Tags read back by mMaskClickListener; they only need to differ from one another.
     */
    private static final int BARRAGE_EDIT = 101;
    private static final int MASK_CANCEL = 102;
    private static final int MASK_CHOOSE_OK = 103;
    private static final int MASK_TOUCH = 201;
    private static final int SETTINGS = 1943;

    private int mPageCount = 0; //表示目前停留的界面：0 主界面，1 选面具，2 发弹幕
    private int mCurrentMask = 0; //表示当前正在使用的mask
    private TextView mBarrageTv;

    int bufferCount = 0;

    /**
     * Hides the keyboard, dismisses mSendBarrageWindow if it is showing, and clears and hides the
     * input so the next barrage starts empty.
     */
    private void hideSendBarrageView() {
        KeyBoardUtil.hideSoftInput(this, mEditText);
        if (mSendBarrageWindow != null && mSendBarrageWindow.isShowing())
            mSendBarrageWindow.dismiss();
        mEditText.setText("");
        mEditText.setVisibility(View.GONE);
    }

    /**
     * Reuses the mask choose panel as the barrage editor: the OK button is relabelled Send and the
     * cover locks the rest of the screen. mPageCount becomes 2 after showMaskChoosePannel has set
     * it to 1, so an OK tap sends text instead of confirming a mask.
     */
    private void sendBarrage() {
        mMaskCoverView.setVisibility(View.VISIBLE);

        KeyBoardUtil.showKeyBoard(this, mEditText);
        mMaskChooseOkTv.setText(R.string.send);
        showMaskChoosePannel();

        mShootManager.update(true);

        mEditText.setVisibility(View.VISIBLE);
        mEditText.requestFocus();
        mPageCount = 2;
        settings.setVisibility(View.GONE);
    }

    /**
     * Undo path for both the mask panel and the barrage editor. It restores the main panels and
     * the OK label and hides the cover and the input, then moves the mask page back to the index
     * MaskManager reports.
     */
    private void selectMaskCancel() {
        //动作按钮恢复
        showMaskAndInvitePannel();
        //显示选择面具页 恢复
        mMaskChooseOkTv.setText(R.string.choice);
        //锁定蒙板去掉
        mMaskCoverView.setVisibility(View.GONE);
        //输入框关闭
        mEditText.setVisibility(View.GONE);
        KeyBoardUtil.hideSoftInput(this, mEditText);

        mShootManager.update(false);

        mMaskManager.setMaskPage(mMaskManager.getIndex());

        mMaskManager.hideMaskChooseView();

    }

    public void showMaskChoosePannel() {
        // Page 1 means mask choosing; sendBarrage overrides this to 2 right after calling here.
        mPageCount = 1;
        mMaskChoosePannel.setVisibility(View.VISIBLE);
        mMaskAndInvitePannel.setVisibility(View.GONE);
        settings.setVisibility(View.GONE);
    }

    public void showMaskAndInvitePannel() {
        // Back to the main page, mPageCount 0; settings becomes visible again, so callers that
        // need it hidden must hide it afterwards.
        mPageCount = 0;
        mMaskChoosePannel.setVisibility(View.GONE);
        mMaskManager.hideMaskChooseView();

        mMaskAndInvitePannel.setVisibility(View.VISIBLE);
        settings.setVisibility(View.VISIBLE);
    }

    boolean isUseLocalPreview = true;
    /**
     * Set by startPreview once the camera has started outside a call. It is cleared when a call
     * begins (actions 95 and 99) or the activity is destroyed, so the startPreview after a call
     * starts the camera again.
     */
    boolean isPreview = false;
    boolean mSoftInputStatusVisible = false;

    /**
     * Used while the tutorial is shown: hides every panel and the root layout and turns the
     * preview mask off. showMaskAndInvitePannelForAnim reverses each step and then starts the
     * preview.
     */
    public void hideMaskAndInvitePannelForAnim() {
        mPageCount = 0;
        mMaskChoosePannel.setVisibility(View.GONE);
        mMaskManager.hideMaskChooseView();

        mMaskAndInvitePannel.setVisibility(View.GONE);
        mShootManager.update(true);

        settings.setVisibility(View.GONE);

        mMaskManager.setPreviewMaskOn(false);
        mRootRL.setVisibility(View.GONE);
    }

    public void showMaskAndInvitePannelForAnim() {
        mPageCount = 0;
        mMaskChoosePannel.setVisibility(View.GONE);
        mMaskManager.hideMaskChooseView();

        mMaskAndInvitePannel.setVisibility(View.VISIBLE);
        settings.setVisibility(View.VISIBLE);

        mShootManager.update(false);
        mMaskManager.setPreviewMaskOn(true);

        // No tutorial check is needed here, unlike in launch, because this method is reached from
        // the TutorialFinishedEvent handler.
        if (NotifyJumpToPermissionSettingManager.needNotify() 
                && (!PermissionManager.getInstance().checkSystemAlertWindow(MyCameraActivity.this))) 
        {
            GlobalData.globalUIHandler.post(mShowFloatingWindowRunnable);
        }
        mRootRL.setVisibility(View.VISIBLE);
        startPreview();
    }

    public void hideMaskAllButton() {
        mMaskAndInvitePannel.setVisibility(View.GONE);
        mMaskChoosePannel.setVisibility(View.GONE);
    }

    /**
     * Starts the camera only when no preview has started yet and the call state is IDLE;
     * synchronized keeps the check and the set of isPreview together.
     */
    private synchronized void startPreview() {
        if (!isPreview && (CallStateManager.getsInstance().getCallState() == CallState.IDLE)) {
            initLocalPreviewEngine();
            isPreview = true;
        }
    }
    
    @Override
    protected void onDestroy() {
        // Unregisters from EventBus before the engine and managers are torn down, so no event
        // handler runs against released views. Receiver fields are nulled after unregistering so
        // the null checks skip them.
        super.onDestroy();
        VoipLog.d(TAG, "MyCameraAcitvity Destroy");
        isPreview = false;
        EventBus.getDefault().unregister(this);
        if (mPreviewEngine != null) {
            mPreviewEngine.destroy(true, null);
        }
        mShootManager.destroy();
        if (null != mMaskManager) {
            mMaskManager.clear();
        }

        if (null != mNetAndPermTipsManager) {
            mNetAndPermTipsManager.stopListen();
        }

        if (null != mHomePressedReceiver) {
            unregisterReceiver(mHomePressedReceiver);
            mListener = null;
            mHomePressedReceiver = null;
        }

        if (null != mBatteryReceiver) {
            unregisterReceiver(mBatteryReceiver);
            mBatteryReceiver = null;
        }

        // Reports the app as going to the background, off the main thread.
        ThreadPool.runOnPool(new Runnable() {
            
            @Override
            public void run() {
                AppStatusAction.getInstance().sendBackgroudAppActionAsync();
            }
        });
    }

    /**
     * A reported Home press only hides the keyboard; a long press does nothing.
     */
    private OnHomePressedListener mListener = new OnHomePressedListener() {

        @Override
        public void onHomePressed() {
            KeyBoardUtil.hideSoftInput(MyCameraActivity.this, mEditText);
        }

        @Override
        public void onHomeLongPressed() {

        }
    };

    /**
     * Posted from launch and showMaskAndInvitePannelForAnim. Both dialog buttons record a notify
     * time through addNotifyTime, and only the go-to-settings button opens the permission screen.
     */
    private Runnable mShowFloatingWindowRunnable =
            new Runnable() {

                @Override
                public void run() {
                    DialogUtils.showNormalDialog(MyCameraActivity.this, R.string.authorize_floating_window_tip, R.string.dialog_tips_title,
                            R.string.dialog_goto_setting, R.string.dialog_later, new DialogUtils.IDialogCallback() {

                                @Override
                                public void process(DialogInterface dialog, int which) {
                                    NotifyJumpToPermissionSettingManager.addNotifyTime();
                                    PermissionManager.startPermissionManager(MyCameraActivity.this);
                                }
                            }, new DialogUtils.IDialogCallback() {

                                @Override
                                public void process(DialogInterface dialog, int which) {
                                    NotifyJumpToPermissionSettingManager.addNotifyTime();
                                }
                            });
                }
            };

    private View.OnClickListener mMaskClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Taps that follow too soon after the last one and views without a tag are ignored; a
            // tag that is not a number ends in the NumberFormatException catch and is logged.
            if (!CommonUtils.isFastDoubleClick() && v.getTag() != null) {
                try {
                    int viewAction = Integer.valueOf(String.valueOf(v.getTag()));
                    switch (viewAction) {
                        case MASK_CHOOSE:
                            MobclickAgent.onEvent(GlobalData.app(), "click_change_mask");
                            showMaskChoosePannel();
                            mMaskManager.showMaskChooseView();
                            // update(true) is paired with update(false) on each path that closes
                            // the panel again: confirm, send and cancel.
                            mShootManager.update(true);
                            break;
                        case BARRAGE_EDIT:
                            sendBarrage();
                            break;
                        case MASK_CANCEL:
                            selectMaskCancel();
                            break;
                        case MASK_CHOOSE_OK:
                            // The OK button serves both pages: on page 1 it confirms the chosen
                            // mask, on page 2 it sends the barrage text.
                            if (mPageCount == 1) {
                                //确认选择面具
                                MobclickAgent.onEvent(GlobalData.app(), "confirm_select_mask");
                                mMaskManager.onChooseMaskConfirm();
                                mMaskManager.setMaskOn(true);
                                mEditText.setVisibility(View.GONE);
                                showMaskAndInvitePannel();
                                mShootManager.update(false);
                            } else if (mPageCount == 2) {
                                //发送弹幕
                                final String text = mEditText.getText().toString().trim();
                                // Each early break leaves the switch before the label and cover
                                // reset below, so the editor stays open for the user to correct
                                // the text.
                                if (TextUtils.isEmpty(text)) {
                                    ToastUtils.showToast(MyCameraActivity.this, 2131427392);
                                    break;
                                }
                                // Two fixed input strings show a toast, either a fixed message or
                                // the VoIP id, instead of sending anything.
                                if ("*#channel#*".equals(text)) {
                                    ToastUtils.showToast(MyCameraActivity.this, "渠道号:1000");
                                    break;
                                }
                                if ("*#id#*".equals(text)) {
                                    ToastUtils.showToast(MyCameraActivity.this, VTAccountManager.getInstance().getVoipId());
                                    break;
                                }
                                // Text of at most 80 units, counted by
                                // getLengthDistinguishChinese, is sent on a pool thread; text is
                                // final so the Runnable can capture it. Longer text only gets a
                                // toast and keeps the editor open.
                                if (!TextUtils.isEmpty(text) && CommonUtils.getLengthDistinguishChinese(text) <= 80) {
                                    ThreadPool.runOnPool(new Runnable() {
                                        @Override
                                        public void run() {
                                            MobclickAgent.onEvent(GlobalData.app(), "click_send_message");
                                            DriftBottleAdapter.getInstance().sendMessage(0L, 1, text);
                                        }
                                    });
                                    hideSendBarrageView();
                                    showMaskAndInvitePannel();
                                    mMaskManager.hideMaskChooseView();
                                    mShootManager.update(false);
                                } else if (!TextUtils.isEmpty(text) && CommonUtils.getLengthDistinguishChinese(text) > 80) {
                                    ToastUtils.showToast(MyCameraActivity.this, 2131427631);
                                    break;
                                }
                            }
                            // Reached after a mask confirm or a successful send; returns the
                            // button to its Choose label and removes the cover.
                            mMaskChooseOkTv.setText(R.string.choice);
                            mMaskCoverView.setVisibility(View.GONE);
                            break;
                        case SETTINGS:
                            // Settings opens as a fragment on android.R.id.content. The button is
                            // disabled for 700 ms, so a second tap within that time cannot add a
                            // second fragment.
                            FragmentNaviUtils.addFragment(MyCameraActivity.this, android.R.id.content,
                                    OnSettingsFragment.class, null, true, true);
                            //防止重复点击
                            settings.setEnabled(false);
                            GlobalData.globalUIHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    settings.setEnabled(true);
                                }
                            }, 700L);
                            break;
                        default:
                            break;
                    }
                } catch (NumberFormatException e) {
                    VoipLog.e(e);
                }
            }
        }
    };

    /**
     * Switches the screen to the call. It pauses the shoot manager, deletes stored bmp files,
     * hides the editor and settings, adds CallFragment into call_rl only when none exists, and
     * scales the call panel in.
     */
    private void showCallLayout() {
        KeyBoardUtil.hideSoftInput(this);
        mShootManager.pause();

        FileIOUtils.deleteAllBmpFiles();

        VoipLog.v(TAG, "showCallLayout()");
        mEditText.setVisibility(View.GONE);
        settings.setVisibility(View.GONE);
        if (mCallFragment == null) {
            FragmentManager fm = this.getSupportFragmentManager();
            mCallFragment = new CallFragment();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.call_rl, mCallFragment);
            // commitAllowingStateLoss commits even after the activity's state has been saved,
            // where commit would throw.
            transaction.commitAllowingStateLoss();
        }
        Animation anim = AnimationUtils.loadAnimation(MyCameraActivity.this, R.anim.scale_in);
        mCallPanel.startAnimation(anim);
        mCallPanel.setVisibility(View.VISIBLE);
    }

    private void initViewPager() {
        // MaskManager is a singleton bound to this activity here; onDestroy calls clear on it.
        mMaskManager = MaskManager.getInstance();
        mMaskManager.initView(MyCameraActivity.this);
        mMaskManager.initGalleryAdapter();
    }

    @Override
    protected void onPause() {
        super.onPause();
        KeyBoardUtil.hideSoftInput(this, mEditText);
        MobclickAgent.onPause(this);
        mShootManager.pause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Renders are unbound before the camera stops. The engine object is kept, and onResume
        // restarts its camera through initLocalPreviewEngine.
        if (null != mPreviewEngine) {
            mPreviewEngine.unBindAllRender();
            mPreviewEngine.stopCamera();
        }
    }

    //==========屏幕适配相关================
    // 重写添加setContentView方法  
    @Override
    public void setContentView(int layoutResID) {
        // Inflates without a parent and passes the view on, so the View overload below applies the
        // status bar setting for both entry points.
        View view = LayoutInflater.from(this).inflate(layoutResID, null);
        setContentView(view);
    }

    // 重写重载setContentView方法
    @Override
    @SuppressLint("NewApi")
    public void setContentView(View view) {
        // fitsSystemWindows is set only when isDoSetStausBar returns true, which it always does
        // here though a subclass can override it, and BaseActivity.isMIUIV6 is true.
        if (isDoSetStausBar() && BaseActivity.isMIUIV6) {
            view.setFitsSystemWindows(true);
        }

        super.setContentView(view);
    }

    protected boolean isDoSetStausBar() {
        return true;
    }

    /**
     * Reverses showCallLayout. With doRemove set, the CallFragment is removed and mCallFragment
     * nulled, so the next showCallLayout adds a fresh one; the mask is then switched on and the
     * main panels come back.
     */
    private void hideCallLayout(boolean doRemove) {
        mShootManager.resume();
        mMaskDescription.setVisibility(View.GONE);
        Animation anim = AnimationUtils.loadAnimation(MyCameraActivity.this, R.anim.scale_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The panel is hidden only when scale_out ends, so the animation stays visible
                // while it runs.
                mCallPanel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mCallPanel.startAnimation(anim);

        if (null != mCallFragment && doRemove) {
            FragmentManager fm = this.getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(mCallFragment);
            transaction.commitAllowingStateLoss();
            mCallFragment = null;
        }
        MaskManager.getInstance().setMaskOn(true);

        hideSendBarrageView();
        showMaskAndInvitePannel();
    }

    /**
     * Shows a dialog whose texts depend on the status: true picks the came-back-from-freeze title
     * and message, false the has-been-freezed ones.
     */
    public void onEventMainThread(AccountStatusChangedEvent event) {
        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(this);
        builder.setTitle(event.getAccountStatus() ? R.string.came_back_from_freeze : R.string.has_been_freezed);
        builder.setMessage(event.getAccountStatus() ? R.string.came_back_from_freeze_tips : R.string.has_been_freezed_tips);
        builder.setPositiveButton(R.string.i_know, null);
        V6AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void onEventMainThread(VersionCheckManager.NewVersion newVersion) {
        settings.setBackgroundResource(R.drawable.new_settings);
    }

    public void onEventMainThread(CallActionController.CallActionEvent event) {
        // Both buttons are re-enabled for every action; only action 99 disables them again at the
        // end of its case, and they stay disabled until the next call action event.
        mMaskChooseTv.setEnabled(true);
        mSendBarrage.setEnabled(true);

        if (event != null) {
            VoipLog.w(TAG, "onEventMainThread action=" + event.action);
            switch (event.action) {
                case 95:

                    KeyBoardUtil.hideSoftInput(this);
                    // Clearing isPreview lets startPreview start the camera again once the call is
                    // over.
                    isPreview = false;
                    long uuid = event.uuid;

                    // A call is placed only for a positive uuid, with the user looked up in the
                    // cache alone.
                    if (uuid > 0) {
                        User user = UserCache.getInstance().getUserByVoipIdOnlyInCache(uuid);
                        MakeCallController.callToUser(user, true, this);

                        hideSendBarrageView();

                        if (mMaskManager.getMaskOn()) {
                            mMaskDescription.setVisibility(View.GONE);
                        }
                    }

                    break;
                case 97:
                    // Minimize leaves the call running, as Back does during a call: CallFragment's
                    // onStop shows the floating window, which brings the call back.
                    moveTaskToBack(true);
                    break;
                case 99:
                    // selectMaskCancel closes any open mask panel or barrage editor and returns
                    // mPageCount to 0; settings is hidden afterwards because selectMaskCancel made
                    // it visible.
                    selectMaskCancel();
                    settings.setVisibility(View.GONE);
                    // The call layout is shown only from the callback passed to destroy, once the
                    // preview engine is released (at once when there is none).
                    destoryLocalPreviewEngine(new Runnable() {
                        @Override
                        public void run() {
                            isPreview = false;
                            FloatVideoWindow.getInstance().removeFloatVideoView();
                            showCallLayout();

                            hindFeedbackView();
                        }
                    });

                    mMaskChooseTv.setEnabled(false);
                    mSendBarrage.setEnabled(false);
                    break;
                case 100:
                    // If a StickySpeakingEvent is held, it supplies the id passed to
                    // showFeedBackView; removing it keeps a later action 100 from showing the
                    // overlay again.
                    StickySpeakingEvent stickEvent = EventBus.getDefault().getStickyEvent(StickySpeakingEvent.class);
                    VoipLog.v(TAG, "onEventMainThread stickEvent is null? " + ((stickEvent == null) ? "true" : "false"));
                    if (stickEvent != null) {
                        showFeedBackView(stickEvent.getTargetVuid());
                        EventBus.getDefault().removeStickyEvent(stickEvent);
                    }
                    FloatSpeakingWindow.getInstance().removeFloatSpeakingView();
                    FloatVideoWindow.getInstance().removeFloatVideoView();
                    // The call layout is hidden only if the call panel is visible, after a 500 ms
                    // delay; hideCallLayout(true) also removes the CallFragment, and startPreview
                    // then starts the camera because isPreview was cleared when the call began.
                    if (mCallPanel.getVisibility() == View.VISIBLE) {
                        GlobalData.globalUIHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                hideCallLayout(true);
                                startPreview();
                            }
                        }, 500);
                    }
                    mMaskCoverView.setVisibility(View.GONE);
                    mMaskManager.setPreviewMaskOn(true);

                    // Turns the filter on for the display order MaskManager reports.
                    EnginePluginManager.getInstance().setFilterOn(
                        MaskManager.getInstance().getDisplayOrder(), true);
                    break;

                case 129:
                    VoipLog.v("START_SPEAKING");
                    // The current shot message is stored as the evaluation barrage only for
                    // outgoing calls started from one. The rating panel later sends it.
                    if (CallStateManager.getsInstance().getIsCallOut() && ShootItem.sCurrentMsg != null) {
                        VideoShotTool.getInstance().setEvaluateBarrage(ShootItem.sCurrentMsg.getText());
                    }

                    VideoShotTool.getInstance().captureScreenVideo();

                    MobclickAgent.onEvent(GlobalData.app(), "participate_in_call_account");
                    break;
            }
        }
    }

    public void onEventMainThread(TutorialFinishedEvent event) {
        VoipLog.v("tutorial finished");
        // Records that the tutorial is done before the panels return and startPreview runs.
        VTAccountManager.getInstance().setDisableShowTutorial();

        showMaskAndInvitePannelForAnim();
    }

    public void onEventMainThread(VtalkEvent.EngineChangeEvent event) {
        // Clears the local preview container 500 ms after the engine change event.
        GlobalData.globalUIHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mLocalSurfaceView.removeAllViews();
            }
        }, 500);
    }

    public void onEventMainThread(MiEngineAdapter.ConferenceCallBackEvent event) {

        if (event != null) {
            switch (event.type) {
                case 200:
                    // Type 200, logged as the local camera start, attaches the preview to
                    // mLocalSurfaceView at full screen size; this is the only place in this class
                    // where the engine is bound to a view. Type 201 is only logged.
                    mPreviewEngine.bindView(mLocalSurfaceView, "", GlobalData.screenWidth, GlobalData.screenHeight, false);
                    VoipLog.d(TAG, "TYPE_LOCAL_ONSTART_CAMERA");
                    break;
                case 201:
                    VoipLog.d(TAG, "TYPE_LOCAL_ONSTOP_CAMERA");
                    break;
            }
        }
    }

    public void onEventMainThread(FirstShootItemClickEvent event) {
        // Skipped while the activity is finishing, so no dialog opens on a closing window; OK
        // opens the barrage editor.
        if (!isFinishing()) {
            V6AlertDialog.Builder builder = new V6AlertDialog.Builder(this);
            builder.setMessage(R.string.make_vuid_pick);
            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendBarrage();
                }
            });
            builder.setNegativeButton(R.string.dialog_later, null);
            V6AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Time in ms of the last Back press that reached the double-press check.
     */
    long mLastPressBackTime = 0;

    /**
     * Reuses an existing engine or creates one. startCamera runs on every call, so the onResume
     * after onPause restarts the camera stopped there.
     */
    private void initLocalPreviewEngine() {
        VoipLog.d(TAG, "initLocalPreviewEnginie");
        if (null == mPreviewEngine) {
            mPreviewEngine = new PreviewEngine(this);
        }
        mPreviewEngine.startCamera();
    }

    /**
     * The callback is handed to destroy when an engine exists, or run at once here otherwise. The
     * field is nulled after either path so the next initLocalPreviewEngine builds a new engine.
     */
    private void destoryLocalPreviewEngine(Runnable callBack) {
        VoipLog.d(TAG, "destoryLocalPreviewEngine");

        if (null != mPreviewEngine) {
            mPreviewEngine.destroy(true, callBack);
        } else {
            VoipLog.d(TAG, "mPreviewEngine = null");
            callBack.run();
        }

        mPreviewEngine = null;
    }

    /**
     * Rating overlay views; feedbackEvaluationAnimation holds the icon that the disappear
     * animation scales, and a report does not change it.
     */
    ImageView feedbackEvaluationGood;
    ImageView feedbackEvaluationSoso;
    ImageView feedbackEvaluationBad;
    TextView feedbackEvaluationReportAbuse;
    ImageView feedbackEvaluationAnimation;
    private View feedbackLayout;
    private View maskCover;
    /**
     * Last rating: 4 good, 3 so-so, 2 bad, 1 report abuse. The disappear animation and the upload
     * code both read it.
     */
    private int feedbackEvaluation = 0;

    /**
     * Wires the three rating icons and the report link to one listener. Each tap records a score,
     * locks the buttons, starts the disappear animation and uploads the result.
     */
    private void initFeedbackLayout() {
        View.OnClickListener feedbackEvaluationListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.good:
                        feedbackEvaluationGood.setImageResource(R.drawable.good_choosen);
                        feedbackEvaluationAnimation = feedbackEvaluationGood;
                        feedbackEvaluation = 4;
                        break;
                    case R.id.soso:
                        feedbackEvaluationSoso.setImageResource(R.drawable.soso_choosen);
                        feedbackEvaluationAnimation = feedbackEvaluationSoso;
                        feedbackEvaluation = 3;
                        break;
                    case R.id.bad:
                        feedbackEvaluationBad.setImageResource(R.drawable.bad_choosen);
                        feedbackEvaluationAnimation = feedbackEvaluationBad;
                        feedbackEvaluation = 2;
                        break;
                    case R.id.report_abuse:
                        feedbackEvaluation = 1;
                        break;
                    default:
                        // Any other view id returns here, before the buttons are locked or
                        // anything is sent.
                        Log.d(TAG, "clickEvent from hell somewhere!");
                        return;
                }

                // The buttons stay locked through the disappear animation. Only the end or cancel
                // of the next appear animation unlocks them, so one showing of the overlay yields
                // one rating.
                setFeedbackButtonClickable(false);

                // Posted with no delay, so the animation starts on a later pass of the main loop
                // and only if the overlay is still showing by then.
                GlobalData.globalUIHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (feedbackLayout.getVisibility() == View.VISIBLE) {
                            mFeedbackDisappearAnimator.start();
                        }
                    }
                }, 0);

                VoipLog.v("number stars" + feedbackEvaluation);
                Log.d(TAG, "feed back value is " + feedbackEvaluation);

                //正常用户
                if (feedbackEvaluation > 2) {
                    // Scores 3 and 4 are uploaded on a pool thread together with the evaluation
                    // barrage, which is then cleared so a later rating does not send it again.
                    ThreadPool.runOnPool(new Runnable() {
                        @Override
                        public void run() {
                            DriftBottleAdapter.getInstance().evaluateSync(toVuid, feedbackEvaluation, null, VideoShotTool.getInstance().getEvaluateBarrage());
                            VideoShotTool.getInstance().setEvaluateBarrage("");
                            FileIOUtils.deleteAllBmpFiles();
                        }
                    });
                } else {
                    //差评或举报走防作弊上报
                    AntiCheatingUtils antiCheatingUtils = new AntiCheatingUtils(toVuid, feedbackEvaluation, VideoShotTool.getInstance().getEvaluateBarrage());
                    AsyncTaskUtils.exe(antiCheatingUtils, new Void[0]);
                    // Only a report (score 1) gets a confirmation toast; a bad rating sends
                    // silently.
                    if (feedbackEvaluation == 1) {
                        ToastUtils.showToast(GlobalData.app(), R.string.report_abuse_success);
                    }
                }
            }
        };
        feedbackEvaluationGood = ((ImageView) findViewById(R.id.good));
        feedbackEvaluationSoso = ((ImageView) findViewById(R.id.soso));
        feedbackEvaluationBad = ((ImageView) findViewById(R.id.bad));
        feedbackEvaluationGood.setOnClickListener(feedbackEvaluationListener);
        feedbackEvaluationSoso.setOnClickListener(feedbackEvaluationListener);
        feedbackEvaluationBad.setOnClickListener(feedbackEvaluationListener);
        feedbackEvaluationReportAbuse = ((TextView) findViewById(R.id.report_abuse));
        feedbackEvaluationReportAbuse.setOnClickListener(feedbackEvaluationListener);
        feedbackLayout = findViewById(R.id.M_bg);
        maskCover = findViewById(R.id.mask_cover_view12);
        // 拦截蒙层上的点击
        maskCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        initFeedbackAnimator();
    }

    /**
     * Id being rated; showFeedBackView sets it before the overlay appears, and the upload code
     * reads it.
     */
    private long toVuid;

    /**
     * Resets all three icons to their unselected images, since a previous rating left one
     * selected. It then animates the overlay in and hides the mask and barrage buttons until
     * hindFeedbackView restores them.
     */
    public void showFeedBackView(long value) {
        toVuid = value;
        feedbackEvaluationGood.setImageResource(R.drawable.good_noimal);
        feedbackEvaluationSoso.setImageResource(R.drawable.soso_normal);
        feedbackEvaluationBad.setImageResource(R.drawable.bad_nomal);
        maskCover.setVisibility(View.VISIBLE);
        mFeedbackAppearAnimator.start();
        mMaskChooseTv.setVisibility(View.GONE);
        mSendBarrage.setVisibility(View.GONE);
    }

    protected ValueAnimator mFeedbackAppearAnimator;
    protected ValueAnimator mFeedbackDisappearAnimator;

    protected void initFeedbackAnimator() {
        // Both animators run a value from 60 to 120 linearly. While appearing, over 400 ms, scale
        // and alpha are value/120: 0.5 at the start, 0.75 halfway at 90, and 1.0 at the end.
        mFeedbackAppearAnimator = ValueAnimator.ofFloat(60f, 120f);
        mFeedbackAppearAnimator.setInterpolator(new LinearInterpolator());
        mFeedbackAppearAnimator.setDuration(400L);
        mFeedbackAppearAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = Float.parseFloat(animation.getAnimatedValue().toString());
                feedbackLayout.setScaleX(value / 120f);
                feedbackLayout.setScaleY(value / 120f);
                feedbackLayout.setAlpha(value / 120f);
            }
        });
        // The buttons are locked while the overlay grows; on end or cancel, scales are reset and
        // the buttons unlocked.
        mFeedbackAppearAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.d(TAG, "onAnimationStart");
                MyCameraActivity.this.setFeedbackButtonClickable(false);
                feedbackLayout.setVisibility(View.VISIBLE);
                MyCameraActivity.this.maskCover.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d(TAG, "onAnimationEnd, pop in");
                MyCameraActivity.this.feedbackViewsRecover();
                MyCameraActivity.this.setFeedbackButtonClickable(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                Log.d(TAG, "onAnimationCancel, pop in");
                MyCameraActivity.this.feedbackViewsRecover();
                MyCameraActivity.this.setFeedbackButtonClickable(true);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // While disappearing, over 900 ms, each 10 units take 150 ms. For ratings 2 to 4 the
        // chosen icon grows from scale 1.0 at 60 to 1.4 at 70 (value/25 - 1.4), shrinks back to
        // 1.0 at 80 (4.2 - value/25), then the overlay fades from alpha 1.0 at 80 to 0 at 120 (3.0
        // - value/40).
        mFeedbackDisappearAnimator = ValueAnimator.ofFloat(60f, 120f);
        mFeedbackDisappearAnimator.setInterpolator(new LinearInterpolator());
        mFeedbackDisappearAnimator.setDuration(900L);
        mFeedbackDisappearAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = Float.parseFloat(animation.getAnimatedValue().toString());

                if (feedbackEvaluation > 1) {
                    if (value <= 70) {
                        if (feedbackEvaluationAnimation != null) {
                            feedbackEvaluationAnimation.setScaleX(value / 25f - 1.4f);
                            feedbackEvaluationAnimation.setScaleY(value / 25f - 1.4f);
                        }
                        Log.d(TAG, "feedback icon become bigger");
                    } else if (value > 70 && value <= 80) {
                        if (feedbackEvaluationAnimation != null) {
                            feedbackEvaluationAnimation.setScaleX(4.2f - (value / 25f));
                            feedbackEvaluationAnimation.setScaleY(4.2f - (value / 25f));
                        }
                        Log.d(TAG, "feedback icon become smaller");
                    } else {
                        feedbackLayout.setAlpha(3.0f - (value / 40f));
                        Log.d(TAG, "feedback container become transparent");
                    }
                } else {
                    // For a report no icon is scaled and the fade starts at once: 2.5 - value/40
                    // gives alpha 1.0 at 60 and 0 at 100.
                    feedbackLayout.setAlpha(2.5f - (value / 40f));
                    Log.d(TAG, "feedback container become transparent from start");
                }
            }
        });
        // Whether the animation ends or is cancelled, scales are reset and hindFeedbackView hides
        // the overlay and cover and brings back the buttons.
        mFeedbackDisappearAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.d(TAG, "onAnimationStart");
                MyCameraActivity.this.setFeedbackButtonClickable(false);
                feedbackLayout.setVisibility(View.VISIBLE);
                MyCameraActivity.this.maskCover.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d(TAG, "onAnimationEnd, pop out");
                MyCameraActivity.this.feedbackViewsRecover();
                MyCameraActivity.this.hindFeedbackView();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                Log.d(TAG, "onAnimationCancel, pop out");
                MyCameraActivity.this.feedbackViewsRecover();
                MyCameraActivity.this.hindFeedbackView();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Resets the scales changed by both animations so the next showing starts from 1.0; alpha is
     * not reset here, and the appear animation sets it again from its first frame.
     */
    private void feedbackViewsRecover() {
        feedbackLayout.setScaleX(1.0f);
        feedbackLayout.setScaleY(1.0f);
        feedbackEvaluationGood.setScaleX(1.0f);
        feedbackEvaluationGood.setScaleY(1.0f);
        feedbackEvaluationSoso.setScaleX(1.0f);
        feedbackEvaluationSoso.setScaleY(1.0f);
        feedbackEvaluationBad.setScaleX(1.0f);
        feedbackEvaluationBad.setScaleY(1.0f);
    }

    private void setFeedbackButtonClickable(boolean clickable) {
        feedbackEvaluationGood.setClickable(clickable);
        feedbackEvaluationSoso.setClickable(clickable);
        feedbackEvaluationBad.setClickable(clickable);
        feedbackEvaluationReportAbuse.setClickable(clickable);
    }

    /**
     * Hides the overlay and its cover and brings back the buttons hidden by showFeedBackView;
     * action 99 also calls it when the call layout appears.
     */
    private void hindFeedbackView() {
        feedbackLayout.setVisibility(View.GONE);
        maskCover.setVisibility(View.GONE);
        mMaskChooseTv.setVisibility(View.VISIBLE);
        mSendBarrage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        performOriginalBackPressed();
    }

    /**
     * Order of Back handling: a back stack fragment other than the tutorial is popped first.
     * Otherwise an open rating overlay is closed, then an open mask panel or barrage editor is
     * cancelled, and only after that does a double press leave.
     */
    public void performOriginalBackPressed() {
        FragmentManager fm = this.getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0 && !tutorialFragmentIsOnShow()) {
            super.onBackPressed();
        } else {
            if (maskCover.getVisibility() == View.VISIBLE
                    || feedbackLayout.getVisibility() == View.VISIBLE) {
                hindFeedbackView();
                return;
            }

            //选完面具返回
            if (mMaskManager.isMaskChoosePanOnShow() || mEditText.getVisibility() == View.VISIBLE) {
                selectMaskCancel();
                return;
            }
            // Presses at 10000 ms and 11500 ms are 1500 ms apart, under 2000, so the second one
            // exits, or during a call moves the task back so the call keeps running. A press more
            // than 2000 ms after the last one shows the toast and starts a new window.
            if ((System.currentTimeMillis() - mLastPressBackTime) < 2000L) {
                mLastPressBackTime = 0;
                if (!(CallStateManager.getsInstance().isIdle())) {
                    // 播视频时按Back
                    moveTaskToBack(true);
                    return;
                }
                // The tutorial is the one back stack entry that reaches this path, because the
                // first check excludes it; it is popped before super.onBackPressed.
                if (tutorialFragmentIsOnShow()) {
                    FragmentNaviUtils.popFragmentFromStack(this);
                }
                super.onBackPressed();
            } else {
                Toast.makeText(this, R.string.backtoolong_second_time, Toast.LENGTH_SHORT).show();
            }
            // Stored after each press that reaches this point, except the in-call case, which
            // returns early.
            mLastPressBackTime = System.currentTimeMillis();
            return;
        }
    }

    private boolean tutorialFragmentIsOnShow() {
        FragmentManager fm = this.getSupportFragmentManager();
        // True only when the top back stack entry's name contains "TutorialFragment"; false when
        // the stack is empty.
        return fm.getBackStackEntryCount() > 0 ? ((fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName()).contains("TutorialFragment")) : false;
    }
}
