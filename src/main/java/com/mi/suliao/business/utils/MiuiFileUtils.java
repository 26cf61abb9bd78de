package com.mi.suliao.business.utils;

import java.io.File;

public class MiuiFileUtils {

    /**
     * Creates dir and its missing parents and gives dir the permission bits of mode (e.g. 0775)
     * as far as java.io.File can set them: read, write and execute for the owner, and for
     * everyone when the "others" bit is set. uid and gid are the owner to set, -1 to keep it;
     * the app cannot change owners, so they are not applied. True when dir exists afterwards.
     */
    public static boolean mkdirs(File dir, int mode, int uid, int gid) {
        if (dir == null) {
            return false;
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        dir.setReadable((mode & 0400) != 0, (mode & 0004) == 0);
        dir.setWritable((mode & 0200) != 0, (mode & 0002) == 0);
        dir.setExecutable((mode & 0100) != 0, (mode & 0001) == 0);
        return true;
    }
}
