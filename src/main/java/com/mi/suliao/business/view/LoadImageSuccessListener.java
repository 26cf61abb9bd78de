package com.mi.suliao.business.view;

/**
 * Told the pixel size of an image once it has been loaded (0x0 when it could not be).
 */
public interface LoadImageSuccessListener {
    void successLoadImage(int width, int height);
}
