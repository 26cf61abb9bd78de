/*
 * A top-bar text button whose size and colors come from a styled type. The constructor reads the
 * type and wrap_content attributes. It applies the fixed bar-button width and height unless
 * wrap_content is set, forces single-line centered 12 dp text, and lets setType pick text colors
 * and background.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import com.mi.suliao.R;

public class TopButtonV6 extends MLTextView {

    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_LIGHT = 1;
    public static final int TYPE_BLACK = 2;
    public static final int TYPE_NIGHT = 3;
    public static final int TYPE_RECHARGE = 4;
    public static final int TYPE_YELLOW = 5;

    /**
     * Applied in dp units by the constructor's setTextSize call.
     */
    static final float TOP_BUTTON_TEXT_SIZE = 12f;
    private int mType = 0;

    public TopButtonV6(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.TopButton);
        mType = a.getInteger(R.styleable.TopButton_type, TYPE_NORMAL);
        //默认wrap_content的宽度
        boolean wrapContent = a.getBoolean(R.styleable.TopButton_wrap_content, false);
        // Both attributes are read before recycling; the TypedArray must not be used after this.
        a.recycle();

        Resources res = getResources();
        if(!wrapContent){
            setWidth((int) res.getDimension(R.dimen.top_bar_btn_w));
            setHeight((int) res.getDimension(R.dimen.top_bar_btn_h));
        }
        setSingleLine(true);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, TOP_BUTTON_TEXT_SIZE);
        setGravity(Gravity.CENTER);
        setType(mType);
    }

    public void setLongMode(boolean isLongMode) {
        Resources res = getResources();
        if(isLongMode){
            // Only the width switches; the height set by the constructor stays.
            setWidth((int) res.getDimension(R.dimen.top_bar_btn_w_long_mode));
        }else{
            setWidth((int) res.getDimension(R.dimen.top_bar_btn_w));
        }
    }

    public void setType(int type) {
        mType = type;
        ColorStateList csl = null;
        switch (mType){
            case TYPE_LIGHT:
                csl = getResources().getColorStateList(R.color.top_button_text_black);
                setBackgroundResource(R.drawable.topbar_button_selector_white);
                break;
            case TYPE_BLACK:
                csl = getResources().getColorStateList(R.color.top_button_text_black);
                setBackgroundResource(R.drawable.topbar_button_selector_light);
                break;
            case TYPE_NIGHT:
                csl = getResources().getColorStateList(R.color.top_button_text_black);
                setBackgroundResource(R.drawable.topbar_button_selector_night);
                break;
            case TYPE_NORMAL:
                csl = getResources().getColorStateList(R.color.top_button_text_normal);
                setBackgroundResource(R.drawable.topbar_button_selector);
                break;
            // TYPE_RECHARGE, TYPE_YELLOW and unknown values match no case. Since csl stays null,
            // the previous background and text color are kept.
            default:
                break;
        }

        if (csl != null) {
            setTextColor(csl);
        }
    }
}
