/*
 * Shows a tappable tips bar when the device has no network or when permissions are missing, and
 * hides it otherwise. NetworkStatusManager posts a debounced status message to mHandler, which
 * calls updateTipsStatus; that method reads the current network and permission state and drives
 * the fading TipsBar. Tapping the bar opens system network settings or the permission screen,
 * whichever problem the bar is showing. Callers pair startListen with stopListen, and hide and
 * show decide whether a status change may reveal the bar at all.
 */
package com.mi.suliao.business.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.log.VoipLog;

public class NetAndPermTipsManager {

    private static final String TAG = "NetAndPermTipsManager";

    private Context mContext;
    private NetworkStatusManager mNetworkStatusManager;
    private TipsBar mTipsBar;
    /**
     * Gate for updateTipsStatus: while false, status messages are ignored and the bar stays gone
     * until show is called.
     */
    private boolean mIsTipsShow = true;

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * this manager. All three network codes lead to the same refresh, because the bar reads the
     * state afresh rather than using msg.what.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NetworkStatusManager.ACTION_NETWORK_CONNECT_WIFI:
                case NetworkStatusManager.ACTION_NETWORK_CONNECT_MOBILE:
                case NetworkStatusManager.ACTION_NETWORK_CONNECT_NONE:
                    updateTipsStatus();
                default:
                    break;
            }
        }
    };

    public NetAndPermTipsManager(Context context, View parent) {
        mContext = context;
        // The NetworkStatusManager constructor already posts a status message with a 1000 ms
        // delay. It is handled on this handler's looper after this constructor has finished, so
        // mTipsBar is set by the time updateTipsStatus runs.
        mNetworkStatusManager = new NetworkStatusManager(context, mHandler);
        mTipsBar = new TipsBar(parent, R.id.net_and_perm_tips_bar_container, R.id.net_and_perm_tips_text_view);
        mTipsBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same priority as updateTipsStatus: no network wins over missing permissions, and
                // with both fine a tap does nothing.
                if (mNetworkStatusManager.isNetworkNotAvailable()) {
                    startNetworkManager(mContext);
                } else if (!mNetworkStatusManager.isNetworkNotAvailable()
                        && !PermissionManager.getInstance().isAllAvailable()) {
                    PermissionManager.startPermissionManager(mContext);
                }
            }
        });
    }

    public void startListen() {
        // Registers for broadcasts and must be balanced by stopListen, since unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        mNetworkStatusManager.startListen();
    }

    public void stopListen() {
        mNetworkStatusManager.stopListen();
    }

    public void hide() {
        // Hides at once without the fade-out, and blocks later status messages from showing the
        // bar again.
        mIsTipsShow = false;
        mTipsBar.hideDirect();
    }

    public void show() {
        mIsTipsShow = true;
        // Re-evaluates the state immediately rather than waiting for the next network message.
        updateTipsStatus();
    }

    public void updateStatusWithPermissionCheck() {
        // Refreshes permission state first so that isAllAvailable reflects it, then network state.
        // updateNetworkStatus also posts a delayed message, so the bar is updated now and once
        // more about a second later.
        PermissionManager.getInstance().checkAllPermissionItems(mContext);
        mNetworkStatusManager.updateNetworkStatus();
        updateTipsStatus();
    }

    private void updateTipsStatus() {
        if (!mIsTipsShow) {
            return;
        }
        // Network text takes priority: with no network and missing permissions, only the network
        // tip shows. Weak wifi still counts as available here.
        if (mNetworkStatusManager.isNetworkNotAvailable()) {
            mTipsBar.setText(GlobalData.app().getString(R.string.tips_bar_no_network_text));
            mTipsBar.show();
        } else if (!PermissionManager.getInstance().isAllAvailable()) {
            mTipsBar.setText(PermissionManager.getInstance().getPermissionTips());
            mTipsBar.show();
        } else {
            mTipsBar.hide();
        }
    }

    /**
     * Tries wireless, then wifi, then data roaming settings, and starts the first one that some
     * activity can handle; if none resolves, it only logs an error.
     */
    public static void startNetworkManager(Context context) {
        VoipLog.d(TAG, "call startNetworkManager");
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT, which is
        // what startActivity with an implicit intent resolves against.
        if (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            context.startActivity(intent);
            return;
        } else {
            VoipLog.w(TAG, "intent not available: ACTION_WIRELESS_SETTINGS");
        }

        intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        if (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            context.startActivity(intent);
            return;
        } else {
            VoipLog.w(TAG, "intent not available: ACTION_WIFI_SETTINGS");
        }

        intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
        if (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            context.startActivity(intent);
            return;
        } else {
            VoipLog.w(TAG, "intent not available: ACTION_DATA_ROAMING_SETTINGS");
        }
        VoipLog.e(TAG, "call startNetworkManager failed");
    }

    /**
     * Wraps the bar's layout and text view with a fade-in and a fade-out. Visibility plus the
     * view's current animation act as the shared state that show, hide and the fade-out listener
     * check.
     */
    private class TipsBar {
        private LinearLayout mLinearLayout;
        private TextView mTextView;
        private Animation mAnimationFadeIn;
        private Animation mAnimationFadeOut;

        public TipsBar(View parent, int viewRes, int textViewRes) {
            // Both ids must exist in the parent layout; otherwise findViewById returns null and
            // the text view lookup throws a NullPointerException.
            mLinearLayout = (LinearLayout)parent.findViewById(viewRes);
            mTextView = (TextView)mLinearLayout.findViewById(textViewRes);
            mAnimationFadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_mid);
            mAnimationFadeOut = AnimationUtils.loadAnimation(mContext, R.anim.fade_out_mid);
            // Only the fade-out listens for its end, because only it must turn the bar GONE; the
            // fade-in leaves the bar VISIBLE.
            mAnimationFadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    VoipLog.d(TAG, "TipsBar onAnimationStart");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The end of a fade-out that show() cleared is posted and can arrive after the
                    // fade-in has started; it must not hide the bar then.
                    if (mLinearLayout.getAnimation() != mAnimationFadeIn) {
                        mLinearLayout.setVisibility(View.GONE);
                    }
                    VoipLog.d(TAG, "TipsBar onAnimationEnd");
                }
            });
        }

        public void setText(String text) {
            mTextView.setText(text);
        }

        public void setOnClickListener(View.OnClickListener listener) {
            mLinearLayout.setOnClickListener(listener);
        }

        /**
         * Runs only from GONE or during a fade-out, so repeated calls do not restart the fade-in.
         */
        public void show() {
            if (mLinearLayout.getVisibility() == View.GONE
                    || mLinearLayout.getAnimation() == mAnimationFadeOut) {
                // Clearing a running fade-out before making the bar VISIBLE lets the fade-in start
                // at once. The fade-out's late end callback is then caught by the check in
                // onAnimationEnd.
                mLinearLayout.clearAnimation();
                mLinearLayout.setVisibility(View.VISIBLE);
                mLinearLayout.startAnimation(mAnimationFadeIn);
            }
        }

        public void hide() {
            if (mLinearLayout.getVisibility() == View.VISIBLE) {
                // A repeat call during the fade-out still sees VISIBLE and restarts the fade-out;
                // the bar becomes GONE only in onAnimationEnd.
                mLinearLayout.startAnimation(mAnimationFadeOut);
            }
        }

        public void hideDirect() {
            mLinearLayout.setVisibility(View.GONE);
        }
    }

}
