/*
 * Screen that asks for the SMS verification code sent to the number passed in its arguments, then
 * submits that code for activation. The code reaches the input either by typing or from an SMS
 * broadcast receiver that exists only between onResume and onPause. Either way, the text watcher
 * submits once the trimmed text is exactly six characters long. UserLoginManager reports progress
 * through the LoginHostDelegate callbacks, which show or hide the mask, the checking text, the
 * resend button and the countdown. A 30-second CountDownTimer decides when resend becomes
 * available again; it starts in configView and restarts after each successful code fetch.
 */
package com.mi.suliao.business.fragment;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.Receiver.SMSMessageReceivedReceiver;
import com.mi.suliao.business.activity.LoginActivity;
import com.mi.suliao.business.manager.UserLoginManager;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.StatisticWorkerKey;
import com.mi.suliao.business.utils.StatisticsWorker;
import com.mi.suliao.business.utils.StringUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.utils.VTPhoneNumUtils;
import com.mi.suliao.log.VoipLog;

public class VerifyVoipTicketFragment extends VoipBaseFragment implements SMSMessageReceivedReceiver.SMSReceivedFeedBack,
        UserLoginManager.LoginHostDelegate {
    /**
     * Both default to empty so that display and requests still get a string when getArguments()
     * returns null.
     */
    private String mPhoneNumber = "";
    private String mCountryCode = "";
    private TextView mPhoneNumberView;
    private ImageView backButton;
    private EditText mVerifyCodeInput;
    private TextView mResendButton;
    private TextView mCheckTimer;
    private TextView checkingText;
    private CountDownTimer mResendTimer;
    private SMSMessageReceivedReceiver receiver;
    private View maskCover;
    /**
     * onSMSReceived sets this just before it fills the input, the next submission passes it to
     * verifyVoipTicket, and the watcher clears it right after. That way a code filled from SMS is
     * reported as automatic.
     */
    private boolean isAuto = false;
            
    private TextWatcher mTextWatcher = new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
           
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
           
        }
        
        @Override
        public void afterTextChanged(Editable s) {
            String ticket = mVerifyCodeInput.getText().toString().trim();
            // Submits only at exactly six characters after trimming: " 123456" submits, but five
            // or seven characters do not. The input is disabled first so further edits cannot
            // resubmit while the request runs; the failure callback enables it again.
            if ((ticket != null) && (ticket.length() == 6)) {
                mVerifyCodeInput.setEnabled(false);
                UserLoginManager.verifyVoipTicket(VerifyVoipTicketFragment.this, mCountryCode, mPhoneNumber, ticket, isAuto);
                isAuto = false;
                StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                        StatisticWorkerKey.L2_BTN_NEXT, 1);
            }
        }
      };

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is created on every resume and released in onPause, so SMS codes are
        // picked up only while this screen is in the foreground.
        receiver = new SMSMessageReceivedReceiver();
        receiver.setFeedback(VerifyVoipTicketFragment.this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        getActivity().registerReceiver(receiver, filter);
        // Counts one view per resume, so coming back from the background counts again.
        StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                StatisticWorkerKey.L2_VIEW, 1);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View contantView = inflater.inflate(R.layout.verify_voip_ticket_layout, viewGroup, false);
        blockEvent(contantView);
        configView(contantView);
        return contantView;
    }

    private void configView(View contantView) {
        // Without arguments, both fields keep their empty defaults.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mCountryCode = arguments.getString("country_code");
            mPhoneNumber = arguments.getString("phone_number");
        }
        mPhoneNumberView = (TextView) contantView.findViewById(R.id.login_phone_number);
        // +86 numbers go through the shared formatter. Any other code is shown as the code, a
        // space and the raw number; for example "+44" and "7700" give "+44 7700".
        if ("+86".equals(mCountryCode)) {
            mPhoneNumberView.setText(VTPhoneNumUtils.formatPhoneNum("+86",mPhoneNumber));
        } else {
            StringBuffer tmp = new StringBuffer(mCountryCode);
            mPhoneNumberView.setText(tmp.append(" ").append(mPhoneNumber).toString());
        }
        backButton = (ImageView) contantView.findViewById(R.id.iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                        StatisticWorkerKey.L2_BTN_BACK, 1);
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                // Disabled after popping so that a quick second tap cannot pop another fragment
                // off the stack.
                backButton.setEnabled(false);
            }
        });
        
        mVerifyCodeInput = (EditText) contantView.findViewById(R.id.verify_voip_ticket_et);
        mVerifyCodeInput.addTextChangedListener(mTextWatcher);
        mVerifyCodeInput.requestFocus();
        mVerifyCodeInput.setFocusable(true);
        InputMethodManager imm=(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInputFromInputMethod(mVerifyCodeInput.getWindowToken(), 0);

        checkingText = (TextView) contantView.findViewById(R.id.login_checking_text);
        maskCover = contantView.findViewById(R.id.mask_layer_cover);
        
        mCheckTimer = (TextView) contantView.findViewById(R.id.login_checking_countdown);
        
        mResendButton = (TextView) contantView.findViewById(R.id.verify_phone_verify_code_btn);
        // Colors the last two characters of the resend label; with a ten-character label the span
        // covers indexes 8 to 10. The label needs at least two characters, otherwise the span
        // start is negative.
        emphasizeTextColor(mResendButton, mResendButton.getText().length() - 2, mResendButton.getText().length());
        
        mResendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is cleared first so that the next code, typed or from SMS, starts from
                // empty. The empty text never reaches six characters, so the watcher sends
                // nothing.
                mVerifyCodeInput.setText("");
                UserLoginManager.getVoipTicket(VerifyVoipTicketFragment.this, mCountryCode, mPhoneNumber, true);
            }
        });
        // Counts down 30 seconds in 1-second steps. It starts here as soon as the view is built,
        // and again after each successful fetch.
        mResendTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if ((getActivity() != null) && (!getActivity().isFinishing())) {
                    // Shows whole seconds left by integer division; for example, 12,400 ms
                    // remaining shows 12.
                    mCheckTimer.setText(getActivity().getString(R.string.verify_voip_ticket_layout_resend_button_text, millisUntilFinished / 1000));
                }
            }

            @Override
            public void onFinish() {
                // The timer can fire after the host is gone or finishing; in that case the views
                // are left untouched.
                if ((getActivity() != null) && (!getActivity().isFinishing())) {
                    if (mCheckTimer != null) {
                        mCheckTimer.setVisibility(View.GONE);
                    }
                    if (mResendButton != null) {
                        mResendButton.setEnabled(true);
                        mResendButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        mResendTimer.start();
    }

    @Override
    public void onSMSReceived(String code) {
        // isAuto is set before setText because setText runs the watcher at once, and the watcher
        // reads and clears the flag when the code has six characters. A code of any other length
        // leaves the flag set until the next submission.
        if (mVerifyCodeInput != null) {
            isAuto = true;
            mVerifyCodeInput.setText(code);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Each resume registers a new receiver, so each
        // pause releases the current one.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mResendTimer != null) {
            // Cancelling keeps onTick and onFinish from touching views after the fragment is
            // destroyed.
            mResendTimer.cancel();
        }
    }

    @Override
    public void onTaskStart(UserLoginManager.UserLoginStatus status) {
        // Activation shows the mask and the checking text until success or failure. Fetching a
        // code disables resend so it cannot be tapped again mid-request.
        switch (status) {
            case ACTIVATE_PHONE_NUMBER:
                maskCover.setVisibility(View.VISIBLE);
                checkingText.setVisibility(View.VISIBLE);
                break;
            case FETCH_PHONE_NUMBER_VERIFY_CODE:
                mResendButton.setEnabled(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onTaskProcessing(UserLoginManager.UserLoginStatus status, int dotCount) {
        if ((getActivity() != null) && (!getActivity().isFinishing())) {
            switch (status) {
                case ACTIVATE_PHONE_NUMBER:
                    // Each progress callback rewrites the text with the current dotCount through
                    // StringUtils.getGettingString.
                    checkingText.setText(StringUtils.getGettingString(R.string.verify_voip_ticket_layout_verifying_tip_text, dotCount));
                    break;
                case FETCH_PHONE_NUMBER_VERIFY_CODE:
                    // This replaces the resend label, including the colored span added in
                    // configView.
                    mResendButton.setText(StringUtils.getGettingString(R.string.verify_phone_number_layout_get_verify_code_in_process, dotCount));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onTaskExecuteFailed(UserLoginManager.UserLoginStatus status, Object result) {
        if ((getActivity() != null) && (!getActivity().isFinishing())) {
            switch (status) {
                case ACTIVATE_PHONE_NUMBER:
                    // result must be a String or null here; any other type fails the cast.
                    String msg = (String) result;
                    // "ILLEGAL VUID" shows the service error, logs it and leaves this screen. Any
                    // other non-empty message is shown as given, and a null or empty one falls
                    // back to a generic error.
                    if ("ILLEGAL VUID".equals(msg)) {
                        ToastUtils.showToast(getActivity(), R.string.service_error);
                        VoipLog.v("RestApiLog", StringUtils.getString(R.string.service_error));
                        FragmentNaviUtils.popFragmentFromStack(getActivity());
                    } else if (!TextUtils.isEmpty(msg)) {
                        ToastUtils.showToast(getActivity(), msg);
                    } else {
                        ToastUtils.showToast(getActivity(), R.string.activate_phone_number_unknown_error);
                    }
                    // All three branches, including the one that pops the screen, re-enable the
                    // input that the watcher disabled. They also remove the mask and checking text
                    // so another code can be entered.
                    mVerifyCodeInput.setEnabled(true);
                    maskCover.setVisibility(View.GONE);
                    checkingText.setVisibility(View.GONE);
                    break;
                case FETCH_PHONE_NUMBER_VERIFY_CODE:
                    // Only a non-empty String result is shown. Otherwise nothing is shown, and the
                    // resend button simply becomes usable again without a countdown.
                    if ((result != null) && (result instanceof String)) {
                        String mMessage = (String) result;
                        if (!TextUtils.isEmpty(mMessage)) {
                            ToastUtils.showToast(getActivity(), mMessage);
                        }
                    }
                    mResendButton.setVisibility(View.VISIBLE);
                    mResendButton.setEnabled(true);
                    mCheckTimer.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onTaskExecuteSuccess(UserLoginManager.UserLoginStatus status, Object result) {
        if ((getActivity() != null) && (!getActivity().isFinishing())) {
            switch (status) {
                case ACTIVATE_PHONE_NUMBER:
                    maskCover.setVisibility(View.GONE);
                    // loginFinished is called only when the host is a LoginActivity; under any
                    // other host this branch just hides the mask.
                    if (getActivity() instanceof LoginActivity) {
                        ((LoginActivity)getActivity()).loginFinished();
                    }
                    break;
                case FETCH_PHONE_NUMBER_VERIFY_CODE:
                    // A successful fetch restarts the 30-second countdown and swaps the resend
                    // button for the countdown text; onFinish swaps them back.
                    mResendTimer.start();
                    mResendButton.setEnabled(true);
                    mResendTimer.start();
                    mResendButton.setVisibility(View.GONE);
                    mCheckTimer.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }
    

    /**
     * Rebuilds the label as plain text plus one foreground color span, so any styling already on
     * the text is dropped.
     */
    private void emphasizeTextColor(TextView tv, int start, int end) {
        SpannableStringBuilder builder = new SpannableStringBuilder(tv.getText().toString());
        ForegroundColorSpan emphasizeColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.vt_common_orange_main_color));
        builder.setSpan(emphasizeColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(builder);
    }
}
