package com.mi.suliao.business.view.listview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's list view: a pull-down-to-refresh list (pull-down can be switched off).
 */
public class MLBaseListView extends PullDownRefreshListView {

    public MLBaseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
