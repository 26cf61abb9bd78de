/*
 * Flips a view about a vertical axis through the given centre using a Camera, pushing it back
 * along z up to DEPTH_Z at the midpoint. After the midpoint 180 degrees are subtracted, so the
 * second half turns from edge-on back to face-on.
 */
package com.mi.suliao.business.view;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Rotate3dAnimation extends Animation {
    public final static boolean ROTATE_DECREASE = true;
    public final static boolean ROTATE_INCREASE = false;
    private final float mCenterX;
    private final float mCenterY;
    private final boolean mType;
    private Camera camera;
    public final static float DEPTH_Z = 1080.0f;
    public final static boolean DEBUG = false;

    public Rotate3dAnimation(float centerX, float centerY, boolean type) {
        mCenterX = centerX;
        mCenterY = centerY;
        mType = type;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The camera exists only after initialize(), which an Animation receives before
        // applyTransformation().
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float fromDegrees = 0f, toDegrees = 0.0f, degrees = 0.0f;// 翻转角度
        // ROTATE_DECREASE goes from 0 to 180 degrees, ROTATE_INCREASE from 360 to 180, the
        // opposite turn.
        if (mType == ROTATE_DECREASE) {
            fromDegrees = 0f;
            toDegrees = 180f;
        } else if (mType == ROTATE_INCREASE) {
            fromDegrees = 360f;
            toDegrees = 180f;
        }
        degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;

        // deadline time is  0.5f
        boolean revertYCoord = interpolatedTime > 0.5f;//后半段需要减去180度
        if(revertYCoord) {
            degrees -=180f;
        }

        // Depth peaks at t = 0.5; at t = 0.75 it is 1080 * 0.25 = 270, while a DECREASE turn is at
        // 135 - 180 = -45 degrees.
        float realDepthZ = DEPTH_Z * (0.5f - Math.abs(interpolatedTime - 0.5f));
        final Matrix matrix = t.getMatrix();  
        camera.save();
        camera.translate(0.0f, 0.0f, realDepthZ);
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        //预先偏移，使得其可以在中心点处旋转
        matrix.preTranslate(-mCenterX, -mCenterY);
        //然后在偏移回去。
        matrix.postTranslate(mCenterX, mCenterY);
    }
    
}
