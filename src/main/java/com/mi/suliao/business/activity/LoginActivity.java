/*
 * Hosts GetVoipTicketFragment as the login flow and moves on to the main screen when it completes.
 * loginFinished either opens SetAvatarActivity for result with request code 1 or goes straight to
 * the main activity. Any result for request 1 leads to the main activity, and results for request
 * 2 are passed to the fragment.
 */
package com.mi.suliao.business.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.mi.suliao.R;
import com.mi.suliao.business.MiVTalkMainActivity;
import com.mi.suliao.business.fragment.GetVoipTicketFragment;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.FragmentNaviUtils;

public class LoginActivity extends FragmentActivity {

    private GetVoipTicketFragment getVoipTicketFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        getVoipTicketFragment = (GetVoipTicketFragment) FragmentNaviUtils.addFragment(this,
                android.R.id.content, GetVoipTicketFragment.class, null,
                false, false, true);
        BaseActivity.setStatusBar(this, getResources().getColor(R.color.color_426bc8), false);
    }

    @Override
    public void onBackPressed() {
        // Back pops fragments while any are stacked; at the root it sends the task to the
        // background instead of finishing the login screen.
        if (getSupportFragmentManager().getBackStackEntryCount() >= 1) {
            super.onBackPressed();
        } else {
            moveTaskToBack(true);
        }
    }

    public void loginFinished() {
        // When the account needs an avatar, launchMainActivity is delayed until SetAvatarActivity
        // returns to onActivityResult with request code 1.
        if (VTAccountManager.getInstance().needSetAvatar()) {
            Intent intent = new Intent(LoginActivity.this, SetAvatarActivity.class);
            startActivityForResult(intent, 1);
        } else {
            launchMainActivity();
        }
    }

    private void launchMainActivity() {
        Intent activeIntent = new Intent(LoginActivity.this, MiVTalkMainActivity.class);
        activeIntent.putExtra("open_from_login", true);
        // NEW_TASK together with CLEAR_TASK discards the existing task, so back from the main
        // screen cannot return to login. The open_from_login extra tells the main activity where
        // it was opened from.
        activeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(activeIntent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored here, so cancelling the avatar screen still opens the main
        // activity.
        if (requestCode == 1) {
            launchMainActivity();
        } else if (requestCode == 2) {
            // This override does not call super, so fragments see only the results passed on here
            // explicitly.
            getVoipTicketFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
   
}
