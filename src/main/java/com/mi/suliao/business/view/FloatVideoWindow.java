/*
 * Keeps one app-wide floating window that shows a call's video from the engine adapter.
 * showFloatVideoWindow adds a FloatVideoView near the top right, unbinds every existing render,
 * binds one stream into the view and registers with EventBus. removeFloatVideoView undoes each of
 * those steps. bindRender runs on the UI thread and prefers the pending remote user's video,
 * falling back to the local view, and some engine events trigger a rebind so the window follows
 * stream changes.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.utils.DisplayUtils;
import com.mi.suliao.controller.CallStateManager;
import com.mi.suliao.engine.MiEngineAdapter;

import de.greenrobot.event.EventBus;

import java.util.Vector;

public class FloatVideoWindow {
    private final static FloatVideoWindow sInstance = new FloatVideoWindow();

    private WindowManager mWindowManager;
    private FloatVideoView mFloatVideoView;
    private WindowManager.LayoutParams mViewLp;

    /**
     * Id of the last bound stream: a remote uid, "localView" for the local view, or empty when
     * nothing is bound.
     */
    private String mShowingId = "";

    private FloatVideoWindow() {
        mWindowManager = (WindowManager) GlobalData.app().getSystemService(Context.WINDOW_SERVICE);
    }

    public static FloatVideoWindow getInstance() {
        return sInstance;
    }

    public void showFloatVideoWindow() {
        // The null check means a second show neither adds another window nor registers twice with
        // EventBus.
        if (mFloatVideoView == null) {
            mFloatVideoView = new FloatVideoView(GlobalData.app());

            if (mViewLp == null) {
                mViewLp = new WindowManager.LayoutParams();
                mViewLp.type = WindowManager.LayoutParams.TYPE_PHONE;
                mViewLp.format = PixelFormat.RGBA_8888;
                mViewLp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                mViewLp.gravity = Gravity.LEFT | Gravity.TOP;
                mViewLp.width = mFloatVideoView.viewWidth;
                mViewLp.height = mFloatVideoView.viewHeight;
                // Keeps the window 10dp from the right edge: on a 1080px-wide screen with a 300px
                // window and dip2px(10) of 30, x = 1080 - 30 - 300 = 750.
                mViewLp.x = GlobalData.screenWidth - DisplayUtils.dip2px(10) - mViewLp.width;
                mViewLp.y = DisplayUtils.dip2px(46 + 12.33f);
                mViewLp.token = mFloatVideoView.getWindowToken();
            }

            mFloatVideoView.setParams(mViewLp);
            mWindowManager.addView(mFloatVideoView, mViewLp);
            if (CallStateManager.getsInstance().getEnginAdapter() != null) {
                // Existing renders are unbound first so the stream can be shown in the floating
                // view instead.
                CallStateManager.getsInstance().getEnginAdapter().unBindAllRender();
            }
            bindRender();
            EventBus.getDefault().register(this);
        }
    }

    private void bindRender() {
        // The binding is posted, so it may run after removeFloatVideoView; the mFloatVideoView
        // null checks inside cover that case.
        ThreadPool.runOnUi(new Runnable() {
            @Override
            public void run() {
                if (CallStateManager.getsInstance().isVideo()) {
                    Vector<User> users = CallStateManager.getsInstance().getJoinedUsers();

                    // The remote stream is chosen only with at least one joined user and a
                    // non-empty pending remote uid; outside a video call nothing is bound.
                    if (users != null
                            && users.size() >= 1
                            && CallStateManager.getsInstance().getEnginAdapter() != null
                            && !TextUtils.isEmpty(CallStateManager.getsInstance().getEnginAdapter()
                                    .getPendingRemoteUid()) && mFloatVideoView != null) {
                        String id = CallStateManager.getsInstance().getEnginAdapter().getPendingRemoteUid();
                        CallStateManager.getsInstance().getEnginAdapter()
                                .showVideoOfUid(mFloatVideoView.getViewContainer(), id, mFloatVideoView.viewWidth,
                                        mFloatVideoView.viewHeight, true, false);
                        mShowingId = id;
                    } else if (CallStateManager.getsInstance().getEnginAdapter() != null
                            && CallStateManager.getsInstance().getEnginAdapter().isLocalCreated()
                            && mFloatVideoView != null) {
                        // An empty uid selects the local view, used only once the local one has
                        // been created.
                        CallStateManager.getsInstance().getEnginAdapter()
                                .showVideoOfUid(mFloatVideoView.getViewContainer(), "", mFloatVideoView.viewWidth,
                                        mFloatVideoView.viewHeight, true, false);
                        mShowingId = "localView";
                    }
                }
            }
        });
    }

    public void removeRender() {
        if (CallStateManager.getsInstance().getEnginAdapter() != null) {
            CallStateManager.getsInstance().getEnginAdapter().unBindAllRender();
        }
        mShowingId = "";
    }

    public boolean removeFloatVideoView() {
        if (mFloatVideoView != null) {
            removeRender();
            mWindowManager.removeView(mFloatVideoView);
            mFloatVideoView = null;
            // Unlike FloatSpeakingWindow, the params are cleared too, so the next show works out
            // size and position again.
            mViewLp = null;
            EventBus.getDefault().unregister(this);
            return true;
        } else {
            return false;
        }
    }

    /**
     * EventBus calls this on the main thread while the window is registered; event types 5, 6, 9
     * and 10 unbind all renders and run bindRender again, and all other types are ignored.
     */
    public void onEventMainThread(MiEngineAdapter.ConferenceCallBackEvent event) {
        if (event != null) {
            switch (event.type) {
            case 5:
            case 6:
            case 9:
            case 10: {
                Log.d("FloatVideoWindow", "tuning test onEventMainThread active");
                removeRender();
                bindRender();
            }
                break;
            default:
                break;
            }
        }
    }

}
