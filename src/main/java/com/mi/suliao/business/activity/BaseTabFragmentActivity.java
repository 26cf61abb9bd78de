/*
 * Base tab-host activity. It plays enter and exit animations, tells the currently shown tab
 * fragment it is selected on each resume, and registers itself as the application's current
 * activity while resumed. Subclasses assign mTabHost and build tabs through addTab. Every content
 * view is routed through setContentView(View), so status-bar fitting also applies to layouts given
 * by resource.
 */
package com.mi.suliao.business.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.fragment.BaseTabHostFragment;
import com.mi.suliao.business.utils.NotificationUtils;
import com.mi.suliao.business.view.VoipTabHost;
import com.umeng.analytics.MobclickAgent;

public class BaseTabFragmentActivity extends FragmentActivity {
    /**
     * Must be set by the subclass before addTab is called. onResume tolerates null.
     */
    protected VoipTabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // 進入動畫
        overridePendingTransition(2130968580, 0);
        super.onCreate(savedInstanceState);
    }

    protected boolean isDoSetStausBar()
    {
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The current fragment is cast to BaseTabHostFragment, so every tab class passed to addTab
        // must extend it. Fragments not yet added are skipped.
        if (mTabHost != null && mTabHost.getCurrentFragment() != null && mTabHost.getCurrentFragment().isAdded())
            ((BaseTabHostFragment) mTabHost.getCurrentFragment()).onSelected();

        // 删除主顶栏的历史提示信息
        NotificationUtils.removeNotification(VTalkApplication.getInstance(), 1006);

        VTalkApplication.getInstance().setCurrentActivity(this);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Clearing on pause means the application holds this activity as current only between
        // onResume and onPause.
        VTalkApplication.getInstance().setCurrentActivity(null);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID)
    {
        View view = LayoutInflater.from(this).inflate(layoutResID, null);
        // Delegates to the View overload so that the status-bar fitting below also applies to
        // resource layouts.
        setContentView(view);

    }

    @SuppressLint("NewApi")
    @Override
    public void setContentView(View view)
    {
        // The view is set to fit system windows only when isDoSetStausBar returns true and
        // BaseActivity.isMIUIV6 is set. Otherwise it is set unchanged.
        if (isDoSetStausBar() && BaseActivity.isMIUIV6)
        {
            view.setFitsSystemWindows(true);

        }
        super.setContentView(view);

    }

    @Override
    public void finish()
    {

        super.finish();
        // 退出动画
        overridePendingTransition(0, 2130968581);
    }

    /**
     * super is not called, so no view or fragment state is saved, and nothing is restored when the
     * activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // 不保存状态
    }

    /**
     * Inflates a tab indicator layout, sets its label and an icon above the text, and registers it
     * with mTabHost. It returns the fragment that the tab host gives back.
     */
    protected Fragment addTab(int tabNameRes, int resIcon, Class<?> cls, Bundle args)
    {
        View tabContent = LayoutInflater.from(this).inflate(2130903119, null);
        TextView textTab = (TextView) tabContent.findViewById(2131296579);
        textTab.setText(tabNameRes);
        textTab.setCompoundDrawablesWithIntrinsicBounds(0, resIcon, 0, 0);
        return mTabHost.addTab(tabContent, cls, args);
    }
}
