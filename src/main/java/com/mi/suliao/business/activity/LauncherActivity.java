/*
 * Splash screen: it shows a fixed icon and sets the status bar colour. After a delay of 1500 ms it
 * opens the main activity if the account is activated and LoginActivity otherwise, finishing
 * itself in both cases.
 */
package com.mi.suliao.business.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.mi.suliao.R;
import com.mi.suliao.business.MiVTalkMainActivity;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.manager.VTAccountManager;

public class LauncherActivity extends BaseActivity {
    @Override
    protected String getTag() {
        return "LauncherActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        launchMainActivity();
    }

    private void launchMainActivity() {
        ImageView iv = (ImageView)findViewById(R.id.notification_icon);
        iv.setVisibility(View.VISIBLE);
        iv.setImageDrawable(getResources()
                .getDrawable(R.drawable.girl_blue_normal));
        // Activation is checked when the delayed runnable runs, not when the screen is created, so
        // a state change during the 1500 ms wait is taken into account.
        GlobalData.globalUIHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (VTAccountManager.getInstance().hasActivated()) {
                    Intent activeIntent = new Intent(LauncherActivity.this, MiVTalkMainActivity.class);
                    startActivity(activeIntent);
                    // Finishing removes the splash from the back stack, so back from the next
                    // screen does not return here.
                    LauncherActivity.this.finish();
                } else {
                    Intent loginIntent = new Intent(LauncherActivity.this, LoginActivity.class);
                    startActivity(loginIntent);
                    LauncherActivity.this.finish();
                }
            }

        }, 1500);
        setStatusBar(this, getResources().getColor(R.color.color_4d90fe), false);
    }
}
