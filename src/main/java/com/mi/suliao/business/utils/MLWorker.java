/*
 * Runs one daemon thread with its own Looper and passes every message it handles to the registered
 * listeners, one message at a time. The constructor blocks until that thread has created its
 * Handler, so every other method can use mHandler at once. Adding and removing listeners are
 * posted to the worker thread, so they take effect after messages already queued and never during
 * a dispatch loop.
 */
package com.mi.suliao.business.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Vector;

/**
 * present a background worker. the message will be processed sequential, for Handler  multi-thread usages. simply
 * like old fashion.
 */
public class MLWorker implements Runnable {

    public static final int MSG_PROCESS_EVENT = 1010;
    /**
     * Guards the handoff of mHandler from the worker thread to the constructing thread.
     */
    private final Object LOCK = new Object();

    private Handler mHandler = null;
    /**
     * Changed only on the worker thread through posted runnables; Vector adds its own locking on
     * top.
     */
    private final Vector<HandlerMessageListener> mListeners = new Vector<HandlerMessageListener>();

    public MLWorker(String name) {
        Thread thread = new Thread(null, this, name);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.setDaemon(true);
        thread.start();
        // wait until the worker thread has created its handler
        synchronized (LOCK) {
            // The loop guards against spurious wakeups. An interrupt is printed and the wait goes
            // on, so the constructor never returns before mHandler is set.
            while (mHandler == null) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void run() {
        synchronized (LOCK) {
            // Creating the handler and notifying under LOCK means the waiting constructor sees the
            // assigned handler when it wakes.
            Looper.prepare();
            mHandler = new WorkerHandler(Looper.myLooper());
            LOCK.notifyAll();
        }
        // Runs outside the lock and processes messages until destroy quits the looper.
        Looper.loop();
    }

    public void addMessageListener(final HandlerMessageListener handlerMessageListener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A duplicate registration is ignored, so each listener is called at most once per
                // message.
                if (!mListeners.contains(handlerMessageListener)) {
                    mListeners.add(handlerMessageListener);
                }
            }
        });
    }

    public void removeMessageListener(final HandlerMessageListener listener) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mListeners.contains(listener)) {
                    mListeners.remove(listener);
                }
            }
        });
    }

    public void sendMessage(Message msg) {
        mHandler.sendMessage(msg);
    }

    public void sendMessageDelayed(Message msg, long delayMillis) {
        mHandler.sendMessageDelayed(msg, delayMillis);
    }

    public void removeMessage(int what) {
        mHandler.removeMessages(what);
    }

    public Message obtainMessage() {
        return mHandler.obtainMessage();
    }

    public void destroy() {
        // Drops all pending messages and runnables, including queued listener changes, then quits
        // the looper so the thread can end; later sends are not delivered.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.getLooper().quit();
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Interface to listen for a message when a message is handled.
     */
    public static interface HandlerMessageListener {
        public void handleMessage(Message msg);
    }

    private class WorkerHandler extends Handler {

        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Listeners run on the worker thread in registration order while the Vector's lock is
            // held, so a slow listener delays every later message.
            synchronized (mListeners) {
                for (HandlerMessageListener listener : mListeners) {
                    listener.handleMessage(msg);
                }
            }
        }
    }
}
