/*
 * Holds the device resources a call needs: a full wake lock that turns the screen on, a proximity
 * wake lock that turns it off near the ear, a high-performance Wi-Fi lock and a keyguard lock.
 * init creates them once from system services. lockAll and releaseAll apply or undo all four. Each
 * hold or release of the wake and Wi-Fi locks checks whether the lock is held, so repeated calls
 * stay balanced.
 */
package com.mi.suliao.business.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.mi.suliao.business.base.VTalkApplication;

public class VoipLockUtils {
    
    private PowerManager.WakeLock mWakeLock;
    private PowerManager.WakeLock mProximityLock;
    private WifiManager.WifiLock mWifiLock;
    private KeyguardManager.KeyguardLock mKeyguardLock;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile VoipLockUtils lockUtils = null;
    
    public static VoipLockUtils getInstance() {
        if (lockUtils == null) {
            synchronized (VoipLockUtils.class) {
                if (lockUtils == null)
                    lockUtils = new VoipLockUtils();
            }
        }
        return lockUtils;
    }
    
    public VoipLockUtils() {
        init();
    }

    /**
     * 拥有屏幕锁
     */
    public void holdWakeLock(){
        // Wake locks count acquisitions by default. Acquiring only when not held keeps a single
        // release enough to free the lock.
        if (mWakeLock != null && !mWakeLock.isHeld())
            mWakeLock.acquire();
    }

    /**
     * 释放屏幕锁
     */

    public void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * 拥有接近锁，在听筒中才能激活
     */
    public void holdProximityLock() {
        if (mProximityLock != null && !mProximityLock.isHeld())
            mProximityLock.acquire();
    }

    /**
     * 释放接近锁
     */
    public void releaseProximityLock() {
        if (mProximityLock != null && mProximityLock.isHeld()) {
            mProximityLock.release();
        }
    }

    /**
     * 拥有wifi锁
     */
    public void holdWifiLock() {
        if (mWifiLock != null && !mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
    }

    /**
     * 释放wifi锁
     */
    private void releaseWifiLock() {
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    /**
     * 激活安全锁
     */
    public void reenableKeyguard() {
        // Keyguard calls have no held check, so reenable and disable act every time they are
        // called.
        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
        }
    }

    /**
     * 禁用安全锁
     */
    public void disableKeyguard() {
        if (mKeyguardLock != null) {
            mKeyguardLock.disableKeyguard();
        }
    }
    
    public void lockAll(){
        holdWakeLock();
        holdProximityLock();
        holdWifiLock();
        disableKeyguard();
    }
    
    /**
     * Undoes lockAll in the same order. The private releaseWifiLock is reachable only through
     * here.
     */
    public void releaseAll(){
        releaseWakeLock();
        releaseProximityLock();
        releaseWifiLock();
        reenableKeyguard();
    }

    private void init() {
        final PowerManager pm = (PowerManager) VTalkApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        try {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
            // ON_AFTER_RELEASE keeps it on briefly after release. A creation failure leaves the
            // field null, which turns the matching hold and release into no-ops.
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, VoipMediaUtils.class.getName());
        } catch (Exception e) {
            mWakeLock = null;
        }
        try {
            mProximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, VoipMediaUtils.class.getName());
        } catch (Exception e) {
            mProximityLock = null;
        }
        mWifiLock = ((WifiManager) VTalkApplication.getInstance().getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_FULL_HIGH_PERF, "VOIP_WIFI_LOCK");
        mKeyguardLock = ((KeyguardManager) VTalkApplication.getInstance().getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("VOIP_KEY_LOCK");
    }
}
