/*
 * The settings tab screen: it builds its view in createView, wires each row to onClick, and from
 * there opens child fragments, the engine chooser, the logoff dialog, a version check or the
 * avatar viewer. The fragment registers with EventBus when its view is built and unregisters in
 * onDestroyView; between those calls, account change events of type 3 reload the avatar. The
 * engine label and the about text are rewritten from EngineTypeUtils state both after a choice in
 * the engine dialog and on every resume. mImageWorker is set in onCreate and must exist before
 * createView calls setAvatar.
 */
package com.mi.suliao.business.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.MiVTalkMainActivity;
import com.mi.suliao.business.activity.ImageViewAndDownloadActivity;
import com.mi.suliao.business.activity.UserProfileImageActivity;
import com.mi.suliao.business.adapter.UserProfileImageViewDataAdapter;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.data.ImageViewData;
import com.mi.suliao.business.event.UserLogOffEvent;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.manager.VersionCheckManager;
import com.mi.suliao.business.task.VersionCheckTask;
import com.mi.suliao.business.utils.Constants;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.NotificationUtils;
import com.mi.suliao.business.utils.RoundAvatarFilter;
import com.mi.suliao.business.utils.StatisticWorkerKey;
import com.mi.suliao.business.utils.StatisticsWorker;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.view.HttpImage;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.business.view.dialog.V6AlertDialog;
import com.mi.suliao.engine.EngineTypeUtils;
import com.mi.suliao.eventbus.VtalkEvent;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;

import de.greenrobot.event.EventBus;

public class SettingFragment extends BaseTabHostFragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Label with the current engine name, written in createView, by the engine dialog and in
     * onResume.
     */
    private TextView mEengineType;
    private View mCurrentEngine;
    private View photoLayout;
    private ImageView mContactImageView;
    private View mUpdate;
    private View mFeedback;
    private View settingsLayout;
    private TextView mAboutContent;
    private TextView mExit;
    private TextView mAbout;
    private ViewGroup mConnectionModeArea;
    private ImageWorker mImageWorker;
    /**调试使用的controller**/
    private TextView mSetIp;
    private TextView mGetIp;
    /**调试使用的controller**/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken from the main activity's static instance in onCreate, so it is ready when
        // createView calls setAvatar; this assumes that activity instance already exists.
        mImageWorker = MiVTalkMainActivity.getsInstance().getImageWorker();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.setting_fragment, container, false);
        mEengineType = (TextView) v.findViewById(R.id.engine_type);
        mCurrentEngine = v.findViewById(R.id.current_engine);
        mContactImageView = (ImageView)v.findViewById(R.id.contact_head_hiv);
        mAboutContent = (TextView) v.findViewById(R.id.about_content);
        mExit = (TextView) v.findViewById(R.id.exit);
        mAbout = (TextView) v.findViewById(R.id.about);
        mAbout.setOnClickListener(this);
        mConnectionModeArea = (ViewGroup) v.findViewById(R.id.connection_mode_area);
        mSetIp = (TextView) v.findViewById(R.id.set_ip);
        mSetIp.setOnClickListener(this);
        mGetIp = (TextView) v.findViewById(R.id.get_ip);
        mGetIp.setOnClickListener(this);
        // The IP controls stay visible only when RELEASE_CHANNEL equals "forserver"; otherwise
        // they are hidden, so their click listeners never fire.
        if(!"forserver".equals(Constants.RELEASE_CHANNEL)){
            mSetIp.setVisibility(View.GONE);
            mGetIp.setVisibility(View.GONE);
        }
        // The initial label joins the engine name with a version string resource; onResume and the
        // dialog later replace it with a plain engine name.
        mEengineType.setText(EngineTypeUtils.getInstance().getEngineName() + getString(R.string.engine_version));
        // Format is versionName + "/" + engineName + " " + engineVersion; for example "2.1", "X"
        // and "3" give "2.1/X 3". notifyEngineVersion builds the same string, so change both
        // together.
        mAboutContent.setText(VersionCheckManager.getCurrentVersionName(VTalkApplication.getInstance()
                .getApplicationContext())
                + "/"
                + EngineTypeUtils.getInstance().getEngineName()
                + " "
                + EngineTypeUtils.getInstance().getEngineVersion());
        // 个人信息
        photoLayout = v.findViewById(R.id.my_info_ll);
        photoLayout.setOnClickListener(this);
        mContactImageView.setOnClickListener(this);
        // This needs mContactImageView found above and mImageWorker from onCreate.
        setAvatar();
        mCurrentEngine.setOnClickListener(this);
        mExit.setOnClickListener(this);
        // The connection mode row is shown and made clickable only for a manual channel; otherwise
        // it keeps the visibility given in the layout.
        if (Constants.isManualChannel) {
            mConnectionModeArea.setVisibility(View.VISIBLE);
            mConnectionModeArea.setOnClickListener(this);
        }
        mUpdate = v.findViewById(R.id.update);
        mUpdate.setOnClickListener(this);
        mFeedback = v.findViewById(R.id.feedback);
        mFeedback.setOnClickListener(this);
        settingsLayout = v.findViewById(R.id.setting_ll);
        settingsLayout.setOnClickListener(this);

        // Registered here and unregistered in onDestroyView, so each view creation is paired with
        // one removal; greenrobot EventBus refuses a second registration of the same subscriber.
        EventBus.getDefault().register(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        // Dispatch on view id. The row entries open fragments with identical FragmentNaviUtils
        // arguments, and the feedback, exit, update and avatar entries first add 1 to a statistics
        // counter before acting.
        switch (v.getId()) {
        case R.id.setting_ll:
            FragmentNaviUtils.addFragment(getActivity(), 2131296315,PrivacySettingFragment.class, null, true, true, true);
            break;
        case R.id.my_info_ll:
            //跳转到我的信息页面
            FragmentNaviUtils.addFragment(getActivity(), 2131296315, MyInfoFragment.class, null, true, true, true);
            break;
        case R.id.current_engine:
            showChangeEngineTypeDialog();
            break;
        case R.id.feedback:
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.M1_BTN_FEEDBACK, 1L);
            FragmentNaviUtils.addFragment(getActivity(), 2131296315,
                    FeedBackInputFragment.class, null, true,
                    true, true);
            break;
        case R.id.about:
            FragmentNaviUtils.addFragment(getActivity(), 2131296315, AboutFragment.class, null, true, true, true);
            break;
        case R.id.connection_mode_area:
            FragmentNaviUtils.addFragment(getActivity(), 2131296315,
                    ConnectionModeSettingFragment.class, null, true,
                    true, true);
            break;
        case R.id.exit:
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.M1_BTN_EXIT, 1L);
            showExitDialog();
            break;
        case R.id.update:
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.M1_BTN_UPDATE, 1L);
            // A new task object is made on each click, because an AsyncTask-style task runs only
            // once.
            VersionCheckTask task = new VersionCheckTask(getActivity(), true);
            task.execute();
            break;
        case R.id.contact_head_hiv:
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.M1_BTN_SHOW_MYIMG, 1L);
            // 点击我的头像，查看头像详情
            UserProfileImageViewDataAdapter adapter = new UserProfileImageViewDataAdapter(
                    VTAccountManager.getInstance().getAvatarUrl());
            adapter.setMemCacheKeyComputer(new UserProfileMemKeyComputer());
            Intent intent = new Intent(getActivity(), UserProfileImageActivity.class);
            intent.putExtra("ext_data_adapter", adapter);
            intent.putExtra("ext_doodle", false);
            getActivity().startActivity(intent);
            break;
        default:
            break;
        }
    }

    /**
     * greenrobot EventBus delivers onEventMainThread methods on the main thread, so the ImageView
     * can be updated here; event types other than 3 are ignored.
     */
    public void onEventMainThread(VtalkEvent.VoipAccountChangeEvent accChangeEvent) {
        int type = accChangeEvent.getEventType();
        // 3: the avatar of the account has changed
        if (type == 3) {
            setAvatar();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only contact_name is handled: it shows a dialog titled with the account's voip id and
        // returns true to consume the long press; any other view returns false.
        switch (v.getId()) {
        case R.id.contact_name:
            V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
            builder.setTitle("我的多聊帐号" + VTAccountManager.getInstance().getVoipId());
            builder.setPositiveButton("确定", null);
            V6AlertDialog errDialog = builder.create();
            errDialog.show();
            return true;
        }
        return false;
    }

    private void showChangeEngineTypeDialog() {
        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.please_choose_your_engine_type);
        // The items come from R.array.engine_type_array, so the index passed to the listener
        // depends on that array's order.
        builder.setItems(R.array.engine_type_array, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The value of which follows the order of R.array.engine_type_array: 0 is Mibevo
                // and 1 is Agora. Any other index changes nothing.
                switch (which) {
                case 0:
                    // 设置为Vidyo
                    mEengineType.setText(R.string.mibevo);
                    // The engine type is stored before notifyEngineVersion runs, because that
                    // method reads the engine name and version back from EngineTypeUtils.
                    EngineTypeUtils.getInstance().setEngineType(EngineTypeUtils.EngineType.MIBEVO, 0);
                    notifyEngineVersion();

                    ToastUtils.showToast(getActivity(),
                            getString(R.string.current_engine_is_set_to) + getString(R.string.mibevo));
                    break;
                case 1:
                    // 设置为Agora
                    mEengineType.setText(R.string.agora);
                    EngineTypeUtils.getInstance().setEngineType(EngineTypeUtils.EngineType.AGORA, 0);
                    notifyEngineVersion();

                    ToastUtils.showToast(getActivity(),
                            getString(R.string.current_engine_is_set_to) + getString(R.string.agora));
                    break;
                default:
                    break;
                }
            }
        });
        builder.show();
    }

    /**
     * Rebuilds the about text from the current EngineTypeUtils state, in the same format
     * createView uses.
     */
    private void notifyEngineVersion() {
        mAboutContent.setText(VersionCheckManager.getCurrentVersionName(VTalkApplication.getInstance()
                .getApplicationContext()) + "/" + EngineTypeUtils.getInstance().getEngineName() + " " + EngineTypeUtils.getInstance().getEngineVersion());
    }

    /**
     * The positive button runs the whole logoff sequence; the negative button has no listener and
     * only closes the dialog.
     */
    private void showExitDialog() {
        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.logoff_when_ever_and_you_will_never_receive_call_from_others);
        builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                VoipLog.v("VoipLogOff", "logoff: user pressed log off button start logoff");
                // The account is cleared first and then recorded, so the logged values below
                // reflect the cleared state.
                VTAccountManager.getInstance().clearAccount();
                VTAccountManager.getInstance().recordMyAccount();
                // 这里在主线程吧，没关系
                MiLinkClientAdapter.getsInstance().getMilinkclient().logoff();
                NotificationUtils.removeAllNotification(GlobalData.app());
                VoipLog.v("VoipLogOff", "logoff success: serviceToken empty = " + TextUtils.isEmpty(VTAccountManager.getInstance().getServiceToken()) + "security empty = " + TextUtils.isEmpty(VTAccountManager.getInstance().getSecurity()));
                // Posted last, after local state and notifications are gone, so subscribers of
                // UserLogOffEvent see a logged-off account.
                EventBus.getDefault().post(new UserLogOffEvent("User pressed log off button", true));
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        V6AlertDialog dialogErr = builder.create();
        dialogErr.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view may not exist yet. Any engine type string other than Agora's is shown as Mibevo.
        if (mEengineType != null) {
            boolean isAgora = EngineTypeUtils.EngineType.AGORA.getEngineType().equals(
                    EngineTypeUtils.getInstance().getEngineType());
            mEengineType.setText(isAgora ? R.string.agora : R.string.mibevo);
            notifyEngineVersion();
        }
        // The page view counter is sent on every resume, even when the view is absent.
        StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.M1_VIEW, 1L);
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the view is torn down, so avatar events stop reaching setAvatar once
        // mContactImageView belongs to a destroyed view.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * A null or empty avatar URL shows the default drawable; otherwise the image worker loads the
     * URL through RoundAvatarFilter and shows its default loading bitmap until the image arrives.
     */
    private void setAvatar() {
        String myAvatar = VTAccountManager.getInstance().getAvatarUrl();
        if (!TextUtils.isEmpty(myAvatar)) {
            HttpImage hi = new HttpImage(myAvatar);
            hi.filter = new RoundAvatarFilter();
            hi.loadingBitmap = mImageWorker.avatarBmpCache.getDefaultLoadingBmp();
            mImageWorker.loadImage(hi, mContactImageView);
        } else {
            mContactImageView.setImageResource(R.drawable.avatar_default);
        }
    }

    /* 废弃 */
    private static final String[] imageExts = new String[]{
        ".png", ".jpg", ".jpeg", ".bmp", ".gif"
    };

    private static int onClickCount = 0;

    /**
     * Static nested class, so it holds no reference to the fragment while the adapter carries it
     * inside the Intent.
     */
    private static class UserProfileMemKeyComputer extends ImageViewAndDownloadActivity.MemCacheKeyComputer {
        @Override
        public String computeMemCachKey(ImageViewData data) {
            // The key comes from the attachment URL with the same round filter setAvatar uses, so
            // both compute the same key for the same avatar.
            String thumbnailUrl = data.getAttachment().url;
            HttpImage httpImg = new HttpImage(thumbnailUrl);
            httpImg.filter = new RoundAvatarFilter();
            return httpImg.getMemCacheKey();
        }
    }
}
