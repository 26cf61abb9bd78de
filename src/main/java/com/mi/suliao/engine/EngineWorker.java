/*
 * A handler thread named EngineWorker running at urgent audio priority; its processMessage does
 * nothing, and EnginePluginManager uses it to post Runnables.
 */
package com.mi.suliao.engine;

import android.os.Message;
import android.os.Process;

import com.mi.suliao.common.CustomHandlerThread;

public class EngineWorker extends CustomHandlerThread {

    public EngineWorker() {
        super("EngineWorker", Process.THREAD_PRIORITY_URGENT_AUDIO);
    }

    @Override
    protected void processMessage(Message msg) {
    }

}
