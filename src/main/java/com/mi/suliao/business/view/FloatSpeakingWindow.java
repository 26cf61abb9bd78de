/*
 * Keeps one app-wide overlay, a strip across the top of the screen at status-bar height, that says
 * a call is in progress and reopens the call screen when tapped. showFloatSpeakingWindow builds
 * the text view and adds it through the WindowManager only when none is showing, and
 * removeFloatSpeakingView takes it down. A null mCallTipArea marks the hidden state.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.controller.MakeCallController;

public class FloatSpeakingWindow {
    /**
     * Created eagerly at class load, which is also when the WindowManager is fetched from the
     * application context.
     */
    private static FloatSpeakingWindow sInstance = new FloatSpeakingWindow();

    private WindowManager mWindowManager;
    private LinearLayout mCallTipArea;
    private TextView mCallTipTv;

    private WindowManager.LayoutParams mViewLp;

    public static FloatSpeakingWindow getInstance() {
        return sInstance;
    }

    private FloatSpeakingWindow() {
        mWindowManager = (WindowManager) GlobalData.app().getSystemService(Context.WINDOW_SERVICE);
    }

    public void showFloatSpeakingWindow() {
        if (mCallTipArea == null) {
            mCallTipArea = new LinearLayout(GlobalData.app());

            // The layout params are built on the first show and reused afterwards, since removal
            // never clears them.
            if (mViewLp == null) {
                mViewLp = new WindowManager.LayoutParams();
                mViewLp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                mViewLp.format = PixelFormat.RGBA_8888;
                // Not focusable, so key input stays with the app underneath while the strip shows.
                mViewLp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                mViewLp.gravity = Gravity.LEFT | Gravity.TOP;
                mViewLp.x = 0;
                mViewLp.y = 0;
                mViewLp.width = WindowManager.LayoutParams.MATCH_PARENT;
                mViewLp.height = FloatVideoView.getStatusBarHeight();
                mViewLp.token = mCallTipArea.getWindowToken();
            }

            mCallTipTv = new TextView(GlobalData.app());
            mCallTipTv.setText(R.string.calltip_speaking);
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mCallTipTv.setGravity(Gravity.CENTER);
            mCallTipTv.setBackgroundResource(R.drawable.calltip_view_bg);
            mCallTipTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalData.app().getResources()
                    .getDimension(R.dimen.font_normal_size));
            mCallTipTv.setTextColor(GlobalData.app().getResources().getColor(R.color.white));
            mCallTipArea.addView(mCallTipTv, lp);

            mCallTipArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The overlay is removed before the call screen resumes, so the strip does not
                    // stay on top of it.
                    FloatSpeakingWindow.getInstance().removeFloatSpeakingView();
                    MakeCallController.resumeCallFragment();
                }
            });

            mWindowManager.addView(mCallTipArea, mViewLp);
        }
    }

    /**
     * Returns true when an overlay was removed and false when none was showing; clearing the field
     * lets the next show build a new one.
     */
    public boolean removeFloatSpeakingView() {
        if (mCallTipArea != null) {
            mWindowManager.removeView(mCallTipArea);
            mCallTipArea = null;
            return true;
        } else {
            return false;
        }
    }
}
