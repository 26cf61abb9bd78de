/*
 * Picks a video bit-rate cap from the network type and the battery level held in
 * BatteryReceiver.sCurrentPower, through a lazily created shared instance.
 */
package com.mi.suliao.agora;

import com.mi.suliao.business.Receiver.BatteryReceiver;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.utils.VoipSDKkit;

public class AgoraVideoBitrateUtils {

    private static AgoraVideoBitrateUtils instance;
    public static AgoraVideoBitrateUtils getInstance() {
        if(instance == null) {
            synchronized (AgoraVideoBitrateUtils.class) {
                if(instance == null) {
                    instance = new AgoraVideoBitrateUtils();
                }
            }
        }
        return instance;
    }

    private AgoraVideoBitrateUtils() {
    }

    /**
     * Starts from 200000 and keeps it with no network or on networks other than Wi-Fi and 4G. On
     * Wi-Fi, power 0 to 49 gives 600000 and 50 to 100 gives 1200000, so 75 gives 1200000; a power
     * outside 0..100 keeps 200000. 4G always gives 320000.
     */
    public int getVideoBitrateLimit() {
        int videoBitRate = 200000;
        int apnType = VoipSDKkit.getAPNType(GlobalData.app());
        if(apnType != VoipSDKkit.NET_NO_NET) {
            // 根据网络类型设置网络码率
            switch(apnType) {
                case VoipSDKkit.NET_WIFI:
                    if(BatteryReceiver.sCurrentPower < 50 && BatteryReceiver.sCurrentPower >= 0) {
                        videoBitRate = 600000;
                    } else if (BatteryReceiver.sCurrentPower >= 50 && BatteryReceiver.sCurrentPower <= 100){
                        videoBitRate = 1200000;
                    }
                    break;
                case VoipSDKkit.NET_4G:
                    videoBitRate = 320000;
                    break;
                default:
                    break;
            }
        }
        return videoBitRate;
    }
}
