/*
 * Draws text with a coloured outline by rendering it twice in one onDraw: first bold and stroked
 * in an outline colour, then plain in white on top. setDrawSideLine turns the mode on and picks
 * the outline colour from a palette of five that is shared by all instances and loaded once from
 * the first instance's resources. With the mode off, onDraw is an ordinary single pass.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.mi.suliao.R;

import java.lang.reflect.Field;

public class DrawSideLineTextView extends TextView{
	private boolean mDrawSideLine = false;
	private int mOutColor = Color.BLACK;
	private int mInColor = Color.RED;
	/**
	 * Static, so the first constructor's context fixes the palette for all later instances.
	 */
	private static int[] TEXT_COLORS1 = null;
	private TextPaint mTextPaint;
	public DrawSideLineTextView(Context context,AttributeSet attrs) {
		super(context, attrs);
		mTextPaint = getPaint();
		if(TEXT_COLORS1==null){
			TEXT_COLORS1 = new int[5];
			TEXT_COLORS1[0] = context.getResources().getColor(R.color.name_color1);
			TEXT_COLORS1[1] = context.getResources().getColor(R.color.name_color2);
			TEXT_COLORS1[2] = context.getResources().getColor(R.color.name_color3);
			TEXT_COLORS1[3] = context.getResources().getColor(R.color.name_color4);
			TEXT_COLORS1[4] = context.getResources().getColor(R.color.name_color5);
		}
	}
	
	public void setDrawSideLine(boolean drawSideLine,long group_id){
		mDrawSideLine = drawSideLine;
		if(!drawSideLine){
			// Turning the mode off also resets colour to black and size to 16dp, discarding
			// earlier settings.
			setTextColor(Color.BLACK);
			setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		}else{
			mInColor = Color.WHITE;
			// The outline colour cycles with the group id. For example, group_id 12 gives 12 % 5 =
			// 2, which is name_color3.
			mOutColor = TEXT_COLORS1[(int)(group_id%5)];
			
			setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.33f);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		if(mDrawSideLine){
			// Draw the outline pass first, then the fill pass on top
			setTextColorUseReflection(mOutColor);
			mTextPaint.setStrokeWidth(1);
			mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			mTextPaint.setFakeBoldText(true);
			// The outline colour comes only from the stroke width and fake bold. Later, the fill
			// pass sets stroke width to 0 and clears the shadow so it draws only the inner text.
			mTextPaint.setShadowLayer(1f, 0, 0, 0);
			super.onDraw(canvas);


			
			setTextColorUseReflection(mInColor);
			mTextPaint.setStrokeWidth(0);
			mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			mTextPaint.setFakeBoldText(false);
			mTextPaint.setShadowLayer(0, 0, 0, 0);
		}
	    // Always runs, so in outline mode the text is drawn twice and the second pass covers the
	    // centre of the first.
	    super.onDraw(canvas);
	}
	
	/**
	 * Writes TextView's private current colour field directly instead of calling setTextColor. If
	 * the field lookup fails, the exception is printed and only the paint colour changes.
	 */
	private void setTextColorUseReflection(int color) {  
	    Field textColorField;  
	    try {  
	        textColorField = TextView.class.getDeclaredField("mCurTextColor");  
	        textColorField.setAccessible(true);  
	        textColorField.set(this, color);  
	        textColorField.setAccessible(false);  
	    } catch (NoSuchFieldException e) {  
	        e.printStackTrace();  
	    } catch (IllegalArgumentException e) {  
	        e.printStackTrace();  
	    } catch (IllegalAccessException e) {  
	        e.printStackTrace();  
	    }  
	    mTextPaint.setColor(color);  
	}
}
