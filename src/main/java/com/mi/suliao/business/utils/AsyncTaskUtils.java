package com.mi.suliao.business.utils;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Starts AsyncTasks on a chosen executor. Type 0 runs tasks one after another on a thread of
 * their own; type 1 (and exe without a type) runs them in parallel on AsyncTask's pool.
 */
public class AsyncTaskUtils {

    public static final int TYPE_SERIAL = 0;
    public static final int TYPE_PARALLEL = 1;

    private static final Executor SERIAL_EXECUTOR = Executors.newSingleThreadExecutor();

    @SafeVarargs
    public static <P, G, R> void exe(AsyncTask<P, G, R> task, P... params) {
        exe(TYPE_PARALLEL, task, params);
    }

    @SafeVarargs
    public static <P, G, R> void exe(int type, AsyncTask<P, G, R> task, P... params) {
        Executor executor = type == TYPE_SERIAL ? SERIAL_EXECUTOR : AsyncTask.THREAD_POOL_EXECUTOR;
        task.executeOnExecutor(executor, params);
    }
}
