// Stand-in for the MiLink SDK: the client's log, written to android.util.Log and, for the levels
// in the file trace mask, to a daily file under the external storage's Xiaomi/ON/logs/com.mi.suliao,
// each line written through so that the file holds the log up to its last line.
package com.mi.milink.sdk.client;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ClientLog {
    // file trace level bits: 1 verbose, 2 debug, 4 info, 8 warn, 16 error, 32 assert
    private static volatile int sFileTraceLevel = 0;
    private static Writer sWriter;
    private static boolean sStopped;

    public static void setFileTraceLevel(int level) {
        sFileTraceLevel = level;
    }

    public static void v(String tag, String msg) { log(Log.VERBOSE, tag, msg, null); }
    public static void v(String tag, String msg, Throwable tr) { log(Log.VERBOSE, tag, msg, tr); }
    public static void d(String tag, String msg) { log(Log.DEBUG, tag, msg, null); }
    public static void d(String tag, String msg, Throwable tr) { log(Log.DEBUG, tag, msg, tr); }
    public static void i(String tag, String msg) { log(Log.INFO, tag, msg, null); }
    public static void i(String tag, String msg, Throwable tr) { log(Log.INFO, tag, msg, tr); }
    public static void w(String tag, String msg) { log(Log.WARN, tag, msg, null); }
    public static void w(String tag, String msg, Throwable tr) { log(Log.WARN, tag, msg, tr); }
    public static void e(String tag, String msg) { log(Log.ERROR, tag, msg, null); }
    public static void e(String tag, String msg, Throwable tr) { log(Log.ERROR, tag, msg, tr); }

    private static void log(int priority, String tag, String msg, Throwable tr) {
        String text = tr == null ? msg : msg + '\n' + Log.getStackTraceString(tr);
        Log.println(priority, tag, text);
        if ((sFileTraceLevel & (1 << (priority - Log.VERBOSE))) != 0) {
            trace(priority, tag, text);
        }
    }

    private static synchronized void trace(int priority, String tag, String text) {
        if (sStopped) {
            return;
        }
        try {
            if (sWriter == null) {
                File dir = new File(Environment.getExternalStorageDirectory(), "Xiaomi/ON/logs/com.mi.suliao");
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    return;
                }
                String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
                sWriter = new FileWriter(new File(dir, day + ".log"), true);
            }
            String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            sWriter.write(time + " " + "VDIWEA".charAt(priority - Log.VERBOSE) + "/" + tag + ": " + text + "\n");
            sWriter.flush();
        } catch (IOException e) {
            Log.w("ClientLog", "file trace failed", e);
            sWriter = null;
        }
    }

    /** Writes the buffered file trace out. */
    public void flush() {
        synchronized (ClientLog.class) {
            try {
                if (sWriter != null) {
                    sWriter.flush();
                }
            } catch (IOException e) {
                Log.w("ClientLog", "flush failed", e);
            }
        }
    }

    /** Closes the file trace; later lines go to android.util.Log only. */
    public void stop() {
        synchronized (ClientLog.class) {
            sStopped = true;
            try {
                if (sWriter != null) {
                    sWriter.close();
                }
            } catch (IOException e) {
                Log.w("ClientLog", "close failed", e);
            }
            sWriter = null;
        }
    }
}
