package com.mi.suliao.business.utils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The attachments being downloaded now: resource id to the bytes received so far.
 */
public class AttachmentManagerUtils {

    public static final ConcurrentHashMap<String, Long> mDownloadingResources =
            new ConcurrentHashMap<String, Long>();

    public static boolean isResourceDownloading(String resourceId) {
        return resourceId != null && mDownloadingResources.containsKey(resourceId);
    }

    /** Bytes received so far, -1 when the resource is not being downloaded. */
    public static long getResourceDownloadingProgress(String resourceId) {
        Long size = resourceId == null ? null : mDownloadingResources.get(resourceId);
        return size == null ? -1 : size;
    }
}
