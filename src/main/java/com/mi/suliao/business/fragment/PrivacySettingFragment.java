/*
 * Privacy settings screen with four switches bound to SettingsPreferenceUtils, plus two rows that
 * open InterceptListFragment or FaceBeautyFragment in the sub-fragment area. Each switch starts
 * from the stored value and writes the new value back on every change. The face-beauty status line
 * is refreshed in onResume and through a PreferenceListener handed to FaceBeautyFragment, so it
 * reflects changes made in that child screen.
 */
package com.mi.suliao.business.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.utils.CommonUtils;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.view.SwitchButton;
import com.mi.suliao.business.view.VoipTitleBar;
import com.mi.suliao.preference.SettingsPreferenceUtils;

public class PrivacySettingFragment extends VoipBaseFragment {
    private String TAG = "PrivacySettingFragment";

    private View rejectedCallsBtn;
    private View faceBeautyBtn;
    private TextView faceBeautyStatus;

    private VoipTitleBar titleBar;

    /**
     * Chooses the open or closed label from the stored face-beauty flag. faceBeautyStatus is
     * assigned at the end of configView, and onResume runs after onCreateView.
     */
    private void updateStatus() {
        faceBeautyStatus.setText(SettingsPreferenceUtils
                .getStateFaceBeauty() ?
                GlobalData.app()
                        .getString(R.string.state_face_beauty_open) :
                GlobalData.app()
                        .getString(R.string.state_face_beauty_close)
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        updateStatus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = null;
        // Without a parent container no view is inflated and configView is not run.
        if (container == null) {
            return null;
        }
        v = inflater.inflate(R.layout.privacy_setting_fragment, container,
                false);
        blockEvent(v);
        configView(v);
        return v;
    }

    private void configView(View v) {
        titleBar = (VoipTitleBar) v.findViewById(R.id.titleBar);
        titleBar.setTitle(R.string.settings_privacy_settings);

        titleBar.setBackBtnOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                titleBar.setEnableBackButton(false);
                // The soft keyboard is also hidden when leaving the screen.
                hideSoftKeyboard();
            }
        });
        rejectedCallsBtn = v.findViewById(R.id.rejectedCallsBtn);
        rejectedCallsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fast-click guard keeps a double tap from adding the intercept list twice.
                if (!CommonUtils.isFastDoubleClick()) {
                    FragmentNaviUtils
                            .addFragment(getActivity(), R.id.sub_fragment_layout,
                                    InterceptListFragment.class,
                                    null, true, true, true);
                }
            }
        });
        faceBeautyBtn = v.findViewById(R.id.faceBeautyBtn);
        faceBeautyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonUtils.isFastDoubleClick()) {
                    // addFragment returns the fragment it added, which is cast to
                    // FaceBeautyFragment so the listener can be attached right after it is added.
                    Fragment fragment = FragmentNaviUtils
                            .addFragment(getActivity(), R.id.sub_fragment_layout,
                                    FaceBeautyFragment.class,
                                    null, true, true, true);
                    ((FaceBeautyFragment) fragment).setPreferenceListener(new PreferenceListener() {
                        @Override
                        public boolean onPreferenceChanged() {
                            // Refreshes the status line here whenever the child screen reports a
                            // change; always returns true.
                            updateStatus();
                            return true;
                        }
                    });
                }
            }
        });
        SwitchButton strangerCallBtn = (SwitchButton) v.findViewById(R.id.strangerCallBtn);
        // The stored value is applied before the listener is attached, so loading it does not
        // write it back.
        strangerCallBtn.setChecked(SettingsPreferenceUtils.getStateStrangerCall());
        strangerCallBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsPreferenceUtils.setStateStrangerCall(isChecked);
            }
        });

        SwitchButton saveImageBtn = (SwitchButton) v.findViewById(R.id.saveImageBtn);
        saveImageBtn.setChecked(SettingsPreferenceUtils.getStateAutoSaveImage());
        saveImageBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsPreferenceUtils.setStateAutoSaveImage(isChecked);
            }
        });

        SwitchButton callOnMobileBtn = (SwitchButton) v.findViewById(R.id.callOnMobileBtn);
        callOnMobileBtn.setChecked(SettingsPreferenceUtils.getStateMobileCall());
        callOnMobileBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsPreferenceUtils.setStateMobileCall(isChecked);
            }
        });

        SwitchButton barrageBtn = (SwitchButton) v.findViewById(R.id.barrageBtn);
        barrageBtn.setChecked(SettingsPreferenceUtils.getStateBarrage());
        barrageBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsPreferenceUtils.setStateBarrage(isChecked);
            }
        });

        // Assigned last in configView; updateStatus reads it.
        faceBeautyStatus = (TextView) v.findViewById(R.id.faceBeautyStatus);
    }

}
