/*
 * Provides one horizontal barrage row with a single-line name view. processView binds a message:
 * it stores the message, counts its text length, checks whether the current account sent it and
 * installs a click listener. initSpeed must run after processView, because it reads the stored
 * message and length to set mSpeed.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.event.FirstShootItemClickEvent;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.model.DriftBottleMsg;
import com.mi.suliao.business.utils.CommonUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.controller.CallActionController;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.milinkclient.MLinkStatusObserver;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

public class ShootItem extends LinearLayout {

    protected DrawSideLineTextView mNameTv;
    protected DriftBottleMsg mMsg;
    private int msgLength;
    public static final int BASIC_SPEED = 3;
    public int mSpeed;
    public int mIndex;
    public boolean mIsMyself;
    /**
     * Shared by all items; holds the message whose click last posted a call action event.
     */
    public static DriftBottleMsg sCurrentMsg;
    public ShootItem(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);

        mNameTv = new DrawSideLineTextView(getContext(), null);
        mNameTv.setSingleLine(true);
        addView(mNameTv);
        
    }

    public void setImageWorker(ImageWorker imageWorker) {

    }

    public void processView(final DriftBottleMsg msg) {
        mMsg = msg;
        // Stored for initSpeed, which turns it into a speed step.
        msgLength = CommonUtils.getLengthDistinguishChinese( msg.getText() );
        // True when the sender id equals the current account's voip id.
        mIsMyself = VTAccountManager.getInstance().getVoipIdAsLong() == msg.getFromId();
        
        User user = UserCache.getInstance().getUserByVoipId(msg.getFromId());
		String name = "";
		if (user != null && !TextUtils.isEmpty(user.getDisplayName())) {
			name = user.getDisplayName();
		}
        if (!TextUtils.isEmpty(name)) {
        }
     
        setOnClickListener(new OnClickListener() {
            
            @Override  
            public void onClick(View v) {
                // Clicks that CommonUtils reports as fast repeats are dropped.
                if (!CommonUtils.isFastDoubleClick()) {
                    if (!MLinkStatusObserver.getInstance().isConnected()) {
                        // Showing the toast does not end the handler; the event logic below still
                        // runs.
                        ToastUtils.showToast(GlobalData.app(), GlobalData.app().getString(R.string.reach_peer_error));
                    }
                    // 还未发送过弹幕时，只通知首次点击
                    if (!VTAccountManager.getInstance().hasSendBarrage()) {
                        EventBus.getDefault().post(new FirstShootItemClickEvent());
                    } else {
                        // Clicking one's own message posts nothing.
                        if (!mIsMyself) {
                            MobclickAgent.onEvent(GlobalData.app(), "click_message");
                            CallActionController.CallActionEvent callActionEvent = new CallActionController.CallActionEvent(
                                    95);
                            // The event is marked outgoing and targets the message's sender id.
                            callActionEvent.isOut = true;
                            callActionEvent.uuid = msg.getFromId();
                            VoipLog.v("ShootItem onClick uuid=" + callActionEvent.uuid);
                            EventBus.getDefault().post(callActionEvent);
                            sCurrentMsg = msg;
                        }
                    }
                }
                
            }
        });
    }

    /**
     * Example: length 20 gives 20/9 = 2, so speed 5; length 40 gives 4, so 7; length 5 gives 0,
     * raised to 2, so 5.
     */
    public void initSpeed() {
        // 子弹移动速度分3档：5 到 7
        mSpeed = normalizeSpeed( msgLength ) + BASIC_SPEED;
        VoipLog.v( "on_text = " + mMsg.getText() + " length = " + msgLength + " speed = " + mSpeed );
    }
    
    /**
     * Integer division by 9, clamped to 2..4, so zero and negative lengths give 2 and anything
     * from 36 up gives 4.
     */
    public int normalizeSpeed(int length) {
        int speed = length / 9;
        if( speed >= 4 ) {
            speed = 4;
        } else if( speed < 2 ) {
            speed = 2;
        }
        return speed;
    }

}
