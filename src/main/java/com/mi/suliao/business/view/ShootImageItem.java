/*
 * Adds to ShootItem a padded ImageView with a light_grey2 background, placed after the name text,
 * and stores the ImageWorker it is given.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.widget.ImageView;

import com.mi.suliao.R;
import com.mi.suliao.business.utils.DisplayUtils;

public class ShootImageItem extends ShootItem {
    private ImageView mIv;
    private ImageWorker mImageWorker;
    /**
     * One dip converted to pixels once, when the class loads.
     */
    public static final int PADDING_SIZE = DisplayUtils.dip2px(1f);
    public ShootImageItem(Context context) {
        super( context );
        mIv = new ImageView( getContext() );
        mIv.setPadding( PADDING_SIZE, PADDING_SIZE, PADDING_SIZE, PADDING_SIZE );
        mIv.setBackgroundResource( R.color.light_grey2 );
        addView(mIv);

    }
    @Override
    public void setImageWorker(ImageWorker imageWorker) {
        mImageWorker = imageWorker;
    }

}
