/*
 * Lets a download continue only while AttachmentUtils still marks the given key as downloading.
 */
package com.mi.suliao.business.utils;

public class NetworkUtilsCallback {

    public boolean continueDownloading(String key) {
        return AttachmentUtils.isResourceDownloading(key);
    }
}
