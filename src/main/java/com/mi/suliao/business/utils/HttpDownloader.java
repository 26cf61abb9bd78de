package com.mi.suliao.business.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.mi.suliao.business.cache.DiskLruCache;
import com.mi.suliao.log.VoipLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads attachments to files over HTTP, reporting progress; plus showing and hiding the soft
 * keyboard for the call screens' text input.
 */
public class HttpDownloader {

    /** Progress of a download to a file; called on the downloading thread. */
    public interface OnDownloadProgress {
        void onDownloaded(long downloaded, long totalLength);

        void onCompleted(String localPath);

        void onFailed();

        void onCanceled();
    }

    /** Progress of a download into the disk cache. */
    public interface OnDownloadDiskCacheProgress {
        void onDownloaded(long downloaded, long total);

        void onCompleted(DiskLruCache.Snapshot snapshot);

        void onFailed();
    }

    private static volatile NetworkUtilsCallback sCallback;

    /** Tells cancelable downloads whether to go on. */
    public static void setCallback(NetworkUtilsCallback callback) {
        sCallback = callback;
    }

    /**
     * Downloads url into file (replacing it) and returns whether it completed. listener may be
     * null. A cancelable download is recorded as downloading under its url, with the bytes
     * received so far; it stops, deletes the part it wrote and reports onCanceled as soon as the
     * callback says the url is no longer downloading (its screen removed the record). A failed
     * download deletes its part too.
     */
    public static boolean downloadFile(Context context, String url, File file,
            OnDownloadProgress listener, boolean cancelable) {
        if (cancelable) {
            AttachmentUtils.addDownloadingResource(url, 0L);
        }
        boolean completed = false;
        boolean canceled = false;
        HttpURLConnection conn = null;
        try {
            conn = Network.open(url);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            long total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancelable && !shouldContinue(url)) {
                        canceled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    downloaded += n;
                    if (cancelable) {
                        AttachmentUtils.addDownloadingResource(url, downloaded);
                    }
                    if (listener != null) {
                        listener.onDownloaded(downloaded, total);
                    }
                }
                completed = !canceled;
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            VoipLog.e(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (cancelable) {
                AttachmentUtils.removeDownloadingResource(url);
            }
        }
        if (!completed) {
            file.delete();
        }
        if (listener != null) {
            if (completed) {
                listener.onCompleted(file.getPath());
            } else if (canceled) {
                listener.onCanceled();
            } else {
                listener.onFailed();
            }
        }
        return completed;
    }

    private static boolean shouldContinue(String url) {
        NetworkUtilsCallback callback = sCallback;
        return callback == null || callback.continueDownloading(url);
    }

    public static void showSoftKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
