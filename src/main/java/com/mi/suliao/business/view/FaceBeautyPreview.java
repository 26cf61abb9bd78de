/*
 * Shows the front camera's preview on this SurfaceView after passing each frame through the native
 * YUV2ARGB routine, which also gets a face-beauty flag from settings. surfaceCreated opens the
 * camera. The camera previews into an off-screen SurfaceTexture and fills one reused callback
 * buffer, and surfaceChanged sizes an RGB_565 bitmap to the chosen preview size. onPreviewFrame
 * copies each frame, hands the buffer back and posts the conversion to the background handler,
 * which writes the pixels into the bitmap and draws it rotated 90 degrees onto the surface.
 * startBackgroundThread must run before any frame is drawn, and mLock keeps drawing apart from the
 * bitmap recycling in surfaceDestroyed.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.preference.SettingsPreferenceUtils;

import java.io.IOException;
import java.util.List;

public class FaceBeautyPreview extends SurfaceView implements Camera.PreviewCallback,
        SurfaceHolder.Callback {
    private static final String TAG = "FaceBeautyPreview";

    /**
     * Texture name used only to build mSurfaceTexture; nothing in this class draws from that
     * texture.
     */
    private static final int MAGIC_TEXTURE_ID = 10;

    static {
        // Loads the library that provides YUV2ARGB once, when the class is initialized; if it
        // cannot be found, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("FaceBeautyPreview");
    }

    /**
     * Requested preview size; openCamera replaces it with the closest supported size, and that
     * size then sets the callback buffer, mBitmap and the size given to the native conversion.
     */
    private int mPreviewWidth = 640;
    private int mPreviewHeight = 480;
    private SurfaceHolder mHolder;
    private Camera mCamera;

    private SurfaceTexture mSurfaceTexture;

    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;

    private int mSurfaceWidth;
    private int mSurfaceHeight;
    /**
     * Bytes in one preview frame, set in openCamera from the preview size and format;
     * onPreviewFrame allocates each copy at this length.
     */
    private int mBufferSize;
    /**
     * The only buffer given to the camera, so it fills at most one frame at a time, and frames
     * that arrive while the buffer is out are dropped.
     */
    private byte[] mBuffer;
    /**
     * Static, so every instance shares this one lock; it guards mBitmap between the drawing task
     * and surfaceDestroyed.
     */
    private static Object mLock = new Object();

    private Bitmap mBitmap;

    public FaceBeautyPreview(Context context) {
        super(context);
        init();
    }

    public FaceBeautyPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // 因为没有Surface，需要SurfaceTexture才能启动相机
        mSurfaceTexture = new SurfaceTexture(MAGIC_TEXTURE_ID);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        VoipLog.v(TAG, "surfaceCreated");
        openCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        VoipLog.v(TAG, "surfaceDestroyed");
        // The camera is closed first so no new frames are queued, then the bitmap is recycled
        // under mLock so a draw already running finishes before the bitmap goes away.
        closeCamera();
        synchronized (mLock) {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
                mBitmap = null;
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Surface size or format has changed.

        mSurfaceWidth = width;
        mSurfaceHeight = height;

        // Sized to the preview, not the surface: surfaceCreated runs before surfaceChanged, so
        // openCamera has already set mPreviewWidth and mPreviewHeight, and drawBitmap scales the
        // bitmap to the surface.
        mBitmap = Bitmap.createBitmap(mPreviewWidth, mPreviewHeight, Bitmap.Config.RGB_565);
        VoipLog.v(TAG, "surfaceChanged");

    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Copy the frame before the buffer is handed back, since the camera refills it.
        final byte[] mYUVData;
        if (data != null && data.length > 0) {
            // The copy is needed because the background task runs after mBuffer has gone back to
            // the camera and may hold a later frame.
            mYUVData = new byte[mBufferSize];
            System.arraycopy(data, 0, mYUVData, 0, data.length);
        } else {
            mYUVData = null;
        }
        // Hand the buffer back to the camera for the next frame.
        camera.addCallbackBuffer(mBuffer);
        // Without startBackgroundThread the handler is null and the frame is dropped.
        if (null != mBackgroundHandler) {
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mYUVData != null) {
                        // The last argument is 1 when face beauty is on in settings and 0
                        // otherwise; it is read for each frame, so a change applies from the next
                        // frame.
                        final int[] argbPixels = YUV2ARGB(mYUVData, 1.5f, 2.0f, mPreviewWidth, mPreviewHeight,
                                SettingsPreferenceUtils.getStateFaceBeauty() ? 1 : 0);// yuv to argb
                        synchronized (mLock) {
                            if (argbPixels != null) {
                                // mBitmap is null once surfaceDestroyed has recycled it, which
                                // stops drawing after the surface is gone.
                                if (mBitmap != null) {
                                    mBitmap.setPixels(argbPixels, 0, mPreviewWidth, 0, 0, mPreviewWidth, mPreviewHeight);
                                    Canvas canvas = getHolder().lockCanvas();
                                    if (canvas != null && mSurfaceWidth > 0 && mSurfaceHeight > 0) {
                                        // Width and height are swapped and the canvas is turned 90
                                        // degrees about (W/2, W/2), where W is the surface width,
                                        // so the rect covers the whole surface: on a 1080x1920
                                        // surface the 1920x1080 rect maps to x from 0 to 1080 and
                                        // y from 0 to 1920.
                                        Rect rect = new Rect(0, 0, mSurfaceHeight, mSurfaceWidth);
                                        canvas.rotate(90.0F, rect.height() / 2, rect.height() / 2);
                                        canvas.drawBitmap(mBitmap, null, rect, null);
                                        getHolder().unlockCanvasAndPost(canvas);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    // 选择与目标宽高比相近、且高度最接近目标高度的预览尺寸
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        // A null list returns null, and so does an empty one, because neither loop picks a size;
        // openCamera then keeps the requested size.
        if (sizes == null)
            return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        // 在宽高比允许误差内，选择高度最接近的尺寸
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            // Strict less-than keeps the earliest size when two have the same height gap.
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // 如果没找到的话，忽略宽高比，选择高度最接近的那个
        if (optimalSize == null) {
            // Used only when no size is within 0.1 of the target ratio.
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    public void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    public void stopBackgroundThread() {
        // Must follow startBackgroundThread, since the thread is dereferenced here; quit drops
        // tasks not yet started and join waits for the running one, and if join is interrupted the
        // fields keep their values.
        mBackgroundThread.quit();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    public void openCamera() {
        // Does nothing when a camera is already open, so it is never opened twice.
        if (mCamera == null) {
            try {
                mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                // This view's own surface is drawn with lockCanvas in onPreviewFrame, so the
                // preview output goes to the off-screen texture instead.
                mCamera.setPreviewTexture(mSurfaceTexture);
                Camera.Parameters parameters = mCamera.getParameters();
                Camera.Size previewSize = getOptimalPreviewSize(parameters.getSupportedPreviewSizes(),
                        mPreviewWidth, mPreviewHeight);
                if (previewSize != null) {
                    // The chosen size replaces the fields, which then set the buffer size, the
                    // bitmap made in surfaceChanged and the size passed to YUV2ARGB.
                    mPreviewWidth = previewSize.width;
                    mPreviewHeight = previewSize.height;
                }
                parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
                List<String> focusModes = parameters.getSupportedFocusModes();
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    // 连续对焦
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                List<String> sceneModes = parameters.getSupportedSceneModes();
                if (sceneModes != null && sceneModes.contains(Camera.Parameters.SCENE_MODE_PORTRAIT)) {
                    parameters.setSceneMode(Camera.Parameters.SCENE_MODE_PORTRAIT);
                }
                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    mCamera.stopPreview();
                }
                mCamera.setParameters(parameters);

                // For NV21 at 12 bits per pixel, 640x480 gives 640*480*12/8 = 460800 bytes.
                mBufferSize = mPreviewWidth * mPreviewHeight
                        * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8;
                mBuffer = new byte[mBufferSize];
                mCamera.addCallbackBuffer(mBuffer);
                // The buffer is queued and the callback set before startPreview, so the first
                // frame already has a buffer to fill.
                mCamera.setPreviewCallbackWithBuffer(this);
                mCamera.startPreview();
            } catch (IOException e) {
                VoipLog.e(TAG, "open front camera failed");
                if (mCamera != null) {
                    mCamera.release();
                    mCamera = null;
                }
                ToastUtils.showToast(getContext(), "打开摄像头失败");
            }
        }
    }

    public void closeCamera() {
        if (mCamera != null) {
            // The callback is cleared first so onPreviewFrame stops before release; nothing
            // happens when no camera is open.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Converts one YUV frame into width*height ARGB pixels, with the face-beauty flag as 1 or 0;
     * onPreviewFrame skips the frame when the result is null.
     */
    public native int[] YUV2ARGB(byte[] y, float progress, float beta, int width, int height, int isFaceBeauty);
}
