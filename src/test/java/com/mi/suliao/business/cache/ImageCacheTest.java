/*
 * Exercises the image caches under Robolectric's native graphics mode, so bitmaps are really
 * encoded, decoded and sized. The first test fills a 30-byte DiskLruCache with 10-byte entries and
 * checks eviction order and reopening. The second stores a bitmap on disk under a URL key and
 * reads it back at full size, downscaled, and through the memory cache. The third serves a PNG
 * from the loopback HTTP server and checks that a small first load still leaves the full-size
 * image cached.
 */
package com.mi.suliao.business.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.manager.ImageCacheManager;
import com.mi.suliao.business.view.HttpImage;
import com.mi.suliao.stub.http.LoopbackHttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest {

    @Test
    public void diskCacheDropsLeastRecentlyUsedPastItsSize() {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lru_test");
        DiskLruCache cache = DiskLruCache.open(dir, 30);
        cache.put("a", new byte[10]);
        cache.put("b", new byte[10]);
        cache.put("c", new byte[10]);
        // Reading a makes it recently used, so when d brings the total to 40 bytes over the
        // 30-byte limit, b is the oldest untouched entry and is the one evicted.
        assertNotNull(cache.get("a"));
        cache.put("d", new byte[10]);

        assertNull(cache.get("b"));
        // Eviction also removes b's file from the cache directory.
        assertTrue(!new File(dir, "b").exists());
        assertNotNull(cache.get("a"));
        assertNotNull(cache.get("d"));
        // Reopened, the cache finds its entries again.
        assertNotNull(DiskLruCache.open(dir, 30).get("c"));
    }

    @Test
    public void imageStoredUnderItsUrlIsReadBack() {
        GlobalData.initialize(RuntimeEnvironment.getApplication());
        ImageCache cache = ImageCacheManager.get(GlobalData.app(),
                new ImageCache.ImageCacheParams("common_image_cache_2", 1024 * 1024));
        // Looking the cache up by name returns the instance registered with the params, so later
        // tests share it.
        assertSame(cache, ImageCacheManager.get(GlobalData.app(), "common_image_cache_2"));

        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        String key = DiskLruCache.getCommonUrlDiskKey("http://files.example/pic.png");
        cache.addBitmapToDiskCache(key, bmp, Bitmap.CompressFormat.PNG, 100);

        assertTrue(new File(cache.getDiskLruCache().getCacheFilePath(key)).exists());
        Bitmap full = cache.getBitmapFromDiskCache(key, 0, 0, null);
        assertEquals(40, full.getWidth());
        assertEquals(Color.RED, full.getPixel(5, 5));
        // Asked for about 20x15 pixels, it is read at half size.
        assertEquals(20, cache.getBitmapFromDiskCache(key, 20, 15, null).getWidth());

        cache.addBitmapToMemCache("pic", full);
        assertSame(full, cache.getBitmapFromMemCache("pic"));
    }

    @Test
    public void photoFirstShownSmallIsCachedAtFullSize() {
        GlobalData.initialize(RuntimeEnvironment.getApplication());
        ImageCache cache = ImageCacheManager.get(GlobalData.app(),
                new ImageCache.ImageCacheParams("common_image_cache_2", 1024 * 1024));
        Bitmap photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        String url = "http://kssws.ks-cdn.com/bucket/small-then-full.png";
        LoopbackHttpServer.put(url, png.toByteArray(), "image/png");

        // a list cell loads it at about 20x15 pixels
        HttpImage cell = new HttpImage(url);
        // Width 20 and height 15 are a quarter of the 80x60 source on each side; getFromHttp lets
        // this load reach the loopback server.
        cell.width = 20;
        cell.height = 15;
        cell.getFromHttp = true;
        assertEquals(20, cell.getBitmap(cache).getWidth());

        // the viewer asks for it at its own size and finds it in the cache
        assertEquals(80, new HttpImage(url).getBitmap(cache).getWidth());
    }
}
