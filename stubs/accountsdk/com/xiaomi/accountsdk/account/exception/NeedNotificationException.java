// Stand-in for the Xiaomi account SDK: the account must read a notice (at getNotificationUrl)
// before it can sign in.
package com.xiaomi.accountsdk.account.exception;

public class NeedNotificationException extends Exception {
    private final String mNotificationUrl;

    public NeedNotificationException(String notificationUrl) {
        super("notification needed");
        mNotificationUrl = notificationUrl;
    }

    public String getNotificationUrl() {
        return mNotificationUrl;
    }
}
