/*
 * Activity with no behaviour of its own beyond the platform base class.
 */
package com.mi.suliao.business.activity;

import android.app.Activity;

public class AudioCallActivity extends Activity {
}
