/*
 * Runs image loads on shared thread pools and hands results back to the UI thread, where only the
 * newest request for a view is applied. loadImage cancels the view's earlier load, tries the
 * memory cache and preLoadCheck, shows the loading bitmap, then records a LoadTask in the static
 * sTasks map and queues it while paused or submits it. The task reads tiles or a bitmap on a pool
 * thread and posts deliver, which applies the result only if sTasks still holds that task for the
 * view. mWaiting and mRunning track this worker's own tasks for resume and stop.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.cache.AvatarBmpCache;
import com.mi.suliao.business.cache.ImageCache;
import com.mi.suliao.log.VoipLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads BaseImages into ImageViews off the UI thread: memory cache first, then the image's own
 * getBitmap, then its network fetch. A view shows only the last image asked for it.
 */
public class ImageWorker {
    /**
     * Level 0 images share the common threads; level 1 (slow decodes) get their own thread.
     */
    private static final ExecutorService sPool = Executors.newFixedThreadPool(3);
    /**
     * Being single-threaded, it runs level 1 loads one after another in submission order.
     */
    private static final ExecutorService sSlowPool = Executors.newSingleThreadExecutor();
    /**
     * The pending load of each view, across all workers.
     */
    private static final Map<ImageView, LoadTask> sTasks = new WeakHashMap<ImageView, LoadTask>();
    /**
     * Tile side in pixels for decodeTiles; tiles at the right and bottom edges are cut shorter to
     * fit the image.
     */
    private static final int TILE_SIZE = 2048;

    public final AvatarBmpCache avatarBmpCache = new AvatarBmpCache();

    private final Context mContext;
    private ImageCache mImageCache;
    private boolean mFadeIn = true;
    private boolean mPaused;
    private boolean mStopped;
    /**
     * Tasks held back by pause until resume submits them; mRunning keeps submitted tasks until
     * deliver removes them.
     */
    private final List<LoadTask> mWaiting = new ArrayList<LoadTask>();
    private final List<LoadTask> mRunning = new ArrayList<LoadTask>();
    /**
     * Every tile set this worker has shown, kept so recycleLayerDrawable can free their bitmaps.
     */
    private final List<LayerDrawable> mLayerDrawables = new ArrayList<LayerDrawable>();

    public ImageWorker(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setImageCache(ImageCache imageCache) {
        mImageCache = imageCache;
    }

    public ImageCache getImageCache() {
        return mImageCache;
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeIn = fadeIn;
    }

    public void loadImage(BaseImage image, ImageView imageView) {
        if (image == null || imageView == null) {
            return;
        }
        // Cancelling first means any result still coming from the view's previous load is
        // discarded.
        cancel(imageView);
        Bitmap cached = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(image.getMemCacheKey());
        if (cached != null) {
            imageView.setImageBitmap(cached);
            image.processImageView(imageView, cached);
            return;
        }
        if (image.preLoadCheck(mImageCache, imageView)) {
            return;
        }
        if (image.getLoadingBitmap() != null) {
            imageView.setImageBitmap(image.getLoadingBitmap());
        }
        // The task becomes the view's entry in sTasks before it can run, and deliver applies its
        // result only while it is still that entry.
        LoadTask task = new LoadTask(image, imageView);
        synchronized (sTasks) {
            sTasks.put(imageView, task);
        }
        if (mPaused) {
            mWaiting.add(task);
        } else {
            submit(task);
        }
    }

    private void submit(LoadTask task) {
        mRunning.add(task);
        // future is set only after submit returns; a cancel arriving earlier just marks the task
        // cancelled, which run checks on entry.
        task.future = (task.image.getAsyncLoadLevel() == 1 ? sSlowPool : sPool).submit(task);
    }

    public void cancel(ImageView imageView) {
        // removeTask acts on any worker's task for the view, but only this worker's lists are
        // cleaned.
        LoadTask task = removeTask(imageView);
        if (task != null) {
            mWaiting.remove(task);
            mRunning.remove(task);
        }
    }

    /**
     * Drops the pending load of imageView, whichever worker started it.
     */
    public static void cancelWork(ImageView imageView) {
        removeTask(imageView);
    }

    private static LoadTask removeTask(ImageView imageView) {
        LoadTask task;
        synchronized (sTasks) {
            task = sTasks.remove(imageView);
        }
        if (task != null) {
            task.cancelled = true;
            if (task.future != null) {
                // cancel(false) does not interrupt a load already running; the cancelled flag lets
                // run skip the network fetch and deliver drop the result.
                task.future.cancel(false);
            }
        }
        return task;
    }

    /**
     * New loads wait (e.g. while a list flings) until resume.
     */
    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
        if (mStopped) {
            return;
        }
        for (LoadTask task : new ArrayList<LoadTask>(mWaiting)) {
            // Tasks cancelled while waiting were marked by removeTask and are dropped here instead
            // of being run.
            if (!task.cancelled) {
                submit(task);
            }
        }
        mWaiting.clear();
    }

    /**
     * Cancels every load of this worker; later loads still run.
     */
    public void stop() {
        // Copies both lists first because cancel removes from them during the loop.
        List<LoadTask> all = new ArrayList<LoadTask>(mRunning);
        all.addAll(mWaiting);
        for (LoadTask task : all) {
            ImageView view = task.viewOrNull();
            if (view != null) {
                cancel(view);
            }
            // Marked directly as well, which covers tasks whose view was already collected and so
            // could not be reached through sTasks.
            task.cancelled = true;
        }
        mRunning.clear();
        mWaiting.clear();
    }

    /**
     * Frees the tiles of the large images this worker showed.
     */
    public void recycleLayerDrawable() {
        for (LayerDrawable ld : mLayerDrawables) {
            for (int i = 0; i < ld.getNumberOfLayers(); i++) {
                Drawable d = ld.getDrawable(i);
                // A view still showing one of these drawables would then draw recycled bitmaps, so
                // call this only once they are off screen.
                if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
                    ((BitmapDrawable) d).getBitmap().recycle();
                }
            }
        }
        mLayerDrawables.clear();
    }

    /**
     * Cuts the file into tiles no larger than TILE_SIZE, laid out at their places.
     */
    private LayerDrawable decodeTiles(String path) {
        BitmapRegionDecoder decoder = null;
        List<Drawable> tiles = new ArrayList<Drawable>();
        try {
            decoder = BitmapRegionDecoder.newInstance(path, false);
            int w = decoder.getWidth();
            int h = decoder.getHeight();
            List<Rect> rects = new ArrayList<Rect>();
            // Example: a 5000x3000 image gives tiles at left 0, 2048, 4096 and top 0, 2048, six in
            // all, the last column 904 wide and the bottom row 952 high.
            for (int top = 0; top < h; top += TILE_SIZE) {
                for (int left = 0; left < w; left += TILE_SIZE) {
                    Rect r = new Rect(left, top, Math.min(w, left + TILE_SIZE), Math.min(h, top + TILE_SIZE));
                    Bitmap tile = decoder.decodeRegion(r, null);
                    if (tile != null) {
                        // A rect is kept only with its tile, so the two lists stay index-aligned
                        // for the insets below; a region that fails to decode leaves a hole.
                        rects.add(r);
                        tiles.add(new BitmapDrawable(mContext.getResources(), tile));
                    }
                }
            }
            decoder.recycle();
            LayerDrawable ld = new LayerDrawable(tiles.toArray(new Drawable[tiles.size()]));
            for (int i = 0; i < rects.size(); i++) {
                Rect r = rects.get(i);
                // Insets place each tile within the full image bounds: a tile of the 904-wide
                // right column gets left inset 4096 and right inset 0.
                ld.setLayerInset(i, r.left, r.top, w - r.right, h - r.bottom);
            }
            return ld;
        } catch (Exception e) {
            VoipLog.e("decodeTiles " + path, e);
            // Both failure paths free the decoder and every tile decoded so far.
            freeTiles(decoder, tiles);
            return null;
        } catch (OutOfMemoryError e) {
            VoipLog.e("decodeTiles " + path, e);
            freeTiles(decoder, tiles);
            return null;
        }
    }

    private static void freeTiles(BitmapRegionDecoder decoder, List<Drawable> tiles) {
        if (decoder != null) {
            decoder.recycle();
        }
        for (Drawable d : tiles) {
            ((BitmapDrawable) d).getBitmap().recycle();
        }
        tiles.clear();
    }

    private class LoadTask implements Runnable {
        final BaseImage image;
        private final WeakReference<ImageView> viewRef;
        /**
         * volatile because cancelling callers set it while run reads it on a pool thread.
         */
        volatile boolean cancelled;
        Future<?> future;

        LoadTask(BaseImage image, ImageView view) {
            this.image = image;
            this.viewRef = new WeakReference<ImageView>(view);
        }

        ImageView viewOrNull() {
            return viewRef.get();
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            Bitmap bmp = null;
            LayerDrawable tiles = null;
            try {
                // Tiles are tried only for HttpImages already in the disk cache; an empty path or
                // a failed decode falls back to the bitmap path.
                if (image instanceof HttpImage && image.isGetLayerDrawable(mImageCache)) {
                    String path = ((HttpImage) image).getLocalFilePath(mImageCache);
                    tiles = path.length() > 0 ? decodeTiles(path) : null;
                }
                if (tiles == null) {
                    bmp = image.getBitmap(mImageCache);
                    // The network is tried only when getBitmap found nothing, the load is still
                    // wanted and the image asks for it.
                    if (bmp == null && !cancelled && image.needGetFromHttp()) {
                        bmp = image.getHttpBitmap(mImageCache);
                    }
                    if (bmp != null && mImageCache != null) {
                        mImageCache.addBitmapToMemCache(image.getMemCacheKey(), bmp);
                    }
                }
            } catch (OutOfMemoryError e) {
                // The error is logged and the result is still posted, so processImageView hears of
                // the load even when nothing was read.
                VoipLog.e("ImageWorker load " + image.getMemCacheKey(), e);
            }
            final Bitmap result = bmp;
            final LayerDrawable layered = tiles;
            // Views may only be changed on the UI thread, so the result is handed to the UI
            // handler.
            GlobalData.globalUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(result, layered);
                }
            });
        }

        private void deliver(Bitmap bmp, LayerDrawable layered) {
            mRunning.remove(this);
            ImageView view = viewRef.get();
            if (cancelled || view == null) {
                return;
            }
            synchronized (sTasks) {
                // A newer loadImage or a cancel for this view has replaced or removed the entry,
                // so this outdated result is discarded.
                if (sTasks.get(view) != this) {
                    return;
                }
                sTasks.remove(view);
            }
            if (layered != null) {
                mLayerDrawables.add(layered);
                view.setImageDrawable(layered);
            } else if (bmp != null) {
                view.setImageBitmap(bmp);
            }
            // The 200 ms fade plays only when something new was shown.
            if (mFadeIn && (bmp != null || layered != null)) {
                AlphaAnimation fade = new AlphaAnimation(0f, 1f);
                fade.setDuration(200);
                view.startAnimation(fade);
            }
            // Called even with null so the image can react to a failed load; for a tiled image bmp
            // is null here as well.
            image.processImageView(view, bmp);
        }
    }
}
