/*
 * Counts per-key statistics in memory, folds them into a private preferences file, and
 * periodically posts the file's totals to a stats server. Each add method hands work to
 * ThreadPool.runOnWorker, which bumps a delta in mDatas and calls saveToSharePreference; that adds
 * every delta onto the stored totals under "<key>#<field>" names and calls uploadToServer once 30
 * minutes have passed since the last attempt. uploadToServer rebuilds per-key totals from the
 * file, serialises them with toJson and pushDataPost, and clears the file only after a delivered
 * post. The static helpers send single events to MiLinkMonitor and MobclickAgent directly.
 */
package com.mi.suliao.business.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.mi.milink.sdk.debug.MiLinkMonitor;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.manager.VersionCheckManager;
import com.mi.suliao.log.VoipLog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticUtils {

    /**
     * Built when the class loads; the constructor is private, so getInstance is the only way in.
     */
    private static StatisticUtils instance = new StatisticUtils();

    private boolean isRun = false;
    /**
     * Starts at construction time, so the first upload triggered by a save waits 30 minutes after
     * the class loads.
     */
    private long mLastUploadToServerTime = System.currentTimeMillis();
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    public static final long HOST_STAT_DELAY = 30 * 60 * 1000L;

    private static final String PREF_STATISTIC_NAME = "mivtalk_statistic_pref";

    private StatisticUtils() {

    }

    public void uploadToServer() {
        // Without a network nothing is read or cleared, so stored totals wait for a later call.
        if (Network.hasNetwork(GlobalData.app())) {
            VoipLog.d("uploadToServer");
            SharedPreferences sp = GlobalData.app().getSharedPreferences(PREF_STATISTIC_NAME,
                    Context.MODE_PRIVATE);
            Map<String, ?> datas = sp.getAll();
            VoipLog.d("uploadToServer sp map.size=" + datas.size());
            Map<String, StatisticData> map = new ConcurrentHashMap<String, StatisticData>();

            // preference entries are stored as "<key>#<field>"
            for (String key : datas.keySet()) {
                if (key.contains("#")) {
                    VoipLog.d("uploadToServer sp key=" + key + ",value=" + datas.get(key));
                    String[] keys = key.split("#");
                    // Keys with an extra '#' split into more parts and are skipped:
                    // "a#b#sendTimes" gives three.
                    if (keys.length == 2) {
                        try {
                            StatisticData sd = map.get(keys[0]);
                            if (sd == null) {
                                sd = new StatisticData();
                                map.put(keys[0], sd);
                            }

                            // Each field name appears once per key in the file, so these sums
                            // start from 0; "call#sendTimes"=3 and "call#successTimes"=2 become
                            // one entry with sendTimes 3 and successTimes 2.
                            if (keys[1].equals("sendTimes")) {
                                // Parsing through String.valueOf accepts stored Integer or Long
                                // values; a non-numeric value throws, is logged, and only that
                                // entry is skipped.
                                sd.sendTimes += Integer.valueOf(String.valueOf(datas.get(key))).intValue();
                            }
                            if (keys[1].equals("successTimes")) {
                                sd.successTimes += Integer.valueOf(String.valueOf(datas.get(key))).intValue();
                            }

                            if (keys[1].equals("delayCount")) {
                                sd.delayCount += Integer.valueOf(String.valueOf(datas.get(key))).intValue();
                            }

                            if (keys[1].equals("delayTime")) {
                                sd.delayTime += Long.valueOf(String.valueOf(datas.get(key))).longValue();
                            }

                            if (keys[1].equals("ac")) {
                                sd.ac = String.valueOf(datas.get(key));
                            }
                        } catch (NumberFormatException e) {
                            VoipLog.e(e);
                        }
                    }

                }

            }

            // An empty map posts nothing and leaves the upload timer untouched.
            if (Network.hasNetwork(GlobalData.app()) && map.size() > 0) {
                // Clears every entry in the file, including keys without '#', only once the post
                // went through. commit writes synchronously on this worker thread.
                if (pushDataPost(toJson(map))) {
                    sp.edit().clear().commit();
                }
                // Restarts the 30-minute window after each attempt.
                mLastUploadToServerTime = System.currentTimeMillis();
            }
        }

    }

    /**
     * Adds each in-memory delta to the stored total rather than replacing it: a stored sendTimes
     * of 4 and a delta of 1 write 5. Only positive deltas are written, so untouched fields create
     * no keys, and ac overwrites instead of adding.
     */
    private void saveToSharePreference() {
        VoipLog.d("saveToSharePreference");
        SharedPreferences sp = GlobalData.app().getSharedPreferences(PREF_STATISTIC_NAME,
                Context.MODE_PRIVATE);
        // Copy then clear, so the deltas just stored are not added again by the next save.
        Map<String, StatisticData> tmps = new ConcurrentHashMap<String, StatisticData>(mDatas);
        mDatas.clear();
        for (String key : tmps.keySet()) {
            StatisticData sd = tmps.get(key);
            if (sd.sendTimes > 0) {
                int sendTimes = sp.getInt(getSendTimesKey(key), 0);
                sendTimes = sendTimes + sd.sendTimes;
                VoipLog.d("saveToSharePreference key=" + key + ",sendTimes=" + sendTimes);
                // Each field gets its own synchronous commit.
                sp.edit().putInt(getSendTimesKey(key), sendTimes).commit();
            }
            if (sd.successTimes > 0) {
                int successTime = sp.getInt(getSuccessTimesKey(key), 0);
                successTime = successTime + sd.successTimes;
                VoipLog.d("saveToSharePreference key=" + key + ",successTime=" + successTime);
                sp.edit().putInt(getSuccessTimesKey(key), successTime).commit();
            }

            if (sd.delayCount > 0) {
                int delayCount = sp.getInt(getDelayCountKey(key), 0);
                delayCount = delayCount + sd.delayCount;
                VoipLog.d("saveToSharePreference key=" + key + ",delayCount=" + delayCount);
                sp.edit().putInt(getDelayCountKey(key), delayCount).commit();
            }

            if (sd.delayTime > 0) {
                long delayTime = sp.getLong(getDelayTimeKey(key), 0);
                delayTime = delayTime + sd.delayTime;
                VoipLog.d("saveToSharePreference key=" + key + ",delayTime=" + delayTime);
                sp.edit().putLong(getDelayTimeKey(key), delayTime).commit();
            }

            if (!TextUtils.isEmpty(sd.ac)) {
                sp.edit().putString(getAcKey(key), sd.ac).commit();
            }
        }

        // Checked after every save, so uploads ride on add calls instead of a timer.
        if (System.currentTimeMillis() - mLastUploadToServerTime >= HOST_STAT_DELAY) {
            uploadToServer();
        }

    }

    /**
     * The suffixes after '#' must match the field names uploadToServer compares against.
     */
    private String getDelayCountKey(String key) {
        return key + "#delayCount";
    }

    private String getSendTimesKey(String key) {
        return key + "#sendTimes";
    }

    private String getSuccessTimesKey(String key) {
        return key + "#successTimes";
    }

    private String getDelayTimeKey(String key) {
        return key + "#delayTime";
    }

    private String getAcKey(String key) {
        return key + "#ac";
    }

    public static StatisticUtils getInstance() {
        return instance;
    }

    /**
     * Holds only deltas not yet saved; each save empties it.
     */
    private Map<String, StatisticData> mDatas = new ConcurrentHashMap<String, StatisticData>();

    /**
     * synchronized covers only posting the task; the count changes later on the worker.
     */
    public synchronized void addData(final String key, final String ac) {
        ThreadPool.runOnWorker(new Runnable() {

            @Override
            public void run() {
                // ac is set only when the key is absent from mDatas; a later ac for a key still
                // present is ignored.
                StatisticData newData = getDataByKeyAndAc(key, ac);

                newData.sendTimes++;
                saveToSharePreference();
            }

        });

    }

    /**
     * Drops unsaved deltas, then uploads what is already in the file on the calling thread rather
     * than the worker.
     */
    public synchronized void clearData() {
        mDatas.clear();
        uploadToServer();
    }

    private StatisticData getDataByKeyAndAc(String key, String ac) {
        StatisticData data;
        if (mDatas.containsKey(key)) {
            data = mDatas.get(key);
        } else {
            data = new StatisticData();
            data.ac = ac;
            mDatas.put(key, data);
        }
        return data;
    }

    public synchronized void addSuccessData(final String key, final String ac) {
        ThreadPool.runOnWorker(new Runnable() {

            @Override
            public void run() {
                StatisticData newData = getDataByKeyAndAc(key, ac);

                newData.successTimes++;
                saveToSharePreference();
            }

        });

    }

    public synchronized void addTime(final String key, final String ac, final long time) {
        ThreadPool.runOnWorker(new Runnable() {

            @Override
            public void run() {
                StatisticData data = getDataByKeyAndAc(key, ac);
                // Two calls with 120 and 80 leave delayTime 200 and delayCount 2 in the delta,
                // which the save adds to the stored totals.
                data.delayTime += time;
                data.delayCount++;
                saveToSharePreference();
            }

        });

    }

    class StatisticData {
        public int sendTimes;
        public int successTimes;
        public int delayCount;
        public long delayTime;
        public String ac;

        /**
         * Only positive counters and a non-empty ac are emitted, under server names: sendTimes 3
         * with everything else zero gives {"summary_times":3}.
         */
        public JSONObject toJson() {
            JSONObject dataObj = new JSONObject();
            try {
                if (sendTimes > 0) {
                    dataObj.put("summary_times", sendTimes);
                }

                if (successTimes > 0) {
                    dataObj.put("success_times", successTimes);
                }

                if (delayTime > 0) {
                    dataObj.put("delay_time", delayTime);
                }

                if (delayCount > 0) {
                    dataObj.put("delay_count", delayCount);
                }

                if (!TextUtils.isEmpty(ac)) {
                    dataObj.put("ac", ac);
                }

            } catch (JSONException e) {
                VoipLog.e(e);
            }
            return dataObj;
        }
    }

    /**
     * Empty input returns true, as if delivered. Otherwise the JSON's default-charset bytes are
     * Base64-encoded and posted as the form field "data"; an IOException reports failure.
     */
    private boolean pushDataPost(String stat) {

        if (!TextUtils.isEmpty(stat)) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            String newAdress = "https://data.stats.example/p.do?";

            newAdress += "data=";
            try {
                String data = new String(Base64Coder.encode(stat.getBytes()));

                // Decoded back only so the log shows the plain JSON.
                String decodeData = new String(Base64Coder.decode(data));

                VoipLog.v("StatisticUtils data", "decodeData=" + decodeData);
                params.add(new BasicNameValuePair("data", data));
                String ret = Network.doHttpPost(GlobalData.app(), newAdress, params);
                VoipLog.v("StatisticUtils pushDataPost ret=" + ret);
                // A non-200 answer comes back as null and counts as not delivered.
                return ret != null;
            } catch (IOException e) {
                VoipLog.e(e);
                return false;
            }

        }
        return true;
    }

    public String getVoipId() {
        return VTAccountManager.getInstance().getVoipId();
    }

    public String getAndroidVersion() {
        return "and-" + Build.VERSION.RELEASE;

    }

    public String getAppVersion() {
        return VersionCheckManager.getCurrentVersionName(VTalkApplication.getInstance()
                .getApplicationContext());
    }

    /**
     * Builds {vuid, os, app_version, content}, where content holds one object per map entry with
     * its fields plus "key".
     */
    public String toJson(Map<String, StatisticData> map) {
        JSONObject cmdObj = new JSONObject();
        try {
            // org.json's put removes the name when the value is null, so a missing voip id leaves
            // "vuid" out.
            cmdObj.put("vuid", getVoipId() == null ? null : getVoipId());
            cmdObj.put("os", getAndroidVersion() == null ? null : getAndroidVersion());
            cmdObj.put("app_version", getAppVersion() == null ? null : getAppVersion());

            if (mDatas != null) {
                JSONArray contentArray = new JSONArray();
                for (Map.Entry<String, StatisticData> entry : map.entrySet()) {
                    JSONObject dataObj = entry.getValue().toJson();
                    dataObj.put("key", entry.getKey());
                    contentArray.put(dataObj);
                }
                cmdObj.put("content", contentArray);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cmdObj.toString();
    }

    /**
     * Skipped without a network; otherwise sends AC_CALL_FACTOR, the caller's key, code and times,
     * and the current voip id, with the remaining arguments fixed at "" and 0.
     */
    public static void addToMiLinkMonitor(String key, int code, long requestTime, long responseTime) {
        if (Network.hasNetwork(GlobalData.app())) {
            MiLinkMonitor.getInstance().trace(StatisticKey.AC_CALL_FACTOR, "", 0, key, code, requestTime,
                    responseTime, 0, 0, 0, VTAccountManager.getInstance().getVoipId());
        }
    }

    /**
     * Same trace with both times set to 0.
     */
    public static void addToMiLinkMonitor(String key, int code) {
        if (Network.hasNetwork(GlobalData.app())) {
            MiLinkMonitor.getInstance().trace(StatisticKey.AC_CALL_FACTOR, "", 0, key, code, 0L, 0L, 0, 0, 0,
                    VTAccountManager.getInstance().getVoipId());
        }
    }

    /**
     * Records the value twice, as "call_time_" + engineType and as the overall "call_time";
     * engineType "abc" gives event "call_time_abc".
     */
    public static void recordCallTime(int callTime, String engineType) {
        MobclickAgent.onEventValue(GlobalData.app(), "call_time_" + engineType, null, callTime);
        MobclickAgent.onEventValue(GlobalData.app(), "call_time", null, callTime);
        VoipLog.v("record call time call_time_" + engineType + " call_time call time = " + callTime);
    }
}
