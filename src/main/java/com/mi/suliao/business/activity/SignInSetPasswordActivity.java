/*
 * Final step of a phone sign-up: the user enters a password and must tick an agreement box, and
 * the password is checked locally before anything is sent. A valid tap runs a background task that
 * sets the password using the phone number and verification code from the launching intent. Only
 * if that succeeds does a second task sign on with the same password and activate the account,
 * then open the main screen. Both tasks share mTimer and the single button: it is disabled and
 * shows an animated dots label while a task runs, and is restored when the task ends.
 */
package com.mi.suliao.business.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mi.suliao.R;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.manager.XMPassportManagerUtils;
import com.mi.suliao.business.utils.RestApiCallUtils.ServerResponse;
import com.mi.suliao.business.utils.StringUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.view.VoipTitleBar;
import com.xiaomi.accountsdk.request.InvalidResponseException;

import java.io.IOException;

@Deprecated
public class SignInSetPasswordActivity extends BaseLoginActivity {
    private static final String TAG = SignInSetPasswordActivity.class.getSimpleName();
    
    private VoipTitleBar titleBar;
    private CheckBox mCheck;
    private TextView mAgreement;
    private EditText mPasswordInput;
    private CheckBox mShowPass;
    private TextView mSetPasswordButton;
    /**
     * Shared by both tasks; each task start replaces it with a fresh timer, and that task's
     * onPostExecute cancels whichever timer is current.
     */
    private CountDownTimer mTimer;
    private String mPhoneNumber;
    /**
     * Filled in by the set-password task and read later by the sign-on task, so sign-on must only
     * run after the set-password task has completed.
     */
    private String mPassword;
    private String mVerifyCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_setpassword);
        // Both extras are read once here and passed unchanged to the server calls; a missing extra
        // leaves the field null.
        mPhoneNumber = getIntent().getStringExtra("phone_number");
        mVerifyCode = getIntent().getStringExtra("verify_code");
        configViews();
    }

    private void configViews() {
        titleBar = (VoipTitleBar) findViewById(R.id.title_bar_common);
        titleBar.setTitle(R.string.signin_title_setpassword);
        mSetPasswordButton = (TextView)findViewById(R.id.signin_setpassword_signup_button);
        // The listener refers to mCheck and mPasswordInput, which are assigned further down; this
        // works because they are only read when the button is clicked, after configViews has
        // returned.
        mSetPasswordButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The agreement is checked first, so an unticked box is reported even when the
                // password is also invalid.
                if (!mCheck.isChecked()) {
                    ToastUtils.showToast(SignInSetPasswordActivity.this, R.string.signin_setpassword_agreement_not_read);
                    return;
                }
                if (isValidUserPassword(mPasswordInput.getText().toString())) {
                    startSetPasswordTask();
                } else {
                    ToastUtils.showToast(SignInSetPasswordActivity.this, R.string.signin_setpassword_password_invalid);
                }
            }
        });
        mPasswordInput = (EditText)findViewById(R.id.sign_up_setpassword_input);
        mShowPass = (CheckBox)findViewById(R.id.signin_setpassword_show);
        // The checkbox starts ticked and the field starts visible, so the two agree before the
        // user touches either.
        mShowPass.setChecked(true);
        mPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        mShowPass.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The cursor position is saved and set back after the input type changes, so
                // toggling visibility keeps the caret where the user left it.
                int currentPos = mPasswordInput.getSelectionStart();
                if (isChecked) {
                    mPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    mPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
                mPasswordInput.setSelection(currentPos);
            }
        });
        mAgreement = (TextView)findViewById(R.id.signin_setpassword_agreement);
        mCheck = (CheckBox)findViewById(R.id.signin_setpassword_check);
        // The spans use fixed character offsets into the resource text, with exclusive ends, so
        // they cover characters 6 to 9 and 11 to 14; changing the string means these offsets must
        // be updated too.
        SpannableString link = new SpannableString(getString(R.string.signin_setpassword_check_content));
        link.setSpan(new ClickableSpan() {
            
            @Override
            public void onClick(View widget) {
                Uri uri = Uri.parse("http://api.messenger.example/view/yinsi.html");
                // Hands the fixed page address to whatever app handles ACTION_VIEW.
                startActivity(new Intent("android.intent.action.VIEW", uri));
            }
        }, 6, 10, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        link.setSpan(new ClickableSpan() {
            
            @Override
            public void onClick(View widget) {
                Uri uri = Uri.parse("http://api.messenger.example/view/agreement.html");
                startActivity(new Intent("android.intent.action.VIEW", uri));
            }
        }, 11, 15, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // Without LinkMovementMethod the TextView does not deliver taps to the ClickableSpans.
        mAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        mAgreement.setText(link);
        
    }

    private void startSetPasswordTask() {
        // A 60 s timer with 500 ms ticks gives up to 120 ticks; it only animates the label, and
        // the task cancels it when it finishes.
        mTimer = new CountDownTimer(60 * 1000, 500) {
            @Override
            public void onTick(long millisUntilFinished){
                // Remaining ticks are turned into elapsed ticks, then into 0 to 3 dots: at 58900
                // ms left, 58900/500 = 117, 120 - 117 = 3, 3 % 4 = 3 dots; one tick later 116
                // leaves 4 elapsed and 0 dots.
                int leftTimes =(int) (millisUntilFinished/500);
                int times = (120 - leftTimes);
                int dotCount = times % 4;
                mSetPasswordButton.setText(StringUtils.getGettingString(getString(R.string.signin_getting_verify_code),dotCount));
            }

            @Override
            public void onFinish() {
            }
        };
        AsyncTask<Void, Void, Boolean> mSetTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTimer.start();
                // The button is disabled so a second tap cannot start another task while this one
                // runs.
                mSetPasswordButton.setEnabled(false);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                mTimer.cancel();
                mSetPasswordButton.setText(getString(R.string.signin_getting_verify_code_start));
                mSetPasswordButton.setEnabled(true);
                // The sign-on task is chained only on success; on failure the button is simply
                // re-enabled so the user can try again.
                if (result) {
                    startSignOnTask();
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // The password is captured here and stored in mPassword, because startSignOnTask
                // reads it later instead of reading the field again.
                mPassword = mPasswordInput.getText().toString();
                boolean result = true;
                try {
                    // Either declared exception turns into a false result; there is no retry.
                    XMPassportManagerUtils.signInSetPassword(mPhoneNumber, mVerifyCode, mPassword);
                } catch (IOException | InvalidResponseException e) {
                    ToastUtils.showToast(SignInSetPasswordActivity.this, R.string.signin_setpassword_set_fail);
                    result = false;
                }
                return result;
            }
        };
        mSetTask.execute();
    }

    private void startSignOnTask() {
        mTimer = new CountDownTimer(60 * 1000, 500) {
            @Override
            public void onTick(long millisUntilFinished){
                int leftTimes =(int) (millisUntilFinished/500);
                int times = (120 - leftTimes);
                int dotCount = times % 4;
                // Same dot animation as the set-password timer, but with the sign-on label.
                mSetPasswordButton.setText(StringUtils.getGettingString(getString(R.string.signin_getting_signon),dotCount));
            }

            @Override
            public void onFinish() {
            }
        };
        AsyncTask<Void, Void, ServerResponse> mSetTask = new AsyncTask<Void, Void, ServerResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mTimer.start();
                mSetPasswordButton.setEnabled(false);
            }

            @Override
            protected void onPostExecute(ServerResponse result) {
                super.onPostExecute(result);
                mTimer.cancel();
                mSetPasswordButton.setText(getString(R.string.signin_getting_verify_code_start));
                mSetPasswordButton.setEnabled(true);
                // After the first sign-on attempt, success or not, the button is rewired so that
                // later taps retry only the sign-on with the stored mPassword and do not set the
                // password again.
                mSetPasswordButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSignOnTask();
                    }
                });
                // A null result means the password sign-on failed; otherwise the activation
                // response decides success.
                if (result != null && result.mSucceed) {
                    VTAccountManager.getInstance().startMainActivity(SignInSetPasswordActivity.this);
                } else {
                    Toast.makeText(SignInSetPasswordActivity.this,"注册失败",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected ServerResponse doInBackground(Void... params) {
                ServerResponse ret = VTAccountManager.getInstance().signOnByPassWord(SignInSetPasswordActivity.this, mPhoneNumber, mPassword);
                // Activation is attempted only after a successful sign-on; a failed sign-on
                // becomes null so onPostExecute reports failure.
                if(!ret.mSucceed){
                    return null;
                }
                ret = VTAccountManager.getInstance().activateAccountFromSignIn(mPhoneNumber);
                return ret;
            }
        };
        mSetTask.execute();
    }

    @Override
    protected String getTag() {
        return TAG;
    }
    
    /**
     * Accepts 8 to 16 characters containing at least two of three kinds: punctuation, ASCII
     * letters, digits. For example "abcdefgh" has one kind and fails, "abcd1234" has two and
     * passes, and "ab1!" fails on length. Spaces and non-ASCII characters count toward the length
     * but toward no kind.
     */
    private boolean isValidUserPassword(String password) {
        if (password == null || password.equals("")) {
            return false;
        }
        int len = password.length();
        if (len < 8 || len > 16) {
            return false;
        }
        // Each helper returns 0 or 1, so the sum is the number of kinds present, from 0 to 3.
        int count = isContainChar(password) + isContainLetter(password) + isContainNumber(password);
        return count >= 2;
    }
    
    private int isContainChar(String password) {
        char[] pas = password.toCharArray();
        for (int i = 0; i < pas.length; i++) {
            // These four ranges are the printable ASCII punctuation and symbol blocks, which lie
            // between the digits and the letters and on either side of them.
            if ((pas[i] >= (char) 33) && (pas[i] <= (char) 47) || (pas[i] >= (char) 58)
                    && (pas[i] <= (char) 64) || (pas[i] >= (char) 91) && (pas[i] <= (char) 96)
                    || (pas[i] >= (char) 123) && (pas[i] <= (char) 126)) {
                return 1;
            }
        }
        return 0;
    }
    
    private int isContainLetter(String password) {
        char[] pas = password.toCharArray();
        for (int i = 0; i < pas.length; i++) {
            // ASCII uppercase A to Z and lowercase a to z; accented letters do not match.
            if ((pas[i] >= (char) 65 && pas[i] <= (char) 90) || (pas[i] >= (char) 97 && pas[i] <= (char) 122)) {
                return 1;
            }
        }
        return 0;
    }
    
    private int isContainNumber(String password) {
        char[] pas = password.toCharArray();
        for (int i = 0; i < pas.length; i++) {
            // ASCII digits 0 to 9 only.
            if (pas[i] >= (char) 48 && pas[i] <= (char) 57) {
                return 1;
            }
        }
        return 0;
    }
}
