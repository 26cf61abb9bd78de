package com.mi.suliao.business.view;

/**
 * Told by a call's floating video tile that the size of the user's video changed, so the caller
 * can bind the video again at the new size.
 */
public interface OnFloatViewListener {
    void onRenderSizeChanged(String userId);
}
