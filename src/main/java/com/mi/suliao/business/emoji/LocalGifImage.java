/*
 * Supplies one frame of a GIF file on disk as a bitmap for an Animemoji at a given square size,
 * through the BaseImage interface. getBitmap tries the disk cache first and, on a miss, decodes
 * the frame and sets mShouldSaveToDisk. A following processImageView call sees that flag and
 * writes the decoded bitmap to the disk cache on an AsyncTask. Network loading is not used, so
 * getHttpBitmap returns null.
 */
package com.mi.suliao.business.emoji;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.mi.suliao.business.cache.ImageCache;
import com.mi.suliao.business.common.Animemoji;
import com.mi.suliao.business.utils.GifDecoder;
import com.mi.suliao.business.utils.InputStreamLoader;
import com.mi.suliao.business.view.BaseImage;
import com.mi.suliao.log.VoipLog;

public class LocalGifImage extends BaseImage {
	private int mSize;
	private Animemoji mAnimemoji;
	private boolean mShouldSaveToDisk = false;
	public Bitmap loadingBitmap = null;
	private ImageCache mImageCache;
	
	public LocalGifImage(Animemoji animemoji, int size, ImageCache imageCache) {
		mAnimemoji = animemoji;
		mSize = size;
		mImageCache = imageCache;
	}
	
	public String getPath() {
		return mAnimemoji.getFilePath();
	}
	
	public int getFrame() {
		return mAnimemoji.getFrame();
	}
	
	public String getMemCacheKey() {
		// Memory and disk keys are identical; for example, name "smile" at size 48 gives
		// "animemoji_smile_48".
		return "animemoji_" + mAnimemoji.getName() + "_" + String.valueOf(mSize);
	}
	
	public String getDiskCacheKey() {
		return "animemoji_" + mAnimemoji.getName() + "_" + String.valueOf(mSize);
	}
	
	public Bitmap getBitmap(ImageCache cache) {
		Bitmap bitmap = null;
		try {
			bitmap = cache.getBitmapFromDiskCache(getDiskCacheKey(), mSize, mSize, null);
			if (bitmap == null) {
				bitmap = decodeCertainFrameFromGif(getPath(), getFrame());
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
			// Cleared before the task starts, so each decode is saved at most once.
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
	 * The target frame must be set before read so the decoder knows which frame to keep.
	 */
	static public Bitmap decodeCertainFrameFromGif(String path, int frame) {
		InputStreamLoader loader = new InputStreamLoader(path);
		GifDecoder decoder = new GifDecoder();
		decoder.setDecodeCertainFrame(frame);
		decoder.read(loader.get());
		return decoder.getBitmap();
	}
}
