/*
 * Screen where the user enters the SMS code sent during registration, receiving the number under
 * the arguments key "extra phone number". The code can be typed and checked by button, or filled
 * in and checked automatically by an SMS receiver that is registered in onCreate and unregistered
 * in onDestroy. A 60-second countdown hides the resend button until it ends, and a successful
 * resend restarts it. UserLoginManager reports CHECK_REGISTER_VERIFY_CODE and
 * RESEND_REGISTER_PHONE_NUMBER_VERFIY_CODE results back through the LoginHostDelegate callbacks. A
 * successful check moves on to SignInSetPasswordFragment.
 */
package com.mi.suliao.business.fragment;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.Receiver.SMSMessageReceivedReceiver;
import com.mi.suliao.business.manager.UserLoginManager;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.StringUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.view.VoipTitleBar;

public class SignInPhoneVerifyCodeInputFragment extends VoipBaseFragment implements SMSMessageReceivedReceiver.SMSReceivedFeedBack, UserLoginManager.LoginHostDelegate {
    private VoipTitleBar titleBar;

    /**
     * May stay null when no arguments are given; it is then passed as-is to the manager calls and
     * to the label format.
     */
    private String mPhoneNumber;

    private TextView mPhoneNumberView;

    private TextView mCheckVerifyCodeButton;

    private EditText mVerifyCodeInput;

    private TextView mCheckTimer;

    private TextView mResendButton;

    private CountDownTimer mResendTimer;

    /**
     * Created and registered in onCreate, before any view exists, so onSMSReceived checks that the
     * input field has been created.
     */
    private SMSMessageReceivedReceiver receiver;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arg = getArguments();
        if (arg != null) {
            mPhoneNumber = arg.getString("extra phone number");
        }

        receiver = new SMSMessageReceivedReceiver();
        receiver.setFeedback(this);
        IntentFilter intentFilter = new IntentFilter();
        // Listens for the incoming-SMS broadcast action on the host activity's context; the
        // receiver hands a code back through setFeedback.
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        getActivity().registerReceiver(receiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View contantView = null;
        if(container == null) {
            return contantView;
        }

        contantView = inflater.inflate(R.layout.fragment_activate_phonenumber, container, false);
        blockEvent(contantView);
        configViews(contantView);
        return contantView;
    }

    private void configViews(View contentView) {
        titleBar = (VoipTitleBar)contentView.findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.activate_phone_number_text);
        titleBar.setBackBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                titleBar.setEnableBackButton(false);
                hideSoftKeyboard();
            }
        });

        mPhoneNumberView = (TextView)contentView.findViewById(R.id.phone_number);
        mPhoneNumberView.setText(getActivity().getString(R.string.verify_code_sent_phone_number, mPhoneNumber));

        mVerifyCodeInput = (EditText)contentView.findViewById(R.id.verify_code);
        mCheckVerifyCodeButton = (TextView)contentView.findViewById(2131296440);
        mCheckVerifyCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The trimmed input is checked even when empty; any failure reaches the user as a
                // toast through onTaskExecuteFailed.
                UserLoginManager.checkRegisterVerifyCode(SignInPhoneVerifyCodeInputFragment.this, mPhoneNumber, mVerifyCodeInput.getText().toString().trim());
            }
        });

        mCheckTimer = (TextView)contentView.findViewById(R.id.check_timer);
        mResendButton = (TextView)contentView.findViewById(R.id.resend);
        mResendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                UserLoginManager.resendRegisterPhoneNumberVerifyCode(SignInPhoneVerifyCodeInputFragment.this, mPhoneNumber);
            }
        });

        // Counts down 60 seconds in 1-second ticks. Integer division truncates the milliseconds,
        // so for example 42500 ms left shows 42. When the countdown ends, the timer label is
        // hidden and the resend button appears.
        mResendTimer = new CountDownTimer(60*1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                mCheckTimer.setText(getString(R.string.check_timer, millisUntilFinished/1000));
            }

            @Override
            public void onFinish() {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                mCheckTimer.setVisibility(View.GONE);
                mResendButton.setVisibility(View.VISIBLE);
            }
        };
        // The timer starts as soon as the views are built, matching a code that was just sent.
        mResendTimer.start();
    }

    @Override
    public void onSMSReceived(String vCode) {
        if (getActivity() == null || getActivity().isFinishing() || mVerifyCodeInput == null)  {
            return;
        }
        // The field is filled before the check so that the success path can read the same code
        // back from mVerifyCodeInput.
        mVerifyCodeInput.setText(vCode);
        UserLoginManager.checkRegisterVerifyCode(this, mPhoneNumber, vCode);
    }

    @Override
    public void onDestroyView() {
        if (mResendTimer != null) {
            // Cancelled with the view so that later ticks do not update views that are gone; the
            // guard also covers a timer that was never created when onCreateView returned no view.
            mResendTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        getActivity().unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onTaskStart(UserLoginManager.UserLoginStatus loginStatus) {
        if(getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        switch (loginStatus) {
        case CHECK_REGISTER_VERIFY_CODE:
            // During a check, both the button and the input are locked, which keeps the code that
            // is read back on success equal to the code being checked.
            mCheckVerifyCodeButton.setEnabled(false);
            mVerifyCodeInput.setEnabled(false);
            break;
        case RESEND_REGISTER_PHONE_NUMBER_VERFIY_CODE:
            mResendButton.setEnabled(false);
            break;
        default:
            break;
        }
    }

    @Override
    public void onTaskProcessing(UserLoginManager.UserLoginStatus loginStatus, int dotCount) {
        if(getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        switch (loginStatus) {
        case CHECK_REGISTER_VERIFY_CODE:
            mCheckVerifyCodeButton.setText(StringUtils.getGettingString(R.string.checking_timer, dotCount));
            break;
        case RESEND_REGISTER_PHONE_NUMBER_VERFIY_CODE:
            mResendButton.setText(StringUtils.getGettingString(R.string.cmd_send_text, dotCount));
            break;
        default:
            break;
        }
    }

    @Override
    public void onTaskExecuteFailed(UserLoginManager.UserLoginStatus loginStatus, Object object) {
        if(getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        switch (loginStatus) {
        case CHECK_REGISTER_VERIFY_CODE:
            // The button text is reset to get_ticket_key, the same resource the success path uses.
            mCheckVerifyCodeButton.setText(getString(R.string.get_ticket_key));
            mCheckVerifyCodeButton.setEnabled(true);
            mVerifyCodeInput.setEnabled(true);
            if (object != null && object instanceof String) {
                String msg = (String)object;
                if (!TextUtils.isEmpty(msg)) {
                    ToastUtils.showToast(getActivity(), msg);
                }
            }
            break;
        case RESEND_REGISTER_PHONE_NUMBER_VERFIY_CODE:
            // After a failed resend, the button is shown again immediately instead of waiting for
            // another countdown.
            mResendButton.setText(getString(R.string.resend_text));
            mResendButton.setEnabled(true);

            mResendButton.setVisibility(View.VISIBLE);
            mCheckTimer.setVisibility(View.GONE);
            if (object != null && object instanceof String) {
                String msg = (String)object;
                if (!TextUtils.isEmpty(msg)) {
                    ToastUtils.showToast(getActivity(), msg);
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onTaskExecuteSuccess(UserLoginManager.UserLoginStatus loginStatus, Object result) {
        if(getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        switch (loginStatus) {
        case CHECK_REGISTER_VERIFY_CODE: {
            mCheckVerifyCodeButton.setText(getString(R.string.get_ticket_key));
            mCheckVerifyCodeButton.setEnabled(true);
            mVerifyCodeInput.setEnabled(true);

            //redirect to input password fragment
            Bundle bundle = new Bundle();
            bundle.putString("phone_number", mPhoneNumber);
            // The code is taken from the input field, which is locked while the check runs and
            // holds the code that was checked.
            bundle.putString("verify_code", mVerifyCodeInput.getText().toString().trim());
            FragmentNaviUtils.addFragment(getActivity(), android.R.id.content, SignInSetPasswordFragment.class, bundle, true, true);
            ToastUtils.showToast(getActivity(), R.string.verify_phone_number_succeed_text);
            break;
        }
        case RESEND_REGISTER_PHONE_NUMBER_VERFIY_CODE:
            mResendButton.setText(getString(R.string.resend_text));
            mResendButton.setEnabled(true);

            // Restarting the timer shows a fresh 60-second countdown and hides the resend button
            // until it finishes.
            mResendTimer.start();
            mResendButton.setVisibility(View.GONE);
            mCheckTimer.setVisibility(View.VISIBLE);
            if (result != null && result instanceof String) {
                String msg = (String)result;
                if (!TextUtils.isEmpty(msg)) {
                    ToastUtils.showToast(getActivity(), msg);
                }
            }
            break;
        default:
            break;
        }
    }
}
