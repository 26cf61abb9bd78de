/*
 * Runs one-time startup of logging, the thread pool, global data, the account, crash and analytics
 * tagging, and the packet processing service. It needs VTalkApplication.getInstance() to be
 * non-null, which holds once the application's onCreate has set it. hasInit is set only after
 * every step has run, so if a step throws, a later call repeats the whole sequence.
 */
package com.mi.suliao.business.base;

import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.service.PacketProcessService;
import com.mi.suliao.business.utils.Constants;
import com.mi.suliao.log.VoipLog;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.xsj.crasheye.Crasheye;

public class VTalkResourceManager {
    private static boolean hasInit = false;

    private static void initLogger() {
        // Debug, test and RC builds take the first branch, all others the second; both pass 63.
        if (Constants.isDebugBuild || Constants.isTestBuild || Constants.isRCBuild) {
            VoipLog.setFileTraceLevel(63);
        } else {
            VoipLog.setFileTraceLevel(63);
        }
    }

    public static void initAccountInfo() {
        if (!hasInit) {
            VoipLog.d("VTalkResourceManager initAccountInfo");
            initLogger();
            ThreadPool.startup();
            GlobalData.initialize(VTalkApplication.getInstance());
            VTAccountManager.getInstance().initMyAccount();
            // Must follow initMyAccount so crash reports are tagged with the loaded voip id.
            Crasheye.setUserIdentifier(VTAccountManager.getInstance().getVoipId());
            AnalyticsConfig.setAppkey("YOUR_UMENG_APP_KEY");
            AnalyticsConfig.setChannel("1000");
            AnalyticsConfig.enableEncrypt(true);
            // Turns off the analytics SDK's own capture of uncaught exceptions.
            MobclickAgent.setCatchUncaughtExceptions(false);
            PacketProcessService.startPacketProcessService(VTalkApplication.getInstance(), true, null);
            // Set last, so any later call does nothing.
            hasInit = true;
        }
    }

}
