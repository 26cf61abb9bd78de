package com.mi.suliao.business.cache;

import android.text.TextUtils;

import com.mi.suliao.business.utils.MD5;
import com.mi.suliao.log.VoipLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Files in one directory, one per key, holding at most maxSize bytes in all: storing past the
 * limit deletes the least recently read or written entries first. The order of use survives a
 * restart through the files' modification times.
 */
public class DiskLruCache {
    private static final String TMP_SUFFIX = ".tmp";

    private final File mDirectory;
    private final long mMaxSize;
    private long mSize;
    /** key to byte length, least recently used first. */
    private final LinkedHashMap<String, Long> mEntries = new LinkedHashMap<String, Long>(16, 0.75f, true);

    /** A stored entry as it was when read. */
    public static class Snapshot {
        private final File mFile;

        Snapshot(File file) {
            mFile = file;
        }

        public File getFile() {
            return mFile;
        }
    }

    private DiskLruCache(File directory, long maxSize) {
        mDirectory = directory;
        mMaxSize = maxSize;
    }

    /** Opens the cache in directory (made if missing); null when the directory can't be made. */
    public static DiskLruCache open(File directory, long maxSize) {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            VoipLog.e("DiskLruCache cannot create " + directory);
            return null;
        }
        DiskLruCache cache = new DiskLruCache(directory, maxSize);
        File[] files = directory.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            for (File f : files) {
                if (f.getName().endsWith(TMP_SUFFIX)) {
                    f.delete();
                } else if (f.isFile()) {
                    cache.mEntries.put(f.getName(), f.length());
                    cache.mSize += f.length();
                }
            }
        }
        cache.trimToSize();
        return cache;
    }

    /** The key under which the content of url is stored: the url's MD5. */
    public static String getCommonUrlDiskKey(String url) {
        return TextUtils.isEmpty(url) ? "" : MD5.MD5_32(url);
    }

    public File getDirectory() {
        return mDirectory;
    }

    /** The file that holds key ("" for no key); it exists only while the entry is stored. */
    public synchronized String getCacheFilePath(String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        File file = new File(mDirectory, key);
        if (mEntries.get(key) != null) {
            file.setLastModified(System.currentTimeMillis());
        }
        return file.getPath();
    }

    /** The entry of key, or null when none is stored. */
    public synchronized Snapshot get(String key) {
        if (mEntries.get(key) == null) {
            return null;
        }
        File file = new File(mDirectory, key);
        if (!file.exists()) {
            mSize -= mEntries.remove(key);
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        return new Snapshot(file);
    }

    /** Stores data under key, replacing any earlier entry; false when it could not be written. */
    public synchronized boolean put(String key, byte[] data) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        File tmp = new File(mDirectory, key + TMP_SUFFIX);
        File file = new File(mDirectory, key);
        OutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            out.write(data);
            out.close();
            out = null;
            remove(key);
            if (!tmp.renameTo(file)) {
                throw new IOException("rename failed: " + file);
            }
        } catch (IOException e) {
            VoipLog.e(e);
            tmp.delete();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        mEntries.put(key, (long) data.length);
        mSize += data.length;
        trimToSize();
        return true;
    }

    public synchronized boolean remove(String key) {
        Long length = mEntries.remove(key);
        if (length == null) {
            return false;
        }
        mSize -= length;
        return new File(mDirectory, key).delete();
    }

    private void trimToSize() {
        Iterator<Map.Entry<String, Long>> it = mEntries.entrySet().iterator();
        while (mSize > mMaxSize && it.hasNext()) {
            Map.Entry<String, Long> eldest = it.next();
            it.remove();
            mSize -= eldest.getValue();
            new File(mDirectory, eldest.getKey()).delete();
        }
    }
}
