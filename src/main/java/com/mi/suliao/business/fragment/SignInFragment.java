/*
 * Collects a phone number and drives a chain of calls to UserLoginManager, with this fragment
 * acting as the LoginHostDelegate that receives each step's start, progress, failure and success
 * callbacks. Tapping the button starts REGISTER_NEW_XM_ACCOUNT. On success it opens the
 * verify-code screen. A "start login" failure instead opens a password dialog, which leads to
 * LOGIN_XM_ACCOUNT_WITH_PHONE_NUMBER, then FETCH_PHONE_NUMBER_SECURITY_TOKEN, then
 * ACTIVATE_PHONE_NUMBER, ending in LoginActivity.loginFinished. If fetching the token fails, the
 * chain falls back to FETCH_PHONE_NUMBER_VERIFY_CODE and a confirmation screen. Every step reads
 * the trimmed text of mPhoneText, so that field must stay unchanged while a chain runs; the mask
 * and disabled input enforce this.
 */
package com.mi.suliao.business.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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

import java.lang.ref.WeakReference;

public class SignInFragment extends VoipBaseFragment implements UserLoginManager.LoginHostDelegate {
    /**
     * Read from the arguments key "hide title bar" in configView; it defaults to false when no
     * arguments are given.
     */
    private boolean hideTitleBar = false;
    private VoipTitleBar titleBar;

    private TextView mAboutLabelText;

    private TextView mForgetPass;

    /**
     * Assigned only by SignOnHolder.initDialogView, so it stays null until the password dialog has
     * been built.
     */
    private EditText mPasswordInput;

    private TextView mCountryCodeView;

    private EditText mPhoneText;

    private TextView mGetTicketButton;

    /**
     * Shown for the duration of a login task. Its touch listener consumes every event, so taps on
     * the controls underneath are blocked.
     */
    private View maskCoverView;

    /**
     * Enables the button only once the trimmed number has at least 11 characters. For example,
     * "13800000000" (11 characters) enables it, while a 10-character entry or one padded with
     * spaces to 11 leaves it disabled.
     */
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
            if(phoneNumber != null && phoneNumber.length() >= 11) {
                mGetTicketButton.setEnabled(true);
            } else {
                mGetTicketButton.setEnabled(false);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle bundle) {
        // With no container the fragment returns no view, and configView is skipped.
        View contantView = null;
        if(container == null) {
            return contantView;
        }

        contantView = inflater.inflate(R.layout.fragment_sign_in, container, false);
        blockEvent(contantView);
        configView(contantView);
        return contantView;
    }

    private void configView(View contantView) {
        blockEvent(contantView);
        Bundle bundle = getArguments();
        if (bundle != null) {
            hideTitleBar = bundle.getBoolean("hide title bar", false);
        }
        titleBar = (VoipTitleBar)contantView.findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.sign_in_key);
        // When the bar is hidden, no back listener is set, so navigation back relies on the host.
        if (hideTitleBar) {
            titleBar.hide();
        } else {
            titleBar.setBackBtnOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The back button is disabled right after the pop so a second tap during the
                    // transition cannot pop another fragment.
                    FragmentNaviUtils.popFragmentFromStack(getActivity());
                    titleBar.setEnableBackButton(false);
                    hideSoftKeyboard();
                }
            });
        }

        mGetTicketButton = (TextView)contantView.findViewById(R.id.next_btn);
        mPhoneText = (EditText)contantView.findViewById(R.id.phone_number_input);
        mPhoneText.addTextChangedListener(mTextWatcher);
        mGetTicketButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The empty check comes first so the user gets a more specific message than the
                // generic invalid-number toast.
                if (TextUtils.isEmpty(mPhoneText.getText().toString())) {
                    ToastUtils.showToast(getActivity(), R.string.register_phone_number_empty_text_error);
                    return;
                }
                if(!VTPhoneNumUtils.isValidNumber(mPhoneText.getText().toString())) {
                    ToastUtils.showToast(getActivity(), R.string.register_phone_number_invalid_text_error);
                    return;
                }
                // Only the trimmed number is sent; the validity check above runs on the untrimmed
                // text.
                UserLoginManager.registerXMAccount(SignInFragment.this, mPhoneText.getText().toString().trim());
            }
        });
        // Starts disabled because the watcher only fires after the text changes.
        mGetTicketButton.setEnabled(false);
        mCountryCodeView = (TextView)contantView.findViewById(R.id.country_code_label);
        // The country label is fixed and is never updated elsewhere in this class.
        mCountryCodeView.setText("\u4e2d\u56fd(+86)");

        maskCoverView = contantView.findViewById(R.id.white_mask);
        // The empty click listener together with the consuming touch listener makes the mask
        // swallow input instead of passing it through.
        maskCoverView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

            }
        });
        maskCoverView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Builds the password dialog shown after registration reports "start login". The cancel button
     * has no listener, so it only dismisses. Sign-in runs SignOnHolder.signOn, which needs
     * initDialogView to have run first so that mPasswordInput is set. Outside touches do not
     * dismiss the dialog, so the user has to pick a button.
     */
    private void startLogin() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ViewGroup mSignOnDialogView = (ViewGroup)getActivity().getLayoutInflater().inflate( R.layout.dialog_signin, null);
        final SignOnHolder holder = new SignOnHolder(mSignOnDialogView);
        holder.initDialogView();
        builder.setView(mSignOnDialogView);
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.signin),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialogInterface, int i) {
                        holder.signOn();
                    }
                });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onTaskStart(UserLoginManager.UserLoginStatus loginStatus) {
        // The same guard opens every callback, so results that arrive after the activity is gone
        // or finishing change nothing, and the controls keep their current state.
        if(getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        maskCoverView.setVisibility(View.VISIBLE);
        mGetTicketButton.setEnabled(false);
        mPhoneText.setEnabled(false);
    }

    @Override
    public void onTaskProcessing(UserLoginManager.UserLoginStatus loginStatus, int dotCount) {
        if(getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // dotCount comes from the manager on each progress tick and is passed through to build an
        // animated "getting" label. Other statuses leave the button text unchanged.
        switch (loginStatus) {
        case REGISTER_NEW_XM_ACCOUNT:
            mGetTicketButton.setText(StringUtils.getGettingString(R.string.getting_ticket_key, dotCount));
            break;
        case LOGIN_XM_ACCOUNT_WITH_PHONE_NUMBER:
            mGetTicketButton.setText(StringUtils.getGettingString(R.string.getting_user_data,dotCount));
            break;
        default:
            break;
        }
    }

    @Override
    public void onTaskExecuteFailed(UserLoginManager.UserLoginStatus loginStatus,
            Object object) {
        if(getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        switch (loginStatus) {
        case REGISTER_NEW_XM_ACCOUNT:
            if(object != null && object instanceof String) {
                String msg = (String)object;
                // The manager reports an existing account as a failure carrying this exact
                // message, and the fragment answers by asking for the password rather than showing
                // a toast.
                if("start login".equals(msg)) {
                    startLogin();
                } else {
                    ToastUtils.showToast(getActivity(), msg);
                }
            }
            // The controls are restored whether or not a message was present, so the user can
            // retry.
            mGetTicketButton.setText(R.string.get_ticket_key);
            maskCoverView.setVisibility(View.GONE);
            mGetTicketButton.setEnabled(true);
            mPhoneText.setEnabled(true);
            break;
        case LOGIN_XM_ACCOUNT_WITH_PHONE_NUMBER:
            if(object != null && object instanceof String) {
            	String errMsg = (String)object;
            	// The error dialog appears only for a non-empty String; the controls are
            	// re-enabled in every case.
            	if (!TextUtils.isEmpty(errMsg)) {
            		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.ui_data_err));
                    builder.setMessage(errMsg);
                    builder.setNegativeButton(getString(R.string.ok_key), null);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
            	}
            }
            mGetTicketButton.setText(R.string.get_ticket_key);
            maskCoverView.setVisibility(View.GONE);
            mGetTicketButton.setEnabled(true);
            mPhoneText.setEnabled(true);
            break;
        case FETCH_PHONE_NUMBER_SECURITY_TOKEN:
            // A failure to get the security token is not shown to the user. The chain instead
            // falls back to requesting an SMS verify code. The mask stays up and the controls stay
            // disabled because another task follows.
            UserLoginManager.fetchPhoneNumberVerifyCode(this, mPhoneText.getText().toString().trim());
            break;
        case FETCH_PHONE_NUMBER_VERIFY_CODE:
            // Both a non-String result and an empty message lead to the generic failure toast.
            if(object != null && object instanceof String) {
                String msg = (String)object;
                if (!TextUtils.isEmpty(msg)) {
                    ToastUtils.showToast(getActivity(), msg);
                } else {
                    ToastUtils.showToast(getActivity(), R.string.fetch_phone_number_security_code_fail);
                }
            } else {
                ToastUtils.showToast(getActivity(), R.string.fetch_phone_number_security_code_fail);
            }
            mGetTicketButton.setText(R.string.get_ticket_key);
            maskCoverView.setVisibility(View.GONE);
            mGetTicketButton.setEnabled(true);
            mPhoneText.setEnabled(true);
            break;
        case ACTIVATE_PHONE_NUMBER:
            // A non-String payload gives no toast at all, unlike the verify-code case above; only
            // the controls are restored.
            if(object != null && object instanceof String) {
                String msg = (String)object;
                if (!TextUtils.isEmpty(msg)) {
                    ToastUtils.showToast(getActivity(), msg);
                } else {
                    ToastUtils.showToast(getActivity(), R.string.activate_phone_number_failed_text);
                }
            }
            mGetTicketButton.setText(R.string.get_ticket_key);
            maskCoverView.setVisibility(View.GONE);
            mGetTicketButton.setEnabled(true);
            mPhoneText.setEnabled(true);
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
        case REGISTER_NEW_XM_ACCOUNT: {
            mGetTicketButton.setText(R.string.get_ticket_key);
            mGetTicketButton.setEnabled(true);
            mPhoneText.setEnabled(true);
            maskCoverView.setVisibility(View.GONE);

            //redirect to input verify code fragment
            Bundle bundle = new Bundle();
            // The key "extra phone number" must match the one SignInPhoneVerifyCodeInputFragment
            // reads in onCreate.
            bundle.putString("extra phone number", mPhoneText.getText().toString().trim());
            FragmentNaviUtils.addFragment(getActivity(), android.R.id.content, SignInPhoneVerifyCodeInputFragment.class, bundle, true, true);
            break;
        }
        case LOGIN_XM_ACCOUNT_WITH_PHONE_NUMBER: {
            // A successful password login goes straight on to fetching the security token; the
            // controls stay locked in the meantime.
            UserLoginManager.fetchPhoneNumberSecurityToken(this, mPhoneText.getText().toString().trim());
            break;
        }
        case FETCH_PHONE_NUMBER_SECURITY_TOKEN: {
            // Activates with an empty string as the verify code and the token returned by the
            // previous step; the cast assumes that step's result is a String.
            UserLoginManager.activatePhoneNumber(this, mPhoneText.getText().toString().trim(), "", (String)result);
            break;
        }
        case FETCH_PHONE_NUMBER_VERIFY_CODE: {
            mGetTicketButton.setText(R.string.get_ticket_key);
            mGetTicketButton.setEnabled(true);
            mPhoneText.setEnabled(true);
            maskCoverView.setVisibility(View.GONE);

            //redirect to input verify code fragment
            Bundle bundle = new Bundle();
            // This screen uses the key "phone_number", which differs from the key used for the
            // registration screen.
            bundle.putString("phone_number", mPhoneText.getText().toString().trim());
            FragmentNaviUtils.addFragment(getActivity(), android.R.id.content, ConfirmPhoneNumberVerifyCodeInputFragment.class, bundle, true, true);
            break;
        }
        case ACTIVATE_PHONE_NUMBER: {
            mGetTicketButton.setText(R.string.get_ticket_key);
            mGetTicketButton.setEnabled(true);
            mPhoneText.setEnabled(true);
            maskCoverView.setVisibility(View.GONE);
            // Only a LoginActivity host is told that login is done; under any other host the
            // controls are simply restored.
            if (getActivity() instanceof LoginActivity) {
                ((LoginActivity)getActivity()).loginFinished();
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Inner, non-static class that writes the dialog's views into the fragment's own fields and
     * reads mPhoneText, so each dialog built replaces the previous password field reference.
     */
    class SignOnHolder {
        private ViewGroup mSignOnDialogView;

        SignOnHolder(ViewGroup dialog) {
            mSignOnDialogView = dialog;
        }

        public void initDialogView() {
            if (mSignOnDialogView == null) {
                return;
            }

            mPasswordInput = (EditText) mSignOnDialogView.findViewById(R.id.dialog_signon_text_password);
            mForgetPass = (TextView) mSignOnDialogView.findViewById(R.id.dialog_signon_forget_password);
            mForgetPass.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Uri uri = Uri.parse("https://account.xiaomi.com/pass/forgetPassword");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            });
            mAboutLabelText = (TextView) mSignOnDialogView.findViewById(R.id.about_text);
            // The explanatory text is formatted with the trimmed phone number in use at the time
            // the dialog is built.
            mAboutLabelText.setText(getString(R.string.dialog_sign_in_text, mPhoneText.getText().toString().trim()));
        }

        public void signOn() {
            // The activity is passed as a WeakReference while the fragment itself is passed
            // directly as the delegate; the password is sent untrimmed.
            UserLoginManager.loginXMAccountWithPhoneNumber(new WeakReference<>(getActivity()), SignInFragment.this, mPhoneText.getText().toString().trim(), mPasswordInput.getText().toString());
        }
    }
}
