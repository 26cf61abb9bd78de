package com.mi.suliao.business.activity;

import android.os.Bundle;

import com.mi.suliao.R;

/**
 * Base of the sign-in and phone confirmation screens: they share the login screen's status bar
 * colour.
 */
public class BaseLoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBar(this, getResources().getColor(R.color.color_426bc8), false);
    }
}
