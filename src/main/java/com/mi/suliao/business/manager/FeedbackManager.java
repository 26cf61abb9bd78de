/*
 * The static methods form steps. findLogDir picks the newest entries of the app's log folder,
 * getZipFile creates a timestamped target under LogsZip, doZipDir writes the chosen files plus any
 * extra paths into it, and clearZipFiles empties LogsZip again. canAutoUpload and
 * setLastUploadTime share one timestamp in the voip_feedback preferences. Together they gate
 * automatic uploads to at most one per 24 hours. Every path is built from LOG_ROOT_DIR, which is
 * computed once when the class loads.
 */
package com.mi.suliao.business.manager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;

import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.log.VoipLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collects log files into zip archives under the external storage's log root and records when
 * feedback was last uploaded.
 */
public class FeedbackManager {
    private static final String LOG_ROOT_DIR = Environment.getExternalStorageDirectory() + "/Xiaomi/ON" + File.separator + "logs";

    private static FeedbackManager instance = new FeedbackManager();

    private FeedbackManager() {
    }

    public static FeedbackManager getInstance() {
        return instance;
    }

    public static File getZipFile() throws IOException {
        File logDir = new File(LOG_ROOT_DIR + File.separator + "LogsZip");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        // Names carry the time down to the second, so two calls within the same second return the
        // same path. An existing file at that path is reused rather than recreated.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

        String date = sdf.format(new Date());
        System.out.println(date);
        File file = new File(logDir.getAbsolutePath() + File.separator + date+".zip");
        VoipLog.d("zip file path : "+file.getAbsolutePath());
        if (!file.exists()) {
            file.createNewFile();
        }

        return file;
    }

    public static void clearZipFiles() {
        // Deletes every entry directly inside LogsZip. A missing folder does nothing, and a null
        // result from listFiles is treated as empty.
        File logDir = new File(LOG_ROOT_DIR + File.separator + "LogsZip");
        if (logDir.exists() && logDir.isDirectory()) {
            File[] files = logDir.listFiles();
            for (File file : files != null ? files : new File[0]) {
                if (file.exists()) {
                    VoipLog.d("FeedbackManager delete : "+file.getAbsolutePath());
                    file.delete();
                }
            }
        }
    }

    public static boolean doZipDir(List<File> logDirectorys, List<String> extraFiles, File outputZipFile) {
        boolean result = true;
        ZipOutputStream zos = null;
        InputStream is = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(outputZipFile));
            zos.setComment("www.vendor.example");
            List<File> filesToZip = new ArrayList<File>();
            // Extra paths that do not exist are dropped. The rest are added before the log files,
            // so they come first in the archive.
            for (String filePath : extraFiles) {
                File file = new File(filePath);
                if (file.exists()) {
                    filesToZip.add(file);
                }
            }
            for (File logFile : logDirectorys) {
                // A directory contributes only its direct children; anything else in the list is
                // added as a file itself.
                if (logFile.isDirectory()) {
                    File[] files = logFile.listFiles();
                    for (File file : files != null ? files : new File[0]) {
                        filesToZip.add(file);
                    }
                } else {
                    filesToZip.add(logFile);
                }
            }
            int size = 0;
            byte[] buffer = new byte[1024];
            // A 1 KB buffer copies each file into an entry named by its absolute path. Any
            // exception stops the loop and makes the result false, leaving only the entries
            // written so far.
            for (File file : filesToZip) {
                is = new FileInputStream(file);
                VoipLog.d("doZipDir : "+file.getAbsolutePath());
                zos.putNextEntry(new ZipEntry(file.getAbsolutePath()));
                while ((size = is.read(buffer)) > 0) {
                    zos.write(buffer, 0, size);
                }
                // is is set to null after closing, so the finally block closes a stream only if an
                // exception left it open.
                is.close();
                is = null;
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e) {

                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {

                }
            }
        }

        return result;
    }

    /**
     * Returns at most num entries of the log folder, ordered oldest to newest by lastModified. A
     * missing folder gives an empty list, and a plain file in its place is returned alone. With
     * num 0, a folder yields an empty list.
     */
    public static List<File> findLogDir(int num) {
        File logDir = new File(LOG_ROOT_DIR + File.separator + "com.mi.suliao");
        List<File> logDirList = new ArrayList<File>();
        if (!logDir.exists()) {
            VoipLog.d("找不到日志文件目录 : "+logDir.getAbsolutePath());
        } else if (logDir.isDirectory()) {
            File[] files = logDir.listFiles();
            for (File file : files != null ? files : new File[0]) {
                long modTime = file.lastModified();
                // While the list has room, each entry is inserted before the first one newer than
                // it. Example with num 2 and times 5, 3, 9: 5 gives [5], then 3 gives [3,5].
                if (logDirList.size() < num) {
                    int i = 0;
                    for (i = 0; i < logDirList.size(); i++) {
                        File fileTmp = logDirList.get(i);
                        long modTimeTmp = fileTmp.lastModified();
                        if (modTime < modTimeTmp) {
                            break;
                        }
                    }

                    VoipLog.d("add 1 : " + file.getName());
                    logDirList.add(i, file);
                } else {
                    // 先将元最小值移除，并添加新目录名
                    boolean removed = false;
                    int i = 0;
                    // Once the list is full, its first entry is the oldest, and only a newer entry
                    // replaces it. Continuing the example, 9 removes 3 and is inserted after 5,
                    // giving [5,9]; an entry no newer than the oldest is dropped.
                    for (i = 0; i < logDirList.size(); i++) {
                        File fileTmp = logDirList.get(i);
                        long modTimeTmp = fileTmp.lastModified();
                        if (modTime > modTimeTmp) {
                            VoipLog.d("remove " + fileTmp.getName());
                            logDirList.remove(0);
                            removed = true;
                            break;
                        }
                    }

                    if (removed) {
                        // 将新添加的元素放在长度合适位置
                        int j = 0;
                        for (j = 0; j < logDirList.size(); j++) {
                            File fileTmp = logDirList.get(j);
                            long modTimeTmp = fileTmp.lastModified();
                            if (modTime < modTimeTmp) {
                                break;
                            }
                        }
                        VoipLog.d("add 2 : " + file.getName());
                        logDirList.add(j, file);
                    }
                }
            }
        } else {
            logDirList.add(logDir);
        }
        return logDirList;
    }

    public void setLastUploadTime() {
        SharedPreferences pref = VTalkApplication.getInstance()
                .getApplicationContext()
                .getSharedPreferences("voip_feedback", Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        // Stores the current time under last_check; commit writes it synchronously before
        // returning.
        ed.putLong("last_check", System.currentTimeMillis());
        VoipLog.d("UploadFeedBack last == "+System.currentTimeMillis());
        ed.commit();
    }

    public boolean canAutoUpload() {
            SharedPreferences pref = VTalkApplication.getInstance()
                    .getApplicationContext()
                    .getSharedPreferences("voip_feedback", Activity.MODE_PRIVATE);
            // With nothing stored, last defaults to 0, so the first check allows an upload.
            long last = pref.getLong("last_check", 0);
            VoipLog.d("canAutoUploadFeedBack last == "+last);
            // 86,400,000 ms is 24 hours. A last upload recorded 23 hours ago returns false; one
            // recorded 25 hours ago returns true.
            if ((System.currentTimeMillis() - last) >= 86400000) {
                return true;
            } else {
                return false;
            }
    }
}
