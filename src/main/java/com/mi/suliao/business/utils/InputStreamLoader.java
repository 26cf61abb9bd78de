package com.mi.suliao.business.utils;

import android.content.Context;
import android.net.Uri;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.log.VoipLog;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens an image's data from a file, an app resource or a content Uri. Each get() closes the
 * stream of the previous one and opens the data again from its start, so an image can be read
 * twice (first its bounds, then its pixels). close() when done.
 */
public class InputStreamLoader {

    private final String mPath;
    private final int mResId;
    private final Context mContext;
    private final Uri mUri;
    private InputStream mStream;

    public InputStreamLoader(String path) {
        this(path, 0, null, null);
    }

    public InputStreamLoader(int resId) {
        this(null, resId, GlobalData.app(), null);
    }

    public InputStreamLoader(Context context, Uri uri) {
        this(null, 0, context, uri);
    }

    private InputStreamLoader(String path, int resId, Context context, Uri uri) {
        mPath = path;
        mResId = resId;
        mContext = context;
        mUri = uri;
    }

    /** The data from its start, or null when it cannot be opened. */
    public InputStream get() {
        close();
        try {
            InputStream in;
            if (mPath != null) {
                in = new FileInputStream(mPath);
            } else if (mUri != null) {
                in = mContext.getContentResolver().openInputStream(mUri);
            } else {
                in = mContext.getResources().openRawResource(mResId);
            }
            mStream = in == null ? null : new BufferedInputStream(in);
        } catch (IOException | RuntimeException e) {
            VoipLog.e(e);
            mStream = null;
        }
        return mStream;
    }

    public void close() {
        if (mStream != null) {
            try {
                mStream.close();
            } catch (IOException e) {
                VoipLog.e(e);
            }
            mStream = null;
        }
    }
}
