/*
 * Builds a LayerDrawable from bitmap tiles so a large picture can be drawn as several smaller
 * bitmaps. The file variant decodes region by region with a BitmapRegionDecoder, downsampled by
 * calculateInSampleSize toward a 1000 by 1500 target, and stacks the tiles at offsets taken from
 * their decoded sizes. The bitmap variant cuts an in-memory bitmap into fixed-size squares. Each
 * tile is a top-left gravity BitmapDrawable shifted into place with a layer inset.
 */
package com.mi.suliao.business.utils;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.log.VoipLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ViewUtils {

    // 按区域解码图片文件，切块后拼成LayerDrawable
    @SuppressLint("NewApi")
    public static Drawable getLayerDrawable(Resources res, String filePath, int size) {
        // Returns null for an empty path, a missing file, an I/O failure or out-of-memory. Once
        // created, the decoder is recycled in the finally block on every path.
        LayerDrawable lDrawable = null;
        if (!TextUtils.isEmpty(filePath)) {
            BitmapRegionDecoder mBitmapRegionDecoder = null;
            try {
                File picFile = new File(filePath);
                if (!picFile.exists())
                    return null;

                // The bounds-only pass reads the dimensions without allocating pixels. The same
                // Options object is then reused for every region decode, so each tile comes out
                // downsampled by the chosen sample size.
                Options parseBoundsOptions = new Options();
                parseBoundsOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, parseBoundsOptions);
                float width = parseBoundsOptions.outWidth;
                float height = parseBoundsOptions.outHeight;
                int actualSampleSize = ViewUtils.calculateInSampleSize(parseBoundsOptions, 1000, 1500);

                parseBoundsOptions.inSampleSize = actualSampleSize;

                InputStream is = GlobalData.app().getContentResolver().openInputStream(Uri.fromFile(picFile));
                try {
                    mBitmapRegionDecoder = BitmapRegionDecoder.newInstance(is, false);
                } finally {
                    is.close();
                }

                // Tile counts come from the full-resolution size. For example, a 2500 by 1200
                // image with size 1000 gives 3 columns and 2 rows, so each tile spans at most size
                // source pixels before downsampling.
                int verticalCount = (int) Math.ceil(height / size);
                int horizonalCount = (int) Math.ceil(width / size);
                List<Drawable> listDrawable = new ArrayList<Drawable>();

                // Tiles are laid out as equal fractions of the image, not fixed pixel steps. In
                // the example, columns start at 0, 833 and 1666 pixels, and the last ends at 2500.
                float verticalInc = 1 / (float) verticalCount;
                float horizonalInc = 1 / (float) horizonalCount;

                float vPercent = 0f;
                int vCount = 0;
                int hCount = 0;
                int bmpWidth = 0, bmpHeight = 0;
                List<Integer> leftList = new ArrayList<Integer>();
                List<Integer> topList = new ArrayList<Integer>();
                int top = 0;
                int left;
                if (mBitmapRegionDecoder != null) {
                    while (vPercent < 1f) {
                        left = 0;
                        hCount = 0;
                        float ePercent = vPercent + verticalInc;
                        // Clamping keeps the last region's edge on the image border despite float
                        // rounding in the running sum.
                        ePercent = ePercent > 1f ? 1f : ePercent;
                        float hPercent = 0;
                        while (hPercent < 1f) {
                            float ePh = hPercent + horizonalInc;
                            ePh = ePh > 1f ? 1f : ePh;
                            Bitmap bmp = mBitmapRegionDecoder.decodeRegion(new Rect((int) (hPercent * width),
                                    (int) (vPercent * height), (int) (ePh * width), (int) (ePercent * height)),
                                    parseBoundsOptions);
                            BitmapDrawable bmpDrawable = new BitmapDrawable(res, bmp);
                            bmpWidth = bmp.getWidth();
                            bmpHeight = bmp.getHeight();

                            bmpDrawable.setGravity(Gravity.TOP | Gravity.LEFT);
                            listDrawable.add(bmpDrawable);

                            if (vPercent < 1f && ePercent > 1f) {
                                ePercent = 1f;
                            }

                            // Offsets are accumulated from the decoded bitmap sizes, not from
                            // source coordinates, so they already match the downsampled tiles.
                            leftList.add(left);
                            topList.add(top);
                            hCount++;
                            hPercent += horizonalInc;
                            left += bmpWidth;
                        }
                        vCount++;
                        vPercent += verticalInc;

                        // The row height is taken from the last tile decoded in the row.
                        top += bmpHeight;
                    }

                    Drawable[] arayDrawable = new Drawable[listDrawable.size()];
                    listDrawable.toArray(arayDrawable);
                    int step = size / actualSampleSize;
                    lDrawable = new LayerDrawable(arayDrawable);
                    int k = 0;
                    // Layers were added row by row, so v * horizonalCount + h and the running
                    // index k point at the same tile when every row holds horizonalCount tiles.
                    for (int v = 0; v < vCount; v++) {
                        for (int h = 0; h < hCount; h++) {
                            lDrawable.setLayerInset(v * horizonalCount + h, leftList.get(k), topList.get(k), 0, 0);
                            k++;
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                lDrawable = null;
                VoipLog.e(e);
            } catch (IOException e) {
                lDrawable = null;
                VoipLog.e(e);
            } catch (OutOfMemoryError e) {
                lDrawable = null;
                VoipLog.e(e);
            } finally {
                if (mBitmapRegionDecoder != null) {
                    mBitmapRegionDecoder.recycle();
                }
            }

        }
        return lDrawable;
    }

    /**
     * Doubles the sample size while the half-size area divided by its square still exceeds the
     * requested area. For example, 4000 by 3000 against 1000 by 1500 stops at 2, since 750 times
     * 1000 is 750000, below 1500000. Images within both limits keep 1.
     */
    public static int calculateInSampleSize(Options options, int reqWidth, int reqHeight) {
        
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) * (halfWidth / inSampleSize) > (reqHeight * reqWidth)) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    // 使用drawable把图片切成size*size的块，拼起来
    public static Drawable getLayerDrawable(Resources res, Bitmap bitmap, int size) {
        // A null bitmap gives null. Running out of memory while cutting tiles is logged and also
        // gives null.
        if (bitmap != null) {
            int verticalCount = (int) Math.ceil(bitmap.getHeight() / (float) size);
            int horizonalCount = (int) Math.ceil(bitmap.getWidth() / (float) size);
            BitmapDrawable[] bmpDrawableAray = new BitmapDrawable[verticalCount * horizonalCount];
            try {
                int top = 0;
                for (int v = 0; v < verticalCount; v++) {
                    top = v * size;
                    int hSize = size;
                    // The last row and column take the remainder; for example, a 2500 pixel width
                    // with size 1000 gives widths 1000, 1000 and 500.
                    if (v == verticalCount - 1) {
                        hSize = bitmap.getHeight() - top;
                    }
                    for (int h = 0; h < horizonalCount; h++) {

                        int left = h * size;
                        int wSize = size;
                        if (h == horizonalCount - 1) {
                            wSize = bitmap.getWidth() - left;
                        }

                        Bitmap bmp = Bitmap.createBitmap(bitmap, left, top, wSize, hSize);
                        BitmapDrawable bmpDrawable = new BitmapDrawable(res, bmp);
                        bmpDrawable.setGravity(Gravity.TOP | Gravity.LEFT);
                        bmpDrawableAray[v * horizonalCount + h] = bmpDrawable;
                    }
                }
            } catch (OutOfMemoryError err) {
                VoipLog.e(err);
                return null;
            }

            LayerDrawable lDrawable = new LayerDrawable(bmpDrawableAray);
            for (int v = 0; v < verticalCount; v++) {
                for (int h = 0; h < horizonalCount; h++) {
                    // Offsets here are exact multiples of size because every tile except the last
                    // in each direction is exactly size pixels.
                    lDrawable.setLayerInset(v * horizonalCount + h, h * size, v * size, 0, 0);
                }
            }
            return lDrawable;
        }
        return null;
    }
}
