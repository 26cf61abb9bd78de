/*
 * Checks the sign-in code for a phone number passed in as "phone_number" with the passport service
 * in the background, and on success hands number and code to SignInSetPasswordActivity and closes.
 * The code comes from typing or from an SMS: the activity registers an SMS receiver and, through
 * the feedback callback, fills in the message text and starts a check. A one-minute countdown
 * hides the resend button, and a successful resend restarts it. The receiver and all three timers
 * are released in onDestroy.
 */
package com.mi.suliao.business.activity;

import com.mi.suliao.R;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.suliao.business.Receiver.SMSMessageReceivedReceiver;
import com.mi.suliao.business.manager.XMPassportManagerUtils;
import com.mi.suliao.business.utils.StringUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.view.VoipTitleBar;
import com.xiaomi.accountsdk.account.exception.RegisteredPhoneException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;

import java.io.IOException;

@Deprecated
public class SignInPhoneVerifyCodeInputActivity extends BaseLoginActivity implements SMSMessageReceivedReceiver.SMSReceivedFeedBack {
	private static final String TAG = SignInPhoneVerifyCodeInputActivity.class.getSimpleName();
	private VoipTitleBar titleBar;

	private TextView mPhoneNumberView;
	private EditText mVerifyCodeInput;
	private TextView mCheckVerifyCodeButton;
	private TextView mCheckTimer;
	private TextView mResendButton;

	private CountDownTimer mResendTimer;
	private CountDownTimer mCheckingTimer;
	private CountDownTimer mResendingTimer;

	private String mPhoneNumber;
	private String mVerifyCode;

	private SMSMessageReceivedReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2130903159);

		// Null when the launching intent lacks the extra; it is then shown, checked and resent as
		// is.
		mPhoneNumber = getIntent().getStringExtra("phone_number");
		configViews();
		// The receiver calls back onSMSReceived on this activity; it is unregistered in onDestroy.
		receiver = new SMSMessageReceivedReceiver();
		receiver.setFeedback(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		registerReceiver(receiver, intentFilter);
	}

	private void configViews() {
		titleBar = (VoipTitleBar) findViewById(R.id.voip_title_bar);
		titleBar.setTitle(2131428068);

		mPhoneNumberView = (TextView) findViewById(R.id.tv_phone_number);
		mPhoneNumberView.setText(getString(2131427720, mPhoneNumber));

		mVerifyCodeInput = (EditText) findViewById(R.id.et_verify_code_input);
		mCheckVerifyCodeButton = (TextView) findViewById(R.id.tv_check_verify_code);
		mCheckVerifyCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startCheckTask();
			}
		});

		mCheckTimer = (TextView) findViewById(R.id.tv_check_count);
		mResendButton = (TextView) findViewById(R.id.tv_resend);
		mResendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startResendTask();
			}
		});

		// One-second ticks showing whole seconds left, e.g. 45300 ms left shows 45. When it ends,
		// the countdown label is hidden and the resend button shown; it starts right away, so
		// resend stays hidden for the first minute.
		mResendTimer = new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				mCheckTimer.setText(getString(2131428066, (millisUntilFinished / 1000)));
			}

			@Override
			public void onFinish() {
				mCheckTimer.setVisibility(View.GONE);
				mResendButton.setVisibility(View.VISIBLE);
			}
		};

		mResendTimer.start();
	}

	private void startCheckTask() {
		// The button stays disabled while a check is running.
		if (!mCheckVerifyCodeButton.isEnabled()) {
			return;
		}
		// 500 ms ticks over 60 s: millisUntilFinished / 500 falls from 120 to 0, so timeDiff % 4
		// cycles 0 to 3 every two seconds and animates the button text until the task cancels it.
		mCheckingTimer = new CountDownTimer(60*1000, 500) {

			@Override
			public void onTick(long millisUntilFinished) {
				int timeDiff = 120 - (int) (millisUntilFinished / 500);
				int shouldPrints = timeDiff % 4;
				mCheckVerifyCodeButton.setText(StringUtils.getGettingString(getString(2131428070), shouldPrints));
			}

			@Override
			public void onFinish() {
			}
		};

		AsyncTask<Void, Void, Boolean> checkTask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mCheckingTimer.start();
				// This disabled state is what the guard at the top of this method checks, so a
				// click and an arriving SMS start only one check at a time.
				mCheckVerifyCodeButton.setEnabled(false);

			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				mCheckingTimer.cancel();
				mCheckVerifyCodeButton.setText(getString(2131427739));
				mCheckVerifyCodeButton.setEnabled(true);
				// The next screen needs both the number and the code read in doInBackground;
				// finish then closes this screen.
				if (result) {
					Intent intent = new Intent(SignInPhoneVerifyCodeInputActivity.this, SignInSetPasswordActivity.class);
					intent.putExtra("phone_number", mPhoneNumber);
					intent.putExtra("verify_code", mVerifyCode);
					startActivity(intent);
					finish();
				}
			}

			@Override
			protected Boolean doInBackground(Void... voids) {
				mVerifyCode = mVerifyCodeInput.getText().toString();
				try {
					XMPassportManagerUtils.checkSignInTicket(mPhoneNumber, mVerifyCode);
					ToastUtils.showToast(SignInPhoneVerifyCodeInputActivity.this, 2131428067);
					return true;
				} catch (IOException | AccessDeniedException | AuthenticationFailureException e) {
					ToastUtils.showToast(SignInPhoneVerifyCodeInputActivity.this, 2131428063);
				} catch (InvalidResponseException e) {
					ToastUtils.showToast(SignInPhoneVerifyCodeInputActivity.this, 2131428064);
				}
				return false;
			}
		};

		checkTask.execute();
	}

	private void startResendTask() {
		// Same 0 to 3 animation, applied to the resend button while the resend runs.
		mResendingTimer = new CountDownTimer(60*1000, 500) {

			@Override
			public void onTick(long millisUntilFinished) {
				int timeDiff = 120 - (int) (millisUntilFinished / 500);
				int shouldPrints = timeDiff % 4;
				mResendButton.setText(StringUtils.getGettingString(getString(2131427610), shouldPrints));
			}

			@Override
			public void onFinish() {
			}
		};

		AsyncTask<Void, Void, Boolean> sendTicket = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mResendingTimer.start();
				mResendButton.setEnabled(false);

			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				mResendingTimer.cancel();
				mResendButton.setText(getString(2131427872));
				mResendButton.setEnabled(true);
				// A new ticket was requested, so the one-minute wait restarts and the resend
				// button is hidden again; on failure the button stays visible for another try.
				if (result) {
					mResendTimer.start();
					mResendButton.setVisibility(View.GONE);
					mCheckTimer.setVisibility(View.VISIBLE);
				}
			}

			@Override
			protected Boolean doInBackground(Void... voids) {
				try {
					// Requests a fresh ticket for the same number; RegisteredPhoneException only
					// shows its own toast here and has no other effect.
					XMPassportManagerUtils.getSignInTicketByPhoneNumber(mPhoneNumber);
					ToastUtils.showToast(SignInPhoneVerifyCodeInputActivity.this, 2131427609);
					return true;
				} catch (IOException e) {
					ToastUtils.showToast(SignInPhoneVerifyCodeInputActivity.this, 2131427607);
				} catch (AccessDeniedException | AuthenticationFailureException e) {
					ToastUtils.showToast(SignInPhoneVerifyCodeInputActivity.this, 2131427607);
				} catch (InvalidResponseException e) {
					ToastUtils.showToast(SignInPhoneVerifyCodeInputActivity.this, 2131427607);
				} catch (RegisteredPhoneException e) {
					ToastUtils.showToast(SignInPhoneVerifyCodeInputActivity.this, 2131427606);
				}
				return false;
			}
		};

		sendTicket.execute();
	}

	@Override
	public void onSMSReceived(String msg) {
		// Does nothing if the input view is not bound. Otherwise the whole message text becomes
		// the code and a check starts at once unless one is already running.
		if(mVerifyCodeInput != null){
			mVerifyCodeInput.setText(msg);
			startCheckTask();
		}
	}

	@Override
	public void onDestroy() {
		// Unregisters the SMS receiver and cancels each timer that exists, so no tick updates
		// views after the screen is gone; the check and resend timers stay null until their tasks
		// first run.
		unregisterReceiver(receiver);
		if (mResendTimer != null) {
			mResendTimer.cancel();
		}
		if (mCheckingTimer != null) {
			mCheckingTimer.cancel();
		}
		if (mResendingTimer != null) {
			mResendingTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected String getTag() {
		return TAG;
	}
}
