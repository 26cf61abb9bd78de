// Stand-in for the Ks3 cloud storage SDK: a request's signature and the date it was made for.
package com.ksyun.ks3.services;

public class AuthResult {
    private final String mToken;
    private final String mDate;

    public AuthResult(String token, String date) {
        mToken = token;
        mDate = date;
    }

    public String getToken() {
        return mToken;
    }

    public String getDate() {
        return mDate;
    }
}
