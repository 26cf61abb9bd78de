/*
 * Logs the device in over HTTP and keeps a saved first-login timestamp. login starts
 * processHttpLogin at attempt zero. That method sends the device id as a JSON query value. On a
 * valid reply it hands the user id, security key and service token to VTAccountManager, then sends
 * a trace event. JSON errors, and IO errors while a network is present, recurse with a higher
 * attempt count, and the deepest failing attempt shows a toast. The timestamp helper shares no
 * state with the login path.
 */
package com.mi.suliao.business.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mi.milink.sdk.debug.MiLinkMonitor;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.log.VoipLog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class OnHttpUtils {
    private static String TAG = "OnHttpLogin";

    private static final String PREF_FILE_NAME = "on_system_info";
    private static final String INIT_LOGIN = "login_extra";
    private static final int MAX_RETRY_TIMES = 3;
    static final String LOGIN_URL = Constants.isTestBuild ? "https://staging.example/login?p="
            : "https://login.example/login?p=";

    public static boolean login() {
        // Starting the count at 0 allows up to three retries, so at most four requests are made
        // (counts 0 through 3).
        return processHttpLogin(0);
    }

    // Returns the stored first-login timestamp, saving the current time on first call.
    public static String getFirstLoginTimeAsString() {
        SharedPreferences pref = GlobalData.app().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        String extralogin = String.valueOf(System.currentTimeMillis());
        // If the preferences object is null, the current time is returned but never saved, so
        // later calls return a different value.
        if (pref != null) {
            extralogin = pref.getString(INIT_LOGIN, "");
            if (TextUtils.isEmpty(extralogin)) {
                extralogin = String.valueOf(System.currentTimeMillis());
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(INIT_LOGIN, extralogin);
                editor.commit();
            }
            VoipLog.v("extra_login " + extralogin);
        }

        return extralogin;
    }

    /**
     * Returns true only when the reply has errorCode 0, a non-empty security key and token, and a
     * positive vuid. A non-zero errorCode or missing fields fail at once with no retry.
     */
    private static boolean processHttpLogin(int retryTimes) {
        boolean success = false;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("reqID", 123);
            jsonObject.put("IMEI", DeviceUtils.getDeviceId());
            String url = LOGIN_URL + jsonObject.toString();
            VoipLog.v("extra_login URL=" + url);
            String result = Network.doHttpGet(GlobalData.app(), url);
            VoipLog.v("extra_login result received, empty=" + TextUtils.isEmpty(result));
            if (!TextUtils.isEmpty(result)) {
                jsonObject = new JSONObject(result);
                // optInt gives 0 when errorCode is absent, so a reply without that key still
                // counts as success if the credential fields are valid.
                int errorCode = jsonObject.optInt("errorCode");
                if (errorCode == 0) {
                    String secureId = jsonObject.optString("securityKey");
                    String serviceToken = jsonObject.optString("serviceToken");
                    long userId = jsonObject.optLong("vuid");
                    if (!TextUtils.isEmpty(secureId)
                            && !TextUtils.isEmpty(serviceToken)
                            && userId > 0L) {
                        success = true;
                        VTAccountManager.getInstance().setVoipAndSecurityAndServiceToken(userId,
                                secureId, serviceToken);
                        VTAccountManager.getInstance().recordMyAccount();
                    }
                }

                // The trace is sent for every non-empty reply, successful or not, with the server
                // errorCode and a SHA-1 digest of the device id.
                MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                        "on.http.login", errorCode, 0L, 0L, 0, 0, 0,
                        DecriptHandlerUtils.getSHA1Digest(DeviceUtils.getDeviceId()));
            }
        } catch (JSONException e) {
            VoipLog.e(e);
            // JSON failures are traced with code 1260, apart from the 1261 used for IO failures
            // below.
            MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                    "on.http.login", 1260, 0L, 0L, 0, 0, 0,
                    DecriptHandlerUtils.getSHA1Digest(DeviceUtils.getDeviceId()));
            if (retryTimes < MAX_RETRY_TIMES) {
                VoipLog.v(TAG, "Retry to login for the " + (retryTimes + 1) +
                        " time for JSONException");
                success = processHttpLogin(retryTimes + 1);
            }
        } catch (IOException e) {
            VoipLog.e(e);
            // Without a network the IO failure is neither traced nor retried, so the call returns
            // false at once.
            if (NetworkUtils.hasNetwork(GlobalData.app())) {
                MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                        "on.http.login", 1261, 0L, 0L, 0, 0, 0,
                        DecriptHandlerUtils.getSHA1Digest(DeviceUtils.getDeviceId()));
                if (retryTimes < MAX_RETRY_TIMES) {
                    VoipLog.v(TAG, "Retry to login for the " + (retryTimes + 1) +
                            " time for IOException");
                    success = processHttpLogin(retryTimes + 1);
                }
            } else {
                VoipLog.v(TAG, "There is no network");
            }
        }

        // Only the frame whose count has reached MAX_RETRY_TIMES shows the toast, and earlier
        // frames pass its result up. A first attempt that fails with no network shows none.
        if (!success && retryTimes >= MAX_RETRY_TIMES) {
            ToastUtils.showToast(GlobalData.app(), 2131427874);
        }

        return success;
    }
}
