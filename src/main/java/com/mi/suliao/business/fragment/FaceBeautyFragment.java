/*
 * Shows a camera preview with a face-beauty on/off switch, saves the switch state through
 * SettingsPreferenceUtils and tells an optional listener about each change. createView inflates
 * the layout and wires up the title bar, the switch and the preview. onResume starts the preview's
 * background thread and then opens the camera. onPause undoes these steps in reverse order. Both
 * back paths, the title-bar button and onBackPressed, hide the preview first.
 */
package com.mi.suliao.business.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.mi.suliao.R;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.view.FaceBeautyPreview;
import com.mi.suliao.business.view.SwitchButton;
import com.mi.suliao.business.view.VoipTitleBar;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.preference.SettingsPreferenceUtils;

public class FaceBeautyFragment extends BaseTabHostFragment {
    private VoipTitleBar mTitleBar;
    private FaceBeautyPreview mPreview;
    /**
     * Optional and may stay null; it is called only after the user toggles the switch.
     */
    private PreferenceListener mPreferenceListener;
    private final String TAG = FaceBeautyFragment.class.getSimpleName();

    public FaceBeautyFragment() {}

    public void setPreferenceListener(PreferenceListener preferenceListener) {
        mPreferenceListener = preferenceListener;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VoipLog.v(TAG + " onCreate()");
    }

    @Override
    public void onResume() {
        super.onResume();
        // mPreview is assigned only in createView, so lifecycle calls that arrive before a view
        // exists are skipped.
        if (mPreview != null) {
            mPreview.startBackgroundThread();
            mPreview.openCamera();
        }
    }

    @Override
    public void onPause() { 
        if (mPreview != null) {
            // The camera is closed before its background thread stops, the reverse of onResume,
            // and both happen before super.onPause.
            mPreview.closeCamera();
            mPreview.stopBackgroundThread();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() { 
        super.onDestroy();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View fragmentView = inflater.inflate(R.layout.fragment_face_beauty, container,false);
        fragmentView.setOnClickListener(null);
        // Returning true consumes every touch on the root view, so touches do not fall through to
        // views underneath this fragment.
        fragmentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        mPreview = (FaceBeautyPreview)fragmentView.findViewById(R.id.face_beauty_preview);
        mTitleBar = (VoipTitleBar)fragmentView.findViewById(R.id.face_beauty_title_bar);
        mTitleBar.setTitle(R.string.compose_mms_compress_title);
        mTitleBar.setBackBtnOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The preview is hidden before the fragment is popped.
                mPreview.setVisibility(View.GONE);
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                // The back button is disabled once the pop has been requested.
                mTitleBar.setEnableBackButton(false);
            }
        });
        SwitchButton s = (SwitchButton)fragmentView.findViewById(R.id.face_beauty);
        // The stored state is applied before the listener is attached, so this initial setChecked
        // neither writes the preference back nor notifies mPreferenceListener.
        s.setChecked(SettingsPreferenceUtils.getStateFaceBeauty());
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SettingsPreferenceUtils.setStateFaceBeauty(b);
                if (mPreferenceListener != null) {
                    mPreferenceListener.onPreferenceChanged();
                }
            }
        });
        VoipLog.v(TAG + " createView()");
        return fragmentView;
    }

    @Override
    public boolean onBackPressed() {
        // This only hides the preview and returns true; unlike the title-bar button, it does not
        // pop the fragment here.
        mPreview.setVisibility(View.GONE);
        return true;
    }
}
