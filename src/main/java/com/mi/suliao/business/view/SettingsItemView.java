/*
 * Provides a settings row that inflates layout_settings_item into itself and gives visual press
 * feedback. On ACTION_DOWN the pressed top and bottom views are shown in place of the normal ones,
 * and the text background becomes white. On ACTION_UP or ACTION_CANCEL this is reversed, and the
 * background returns to light_grey2.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.suliao.R;

public class SettingsItemView extends RelativeLayout {
	private View mRootView;
	private TextView itemText;
	private View bottomPressed;
	private View topPressed;
	private View bottom;
	private View top;
	
	public SettingsItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With attachToRoot true, inflate returns the root passed in, so mRootView is this view
		// itself and the touch listener below sits on the row.
		mRootView = LayoutInflater.from(context).inflate(R.layout.layout_settings_item, this, true);
		init(context);
	}
	
	private void init(final Context context) {
		itemText = (TextView) mRootView.findViewById(R.id.settings_item_content);
		bottomPressed = mRootView.findViewById(R.id.bottom_pressed);
		topPressed = mRootView.findViewById(R.id.top_pressed);
		bottom = mRootView.findViewById(R.id.bottom);
		top = mRootView.findViewById(R.id.top);
		
		// Views are looked up once here; the listener only toggles their visibility.
		mRootView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					bottomPressed.setVisibility(View.VISIBLE);
					topPressed.setVisibility(View.VISIBLE);
					bottom.setVisibility(View.GONE);
					top.setVisibility(View.GONE);
					itemText.setBackgroundColor(context.getResources().getColor(R.color.white));
				}
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    bottomPressed.setVisibility(View.GONE);
                    topPressed.setVisibility(View.GONE);
                    bottom.setVisibility(View.VISIBLE);
                    top.setVisibility(View.VISIBLE);
                    itemText.setBackgroundColor(context.getResources().getColor(R.color.light_grey2));
                }
				// Returning false leaves the event unconsumed, so the row's own onTouchEvent still
				// runs after the visual swap.
				return false;
			}
		});
	}
}
