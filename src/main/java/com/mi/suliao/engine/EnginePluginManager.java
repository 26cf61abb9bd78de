/*
 * Forwards video packet filter settings to a native library that is loaded when the class
 * initializes. getInstance creates the shared EngineWorker on its first call, and each filter
 * method posts its native call to that worker, so getInstance must run before them. The
 * two-argument setFilterOn stores the filter type and on state, and both register methods reapply
 * that stored pair right after registering.
 */
package com.mi.suliao.engine;

public class EnginePluginManager {
    private static EnginePluginManager sInstance = new EnginePluginManager();
    public static EngineWorker mMaskManagerWorker;

    static {
        System.loadLibrary("EnginePluginManager");
    }

    private boolean mIsOn = false;
    private int mFilterType = 0;

    public static EnginePluginManager getInstance() {
        if (mMaskManagerWorker == null) {
            mMaskManagerWorker = new EngineWorker();
        }

        return sInstance;
    }

    public void registerVideoFilter(final String engineType) {
        mMaskManagerWorker.post(new Runnable() {
            @Override
            public void run() {
                registerVideoPacketFilterPlugin(engineType);
                setVideoPacketFilterPluginOn(mFilterType, mIsOn);
            }
        });
    }

    /**
     * Changes only the on flag for the stored filter type and does not save it, so a later
     * register call reapplies the last stored value instead.
     */
    public void setFilterOn(final boolean isOn) {
        mMaskManagerWorker.post(new Runnable() {
            @Override
            public void run() {
                setVideoPacketFilterPluginOn(mFilterType, isOn);
            }
        });
    }

    public void setFilterOn(final int filterType, final boolean isOn) {
        mMaskManagerWorker.post(new Runnable() {
            @Override
            public void run() {
                mFilterType = filterType;
                mIsOn = isOn;
                setVideoPacketFilterPluginOn(filterType, isOn);
            }
        });
    }

    public void registerVideoPreviewFilter() {
        mMaskManagerWorker.post(new Runnable() {
            @Override
            public void run() {
                registerVideoPacketFilterPlugin(EngineTypeUtils.EngineType.MIBEVO.getEngineType());
                setVideoPacketFilterPluginOn(mFilterType, mIsOn);
            }
        });
    }

    /**
     * Calls native code directly on the caller's thread rather than through the worker.
     */
    public void saveVideoBmp() {
        setVideoPacketSaveOn(true);
    }

    private native void setVideoPacketFilterPluginOn(int type, boolean isOn);

    private native int registerVideoPacketFilterPlugin(String engineType);

    private native void setVideoPacketSaveOn(boolean isOn);
}
