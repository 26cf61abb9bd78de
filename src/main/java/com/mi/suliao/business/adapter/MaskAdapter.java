/*
 * Pager adapter that shows one image per id in mResIds and recycles ImageViews through mViews.
 * destroyItem detaches a page, drops its bitmap and pools the view. instantiateItem reuses a
 * pooled view, or creates one, and decodes a bitmap for a 300 by 300 area. The container must be a
 * MaskViewPager, and the page count stays 0 until mResIds is assigned.
 */
package com.mi.suliao.business.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.utils.ImageLoader;
import com.mi.suliao.business.view.MaskViewPager;

import java.util.ArrayList;
import java.util.List;

public class MaskAdapter extends PagerAdapter {
	
	/**
	 * Pool of detached ImageViews; instantiateItem takes from the front and destroyItem adds to
	 * the end.
	 */
	public List<ImageView> mViews = new ArrayList<ImageView>();
	Context mContext;
	/**
	 * Not set in this class; while it is null, getCount returns 0.
	 */
	int[] mResIds;
	
	public MaskAdapter(Context context) {
		mContext = context;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((MaskViewPager)container).removeView((ImageView)object);
		((ImageView) object).setImageBitmap(null);
		// The view is pooled with its bitmap already cleared, so the pool holds no decoded images.
		mViews.add((ImageView) object);
	}

	@Override
	public int getCount() {
		return mResIds == null ? 0 : mResIds.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView image;
		if(mViews.size() > 0){
			image = mViews.remove(0);
		}
		else {
			image = new ImageView(mContext);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// The modulo keeps the index inside mResIds; for any position below getCount it equals the
		// position.
		image.setImageBitmap(getBitMapFromRes(mResIds[position % mResIds.length], 300, 300));
		((MaskViewPager)container).addView(image);
		
		return image;
	}
	
    /**
     * Passes the pixel area rather than the two sides: 300 by 300 becomes 90000.
     */
    public static Bitmap getBitMapFromRes(int resId, int reqWidth, int reqHeight) throws OutOfMemoryError{
       return ImageLoader.getBitmap(resId, reqWidth * reqHeight, GlobalData.app());
    }
}
