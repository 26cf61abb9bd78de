/*
 * Thin typed wrappers over SharedPreferences: the Context overloads use the context's default
 * store, the others use the store passed in, and every write is committed with apply. The observer
 * list is separate from the stores; the writes here never call notifyPrefChange themselves.
 */
package com.mi.suliao.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mi.suliao.business.base.GlobalData;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes single settings, either in the app's default settings store (the Context
 * forms) or in a given SharedPreferences. A writer that wants the registered observers told calls
 * notifyPrefChange after the write.
 */
public class PreferenceUtils {

    public interface PrefObserver {
        void notifyPrefChange(String key, Object newValue);
    }

    /**
     * Static, so each registered observer stays referenced for the life of the process unless
     * removed.
     */
    private static final List<PrefObserver> sObservers = new ArrayList<PrefObserver>();

    public static void addPrefObserver(PrefObserver observer) {
        synchronized (sObservers) {
            // Null and an observer already in the list (by equals) are ignored, so each is told
            // once per notify.
            if (observer != null && !sObservers.contains(observer)) {
                sObservers.add(observer);
            }
        }
    }

    public static void removePrefObserver(PrefObserver observer) {
        synchronized (sObservers) {
            sObservers.remove(observer);
        }
    }

    public static void notifyPrefChange(String key, Object newValue) {
        List<PrefObserver> observers;
        synchronized (sObservers) {
            // The copy is walked without holding the lock, so observers may register or unregister
            // during a callback without a ConcurrentModificationException.
            observers = new ArrayList<PrefObserver>(sObservers);
        }
        for (PrefObserver observer : observers) {
            // Runs on the caller's thread; an exception from one observer skips the ones after it.
            observer.notifyPrefChange(key, newValue);
        }
    }

    private static SharedPreferences prefs(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    public static int getSettingInt(Context c, String key, int defValue) {
        // A key stored under another type makes the getter throw ClassCastException instead of
        // returning defValue.
        return prefs(c).getInt(key, defValue);
    }

    public static void setSettingInt(Context c, String key, int value) {
        // apply updates the in-memory values at once and writes to disk later, without reporting
        // failure.
        prefs(c).edit().putInt(key, value).apply();
    }

    public static long getSettingLong(Context c, String key, long defValue) {
        return getSettingLong(prefs(c), key, defValue);
    }

    public static void setSettingLong(Context c, String key, long value) {
        setSettingLong(prefs(c), key, value);
    }

    public static boolean getSettingBoolean(Context c, String key, boolean defValue) {
        return getSettingBoolean(prefs(c), key, defValue);
    }

    public static void setSettingBoolean(Context c, String key, boolean value) {
        prefs(c).edit().putBoolean(key, value).apply();
    }

    public static float getSettingFloat(Context c, String key, float defValue) {
        return prefs(c).getFloat(key, defValue);
    }

    public static void setSettingFloat(Context c, String key, float value) {
        prefs(c).edit().putFloat(key, value).apply();
    }

    public static String getSettingString(Context c, String key, String defValue) {
        return prefs(c).getString(key, defValue);
    }

    public static void setSettingString(Context c, String key, String value) {
        prefs(c).edit().putString(key, value).apply();
    }

    /** The engine type setting, kept in the app's settings store. */
    public static String getEngineType(String key, String defValue) {
        // Reads from the default store of GlobalData's application context, the same store that
        // setEngineType writes.
        return getSettingString(GlobalData.app(), key, defValue);
    }

    public static void setEngineType(String key, String value) {
        setSettingString(GlobalData.app(), key, value);
    }

    public static void removePreference(Context c, String key) {
        prefs(c).edit().remove(key).apply();
    }

    public static long getSettingLong(SharedPreferences sp, String key, long defValue) {
        return sp.getLong(key, defValue);
    }

    public static void setSettingLong(SharedPreferences sp, String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public static boolean getSettingBoolean(SharedPreferences sp, String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    /**
     * Removes every key in that store, not only the ones written through this class.
     */
    public static void clearPreference(SharedPreferences sp) {
        sp.edit().clear().apply();
    }
}
