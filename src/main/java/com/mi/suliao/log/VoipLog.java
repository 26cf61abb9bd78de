/*
 * Static logging helpers that forward messages to ClientLog under one fixed tag, plus simple
 * action timing. ps records a start time and an action name under a fresh integer code. pe with
 * that code removes both entries and logs the elapsed milliseconds, so each ps should be matched
 * by one pe.
 */
package com.mi.suliao.log;

import com.mi.milink.sdk.client.ClientLog;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class VoipLog extends ClientLog {
    /**
     * Both maps are keyed by the same code and are guarded together by the lock on this map.
     */
    private static final HashMap<Integer, Long> sStartTimes = new HashMap<Integer, Long>();
    private static final HashMap<Integer, String> sActionNames = new HashMap<Integer, String>();
    /**
     * incrementAndGet is used, so the first code handed out is 2.
     */
    private static AtomicInteger sCodeGenerator = new AtomicInteger(1);

    private static VoipLog sInstance = null;

    /**
     * Lazily creates one shared instance, checking for null again inside the class lock.
     */
    public static VoipLog getInstance() {
        if (sInstance == null) {
            synchronized (VoipLog.class) {
                if (sInstance == null) {
                    sInstance = new VoipLog();
                }
            }
        }
        return sInstance;
    }

    private static final String TAG = "ONENIGHT";

    public static final void v(String msg) {
        v(TAG, msg);
    }

    public static final void v(String msg, Throwable tr) {
        v(TAG, msg, tr);
    }

    /**
     * d, i and w catch exceptions from ClientLog and print the stack trace instead, while v and e
     * let them propagate.
     */
    public static final void d(String msg) {
        try {
            d(TAG, msg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void d(String msg, Throwable tr) {
        try {
            d(TAG, msg, tr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void i(String msg) {
        try {
            i(TAG, msg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void w(String msg) {
        try {
            w(TAG, msg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void e(String msg) {
        e(TAG, msg);
    }

    public static final void e(String msg, Throwable tr) {
        e(TAG, msg, tr);
    }

    public static final void e(Throwable tr) {
        // Passes an empty message so that only the throwable is logged.
        e(TAG, "", tr);
    }

    // starts timing an action; returns the code to pass to pe()
    public static final Integer ps(String action) {
        Integer code = sCodeGenerator.incrementAndGet();
        synchronized (sStartTimes) {
            // Both maps are written under the one lock, so pe never finds a start time without its
            // action name.
            sStartTimes.put(code, System.currentTimeMillis());
            sActionNames.put(code, action);
        }
        VoipLog.w(action + " starts");
        return code;
    }

    // ends timing of the action started by ps() and logs its duration
    public static void pe(Integer code) {
        long startTime;
        String action;
        synchronized (sStartTimes) {
            // A code that was never issued, or has already ended, returns silently, so a second pe
            // for the same code logs nothing.
            if (!sStartTimes.containsKey(code)) {
                return;
            }
            startTime = sStartTimes.remove(code);
            action = sActionNames.remove(code);
        }
        {
            // For example, an action started at 1000 ms and ended at 1250 ms logs "<action> ends
            // in 250 ms".
            long time = System.currentTimeMillis() - startTime;
            VoipLog.w(action + " ends in " + time + " ms");
        }
    }
}
