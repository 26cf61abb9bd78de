package com.mi.suliao.business.utils;

import android.content.Context;

import org.apache.http.NameValuePair;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The requests of the feedback service: the form post, and the upload of the zipped log whose
 * answer names the stored file's url.
 */
public class NetworkUtils {

    public static boolean hasNetwork(Context context) {
        return Network.hasNetwork(context);
    }

    public static String doHttpPost(Context context, String url, List<NameValuePair> params)
            throws IOException {
        return Network.doHttpPost(context, url, params);
    }

    /** Uploads the log as the multipart field "file"; returns the server's answer. */
    public static String uploadLogfile(Context context, String url, File logFile)
            throws IOException {
        return Network.uploadFile(url, logFile, "file");
    }
}
