/*
 * Lets a user choose a password during sign-in for the phone number and verification code passed
 * in as fragment arguments, then activate that number. The button sends the request only when the
 * agreement box is ticked and the password passes the local character rule. This fragment is the
 * delegate for UserLoginManager's callbacks. A successful SET_XM_ACCOUTN_PASSWORD step chains into
 * ACTIVATE_PHONE_NUMBER_FROM_SIGN_ON, and a successful activation ends login on a LoginActivity
 * host. While a task runs, the start, processing and failure callbacks disable the button and
 * input, count on the button, and restore them.
 */
package com.mi.suliao.business.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.activity.LoginActivity;
import com.mi.suliao.business.manager.UserLoginManager;
import com.mi.suliao.business.manager.UserLoginManager.LoginHostDelegate;
import com.mi.suliao.business.manager.UserLoginManager.UserLoginStatus;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.StringUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.view.VoipTitleBar;

import java.lang.ref.WeakReference;

public class SignInSetPasswordFragment extends VoipBaseFragment implements LoginHostDelegate {
	private VoipTitleBar titleBar;
	private TextView mSetPasswordButton;
	private TextView mAgreement;
	private EditText mPasswordInput;
	private CheckBox mShowPass;
	private CheckBox mCheck;
	/**
	 * Read from the "phone_number" and "verify_code" arguments in configViews. They stay null when
	 * no arguments were given and are still passed on as is to the password and activation calls.
	 */
	private String mPhoneNumber;
	private String mVerifyCode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no parent container nothing is inflated and configViews never runs, so every view
		// field stays null.
		if (null == container) {
			return null;
		}

		View contantView = inflater.inflate(R.layout.fragment_sign_in_set_password, container, false);
		blockEvent(contantView);
		configViews(contantView);
		return contantView;
	}

	private void configViews(View contentView) {

		titleBar = (VoipTitleBar) contentView.findViewById(R.id.fragment_title_bar);
		titleBar.setTitle(R.string.title_set_password);
		titleBar.setBackBtnOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentNaviUtils.popFragmentFromStack(getActivity());
				// The back button is disabled right after popping, so more taps on this bar do
				// nothing while the fragment leaves.
				titleBar.setEnableBackButton(false);
				hideSoftKeyboard();
			}
		});

		mSetPasswordButton = (TextView) contentView.findViewById(R.id.set_password);
		mSetPasswordButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// The agreement box is checked first, then the password rule. Only when both pass
				// is the request sent, with this fragment as the delegate that gets the callbacks
				// below.
				if (!mCheck.isChecked()) {
					ToastUtils.showToast(getActivity(), R.string.accept_agreement_toast);
				} else if (isValidUserPassword(mPasswordInput.getText().toString())) {
					UserLoginManager.setXMAccountPassword(SignInSetPasswordFragment.this, mPhoneNumber, mPasswordInput
							.getText().toString(), mVerifyCode);
				} else {
					ToastUtils.showToast(getActivity(), R.string.password_toast);
				}
			}

		});

		Bundle argus = getArguments();
		if (null != argus) {
			mPhoneNumber = argus.getString("phone_number");
			mVerifyCode = argus.getString("verify_code");
		}

		mPasswordInput = (EditText) contentView.findViewById(R.id.password_input);
		mShowPass = (CheckBox) contentView.findViewById(R.id.show_pass);
		// The password starts in plain text, and the checkbox starts ticked, so the two agree from
		// the first frame.
		mShowPass.setChecked(true);
		mPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
				| InputType.TYPE_CLASS_TEXT);
		mShowPass.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The caret position is saved before the input type changes and restored after, so
				// switching visibility keeps the caret where the user left it.
				int pos = mPasswordInput.getSelectionStart();
				if (isChecked) {
					mPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
							| InputType.TYPE_CLASS_TEXT);
				} else {
					mPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
							| InputType.TYPE_CLASS_TEXT);
				}
				mPasswordInput.setSelection(pos);
			}
		});

		mAgreement = (TextView) contentView.findViewById(R.id.agreement);
		mCheck = (CheckBox) contentView.findViewById(R.id.check);
		// The two clickable spans cover characters 6–9 and 11–14 of the agreement text, because
		// the end index is exclusive. Each span opens its page with an ACTION_VIEW intent.
		SpannableString ss = new SpannableString(getString(R.string.accept_agreement));
		ss.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Uri uri = Uri.parse("http://api.chat.example/view/yinsi.html");
				SignInSetPasswordFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		}, 6, 10, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		ss.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Uri uri = Uri.parse("http://api.chat.example/view/agreement.html");
				SignInSetPasswordFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		}, 11, 15, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		// Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans.
		mAgreement.setMovementMethod(LinkMovementMethod.getInstance());
		mAgreement.setText(ss);
	}

	/**
	 * A valid password is 8 to 16 characters long and uses at least two of three classes: ASCII
	 * punctuation, ASCII letters and digits. For example, "abcd1234" is valid (letters plus
	 * digits), "abcdefgh" has one class and fails, and "ab1!" is too short.
	 */
	private boolean isValidUserPassword(String password) {
		boolean isValid = false;
		if (password == null || password.equals("")) {
			return isValid;
		}

		int length = password.length();
		if (length < 8 || length > 16) {
			return isValid;
		}

		// Each helper returns 0 or 1, so the sum counts the classes present, from 0 to 3.
		int countCharType = isContainChar(password) + isContainLetter(password)
				+ isContainNumber(password);
		if (countCharType >= 2) {
			isValid = true;
		} else {
			isValid = false;
		}
		return isValid;
	}

	private int isContainChar(String str) {
		char[] chars = str.toCharArray();
		int isContained = 0;
		for (int i = 0; i < chars.length; i++) {
			// These four ranges are the ASCII punctuation blocks around digits, upper-case and
			// lower-case letters. A space or a non-ASCII character counts in no class.
			if ((chars[i] >= '!' && chars[i] <= '/') || (chars[i] >= ':' && chars[i] <= '@')
					|| (chars[i] >= '[' && chars[i] <= '`') || (chars[i] >= '{' && chars[i] <= '~')) {
				isContained = 1;
				break;
			}
		}
		return isContained;
	}

	private int isContainLetter(String str) {
		char[] chars = str.toCharArray();
		int isContained = 0;
		for (int i = 0; i < chars.length; i++) {
			if ((chars[i] >= 'a' && chars[i] <= 'z') || (chars[i] >= 'A' && chars[i] <= 'Z')) {
				isContained = 1;
				break;
			}
		}
		return isContained;
	}

	private int isContainNumber(String str) {
		char[] chars = str.toCharArray();
		int isContained = 0;
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] >= '0' && chars[i] <= '9') {
				isContained = 1;
				break;
			}
		}
		return isContained;
	}

	@Override
	public void onTaskStart(UserLoginStatus userLoginStatus) {
		// Callbacks that arrive after the host activity is gone or finishing are ignored, so views
		// are not touched then.
		if (null == getActivity() || getActivity().isFinishing()) {
			return;
		}
		// The button and input stay disabled until a failure callback or a successful activation
		// re-enables them.
		mSetPasswordButton.setEnabled(false);
		mPasswordInput.setEnabled(false);
	}

	@Override
	public void onTaskProcessing(UserLoginStatus userLoginStatus, int timeCount) {
		if (null == getActivity() || getActivity().isFinishing()) {
			return;
		}

		switch (userLoginStatus) {
		// The button text shows the elapsed count for whichever of the two chained steps is
		// running.
		case SET_XM_ACCOUTN_PASSWORD:
			mSetPasswordButton.setText(StringUtils.getGettingString(R.string.setting_password,
					timeCount));
			break;
		case ACTIVATE_PHONE_NUMBER_FROM_SIGN_ON:
			mSetPasswordButton.setText(StringUtils.getGettingString(R.string.getting_code,
					timeCount));
			break;
		default:
			break;
		}
	}

	@Override
	public void onTaskExecuteFailed(UserLoginStatus userLoginStatus, Object errorObject) {
		if (null == getActivity() || getActivity().isFinishing()) {
			return;
		}

		// Any failure restores the idle button label and re-enables input before the
		// status-specific message is shown.
		mSetPasswordButton.setText(getString(R.string.set_password));
		mSetPasswordButton.setEnabled(true);
		mPasswordInput.setEnabled(true);

		switch (userLoginStatus) {
		case SET_XM_ACCOUTN_PASSWORD:
			// Only a non-empty String error is shown, so other error objects fail silently.
			if (errorObject != null && errorObject instanceof String) {
				String errorName = (String) errorObject;
				if (!TextUtils.isEmpty(errorName)) {
					ToastUtils.showToast(getActivity(), errorName);
				}
			}
			break;
		case ACTIVATE_PHONE_NUMBER_FROM_SIGN_ON:
			ToastUtils.showToast(getActivity(), getString(R.string.operation_toast));
			break;
		default:
			break;
		}
	}

	@Override
	public void onTaskExecuteSuccess(UserLoginStatus userLoginStatus, Object object) {

		if (null == getActivity() || getActivity().isFinishing()) {
			return;
		}

		switch (userLoginStatus) {
		case SET_XM_ACCOUTN_PASSWORD:
			// once the account password is set,
			// activate the voip number using the user's phone number
			UserLoginManager.activatePhoneNumberFromSignin(new WeakReference<Activity>(getActivity()), this, mPhoneNumber, mPasswordInput.getText().toString());
			break;
		case ACTIVATE_PHONE_NUMBER_FROM_SIGN_ON:
					mSetPasswordButton.setText(getString(R.string.set_password));
					mSetPasswordButton.setEnabled(true);
					mPasswordInput.setEnabled(true);
					// Login is finished only when the host is a LoginActivity. Otherwise the
					// fragment just returns to idle.
					if (getActivity() instanceof LoginActivity) {
						((LoginActivity) getActivity()).loginFinished();
					}

			break;
		default:
			break;
		}
	}
}
