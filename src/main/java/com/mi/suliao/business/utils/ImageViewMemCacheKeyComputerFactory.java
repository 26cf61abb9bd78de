/*
 * Supplies the strategy that computes a memory-cache key for an image shown in
 * ImageViewAndDownloadActivity, selected by a type code. Each computer builds a ComposeHttpImage
 * from the attachment and message id, and the boolean depends on whether the attachment has a
 * local path. It gives that object the default width and height from BaseComposeActivity's image
 * size map and returns its getMemCacheKey.
 */
package com.mi.suliao.business.utils;

import android.text.TextUtils;
import android.view.ViewGroup;

import com.mi.suliao.business.activity.BaseComposeActivity;
import com.mi.suliao.business.activity.ImageViewAndDownloadActivity;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.data.ImageViewData;
import com.mi.suliao.business.view.ComposeHttpImage;

public class ImageViewMemCacheKeyComputerFactory {

    public static final int TYPE_ALBUM = 0;

    public static final int TYPE_COMPOSE = 1;

    /**
     * Any type other than TYPE_ALBUM or TYPE_COMPOSE falls through the switch and returns null, so
     * callers must handle that.
     */
    public static ImageViewAndDownloadActivity.MemCacheKeyComputer getComputer(int type) {
        ImageViewAndDownloadActivity.MemCacheKeyComputer computer = null;
        switch (type) {
            case TYPE_ALBUM:
                computer = sAlbumComputer;
                break;
            case TYPE_COMPOSE:
                computer = sComposeComputer;
                break;
        }
        return computer;
    }

    /**
     * A single static instance with no fields of its own, shared by every caller of getComputer.
     */
    private static ImageViewAndDownloadActivity.MemCacheKeyComputer sAlbumComputer = new ImageViewAndDownloadActivity.MemCacheKeyComputer() {
        @Override
        public String computeMemCachKey(ImageViewData data) {
            Attachment att = data.getAttachment();
            String memCacheKey = null;
            String filePath = att.localPath;
            // The flag given to ComposeHttpImage is false when the attachment has a non-empty
            // local path and true when the path is null or empty. Both branches then apply the
            // same default size, so only that flag differs.
            if (!TextUtils.isEmpty(filePath)) {
                ComposeHttpImage chi = new ComposeHttpImage(att, data.getMsgId(), false);
                int width = BaseComposeActivity.getImageSizeMap().get("image_default_width");
                int height = BaseComposeActivity.getImageSizeMap().get("image_default_height");
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(att.width, att.height);
                if (att.width > 0 && att.height > 0) {
                }
                // The defaults are assigned whatever att.width and att.height hold, so two
                // attachments of different real sizes get the same width and height here.
                chi.width = width;
                chi.height = height;
                memCacheKey = chi.getMemCacheKey();
            } else {
                ComposeHttpImage chi = new ComposeHttpImage(att, data.getMsgId(), true);
                int picWidth = BaseComposeActivity.getImageSizeMap().get("image_default_width");
                int picHeigth = BaseComposeActivity.getImageSizeMap().get("image_default_height");
                int width = picWidth;
                int height = picHeigth;
                chi.width = width;
                chi.height = height;
                memCacheKey = chi.getMemCacheKey();
            }
            return memCacheKey;
        }
    };

    /**
     * Performs the same steps as sAlbumComputer in each branch, so for the same data both type
     * codes yield the same key.
     */
    private static ImageViewAndDownloadActivity.MemCacheKeyComputer sComposeComputer = new ImageViewAndDownloadActivity.MemCacheKeyComputer() {
        @Override
        public String computeMemCachKey(ImageViewData data) {
            Attachment att = data.getAttachment();
            String memCacheKey = null;
            String filePath = att.localPath;
            if (!TextUtils.isEmpty(filePath)) {
                ComposeHttpImage chi = new ComposeHttpImage(att, data.getMsgId(), false);
                int width = BaseComposeActivity.getImageSizeMap().get("image_default_width");
                int height = BaseComposeActivity.getImageSizeMap().get("image_default_height");
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(att.width, att.height);
                if (att.width > 0 && att.height > 0) {
                }
                chi.width = width;
                chi.height = height;
                memCacheKey = chi.getMemCacheKey();
            } else {
                ComposeHttpImage chi = new ComposeHttpImage(att, data.getMsgId(), true);
                int picWidth = BaseComposeActivity.getImageSizeMap().get("image_default_width");
                int picHeigth = BaseComposeActivity.getImageSizeMap().get("image_default_height");
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(att.width, att.height);
                int width = picWidth;
                int height = picHeigth;
                if (att.width > 0 && att.height > 0) {
                }
                chi.width = width;
                chi.height = height;
                memCacheKey = chi.getMemCacheKey();
            }
            return memCacheKey;
        }
    };
}
