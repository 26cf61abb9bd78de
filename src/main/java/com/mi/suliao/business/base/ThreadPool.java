package com.mi.suliao.business.base;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Three places to run work: a shared pool for independent background jobs, one worker thread for
 * jobs that must run in order, and the main thread. Everything is created on first use; startup
 * only creates it early.
 */
public class ThreadPool {

    private static ExecutorService sPool;
    private static Handler sWorkerHandler;

    public static synchronized void startup() {
        if (sPool == null) {
            sPool = Executors.newCachedThreadPool();
        }
        if (sWorkerHandler == null) {
            HandlerThread worker = new HandlerThread("ThreadPool-worker");
            worker.start();
            sWorkerHandler = new Handler(worker.getLooper());
        }
    }

    public static void runOnPool(Runnable r) {
        startup();
        sPool.execute(r);
    }

    public static void runOnUi(Runnable r) {
        GlobalData.globalUIHandler.post(r);
    }

    public static void runOnWorker(Runnable r) {
        getWorkerHandler().post(r);
    }

    public static void postOnWorkerDelayed(Runnable r, long delayMillis) {
        getWorkerHandler().postDelayed(r, delayMillis);
    }

    public static Handler getWorkerHandler() {
        startup();
        return sWorkerHandler;
    }
}
