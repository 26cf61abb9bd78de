/*
 * Chooses between the MIBEVO and AGORA call engines and remembers the choice. The choice lives in
 * mType as the enum's string and is loaded lazily from preferences with "mibevo" as the default;
 * an empty mType means it has not been loaded yet. setEngineFromRatio picks an engine at random
 * using a stored ratio, and setEngineType writes the pick to preferences through
 * HandlerUtils.post. getEngine turns the cached string into an enum for the version and name
 * lookups.
 */
package com.mi.suliao.engine;

import android.text.TextUtils;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.utils.HandlerUtils;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.preference.PreferenceUtils;
import com.xiaomi.conferencemanager.ConferenceEngine;

import io.agoravoice.voiceengine.AgoraAudio;

import java.util.Random;

/**
 * 引擎获取
 * 
 */
public class EngineTypeUtils {
    private static EngineTypeUtils instance = new EngineTypeUtils();

    private String TAG = "EngineTypeUtils";

    private String EngineTypeKey = "engine_type";
    private String EngineRatioKey = "engine_ratio";
    private String mType = "";
    /**
     * Below zero means the ratio has not been read yet, so setEngineFromRatio loads it from
     * preferences.
     */
    private float mEngineRatio = -1f;

    /**
     * Loads the stored type up front. Preferences default to "mibevo".
     */
    private EngineTypeUtils() {
        getEngineType();
    }

    public static EngineTypeUtils getInstance() {
        return instance;
    }

    /**
     * Keeps values from 0 to 1 inclusive and ignores anything else, including NaN, whose
     * comparisons are all false. The new value takes effect in memory at once, while the
     * preference write is posted.
     */
    public void setEngineRatio(final float engineRatio) {
        if (!(engineRatio >= 0.0 && engineRatio <= 1)) {
            return;
        }

        mEngineRatio = engineRatio;
        HandlerUtils.post(new Runnable() {
            @Override
            public void run() {
                VoipLog.d(TAG, "mEngineRatio :" + mEngineRatio);
                setEngineRatioToPreference(engineRatio);
            }
        });
    }

    /**
     * The ratio is the chance of picking MIBEVO. With 0.3, about 30% of calls pick MIBEVO and the
     * rest pick AGORA. A missing preference defaults to 1, which always picks MIBEVO.
     */
    public void setEngineFromRatio() {
        if (mEngineRatio < 0) {
            mEngineRatio = getEngineRatioFromPreference();
        }

        // nextFloat lies in [0, 1), so a ratio of 0 never picks MIBEVO; the pick is passed with
        // from 0, so it is also saved.
        Random random = new Random(System.currentTimeMillis());
        float randomFloat = random.nextFloat();

        VoipLog.d("setEngineFromRatio mEngineRatio = " + mEngineRatio + ", randomFloat="
                + randomFloat);

        if (randomFloat < mEngineRatio) {
            setEngineType(EngineType.MIBEVO, 0);
        } else {
            setEngineType(EngineType.AGORA, 0);
        }
    }

    /**
     * With from 0 the type is also saved to preferences through a posted task. With from 1 it is
     * only logged, so the change lives in memory until resetEngine or a new instance rereads
     * preferences. Any other value updates memory without logging.
     */
    public void setEngineType(final EngineType engineType, int from) {
        mType = engineType.getEngineType();

        if (from == 0) {
            HandlerUtils.post(new Runnable() {
                @Override
                public void run() {
                    VoipLog.d(TAG, "EngineType set mType = " + mType);
                    setEngineToPreference(engineType);
                }
            });
        } else if (from == 1) {
            VoipLog.d(TAG, "EngineType set mType = " + mType);
        }
    }

    public EngineType getEngine() {
        if (TextUtils.isEmpty(mType)) {
            // 从文件里读取
            getEngineType();
        }
        // Any value other than "mibevo" maps to AGORA.
        return EngineType.MIBEVO.getEngineType().equals(mType) ? EngineType.MIBEVO : EngineType.AGORA;
    }

    public String getEngineType() {
        if (TextUtils.isEmpty(mType)) {
            VoipLog.d(TAG, "tuning test getEngine mType = null ,and getPreference");
            mType = getEngineTypeFromPreference();
        }

        return mType;
    }

    /**
     * Discards any in-memory choice, including one made with from 1, by rereading the stored type.
     */
    public void resetEngine() {
        mType = getEngineTypeFromPreference();
    }

    public String getEngineVersion() {
        String version = null;
        switch (getEngine()) {
            case MIBEVO:
                version = ConferenceEngine.getInstance().getEngineVersion();
                break;
            case AGORA:
                version = AgoraAudio.getSdkVersion();
                break;
            // getEngine only returns MIBEVO or AGORA, so this branch just mirrors MIBEVO.
            default:
                version = ConferenceEngine.getInstance().getEngineVersion();
                break;
        }
        return version;
    }

    public String getEngineName() {
        String name = null;
        switch (getEngine()) {
            case MIBEVO:
                name = "Galileo";
                break;
            case AGORA:
                name = "Agora";
                break;
            default:
                name = "Galileo";
                break;
        }
        return name;
    }

    /**
     * An empty argument checks the cached mType as it stands, without loading preferences first,
     * so an empty mType gives false.
     */
    public boolean isAgora(String engineType) {
        boolean isAgora = false;
        if (TextUtils.isEmpty(engineType)) {
            isAgora = EngineType.AGORA.getEngineType().equals(mType);
        } else {
            isAgora = EngineType.AGORA.getEngineType().equals(engineType);
        }
        return isAgora;
    }

    public enum EngineType {
        MIBEVO("mibevo"), AGORA("agora");

        EngineType(String type) {
            engineType = type;
        }

        public String getEngineType() {
            return engineType;
        }

        private String engineType;
    }

    private void setEngineToPreference(EngineType engineType) {
        PreferenceUtils.setEngineType(EngineTypeKey, engineType.getEngineType());
    }

    private String getEngineTypeFromPreference() {
        return PreferenceUtils.getEngineType(EngineTypeKey, EngineType.MIBEVO.engineType);
    }

    private void setEngineRatioToPreference(float engineRatio) {
        PreferenceUtils.setSettingFloat(GlobalData.app(), EngineRatioKey, engineRatio);
    }

    private float getEngineRatioFromPreference() {
        return PreferenceUtils.getSettingFloat(GlobalData.app(), EngineRatioKey, 1);
    }
}
