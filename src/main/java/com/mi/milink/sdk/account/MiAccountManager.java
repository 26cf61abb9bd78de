/*
 * Keeps one process-wide account record: the app's user id, service token and sSecurity, plus a
 * current and a previous b2 token and security pair. It persists most of them to a private
 * SharedPreferences file. The constructor loads the record from that file, and each method that
 * changes it writes it back through saveAccount. login stores the app credentials and asks
 * SessionManager either to log in again or only to reconnect. loginMiLink then stores the b2 pair,
 * and the getters hand it out as UTF-8 bytes. The b2 fields are read and rotated inside
 * synchronized blocks on this instance.
 */
package com.mi.milink.sdk.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.mi.milink.sdk.base.Global;
import com.mi.milink.sdk.data.ClientAppInfo;
import com.mi.milink.sdk.debug.MiLinkLog;
import com.mi.milink.sdk.session.SessionManager;

import java.io.UnsupportedEncodingException;

public class MiAccountManager {
    private static final String PREF_FILE_NAME = "milink_account";
    private static final String PREF_USER_ID = "userId";
    private static final String PREF_SERVICE_TOKEN = "serviceToken";
    private static final String PREF_S_SECURITY = "sSecurity";
    private static final String PREF_FAST_LOGIN_EXTRA_DATA = "fastLoginExtraData";
    private static final String PREF_B2_TOKEN = "b2Token";
    private static final String PREF_B2_SECURITY = "b2Security";

    private static final String TAG = "MiAccountManager";
    private static MiAccountManager sInstance;

    /**
     * These three fields hold the app-level credentials. loadAccount and saveAccount map them to
     * "" rather than null, so after construction they are never null unless login stores a null
     * sSecurity.
     */
    private volatile String mUserId;
    private volatile String mServiceToken;
    private volatile String mSSecurity;

    private volatile String mB2Token;
    private volatile String mB2Security;

    /**
     * Holds the b2 pair that was current before the last loginMiLink, so getB2SecurityByB2Token
     * can still answer for that token. saveAccount does not write it, so it is lost when the
     * process restarts.
     */
    private volatile String mOldB2Token;
    private volatile String mOldB2Security;

    /**
     * Wall-clock milliseconds of the last successful loginMiLink, or 0 after a logoff. It is held
     * in memory only.
     */
    private long mMiLinkLoginTime = 0;

    private byte[] mFastLoginExtra;

    /**
     * Private constructor, so getInstance is the only way to create the record. It reads the
     * preferences at once, so Global.getContext() must already return a context before the first
     * getInstance call.
     */
    private MiAccountManager() {
        loadAccount();
    }

    /**
     * Lazy singleton; being synchronized guarantees that two threads racing on the first call
     * still build only one instance and load the file only once.
     */
    public static synchronized MiAccountManager getInstance() {
        if (sInstance == null) {
            sInstance = new MiAccountManager();
        }

        return sInstance;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Full sign-out: it clears the app credentials, both b2 pairs, the login time and the
     * fast-login extra, then saves. The saved file therefore holds empty strings, and a later load
     * reports both appHasLogined and milinkHasLogined as false.
     */
    public void logoff() {
        mUserId = "";
        mServiceToken = "";
        mSSecurity = "";

        mB2Token = "";
        mB2Security = "";

        mOldB2Token = "";
        mOldB2Security = "";

        mMiLinkLoginTime = 0;

        mFastLoginExtra = null;

        saveAccount();
    }

    /**
     * Clears only the b2 side and the login time. It keeps the user id, service token and
     * sSecurity, so appHasLogined stays true while milinkHasLogined becomes false.
     */
    public void logoffMiLink() {
        mB2Token = "";
        mB2Security = "";

        mOldB2Token = "";
        mOldB2Security = "";

        mMiLinkLoginTime = 0;

        saveAccount();
    }

    private void saveAccount() {
        SharedPreferences sharedPref = Global.getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Nulls are written as "", which is why loadAccount's "" default and TextUtils.isEmpty
        // checks elsewhere treat a missing value and a cleared value alike.
        editor.putString(PREF_USER_ID, mUserId == null ? "" : mUserId);
        editor.putString(PREF_SERVICE_TOKEN, mServiceToken == null ? "" : mServiceToken);
        editor.putString(PREF_S_SECURITY, mSSecurity == null ? "" : mSSecurity);
        editor.putString(PREF_B2_TOKEN, mB2Token == null ? "" : mB2Token);
        editor.putString(PREF_B2_SECURITY, mB2Security == null ? "" : mB2Security);
        // The extra bytes are stored as Base64 text because SharedPreferences holds strings. A
        // null array is saved as "", which loadAccount turns back into null.
        if (null != mFastLoginExtra) {
            editor.putString(PREF_FAST_LOGIN_EXTRA_DATA, new String(Base64.encode(mFastLoginExtra, 0)));
        } else {
            editor.putString(PREF_FAST_LOGIN_EXTRA_DATA, "");
        }
        // commit writes to disk synchronously on the calling thread, so the file is updated before
        // the method returns.
        editor.commit();
    }

    private void loadAccount() {
        SharedPreferences sharedPref = Global.getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        mUserId = sharedPref.getString(PREF_USER_ID, "");
        mServiceToken = sharedPref.getString(PREF_SERVICE_TOKEN, "");
        mSSecurity = sharedPref.getString(PREF_S_SECURITY, "");
        mB2Token = sharedPref.getString(PREF_B2_TOKEN, "");
        mB2Security = sharedPref.getString(PREF_B2_SECURITY, "");
        // An empty or missing entry yields a null extra rather than an empty array, matching how
        // saveAccount writes a null one.
        String extraData = sharedPref.getString(PREF_FAST_LOGIN_EXTRA_DATA, "");
        if (!TextUtils.isEmpty(extraData)) {
            mFastLoginExtra = Base64.decode(extraData.getBytes(), 0);
        } else {
            mFastLoginExtra = null;
        }
    }

    public  byte[] getFastLoginExtra() {
        return mFastLoginExtra;
    }

    /**
     * Returns null when sSecurity is empty. In the Miliao app the stored string is Base64-decoded,
     * and in any other app its UTF-8 bytes are returned as is.
     */
    public byte[] getSSecurity() {
        byte[] ret = null;

        if (!TextUtils.isEmpty(mSSecurity)) {
            if (ClientAppInfo.isMiliaoApp()) {
                ret = Base64.decode(mSSecurity, Base64.DEFAULT);
            } else {
                try {
                    ret = mSSecurity.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {

                }
            }
        }

        return ret;
    }

    public byte[] getServiceToken() {
        byte[] ret = null;
        try {
            ret = mServiceToken.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {

        }

        return ret;
    }

    /**
     * When a b2 token is present it returns its UTF-8 bytes. When none is present it asks
     * SessionManager for login(false) and returns null, so callers must handle null and may retry
     * once loginMiLink has stored a token.
     */
    public byte[] getB2Token() {
        synchronized (this) {
            if (!TextUtils.isEmpty(mB2Token)) {
                try {
                    return mB2Token.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {

                }
            }
        }

        MiLinkLog.v(TAG, "getB2Token(), need login(false)");
        SessionManager.getInstance().login(false);
        return null;
    }

    public synchronized byte[] getB2Security() {
        MiLinkLog.v(TAG, "getB2Security()");
        byte[] ret = null;
        try {
            ret = mB2Security.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        return ret;
    }

    /**
     * Matches the given token against the current pair first, then the previous one, and returns
     * the security paired with it. For example, after loginMiLink(A), then loginMiLink(B), token A
     * still yields A's security. A token matching neither returns null.
     */
    public byte[] getB2SecurityByB2Token(byte[] b2Token) {
        MiLinkLog.v(TAG, "getB2SecurityByB2Token()");
        byte[] b2Security = null;

        synchronized (this) {
            try {
                String s = new String(b2Token, "UTF-8");
                if (s.equals(mB2Token)) {
                    b2Security = mB2Security.getBytes("UTF-8");
                } else if (s.equals(mOldB2Token)) {
                    b2Security = mOldB2Security.getBytes("UTF-8");
                }
            } catch (UnsupportedEncodingException e) {

            }
        }

        return b2Security;
    }

    public void login(String userId, String serviceToken, String sSecurity) {
        login(userId, serviceToken, sSecurity, false, null, false);
    }

    /**
     * Needs a non-empty userId; without one it returns with nothing changed. needFastLogin is
     * accepted but not read here.
     */
    public void login(String userId, String serviceToken, String sSecurity, boolean needFastLogin, byte[] fastLoginExtra, boolean force) {
        MiLinkLog.v(TAG, "login start, serviceToken.length="
                + (serviceToken != null ? serviceToken.length() : -1)
                + ", sSecurity.length=" + (sSecurity != null ? sSecurity.length() : -1)
                + ", userId=" + userId
                + ", forceLogin=" + force
                + ", fastLoginExtra.length=" + (fastLoginExtra != null ? fastLoginExtra.length : -1));


        if (TextUtils.isEmpty(userId)) {
            MiLinkLog.v(TAG, "login but userId is empty");
            return;
        }

        // With a non-empty service token, a full re-login runs if forced, or if there is no stored
        // user, the user changed, no b2 token is held or the service token changed. For example,
        // the same user and token with a b2 token present and force false takes the else branch
        // instead.
        if (TextUtils.isEmpty(serviceToken)) {
            MiLinkLog.v(TAG, "login but serviceToken is empty");
        } else if (force
                || TextUtils.isEmpty(mUserId)
                || !mUserId.equals(userId)
                || TextUtils.isEmpty(mB2Token)
                || !serviceToken.equals(mServiceToken)) {
            // The new credentials are saved before SessionManager.login(true) is called, so the
            // session side reads the updated account.
            mUserId = userId;
            mServiceToken = serviceToken;
            mSSecurity = sSecurity;
            mFastLoginExtra = fastLoginExtra;

            saveAccount();

            SessionManager.getInstance().login(true);
        } else {
            // Credentials are unchanged and a b2 token exists, so only the fast-login extra is
            // refreshed and a connection is attempted without logging in again.
            MiLinkLog.v(TAG, "login but mB2Token is not empty");
            mFastLoginExtra = fastLoginExtra;
            saveAccount();
            SessionManager.getInstance().tryConnectIfNeed();
        }
    }

    public void loginMiLink(byte[] b2Token, byte[] b2Security) {
        MiLinkLog.v(TAG, "loginMiLink start"
                + ", b2Token.length=" + (b2Token != null ? b2Token.length : -1)
                + ", b2Security.length=" + (b2Security != null ? b2Security.length : -1));

        // A null or empty token or security is ignored, leaving both stored pairs untouched.
        if (b2Token == null || b2Token.length <= 0) {
            return;
        }

        if (b2Security == null || b2Security.length <= 0) {
            return;
        }

        // The current pair becomes the previous pair only when a current token exists, so an empty
        // current pair never overwrites a saved previous pair.
        synchronized (this) {
            if (!TextUtils.isEmpty(mB2Token)) {
                mOldB2Token = mB2Token;
                mOldB2Security = mB2Security;
            }
        }

        try {
            synchronized (this) {
                mB2Token = new String(b2Token, "UTF-8");
                mB2Security = new String(b2Security, "UTF-8");
            }
            // The login time is set only after both strings are decoded. A failed decode skips
            // both this step and the save.
            mMiLinkLoginTime = System.currentTimeMillis();

            MiLinkLog.v(TAG, "loginMiLink end, milinkHasLogined()=" + milinkHasLogined());
            saveAccount();
        } catch (UnsupportedEncodingException e) {

        }

    }

    /**
     * Judged by the service token alone; the b2 state is not consulted.
     */
    public boolean appHasLogined() {
        return !TextUtils.isEmpty(mServiceToken);
    }

    /**
     * Synchronized, like the other b2 readers, so it sees mB2Token consistently with rotations in
     * loginMiLink.
     */
    public synchronized boolean milinkHasLogined() {
        return !TextUtils.isEmpty(mB2Token);
    }


}
