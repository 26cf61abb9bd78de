package com.mi.suliao.business.activity;

import android.content.Intent;
import android.os.Bundle;

import com.mi.suliao.business.MiVTalkMainActivity;
import com.mi.suliao.business.MyCameraActivity;
import com.mi.suliao.business.manager.VTAccountManager;

/**
 * Target of the app's notifications. "destination" 0 opens the conversation named by "targetId"
 * and "buddyType" in the main screen; 1 brings back the call screen. Without an activated account
 * the app starts from its launcher screen. Shows nothing itself.
 */
public class NotificationJumpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent from = getIntent();
        Intent to;
        if (!VTAccountManager.getInstance().hasActivated()) {
            to = new Intent(this, LauncherActivity.class);
        } else if (from.getIntExtra("destination", 0) == 1) {
            to = new Intent(this, MyCameraActivity.class);
            to.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        } else {
            to = new Intent(this, MiVTalkMainActivity.class);
            to.putExtra("targetId", from.getLongExtra("targetId", 0));
            to.putExtra("buddyType", from.getIntExtra("buddyType", 0));
            to.putExtra("from notification jump activity", true);
            to.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        startActivity(to);
        finish();
    }
}
