/*
 * Lets the user enter the SMS code sent to the number passed under the "phone_number" argument,
 * and submits it through UserLoginManager.activatePhoneNumber. The code is submitted from the
 * check button, or at once when the SMS receiver registered in onCreate reports a code. A
 * 30-second countdown starts when the view is built and then swaps the timer text for a resend
 * button; that button calls resendActivateVerifyCode, and a successful resend restarts the
 * countdown. UserLoginManager reports each request back through the four LoginHostDelegate
 * callbacks, keyed by status. A full-screen mask swallows touches while activation runs, and a
 * successful activation ends login through LoginActivity.loginFinished; onDestroy unregisters the
 * receiver and cancels the timer.
 */
package com.mi.suliao.business.fragment;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.Receiver.SMSMessageReceivedReceiver;
import com.mi.suliao.business.activity.LoginActivity;
import com.mi.suliao.business.manager.UserLoginManager;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.StringUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.view.VoipTitleBar;

public class ConfirmPhoneNumberVerifyCodeInputFragment extends VoipBaseFragment
		implements SMSMessageReceivedReceiver.SMSReceivedFeedBack,
		UserLoginManager.LoginHostDelegate {
	private EditText mVerifyCodeInput;
	private TextView mCheckVerifyCodeButton;
	private TextView mPhoneNumberView;
	private VoipTitleBar titleBar;
	private String mVerifyCode;
	private TextView mResendButton;
	private TextView mCheckTimer;
	private CountDownTimer mResendTimer;
	private View maskCover;
	/**
	 * Stays empty when the fragment has no arguments bundle; it is both shown in the sent-to text
	 * and passed to every UserLoginManager call.
	 */
	private String phoneNumber = "";
	private SMSMessageReceivedReceiver receiver;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate rather than with the view, so it pairs with the unregister in
		// onDestroy; this fragment is set as feedback so a received code arrives in onSMSReceived.
		receiver = new SMSMessageReceivedReceiver();
		receiver.setFeedback(this);
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		getActivity().registerReceiver(receiver, intentFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contantView = inflater.inflate(
				R.layout.phone_number_verify_code_input_view, container, false);
		blockEvent(contantView);
		configView(contantView);
		return contantView;
	}

	private void configView(View contantView) {
		Bundle bundle = getArguments();
		if (bundle != null) {
			phoneNumber = bundle.getString("phone_number");
		}
		mPhoneNumberView = (TextView) contantView.findViewById(R.id.phone_number);
		// Fills the verify_code_sent format string with the number.
		mPhoneNumberView.setText(getActivity().getString(R.string.verify_code_sent, phoneNumber));
		titleBar = (VoipTitleBar) contantView.findViewById(R.id.title_bar);
		titleBar.setBackBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FragmentNaviUtils.popFragmentFromStack(getActivity());
				titleBar.setEnableBackButton(false);
				hideSoftKeyboard();
			}

		});
		titleBar.setTitle(R.string.xiaomi_account);

		mVerifyCodeInput = (EditText) contantView
				.findViewById(R.id.verify_code_input);
		mCheckVerifyCodeButton = (TextView) contantView
				.findViewById(R.id.verify_code_check_button);
		mCheckVerifyCodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The trimmed text is kept in mVerifyCode and sent with an empty last argument,
				// which is the security-token slot that ConfirmSystemSuggestPhoneNumberFragment
				// fills instead of the code.
				mVerifyCode = mVerifyCodeInput.getText().toString().trim();
				UserLoginManager.activatePhoneNumber(ConfirmPhoneNumberVerifyCodeInputFragment.this, phoneNumber, mVerifyCode, "");
			}

		});

		mCheckTimer = (TextView) contantView
				.findViewById(R.id.resend_verify_code_timer);

		mResendButton = (TextView) contantView
				.findViewById(R.id.resend_verify_code_button);
		mResendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				UserLoginManager.resendActivateVerifyCode(ConfirmPhoneNumberVerifyCodeInputFragment.this, phoneNumber);
			}

		});
		// Counts down 30 000 ms in 1 000 ms ticks, and each tick shows the whole seconds left, so
		// 24 600 ms remaining shows 24.
		mResendTimer = new CountDownTimer(30 * 1000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// The timer keeps ticking until onDestroy cancels it, so ticks that come after the
				// activity is gone or finishing are dropped before getActivity() is used.
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				mCheckTimer.setText(getActivity().getString(R.string.xiao_ai_and_left_times, millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				// When the countdown ends, the timer text is hidden and the resend button shown; a
				// successful resend in onTaskExecuteSuccess reverses this and restarts the timer.
				if (mCheckTimer != null) {
					mCheckTimer.setVisibility(View.GONE);
				}
				if (mResendButton != null) {
					mResendButton.setVisibility(View.VISIBLE);
				}
			}
		};
		mResendTimer.start();
		maskCover = contantView.findViewById(R.id.mask_cover);
		// The click listener is empty and the touch listener consumes every event, so a visible
		// mask keeps taps from reaching the views below it.
		maskCover.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		maskCover.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	@Override
	public void onSMSReceived(String verifyCode) {
		// A code can arrive after onCreate registered the receiver but before onCreateView built
		// the input; in that case it is ignored.
		if (mVerifyCodeInput == null) {
			return;
		}
		// The code is shown in the field and submitted at once, using the received value rather
		// than rereading the field.
		mVerifyCodeInput.setText(verifyCode);
		UserLoginManager.activatePhoneNumber(this, phoneNumber, verifyCode, "");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(receiver);
		if (mResendTimer != null) {
			mResendTimer.cancel();
		}
	}

	@Override
	public void onTaskStart(UserLoginManager.UserLoginStatus status) {
		// Disables the button that started the request so it cannot be sent twice; activation also
		// shows the mask over the whole screen.
		switch (status) {
		case ACTIVATE_PHONE_NUMBER:
			mCheckVerifyCodeButton.setEnabled(false);
			maskCover.setVisibility(View.VISIBLE);
			break;
		case RESEND_ACTIVATE_VERIFY_CODE:
			mResendButton.setEnabled(false);
			break;
		default:
			break;
		}
	}

	@Override
	public void onTaskProcessing(UserLoginManager.UserLoginStatus status, int dotCount) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		switch (status) {
		case ACTIVATE_PHONE_NUMBER:
			// dotCount is handed to StringUtils.getGettingString to build the animated checking or
			// getting label.
			mCheckVerifyCodeButton.setText(StringUtils.getGettingString(R.string.checking, dotCount));
			break;
		case RESEND_ACTIVATE_VERIFY_CODE:
			mResendButton.setText(StringUtils.getGettingString(R.string.getting, dotCount));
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
		case ACTIVATE_PHONE_NUMBER:
			maskCover.setVisibility(View.GONE);
			mCheckVerifyCodeButton.setText(R.string.check_verify_code);
			//active phone number is the last step. we enter the app when finished
			if (getActivity() instanceof LoginActivity) {
				((LoginActivity)getActivity()).loginFinished();
			}
			break;
		case RESEND_ACTIVATE_VERIFY_CODE:
			mResendButton.setText(getActivity().getString(R.string.reset_verify_code));
			mResendButton.setEnabled(true);
			// Restarting the countdown and hiding the resend button again gives another 30 seconds
			// before a further resend is offered.
			mResendTimer.start();
			mResendButton.setVisibility(View.GONE);
			mCheckTimer.setVisibility(View.VISIBLE);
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
		switch (status) {
		case ACTIVATE_PHONE_NUMBER:
			// The message from result is shown when non-empty, otherwise the generic
			// operation_failed text; then the mask, the button state and the label are reset so
			// the user can try again.
			String message = (String)result;
			if (!TextUtils.isEmpty(message)) {
				ToastUtils.showToast(getActivity(), message);
			} else {
				ToastUtils.showToast(getActivity(), R.string.operation_failed);
			}
			maskCover.setVisibility(View.GONE);
			mCheckVerifyCodeButton.setEnabled(true);
			mCheckVerifyCodeButton.setText(R.string.check_verify_code);
			break;
		case RESEND_ACTIVATE_VERIFY_CODE:
			// Only a non-empty String result is shown; the label and enabled state are restored
			// and the countdown text hidden, leaving the resend button as the visible control.
			if (result != null && result instanceof String) {
				String mMessage = (String) result;
				if (!TextUtils.isEmpty(mMessage)) {
					ToastUtils.showToast(getActivity(), mMessage);
				}
			}
			mResendButton.setText(getActivity().getString(R.string.reset_verify_code));
			mResendButton.setEnabled(true);
			mCheckTimer.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
}
