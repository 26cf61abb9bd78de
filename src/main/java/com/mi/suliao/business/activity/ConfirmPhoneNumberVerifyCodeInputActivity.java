/*
 * Shows the number a verification code was sent to and checks a code for it through
 * VoipSignInOrOnHelper.startCheckTask, either when the user presses the check button or as soon as
 * an SMS arrives. A 30-second countdown starts on entry, and the resend button appears when it
 * ends. Resending calls RestApiCallUtils.getTicketByPhoneNumber on a background thread while a
 * second timer animates the button text, and a successful resend restarts the countdown. onCreate
 * registers two receivers and onDestroy unregisters them: one delivers incoming SMS to
 * onSMSReceived, the other closes the screen on a finish broadcast.
 */
package com.mi.suliao.business.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.Receiver.SMSMessageReceivedReceiver;
import com.mi.suliao.business.utils.RestApiCallUtils;
import com.mi.suliao.business.utils.StringUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.utils.VoipSignInOrOnHelper;
import com.mi.suliao.business.view.VoipTitleBar;

public class ConfirmPhoneNumberVerifyCodeInputActivity extends
        BaseLoginActivity implements SMSMessageReceivedReceiver.SMSReceivedFeedBack {
    private TextView mPhoneNumberView;
    private EditText mVerifyCodeInput;
    private TextView mCheckTimer;
    private TextView mResendButton;
    private TextView mCheckVerifyCodeButton;

    private String mPhoneNumber;
    /**
     * Holds the trimmed input captured when the check button is pressed; the SMS path passes the
     * message text straight to the check and leaves this field unchanged.
     */
    private String mVerifyCode;

    private VoipTitleBar titleBar;
    /**
     * Created once in configViews, restarted after each successful resend and cancelled in
     * onDestroy.
     */
    private CountDownTimer mResendTimer;
    /**
     * A new instance is built on every resend press; it only animates the button text while the
     * request is running.
     */
    private CountDownTimer mResendingTimer;
    private static final String TAG = ConfirmPhoneNumberVerifyCodeInputActivity.class.getSimpleName();
    private SMSMessageReceivedReceiver receiver;

    /**
     * Lets another component close this screen by broadcasting the action registered in onCreate.
     */
    private BroadcastReceiver mFinishBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_phone_number_verify_code_input);

        // Must be read before configViews, which formats it into the summary text; it is null when
        // the extra is absent.
        mPhoneNumber = getIntent().getStringExtra("phone_number");
        configViews();

        // The receiver reports messages back through the feedback interface to onSMSReceived; its
        // registration is paired with the unregister in onDestroy.
        receiver = new SMSMessageReceivedReceiver();
        receiver.setFeedback(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(receiver, intentFilter);
        IntentFilter intentFilterForFinish = new IntentFilter();
        intentFilterForFinish.addAction("action_finish_confirm_phone_number_verify_code_input_activity");
        registerReceiver(mFinishBroadcastReceiver, intentFilterForFinish);
    }

    private void configViews() {
        titleBar = (VoipTitleBar)findViewById(R.id.phone_number_register_titlerbar);
        titleBar.setTitle(R.string.confirm_phone_number);

        mPhoneNumberView = (TextView)findViewById(R.id.phone_number);
        mPhoneNumberView.setText(getString(R.string.confirm_phone_number_summary, mPhoneNumber));

        mVerifyCodeInput = (EditText)findViewById(R.id.verify_code_input);

        mCheckVerifyCodeButton = (TextView)findViewById(R.id.check_verify_code_button);
        mCheckVerifyCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mVerifyCode = mVerifyCodeInput.getText().toString().trim();
                VoipSignInOrOnHelper.startCheckTask(ConfirmPhoneNumberVerifyCodeInputActivity.this,
                        mCheckVerifyCodeButton, mPhoneNumber, mVerifyCode, "");
            }
        });

        mCheckTimer = (TextView)findViewById(R.id.check_timer);
        mResendButton = (TextView)findViewById(R.id.resend_button);
        mResendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startResendTask();
            }
        });

        // Runs 30000 ms with 1000 ms ticks, and onTick shows whole seconds left, so 29400 ms
        // displays 29.
        mResendTimer = new CountDownTimer(30000L, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                mCheckTimer.setText(getString(R.string.resend_summary, millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                mCheckTimer.setVisibility(View.GONE);
                mResendButton.setVisibility(View.VISIBLE);
            }
        };

        // Starts immediately, so the resend button only becomes visible through onFinish 30
        // seconds later.
        mResendTimer.start();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        unregisterReceiver(receiver);
        unregisterReceiver(mFinishBroadcastReceiver);
        mResendTimer.cancel();
    }

    private void startResendTask() {
        mResendingTimer = new CountDownTimer(60000L, 500) {

            @Override
            public void onTick(long millisUntilFinished) {
                // The 60000 ms at 500 ms ticks make 120 steps; with 59000 ms left this gives 120 -
                // 118 = 2, so index 2, and the index cycles 0 to 3 every two seconds.
                int currentTimeUs = 120 - (int)(millisUntilFinished / 500);
                int index = currentTimeUs % 4;
                mResendButton.setText(StringUtils.getGettingString(getString(R.string.btn_sms_get_verify_code), index));
            }

            @Override
            public void onFinish() {
            }
        };

        new AsyncTask<Void, Void, RestApiCallUtils.ServerResponse>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // onPreExecute runs on the UI thread before the request, so the animation starts
                // and the button is disabled, which blocks repeat taps while the request is
                // running.
                mResendingTimer.start();
                mResendButton.setEnabled(false);
            }

            @Override
            protected RestApiCallUtils.ServerResponse doInBackground(Void... params) {
                return RestApiCallUtils.getTicketByPhoneNumber(mPhoneNumber);
            }

            @Override
            protected void onPostExecute(RestApiCallUtils.ServerResponse result) {
                super.onPostExecute(result);
                // Stops the animation and restores the label and enabled state whatever the
                // outcome.
                mResendingTimer.cancel();
                mResendButton.setText(getString(R.string.getting_verify_code));
                mResendButton.setEnabled(true);
                // On success the display switches back to the countdown; on failure the button
                // stays visible for a retry and the server message is shown.
                if (result.mSucceed) {
                    mResendTimer.start();
                    mResendButton.setVisibility(View.GONE);
                    mCheckTimer.setVisibility(View.VISIBLE);
                } else {
                    ToastUtils.showToast(ConfirmPhoneNumberVerifyCodeInputActivity.this, result.mMessage);
                }
            }
        }.execute();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onSMSReceived(String messageBody) {
        if (mVerifyCodeInput != null)
        {
            // The text passed by the receiver is placed in the field and checked at once, without
            // waiting for the check button.
            mVerifyCodeInput.setText(messageBody);
            VoipSignInOrOnHelper.startCheckTask(this, mCheckVerifyCodeButton, mPhoneNumber, messageBody, "");
        }
    }

}
