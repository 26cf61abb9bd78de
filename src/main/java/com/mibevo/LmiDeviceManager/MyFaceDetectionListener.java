/*
 * Camera face-detection listener whose callback ignores every detection.
 */
package com.mibevo.LmiDeviceManager;

import android.hardware.Camera;

class MyFaceDetectionListener implements Camera.FaceDetectionListener {

    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
    }

}
