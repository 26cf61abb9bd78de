/*
 * Gives each instance its own background looper thread, started in the constructor, with one
 * Handler bound to it. Every send, remove and post method forwards to that Handler, so all the
 * work runs on that one thread, and subclasses supply processMessage for the messages.
 */
package com.mi.suliao.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

/**
 * A started HandlerThread with its Handler: messages sent here are handled in processMessage on
 * that thread, and posted Runnables run there in order. destroy quits the thread.
 */
public abstract class CustomHandlerThread {

    private final HandlerThread mHandlerThread;
    protected final Handler mHandler;

    public CustomHandlerThread(String name) {
        this(name, Process.THREAD_PRIORITY_DEFAULT);
    }

    public CustomHandlerThread(String name, int priority) {
        mHandlerThread = new HandlerThread(name, priority);
        // start must come first: getLooper blocks until the started thread has made its looper.
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                processMessage(msg);
            }
        };
    }

    protected abstract void processMessage(Message msg);

    public Handler getHandler() {
        return mHandler;
    }

    public HandlerThread getHandlerThread() {
        return mHandlerThread;
    }

    public Message obtainMessage() {
        return mHandler.obtainMessage();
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

    /**
     * Removes only messages of this what whose obj is the same object by identity; a null obj
     * removes all of that what.
     */
    public void removeMessage(int what, Object obj) {
        mHandler.removeMessages(what, obj);
    }

    public void post(Runnable r) {
        mHandler.post(r);
    }

    public void destroy() {
        mHandlerThread.quit();
    }
}
