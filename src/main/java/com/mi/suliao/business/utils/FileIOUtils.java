package com.mi.suliao.business.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import com.mi.suliao.log.VoipLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileIOUtils {

    /**
     * Where the video engine saves the frames it captures during a drift-bottle call (as .bmp);
     * they go with a report and are deleted afterwards.
     */
    public static File getBmpDir() {
        return new File(Environment.getExternalStorageDirectory(),
                "voip-data" + File.separator + "com.mi.suliao" + File.separator + "videoshot");
    }

    /** The paths of the captured frames, oldest name first; empty when there are none. */
    public static List<String> readAllBmpFiles() {
        List<String> paths = new ArrayList<String>();
        File[] files = getBmpDir().listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().toLowerCase().endsWith(".bmp")) {
                    paths.add(f.getAbsolutePath());
                }
            }
        }
        Collections.sort(paths);
        return paths;
    }

    public static void deleteAllBmpFiles() {
        for (String path : readAllBmpFiles()) {
            if (!new File(path).delete()) {
                VoipLog.w("could not delete " + path);
            }
        }
    }

    /**
     * Copies the asset folder dir (with its sub-folders) to the same path under the app's files
     * folder, e.g. assets/mask/a.png to files/mask/a.png. Files already there are kept, so it is
     * cheap after the first start. A failure is logged.
     */
    public static void copyAssetDirToDataDir(Context context, String dir) {
        try {
            copyAssets(context.getAssets(), dir, new File(context.getFilesDir(), dir));
        } catch (IOException e) {
            VoipLog.e(e);
        }
    }

    private static void copyAssets(AssetManager assets, String path, File dest) throws IOException {
        String[] children = assets.list(path);
        if (children != null && children.length > 0) {
            if (!dest.isDirectory() && !dest.mkdirs()) {
                throw new IOException("cannot create " + dest);
            }
            for (String child : children) {
                copyAssets(assets, path + "/" + child, new File(dest, child));
            }
            return;
        }
        if (dest.exists()) {
            return;
        }
        InputStream in = assets.open(path);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                Network.copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
