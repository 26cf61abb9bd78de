/*
 * Collects a phone number, checks its quota with the server and asks for a sign-in ticket for it
 * in the background, then opens the code entry screen on success. When the ticket request throws
 * RegisteredPhoneException, the screen instead opens a password dialog, built by the inner
 * SignOnHolder, that signs on by password. The ticket task stores the number in mPhoneNumber,
 * which the dialog label and the password sign-on later read, so the dialog only opens after a
 * ticket attempt. While either task runs, a half-second CountDownTimer rewrites the main button
 * text, and a broadcast with the action "action_finish_sign_in_activity" closes the screen.
 */
package com.mi.suliao.business.activity;

import com.mi.suliao.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.manager.XMPassportManagerUtils;
import com.mi.suliao.business.utils.RestApiCallUtils;
import com.mi.suliao.business.utils.StringUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.utils.VTPhoneNumUtils;
import com.mi.suliao.business.utils.VoipSignInOrOnHelper;
import com.mi.suliao.business.view.VoipTitleBar;
import com.xiaomi.accountsdk.account.exception.RegisteredPhoneException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;

import java.io.IOException;

@Deprecated
public class SignInActivity extends BaseLoginActivity {
	private static final String TAG = SignInActivity.class.getSimpleName();
	private TextView mAboutLabelText;
	private TextView mForgetPass;
	private VoipTitleBar titleBar;
	private TextView mGetTicketButton;
	private EditText mPhoneText;
	private TextView mCountryCodeView;
	private EditText mPasswordInput;
	private CountDownTimer mTimer;
	private String mPhoneNumber;

	/**
	 * Set by the ticket task when the number is already registered; onPostExecute reads it to open
	 * the password dialog and then clears it, so one such failure opens one dialog.
	 */
	private boolean turnToSignUp = false;


	/**
	 * True from the start to the end of a password sign-on task.
	 */
	private boolean mIsSigningOn = false;
	private View maskCoverView;
	/**
	 * Read from the launching intent's "hide title bar" extra before configViews runs, which
	 * either hides the title bar or sets its title.
	 */
	private boolean hideTitleBar = false;

	/**
	 * Closes this screen when a broadcast with the action registered in onCreate arrives; the same
	 * action string is handed to the phone-security check after a password sign-on succeeds.
	 */
	private BroadcastReceiver mFinishBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String phoneNumber = mPhoneText.getText().toString().trim();
			if (phoneNumber != null && phoneNumber.length() >= 11) {
				mGetTicketButton.setEnabled(true);
			} else {
				mGetTicketButton.setEnabled(false);
			}
		}
	};

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2130903158);
        // Must be read before configViews, which decides from it whether to hide the title bar.
        if(getIntent() != null){
            hideTitleBar = getIntent().getBooleanExtra("hide title bar", false);
        }

		configViews();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_finish_sign_in_activity");
        // Registered here and unregistered in onDestroy, tying the receiver to this activity's
        // lifetime.
        registerReceiver(mFinishBroadcastReceiver, intentFilter);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mFinishBroadcastReceiver != null){
            unregisterReceiver(mFinishBroadcastReceiver);
        }
    }

	private void configViews() {
		titleBar = (VoipTitleBar) findViewById(R.id.voip_title_bar);
        if(hideTitleBar){
            titleBar.hide();
        }else{
            titleBar.setTitle(2131427919);
        }

		mGetTicketButton = (TextView) findViewById(R.id.tv_get_ticket);
		mPhoneText = (EditText) findViewById(R.id.codecphoneinput);
		mPhoneText.addTextChangedListener(mTextWatcher);

		mGetTicketButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The length check only enabled the button; the click still rejects an empty field
				// with one toast and a number VTPhoneNumUtils rejects with another, before any
				// network call.
				if (TextUtils.isEmpty(mPhoneText.getText().toString())) {
					ToastUtils.showToast(SignInActivity.this, 2131427779);
				} else if (!VTPhoneNumUtils.isValidNumber(mPhoneText.getText().toString())) {
					ToastUtils.showToast(SignInActivity.this, 2131427781);
				} else {
					startGetTicketTask();
				}
			}
		});
		// Starts disabled until the text watcher sees 11 or more characters.
		mGetTicketButton.setEnabled(false);

		mCountryCodeView = (TextView) findViewById(R.id.tv_country_code);
		mCountryCodeView.setText("中国(+86)");

		maskCoverView = findViewById(R.id.mask_cover);
		// The empty listener makes the mask consume clicks, so while it is shown during a ticket
		// request the inputs beneath it cannot be tapped.
		maskCoverView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
	}

	private void startGetTicketTask() {
		// Runs 60 seconds in 500 ms ticks: millisUntilFinished / 500 falls from 120 to 0, so
		// timeDiff climbs from 0 to 120 and timeDiff % 4 cycles 0, 1, 2, 3 every two seconds; at
		// 59500 ms left, timeDiff is 1 and 1 is passed. The task cancels it when it ends, so 60
		// seconds only bounds the animation.
		mTimer = new CountDownTimer(60 * 1000, 500) {

			@Override
			public void onTick(long millisUntilFinished) {
				int timeDiff = 120 - (int) (millisUntilFinished / 500);
				int shouldPrints = timeDiff % 4;
				mGetTicketButton.setText(StringUtils.getGettingString(getString(2131428192), shouldPrints));
			}

			@Override
			public void onFinish() {
			}
		};

		AsyncTask<Void, Void, Boolean> sendTicket = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Locks the button and phone field and shows the mask so a second request cannot
				// start while this one runs; onPostExecute undoes each step.
				mTimer.start();
				mGetTicketButton.setEnabled(false);
				maskCoverView.setVisibility(View.VISIBLE);
				mPhoneText.setEnabled(false);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				mTimer.cancel();
				mGetTicketButton.setText(getString(2131427739));
				mGetTicketButton.setEnabled(true);
				maskCoverView.setVisibility(View.GONE);
				mPhoneText.setEnabled(true);
				// True only when the ticket request returned without an exception; the number goes
				// to the code entry screen as "phone_number".
				if (result) {
					Intent intent = new Intent(SignInActivity.this, SignInPhoneVerifyCodeInputActivity.class);
					intent.putExtra("phone_number", mPhoneNumber);
					startActivity(intent);
				} else {
					if (turnToSignUp) {
						startSignUpTask();
						turnToSignUp = false;
					}
				}
			}

			@Override
			protected Boolean doInBackground(Void... voids) {
				// Reads the number when the task runs; it stays in mPhoneNumber for the code
				// screen and the password dialog.
				mPhoneNumber = mPhoneText.getText().toString();
				int info = RestApiCallUtils.getPhoneQuota(mPhoneNumber);
				// A quota above zero allows the ticket request; -1 and every other value (zero or
				// another negative) end with different toasts and false.
				if (info > 0) {
					try {
						XMPassportManagerUtils.getSignInTicketByPhoneNumber(mPhoneNumber);
						ToastUtils.showToast(SignInActivity.this, 2131427609);
						return true;
					} catch (IOException e) {
						ToastUtils.showToast(SignInActivity.this, 2131427607);
					} catch (AccessDeniedException | AuthenticationFailureException e) {
						ToastUtils.showToast(SignInActivity.this, 2131427607);
					} catch (InvalidResponseException e) {
						ToastUtils.showToast(SignInActivity.this, 2131427607);
					} catch (RegisteredPhoneException e) {
						// No toast here: the false result plus this flag makes onPostExecute open
						// the password dialog.
						turnToSignUp = true;
					}
				} else if (info == -1) {
					ToastUtils.showToast(SignInActivity.this, 2131427607);
				} else {
					ToastUtils.showToast(SignInActivity.this, 2131427608);
				}
				return false;
			}
		};

		sendTicket.execute();
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	/**
	 * Builds the password dialog; the positive button runs the sign-on, the negative one only
	 * closes it, and touches outside do not dismiss it.
	 */
	private void startSignUpTask() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ViewGroup mSignOnDialogView = (ViewGroup) getLayoutInflater().inflate(2130903161, null);
		final SignOnHolder signOnHolder = new SignOnHolder(mSignOnDialogView);
		// Must run before signOn, since the sign-on task reads the password from the
		// mPasswordInput field this binds.
		signOnHolder.initDialogView();
		builder.setView(mSignOnDialogView);
		builder.setNegativeButton(getString(2131427522), null);
		builder.setPositiveButton(getString(2131427671), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				signOnHolder.signOn();
			}
		});
		final Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Binds the password dialog's views into the activity's own fields and runs the password
	 * sign-on with the number from the last ticket task.
	 */
	class SignOnHolder{
		private ViewGroup mSignOnDialogView;

		SignOnHolder(ViewGroup mSignOnDialogView) {
			this.mSignOnDialogView = mSignOnDialogView;
		}

		public void initDialogView() {
			if (mSignOnDialogView != null) {
				mPasswordInput = (EditText) mSignOnDialogView.findViewById(R.id.passwordcode);
				mForgetPass = (TextView) mSignOnDialogView.findViewById(R.id.forgetpassword);
				mForgetPass.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Uri uri = Uri.parse("https://account.xiaomi.com/pass/forgetPassword");
						startActivity(new Intent("android.intent.action.VIEW", uri));
					}
				});
				mAboutLabelText = (TextView) mSignOnDialogView.findViewById(R.id.abouttolabelsignon);
				// mPhoneNumber was set by the ticket task that led to this dialog.
				mAboutLabelText.setText(getString(2131427338, mPhoneNumber));
			}
		}

		public void signOn() {
			startSignOnTask();
		}

		private void startSignOnTask() {
			// Same 0 to 3 cycle as the ticket timer, but it animates the main ticket button with
			// the signing-on text.
			mTimer = new CountDownTimer(60 * 1000, 500) {

				@Override
				public void onTick(long millisUntilFinished) {
					int timeDiff = 120 - (int) (millisUntilFinished / 500);
					int shouldPrints = timeDiff % 4;
					mGetTicketButton.setText(getSigningOnString(shouldPrints));
				}

				@Override
				public void onFinish() {
				}
			};
			AsyncTask<Void, Void, RestApiCallUtils.ServerResponse> signOnTask = new AsyncTask<Void, Void, RestApiCallUtils.ServerResponse>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					mTimer.start();
					mIsSigningOn = true;
				}

				@Override
				protected void onPostExecute(RestApiCallUtils.ServerResponse result) {
					super.onPostExecute(result);
					mIsSigningOn = false;
					mTimer.cancel();
					mGetTicketButton.setText(2131427739);
					// On success the phone-security check receives the finish action, so a later
					// broadcast of it can close this activity; on failure the server's message is
					// shown in a dialog.
					if (result.mSucceed) {
						VoipSignInOrOnHelper.checkPhoneNumberSecurity(SignInActivity.this, mGetTicketButton, mPhoneNumber, "action_finish_sign_in_activity");
						finishAll();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(SignInActivity.this);
						builder.setTitle(getString(2131428062));
						builder.setMessage(result.mMessage);
						builder.setNegativeButton(getString(2131427527), null);
						builder.create().show();
					}
				}

				@Override
				protected RestApiCallUtils.ServerResponse doInBackground(Void... voids) {
					// Signs on with the number from the ticket step and the password typed in the
					// dialog.
					return VTAccountManager.getInstance().signOnByPassWord(SignInActivity.this, mPhoneNumber, mPasswordInput.getText().toString());
				}
			};

			signOnTask.execute();
		}

		private void finishAll() {

		}

		private CharSequence getSigningOnString(int shouldPrints) {
			return StringUtils.getGettingString(getString(2131427950), shouldPrints);
		}
	}
}
