/*
 * Base for the app's intent services: on creation it reads a boolean "analyticsEnable" flag from
 * the meta-data of the service's own manifest entry, which it finds through the component name
 * each subclass supplies. Subclasses override onHandleIntent for their work, and the default does
 * nothing.
 */
package com.mi.suliao.business.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

public abstract class BaseService extends IntentService {
    private static final String TAG = BaseService.class.getSimpleName();

    /**
     * Stays false unless the manifest entry has the meta-data key set to true, or when the lookup
     * fails.
     */
    private boolean mAnalyticsEnable = false;

    public BaseService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setAnalyticsEnable();
    }

    private void setAnalyticsEnable() {
        try {
            ServiceInfo serviceInfo = getPackageManager().getServiceInfo(getComponentName(), PackageManager.GET_META_DATA);
            if (serviceInfo.metaData != null) {
                mAnalyticsEnable = serviceInfo.metaData.getBoolean("analyticsEnable", false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException", e);
        }
        Log.i(TAG, "AnalyticsEnable: " + mAnalyticsEnable);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    /**
     * Must name the subclass's own component, because onCreate calls it before the first intent is
     * handled.
     */
    protected abstract ComponentName getComponentName();
}
