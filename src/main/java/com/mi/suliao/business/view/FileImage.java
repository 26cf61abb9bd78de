/*
 * Describes a bitmap loaded from a local file: getBitmap decodes the file, limited by width*height
 * pixels or in full when either size is zero, then runs the optional filter on it. The memory
 * cache key adds the filter id and size to the path, the disk key is the path alone, and
 * processImageView only reports the decoded size to an optional listener.
 */
package com.mi.suliao.business.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.cache.ImageCache;
import com.mi.suliao.business.utils.BitmapReader;
import com.mi.suliao.business.utils.DisplayUtils;
import com.mi.suliao.business.utils.ImageLoader;

public class FileImage extends BaseImage {
	public String filePath;
	/**
	 * Every constructor assigns width and height, so these 80dp defaults are always replaced.
	 */
	public int width = DisplayUtils.dip2px(80);
	public int height =  DisplayUtils.dip2px(80);
	
	public BitmapFilter filter = null;
	public Bitmap loadingBitmap = null;
	public Bitmap.Config config = null;
	
	
	private LoadImageSuccessListener loadListener;
	
	public FileImage(String filepath, int width, int height){
		this(filepath, width, height, null);
	}
	
	public FileImage(String filepath, int width, int height, Bitmap.Config config){
		this.filePath = filepath;
		this.width = width;
		this.height = height;
		this.config = config;
		
	}
	
	public FileImage(String filepath){
		// A zero size makes getBitmap decode the whole file.
		this(filepath, 0, 0, null);
	}
	
	public void setLoadImageListener(LoadImageSuccessListener ls){
		this.loadListener = ls;
	}

	@Override
	public Bitmap getBitmap(ImageCache imageCache) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config;
		
		Bitmap b = null;
		if(width > 0 && height > 0)
		{
			b = ImageLoader.getBitmap(filePath, width*height, options);
		}else
		{
			b = BitmapReader.decodeBmpFromFile(filePath, options);
		}
		
		if(b != null && filter != null){
			b = filter.filter(b, GlobalData.app());
		}
		
		return b;
	}

	@Override
	public String getMemCacheKey() {
		// With no filter and a 160x160 size, path p gives the key p-160X160, so one file at two
		// sizes or with two filters gets two memory entries.
		return filePath+ 
				(filter != null ? filter.getId() :"")+
				"-" + width + "X" + height;
	}

	@Override
	public String getDiskCacheKey() {
		return filePath;
	}
	
	@Override
	public Bitmap getLoadingBitmap() {
		return loadingBitmap;
	}

	@Override
	public Bitmap getHttpBitmap(ImageCache imageCache) {
		// Always null, since this image has no network source.
		return null;
	}
	
	
	@Override
	public void processImageView(ImageView imageView, Bitmap bmp) {
		
		if(loadListener != null){
			if(bmp != null){
				loadListener.successLoadImage(bmp.getWidth(), bmp.getHeight());
			}else{
				// A failed load is still reported, as a size of 0x0.
				loadListener.successLoadImage(0, 0);
			}
		}
	}
	
	@Override
	public int getAsyncLoadLevel() {
		return 0;
	}

}
