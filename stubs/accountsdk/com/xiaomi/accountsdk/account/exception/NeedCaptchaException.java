// Stand-in for the Xiaomi account SDK: the service asks for a captcha before it signs in.
package com.xiaomi.accountsdk.account.exception;

public class NeedCaptchaException extends Exception {
    public NeedCaptchaException(String message) {
        super(message);
    }
}
