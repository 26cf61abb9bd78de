/*
 * Wraps the app's account and VoIP backend calls in blocking static methods that return a URL, a
 * count or a ServerResponse, turning most network and parse exceptions into failure values instead
 * of throwing. Avatar upload and bind, phone recommendation and phone verification go through
 * HttpUtils, and the quota call uses SimpleRequest directly. The ticket and activation calls build
 * a query with fromParamListToString and send it through Network.doHttpGet. The static
 * receiveSmsTime is set by getVoipTicket when a code is sent and read by activateVoip, so a ticket
 * request is expected before activation. On success, activateVoip writes the signed-in identity
 * and tokens into VTAccountManager.
 */
package com.mi.suliao.business.utils;

import android.text.TextUtils;

import com.mi.milink.sdk.debug.MiLinkMonitor;
import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.milinkclient.MLinkStatusObserver;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.accountsdk.request.SimpleRequest;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestApiCallUtils {
    public static final String RESTAPILOG = "RestApiLog";
    /**
     * Millisecond time at which getVoipTicket last got errorCode 0. It stays -1 until then, and
     * activateVoip passes it as the start time of its autoreadverifycode trace.
     */
    private static long receiveSmsTime=-1;
    /**
     * Result holder. mSucceed starts false and mMessage and mObject start null, so any path that
     * returns without setting them reports failure. Depending on the method, mMessage carries
     * either a user-facing error text or the payload (phone number, token or code); no method here
     * sets mObject.
     */
    public static class ServerResponse{
        public boolean mSucceed;
        public String mMessage;
        public Object mObject;

    }

    /**
     * Uploads the file at avatarPath as multipart field "file" and returns the server's iconUrl.
     * It returns null on an IO error, an empty reply, bad JSON, a non-200 errorCode or an empty
     * URL. Example: {"errorCode":200,"iconUrl":"u"} yields "u", while {"iconUrl":"u"} yields null
     * because a missing errorCode reads as 0.
     */
    public static String uploadAvatar(String avatarPath) {
        String reviceString = null;
        try {
            reviceString = HttpUtils.uploadFile("http://api.chat-backend.example/ucenter/uploadIcon",new File(avatarPath),"file");
        } catch (IOException e) {
        }
        String result = null;
        if(!TextUtils.isEmpty(reviceString)) {
            int errorCode = 0;
            try {
                JSONObject json = new JSONObject(reviceString);
                errorCode = json.optInt("errorCode");
                result = json.optString("iconUrl");
            } catch (JSONException e) {
            }
            if(errorCode != 200 || TextUtils.isEmpty(result)) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Sends the account id, a time nonce and the given number as a JSON string; the number goes in
     * as one type "1" entry, or pnList is empty when phoneNumber is empty. The first listed
     * number, cleaned by VTPhoneNumUtils.extractPhoneNumber, goes into mMessage. Success needs
     * errorCode 200, a non-empty pnList and a non-empty extracted number.
     */
    public static ServerResponse getRecommendPhoneNumber(String phoneNumber){
        ServerResponse mmresult=new ServerResponse();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("xiaomiId", VTAccountManager.getInstance().getMiId());
            jsonObject.put("nonce", System.currentTimeMillis());
            JSONArray array=new JSONArray();
            if(!TextUtils.isEmpty(phoneNumber)) {
                JSONObject object=new JSONObject();
                object.put("type","1");
                object.put("phoneNum", phoneNumber);
                array.put(object);
            }
            jsonObject.put("pnList", array);

        } catch (JSONException ignored) {

        }

        SimpleRequest.MapContent content = null;
        try {
            content = HttpUtils.doV4Get("http://api.chat-backend.example/ucenter/safe/v2/getLoginPn",jsonObject.toString());
        } catch (IOException | CipherException | AccessDeniedException | InvalidResponseException | AuthenticationFailureException e) {

        }
        if(content == null) {
            mmresult.mSucceed = false;
        } else {
            int errorCode = HttpUtils.getInteger(content, "errorCode", 0);
            if(errorCode != 200) {
                mmresult.mSucceed = false;
            } else {
                try {
                    List<?> resultList = HttpUtils.getArrayList(content, "pnList", null);
                    if(resultList == null || resultList.size() == 0) {
                        mmresult.mSucceed = false;
                    } else {
                        String result = resultList.get(0).toString();
                        mmresult.mMessage = VTPhoneNumUtils.extractPhoneNumber(result);
                        if(TextUtils.isEmpty(mmresult.mMessage)) {
                            mmresult.mSucceed = false;
                        } else {
                            mmresult.mSucceed = true;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return mmresult;
    }

    /**
     * Asks the server for a verify token for phoneNumber; with errorCode 200 and a non-empty
     * verifyToken, mSucceed is true and mMessage holds the token. With no response, mMessage is a
     * string resource text; with a non-200 code, it is empty. phoneNumber must be non-null because
     * equals is called on it.
     */
    public static ServerResponse checkWhetherPhoneNumberIsSafe(String phoneNumber) {
        ServerResponse mmresult=new ServerResponse();
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("xiaomiId", VTAccountManager.getInstance().getMiId()));
        params.add(new BasicNameValuePair("phoneNum", phoneNumber));
        String fetchedPhoneNumber = VTPhoneNumUtils.fetchLocalPhoneNumber(VTalkApplication.getInstance().
                getApplicationContext());
        // isSim is 1 only when the number matches, character for character, the number read from
        // the device; the same number in another format gives 0.
        if(phoneNumber.equals(fetchedPhoneNumber)) {
            params.add(new BasicNameValuePair("isSim", "1"));
        } else {
            params.add(new BasicNameValuePair("isSim", "0"));
        }
        
        SimpleRequest.MapContent content = null;
        try {
            content = HttpUtils.doV4Get("http://api.chat-backend.example/ucenter/safe/v2/isVerifyCode", params);
        } catch (IOException | CipherException | AccessDeniedException | InvalidResponseException | AuthenticationFailureException e) {
        }
        if(content == null) {
            mmresult.mSucceed = false;
            mmresult.mMessage = StringUtils.getString(2131427345);
        } else {
            int errorCode = HttpUtils.getInteger(content, "errorCode", 0);
            if(errorCode != 200) {
                mmresult.mSucceed = false;
                mmresult.mMessage = "";
            } else {
                String phone = HttpUtils.getString(content, "verifyToken", "");
                mmresult.mMessage = phone;
                if(TextUtils.isEmpty(phone)) {
                    mmresult.mSucceed = false;
                } else {
                    mmresult.mSucceed = true;
                }
            }
        }
        
        return mmresult;
    }
    
    /**
     * Asks the server to send a verification code. On errorCode 200, mSucceed is true and mMessage
     * holds the returned verifyCode, which is not checked and may be null. On a non-200 code,
     * mMessage is the server's msg field, and with no response it is the getvoipid_fail text.
     */
    public static ServerResponse getTicketByPhoneNumber(String phoneNumber) {
        ServerResponse mmresult=new ServerResponse();
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("xiaomiId", VTAccountManager.getInstance().getMiId()));
        params.add(new BasicNameValuePair("phoneNum", phoneNumber));
        SimpleRequest.MapContent content = null;
        try {
            content = HttpUtils.doV4Get("http://api.chat-backend.example/ucenter/safe/v2/sendVerifyCode", params);
        } catch (IOException | CipherException | AccessDeniedException | InvalidResponseException | AuthenticationFailureException e) {
        }
        if(content == null) {
            mmresult.mSucceed = false;
            mmresult.mMessage = StringUtils.getString(R.string.getvoipid_fail);
        } else {
            int errorCode = HttpUtils.getInteger(content, "errorCode", 0);
            if(errorCode != 200) {
                mmresult.mSucceed = false;
                mmresult.mMessage = HttpUtils.getString(content,
                        "msg",null);
            } else {
                String uvCode = HttpUtils.getString(content, "verifyCode", null);
                mmresult.mMessage = uvCode;
                mmresult.mSucceed = true;
            }
        }

        return mmresult;
    }

    /**
     * Links an uploaded icon URL and its MD5 to the current account and voip id. It returns
     * iconUrl unchanged on errorCode 200, and null when there is no response or another code comes
     * back.
     */
    public static String bindAvatar(String  iconUrl, String iconMd5){
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("xiaomiId", VTAccountManager.getInstance().getMiId()));
        params.add(new BasicNameValuePair("iconUrl", iconUrl));
        params.add(new BasicNameValuePair("iconFileMd5", iconMd5));
        params.add(new BasicNameValuePair("vuid", String.valueOf(VTAccountManager.getInstance().getVoipId())));
        SimpleRequest.MapContent content = null;
        try {
            content = HttpUtils.doV4Get("http://api.chat-backend.example/ucenter/safe/iconBind", params);
        } catch (IOException | CipherException | AccessDeniedException | InvalidResponseException | AuthenticationFailureException e) {
        }
        if(content == null) {
            iconUrl = null;
        } else {
            // errorCode is read by casting the raw body value to Integer, unlike the other
            // methods, which use HttpUtils.getInteger with a default.
            int errorCode = (Integer) content.getFromBody("errorCode");
            if(errorCode != 200) {
                iconUrl = null;
            }
        }
        return iconUrl;
    }

    /**
     * POSTs the phone number as an "address" header and returns the integer "info" field of the
     * reply. It returns -1 on IO or auth errors, an empty body, a body without the &&&START&&&
     * prefix, or JSON lacking an int info. Example: the body &&&START&&&{"info":3} returns 3.
     */
    public static int getPhoneQuota(String phoneNumber) {
        int ret = -1;
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("address", phoneNumber);
        SimpleRequest.StringContent sc = null;
        try {
            sc = SimpleRequest.postAsString("https://account.login-service.example/pass/sms/quota", headers, null, true);
        } catch (IOException | AccessDeniedException | AuthenticationFailureException e) {
        }
        if(sc != null) {
            String result = sc.getBody();
            // The JSON begins right after the fixed prefix, so the prefix length is cut off before
            // parsing.
            if(!TextUtils.isEmpty(result) && result.startsWith("&&&START&&&")) {
                try {
                    ret = new JSONObject(result.substring("&&&START&&&".length())).getInt("info");
                } catch (JSONException e) {
                }
            }
        }
        return ret;
    }

    /**
     * Asks the VoIP backend to send a verification code to the number normalized with the country,
     * reporting timing through MiLinkMonitor. The result starts as failure with the getvoipid_fail
     * text. errorCode 0 or 1233 sets success, 2142 swaps the text for the upgrade message, and any
     * other code uses the server's msg.
     */
    public static ServerResponse getVoipTicket(String country, String phoneNumber,boolean isResend) {
        ServerResponse mmresult=new ServerResponse();
        mmresult.mSucceed = false;
        mmresult.mMessage = StringUtils.getString(R.string.getvoipid_fail);
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("reqId", String.valueOf(GlobalData.getPBRid())));
        params.add(new BasicNameValuePair("phoneNum",
                VTPhoneNumUtils.normalizeAsGloPhoneNumber(country, phoneNumber)));
        String strResult = null;
        // Records, before the request, whether this call is a resend (1) or not (0).
        MiLinkMonitor.getInstance().trace("ac_account", "",
                -1, "voip.user_https.resendverifycode", isResend?1:0, 0L,
                System.currentTimeMillis(),0,0,0,
                DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(country, phoneNumber)));
        // Taken just before the GET and reused as the start time of the later traces, so they span
        // the request.
        long requestTime=System.currentTimeMillis();
        try {
            strResult = Network.doHttpGet(GlobalData.app(), Constants.GET_VOIP_TICKET + fromParamListToString(params));
        } catch (Exception e) {
            VoipLog.e(e);
            VoipLog.v("RestApiLog",e.toString());
            // The failure trace is sent only when the device has a network and the MiLink link is
            // connected; exceptions while offline go unreported.
            if(Network.hasNetwork(GlobalData.app())&&MLinkStatusObserver.getInstance().isConnected()){
                MiLinkMonitor.getInstance().trace("ac_account", "",
                        -1, "voip.user_https.sendverifycode", -1, requestTime,
                        System.currentTimeMillis(),0,0,0,
                        DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(country, phoneNumber)));//网络得到但http异常
            }
        }
        long finishTime=System.currentTimeMillis();
        if (strResult != null) {
            VoipLog.v("RestApiLog",strResult);
            try {
                JSONObject obj = new JSONObject(strResult);
                // optInt gives 0 when errorCode is missing, so a reply without that field counts
                // as success.
                int err_code = obj.optInt("errorCode");
                if (err_code == 0 ||
                        err_code == 1233) {
                    mmresult.mSucceed = true;
                    // Only code 0 records receiveSmsTime and emits the success trace; 1233 counts
                    // as success without either.
                    if (err_code != 1233) {
                        receiveSmsTime=finishTime;
                        MiLinkMonitor.getInstance().trace("ac_account", "",
                                -1, "voip.user_https.sendverifycode", err_code, requestTime,
                                finishTime,0,0,0,
                                DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(country, phoneNumber)));
                    }
                }
                else if (err_code == 2142) {
                    mmresult.mMessage = StringUtils.getString(R.string.voip_client_upgrade);
                    MiLinkMonitor.getInstance().trace("ac_account", "",
                            -1, "voip.user_https.sendverifycodeandlogin", -1, 0,
                            0,0,0,0,
                            DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(country, phoneNumber)));
                    MiLinkMonitor.getInstance().trace("ac_account", "",
                            -1, "voip.user_https.sendverifycode", err_code, requestTime,
                            finishTime,0,0,0,
                            DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(country, phoneNumber)));
                }
                else {
                    mmresult.mSucceed = false;
                    mmresult.mMessage = obj.optString("msg");
                    MiLinkMonitor.getInstance().trace("ac_account", "",
                            -1, "voip.user_https.sendverifycodeandlogin", -1, 0,
                            0,0,0,0,
                            DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(country, phoneNumber)));
                    MiLinkMonitor.getInstance().trace("ac_account", "",
                            -1, "voip.user_https.sendverifycode", err_code, requestTime,
                            finishTime,0,0,0,
                            DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(country, phoneNumber)));
                }
            } catch (Exception e) {
                // Reached on unparseable JSON; mSucceed stays false and mMessage keeps the generic
                // failure text.
                MiLinkMonitor.getInstance().trace("ac_account", "",
                        -1, "voip.user_https.sendverifycodeandlogin", -1, 0,
                        0,0,0,0,
                        DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(country, phoneNumber)));
                VoipLog.e(e);
                VoipLog.v("RestApiLog",e.toString());
            }
        }
        return mmresult;
    }

    /**
     * Sends the normalized number and the verification code to activate the account. On success,
     * it stores the returned vuid, securityKey, serviceToken and icon in VTAccountManager and then
     * calls recordMyAccount. mMessage keeps the generic failure text unless the server answers
     * 1240 ("ILLEGAL VUID") or another code with a msg.
     */
    public static ServerResponse activateVoip(String country, String phoneNumber, String ticket,boolean isAutoFillSms) {
        ServerResponse mmresult=new ServerResponse();
        mmresult.mSucceed = false;
        mmresult.mMessage = StringUtils.getString(R.string.getvoipid_fail);
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("reqId", String.valueOf(GlobalData.getPBRid())));
        params.add(new BasicNameValuePair("phoneNum",
                VTPhoneNumUtils.normalizeAsGloPhoneNumber(country, phoneNumber)));
        params.add(new BasicNameValuePair("verifyCode", ticket));
        String strResult = null;
        // Reports whether the code was filled automatically, using receiveSmsTime from the last
        // successful getVoipTicket as the start time; this is -1 if no code was sent in this
        // process.
        MiLinkMonitor.getInstance().trace("ac_account", "",
                -1, "app_voip.autoreadverifycode", isAutoFillSms?1:0, receiveSmsTime,
                System.currentTimeMillis(),0,0,0,
                DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(country, phoneNumber)));
        long requestTime=System.currentTimeMillis();
        try {
            strResult = Network.doHttpGet(GlobalData.app(), Constants.ACTIVATE_VOIP+fromParamListToString(params));
        } catch (Exception e) {
            VoipLog.e(e);
            VoipLog.v("RestApiLog",e.toString());
            if(Network.hasNetwork(GlobalData.app())&&MLinkStatusObserver.getInstance().isConnected()){
                MiLinkMonitor.getInstance().trace("ac_account", "",
                        -1, "voip.user_https.login", -1, requestTime,
                        System.currentTimeMillis(),0,0,0,
                        DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(country, phoneNumber)));//网络得到但http异常
            }
        }
        long finishTime=System.currentTimeMillis();
        if (strResult != null) {
            try {
                JSONObject jsonObject = new JSONObject(strResult);
                int errorCode = jsonObject.optInt("errorCode");
                long vuid = jsonObject.optLong("vuid");
                // Reset to false whenever the reply parses, failures included; only the
                // account-switch branch below sets it back to true.
                VTAccountManager.getInstance().setNewUser(false);
                // A positive vuid counts as success even with a nonzero errorCode. errorCode 0
                // also counts even when vuid is missing, because optLong then gives 0.
                if (errorCode == 0 || vuid > 0) {
                    VoipLog.v("RestApiLog","login voip id = "+VTAccountManager.getInstance().getVoipIdAsLong() );
                    VoipLog.v("RestApiLog","system voip id = "+String.valueOf(vuid) );
                    // When the returned vuid differs from the stored one, the local account,
                    // statistics and common data are cleared before the new identity is saved, so
                    // the previous user's data is not carried over.
                    if(vuid!=VTAccountManager.getInstance().getVoipIdAsLong()){
                        VoipLog.v("RestApiLog","start clear account");
                        VTAccountManager.getInstance().deleteMyAccount();
                        StatisticUtils.getInstance().clearData();
                        CommonUtils.clearData();
                        VTAccountManager.getInstance().setNewUser(true);
                        VoipLog.v("RestApiLog","finish clear account"+String.valueOf(vuid));
                    }else{
                        VoipLog.v("RestApiLog","same user: "+String.valueOf(vuid)+" "+VTAccountManager.getInstance().getVoipIdAsLong());
                    }
                    VTAccountManager.getInstance().setAvatarUrl(jsonObject.optString("icon"));
                    VTAccountManager.getInstance().setVoipAndSecurityAndServiceToken(jsonObject.optLong("vuid"),jsonObject.optString("securityKey"),jsonObject.optString("serviceToken"));
                    // All the account setters run before recordMyAccount is called at the end of
                    // this block.
                    VTAccountManager.getInstance().setActivated(true);
                    VTAccountManager.getInstance().setPhoneNumber(phoneNumber);
                    VTAccountManager.getInstance().setNeedSetAvatar(true);
                    VTAccountManager.getInstance().setCountryCode(country);
                    VTAccountManager.getInstance().recordMyAccount();
                    mmresult.mSucceed = true;
                    StringBuffer s=new StringBuffer();
                    s.append(VTAccountManager.getInstance().getVoipId()).append(VTAccountManager.getInstance().getCountryCode())
                            .append(DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(country, phoneNumber)));
                    VoipLog.e("RestApiLog",s.toString());
                    MiLinkMonitor.getInstance().trace("ac_account", "",
                            -1, "voip.user_https.sendverifycodeandlogin", 0, 0,
                            0,0,0,0,
                            DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(country, phoneNumber)));
                    MiLinkMonitor.getInstance().trace("ac_account", "",
                            -1, "voip.user_https.login", errorCode, requestTime,
                            finishTime,0,0,0,
                            DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(country, phoneNumber)));
                } else if (errorCode == 1240) {
                    //非法的miliao id
                    mmresult.mMessage = "ILLEGAL VUID";
                    MiLinkMonitor.getInstance().trace("ac_account", "",
                            -1, "voip.user_https.sendverifycodeandlogin", -1, 0,
                            0,0,0,0,
                            DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(country, phoneNumber)));
                    VoipLog.v("RestApiLog","illegal "+String.valueOf(vuid));
                }
                else {
                    mmresult.mMessage = jsonObject.optString("msg");
                    MiLinkMonitor.getInstance().trace("ac_account", "",
                            -1, "voip.user_https.sendverifycodeandlogin", -1, 0,
                            0,0,0,0,
                            DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(country, phoneNumber)));
                    MiLinkMonitor.getInstance().trace("ac_account", "",
                            -1, "voip.user_https.login", errorCode, requestTime,
                            finishTime,0,0,0,
                            DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(country, phoneNumber)));
                }
            } catch (Exception e) {
                MiLinkMonitor.getInstance().trace("ac_account", "",
                        -1, "voip.user_https.sendverifycodeandlogin", -1, 0,
                        0,0,0,0,
                        DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(country, phoneNumber)));
                VoipLog.e("RestApiLog","catch exception "+e.toString());
            }
        }
        return mmresult;
    }





    /**
     * Builds the query suffix ?p=<URL-encoded JSON object>&lang= from the pairs. Pairs with a null
     * value are skipped, and a later pair with the same name overwrites an earlier one. Example:
     * [(reqId,"7"),(phoneNum,null)] gives ?p=%7B%22reqId%22%3A%227%22%7D&lang=. It returns null if
     * a JSON put fails.
     */
    public static String fromParamListToString(List<NameValuePair> paramList) {
        JSONObject json = new JSONObject();
        StringBuffer sb = new StringBuffer();
        for (NameValuePair param:paramList) {
            try {
                if(param.getValue() != null) {
                    json.put(param.getName(), param.getValue());
                }
            } catch (JSONException e) {
                VoipLog.d("RestApiLog","Failed to convert from param list to string: " + e.toString());
                return null;
            }
        }
        sb.append("?");
        sb.append("p=");
        try {
            sb.append(URLEncoder.encode(json.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not expected; if it ran, the result
            // would be ?p=&lang=.
            VoipLog.d("RestApiLog","Failed to convert from param list to string: " + e.toString());
        }
        sb.append("&");
        sb.append("lang=");
        return sb.toString();
    }
}
