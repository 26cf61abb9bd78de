package com.mi.suliao.business.utils;

import com.mi.suliao.business.data.FeedbackData;
import com.mi.suliao.log.VoipLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FeedbackUtils {

    /** The feedback record as the JSON object the feedback server takes in its "data" field. */
    public static String convertFeedbackDataToJson(FeedbackData data) {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", data.getUUID());
            json.put("osVersion", data.getOsVersion());
            json.put("logFile", data.getLogFile());
            json.put("content", data.getContent());
            json.put("model", data.getModel());
            json.put("language", data.getLanguage());
            json.put("packageName", data.getPackageName());
            json.put("appVersionCode", data.getAppVersionCode());
            json.put("appVersionName", data.getAppVersionName());
            json.put("timestamp", data.getTimestamp());
            json.put("appName", data.getAppName());
        } catch (JSONException e) {
            VoipLog.e(e);
        }
        return json.toString();
    }

    /**
     * Zips files into zipFile. Each entry is named by the folder that fullPathToDir gives for the
     * file's absolute path, then the file name ("Logs/a/x.log"); a file not in the map sits at the
     * root of the archive.
     */
    public static void createZipFile(List<File> files, File zipFile,
            Map<String, String> fullPathToDir) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            for (File file : files) {
                String dir = fullPathToDir == null ? null : fullPathToDir.get(file.getAbsolutePath());
                String name = dir == null ? file.getName() : dir + "/" + file.getName();
                zos.putNextEntry(new ZipEntry(name.replace(File.separatorChar, '/')));
                InputStream in = new FileInputStream(file);
                try {
                    Network.copy(in, zos);
                } finally {
                    in.close();
                }
                zos.closeEntry();
            }
        } finally {
            zos.close();
        }
    }
}
