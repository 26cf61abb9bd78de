package com.mi.suliao.business.common;

/**
 * What an image view is asked to show: here the picture's rotation in degrees (0, 90, 180 or
 * 270), which AutoFitImageView applies to its matrix.
 */
public class BaseMeta {
    public int mOrientation;
}
