/*
 * Offers sign-on with the account already on the device, showing its id and avatar, or a switch to
 * SignInFragment. The sign-on button starts SIGN_ON_WITH_SYSTEM_USER_INFO. On success, the locally
 * read phone number goes to FETCH_VOIP_RECOMMEND_PHONE_NUMBER. A fetched recommendation opens
 * ConfirmSystemSuggestPhoneNumberFragment, and a failed fetch opens ConfirmPhoneNumberFragment for
 * manual entry. While a task runs, both buttons are disabled and a mask view covers the screen to
 * absorb input.
 */
package com.mi.suliao.business.fragment;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mi.suliao.R;
import com.mi.suliao.business.activity.SystemSignOnActivity;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.manager.UserLoginManager;
import com.mi.suliao.business.manager.UserLoginManager.LoginHostDelegate;
import com.mi.suliao.business.manager.UserLoginManager.UserLoginStatus;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.AvatarUtils;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.StringUtils;
import com.mi.suliao.business.utils.VTPhoneNumUtils;

import java.lang.ref.WeakReference;

public class SystemSignOnFragment extends VoipBaseFragment implements
        LoginHostDelegate {
    private TextView mSwitchButton;
    private TextView mSignOnButton;
    private TextView mAboutAccount;//账号信息
    private ImageView mAvatar;
    private View maskCoverView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View contantView = inflater.inflate(R.layout.fragment_autorize_layout,
                container, false);
        blockEvent(contantView);
        configView(contantView);
        return contantView;
    }

    private void configView(View contantView) {
        mAboutAccount = (TextView) contantView.findViewById(R.id.about_account);
        // The about_account string is formatted with the system account id from VTAccountManager.
        mAboutAccount.setText(getString(R.string.about_account,
                VTAccountManager.getInstance().getSystemMiId()));

        mAvatar = (ImageView) contantView.findViewById(R.id.avatar);
        AvatarUtils.downloadXiaoAccountAvatar(mAvatar, true);
        mSwitchButton = (TextView) contantView.findViewById(R.id.switch_tv);
        mSwitchButton.setOnClickListener(new OnClickListener() {

            // 切换按钮监听器
            @Override
            public void onClick(View v) {
                // The sign-in fragment is added over android.R.id.content with no arguments.
                FragmentNaviUtils.addFragment(getActivity(),
                        android.R.id.content, SignInFragment.class, null, true,
                        true);
            }
        });
        mSignOnButton = (TextView) contantView.findViewById(R.id.sign_on);
        mSignOnButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The activity is held weakly, so the running task does not keep it alive. This
                // fragment receives every status callback.
                UserLoginManager.signOnWithSystemUserInfo(
                        new WeakReference<FragmentActivity>(getActivity()),
                        SystemSignOnFragment.this);
            }
        });

        // swallow clicks and touches while the mask is shown
        maskCoverView = contantView.findViewById(R.id.mask_cover_frame);
        maskCoverView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Returning true consumes every touch, so views under the mask get none while it is
        // visible. The empty click listener also makes the mask itself clickable.
        maskCoverView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public void onTaskStart(UserLoginStatus userLoginStatus) {
        if (null == getActivity() || getActivity().isFinishing()) {
            return;
        }
        mSwitchButton.setEnabled(false);
        mSignOnButton.setEnabled(false);
        // The mask is shown from the start of any task and hidden only by a failure or by a
        // successful recommendation fetch.
        maskCoverView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTaskExecuteFailed(UserLoginStatus userLoginStatus,
            Object errorObject) {
        // 任务失败处理
        if (null == getActivity() || getActivity().isFinishing()) {
            return;
        }

        mSignOnButton.setEnabled(true);
        mSwitchButton.setEnabled(true);
        mSignOnButton.setText(R.string.sign_on_button);
        maskCoverView.setVisibility(View.GONE);

        // A failed sign-on only reports an error and stays on this screen.
        if (userLoginStatus == UserLoginStatus.SIGN_ON_WITH_SYSTEM_USER_INFO) {
            Toast.makeText(
                    VTalkApplication.getInstance().getApplicationContext(),
                    R.string.messageHint1, Toast.LENGTH_SHORT).show();
            Log.e(SystemSignOnActivity.class.getName(), "login failed  ");
        } else if (userLoginStatus == UserLoginStatus.FETCH_VOIP_RECOMMEND_PHONE_NUMBER) {
            // When no number can be recommended, the user is sent to enter one by hand.
            FragmentNaviUtils.addFragment(getActivity(), android.R.id.content,
                    ConfirmPhoneNumberFragment.class, null, true, true);
        }

    }

    @Override
    public void onTaskExecuteSuccess(UserLoginStatus userLoginStatus,
            Object object) {
        if (null == getActivity() || getActivity().isFinishing()) {
            return;
        }
        if (userLoginStatus == UserLoginStatus.SIGN_ON_WITH_SYSTEM_USER_INFO) {
            Log.v("debug", "login succeed");
            // The number read from the device is the input for the recommendation request.
            String voipPhoneNumber = VTPhoneNumUtils
                    .fetchLocalPhoneNumber(VTalkApplication.getInstance()
                            .getApplicationContext());
            UserLoginManager.fetchVoipRecommendPhoneNumber(
                    SystemSignOnFragment.this, voipPhoneNumber);
        } else if (userLoginStatus == UserLoginStatus.FETCH_VOIP_RECOMMEND_PHONE_NUMBER) {
            // show the suggested phone number for confirmation
            maskCoverView.setVisibility(View.GONE);
            mSignOnButton.setEnabled(true);
            mSwitchButton.setEnabled(true);
            mSignOnButton.setText(R.string.sign_on_button);

            Bundle bundle = new Bundle();
            // The result object is read as a String under the key "recommend phone number", which
            // the confirming fragment must read with the same key.
            bundle.putString("recommend phone number",
                    (String) object);
            FragmentNaviUtils.addFragment(getActivity(), android.R.id.content,
                    ConfirmSystemSuggestPhoneNumberFragment.class, bundle,
                    true, true);

        }
    }

    @Override
    public void onTaskProcessing(UserLoginStatus userLoginStatus, int timeCount) {
        if (null == getActivity() || getActivity().isFinishing()) {
            return;
        }

        // Progress updates the sign-on button for every status, so the fetch step also counts on
        // it.
        mSignOnButton.setText(StringUtils.getGettingString(
                R.string.signon_button_loading, timeCount));
    }

}
