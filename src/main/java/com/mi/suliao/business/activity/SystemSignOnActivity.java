/*
 * Offers sign-on with the account already known to the system, showing its id and avatar, with a
 * button to switch to the ordinary sign-in screen. Tapping sign-on disables both buttons, animates
 * the sign-on label and runs the system sign-on in a background task. On success, control passes
 * to VoipSignInOrOnHelper along with a finish action string. The activity also registers a
 * receiver for that same action, which closes it, and unregisters it in onDestroy.
 */
package com.mi.suliao.business.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mi.suliao.R;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.AvatarUtils;
import com.mi.suliao.business.utils.StringUtils;
import com.mi.suliao.business.utils.VoipSignInOrOnHelper;

@Deprecated
public class SystemSignOnActivity extends BaseLoginActivity {
    private static final String TAG = SystemSignOnActivity.class.getSimpleName();
    
    private TextView mAboutAccount;
    private TextView mSignOnButton;
    private TextView mSwitchButton;
    private ImageView mAvatar;
    private CountDownTimer mTimer;
    
    /**
     * Finishes the activity on any broadcast it receives; onCreate registers it only for the
     * finish action.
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
        setContentView(R.layout.activity_system_signon);
        configViews();
        IntentFilter intentFilter = new IntentFilter();
        // The same action string is passed to VoipSignInOrOnHelper on success, so the receiver and
        // the helper must use an identical string.
        intentFilter.addAction("action_finish_sign_in_activity");
        registerReceiver(mFinishBroadcastReceiver, intentFilter);
    }

    private void configViews() {
        mAboutAccount = (TextView)findViewById(R.id.about_account);
        // The system account id fills a placeholder in the formatted string resource.
        mAboutAccount.setText(getString(R.string.system_signon_about_account, VTAccountManager.getInstance().getSystemMiId()));
        mSignOnButton = (TextView)findViewById(R.id.signon_button);
        mSignOnButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons stay disabled until onPostExecute, so the user can neither start a
                // second sign-on nor switch screens while one is running.
                mSignOnButton.setEnabled(false);
                mSwitchButton.setEnabled(false);
                startSignOnTask();
            }
        });
        mSwitchButton = (TextView)findViewById(R.id.switch_button);
        mSwitchButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SystemSignOnActivity.this, SignInActivity.class);
                // This activity stays open after starting the sign-in screen; it closes only
                // through finish, for example when the receiver gets the finish broadcast.
                startActivity(intent);
            }
        });
        mAvatar = (ImageView)findViewById(R.id.user_icon);
        AvatarUtils.downloadXiaoAccountAvatar(mAvatar, true);
    }

    private void startSignOnTask() {
        // The label is captured before the timer overwrites it, so it can be restored exactly when
        // the task ends.
        final CharSequence signOnText = mSignOnButton.getText();
        mTimer = new CountDownTimer(60 * 1000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                // With 500 ms ticks over 60 s, elapsed ticks modulo 4 cycle the dots: at 59000 ms
                // left, 120 - 118 = 2 gives 2 dots.
                int leftTimes = (int) (millisUntilFinished / 500);
                int times = (120 - leftTimes);
                int dotCount = times % 4;
                mSignOnButton.setText(getSigningOnString(dotCount));
            }

            @Override
            public void onFinish() {
            }
        };
        AsyncTask<Void, Void, Boolean> signOnTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTimer.start();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs off the main thread; the Boolean result alone decides between the success
                // path and the failure toast.
                return VTAccountManager.getInstance().signOnBySystem(SystemSignOnActivity.this);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                mTimer.cancel();
                mSignOnButton.setText(signOnText);
                mSignOnButton.setEnabled(true);
                mSwitchButton.setEnabled(true);
                // Buttons and label are restored before branching, so they are usable again
                // whether sign-on succeeded or failed.
                if (result) {
                    Log.v("debug", "login succeed");
                    // it is success to login
                    VoipSignInOrOnHelper.startGetSignInPhoneNumber(SystemSignOnActivity.this, mSignOnButton, "action_finish_sign_in_activity");
                } else {
                    Toast.makeText(SystemSignOnActivity.this, R.string.signon_fail, Toast.LENGTH_SHORT).show();
                    Log.e(SystemSignOnActivity.class.getName(), "login failed  ");
                }
            }

        };
        signOnTask.execute();
    }

    private CharSequence getSigningOnString(int dotCount) {
        return StringUtils.getGettingString(getString(R.string.system_signing_on), dotCount);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the receiver does not outlive the activity.
        if (mFinishBroadcastReceiver != null) {
            unregisterReceiver(mFinishBroadcastReceiver);
        }
    }
    
    @Override
    protected String getTag() {
        return TAG;
    }
}
