// Replacement for the gif library's animated drawable, over android.graphics.Movie: plays the
// GIF's frames while started; where Movie can't decode it, shows the first frame (BitmapFactory).
package com.xiaomi.channel.common.giflib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the whole stream into memory, rejects data that does not begin with the "GIF" signature,
 * and decodes it with Movie; if Movie gives no usable size, it keeps a still Bitmap instead, and
 * start() then does nothing. While playing, run() reschedules itself every 40 ms through
 * scheduleSelf and invalidates. Each draw picks the Movie frame for the time since start(), modulo
 * the GIF's duration, and scales it to the bounds. After recycle() it draws nothing.
 */
public class GifDrawable extends Drawable implements Animatable, Runnable {
    /** Time between two frames while playing, in ms. */
    private static final long FRAME_DELAY = 40;

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Movie mMovie;
    private Bitmap mFirstFrame;
    private final int mWidth;
    private final int mHeight;
    private boolean mPlaying;
    private long mStartTime;

    public GifDrawable(String path) throws IOException {
        this(new FileInputStream(path));
    }

    GifDrawable(InputStream in) throws IOException {
        byte[] data;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            data = out.toByteArray();
        } finally {
            in.close();
        }
        if (data.length < 6 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IOException("not a GIF");
        }
        mMovie = Movie.decodeByteArray(data, 0, data.length);
        if (mMovie != null && mMovie.width() > 0 && mMovie.height() > 0) {
            mWidth = mMovie.width();
            mHeight = mMovie.height();
        } else {
            mMovie = null;
            mFirstFrame = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (mFirstFrame == null) {
                throw new IOException("GIF could not be decoded");
            }
            mWidth = mFirstFrame.getWidth();
            mHeight = mFirstFrame.getHeight();
        }
    }

    @Override
    public void start() {
        if (!mPlaying && mMovie != null) {
            mPlaying = true;
            mStartTime = SystemClock.uptimeMillis();
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
        }
    }

    @Override
    public void stop() {
        if (mPlaying) {
            mPlaying = false;
            unscheduleSelf(this);
        }
    }

    @Override
    public boolean isRunning() {
        return mPlaying;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /** Frees the frames; the drawable draws nothing afterwards. */
    public void recycle() {
        stop();
        mMovie = null;
        if (mFirstFrame != null) {
            mFirstFrame.recycle();
            mFirstFrame = null;
        }
    }

    /** Next frame. */
    @Override
    public void run() {
        if (mPlaying) {
            invalidateSelf();
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (mWidth <= 0 || mHeight <= 0 || bounds.isEmpty()) {
            return;
        }
        if (mMovie != null) {
            int duration = mMovie.duration();
            mMovie.setTime(duration > 0 ? (int) ((SystemClock.uptimeMillis() - mStartTime) % duration) : 0);
            int saveCount = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / (float) mWidth, bounds.height() / (float) mHeight);
            mMovie.draw(canvas, 0, 0, mPaint);
            canvas.restoreToCount(saveCount);
        } else if (mFirstFrame != null && !mFirstFrame.isRecycled()) {
            canvas.drawBitmap(mFirstFrame, null, bounds, mPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
