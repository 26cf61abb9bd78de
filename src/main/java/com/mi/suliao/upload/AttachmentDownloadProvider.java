package com.mi.suliao.upload;

import android.net.Uri;

/**
 * Names the attachment downloads for content observers: the image viewer watches CONTENT_URI
 * (and the uris below it) to redraw a page once its attachment has downloaded.
 */
public class AttachmentDownloadProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.mi.suliao.attachment.download");
}
