/*
 * Collects per-call timing and quality fields and uploads them in batches. A call opens a record,
 * a JSON object that the record methods fill. Opening the next record or calling clear saves the
 * open one to private preferences on a thread pool. A timer, started when the singleton is built,
 * reads every saved record each ten minutes. It wraps the records with app and device details,
 * posts them Base64 encoded, and removes the sent records only after a successful post. The same
 * timer also triggers StatisticUtils uploads every thirty minutes.
 */
package com.mi.suliao.business.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.mi.milink.sdk.base.Global;
import com.mi.milink.sdk.base.os.Device;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.log.VoipLog;
import com.xiaomi.conferencemanager.ConferenceEngine;

import io.agoravoice.voiceengine.AgoraAudio;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallTimeLog {

    public static final String TAG = "CallTimeLog";
    /**
     * Built eagerly when the class loads, which also starts the upload timer.
     */
    private static CallTimeLog instance = new CallTimeLog();
    /**
     * Record of the call in progress, or null between calls; clear hands it to storage and drops
     * it.
     */
    private CallTimeItem mCurrentItem;
    /**
     * A Timer runs all its tasks on one background thread, so the two uploads never run in
     * parallel.
     */
    private Timer mTimer;
    /**
     * 10 * 60 * 1000 = 600000 ms, the ten minutes between record uploads.
     */
    private final long HOST_STAT_DELAY = 10 * 60 * 1000;
    /**
     * Outcome of the latest postData. postData resets it first, and uploadToServer reads it right
     * after the post on the timer thread.
     */
    private boolean mPostSucceeded;

    private CallTimeLog() {
        mTimer = new Timer("Upload CallTimeLog Timer");
        // A delay of 0 runs the first upload as soon as the timer starts, sending records stored
        // by earlier runs.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                uploadToServer();
            }
        }, 0, HOST_STAT_DELAY);

        // 30 * 60 * 1000 ms, so statistics go up every thirty minutes on the same timer thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                StatisticUtils.getInstance().uploadToServer();
            }
        }, 0, 30 * 60 * 1000);
    }

    /**
     * Preferences file holding one saved record per key, where the key is the save time in
     * milliseconds.
     */
    private final static String PREF_CALLTIME_LOG = "mivtalk_calltime_log_pref";
    private void uploadToServer() {
        Context context = GlobalData.app();
        SharedPreferences sp = context.getSharedPreferences(PREF_CALLTIME_LOG, Context.MODE_PRIVATE);
        // Every value is read as a string, and saveToSharePreference writes only strings here.
        Map<String, String> map = (Map<String, String>) sp.getAll();
        List<CallTimeItem> datas = new ArrayList<>();
        // keys runs parallel to datas, so only records that parsed are later removed.
        List<String> keys = new ArrayList<>();
        // A malformed entry is skipped. The other records are still sent.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            try {
                datas.add(new CallTimeItem(entry.getValue()));
                keys.add(entry.getKey());
            } catch (JSONException e) {
                VoipLog.e(TAG, e);
            }
        }

        // Without a network or any records nothing is posted, and everything stays stored for the
        // next tick.
        if (Network.hasNetwork(GlobalData.app()) && datas.size() > 0) {
            VoipLog.d(TAG, "postData size : " + datas.size());
            postData(toJSON(datas));
            // Only the records that were sent are removed, once the post has succeeded.
            if (mPostSucceeded) {
                SharedPreferences.Editor editor = sp.edit();
                for (String key : keys) {
                    editor.remove(key);
                }
                editor.commit();
            }
        }
    }

    private final static String DATA_URL = "https://data.stats-collector.example/tr.do";
    /**
     * Keys of the upload envelope built in toJSON. COMMON_DATA_ARRAY also names the POST parameter
     * that carries the encoded envelope.
     */
    public final static String COMMON_APP_ID = "appid";
    public final static String COMMON_SYSTEM_VERSION = "sversion";
    public final static String COMMON_CLIENT_VERSION = "cversion";
    public final static String COMMON_MILINK_VERSION = "mversion";
    public final static String COMMON_DEVICE_INFO = "dinfo";
    public final static String COMMON_VID = "vid";
    public final static String COMMON_ENGINE_VERSION = "engineversion";
    public final static String COMMON_DATA_ARRAY = "data";
    public final static String COMMON_DEVICE_ID = "did";

    /**
     * Keys of fields inside a single call record.
     */
    public static final String DATA_START_TIME = "startTime";
    public static final String DATA_CALL_TIME = "call_time";
    public static final String DATA_TARGET_ID = "target_id";
    public static final String DATA_ROOM_ID = "roomId";
    public static final String DATA_GALILEO_IS_RELAY = "galileo_is_relay";


    public static final String DATA_ENGINE_AVG_RTT = "engine_avg_rtt";
    public static final String DATA_ENGINE_AVG_RTT_LIST = "engine_avg_rtt_list";

    public static final String DATA_ENGINE_TYPE = "enginetype";
    public static final String DATA_ENGINE_LOST_RATE = "engine_lost_rate";
    public static final String DATA_ENGINE_AVG_FRAME_LIST = "engine_avg_frame_list";
    public static final String DATA_ENGINE_BYTE_RATE = "engine_byte_rate";
    public static final String DATA_ENGINE_LOST_RATE_LIST = "engine_lost_rate_list";

    public static final String DATA_ENGINE_ONREMOTE_STREAM_CREATED = "engine_onRemote_stream_created";
    public static final String DATA_ENGINE_CALLER_GET_FIRST_AUDIO = "engine_caller_get_first_audio";
    public static final String DATA_ENGINE_CALLER_GET_FIRST_VIDEO = "engine_caller_get_first_video";
    public static final String DATA_ENGINE_CALLEE_GET_FIRST_AUDIO = "engine_callee_get_first_audio";
    public static final String DATA_ENGINE_CALLEE_GET_FIRST_VIDEO = "engine_callee_get_first_video";

    public static final String DATA_SIGNAL_CALLEE_RECEIVE_INVITE_PUSH = "signal_callee_receive_invite_push";
    public static final String DATA_SIGNAL_CALLEE_RECEIVE_ACCEPT_RESPONSE = "signal_callee_receive_accept_response";

    public static final String DATA_SIGNAL_CALLER_RECEIVE_ACCEPT = "signal_caller_receive_accept";
    public static final String DATA_SIGNAL_CALLER_SEND_GROUP_INVITE = "signal_caller_send_group_invite";
    public static final String DATA_APP_UI_BIND_RENDER = "app_ui_bind_render";

    public static final String DATA_ENGINE_INIT = "engine_caller_init";
    public static final String DATA_SIGNAL_RING_OR_BUSY = "signal_ring_or_busy";
    public static final String DATA_SIGNAL_CALLER_RECEIVE_GROUP_ACCEPT = "signal_caller_receive_group_accept";
    public static final String DATA_SIGNAL_INVITE_TIME_OUT = "signal_init_time_out";
    public static final String DATA_ENGINE_ON_CAMERA_START = "engine_on_camera_start";
    public static final String DATA_ENGINE_JOIN_ROOM_ONJOIN_REMOTE = "engine_join_room_onJoin_remote";
    public static final String DATA_ENGINE_JOIN_ROOM_ONJOIN_MYSELF = "engine_join_room_onJoin_myself";
    public static final String DATA_ENGINE_ONLEAVE = "engine_onLeave";
    public static final String DATA_ENGINE_INIT_ONLOAD = "engine_init_onLoad";
    public static final String DATA_ENGINE_START_CAMERA = "engine_start_camera";
    public static final String DATA_ENGINE_JOIN_ROOM = "engine_join_room";
    public static final String DATA_ENGINE_START_VIDEO = "engine_start_video";
    public static final String DATA_ENGINE_LEAVE_ROOM = "engine_leave_room";
    public static final String DATA_ENGINE_AGORA_LOCAL_STATISTICS = "engine_agora_local_statistics";
    public static final String DATA_ENGINE_AGORA_REMOTE_STATISTICS = "engine_agora_remote_statistics";

    public static final String DATA_ENGIE_STATISTICS = "engine_agora_statistcs";
    /**
     * Same string as DATA_SIGNAL_INVITE_TIME_OUT, so both names address one field of the record.
     */
    public static final String DATA_SIGNAL_INIT_TIME_OUT = "signal_init_time_out";

    public static final String DATA_SIGNAL_CALLER_RECEIVE_ACCEPT_VIDEO = "signal_caller_receive_accept_video";
    public static final String DATA_SIGNAL_CALLEE_SEND_ACCEPT = "signal_callee_send_accept";
    public static final String DATA_SIGNAL_CALLEE_SEND_ACCEPT_VIDEO = "signal_callee_send_accept_video";
    public static final String DATA_SIGNAL_CALLER_SEND_INVITE = "signal_caller_send_invite";
    public static final String DATA_SIGNAL_CALLER_INVITE_RESPONSE = "signal_caller_invite_response";
    public static final String DATA_ENGINE_CONNECT_DETECT_TIME = "engine_connect_detect_time";

    public static final String DATA_ENGINE_AGORA_PHONE_STATISTICS = "engine_agora_phone_statistics";

    public static final String RELEASE_CHANNEL = "release_channel";


    // 获取sha1
    private static String miuiSHA1(String str) {
        // Returns the first 16 characters of the URL-safe Base64 form of the SHA-1 digest, or an
        // empty string if hashing fails. The 20-byte digest encodes to 28 characters before the
        // cut.
        String data = "";
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            byte[] digest = sha1.digest(str.getBytes());
            String result = Base64.encodeToString(digest, Base64.URL_SAFE);
            data = result.substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            VoipLog.e("MiLinkMonitor", "miuisha1", e);
        } catch (Exception e) {
            VoipLog.e("MiLinkMonitor", "miuisha1", e);
        }

        return data;
    }

    private void postData(String JSONData) {
        // Cleared before the empty check, so a skipped or failed post never reads as a success.
        mPostSucceeded = false;
        if (TextUtils.isEmpty(JSONData)) {
            return;
        }
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        String urlString = DATA_URL;
        String ret = "";
        try {
            // Base64Coder encodes the JSON bytes; decoding them back serves only the verbose log
            // below.
            String decodeData = new String(Base64Coder.encode(JSONData.getBytes()));
            String unDecodeData = new String(Base64Coder.decode(decodeData));
            VoipLog.v(TAG + " data", "decodeData=" + unDecodeData);
            parameters.add(new BasicNameValuePair(COMMON_DATA_ARRAY, decodeData));
            ret = Network.doHttpPost(GlobalData.app(), urlString, parameters);
            // A non-200 answer comes back as null and counts as not delivered.
            mPostSucceeded = ret != null;
            VoipLog.v(TAG + " postData ret=" + ret);
        } catch (IOException e) {
            VoipLog.e(e);
        }
    }

    public static CallTimeLog getInstance() {
        return instance;
    }

    public void recordInitActive() {
        // Any record still open is saved before the new one, holding only its start time, replaces
        // it.
        clear();

        mCurrentItem = new CallTimeItem();
        try {
            mCurrentItem.put(DATA_START_TIME, getCurrentTime());
        } catch (Exception e) {
            VoipLog.e(e);
        }
    }

    /**
     * Like recordInitActive, but also stores roomId, which recordTime(roomId, key) later matches
     * against.
     */
    public void recordInitPassive(String roomId) {
        try {
            clear();

            mCurrentItem = new CallTimeItem();
            mCurrentItem.put(DATA_ROOM_ID, roomId);
            mCurrentItem.put(DATA_START_TIME, getCurrentTime());
        } catch (Exception e) {
            VoipLog.e(e);
        }
    }

    public void clear() {
        // Saving runs on the pool with the captured item, so mCurrentItem can be dropped at once
        // and a new call can begin without waiting.
        if (mCurrentItem != null) {
            CallTimeItem callTimeItem = mCurrentItem;
            saveToSharePreference(callTimeItem);

            mCurrentItem = null;
        }
    }

    private void saveToSharePreference(final CallTimeItem callTimeItem) {
        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                VoipLog.d(TAG, "saveToSharePreference : " + callTimeItem.toString());
                Context context = GlobalData.app();
                SharedPreferences sp = context.getSharedPreferences(PREF_CALLTIME_LOG, Context.MODE_PRIVATE);
                // The key is the wall-clock time of the save. commit writes synchronously, on the
                // pool thread rather than the caller's.
                sp.edit().putString(String.valueOf(getCurrentTime()), callTimeItem.toString()).commit();
            }
        });
    }

    public long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public void recordTime(String key) {
        try {
            // Without an open record the key is only logged and nothing is stored.
            if (mCurrentItem == null) {
                VoipLog.e("record time on key : " + key);
            }
            // First write wins: a key already present keeps its earlier time.
            if (mCurrentItem != null && !mCurrentItem.has(key)) {
                mCurrentItem.put(key, getCurrentTime());
            }
        } catch (Exception e) {
            VoipLog.e(e);
        }
    }

    public void recordTime(String roomId, String key) {
        try {
            // Writes only when the open record carries the same room id, overwriting any earlier
            // time. opt gives null for a record without a room id, so equals fails; with no open
            // record the call ends in the catch and only logs.
            if (roomId.equals(mCurrentItem.opt(DATA_ROOM_ID))) {
                mCurrentItem.put(key, getCurrentTime());
            }
        } catch (Exception e) {
            VoipLog.e(e);
        }
    }

    public void recordLongValue(String key, long value) {
        try {
            // As in recordTime, only the first value per key is kept, and without an open record
            // the call does nothing.
            if (mCurrentItem != null && !mCurrentItem.has(key)) {
                VoipLog.d(TAG + " recordLongValue key=" + key + ",value=" + value);
                mCurrentItem.put(key, value);
            }
        } catch (Exception e) {
            VoipLog.e(e);
        }
    }

    public void recordStringValue(String key, String value) {
        try {
            if (mCurrentItem != null && !mCurrentItem.has(key)) {
                VoipLog.d(TAG + " recordStringValue key=" + key + ",value=" + value);
                mCurrentItem.put(key, value);
            }
        } catch (Exception e) {
            VoipLog.e(e);
        }
    }

    public void recordEngineType(String value) {
        try {
            // Unlike the other key-guarded record methods, this overwrites, so the last engine
            // type set wins.
            if (mCurrentItem != null) {
                mCurrentItem.put(DATA_ENGINE_TYPE, value);
            }
        } catch (Exception e) {
            VoipLog.e(e);
        }
    }

    /**
     * Builds the envelope: app id, client version, device model, the account's voip id, link SDK
     * version, Android release, a hashed device id and both engine versions joined by a bar, plus
     * the records under COMMON_DATA_ARRAY. Any exception stops the filling, and the partial object
     * is still returned.
     */
    private String toJSON(List<CallTimeItem> datas) {
        JSONObject root = new JSONObject();
        try {
            root.put(COMMON_APP_ID, Global.getClientAppInfo().getAppId());
            root.put(COMMON_CLIENT_VERSION,
                    String.valueOf(Global.getClientAppInfo().getVersionCode()));
            root.put(COMMON_DEVICE_INFO, android.os.Build.MODEL);
            root.put(COMMON_VID, VTAccountManager.getInstance().getVoipId());
            root.put(COMMON_MILINK_VERSION, String.valueOf(Global.getMiLinkVersion()));
            root.put(COMMON_SYSTEM_VERSION, "Android" + Build.VERSION.RELEASE);
            root.put(COMMON_DEVICE_ID, miuiSHA1(Device.getInstance().getDeviceId()));
            root.put(COMMON_ENGINE_VERSION, "Galileo" + ConferenceEngine.getInstance().getEngineVersion() + "|" + "Agora" + AgoraAudio.getSdkVersion());

            JSONArray array = new JSONArray();
            for (CallTimeItem item : datas) {
                // Each item is itself a JSONObject, so it nests as an object rather than as a
                // string.
                array.put(item);
            }
            root.put(COMMON_DATA_ARRAY, array);
        } catch (Exception e) {
            VoipLog.e(e);
        }
        return root.toString();
    }

    /**
     * A JSONObject so that records can be filled with put and stored as their toString text. The
     * string constructor parses such text and throws JSONException on bad input, which
     * uploadToServer catches.
     */
    public class CallTimeItem extends JSONObject {

        public CallTimeItem() {

        }

        public CallTimeItem(String text) throws JSONException {
            super(text);
        }
    }

}
