/*
 * Offers a suggested phone number from the launch intent for sign-in. Confirming passes that
 * number to VoipSignInOrOnHelper.checkPhoneNumberSecurity, and choosing another number opens
 * ConfirmPhoneNumberActivity. The screen also shows the account avatar and closes when the finish
 * broadcast registered in onCreate arrives; onDestroy unregisters that receiver.
 */
package com.mi.suliao.business.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.utils.AvatarUtils;
import com.mi.suliao.business.utils.VoipSignInOrOnHelper;

public class ConfirmSuggestPhoneNumberActivity extends BaseActivity {
    private String mPhoneNumber;
    private TextView mCheckVerifyCodeButton;
    private ImageView mAvatar;

    private BroadcastReceiver mFinishBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voip_activity_sign_in_confirm_suggest_phone_number);

        if (getIntent() != null) {
            // The number stays null when the extra is missing.
            mPhoneNumber = getIntent().getStringExtra("voip phone number");
        }

        configViews();
        IntentFilter intentFilterForFinish = new IntentFilter();
        intentFilterForFinish.addAction("action_finish_sign_in_activity");
        registerReceiver(mFinishBroadcastReceiver, intentFilterForFinish);
    }

    @Override
    protected String getTag() {
        return "ConfirmSuggestPhoneNumberActivity";
    }

    private void configViews() {
        // A null or empty number leaves the phone_number view with its layout text.
        if (!TextUtils.isEmpty(mPhoneNumber)) {
            TextView phoneNumberText = (TextView) findViewById(R.id.phone_number);
            phoneNumberText.setText(mPhoneNumber);
        }

        mCheckVerifyCodeButton = (TextView) findViewById(R.id.check_verify_code_button);

        findViewById(R.id.use_other_number_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This screen is not finished here, so it stays underneath the new screen until
                // the finish broadcast closes it.
                Intent activeIntent = new Intent(ConfirmSuggestPhoneNumberActivity.this,
                        ConfirmPhoneNumberActivity.class);
                Log.i("ConfirmPhoneNumberActivity:",
                        "ConfirmPhoneNumberActivity will be lunched from ConfirmSuggestPhoneNumberActivity");
                startActivity(activeIntent);
            }
        });

        mCheckVerifyCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The number is passed as read, even when null or empty, together with the button
                // view and a null final argument.
                VoipSignInOrOnHelper.checkPhoneNumberSecurity(ConfirmSuggestPhoneNumberActivity.this,
                                mCheckVerifyCodeButton, mPhoneNumber, null);
            }
        });

        mAvatar = (ImageView)findViewById(R.id.avatar);
        AvatarUtils.downloadXiaoAccountAvatar(mAvatar, false);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (mFinishBroadcastReceiver != null) {
            unregisterReceiver(mFinishBroadcastReceiver);
        }
    }
}
