// Replacement of the messaging server for runs and tests: accounts by phone number and voip id,
// verify codes, account status and icon, profiles, contact uploads and new friends, blacklists,
// upload auth.
package com.mi.suliao.stub.server;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.proto.AuthUploadFileProto;
import com.mi.suliao.proto.Settings;
import com.mi.suliao.proto.UploadContactsProto;
import com.mi.suliao.proto.UserProfile;
import com.mi.suliao.proto.VoipAccountManagerProto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the server's account state in memory and answers account, contact, blacklist and
 * upload-auth commands: handle parses the request bytes for the named command and builds its
 * protobuf response, and throws IllegalArgumentException for a command it does not know. Accounts
 * are kept in two maps, by voip id and by phone number reduced by digits, and register fills both.
 * Verify codes and tokens are stored per number and removed only when registfromlogin succeeds,
 * after which signIn marks the connection as signed in through the server. Contact, profile and
 * blacklist queries return what changed after the client's watermark, together with the new
 * watermark.
 */
final class Accounts {
    static final int ERROR = 1;
    static final int VERIFY_CODE_ERROR = 2106;
    /** No code is held for the number: it was used, or none was sent. */
    static final int VERIFY_CODE_EXPIRED = 2107;
    static final String BUCKET = "0mi";

    static final class Account {
        final long vuid;
        final String phone;
        final String pns;
        final long since;
        String icon = "";
        long avatarKey = -1;
        String avatarType = "";
        long profileTime;
        boolean sealed;
        /** blocked voip id -> time it was added, oldest first */
        final LinkedHashMap<Long, Long> blocked = new LinkedHashMap<>();

        Account(long vuid, String phone, String pns, long since) {
            this.vuid = vuid;
            this.phone = phone;
            this.pns = pns;
            this.since = since;
            this.profileTime = since;
        }
    }

    private final MessagingServer mServer;
    private final Map<Long, Account> mByVuid = new HashMap<>();
    private final Map<String, Account> mByPhone = new HashMap<>();
    private final Map<String, String> mCodes = new HashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private final byte[] mUploadSecret = new byte[20];

    Accounts(MessagingServer server) {
        mServer = server;
        mRandom.nextBytes(mUploadSecret);
    }

    Account account(long vuid) {
        return mByVuid.get(vuid);
    }

    Account byPns(String pns) {
        for (Account a : mByVuid.values()) {
            if (a.pns.equals(pns)) {
                return a;
            }
        }
        return null;
    }

    Account register(String phone, String pns) {
        Account a = mByPhone.get(digits(phone));
        if (a == null) {
            a = new Account(mServer.nextId(), phone, pns != null ? pns : sha1("+" + digits(phone)), mServer.now());
            mByVuid.put(a.vuid, a);
            mByPhone.put(digits(phone), a);
            VoipLog.v("MessagingServer new account " + a.vuid + " for " + phone);
        }
        return a;
    }

    String lastVerifyCode(String phone) {
        String d = digits(phone);
        for (Map.Entry<String, String> e : mCodes.entrySet()) {
            if (e.getKey().endsWith(d) || d.endsWith(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    MessageLite handle(String cmd, byte[] data) throws InvalidProtocolBufferException {
        switch (cmd) {
            case "voipvuser.vuserapi.getloginpn": {
                VoipAccountManagerProto.GetLoginPnReq req = VoipAccountManagerProto.GetLoginPnReq.parseFrom(data);
                // the numbers that already have an account come first
                List<String> known = new ArrayList<>();
                List<String> others = new ArrayList<>();
                for (VoipAccountManagerProto.GetLoginPnReq.PhoneNum pn : req.getPnListList()) {
                    (mByPhone.containsKey(digits(pn.getPhoneNumber())) ? known : others).add(pn.getPhoneNumber());
                }
                known.addAll(others);
                VoipAccountManagerProto.GetLoginPnRsp.Builder rsp = VoipAccountManagerProto.GetLoginPnRsp.newBuilder().setErrorCode(0);
                for (String pn : known) {
                    rsp.addPnList(VoipAccountManagerProto.GetLoginPnRsp.PhoneNum.newBuilder().setPhoneNumber(pn));
                }
                return rsp.build();
            }
            case "voipvuser.vuserapi.isverifycode": {
                VoipAccountManagerProto.IsVerifyCodeReq req = VoipAccountManagerProto.IsVerifyCodeReq.parseFrom(data);
                String token = Long.toHexString(mRandom.nextLong());
                mTokens.put(digits(req.getPhoneNumber()), token);
                return VoipAccountManagerProto.IsVerifyCodeRsp.newBuilder().setErrorCode(0).setVerifyToken(token).build();
            }
            case "voipvuser.vuserapi.sendverifycode": {
                VoipAccountManagerProto.SendVerifyCodeReq req = VoipAccountManagerProto.SendVerifyCodeReq.parseFrom(data);
                String code = String.format(Locale.US, "%06d", mRandom.nextInt(1000000));
                mCodes.put(digits(req.getPhoneNumber()), code);
                VoipLog.i("MessagingServer SMS to " + req.getPhoneNumber() + ": verify code " + code);
                Sms.deliver("多聊验证码 " + code);
                return VoipAccountManagerProto.SendVerifyCodeRsp.newBuilder().setErrorCode(0).build();
            }
            case "voipvuser.vuserapi.registfromlogin": {
                VoipAccountManagerProto.RegistFromLoginReq req = VoipAccountManagerProto.RegistFromLoginReq.parseFrom(data);
                String key = digits(req.getPhoneNumber());
                String code = mCodes.get(key);
                // a verify token the server gave for the number stands in for the code
                int error = !req.getVerifyToken().isEmpty() ? (req.getVerifyToken().equals(mTokens.get(key)) ? 0 : VERIFY_CODE_ERROR)
                        : code == null ? VERIFY_CODE_EXPIRED : code.equals(req.getVerifyCode()) ? 0 : VERIFY_CODE_ERROR;
                if (error != 0) {
                    return VoipAccountManagerProto.RegistFromLoginRsp.newBuilder().setErrorCode(error).build();
                }
                mCodes.remove(key);
                mTokens.remove(key);
                Account a = signIn(req.getPhoneNumber(), req.getPns());
                return VoipAccountManagerProto.RegistFromLoginRsp.newBuilder().setErrorCode(0).setVuid(a.vuid)
                        .setIcon(a.icon).setPhoneNumber(a.phone).build();
            }
            case "voipvuser.vuserapi.registfrompassport": {
                VoipAccountManagerProto.RegistFromPassportReq req = VoipAccountManagerProto.RegistFromPassportReq.parseFrom(data);
                Account a = signIn(req.getPhoneNumber(), req.getPns());
                return VoipAccountManagerProto.RegistFromPassportRsp.newBuilder().setErrorCode(0).setVuid(a.vuid)
                        .setIcon(a.icon).setPhoneNumber(a.phone).build();
            }
            case "on.user.getmyaccountstatus": {
                Account a = account(VoipAccountManagerProto.GetMyAccountStatusRequest.parseFrom(data).getVuid());
                return a == null ? VoipAccountManagerProto.GetMyAccountStatusResponse.newBuilder().setErrorCode(ERROR).build()
                        : VoipAccountManagerProto.GetMyAccountStatusResponse.newBuilder().setErrorCode(0).setIsSealed(a.sealed).build();
            }
            case "on.user.bindicon": {
                Settings.BindIconReq req = Settings.BindIconReq.parseFrom(data);
                Account a = account(req.getVuid());
                if (a == null) {
                    return Settings.BindIconRsp.newBuilder().setErrorCode(ERROR).build();
                }
                a.icon = req.getIcon();
                a.avatarKey = req.getAvatarKey();
                a.avatarType = req.getAvatarType();
                a.profileTime = mServer.now();
                return Settings.BindIconRsp.newBuilder().setErrorCode(0).build();
            }
            case "on.relation.uploadcontacts": {
                // the uploaded numbers that have an account; new friends are those who join after
                UploadContactsProto.UploadContactsReq req = UploadContactsProto.UploadContactsReq.parseFrom(data);
                Account me = account(req.getVuid());
                UploadContactsProto.UploadContactsRsp.Builder rsp = UploadContactsProto.UploadContactsRsp.newBuilder()
                        .setErrorCode(me == null ? ERROR : 0).setReqId(req.getReqId());
                for (String pns : req.getPnsList()) {
                    Account a = byPns(pns);
                    if (me != null && a != null && a != me) {
                        rsp.addResults(match(me, a));
                    }
                }
                return rsp.setContactWl(mServer.now()).build();
            }
            case "on.relation.getnewfriends": {
                // every account that joined after the watermark; the app keeps those of its contacts
                UploadContactsProto.GetNewFriendsReq req = UploadContactsProto.GetNewFriendsReq.parseFrom(data);
                Account me = account(req.getVuid());
                UploadContactsProto.GetNewFriendsRsp.Builder rsp = UploadContactsProto.GetNewFriendsRsp.newBuilder()
                        .setErrorCode(me == null ? ERROR : 0);
                long wl = req.getContactWl();
                for (Account a : mByVuid.values()) {
                    if (me != null && a != me && a.since > req.getContactWl()) {
                        rsp.addNewFriendList(match(me, a));
                        wl = Math.max(wl, a.since);
                    }
                }
                return rsp.setContactWl(wl).build();
            }
            case "on.relation.updateuserprofile": {
                UploadContactsProto.UpdateUserProfileReq req = UploadContactsProto.UpdateUserProfileReq.parseFrom(data);
                Account me = account(req.getVuid());
                if (me == null) {
                    return UploadContactsProto.UpdateUserProfileRsp.newBuilder().setErrorCode(ERROR).build();
                }
                UploadContactsProto.UpdateUserProfileRsp.Builder rsp = UploadContactsProto.UpdateUserProfileRsp.newBuilder()
                        .setErrorCode(0).setIcon(me.icon);
                long wl = req.getProfileWl();
                for (Account a : mByVuid.values()) {
                    if (a != me && a.profileTime > req.getProfileWl()) {
                        UploadContactsProto.UpdateUserProfileRsp.Contact.Builder c = UploadContactsProto.UpdateUserProfileRsp.Contact.newBuilder()
                                .setPns(a.pns).setVuid(a.vuid).setIcon(a.icon).setRelationType(me.blocked.containsKey(a.vuid) ? 2 : 1);
                        if (a.avatarKey >= 0) {
                            c.setAvatarKey(a.avatarKey).setAvatarType(a.avatarType);
                        }
                        rsp.addUpdatedIconList(c);
                        wl = Math.max(wl, a.profileTime);
                    }
                }
                return rsp.setProfileWl(wl).build();
            }
            case "on.blacklist.addblacklist": {
                UserProfile.AddBlacklistReq req = UserProfile.AddBlacklistReq.parseFrom(data);
                Account me = account(req.getVuid());
                if (me == null) {
                    return UserProfile.AddBlacklistRsp.newBuilder().setErrorCode(ERROR).build();
                }
                long t = mServer.now();
                for (long id : req.getBlocktVuidsList()) {
                    me.blocked.remove(id);
                    me.blocked.put(id, t);
                }
                return UserProfile.AddBlacklistRsp.newBuilder().setErrorCode(0).setTimestamp(t).build();
            }
            case "on.blacklist.deleteblacklist": {
                UserProfile.DeleteBlacklistReq req = UserProfile.DeleteBlacklistReq.parseFrom(data);
                Account me = account(req.getVuid());
                if (me != null) {
                    me.blocked.keySet().removeAll(req.getBlocktVuidsList());
                }
                return UserProfile.DeleteBlacklistRsp.newBuilder().setErrorCode(me == null ? ERROR : 0).build();
            }
            case "on.blacklist.getblacklistsize": {
                Account me = account(UserProfile.GetBlacklistSizeReq.parseFrom(data).getVuid());
                return me == null ? UserProfile.GetBlacklistSizeRsp.newBuilder().setErrorCode(ERROR).build()
                        : UserProfile.GetBlacklistSizeRsp.newBuilder().setErrorCode(0).setBlacklistSize(me.blocked.size()).build();
            }
            case "on.blacklist.getblacklist": {
                // a page of the entries added after the watermark, oldest first
                UserProfile.GetBlacklistReq req = UserProfile.GetBlacklistReq.parseFrom(data);
                Account me = account(req.getVuid());
                if (me == null) {
                    return UserProfile.GetBlacklistRsp.newBuilder().setErrorCode(ERROR).build();
                }
                UserProfile.GetBlacklistRsp.Builder rsp = UserProfile.GetBlacklistRsp.newBuilder().setErrorCode(0);
                long wl = req.getTimestamp();
                boolean more = false;
                for (Map.Entry<Long, Long> e : me.blocked.entrySet()) {
                    if (e.getValue() <= req.getTimestamp()) {
                        continue;
                    }
                    if (rsp.getUserProfileListCount() >= req.getPageSize()) {
                        more = true;
                        break;
                    }
                    Account a = account(e.getKey());
                    UserProfile.ApiUserProfile.Builder p = UserProfile.ApiUserProfile.newBuilder().setVuid(e.getKey());
                    if (a != null) {
                        p.setPhonenum(a.phone).setPhonenumHash(a.pns).setIcon(a.icon);
                        if (a.avatarKey >= 0) {
                            p.setAvatarKey(a.avatarKey).setAvatarType(a.avatarType);
                        }
                    }
                    rsp.addUserProfileList(p);
                    wl = e.getValue();
                }
                return rsp.setTimestamp(wl).setHasMore(more).build();
            }
            case "on.mfas.auth":
                return auth(AuthUploadFileProto.AuthRequest.parseFrom(data));
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    /** Account a as one of my contacts who uses the app (relation 2 when I blocked it). */
    private UploadContactsProto.MatchContact match(Account me, Account a) {
        UploadContactsProto.MatchContact.Builder c = UploadContactsProto.MatchContact.newBuilder()
                .setPns(a.pns).setVuid(a.vuid).setIcon(a.icon).setRelationType(me.blocked.containsKey(a.vuid) ? 2 : 1);
        if (a.avatarKey >= 0) {
            c.setAvatarKey(a.avatarKey).setAvatarType(a.avatarType);
        }
        return c.build();
    }

    /** The account of a phone number that proved itself: the connection is logged in with it. */
    private Account signIn(String phone, String pns) {
        Account a = register(phone, pns.isEmpty() ? null : pns);
        mServer.setSignedIn(a.vuid);
        return a;
    }

    /** Where the file goes (the object's key is "<vuid>_<time>.<suffix>") and the signature of the upload. */
    private AuthUploadFileProto.AuthResponse auth(AuthUploadFileProto.AuthRequest req) {
        String key = req.getVuid() + "_" + mServer.now() + (req.getSuffix().isEmpty() ? "" : "." + req.getSuffix());
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        String toSign = req.getHttpVerb() + "\n" + req.getContentMd5() + "\n" + req.getContentType() + "\n" + date
                + "\n/" + BUCKET + "/" + key;
        String signature;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(mUploadSecret, "HmacSHA1"));
            signature = Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        AuthUploadFileProto.FileInfo info = AuthUploadFileProto.FileInfo.newBuilder().setBucket(BUCKET).setObjectKey(key)
                .setAcl("public-read").setUrl("http://kssws.ks-cdn.com/" + BUCKET + "/" + key).build();
        return AuthUploadFileProto.AuthResponse.newBuilder().setErrorCode(0).setAuthorization("KSS " + req.getVuid() + ":" + signature)
                .setDate(date).setFileInfo(info).build();
    }

    /** The number in the one form it is keyed by: its digits with the country code, 86 where it has none. */
    private static String digits(String phone) {
        String d = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        return d.isEmpty() || d.length() > 11 || phone.trim().startsWith("+") ? d : "86" + d;
    }

    private static String sha1(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
