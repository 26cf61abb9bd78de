/*
 * A RelativeLayout title bar that inflates voip_title_bar into itself, paints the default title
 * background, and forces a fixed height. It exposes the back button, bottom line, title text and
 * right buttons. The child views are looked up in onFinishInflate, so the setters only work after
 * inflation has finished. When the bar sits in an Activity, the back button finishes it by
 * default, and setBackBtnOnClickListener replaces that behaviour.
 */
package com.mi.suliao.business.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.utils.DisplayUtils;

public class VoipTitleBar extends RelativeLayout {

    private Context mContext;
    private ImageView mBackImageBtn;
    private View mBottomLine;
    private TextView titleText;
    private ImageView mRightImageBtn;
    private TextView mRightTextBtn;

    public VoipTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Kept for resource lookups and for the Activity check in onFinishInflate.
        mContext = context;
        inflate(mContext, R.layout.voip_title_bar, this);
        setBackgroundColor(mContext.getResources().getColor(R.color.title_bar_default_bg_color));
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is always exactly title_bar_height, whatever the parent asks for; the width spec
        // passes through unchanged.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                mContext.getResources().getDimensionPixelSize(R.dimen.title_bar_height), MeasureSpec.EXACTLY));
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mBackImageBtn = (ImageView) findViewById(R.id.title_back_btn);
        // Only an Activity context gets the default finish action; other contexts leave the back
        // button without a listener.
        if (mContext instanceof Activity) {
            mBackImageBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((Activity) mContext).finish();
                }
            });
        }
        mBottomLine = findViewById(R.id.title_bottom_line);
        // The title id comes from a different R class than the other child views.
        titleText = (TextView) findViewById(com.xiaomi.yellowpage.R.id.title_text);
        mRightImageBtn = (ImageView) findViewById(R.id.title_right_btn);
        mRightTextBtn = (TextView) findViewById(R.id.title_right_text_btn);
    }
    
    /**
     * 设置返回按钮的点击事件
     * @param listener
     */
    public void setBackBtnOnClickListener(View.OnClickListener listener){
        // Replaces the default finish listener set in onFinishInflate.
        mBackImageBtn.setOnClickListener(listener);
    } 

    
    public void setEnableBackButton(boolean enabled) {
        mBackImageBtn.setEnabled(enabled);
    }

    public void setBottomLineVisibility(int visibility) {
        mBottomLine.setVisibility(visibility);
    }

    public void hide() {
        // GONE rather than INVISIBLE, so the bar stops taking layout space.
        setVisibility(View.GONE);
    }

    /**
     * set title with res id
     * 
     * @param movieTitleId
     */
    public void setTitle(int movieTitleId) {
        titleText.setText(movieTitleId);
    }
    
    /**
     * set title with string
     * 
     * @param movieTitle
     */
    public void setTitle(String movieTitle) {
        titleText.setText(movieTitle);
    }

    /**
     * With isEllipsize, the title is cut to fit 173.33 dp in pixels, measured with the title's own
     * paint, and ends with an ellipsis; otherwise it is set unchanged.
     */
    public void setTitle(String movieTitle, boolean isEllipsize) {
        if (isEllipsize) {
            movieTitle = TextUtils.ellipsize(movieTitle, titleText.getPaint(),
                    DisplayUtils.dip2px(173.33f), TextUtils.TruncateAt.END).toString();
        }
        setTitle(movieTitle);
    }
    
    public ImageView getRightImageBtn() {
        return mRightImageBtn;
    }
    
    public TextView getRightTextBtn() {
        return mRightTextBtn;
    }

}
