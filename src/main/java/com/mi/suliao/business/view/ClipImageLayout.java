/*
 * A crop screen: a zoomable image view with a crop-border overlay on top, both filling the layout
 * and both given the same horizontal padding. Callers supply the image with setBitmap. doCutImage
 * then takes the clipped region from the zoom view and writes it to a file as JPEG.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;

import java.io.FileOutputStream;
import java.io.IOException;

public class ClipImageLayout extends RelativeLayout {
    private ClipZoomImageView mZoomImageView;
    private ClipImageBorderView mClipImageView;

    /**
     * Holds 58 dp until the constructor converts it to pixels.
     */
    private int mHorizontalPadding = 58;

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mZoomImageView = new ClipZoomImageView(context);
        mClipImageView = new ClipImageBorderView(context);

        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        this.addView(mZoomImageView, lp);
        // Added after the zoom view, so the border is drawn on top of the image.
        this.addView(mClipImageView, lp);

        // Converts dp to pixels for this screen; at density 3.0, 58 dp becomes 174 px.
        mHorizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mHorizontalPadding,
                getResources().getDisplayMetrics());
        mZoomImageView.setHorizontalPadding(mHorizontalPadding);
        mZoomImageView.setBackgroundColor(GlobalData.app().getResources().getColor(R.color.black));
        mClipImageView.setHorizontalPadding(mHorizontalPadding);
    }

    public void setHorizontalPadding(int dp) {
        // Only stores the value. Both children received their padding in the constructor, so this
        // call does not change them.
        mHorizontalPadding = dp;
    }

    /**
     * Returns the bitmap cut out of the zoom view.
     */
    private Bitmap clip() {
        return mZoomImageView.clip();
    }

    public void setBitmap(Bitmap bitmap) {
        mZoomImageView.setImageBitmap(bitmap);
    }

    public boolean doCutImage(String filePath) {
        FileOutputStream out = null;
        Bitmap bmp =null;
        try {
            bmp = clip();
            if(bmp == null)
                throw new RuntimeException("clip fail");
            out = new FileOutputStream(filePath);
            // Written as JPEG at quality 50, whatever the file name's extension.
            bmp.compress(Bitmap.CompressFormat.JPEG, 50, out);
            out.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null){
                try{
                out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
            }
            // The clipped bitmap is recycled on every path, so the file is the only lasting
            // result.
            if(bmp != null)
                bmp.recycle();
        }

        return false;
    }
}
