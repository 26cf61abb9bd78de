/*
 * Supplies one frame of a GIF bundled as an app resource, as a bitmap for an Animemoji at a given
 * square size, through BaseImage. getBitmap checks the disk cache and, on a miss, decodes the
 * frame by resource id and sets mShouldSaveToDisk. The next processImageView call then saves that
 * bitmap to the disk cache on an AsyncTask and clears the flag. Its keys carry a "res_" prefix, so
 * they never match keys for a file-based image with the same name and size.
 */
package com.mi.suliao.business.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.cache.ImageCache;
import com.mi.suliao.business.common.Animemoji;
import com.mi.suliao.business.utils.GifDecoder;
import com.mi.suliao.business.utils.InputStreamLoader;
import com.mi.suliao.business.view.BaseImage;
import com.mi.suliao.log.VoipLog;

public class ResGifImage extends BaseImage {
	
	private int mSize;
	private Animemoji mAnimemoji;
	private boolean mShouldSaveToDisk = false;
	public Bitmap loadingBitmap = null;
	private ImageCache mImageCache;
	
	public ResGifImage(Animemoji animemoji, int size, ImageCache imageCache) {
		mAnimemoji = animemoji;
		mSize = size;
		mImageCache = imageCache;
	}
	
	public int getResId() {
		return mAnimemoji.getResId();
	}
	
	public int getFrame() {
		return mAnimemoji.getFrame();
	}
	
	public String getMemCacheKey() {
		// For example, name "smile" at size 48 gives "res_animemoji_smile_48"; the disk key is the
		// same.
		return "res_animemoji_" + mAnimemoji.getName() + "_" + String.valueOf(mSize);
	}
	
	public String getDiskCacheKey() {
		return "res_animemoji_" + mAnimemoji.getName() + "_" + String.valueOf(mSize);
	}
	
	public Bitmap getBitmap(ImageCache cache) {
		Bitmap bitmap = null;
		try {
			bitmap = cache.getBitmapFromDiskCache(getDiskCacheKey(), mSize, mSize, null);
			if (bitmap == null) {
				bitmap = decodeCertainFramFromGif(GlobalData.app(), getResId(), getFrame());
				mShouldSaveToDisk = true;
			}
		} catch(OutOfMemoryError ofm) {
			VoipLog.e(ofm);
		}
		return bitmap;
	}
	
	public Bitmap getLoadingBitmap() {
		return loadingBitmap;
	}
	
	public void processImageView(ImageView imageView, final Bitmap bm) {
		if (mShouldSaveToDisk) {
			// Cleared before the task starts, so one decode leads to at most one disk write.
			mShouldSaveToDisk = false;
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					mImageCache.addBitmapToDiskCache(getDiskCacheKey(), bm, Bitmap.CompressFormat.PNG, 100);
					return null;
				}
				
			}.execute();
		}
	}
	
	@Override
	public Bitmap getHttpBitmap(ImageCache cache) {
		return null;
	}
	
	@Override
	public int getAsyncLoadLevel() {
		return 1;
	}
	
	/**
	 * The frame to keep is set on the decoder before it reads the resource stream.
	 */
	static public Bitmap decodeCertainFramFromGif(Context context, int resourceId, int frame) {
		InputStreamLoader loader = new InputStreamLoader(resourceId);
		GifDecoder decoder = new GifDecoder();
		decoder.setDecodeCertainFrame(frame);
		decoder.read(loader.get());
		return decoder.getBitmap();
	}
}
