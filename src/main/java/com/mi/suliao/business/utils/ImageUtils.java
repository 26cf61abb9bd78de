package com.mi.suliao.business.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;

import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.log.VoipLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public class ImageUtils {

    /** GIFs larger than this are not sent (the picker's message names 8 MB). */
    private static final long GIF_MAX_BYTES = 8L * 1024 * 1024;

    /** Level 1 compression: longest side at most 1280 pixels, JPEG quality 80. */
    private static final int COMPRESS_MAX_SIDE = 1280;
    private static final int COMPRESS_QUALITY = 80;

    /** Original photo path to its compressed copy, so a photo sent again is not compressed again. */
    private static final HashMap<String, String> sCompressCache = new HashMap<String, String>();

    public static boolean floatEquals(float a, float b) {
        return Math.abs(a - b) < 0.0001f;
    }

    /** A round avatar of size x size pixels, without a border. */
    public static Bitmap circleBitmap(Bitmap src, int size) {
        return circleBitmap(src, size, 0);
    }

    /** A round avatar of size x size pixels inside a white ring strokeWidth wide. */
    public static Bitmap circleBitmap(Bitmap src, int size, int strokeWidth) {
        return circleBitmap(src, size, strokeWidth, Color.WHITE);
    }

    /**
     * A size x size bitmap: the middle square of src scaled into a circle, inside a ring of
     * strokeColor strokeWidth wide (none for 0); transparent outside the circle.
     */
    public static Bitmap circleBitmap(Bitmap src, int size, int strokeWidth, int strokeColor) {
        if (src == null || size <= 0) {
            return src;
        }
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float center = size / 2f;
        canvas.drawCircle(center, center, center - strokeWidth, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, centerSquare(src), new Rect(0, 0, size, size), paint);
        if (strokeWidth > 0) {
            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(strokeWidth);
            ring.setColor(strokeColor);
            canvas.drawCircle(center, center, center - strokeWidth / 2f, ring);
        }
        return out;
    }

    /** A round bitmap as wide as the shorter side of src. */
    public static Bitmap getCircleBitmap(Bitmap src) {
        if (src == null) {
            return null;
        }
        return circleBitmap(src, Math.min(src.getWidth(), src.getHeight()), 0);
    }

    /** A size x size bitmap of the middle square of src, its corners rounded by a tenth of size. */
    public static Bitmap getRoundedCornerBitmap(Bitmap src, int size) {
        if (src == null || size <= 0) {
            return src;
        }
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float radius = size / 10f;
        canvas.drawRoundRect(new RectF(0, 0, size, size), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, centerSquare(src), new Rect(0, 0, size, size), paint);
        return out;
    }

    private static Rect centerSquare(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int side = Math.min(w, h);
        int left = (w - side) / 2;
        int top = (h - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    /** src scaled to width x height, smoothed when filter is set. */
    public static Bitmap scaleBitmapToDesire(Bitmap src, int width, int height, boolean filter) {
        if (src.getWidth() == width && src.getHeight() == height) {
            return src;
        }
        return Bitmap.createScaledBitmap(src, width, height, filter);
    }

    /** The bitmap turned upright as the EXIF orientation of the photo file says. */
    public static Bitmap rotateBitmap(Bitmap bitmap, String filePath) {
        if (bitmap == null || filePath == null) {
            return bitmap;
        }
        float degrees;
        try {
            int orientation = new ExifInterface(filePath).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            degrees = ImageExifUtils.exifOrientationToDegrees(orientation);
        } catch (IOException e) {
            return bitmap;
        }
        if (floatEquals(degrees, 0f)) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                true);
    }

    /** Whether uri is a GIF file larger than the 8 MB that may be sent. */
    public static boolean isGIFSizeExceed(Context context, Uri uri) {
        String path = uri.getPath();
        if (path == null || !"gif".equals(FileUtils.getFileType(path))) {
            return false;
        }
        return new File(path).length() > GIF_MAX_BYTES;
    }

    /** Writes bitmap to path as a JPEG of quality 90 and returns path, or null when it could not be written. */
    public static String saveToLocal(Bitmap bitmap, String path) {
        boolean saved;
        try {
            OutputStream out = new FileOutputStream(path);
            try {
                saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            VoipLog.e(e);
            return null;
        }
        return saved ? path : null;
    }

    /** The image shrunk by a power of two until its longer side is at most maxSide. */
    public static Bitmap getBitmapWithMax(InputStreamLoader loader, int maxSide) {
        BitmapFactory.Options bounds = ImageLoader.getBitmapSize(loader);
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > maxSide) {
            sample *= 2;
        }
        int w = bounds.outWidth / sample;
        int h = bounds.outHeight / sample;
        return ImageLoader.decode(loader, w * h, new BitmapFactory.Options());
    }

    /**
     * Before a photo is sent in normal quality (level 1): a JPEG copy no longer than 1280 pixels on
     * its longer side replaces it in att (localPath, fileSize, mimeType). GIFs and photos that are
     * small enough are sent as they are. A photo compressed before reuses its copy.
     */
    public static void preprocessImagesFileWithCache(Attachment att, int level) throws IOException {
        String original = att.localPath;
        if (original == null || "gif".equals(FileUtils.getFileType(original))) {
            return;
        }
        String compressed;
        synchronized (sCompressCache) {
            compressed = sCompressCache.get(original);
        }
        if (compressed == null || !new File(compressed).isFile()) {
            InputStreamLoader loader = new InputStreamLoader(original);
            BitmapFactory.Options bounds;
            try {
                bounds = ImageLoader.getBitmapSize(loader);
            } finally {
                loader.close();
            }
            if (Math.max(bounds.outWidth, bounds.outHeight) <= COMPRESS_MAX_SIDE) {
                return;
            }
            Bitmap bitmap;
            try {
                bitmap = getBitmapWithMax(loader, COMPRESS_MAX_SIDE);
            } finally {
                loader.close();
            }
            if (bitmap == null) {
                throw new IOException("cannot decode " + original);
            }
            bitmap = rotateBitmap(bitmap, original);
            compressed = AttachmentUtils.newFilePath(".jpg");
            OutputStream out = new FileOutputStream(compressed);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, out);
            } finally {
                out.close();
            }
            synchronized (sCompressCache) {
                sCompressCache.put(original, compressed);
            }
        }
        att.localPath = compressed;
        att.fileSize = (int) new File(compressed).length();
        att.mimeType = "image/jpeg";
    }

    /** Forgets the compressed copies; the files stay, as sent messages point at them. */
    public static void clearImageCompressCache() {
        synchronized (sCompressCache) {
            sCompressCache.clear();
        }
    }
}
