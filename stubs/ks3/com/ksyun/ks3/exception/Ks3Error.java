// Stand-in for the Ks3 cloud storage SDK's error: the HTTP status of a failed request (0 when
// the failure happened before any answer, e.g. an unreadable file) and its message.
package com.ksyun.ks3.exception;

public class Ks3Error {
    private final int mErrorCode;
    private final String mErrorMessage;

    public Ks3Error(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public String toString() {
        return "Ks3Error " + mErrorCode + ": " + mErrorMessage;
    }
}
