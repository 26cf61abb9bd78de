/*
 * Compound view that inflates an icon above a name label, sets the icon drawable, its background,
 * the text and both top margins from DouDouView styled attributes, and dims the icon to half alpha
 * while the view is disabled.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mi.suliao.R;

public class DoudouViewV6 extends LinearLayout {
	private ImageView mDoudouIconIv;
	private TextView mDoudouNameTv;
	public boolean isChangeColorPressed = true;

	public DoudouViewV6(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);

		LayoutParams lps = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(lps);

		inflate(ctx, R.layout.doudou_item_view_v6, this);

		setGravity(Gravity.CENTER_HORIZONTAL);
		setOrientation(VERTICAL);

		mDoudouIconIv = (ImageView) findViewById(R.id.iv_doudou_icon);
		mDoudouNameTv = (TextView) findViewById(R.id.tv_doudou_name);

		// Attribute indices within R.styleable.DouDouView
		TypedArray a = ctx.obtainStyledAttributes(attrs,
				R.styleable.DouDouView);
		// Attribute slots read here: 0 icon, 1 icon background, 3 name text, 2 icon top margin, 4
		// text top margin. A 0 result means the attribute was not given.
		int iconId = a
				.getResourceId(0, 0);

		int iconBgId = a.getResourceId(
				1, 0);
		int nameTextId = a
				.getResourceId(3, 0);

		int imgTopMargin = a.getDimensionPixelSize(
				2, 0);
		int textTopMargin = a.getDimensionPixelSize(
				4, 0);

		if (iconId > 0) {
			mDoudouIconIv.setImageDrawable(getContext().getResources().getDrawable(iconId));
		}
		// Without an icon background attribute, the icon gets doudou_view_bg;
		// clearDefaultBackground can remove it later.
		if(iconBgId>0){
		    mDoudouIconIv.setBackgroundDrawable(getContext().getResources().getDrawable(iconBgId));
		}else{
		    mDoudouIconIv.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.doudou_view_bg));
		}
		 
		// The same dimension is used for both left and right margins, so the icon stays centred.
		int leftMargin = getContext().getResources().getDimensionPixelSize(R.dimen.doudou_view_img_left_margin);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(leftMargin, imgTopMargin, leftMargin, 0);
		mDoudouIconIv.setLayoutParams(lp);

		if (nameTextId > 0) {
			mDoudouNameTv.setText(nameTextId);
		}

		// The label keeps its inflated layout params unless a non-zero top margin was given.
		if (textTopMargin != 0) {
			lps = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lps.setMargins(0, textTopMargin, 0, 0);
			mDoudouNameTv.setLayoutParams(lps);
		}

		// Recycled only after every index has been read; reading after recycle is not allowed.
		a.recycle();
	}

	public ImageView getDoudouImageView() {
		return mDoudouIconIv;
	}

	public TextView getDoudouNameTv() {
		return mDoudouNameTv;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// Runs on every state change. Setting isChangeColorPressed to false leaves the icon's
		// alpha at whatever it last was.
		if (isChangeColorPressed) {
			if (!isEnabled()) {
				mDoudouIconIv.setAlpha(0.5f);
			} else {
				mDoudouIconIv.setAlpha(1.0f);
			}
		}
	}

	public void clearDefaultBackground() {
		this.setBackgroundDrawable(null);
		mDoudouIconIv.setBackgroundDrawable(null);
	}

	/**
	 * Size is taken in raw pixels; zero or negative values are ignored.
	 */
	public void setNameTextSize(float size) {
		if (mDoudouNameTv != null && size > 0) {
			mDoudouNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
