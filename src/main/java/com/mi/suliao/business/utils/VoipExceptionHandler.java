/*
 * Handles uncaught exceptions by writing the stack trace and a crash report to VoipLog. It then
 * hands the throwable to the handler that was the default when this class was initialized. The
 * report joins the device model, SDK level, local time, the stack trace and a memory summary from
 * getMemoryInfo. The log is flushed and stopped before that handoff.
 */
package com.mi.suliao.business.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.text.format.Formatter;
import android.text.format.Time;

import com.mi.milink.sdk.base.Global;
import com.mi.suliao.log.VoipLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class VoipExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static String TAG = VoipExceptionHandler.class.getName();
	/**
	 * Read during class initialization, which happens when the first instance is created. So if
	 * that instance is installed as the default handler afterwards, the earlier handler stays
	 * stored here.
	 */
	private static final Thread.UncaughtExceptionHandler sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();// 保存系统默认的UncaughtException处理器
	private String mPhoneModel = android.os.Build.MODEL;
	private String mPhoneSdk = android.os.Build.VERSION.SDK;

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The stack trace is printed into a string so it can be logged on its own and also
		// included in the report.
		Writer stackResult = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stackResult);
		ex.printStackTrace(printWriter);
		VoipLog.e("CrashHandler", ex.getMessage() + "\n" + stackResult.toString());
		Time tmtxt = new Time();
		tmtxt.setToNow();
		String sTime = tmtxt.format("%Y-%m-%d %H:%M:%S");
        String phoneModelLine = "PHONE_MODEL:" + mPhoneModel + "\t\n";
        String sdkLine = "ANDROID_SDK:" + mPhoneSdk + "\t\n";
        String timeLine = sTime + "\t\n";
        String stackTrace = stackResult.toString();
        String memoryInfo = getMemoryInfo(Global.getContext());
		VoipLog.w(TAG, "\t\n==================LOG=================\t\n" +
				phoneModelLine +
				sdkLine +
				timeLine +
				stackTrace +
				"\t\n==================MemoryInfo=================\t\n" +
				memoryInfo +
				"\t\n--------------------------------------\t\n");
		// Flushing, pausing one second and stopping the log all come before delegation. The saved
		// handler on Android normally ends the process, and pending log output would otherwise be
		// lost.
		VoipLog.getInstance().flush();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			// 无需处理
		}
		// 停止日志记录
		VoipLog.getInstance().stop();
		sDefaultHandler.uncaughtException(thread, ex);
	}


    /**
     * Runtime figures are byte counts formatted by the platform Formatter, while Debug.MemoryInfo
     * fields are in kilobytes and go through the int toMib. If any exception occurs, the listing
     * stops and the text built so far is returned.
     */
    String getMemoryInfo(Context context){
        String text = "";

//    memory info
        try {
            text += "\ntotalMemory()=" + toMib(context, Runtime.getRuntime().totalMemory());
            text += "\nmaxMemory()=" + toMib(context, Runtime.getRuntime().maxMemory());
            text += "\nfreeMemory()=" + toMib(context, Runtime.getRuntime().freeMemory());

            // dalvik & native memory info
            Debug.MemoryInfo dbg = new Debug.MemoryInfo();
            Debug.getMemoryInfo(dbg);
            text += "\ndbg.mi.dalvikPrivateDirty=" + toMib(dbg.dalvikPrivateDirty);
            text += "\ndbg.mi.dalvikPss=" + toMib(dbg.dalvikPss);
            text += "\ndbg.mi.dalvikSharedDirty=" + toMib(dbg.dalvikSharedDirty);
            //noinspection deprecation
            text += "\ndbg.mi.nativePrivateDirty=" + toMib(dbg.nativePrivateDirty);
            //noinspection deprecation
            text += "\ndbg.mi.nativePss=" + toMib(dbg.nativePss);
            //noinspection deprecation
            text += "\ndbg.mi.nativeSharedDirty=" + toMib(dbg.nativeSharedDirty);
            text += "\ndbg.mi.otherPrivateDirty=" + toMib(dbg.otherPrivateDirty);
            text += "\ndbg.mi.otherPss" + toMib(dbg.otherPss);
            text += "\ndbg.mi.otherSharedDirty=" + toMib(dbg.otherSharedDirty);

            text += "\nTotalPrivateDirty=" + toMib(dbg.getTotalPrivateDirty());
            text += "\nTotalPss=" + toMib(dbg.getTotalPss());
            text += "\nTotalSharedDirty=" + toMib(dbg.getTotalSharedDirty());
        } catch (Exception e) {
        }
        return text;
    }

    private String toMib(Context context, long nativeHeapSize) {
        return Formatter.formatFileSize(context, nativeHeapSize);
    }

    /**
     * @return: size given in KB, formatted in MB
     */
    @SuppressLint("DefaultLocale")
    private String toMib(int nativeHeapSize) {
        // For example, 2048 kilobytes gives 2.00MB.
        double d = nativeHeapSize / 1024.0;
        return String.format("%.2fMB", d);
    }



}
