/*
 * Builds one tile view per mask for a gallery, mapping each display position through
 * mMaskDisplayOrder to a mask index that picks the icon, the name and the cache key. Icons come
 * from the shared LRU cache when present; otherwise they are decoded for a 250 by 190 area and
 * cached. Clicking a tile marks it selected through onViewSelected, which restores the previous
 * tile's look, and then asks MaskManager to preview that mask. Every getView call inflates a new
 * view, so nothing is recycled.
 */
package com.mi.suliao.business.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.manager.MaskManager;
import com.mi.suliao.business.utils.ImageLoader;
import com.mi.suliao.business.utils.LRUCache;
import com.mi.suliao.log.VoipLog;

public class MaskGalleryAdapter {
    private LayoutInflater mInflater;
    
    //用于管理icon,索引引用
    private LRUCache<Integer,Bitmap> mMaskIconLRUCache;
    
    private String[] mNameIDs = null;
    private int[] mMaskIconIds = null;
    /**
     * Display position of the last clicked tile, 0 before any click.
     */
    private int mCurrentSelectedItem = 0;
    /**
     * Only the currently highlighted view, matched by identity in onViewSelected.
     */
    private View mLastSelView = null;
    private MaskManager mMM;
	private int[] mMaskDisplayOrder;
    
    public MaskGalleryAdapter(LRUCache<Integer,Bitmap> maskiconlrucache, int[] maskiconids, String[] nameids, MaskManager mm, int[] orders){
        this.mNameIDs = nameids;
        mMaskIconIds = maskiconids;
        mInflater = LayoutInflater.from(GlobalData.app());
        mMaskIconLRUCache = maskiconlrucache;
        mMM = mm;
        this.mMaskDisplayOrder = orders;
    }
    public View getView(final int position){
        final View convertView = mInflater.inflate(2130903120, null);
        ImageView mMaskIconView = (ImageView)convertView.findViewById(R.id.mask_icon);
        TextView mMaskIconName = (TextView)convertView.findViewById(R.id.mask_name);
        
        //LRU来管理内存
        if(mMaskIconLRUCache != null && 
        		mMaskIconLRUCache.getAll().size() > mMaskDisplayOrder[position] && mMaskDisplayOrder.length > position &&
        		mMaskIconLRUCache.get(mMaskDisplayOrder[position]) != null) {
            // The cached bitmap is used only when the cache holds more entries than the mask index
            // and has an entry for it. Mask index 3 needs at least 4 cached entries.
            mMaskIconView.setImageBitmap(mMaskIconLRUCache.get(mMaskDisplayOrder[position]));
        }else {
            //作了下溢出控制
            Bitmap bitmap = getBitMapFromRes(mMaskIconIds[mMaskDisplayOrder[position % mMaskIconIds.length]], 250, 190);
            // On a miss, position is first wrapped by the icon count, then mapped through the
            // order to an icon id and decoded for an area of 250 times 190, which is 47500.
            mMaskIconView.setImageBitmap(bitmap);
            if(mMaskIconLRUCache != null) {
                // Cached under the mask index, so later tiles for the same mask can reuse it.
                mMaskIconLRUCache.put(mMaskDisplayOrder[position], bitmap);
            }
        }
        mMaskIconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mMaskIconName.setText(mNameIDs[mMaskDisplayOrder[position]]);
        
        convertView.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View v) {  
                // Highlighting runs first, then the preview is set for the mapped mask index, not
                // the display position.
                onViewSelected(convertView, position);
                mMM.setPreviewMask(mMaskDisplayOrder[position]);  
                VoipLog.v("setMask, getView");
            }  
          });  
        
        return convertView;
    }
    /**
     * Acts only when a different view is clicked. The old tile loses its border and gets one text
     * and background color pair, and the new tile gets the same two colors swapped.
     */
    public void onViewSelected(View convertView, int position){
        if(mLastSelView != convertView){
            if(null != mLastSelView){
                mLastSelView.findViewById(R.id.item_border).setVisibility(View.GONE);
                
                TextView text = (TextView)mLastSelView.findViewById(R.id.mask_name);
			    text.setTextColor(GlobalData.app().getResources().getColor(2131230942));
			    text.setBackgroundColor(GlobalData.app().getResources().getColor(2131230855));
            }
            mCurrentSelectedItem = position;
            convertView.findViewById(R.id.item_border).setVisibility(View.VISIBLE);
            mLastSelView = convertView;
            
            TextView text = (TextView)convertView.findViewById(R.id.mask_name);
		    text.setTextColor(GlobalData.app().getResources().getColor(2131230855));
		    text.setBackgroundColor(GlobalData.app().getResources().getColor(2131230942));
        }
    }

    /**
     * Passes the pixel area instead of width and height.
     */
    public static Bitmap getBitMapFromRes(int resId, int reqWidth, int reqHeight) throws OutOfMemoryError{
        return ImageLoader.getBitmap(resId, reqWidth * reqHeight, GlobalData.app());
    }
    
    public int getCurrentSelectedItem(){
        return mCurrentSelectedItem;
    }
}
