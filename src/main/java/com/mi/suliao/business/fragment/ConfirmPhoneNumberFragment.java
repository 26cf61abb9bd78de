/*
 * Phone-number entry screen that drives a login chain through UserLoginManager, acting as its
 * LoginHostDelegate. The button is enabled once the trimmed input has at least 11 characters, and
 * a tap validates the input and asks for a security token. A fetched token leads to activating the
 * number. If the token fetch fails, the screen falls back to asking for a verification code, and
 * success there opens the code input screen with the number. While a step runs, a mask swallows
 * touches and the button shows progress text. Callbacks are ignored once the activity is null or
 * finishing.
 */
package com.mi.suliao.business.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.activity.LoginActivity;
import com.mi.suliao.business.manager.UserLoginManager;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.StringUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.utils.VTPhoneNumUtils;
import com.mi.suliao.business.view.VoipTitleBar;

public class ConfirmPhoneNumberFragment extends VoipBaseFragment implements UserLoginManager.LoginHostDelegate {

    private TextView mGetTicketButton;
    private EditText mPhoneText;
    private TextView mCountryCodeView;
    private View maskCover;

    private boolean hideTitleBar = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View contantView = inflater.inflate(R.layout.vt_confirm_phone_number, viewGroup, false);

        blockEvent(contantView);

        configView(contantView);

        return contantView;
    }

    private void configView(View contantView) {

        Bundle arguments = getArguments();
        if (arguments != null) {
            // The key is "hide title bar". It defaults to false, which shows the title with a back
            // button.
            hideTitleBar = arguments.getBoolean("hide title bar", false);
        }

        final VoipTitleBar titleBar = (VoipTitleBar) contantView.findViewById(R.id.title_bar);

        // A hidden title bar gets no back listener.
        if (hideTitleBar) {
            titleBar.hide();
        } else {
            titleBar.setBackBtnOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentNaviUtils.popFragmentFromStack(getActivity());
                    // Back is disabled after the pop so a second tap cannot pop again. The soft
                    // keyboard is also closed.
                    titleBar.setEnableBackButton(false);
                    hideSoftKeyboard();
                }
            });
            titleBar.setTitle(R.string.enter_your_phone_number);
        }

        mPhoneText = (EditText) contantView.findViewById(R.id.phone_text);
        mPhoneText.addTextChangedListener(mTextWatcher);

        mGetTicketButton = (TextView) contantView.findViewById(R.id.get_ticket);
        mGetTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // The checks run in order: a blank input after trimming shows one toast, and an
                // invalid number shows another. Only then is the token requested. The validity
                // check gets the untrimmed text while the request gets the trimmed text.
                if (TextUtils.isEmpty(mPhoneText.getText().toString().trim())) {
                    ToastUtils.showToast(getActivity(), R.string.empty_phone_number);
                } else if (!VTPhoneNumUtils.isValidNumber(mPhoneText.getText().toString())) {
                    ToastUtils.showToast(getActivity(), R.string.invalid_phone_number);
                } else {
                    UserLoginManager.fetchPhoneNumberSecurityToken(ConfirmPhoneNumberFragment.this, mPhoneText.getText().toString().trim());
                }
            }
        });
        // The button starts disabled, and only the text watcher enables it.
        mGetTicketButton.setEnabled(false);

        mCountryCodeView = (TextView) contantView.findViewById(R.id.country_code);
        mCountryCodeView.setText("中国(+86)");

        maskCover = contantView.findViewById(R.id.mask_cover);
        // The empty click listener together with a touch listener that returns true makes the mask
        // consume every touch. Views beneath it cannot be used while a task runs.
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
            // The threshold is 11 characters after trimming. A 10-character input leaves the
            // button disabled.
            if (phoneNumber != null && phoneNumber.length() >= 11) {
                mGetTicketButton.setEnabled(true);
            } else {
                mGetTicketButton.setEnabled(false);
            }
        }
    };

    @Override
    public void onTaskStart(UserLoginManager.UserLoginStatus status) {
        // The mask and the disabled button stay in place until a success or failure callback
        // restores them.
        if (getActivity() != null && !getActivity().isFinishing()) {
            maskCover.setVisibility(View.VISIBLE);
            mGetTicketButton.setEnabled(false);
        }
    }

    @Override
    public void onTaskProcessing(UserLoginManager.UserLoginStatus status, int dotCount) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            switch (status) {
                case FETCH_PHONE_NUMBER_SECURITY_TOKEN:
                    mGetTicketButton.setText(StringUtils.getGettingString(R.string.fetch_security_token, dotCount));
                    break;
                case ACTIVATE_PHONE_NUMBER:
                    mGetTicketButton.setText(StringUtils.getGettingString(R.string.activating, dotCount));
                    break;
                case FETCH_PHONE_NUMBER_VERIFY_CODE:
                    mGetTicketButton.setText(StringUtils.getGettingString(R.string.fetch_verify_code, dotCount));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onTaskExecuteSuccess(UserLoginManager.UserLoginStatus status, Object result) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            switch (status) {
                case FETCH_PHONE_NUMBER_SECURITY_TOKEN:
                    // The result is cast to String and passed as the token, with the trimmed
                    // number and an empty string. The mask stays up while activation runs.
                    UserLoginManager.activatePhoneNumber(this, mPhoneText.getText().toString().trim(), "", (String) result);
                    break;
                case ACTIVATE_PHONE_NUMBER:
                    mGetTicketButton.setEnabled(true);
                    maskCover.setVisibility(View.GONE);
                    mGetTicketButton.setText(R.string.get_ticket);

                    // Only a LoginActivity host is told that login finished. Any other host just
                    // gets the button restored.
                    if(getActivity() instanceof LoginActivity) {
                        ((LoginActivity)getActivity()).loginFinished();
                    }

                    break;
                case FETCH_PHONE_NUMBER_VERIFY_CODE:
                	mGetTicketButton.setEnabled(true);
                    maskCover.setVisibility(View.GONE);
                    mGetTicketButton.setText(R.string.get_ticket);

                    Bundle bundle = new Bundle();
                    bundle.putString("phone_number", mPhoneText.getText().toString().trim());
                    // The number goes under the key "phone_number" to the verify code screen,
                    // which is added over android.R.id.content.
                    FragmentNaviUtils.addFragment(getActivity(), android.R.id.content, ConfirmPhoneNumberVerifyCodeInputFragment.class, bundle, true, true);

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onTaskExecuteFailed(UserLoginManager.UserLoginStatus status, Object result) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            switch (status) {
                case FETCH_PHONE_NUMBER_SECURITY_TOKEN:
                    // A token failure shows nothing to the user. It falls back to the verification
                    // code request with the same number, and the mask stays up.
                    UserLoginManager.fetchPhoneNumberVerifyCode(this, mPhoneText.getText().toString().trim());
                    break;
                case ACTIVATE_PHONE_NUMBER:
                    // Shows the server message when the result is a non-empty String and a generic
                    // text when it is an empty String. A non-String result gives no toast but
                    // still restores the button.
                    if (result != null && result instanceof String) {
                        String msg = ((String) result);
                        if (!TextUtils.isEmpty(msg)) {
                            ToastUtils.showToast(getActivity(), msg);
                        } else {
                            ToastUtils.showToast(getActivity(), R.string.ticket_get_failed);
                        }
                    }
                    mGetTicketButton.setEnabled(true);
                    maskCover.setVisibility(View.GONE);
                    mGetTicketButton.setText(R.string.get_ticket);
                    break;
                case FETCH_PHONE_NUMBER_VERIFY_CODE:
                    // This failure always shows a toast. The result text is used when present, and
                    // otherwise the not-supported message.
                    if (result != null && result instanceof String) {
                        String msg = ((String) result);
                        if (!TextUtils.isEmpty(msg)) {
                            ToastUtils.showToast(getActivity(), msg);
                        } else {
                            ToastUtils.showToast(getActivity(), R.string.phone_number_verify_not_support);
                        }
                    } else {
                        ToastUtils.showToast(getActivity(), R.string.phone_number_verify_not_support);
                    }
                    mGetTicketButton.setEnabled(true);
                    maskCover.setVisibility(View.GONE);
                    mGetTicketButton.setText(R.string.get_ticket);
                    break;
                default:
                    break;
            }
        }
    }
}
