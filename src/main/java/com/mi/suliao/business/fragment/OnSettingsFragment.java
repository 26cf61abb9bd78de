/*
 * Settings panel with entries for feedback, about, a manual version check, and, in debug builds
 * only, a dialog that switches the call engine. It shows the installed version name and an upgrade
 * badge that is visible when the remote version is known and newer than the installed one. A
 * NewVersion event arriving over EventBus also turns the badge on. The fragment registers on
 * EventBus in onCreateView and unregisters in onDestroy, and every click first passes through
 * CommonUtils.isFastDoubleClick.
 */
package com.mi.suliao.business.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.manager.VersionCheckManager;
import com.mi.suliao.business.task.VersionCheckTask;
import com.mi.suliao.business.utils.AsyncTaskUtils;
import com.mi.suliao.business.utils.CommonUtils;
import com.mi.suliao.business.utils.Constants;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.view.dialog.V6AlertDialog;
import com.mi.suliao.engine.EngineTypeUtils;
import com.mi.suliao.log.VoipLog;

import de.greenrobot.event.EventBus;

public class OnSettingsFragment extends Fragment implements View.OnClickListener {

    private final static String LOG_TAG = OnSettingsFragment.class.getSimpleName();

    private View cancel, feedbackText, versionCode, aboutText, currentEngine, currentEngineUnderLine;

    private ImageView upgradeIcon;
    private TextView versionInfoText;

    /**
     * Shows the active engine name; the engine dialog rewrites it when the user switches engines.
     */
    private TextView mEengineType;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedStatusInstance) {
        View v = inflater.inflate(R.layout.on_settings_fragment, container, false);
        // The empty click listener and a touch listener that returns true make the root view
        // swallow input, so taps do not reach views under the panel.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }

        });
        v.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Registered here and unregistered in onDestroy; NewVersion events reach onEventMainThread
        // in between.
        EventBus.getDefault().register(this);
        feedbackText = v.findViewById(R.id.feedback_text);
        feedbackText.setOnClickListener(this);

        aboutText = v.findViewById(R.id.about_text);
        aboutText.setOnClickListener(this);
        
        currentEngine = v.findViewById(R.id.current_engine);
        currentEngine.setOnClickListener(this);
        currentEngineUnderLine = v.findViewById(R.id.current_engine_underline);
        // The engine row and its underline are shown only in debug builds and hidden otherwise.
        if (Constants.isDebugBuild) {
            currentEngine.setVisibility(View.VISIBLE);
            currentEngineUnderLine.setVisibility(View.VISIBLE);
        } else {
            currentEngine.setVisibility(View.GONE);
            currentEngineUnderLine.setVisibility(View.GONE);
        }

        cancel = v.findViewById(R.id.on_setting_cancel);
        cancel.setOnClickListener(this);

        versionCode = v.findViewById(R.id.check_version_code);
        versionCode.setOnClickListener(this);

        mEengineType = (TextView) v.findViewById(R.id.engine_type);
        // The label is the engine's name followed by the engine_token string.
        mEengineType.setText(EngineTypeUtils.getInstance().getEngineName()
                + getString(R.string.engine_token) );
        versionInfoText = (TextView)v.findViewById(R.id.version_info);
        versionInfoText.setText(VersionCheckManager.getCurrentVersionName(GlobalData.app()));

        upgradeIcon = (ImageView)v.findViewById(R.id.icon_upgrade);
        int remoteVersion = VersionCheckManager.getInstance().getRemoteVersion();
        int currentVersion = VersionCheckManager.getCurrentVersion(getActivity());
        VoipLog.d(LOG_TAG, "remoteVersion = " + remoteVersion);
        // -1 marks an unknown version. With remote 12 and installed 11 the badge shows; with 11
        // and 11, or with remote -1, it stays hidden.
        if(remoteVersion == -1 || currentVersion == -1 || remoteVersion <= currentVersion) {
            upgradeIcon.setVisibility(View.GONE);
        } else {
            upgradeIcon.setVisibility(View.VISIBLE);
        }
        return v;
    }

    @Override
    public void onClick(View view) {
        int id  = view.getId();
        // A second click that comes too soon after the previous one is dropped.
        if(!CommonUtils.isFastDoubleClick()) {
            switch (id) {
                case R.id.on_setting_cancel:
                    FragmentNaviUtils.popFragmentFromStack(getActivity());
                    // Clearing the listener after popping means further taps on cancel do nothing.
                    cancel.setOnClickListener(null);
                    break;
    
                case R.id.feedback_text:
                    // Feedback and about screens are added over the whole activity content area
                    // rather than into this panel.
                    FragmentNaviUtils.addFragment(getActivity(), android.R.id.content,
                            FeedBackInputFragment.class, null, true, true);
                    break;
    
                case R.id.about_text:
                    FragmentNaviUtils.addFragment(getActivity(), android.R.id.content,
                            AboutFragment.class, null, true, true);
                    break;
    
                case R.id.check_version_code:
                    // The version check runs as an async task, so the click handler returns
                    // without waiting for it.
                    VersionCheckTask task = new VersionCheckTask(getActivity(), true);
                    AsyncTaskUtils.exe(task);
                    VoipLog.d(LOG_TAG, "Check Upgrade Manually");
                    break;

                case R.id.current_engine:
                    showChangeEngineTypeDialog();
                    break;
            }
        }
    }

    private void showChangeEngineTypeDialog() {
        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.change_engine_title);
        builder.setItems(R.array.change_engine, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Indexes follow R.array.change_engine: 0 selects Mibevo and 1 selects Agora. Each
                // case updates the label, sets the engine type and shows a toast naming the new
                // engine.
                switch (which) {
                case 0:// Change engine to Mibevo
                    mEengineType.setText(R.string.mibevo_engine_type);
                    EngineTypeUtils.getInstance().setEngineType(EngineTypeUtils.EngineType.MIBEVO, 0);
                    ToastUtils.showToast(getActivity(), getString(R.string.switch_engine_to)
                            + getString(R.string.mibevo_engine_type));
                    break;

                case 1:// Change engine to Agora
                    mEengineType.setText(R.string.agora_engine_type);
                    EngineTypeUtils.getInstance().setEngineType(EngineTypeUtils.EngineType.AGORA, 0);
                    ToastUtils.showToast(getActivity(), getString(R.string.switch_engine_to)
                            + getString(R.string.agora_engine_type));
                    break;
                }
            }
        });
        builder.show();
    }


    /**
     * Only turns the badge on; nothing here hides it again.
     */
    public void onEventMainThread(VersionCheckManager.NewVersion newVersion) {
        VoipLog.d(LOG_TAG, "onEventMainThread and set upgradeIcon");
        if(upgradeIcon.getVisibility() == View.GONE)
            upgradeIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Unregisters first, so no event arrives while the fragment is being torn down.
        EventBus.getDefault().unregister(this);
        VoipLog.d(LOG_TAG, "onDestroy");
        super.onDestroy();
    }


}
