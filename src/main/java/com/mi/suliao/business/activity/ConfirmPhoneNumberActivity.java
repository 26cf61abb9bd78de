/*
 * Asks for the phone number used for activation. The action button turns on once the trimmed text
 * has 11 or more characters. A click rejects empty input, then invalid input, before passing the
 * trimmed number to VoipSignInOrOnHelper for the security check. An intent extra can hide the
 * title bar, and a broadcast receiver registered in onCreate finishes the screen; onDestroy
 * unregisters it.
 */
package com.mi.suliao.business.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.utils.VTPhoneNumUtils;
import com.mi.suliao.business.utils.VoipSignInOrOnHelper;
import com.mi.suliao.business.view.VoipTitleBar;

public class ConfirmPhoneNumberActivity extends BaseLoginActivity {
    private static final String TAG =  ConfirmPhoneNumberActivity.class.getSimpleName();

    private TextView mGetTicketButton;
    private EditText mPhoneText;
    private TextView mCountryCodeView;
    private VoipTitleBar titleBar;
    /**
     * Read from the 'prohibit go back' extra; when true the title bar is hidden instead of getting
     * a title.
     */
    private boolean prohibitGoBack = false;
    /**
     * Finishes this activity whenever the finish action it is registered for in onCreate arrives.
     */
    private BroadcastReceiver mFinishBroadcastReceiver = new BroadcastReceiver () {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("ConfirmPhoneNumberActivity:", "ConfirmPhoneNumberActivity finished");
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_phone_number);
        if (getIntent() != null) {
            prohibitGoBack = getIntent().getBooleanExtra("prohibit go back", false);
        }
        configViews();

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_finish_confirm_phone_number_activity");
        registerReceiver(mFinishBroadcastReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("ConfirmPhoneNumberActivity:", "ConfirmPhoneNumberActivity onResumed");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("ConfirmPhoneNumberActivity:", "ConfirmPhoneNumberActivity onNewIntent");
    }

    @Override
    protected void onDestroy( ) {
        if (mFinishBroadcastReceiver != null) {
            unregisterReceiver(mFinishBroadcastReceiver);
        }
        Log.i("ConfirmPhoneNumberActivity:", "ConfirmPhoneNumberActivity destroy");
        super.onDestroy();
    }

    private void configViews() {
        titleBar = (VoipTitleBar) findViewById(R.id.title_bar);
        if (prohibitGoBack) {
            titleBar.hide();
        } else {
            titleBar.setTitle(R.string.s_app_activate);
        }
        mGetTicketButton = (TextView) findViewById(R.id.get_ticket);
        mPhoneText = (EditText) findViewById(R.id.phone);
        mPhoneText.addTextChangedListener(mTextWatcher);
        mGetTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptiness is judged on the trimmed text and validity on the untrimmed text,
                // while the trimmed text is what gets passed on.
                if (TextUtils.isEmpty(mPhoneText.getText().toString().trim())) {
                    ToastUtils.showToast(ConfirmPhoneNumberActivity.this, R.string.toast_phone_number_null);
                } else if (!VTPhoneNumUtils.isValidNumber(mPhoneText.getText().toString())) {
                    ToastUtils.showToast(ConfirmPhoneNumberActivity.this, R.string.toast_phone_number_invalid);
                } else {
                    VoipSignInOrOnHelper.checkPhoneNumberSecurity(ConfirmPhoneNumberActivity.this, mGetTicketButton, mPhoneText.getText().toString().trim (), null);
               }}
        });
        // The button starts disabled; only the text watcher turns it on.
        mGetTicketButton.setEnabled(false);
        mCountryCodeView = (TextView)findViewById(R.id.token_code_layout);
        // The country label is fixed text and is not read from any selection.
        mCountryCodeView.setText("中国(+86)");
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence arg0, int arg1,
                                  int arg2, int arg3) {

        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1,
                                      int arg2, int arg3) {

        }

        @Override
        public void afterTextChanged(Editable arg0) {
            String phoneNum = mPhoneText.getText().toString().trim();
            // Only length decides here, counted after trimming: a 10-character entry keeps the
            // button off, and 11 or more turns it on. Validity is checked only on click.
            if(phoneNum != null && phoneNum.length() >= 11){
                mGetTicketButton.setEnabled(true);
            }else{
                mGetTicketButton.setEnabled(false);
            }
        }

    };
    @Override
    protected String getTag() {
        return TAG;
    }
}
