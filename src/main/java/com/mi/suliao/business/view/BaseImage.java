package com.mi.suliao.business.view;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.mi.suliao.business.cache.ImageCache;

/**
 * An image that ImageWorker loads into an ImageView: its cache keys, how to read it (cache, file,
 * network) and what to do with the view once it is loaded.
 */
public abstract class BaseImage {
    /**
     * When set, getBitmap may fetch the image from the network itself.
     */
    public boolean getFromHttp = false;
    /**
     * When set, preLoadCheck may load the image on the calling (UI) thread.
     */
    public boolean doLoadInUiThread = false;

    /**
     * Told the size of a loaded image.
     */
    public interface LoadImageSuccessListener extends com.mi.suliao.business.view.LoadImageSuccessListener {
    }

    public abstract String getMemCacheKey();

    public abstract String getDiskCacheKey();

    /**
     * Reads the image from the caches or local files; runs on a worker thread.
     */
    public abstract Bitmap getBitmap(ImageCache imageCache);

    /**
     * Fetches the image from the network when getBitmap had none; runs on a worker thread.
     */
    public abstract Bitmap getHttpBitmap(ImageCache imageCache);

    /**
     * Shown while the image loads; null leaves the view as it is.
     */
    public abstract Bitmap getLoadingBitmap();

    /**
     * Called on the UI thread once the load ended, with null when it failed.
     */
    public abstract void processImageView(ImageView imageView, Bitmap bitmap);

    /**
     * 0 loads on the common image threads, 1 on the slow-decode thread.
     */
    public abstract int getAsyncLoadLevel();

    /**
     * Lets an image show itself at once; true means it is shown and no load is needed.
     */
    public boolean preLoadCheck(ImageCache imageCache, ImageView imageView) {
        return false;
    }

    public boolean needGetFromHttp() {
        return getFromHttp;
    }

    /**
     * True for images too large for one bitmap: the worker then shows them in tiles.
     */
    public boolean isGetLayerDrawable(ImageCache imageCache) {
        return false;
    }
}
