/*
 * Converts between rotation angles and ExifInterface orientation constants, covering only the four
 * right-angle rotations. Any other angle maps to ORIENTATION_NORMAL, and any other constant,
 * including the flip and transpose ones, maps to 0 degrees.
 */
package com.mi.suliao.business.utils;

import android.media.ExifInterface;

/**
 * Utility class for handling Image EXIF orientation constants and methods
 */
public final class ImageExifUtils {

    public static final int INFINITY = Integer.MAX_VALUE;

    public static final int INVALID = -1;

    /**
     * Convert rotation degrees to a valid Exif orientation constant
     */
    public static int degreesToExifOrientation(float normalizedDegrees) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        // Each angle is matched through ImageUtils.floatEquals. Unlike the int overload, this one
        // does not wrap its input, so -90.0f or 450.0f return ORIENTATION_NORMAL.
        if (ImageUtils.floatEquals(normalizedDegrees, 0.0f)) {
            orientation = ExifInterface.ORIENTATION_NORMAL;
        } else if (ImageUtils.floatEquals(normalizedDegrees, 90.0f)) {
            orientation = ExifInterface.ORIENTATION_ROTATE_90;
        } else if (ImageUtils.floatEquals(normalizedDegrees, 180.0f)) {
            orientation = ExifInterface.ORIENTATION_ROTATE_180;
        } else if (ImageUtils.floatEquals(normalizedDegrees, 270.0f)) {
            orientation = ExifInterface.ORIENTATION_ROTATE_270;
        }
        return orientation;
    }

    public static int degreesToExifOrientation(int normalizedDegrees) {
        // Adding one full turn before the modulo brings -90 to 270 and 450 to 90. Below -360 the
        // result stays negative, for example -450 gives -90, and so maps to ORIENTATION_NORMAL.
        normalizedDegrees = (normalizedDegrees + 360) % 360;
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        if (normalizedDegrees == 0) {
            orientation = ExifInterface.ORIENTATION_NORMAL;
        } else if (normalizedDegrees == 90) {
            orientation = ExifInterface.ORIENTATION_ROTATE_90;
        } else if (normalizedDegrees == 180) {
            orientation = ExifInterface.ORIENTATION_ROTATE_180;
        } else if (normalizedDegrees == 270) {
            orientation = ExifInterface.ORIENTATION_ROTATE_270;
        }
        return orientation;
    }

    /**
     * Convert a valid Exif orientation constant to degrees
     */
    public static float exifOrientationToDegrees(int orientation) {
        // ORIENTATION_UNDEFINED, ORIENTATION_NORMAL and every unlisted constant leave this at 0.
        float degrees = 0.0f;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            degrees = 90.0f;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            degrees = 180.0f;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            degrees = 270.0f;
        }
        return degrees;
    }
}
