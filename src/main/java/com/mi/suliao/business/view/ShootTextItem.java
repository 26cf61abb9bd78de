/*
 * Provides the text item for the shooting pool: one single-line, centred TextView whose background
 * and text colour depend on the sender. processView fills it for a message and measures it with no
 * size limit, so ShootManager can read the measured width and place the item off the right edge
 * before any layout pass.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.model.DriftBottleMsg;
import com.mi.suliao.business.utils.DisplayUtils;

public class ShootTextItem extends ShootItem{

protected TextView mTv;

    /**
     * Builds the text view once; each reuse from the pool only changes its text, colours and size.
     */
    public ShootTextItem(Context context) {
        super(context);
        mTv = new TextView(getContext());
        mTv.setSingleLine(true);
        addView(mTv);
        mTv.setGravity(Gravity.CENTER);
    }

    @Override
    public void processView(DriftBottleMsg msg) {
        // The base class handles the message first. setTextSize with no unit takes sp, so the text
        // is 14sp.
        super.processView(msg);
        long id = msg.getFromId();
        setTextColor(mTv , id);
        mTv.setTextSize(14);
        mTv.setText(msg.getText());

        //measure the view ,get view's width and height
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // UNSPECIFIED in both directions lets the single line take its full natural width instead
        // of being cut to a parent's size.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Measuring now, before the item is added to mRootView, is what gives getMeasuredWidth a
        // value when ShootManager sets the margins.
        measure(widthSpec, heightSpec);
    }
    final int PADDING = DisplayUtils.dip2px(5);

    /**
     * Messages from this account get their own style. Other senders get one of eight styles chosen
     * by id % 8, so a sender keeps one colour across messages: id 1234567 gives 7 and id 16 gives
     * 0.
     */
    public void setTextColor(TextView tv , long id) {
        Resources mRes = GlobalData.app().getResources();
        int colorFlag = 0;

        int textColor = 0;
        if(id != VTAccountManager.getInstance().getVoipIdAsLong()) {
                //set text background and text color
                colorFlag = (int) (id % 8);
                switch (colorFlag) {
                    case 0:
                        tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_senttxt_blue));
                        textColor = mRes.getColor(R.color.ugc_drift_color_blue);
                        break;
                    case 1:
                        tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_senttxt_yellow));
                        textColor = mRes.getColor(R.color.ugc_drift_color_yellow);
                        break;
                    case 2:
                        tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_senttxt_orange));
                        textColor = mRes.getColor(R.color.ugc_drift_color_orange);
                        break;
                    case 3:
                        tv.setBackgroundDrawable(getResources().getDrawable(2130837555));
                        textColor = mRes.getColor(R.color.ugc_drift_color_green);
                        break;
                    case 4:
                        tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_senttxt_light_blue));
                        textColor = mRes.getColor(R.color.ugc_drift_color_light_blue);
                        break;
                    case 5:
                        tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_senttxt_purple));
                        textColor = mRes.getColor(R.color.ugc_drift_color_purple);
                        break;
                    case 6:
                        tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_senttxt_pink));
                        textColor = mRes.getColor(R.color.ugc_drift_color_pink);
                        break;
                    case 7:
                        tv.setBackgroundDrawable(getResources().getDrawable(2130837558));
                        textColor = mRes.getColor(R.color.ugc_drift_color_old_rose);
                        break;
                    // Reached by negative ids, since Java's % keeps the sign: id -3 gives -3 and
                    // falls to the blue style.
                    default:
                        tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_senttxt_blue));
                        textColor = mRes.getColor(R.color.ugc_drift_color_blue);
                }
        } else {
            tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_senttxt_more));
            textColor = mRes.getColor(R.color.ugc_drift_color_more);
        }
        tv.setTextColor(textColor);
    }
}
