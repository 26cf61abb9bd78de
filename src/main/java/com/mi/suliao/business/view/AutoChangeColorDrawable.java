/*
 * A bitmap drawable that paints its whole shape in one color while pressed or selected and removes
 * the tint when only enabled. onStateChange builds a color matrix whose RGB output is a constant
 * offset taken from mColorFilterValue and whose alpha comes from the bitmap, so transparent areas
 * stay transparent.
 */
package com.mi.suliao.business.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;

public class AutoChangeColorDrawable extends BitmapDrawable{
    
    /**
     * Holds -1 until setColorFileterValue is called, and that value is used if a press happens
     * first.
     */
    private int mColorFilterValue = -1;
    
    public AutoChangeColorDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        // Pressed or selected tints the drawable; enabled clears the tint only when neither is
        // present. This initial set holds only state_enabled, so the drawable starts with no tint.
        this.setState(new int[] {  
                android.R.attr.state_enabled});
    }
    
    public static AutoChangeColorDrawable createAutoChangeColorDrawable (Resources res, int resourceId) {
       // The resource must decode to a BitmapDrawable, or the cast throws ClassCastException.
       BitmapDrawable bmpDrawable = (BitmapDrawable) res.getDrawable(resourceId);
       Bitmap bmp = bmpDrawable.getBitmap();
       return new AutoChangeColorDrawable(res, bmp);
    }
    
    @Override
    public boolean isStateful() {
        return true;
    }

    public void setColorFileterValue(int filtervalue) {
        mColorFilterValue = filtervalue;
    }
    
    @Override
    protected boolean onStateChange(int[] stateSet) {
        // Makes the result independent of state order: once pressed or selected has tinted, a
        // later state_enabled in the same set doesn't clear it.
        boolean tinted = false;
        for (int state : stateSet) {  
            switch (state) {  
            case android.R.attr.state_pressed:
            case android.R.attr.state_selected: {  
                // 按下或选中时把图片染成设定的颜色
                int rFactor = (mColorFilterValue & 0x00ff0000)/65535;
                int gFactor = (mColorFilterValue & 0x0000ff00)/255;
                // The blue offset is the low byte of the color value, used as it is.
                int bFactor = mColorFilterValue & 0x000000ff;
                
                // The RGB rows have zero coefficients, so each output channel is only its offset.
                // The alpha row copies source alpha, which keeps the bitmap's outline.
                float[] matrix = new float[] {
                        0.0f, 0.0f, 0.0f, 0.0f, rFactor,  
                        0.0f, 0.0f, 0.0f, 0.0f, gFactor,  
                        0.0f, 0.0f, 0.0f, 0.0f, bFactor,  
                        0.0f, 0.0f, 0.0f, 1.0f, 0.0f,  
                };
                final ColorFilter filter = new ColorMatrixColorFilter(matrix);  
                this.setColorFilter(filter);
                tinted = true;
            }  
            break;  
            case android.R.attr.state_enabled: {
                if (!tinted) {
                    this.setColorFilter(null);
                }
            }  
            break;  
            default:  
                break;  
            }  
        }  
        // Always reports a change, so the drawable is redrawn after every state update, even when
        // the filter stayed the same.
        return true;  
    }
    
    
}
