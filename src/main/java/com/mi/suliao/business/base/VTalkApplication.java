/*
 * Acts as the application object. It loads the native denoise library when the class loads.
 * onCreate records the singleton, sets up crash reporting and the downloader callback, then checks
 * whether this process is the main one by matching its name and pid. Only the main process sets up
 * the image cache, account resources, global data and cached data; every process copies the mask
 * assets. The last activity passed to setCurrentActivity is kept in a static field.
 */
package com.mi.suliao.business.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.mi.milink.sdk.base.BaseApplication;
import com.mi.milink.sdk.data.ClientAppInfo;
import com.mi.suliao.business.cache.CacheManager;
import com.mi.suliao.business.cache.ImageCache;
import com.mi.suliao.business.manager.ImageCacheManager;
import com.mi.suliao.business.manager.VersionManager;
import com.mi.suliao.business.utils.Constants;
import com.mi.suliao.business.utils.FileIOUtils;
import com.mi.suliao.business.utils.HttpDownloader;
import com.mi.suliao.business.utils.NetworkUtilsCallback;
import com.mi.suliao.business.utils.VoipMediaUtils;
import com.mi.suliao.log.VoipLog;
import com.xsj.crasheye.Crasheye;

import java.util.List;
import java.util.Locale;

public class VTalkApplication extends BaseApplication {

    private static VTalkApplication sInstance;
    private ClientAppInfo mClientAppInfo;
    private static transient Activity mCurrentActivity;
    static {
        // Runs once when the class loads, before onCreate; a missing library throws
        // UnsatisfiedLinkError and the app fails to start.
        System.loadLibrary("Denoise_export");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public static VTalkApplication getInstance() {
        return sInstance;
    }

    @Override
    public ClientAppInfo getClientAppInfo() {
        // Built lazily on the first call and then reused, so the locale is the one in effect at
        // that first call.
        if (null == mClientAppInfo) {
            mClientAppInfo = new ClientAppInfo(10003,
                    VersionManager.getCurrentVersionCode(this),
                    VersionManager.getVersionName(this),
                    Constants.RELEASE_CHANNEL,
                    "ON",
                    "com.mi.suliao",
                    Locale.getDefault().toString(),
                    "com.mi.suliao:remote");
        }
        return mClientAppInfo;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any other setup because VTalkResourceManager.initAccountInfo reads
        // getInstance().
        sInstance = this;

        Crasheye.initWithNativeHandle(this, "YOUR_CRASHEYE_APP_KEY");
        Crasheye.setChannelID(Constants.RELEASE_CHANNEL);
        Crasheye.setNDKExceptionCallback(sNDKExceptionCallback);
        HttpDownloader.setCallback(new NetworkUtilsCallback());
        int currentPid = android.os.Process.myPid();
        VoipLog.w("VTalkApplication onCreate:" + currentPid);
        boolean isCoreProcess = false;
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
        // Only the process named exactly like the package with our pid counts as the main one; the
        // ":remote" process named in ClientAppInfo skips the heavy setup.
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if ("com.mi.suliao".equals(info.processName) && info.pid == currentPid) {
                isCoreProcess = true;
                break;
            }
        }

        if (isCoreProcess) {
            // Order matters: the image cache comes first, account setup next (it also calls
            // GlobalData.initialize), then caches are loaded once GlobalData is ready.
            initCache(this);
            VTalkResourceManager.initAccountInfo();
            GlobalData.initialize(this);
            //缓存加载
            CacheManager.getInstance().loadCaches();
        }
        // Runs in every process, whether or not it is the main one.
        FileIOUtils.copyAssetDirToDataDir(this, "mask");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        VoipMediaUtils.getInstance().release();
    }

    private static void initCache(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = am.getMemoryClass();
        // The cache gets an eighth of the heap, clamped to 3–12 MB. For example, a memory class of
        // 64 gives 67108864 / 8 = 8 MB, which is kept; 128 gives 16 MB, cut to 12 MB; 16 gives 2
        // MB, raised to 3 MB.
        int memClass = memoryClass * 1024 * 1024;
        int maxCacheSize = memClass / 8;
        maxCacheSize = Math.max(maxCacheSize,3 * 1024 * 1024);
        maxCacheSize = Math.min(maxCacheSize,12 * 1024 * 1024);

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("common_image_cache_2", maxCacheSize);
        ImageCacheManager.get(context, cacheParams);
    }

    static Crasheye.NDKExceptionCallback sNDKExceptionCallback = new Crasheye.NDKExceptionCallback() {

        @Override
        public void execute() {
            VoipLog.e("NDKExceptionCallback execute");
            // Stops the logger when a native crash is reported.
            VoipLog.getInstance().stop();
        }
    };

    /**
     * The field is static, so the last activity passed in stays referenced until it is replaced.
     */
    public void setCurrentActivity(Activity value) {
        mCurrentActivity = value;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;

    }
}
