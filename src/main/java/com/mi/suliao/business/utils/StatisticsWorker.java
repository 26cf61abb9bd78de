/*
 * Collects usage counters in memory on a dedicated handler thread and uploads the aggregated
 * counters to a collection server about every two hours. Each accepted command is also appended as
 * one JSON line to a diary file. Public sendCommand checks its input on the caller thread and
 * posts the work. On the handler thread, the worker finds or creates the StatisticsItem for the
 * ac/action pair (for calls, also caller and callee), adds the value to a counter, then appends
 * the diary line. On startup the diary is replayed into memory without being rewritten, so counts
 * survive restarts until a successful upload clears both the list and the file. A heartbeat kept
 * in shared preferences restarts the report loop after quiet periods.
 */
package com.mi.suliao.business.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.manager.VersionCheckManager;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.preference.PreferenceUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton obtained from getsInstance. After construction, every shown read or write
 * of mAllItems and mFileWriter happens inside a runnable on mHandler, so they rely on that single
 * thread instead of locking.
 */
public class StatisticsWorker {
    private static final String TAG = "StatisticsWorker";

    public static final boolean ENABLE = false;

    /** 统计数据总结 */
    // 按钮点击统计,GoodValue：被点击， BadValue：未被点击
    public static final String ACTION_BUTTON_FEEDBACK_TIMES = "action_button_feedback_times";
    public static final String ACTION_BUTTON_VERSION_TIMES = "action_button_version_times";
    // 拨打电话，是否拨对，是希望知道点击 号码错误提示 的人比例
    public static final String ACTION_CALL_WRONG_DAIL = "action_call_wrong_dail";
    // 拨打电话次数
    public static final String ACTION_CALL_MAKE = "action_call_make";
    // 通话时长，如果是正常通话，Times就是其贡献值大小，如果是1305，goodValue就是其贡献值大小了
    public static final String ACTION_CALL_SPEAKING_TIME = "action_call_speaking_time";
    // 主动呼叫开相机卡顿统计（mGoodValue为卡顿时长）
    public static final String ACTION_CALL_OUT_CAMERA_OPEN_DELAY = "action_call_out_camera_open_delay";
    // 被呼叫，开相机卡顿，（mGoodValue为卡顿时长）
    public static final String ACTION_CALL_IN_CAMERA_OPEN_DELAY = "action_call_in_camera_open_delay";
    // 开相机失败的情况
    public static final String ACTION_CALL_CAMERA_OPEN_FAIL = "action_call_camera_open_fail";
    // 统计用户尝试登陆次数
    public static final String ACTION_USER_TRY_TO_SIGN_IN_WITH_PHONE_NUMBER = "action_user_try_to_sign_in_with_phone_number";
    // 统计用户登陆成功次数
    public static final String ACTION_USER_SIGN_IN_WITH_PHONE_NUMBER_SUCCESS = "action_user_sign_in_with_phone_number_success";
    // 统计用户登陆失败次数
    public static final String ACTION_USER_SIGN_IN_WITH_PHONE_NUMBER_FAILED = "action_user_sign_in_with_phone_number_failed";
    // 统计用户重新获取验证码的次数
    public static final String ACTION_USER_RESEND_VERIFY_PHONE_NUMBER = "action_user_resend_verify_phone_number";
    // 统计用户输入验证码开始验证的次数
    public static final String ACTION_USER_VERIFY_PHONE_NUMBER = "action_user_verify_phone_number";
    // 统计用户输入验证码验证成功的次数
    public static final String ACTION_USER_VERIFY_PHONE_NUMBER_SUCCESS = "action_user_verify_phone_number_success";
    // 统计用户登陆时进行安全性验证弹出的次数
    public static final String ACTION_USER_CHECK_PHONE_NUMBER_SECURITY = "action_user_check_phone_number_security";
    // 统计用户进入设置-》手机验证流程的次数
    public static final String ACTION_USER_LAUNCH_CONFIRM_PHONE_NUMBER = "action_user_launch_confirm_phone_number";
    // APP 退出的次数
    public static final String ACTION_APP_CRASH = "action_app_crash";

    /**
     * The diary lives at a fixed external-storage path; getDiaryFile creates the directory and the
     * file on demand.
     */
    private static final String DIARY_FILE_DIR = "/sdcard/AppVendor/ON" + File.separator + "statisticsWorker";
    private static final String DIARY_FILE_NAME = "statisticsWorkerDiary3";
    private static final String DIARY_FILE_PATH = DIARY_FILE_DIR + File.separator + DIARY_FILE_NAME;

    /**
     * Shared-preferences file that holds the last report time and the last heartbeat time, both in
     * epoch milliseconds.
     */
    private static final String SP_STATISTICS_FILE_NAME = "statistics_worker_sp_3";
    private static final String SP_KEY_LAST_REPORT = "lastReportTimestamp";
    private static final String SP_KEY_HEART_BEAT = "heartBeat";

    /**
     * Placeholder for absent or empty extra values. Lookups, item creation and diary replay all
     * normalise to it, so a call logged with an empty callee matches the same item before and
     * after a restart.
     */
    public static final String FIELD_VALUE_NULL = "nullValue";

    /**
     * Keys of one diary line. On replay a missing value key reads as 0, which is then dropped, and
     * missing extras read as FIELD_VALUE_NULL.
     */
    private static final String JSON_KEY_COMMAND = "JsonKeyCommand";
    private static final String JSON_KEY_AC = "JsonKeyAc";
    private static final String JSON_KEY_ACTION = "JsonKeyAction";
    private static final String JSON_KEY_VALUE = "JsonKeyValue";
    private static final String JSON_KEY_EXTRA_VALUE_ONE = "JsonKeyExtraValueOne";
    private static final String JSON_KEY_EXTRA_VALUE_TWO = "JsonKeyExtraValueTwo";

    /** 指令字符串定义 */
    public static final String COMMAND_ADD_TIMES = "commandAddTimes";
    /**
     * These select the counter execCommand adds the value to: mTimes, mGoodValue or mBadValue.
     */
    public static final String COMMAND_ADD_GOOD = "commandAddGood";
    public static final String COMMAND_ADD_BAD = "commandAddBad";

    /** 定义的一级类型 */
    public final static String AC_BUTTON_TIMES = "ac_button_times";// 按钮事件
    /**
     * First-level categories. Only AC_CALL gets a CallStatisticsItem, keyed also by caller and
     * callee; every other value gets a BasicStatisticsItem.
     */
    public final static String AC_APP     = "ac_app";        // app相关事件
    public final static String AC_CALL   = "ac_call";        // 拨打电话，各种分支
    public final static String AC_USER   = "ac_user";        // 用户相关，从登录称呼到各种省电优化等

    /**
     * 7,200,000 ms. A report runs only when strictly more than this has passed since
     * mLastReportTimestamp.
     */
    private static final long REPORT_INTERVAL = 1000 * 60 * 60 * 2;// 统计信息呼叫服务器间隔 2小时
    private static final long HEART_BEAT_INTERVAL = 1000 * 60 * 15;// 一段时间没有heartBeat,
                                                                   // 重新补发addReportRunnable，这一点主要是保证在长期没有命令刺激后，能如期呼叫
    private long mLastReportTimestamp;// 上次呼叫服务器的时间
    private long mLastHeartBeatTimestamp;// 最近一次收到heartBeat时间戳

    private final String UPLOAD_URL = "https://stats-collector.example/p.do";

    private HandlerThread mHandlerThread;
    /**
     * Bound to mHandlerThread's looper and cleared by close.
     */
    private Handler mHandler;

    /**
     * 本app的统计数据
     * */
    private ArrayList<StatisticsItem> mAllItems;
    /**
     * Append-mode writer on the diary, opened lazily by rebuildDiary and closed and nulled by
     * clearDiary or close. Null means the next diary write reopens it.
     */
    private BufferedWriter mFileWriter;


    /**
     * Reads the last report time with the current time as the default, so on a first install no
     * upload happens until two hours later. The replay is queued ahead of the delayed first report
     * check.
     */
    private StatisticsWorker() {
        mHandlerThread =  new HandlerThread(TAG);
        mAllItems = new ArrayList<StatisticsItem>();
        mFileWriter = null;

        mHandlerThread.start();
        // The looper exists only after start(), so the thread is started before the handler is
        // built.
        mHandler = new Handler(mHandlerThread.getLooper());

        mLastReportTimestamp = PreferenceUtils.getSettingLong(GlobalData.app().getSharedPreferences(SP_STATISTICS_FILE_NAME, Context.MODE_PRIVATE),
                                                              SP_KEY_LAST_REPORT, System.currentTimeMillis());

        // 初始化列表
        addInitAllStaticItemsRunnable();
        addReportRunnable(500);
    }

    private static StatisticsWorker sInstance = null;

    /**
     * Synchronized so concurrent first calls build a single worker. After close resets sInstance,
     * the next call builds a new worker with a new thread, which replays the diary again.
     */
    public synchronized static StatisticsWorker getsInstance() {
        if (sInstance == null) {
            sInstance = new StatisticsWorker();
        }
        return sInstance;
    }

    // 添加读取所有记录的内容
    private void addInitAllStaticItemsRunnable() {
        // Each diary line is fed back through the private sendCommand with needSaveCommand false.
        // It updates memory without being appended again, which would otherwise double the diary
        // on every restart.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                BufferedReader br = null;

                try {
                    // Creating the writer first also creates the directory and an empty file, so
                    // the reader below normally finds a file to open. If creation failed,
                    // FileReader throws FileNotFoundException, which is logged and ends the
                    // replay.
                    if (mFileWriter == null) {
                        rebuildDiary();
                    }

                    br = new BufferedReader(new FileReader(DIARY_FILE_PATH));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        // A malformed line is skipped on its own; the rest of the diary still
                        // replays.
                        try {
                            JSONObject oneJSONObject = new JSONObject(line);
                            String command = oneJSONObject.has(JSON_KEY_COMMAND) ? oneJSONObject.getString(JSON_KEY_COMMAND) : null;
                            String ac = oneJSONObject.has(JSON_KEY_AC) ? oneJSONObject.getString(JSON_KEY_AC) : null;
                            String action = oneJSONObject.has(JSON_KEY_ACTION) ? oneJSONObject.getString(JSON_KEY_ACTION) : null;
                            // A line without a value replays as 0, which sendCommand rejects.
                            long sendValue = oneJSONObject.has(JSON_KEY_VALUE) ? oneJSONObject.getLong(JSON_KEY_VALUE) : 0;
                            String[] extraValues = {oneJSONObject.has(JSON_KEY_EXTRA_VALUE_ONE) ? oneJSONObject.getString(JSON_KEY_EXTRA_VALUE_ONE) : FIELD_VALUE_NULL,
                                    oneJSONObject.has(JSON_KEY_EXTRA_VALUE_TWO) ? oneJSONObject.getString(JSON_KEY_EXTRA_VALUE_TWO) : FIELD_VALUE_NULL };

                            sendCommand(false, command, ac, action, sendValue, extraValues);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }


    /**
     * 发出不带参数的命令（不做任何处理）.
     * */
    public StatisticsWorker sendCommand(String command, String ac, String action, long value) {
        return this;
    }

    /**
     * 发出带参数的命令.
     * */
    public StatisticsWorker sendCommand(String command, String ac, String action, long value, String[] extraValues) {
        // Records the command in the diary as well as in memory. Example: (COMMAND_ADD_TIMES,
        // AC_CALL, ACTION_CALL_MAKE, 1, {"a", ""}) adds 1 to mTimes of the call item with callFrom
        // a and callTo nullValue.
        return sendCommand(true, command, ac, action, value, extraValues);
    }

    /**
     * 发出带参数的命令.
     * */
    private StatisticsWorker sendCommand(final boolean needSaveCommand, final String command, final String ac, final String action, final long value, final String[] extraValues) {
        // The heartbeat is checked before validation, so even a rejected command can wake the
        // report loop.
        addHeartBeatRunnable();

        // Nothing is posted for rejected input, so zero or negative values never reach memory or
        // the diary.
        if (value <= 0 || TextUtils.isEmpty(command) || TextUtils.isEmpty(ac) || TextUtils.isEmpty(action)) {
            // 如果我的值小于等于0，或者command/ac/action任何一项为空，都直接返回，这里不予处理
            return this;
        }

        // Lookup, counter update and diary append run on the handler thread in posting order; the
        // caller returns at once.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                StatisticsItem item = findStatisticsItemInMemory(ac, action, extraValues);
                // Only a null lookup result skips the diary write. An unknown command is still
                // written even though execCommand ignores it.
                if (item == null) {
                    VoipLog.d("sendCommand findOneStatisticsItem null");
                } else {
                    execCommand(command, item, value);
                    if (needSaveCommand) {
                        try {
                            writeCommandToDiary(command, ac, action, value, extraValues);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        });

        return this;
    }

    // 实际执行命令
    private void execCommand(String command, StatisticsItem item, long value) {
        // Counters only grow here. They go back to zero only when a successful upload clears
        // mAllItems.
        if (command.equals(COMMAND_ADD_TIMES)) {
            item.mTimes += value;
        } else if (command.equals(COMMAND_ADD_GOOD)) {
            item.mGoodValue += value;
        } else if (command.equals(COMMAND_ADD_BAD)) {
            item.mBadValue += value;
        } else {
            VoipLog.d("execCommand unknown command : " + command);
        }
    }

    //将命令写入到日记 里面去，核心思想本地长期保存所有没真正在上传服务器删除掉的数据
    private void writeCommandToDiary(String command, String ac, String action, long value, String[] extraValues) throws IOException {
        if (!TextUtils.isEmpty(command) && !TextUtils.isEmpty(ac)
                && !TextUtils.isEmpty(action) && value > 0) {
            // Reopens the writer after clearDiary or close nulled it; rebuildDiary also recreates
            // a deleted file.
            if (mFileWriter == null) {
                rebuildDiary();
            }

            if (mFileWriter == null) {
                VoipLog.d("writeCommandToDiary fileWriter null");
            } else {
                try {
                    JSONObject oneJSONObject = new JSONObject();
                    oneJSONObject.put(JSON_KEY_COMMAND, command);
                    oneJSONObject.put(JSON_KEY_AC, ac);
                    oneJSONObject.put(JSON_KEY_ACTION, action);
                    oneJSONObject.put(JSON_KEY_VALUE, value);

                    if (extraValues != null && extraValues.length > 0) {
                        // 有些item比较简单，可能一个extraValue都没有
                        // 我的DIARY可以兼容仅有的这个场景
                        // 也可以保证，一个存在的话就是第一个，至于还有几个就是后续的几个依次填充

                        // 第一个extra存在
                        if (extraValues.length >= 2 && !TextUtils.isEmpty(extraValues[0])) {
                            // Extras are written only when the array has at least two entries, and
                            // an empty entry is left out; entries past the second are ignored.
                            // Replay turns an omitted extra back into FIELD_VALUE_NULL, matching
                            // how findStatisticsItemInMemory normalises empty ones.
                            oneJSONObject.put(JSON_KEY_EXTRA_VALUE_ONE, extraValues[0]);
                        }

                        if (extraValues.length >= 2 && !TextUtils.isEmpty(extraValues[1])) {
                            oneJSONObject.put(JSON_KEY_EXTRA_VALUE_TWO, extraValues[1]);
                        }
                    }

                    // One JSON object per line is the format the replay reads with readLine.
                    // Flushing after each line keeps the file current if the process dies.
                    String tempString = oneJSONObject.toString();
                    tempString += "\n";
                    mFileWriter.write(tempString.toString());
                    mFileWriter.flush();
                } catch (JSONException e) {
                    e.printStackTrace();
                } 
            }
        }        
    }

    // 在内存中根据传入的参数，找到已经存在的statisticsItem
    // 如果找不到（可能在整个上传周期 中，第一次碰到这样的场景），就生成一个
    private StatisticsItem findStatisticsItemInMemory(String acIn, String actionIn, String[] extraValues) {
        // Linear scan over mAllItems that returns the first match and otherwise appends a new
        // item. Items are added only here, so each key maps to at most one item.
        StatisticsItem result = null;
        if (TextUtils.isEmpty(acIn) || TextUtils.isEmpty(actionIn)) {
            return null;
        }

        for (int i = 0; i < mAllItems.size(); i++) {
            StatisticsItem tempItem = mAllItems.get(i);
            // For AC_CALL the key also includes caller and callee, normalised exactly as
            // CallStatisticsItem.setValues does: a missing array, fewer than two entries or empty
            // strings become FIELD_VALUE_NULL. Example: extras {"a", null} match the item with
            // mCallFrom a and mCallTo nullValue.
            if (acIn.equals(AC_CALL)) {
                if (tempItem instanceof CallStatisticsItem) {
                    String callFrom = FIELD_VALUE_NULL;
                    String callTo = FIELD_VALUE_NULL;

                    if (extraValues != null && extraValues.length >= 2) {
                        if (TextUtils.isEmpty(extraValues[0])) {
                            callFrom = FIELD_VALUE_NULL;
                        } else {
                            callFrom = extraValues[0];
                        }

                        if(TextUtils.isEmpty(extraValues[1])) {
                            callTo = FIELD_VALUE_NULL;
                        } else {
                            callTo = extraValues[1];
                        }
                    }

                    CallStatisticsItem tempCallStatisticsItem = (CallStatisticsItem) tempItem;
                    if (TextUtils.isEmpty(tempCallStatisticsItem.ac) || TextUtils.isEmpty(tempCallStatisticsItem.actionTag)) {
                        return null;
                    }

                    if (tempCallStatisticsItem.ac.equals(acIn) && tempCallStatisticsItem.actionTag.equals(actionIn) && tempCallStatisticsItem.mCallFrom.equals(callFrom) && tempCallStatisticsItem.mCallTo.equals(callTo)) {
                        return tempItem;
                    }
                }
            } else {
                // Non-call items match on ac and action alone, with extras ignored. Call items
                // never match here because their ac is AC_CALL.
                if (TextUtils.isEmpty(tempItem.ac) || TextUtils.isEmpty(tempItem.actionTag)) {
                    return null;
                }

                if (tempItem.ac.equals(acIn) && tempItem.actionTag.equals(actionIn)) {
                    return tempItem;
                }
            }
        }

        // 没找到，创建一个
        if (result == null) {
            // A new item starts with all counters at zero; the caller then applies the current
            // command to it.
            result = factoryOneItem(acIn, actionIn, extraValues);

            if (result != null) {
                mAllItems.add(result);
            }
        }

        return result;
    }

    /**
     * Chooses the item type by ac, and setValues lets the item keep whatever extras it needs.
     * Returns null only for an empty ac or action.
     */
    private StatisticsItem factoryOneItem(String ac, String action, String[] extraValues) {
        StatisticsItem result = null;
        if (TextUtils.isEmpty(ac) || TextUtils.isEmpty(action)) {
            return null;
        }

        // 如果有AC_CALL开头的，那就直接建立CallStatisticsItem
        // 其他的所有都建立BasicStatisticsItem
        if (ac.equals(AC_CALL)) {
            result = new CallStatisticsItem(ac, action);
        } else {
            result = new BasicStatisticsItem(ac, action);
        }

        if (result != null) {
            result.setValues(extraValues);
        }

        return result;
    }

    /**
     * Inner, non-static class. Its constructor reads the outer worker's mLastReportTimestamp, so
     * an item's session start is the last report time when the item was created, not the time of
     * its first event.
     */
    public abstract class StatisticsItem {
        public String ac;
        public String actionTag;
        // 次数信息
        public long mTimes;

        //以下两个值用来在上传服务器时候累加
        public long mGoodValue;
        public long mBadValue;
        public long sessionStartTime;

        public abstract void setValues(String[] va);

        public abstract void onToJSON(JSONObject father) throws JSONException;

        public StatisticsItem() {
            ac = FIELD_VALUE_NULL;
            actionTag = FIELD_VALUE_NULL;
            mTimes = 0;
            mGoodValue = 0;
            mBadValue = 0;
            sessionStartTime = mLastReportTimestamp;
        }

        public StatisticsItem(String ac, String action) {
            this();
            this.ac = ac;
            this.actionTag = action;
        }

        /**
         * Builds the upload object. Example: times 4, good 3 and bad 1 give value 4, badPercent
         * 0.25, badAverage 0.25 and goodAverage 0.75. The zero checks turn every division by zero
         * into 0. Subclasses add their fields through onToJSON after the shared ones.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject result = new JSONObject();

            result.put("ac", ac);
            result.put("key", actionTag);
            result.put("value", mGoodValue + mBadValue);
            result.put("goodValue", mGoodValue);
            result.put("badValue", mBadValue);
            result.put("times", mTimes);
            result.put("badPercent", mBadValue == 0 || (mBadValue + mGoodValue) == 0 ? 0 : (float) mBadValue / (float) (mGoodValue + mBadValue));
            result.put("badAverage", mTimes == 0 || mBadValue == 0 ? 0 : (float) mBadValue / (float) mTimes);
            result.put("goodAverage", mTimes == 0 || mGoodValue == 0 ? 0 : (float) mGoodValue / (float) mTimes);
            result.put("sessionBeginTime", sessionStartTime);

            onToJSON(result);

            return result;
        }
    }

    // 普通来说，没有额外字段的统计项目
    public class BasicStatisticsItem extends StatisticsItem {
        public BasicStatisticsItem() {
        }

        public BasicStatisticsItem(String ac, String action) {
            super(ac, action);
        }

        @Override
        public void setValues(String[] values) {
            // 因为我现在没有需要的字段，所以这里保留就是
        }

        @Override
        public void onToJSON(JSONObject father) throws JSONException {
            // 没有需要特别处理的 

        }
    }

    // 用来统计呼叫情况
    public class CallStatisticsItem extends StatisticsItem {
        /**
         * Caller and callee extras that form part of this item's lookup key. setValues replaces
         * the constructors' empty defaults, and factoryOneItem calls it on every new item.
         */
        public String mCallFrom;
        public String mCallTo;
        public CallStatisticsItem() {
            super();
            mCallFrom = "";
            mCallTo = "";
        }

        public CallStatisticsItem(String ac, String action) {
            super(ac, action);
            mCallFrom = "";
            mCallTo = "";
        }

        @Override
        public void setValues(String[] values) {
            // Empty strings become FIELD_VALUE_NULL so the stored values agree with the normalised
            // lookup key.
            if (values != null && values.length >= 2) {
                mCallFrom = TextUtils.isEmpty(values[0]) ? FIELD_VALUE_NULL : values[0];
                mCallTo = TextUtils.isEmpty(values[1]) ? FIELD_VALUE_NULL :values[1];
            } else {
                mCallFrom = FIELD_VALUE_NULL;
                mCallTo = FIELD_VALUE_NULL;
            }
        }

        @Override
        public void onToJSON(JSONObject father) throws JSONException {
            if (father != null) {
                father.put("callFrom", mCallFrom);
                father.put("callTo", mCallTo);
            }            
        }
    }

    //此方法背后不做清空日记文件的操作，不会引发业务逻辑，单纯释放资源
    public void close() {
        // Kept in a local so the posted runnable can still quit its looper after mHandler is
        // nulled below.
        final Handler handler = mHandler;
        if (handler != null) {
            // The writer is closed on the handler thread, after the commands already queued.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Runs on the same thread as every diary write, so no write can interleave
                    // with the close.
                    if (mFileWriter != null) {
                        try {
                            mFileWriter.flush();
                            mFileWriter.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            mFileWriter = null;
                        }
                    }
        
                    // quitSafely (API 18+) still handles messages that are already due but drops
                    // later delayed ones, such as a pending report check. quit drops everything
                    // still queued.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        handler.getLooper().quitSafely();
                    } else {
                        handler.getLooper().quit();
                    }
                }
            });
            mHandler = null;
        }

        // Clearing the singleton lets getsInstance build a fresh worker. The diary file is kept,
        // so that worker replays it.
        sInstance = null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 文件/上传操作
    ///////////////////////////////////////////////////////////////////////////
    private void addReportRunnable(long delayed) {
        // The runnable reschedules itself only when the interval has passed; a check that fires
        // too early simply ends, and the loop resumes when addHeartBeatRunnable posts another
        // check. Example: with the last report at t, a check at t+1h does nothing, while a check
        // at t+2h1m uploads and schedules the next one two hours later.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                long now = System.currentTimeMillis();
                if (now - mLastReportTimestamp > REPORT_INTERVAL) {
                    VoipLog.d(TAG, "statistics start report to server");
                    // With no items or no network nothing is sent, but the timestamp still
                    // advances below, so items and diary wait a full interval for the next try.
                    if (!mAllItems.isEmpty() && NetAvailableUtils.netAvailable(GlobalData.app().getApplicationContext())) {
                        //调用服务器接口记录本次的操作
                        try {
                            boolean result = pushDatas(UPLOAD_URL, mAllItems);
                            VoipLog.d(TAG, "report success : " + result);
                            // Items and diary are cleared only after success. On failure both are
                            // kept and keep accumulating, and the next upload sends the combined
                            // totals.
                            if (result) {
                                mAllItems.clear();
                                clearDiary();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        VoipLog.d(TAG, "statistics report Nothing to server");
                    }

                    // Persisting the time lets a restart keep the two-hour spacing instead of
                    // reporting immediately.
                    mLastReportTimestamp = now;
                    PreferenceUtils.setSettingLong(GlobalData.app().getSharedPreferences(SP_STATISTICS_FILE_NAME, Context.MODE_PRIVATE),
                                                   SP_KEY_LAST_REPORT, mLastReportTimestamp);
                    addReportRunnable(REPORT_INTERVAL);
                }
            }
        }, delayed);

    }

    /**
     * Runs on the caller's thread and uses a preference timestamp, so the 15-minute spacing also
     * holds across restarts. The very first command sees a stored 0 and always posts a check.
     * Extra pending checks run one at a time, and only the first that finds the interval elapsed
     * reports, because it moves mLastReportTimestamp forward.
     */
    private void addHeartBeatRunnable() {
        long now = System.currentTimeMillis();
        long oldHeartBeat = PreferenceUtils.getSettingLong(GlobalData.app().getSharedPreferences(SP_STATISTICS_FILE_NAME, Context.MODE_PRIVATE), SP_KEY_HEART_BEAT, 0);

        if (now - oldHeartBeat >= HEART_BEAT_INTERVAL) {
            addReportRunnable(1000);
            PreferenceUtils.setSettingLong(GlobalData.app().getSharedPreferences(SP_STATISTICS_FILE_NAME, Context.MODE_PRIVATE), SP_KEY_HEART_BEAT, now);
        }
    }

    /**
     * Deletes the file before closing the writer; the next diary write opens a new empty file
     * through rebuildDiary.
     */
    private void clearDiary() {
        // 删除日记文件，并关闭写入流
        File file = new File(DIARY_FILE_PATH);
        if (file.exists()) {
            file.delete();
        }

        if (mFileWriter != null) {
            try {
                mFileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                mFileWriter = null;            
            }
        }
    }

    private void rebuildDiary() throws IOException {
        File file = getDiaryFile();
        if (file == null) {
            VoipLog.d("getDiaryFile return null");
        } else {
            // Append mode keeps earlier lines, which the replay depends on.
            mFileWriter = new BufferedWriter(new FileWriter(file, true));
        }
    }

    /**
     * Returns null only when the file is missing and createNewFile throws. The result of mkdirs is
     * not checked; a missing directory surfaces as that exception.
     */
    private File getDiaryFile() {
        File tempPath = new File(DIARY_FILE_DIR);
        if (!tempPath.exists()) {
            tempPath.mkdirs();
        }

        File file = new File(DIARY_FILE_PATH);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                file = null;
            }
        }

        return file;
    }

    /**
     * Returns false when no JSON could be built or the HTTP post fails with an I/O error.
     */
    private boolean pushDatas(String url, List<StatisticsItem> datas) {
        // The response body is only logged. Any post that completes without an IOException counts
        // as success and lets the caller clear the data.
        boolean result = true;
        String dataString = getDataJSONString(datas);
        if (dataString == null) {
            result = false;
        } else {
            VoipLog.d(TAG + " data == " + dataString);
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            try {
                // The JSON string is turned into bytes with the platform default charset, passed
                // through Base64Coder.encode, and sent as the single form field data.
                String data = new String(Base64Coder.encode(dataString.getBytes()));
                pairs.add(new BasicNameValuePair("data", data));
                String ret;
                ret = Network.doHttpPost(GlobalData.app(), url, pairs);
                VoipLog.v(TAG + " pushDataPost ret=" + ret);
            } catch (IOException e) {
                VoipLog.e(e);
                result = false;
            }
        }

        return result;
    }

    /**
     * Returns null for an empty list or on a JSONException; pushDatas treats null as a failure.
     */
    private String getDataJSONString(List<StatisticsItem> datas) {
        String result = null;
        if (datas == null || datas.isEmpty()) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        try {

            // Device and app fields are shared by all items in one upload.
            jsonObject.put("vuid", VTAccountManager.getInstance().getVoipId());
            jsonObject.put("os", "android_" + Build.VERSION.RELEASE);
            jsonObject.put("app_version", VersionCheckManager.getCurrentVersionName(VTalkApplication.getInstance().getApplicationContext()));

            JSONArray contentJSONArray = new JSONArray();

            for (StatisticsItem data : datas) {
                JSONObject oneJSON = data.toJSON();
                if (oneJSON == null) {
                    continue;
                }

                // 加一个这次上传的结束时间
                oneJSON.put("sessionEndTime", System.currentTimeMillis());
                // sessionEndTime is the time this payload was built, so each item's session runs
                // from its sessionBeginTime to this upload.
                contentJSONArray.put(oneJSON);
            }

            jsonObject.put("content", contentJSONArray);
            result = jsonObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
