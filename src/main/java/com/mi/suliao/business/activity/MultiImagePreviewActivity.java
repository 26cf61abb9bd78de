/*
 * Activity shell that forwards its intent to the preview fragment and relays the fragment's answer
 * to the caller: the fragment reports through onFragmentResult, which copies the result bundle
 * into the returned intent and closes the screen. Back presses go to the fragment first.
 */
package com.mi.suliao.business.activity;

import android.content.Intent;
import android.os.Bundle;

import com.mi.suliao.business.fragment.FragmentDataListener;
import com.mi.suliao.business.fragment.MultiImagePreviewFragment;

/**
 * Hosts MultiImagePreviewFragment for PhotoPickerActivity: the intent's extras are the fragment's
 * arguments, and the fragment's result (chosen list, quality flag) is returned as this activity's
 * result.
 */
public class MultiImagePreviewActivity extends BaseActivity implements FragmentDataListener {
    private MultiImagePreviewFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager has already restored the fragment, so it is
        // looked up and only given this activity as its listener again; adding a new one would
        // stack a second copy.
        if (savedInstanceState != null
                && getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof MultiImagePreviewFragment) {
            mFragment = (MultiImagePreviewFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
            mFragment.initDataResult(0, this);
            return;
        }
        mFragment = new MultiImagePreviewFragment();
        // Without extras the fragment still gets an empty bundle, so its arguments are never null.
        mFragment.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
        mFragment.initDataResult(0, this);
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commit();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle res) {
        Intent data = new Intent();
        if (res != null) {
            data.putExtras(res);
        }
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The activity closes as usual only when there is no fragment or the fragment did not
        // consume the key.
        if (mFragment == null || !mFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
