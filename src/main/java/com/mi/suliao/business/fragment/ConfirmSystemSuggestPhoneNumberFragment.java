/*
 * Confirms a phone number suggested by the system, received under the "recommend phone number"
 * argument, by chaining UserLoginManager requests from one button. It first fetches a security
 * token; on success it activates the number with that token and an empty verify code, and a
 * successful activation ends login through LoginActivity.loginFinished. If the token fetch fails,
 * it falls back to requesting an SMS verify code, and on success opens
 * ConfirmPhoneNumberVerifyCodeInputFragment with the number under "phone_number". All three
 * requests report back through the LoginHostDelegate callbacks, which drive one button label and a
 * touch-blocking mask; a separate link opens ConfirmPhoneNumberFragment to enter another number.
 */
package com.mi.suliao.business.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.activity.LoginActivity;
import com.mi.suliao.business.manager.UserLoginManager;
import com.mi.suliao.business.utils.AvatarUtils;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.StringUtils;
import com.mi.suliao.business.utils.ToastUtils;

public class ConfirmSystemSuggestPhoneNumberFragment extends VoipBaseFragment
	implements UserLoginManager.LoginHostDelegate {
	private TextView mCheckVerifyCodeButton;
	/**
	 * Null when there are no arguments or the key is absent; it is passed unchanged to every
	 * request in the chain.
	 */
	private String mPhoneNumber;
	private View maskCover;
	private ImageView mAvatar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contantView = inflater.inflate(R.layout.vtalk_confirm_system_phone_number_view, container, false);
		Bundle bundle = getArguments();
		if (bundle != null) {
			mPhoneNumber = bundle.getString("recommend phone number");
		}
		blockEvent(contantView);
		configView(contantView);
		return contantView;
	}

	private void configView(View contantView) {	
		contantView.findViewById(R.id.go_to_input_phone_number).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				FragmentNaviUtils.addFragment(getActivity(),
						android.R.id.content, ConfirmPhoneNumberFragment.class, null, true, true);
			}
		});
		
		// When there is no number, the text view keeps its layout content.
		if (!TextUtils.isEmpty(mPhoneNumber)) {
			TextView phoneNumberText = (TextView) contantView.findViewById(R.id.vtalk_recommend_phone_number);
			phoneNumberText.setText(mPhoneNumber);
		}
		
		mCheckVerifyCodeButton = (TextView) contantView
				.findViewById(R.id.verify_code_check_button);
		mCheckVerifyCodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Starts the chain; each later step is started from onTaskExecuteSuccess or
				// onTaskExecuteFailed, not from here.
				UserLoginManager.fetchPhoneNumberSecurityToken(ConfirmSystemSuggestPhoneNumberFragment.this, mPhoneNumber);
			}
		});
		maskCover = contantView.findViewById(R.id.mask_cover);
		maskCover.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		// Because every touch is consumed, the visible mask blocks the screen while a request in
		// the chain is running.
		maskCover.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mAvatar = (ImageView) contantView.findViewById(R.id.recommend_phone_number_gray_mi);
		AvatarUtils.downloadXiaoAccountAvatar(mAvatar, false);
	}
	
	@Override
	public void onTaskStart(UserLoginManager.UserLoginStatus status) {
		// The same state is applied for every status, so the mask and the disabled button cover
		// all steps of the chain, such as the token fetch followed by activation.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		maskCover.setVisibility(View.VISIBLE);
		mCheckVerifyCodeButton.setEnabled(false);
	}

	@Override
	public void onTaskProcessing(UserLoginManager.UserLoginStatus status, int dotCount) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		// Each step of the chain shows its own animated label built from dotCount.
		switch (status) {
		case FETCH_PHONE_NUMBER_SECURITY_TOKEN:
			mCheckVerifyCodeButton.setText(StringUtils.getGettingString(R.string.getting_security_number, dotCount));
			break;
		case ACTIVATE_PHONE_NUMBER:
			mCheckVerifyCodeButton.setText(StringUtils.getGettingString(R.string.checking, dotCount));
			break;
		case FETCH_PHONE_NUMBER_VERIFY_CODE:
			mCheckVerifyCodeButton.setText(StringUtils.getGettingString(R.string.getting, dotCount));
			break;

		default:
			break;
		}
	}

	@Override
	public void onTaskExecuteSuccess(UserLoginManager.UserLoginStatus status, Object result) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		switch (status) {
		case FETCH_PHONE_NUMBER_SECURITY_TOKEN:
			// The token from the previous step becomes the fourth argument and the verify code is
			// left empty, the reverse of how ConfirmPhoneNumberVerifyCodeInputFragment calls
			// activatePhoneNumber.
			UserLoginManager.activatePhoneNumber(this, mPhoneNumber, "", (String)result);
			break;
		case ACTIVATE_PHONE_NUMBER:
			mCheckVerifyCodeButton.setEnabled(true);
			maskCover.setVisibility(View.GONE);
			mCheckVerifyCodeButton.setText(R.string.check_verify_code);
			//active phone number is the last step. we enter the app when finished
			if (getActivity() instanceof LoginActivity) {
				((LoginActivity)getActivity()).loginFinished();
			}
			break;
		case FETCH_PHONE_NUMBER_VERIFY_CODE:
			mCheckVerifyCodeButton.setEnabled(true);
			maskCover.setVisibility(View.GONE);
			mCheckVerifyCodeButton.setText(R.string.check_verify_code);
			// The number is passed under "phone_number", the key
			// ConfirmPhoneNumberVerifyCodeInputFragment reads in configView.
			Bundle bundle = new Bundle();
			bundle.putString("phone_number", mPhoneNumber);
			FragmentNaviUtils.addFragment(getActivity(),
					android.R.id.content, ConfirmPhoneNumberVerifyCodeInputFragment.class, bundle, true, true);
			break;
		default:
			break;
		}
	}

	@Override
	public void onTaskExecuteFailed(UserLoginManager.UserLoginStatus status, Object result) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		// The mask is hidden for every failing status before the switch, including the token
		// failure that immediately starts another request.
		maskCover.setVisibility(View.GONE);
		switch (status) {
		case FETCH_PHONE_NUMBER_SECURITY_TOKEN:
			// A failed token fetch shows no message; the flow falls back to the SMS verify code
			// path instead.
			UserLoginManager.fetchPhoneNumberVerifyCode(this, mPhoneNumber);
			break;
		case ACTIVATE_PHONE_NUMBER:
			// A null or non-String result shows no toast here, while an empty String shows
			// operation_failed.
			if (result != null && result instanceof String) {
				String message = (String) result;
				if (!TextUtils.isEmpty(message)) {
					ToastUtils.showToast(getActivity(), message);
				} else {
					ToastUtils.showToast(getActivity(), R.string.operation_failed);
				}
			}
			mCheckVerifyCodeButton.setEnabled(true);
			maskCover.setVisibility(View.GONE);
			mCheckVerifyCodeButton.setText(R.string.check_verify_code);
			break;
		case FETCH_PHONE_NUMBER_VERIFY_CODE:
			// Without a usable message, fail_to_get_security_number is shown, whether result is
			// null, not a String or empty.
			if (result != null && result instanceof String) {
				String message = (String)result;
				if (!TextUtils.isEmpty(message)) {
					ToastUtils.showToast(getActivity(), message);
				} else {
					ToastUtils.showToast(getActivity(), R.string.fail_to_get_security_number);
				}
			} else {
				ToastUtils.showToast(getActivity(), R.string.fail_to_get_security_number);
			}
			mCheckVerifyCodeButton.setEnabled(true);
			maskCover.setVisibility(View.GONE);
			mCheckVerifyCodeButton.setText(R.string.check_verify_code);
			break;
		default:
			break;
		}
	}
}
