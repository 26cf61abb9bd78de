// Replacement of the account web API (the "ucenter" paths and the SMS login), part of the
// loopback HTTP replacement; the SMS quota (/pass/sms/quota) comes from the sign-in service
// stand-in (XMPassport). Each ucenter call is answered by the messaging server replacement
// (stubs/server) through the command that does the same work over the MiLink connection, so
// both ways share its accounts and verify codes. Parameters come from the query, a form body or
// a JSON object, and from the JSON object in "p". The SMS login answers errorCode 0 on success,
// the other calls 200.
package com.mi.suliao.stub.http;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.suliao.proto.Settings;
import com.mi.suliao.proto.VoipAccountManagerProto;
import com.mi.suliao.stub.server.MessagingServer;
import com.xiaomi.accountsdk.account.XMPassport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Serves each account call in-process: the last path segment selects the call, and its parameters
 * are built into a protobuf request. That request goes to MessagingServer.get().handle(), and the
 * parsed protobuf reply becomes JSON. Parameters are read from the query first, then the body, so
 * a body value replaces a query value with the same key; a "p" JSON object is flattened into them.
 * The pns defaults to the SHA-1 hex of the phone number. securityKey and serviceToken are fresh
 * random hex values on each successful login. Unknown ucenter calls give null, and JSON or runtime
 * failures give an errorCode 400 answer.
 */
final class AccountApi {
    private static final SecureRandom sRandom = new SecureRandom();

    private AccountApi() {
    }

    /** The JSON answer of an account call, or null when the path is not one. */
    static String answer(String path, String query, byte[] body) throws InvalidProtocolBufferException {
        if ("/pass/sms/quota".equals(path)) {
            Map<String, String> p = params(query, new String(body, StandardCharsets.UTF_8));
            return "&&&START&&&{\"code\":0,\"info\":" + XMPassport.smsQuota(p.get("address")) + "}";
        }
        if (!path.startsWith("/ucenter/")) {
            return null;
        }
        String call = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> p = params(query, new String(body, StandardCharsets.UTF_8));
        String phone = p.get("phoneNum");
        try {
            switch (call) {
                case "getVoipTicket":
                case "sendVerifyCode": {
                    VoipAccountManagerProto.SendVerifyCodeRsp rsp = VoipAccountManagerProto.SendVerifyCodeRsp.parseFrom(
                            send("voipvuser.vuserapi.sendverifycode", VoipAccountManagerProto.SendVerifyCodeReq.newBuilder()
                                    .setReqId(1).setPhoneNumber(phone).build()));
                    return result(rsp.getErrorCode(), "getVoipTicket".equals(call)).toString();
                }
                case "isVerifyCode": {
                    VoipAccountManagerProto.IsVerifyCodeRsp rsp = VoipAccountManagerProto.IsVerifyCodeRsp.parseFrom(
                            send("voipvuser.vuserapi.isverifycode", VoipAccountManagerProto.IsVerifyCodeReq.newBuilder()
                                    .setReqId(1).setPhoneNumber(phone).setIsSim("1".equals(p.get("isSim"))).build()));
                    return result(rsp.getErrorCode(), false).put("verifyToken", rsp.getVerifyToken()).toString();
                }
                case "activateVoip":
                case "registFromLogin": {
                    VoipAccountManagerProto.RegistFromLoginReq.Builder req = VoipAccountManagerProto.RegistFromLoginReq.newBuilder()
                            .setReqId(1).setPhoneNumber(phone).setPns(p.containsKey("pns") ? p.get("pns") : sha1(phone))
                            .setVerifyCode(p.containsKey("verifyCode") ? p.get("verifyCode") : "");
                    if (p.containsKey("verifyToken")) {
                        req.setVerifyToken(p.get("verifyToken"));
                    }
                    VoipAccountManagerProto.RegistFromLoginRsp rsp = VoipAccountManagerProto.RegistFromLoginRsp.parseFrom(
                            send("voipvuser.vuserapi.registfromlogin", req.build()));
                    JSONObject json = result(rsp.getErrorCode(), "activateVoip".equals(call));
                    if (rsp.getErrorCode() == 0) {
                        json.put("vuid", rsp.getVuid()).put("icon", rsp.getIcon())
                                .put("securityKey", token()).put("serviceToken", token());
                    }
                    return json.toString();
                }
                case "registFromPassport": {
                    VoipAccountManagerProto.RegistFromPassportRsp rsp = VoipAccountManagerProto.RegistFromPassportRsp.parseFrom(
                            send("voipvuser.vuserapi.registfrompassport", VoipAccountManagerProto.RegistFromPassportReq.newBuilder()
                                    .setReqId(1).setPhoneNumber(phone).setPns(p.containsKey("pns") ? p.get("pns") : sha1(phone)).build()));
                    JSONObject json = result(rsp.getErrorCode(), false);
                    if (rsp.getErrorCode() == 0) {
                        json.put("vuid", rsp.getVuid()).put("icon", rsp.getIcon());
                    }
                    return json.toString();
                }
                case "getLoginPn": {
                    VoipAccountManagerProto.GetLoginPnReq.Builder req = VoipAccountManagerProto.GetLoginPnReq.newBuilder().setReqId(1);
                    if (p.containsKey("pnList")) {
                        JSONArray list = new JSONArray(p.get("pnList"));
                        for (int i = 0; i < list.length(); i++) {
                            req.addPnList(VoipAccountManagerProto.GetLoginPnReq.PhoneNum.newBuilder()
                                    .setPhoneNumber(list.getJSONObject(i).optString("phoneNum")));
                        }
                    }
                    VoipAccountManagerProto.GetLoginPnRsp rsp = VoipAccountManagerProto.GetLoginPnRsp.parseFrom(
                            send("voipvuser.vuserapi.getloginpn", req.build()));
                    JSONArray numbers = new JSONArray();
                    for (VoipAccountManagerProto.GetLoginPnRsp.PhoneNum pn : rsp.getPnListList()) {
                        numbers.put(pn.getPhoneNumber());
                    }
                    return result(rsp.getErrorCode(), false).put("pnList", numbers).toString();
                }
                case "iconBind": {
                    Settings.BindIconRsp rsp = Settings.BindIconRsp.parseFrom(send("on.user.bindicon", Settings.BindIconReq.newBuilder()
                            .setReqId(1).setVuid(Long.parseLong(p.get("vuid"))).setIcon(p.get("iconUrl")).build()));
                    return result(rsp.getErrorCode(), false).toString();
                }
                default:
                    return null;
            }
        } catch (JSONException | RuntimeException e) {
            return "{\"errorCode\":400,\"msg\":\"bad request: " + e.getMessage() + "\"}";
        }
    }

    /** errorCode: the server's code, with success as 0 (SMS login) or 200 (the other calls); msg: a refusal's reason. */
    private static JSONObject result(int serverCode, boolean zeroIsSuccess) throws JSONException {
        JSONObject json = new JSONObject().put("errorCode", serverCode != 0 ? serverCode : zeroIsSuccess ? 0 : 200);
        if (serverCode != 0) {
            json.put("msg", serverCode == 2106 ? "Wrong verification code" : serverCode == 2107
                    ? "The verification code has expired, get a new one" : "The server refused the request");
        }
        return json;
    }

    private static byte[] send(String command, MessageLite request) {
        PacketData packet = new PacketData();
        packet.setCommand(command);
        packet.setData(request.toByteArray());
        PacketData response = MessagingServer.get().handle(packet);
        return response == null || response.getData() == null ? new byte[0] : response.getData();
    }

    private static Map<String, String> params(String query, String body) {
        Map<String, String> params = new HashMap<String, String>();
        for (String text : new String[] {query, body}) {
            if (text == null || text.isEmpty()) {
                continue;
            }
            if (text.startsWith("{")) {
                putJson(params, text);
                continue;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                if ("p".equals(key) && value.startsWith("{")) {
                    putJson(params, value);
                } else {
                    params.put(key, value);
                }
            }
        }
        return params;
    }

    private static void putJson(Map<String, String> params, String text) {
        try {
            JSONObject json = new JSONObject(text);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                params.put(key, String.valueOf(json.get(key)));
            }
        } catch (JSONException e) {
            // not JSON: no parameters from it
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    private static String token() {
        return Long.toHexString(sRandom.nextLong()) + Long.toHexString(sRandom.nextLong());
    }

    private static String sha1(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
