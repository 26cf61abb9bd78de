// Stand-in for the Xiaomi account SDK: what a sign-in gives, the account's user id and tokens.
package com.xiaomi.accountsdk.account.data;

public class AccountInfo {
    private final String mUserId;
    private final String mPassToken;
    private final String mServiceToken;
    private final String mSecurity;

    public AccountInfo(String userId, String passToken, String serviceToken, String security) {
        mUserId = userId;
        mPassToken = passToken;
        mServiceToken = serviceToken;
        mSecurity = security;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getPassToken() {
        return mPassToken;
    }

    public String getServiceToken() {
        return mServiceToken;
    }

    public String getSecurity() {
        return mSecurity;
    }
}
