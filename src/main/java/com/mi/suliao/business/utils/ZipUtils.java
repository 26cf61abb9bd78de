/*
 * Extracts zip archives, either a file on disk or an app asset, into a target directory. Directory
 * entries are skipped, since parent directories are created as files are written. Each entry's
 * destination comes from entryPath, which resolves it canonically and rejects any that falls
 * outside the target. writeTo then creates the parents and copies the entry's bytes into the file.
 * Errors are logged; only the asset variant reports failure to its caller.
 */
package com.mi.suliao.business.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.http.entity.InputStreamEntity;

public class ZipUtils {
    private final static String TAG = ZipUtils.class.getSimpleName() + "-cauhn";

    /**
     * Errors from opening the archive are logged and swallowed, so the caller cannot tell whether
     * anything was extracted.
     */
    public static void unzipAll(String zipfile, String targetDir) {
        try {
            ZipFile zf = new ZipFile(zipfile);
            unzipAll(zf, targetDir);
            zf.close();
        } catch(Exception e) {
            Log.e(TAG, "zipFile exception ", e);
        }
    }

    /**
     * Returns false as soon as any entry fails, leaving later entries unextracted. It also returns
     * false if closing fails, even after every entry was written.
     */
    public static boolean unzipAsset(Context context, String zipfile, String targetDir) {
        ZipInputStream zipi = null;
        try {
            zipi = new ZipInputStream(context.getAssets().open(zipfile));
            ZipEntry zen = null;
            while((zen=zipi.getNextEntry()) != null) {
                if(zen.isDirectory()) {
                    continue;
                }
                String filename = zen.getName();
                try {
                    // writeTo reads from zipi, which yields only the current entry's bytes until
                    // getNextEntry moves on.
                    writeTo(zipi, entryPath(targetDir, filename));
                } catch (Exception e) {
                    Log.e(TAG, "unzipAsset writeTo exception ", e);
                    return false;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "unzipAsset exception ", e);
            return false;
        } finally {
            if (zipi != null) {
                try {
                    zipi.close();
                } catch (Exception e) {
                   Log.e(TAG, "close zipinputstream exception", e); 
                   return false;
                }
            }
        }
        return true;
    }

    /**
     * Per-entry IOExceptions, including rejected paths, are logged and that entry is skipped, so
     * extraction continues with the rest.
     */
    public static void unzipAll(ZipFile zf, String targetDir) {
            Enumeration<? extends ZipEntry> entries = zf.entries();

            while(entries.hasMoreElements()) {
                ZipEntry ze = entries.nextElement();

                if(ze.isDirectory()) continue;
                String filename = ze.getName();
                try {
                    String path = entryPath(targetDir, filename);
                    writeTo(zf.getInputStream(ze), path);
                } catch (IOException e) { Log.e(TAG, "writeTo exception ", e); }
            }
    }

    /**
     * Joins the directory and entry name with "/" and requires the canonical result to lie under
     * the canonical target. For example, targetDir "/data/x" and name "../y" resolve to "/data/y",
     * which fails the prefix test against "/data/x/" and throws.
     */
    private static String entryPath(String targetDir, String name) throws IOException {
        String path = String.format("%s/%s", targetDir, name);
        String base = new File(String.format("%s/", targetDir)).getCanonicalPath();
        // getCanonicalPath drops the trailing separator, so one is added back. Without it,
        // "/data/xy/f" would pass a prefix test against "/data/x".
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        if (!new File(path).getCanonicalPath().startsWith(base)) {
            throw new IOException("Entry outside target directory: " + name);
        }
        return path;
    }

    public static void writeTo(InputStream is, String filename) throws IOException {
        MiuiFileUtils.mkdirs(new File(filename).getParentFile(), 0775, -1, -1);
        // A length of -1 marks the content length as unknown, so the entity copies until the
        // stream ends.
        InputStreamEntity entity = new InputStreamEntity(new BufferedInputStream(is), -1);
        BufferedOutputStream uos = new BufferedOutputStream(new FileOutputStream(filename));
        try {
            entity.writeTo(uos);
        } finally {
            uos.close();
        }
        // The timestamp is set after the output is closed, giving the extraction time rather than
        // the entry's stored time.
        new File(filename).setLastModified(System.currentTimeMillis());
    }
}
