// Stand-in for the Xiaomi account SDK's sign-in service, in the app's process: a phone number
// registers with a verify code (sent as a logged SMS; lastVerifyCode gives it to runs and tests)
// and a password; its user id is the id of that phone number's account on the messaging server
// replacement (stubs/server). Password sign-in with a registered number and its password gives
// the user id, a pass token and fresh service tokens; an unknown number raises
// InvalidUserNameException and a wrong password InvalidCredentialException. A number is sent at
// most SMS_PER_DAY codes in 24 hours (smsQuota, which the account web API in stubs/http serves).
package com.xiaomi.accountsdk.account;

import android.util.Log;

import com.mi.suliao.stub.server.MessagingServer;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.account.exception.NeedCaptchaException;
import com.xiaomi.accountsdk.account.exception.NeedNotificationException;
import com.xiaomi.accountsdk.account.exception.NeedVerificationException;
import com.xiaomi.accountsdk.account.exception.RegisteredPhoneException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class XMPassport {
    private static final String TAG = "XMPassport";
    /** SMS a phone number can be sent in 24 hours. */
    private static final int SMS_PER_DAY = 5;
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static final class Account {
        final String userId;
        final String password;
        final String passToken;

        Account(String userId, String password, String passToken) {
            this.userId = userId;
            this.password = password;
            this.passToken = passToken;
        }
    }

    /** Phone number digits to the account registered with it. */
    private static final Map<String, Account> sAccounts = new HashMap<String, Account>();
    /** Phone number digits to the register verify code last sent to it. */
    private static final Map<String, String> sCodes = new HashMap<String, String>();
    /** Phone number digits to the times of the SMS sent to it in the last 24 hours. */
    private static final Map<String, List<Long>> sSent = new HashMap<String, List<Long>>();
    private static final SecureRandom sRandom = new SecureRandom();

    public static synchronized AccountInfo loginByPassword(String user, String sid, String deviceId, String password,
            String captCode, String captIck, String metaLoginData, boolean returnStsUrl)
            throws InvalidCredentialException, InvalidUserNameException, NeedVerificationException, NeedCaptchaException,
            InvalidResponseException, IOException, AccessDeniedException, AuthenticationFailureException,
            NeedNotificationException {
        Account account = find(sAccounts, user);
        if (account == null) {
            throw new InvalidUserNameException("no account for " + user);
        }
        if (!account.password.equals(password)) {
            throw new InvalidCredentialException("wrong password for " + user);
        }
        return new AccountInfo(account.userId, account.passToken, token(), token());
    }

    public static synchronized AccountInfo loginByPassToken(String userId, String sid, String deviceId, String passToken)
            throws InvalidCredentialException, InvalidUserNameException, InvalidResponseException, IOException,
            AccessDeniedException, AuthenticationFailureException {
        for (Account account : sAccounts.values()) {
            if (account.userId.equals(userId)) {
                if (!account.passToken.equals(passToken)) {
                    throw new InvalidCredentialException("pass token refused for " + userId);
                }
                return new AccountInfo(account.userId, account.passToken, token(), token());
            }
        }
        throw new InvalidUserNameException("no account " + userId);
    }

    /** Sends a new register verify code to the phone number by SMS (logged). */
    public static synchronized void getRegisterVerifyCode(String phone)
            throws IOException, AccessDeniedException, AuthenticationFailureException, InvalidResponseException,
            RegisteredPhoneException {
        String key = digits(phone);
        if (key.isEmpty()) {
            throw new InvalidResponseException("no phone number");
        }
        if (find(sAccounts, phone) != null) {
            throw new RegisteredPhoneException(phone + " is registered already");
        }
        if (smsQuota(phone) <= 0) {
            throw new InvalidResponseException("no SMS left today for " + phone);
        }
        sSent.get(key).add(System.currentTimeMillis());
        String code = String.format(Locale.US, "%06d", sRandom.nextInt(1000000));
        forget(phone);
        sCodes.put(key, code);
        Log.i(TAG, "SMS to " + phone + ": verify code " + code);
    }

    public static synchronized void checkRegisterVerifyCode(String phone, String verifyCode)
            throws IOException, AccessDeniedException, AuthenticationFailureException, InvalidResponseException {
        String code = find(sCodes, phone);
        if (code == null || !code.equals(verifyCode)) {
            throw new InvalidResponseException("wrong verify code for " + phone);
        }
    }

    /** Registers the phone number with the password, if the verify code is the one sent to it. */
    public static synchronized void regByPhone(String phone, String password, String verifyCode)
            throws IOException, InvalidResponseException {
        String key = digits(phone);
        String code = find(sCodes, phone);
        if (code == null || !code.equals(verifyCode)) {
            throw new InvalidResponseException("wrong verify code for " + phone);
        }
        if (password == null || password.isEmpty()) {
            throw new InvalidResponseException("no password");
        }
        if (find(sAccounts, phone) != null) {
            throw new InvalidResponseException(phone + " is registered already");
        }
        forget(phone);
        String userId = String.valueOf(MessagingServer.get().addUser(phone));
        sAccounts.put(key, new Account(userId, password, token()));
    }

    /** How many more SMS this phone number can be sent now (the account service's SMS quota). */
    public static synchronized int smsQuota(String phone) {
        String key = digits(phone);
        List<Long> sent = sSent.get(key);
        if (sent == null) {
            sent = new ArrayList<Long>();
            sSent.put(key, sent);
        }
        long dayAgo = System.currentTimeMillis() - DAY;
        while (!sent.isEmpty() && sent.get(0) < dayAgo) {
            sent.remove(0);
        }
        return SMS_PER_DAY - sent.size();
    }

    /** The register verify code last sent to this phone number, or null. */
    public static synchronized String lastVerifyCode(String phone) {
        return find(sCodes, phone);
    }

    /** Drops the verify code sent to this phone number. */
    private static void forget(String phone) {
        final String d = digits(phone);
        sCodes.keySet().removeIf(k -> k.endsWith(d) || d.endsWith(k));
    }

    /** The entry of this phone number, with or without its country code. */
    private static <T> T find(Map<String, T> byPhone, String phone) {
        String d = digits(phone);
        if (d.isEmpty()) {
            return null;
        }
        for (Map.Entry<String, T> e : byPhone.entrySet()) {
            if (e.getKey().endsWith(d) || d.endsWith(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    private static String token() {
        return Long.toHexString(sRandom.nextLong()) + Long.toHexString(sRandom.nextLong());
    }
}
