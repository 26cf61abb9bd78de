// Stand-in for the Xiaomi account SDK: the service asks for a second verification step.
package com.xiaomi.accountsdk.account.exception;

public class NeedVerificationException extends Exception {
    public NeedVerificationException(String message) {
        super(message);
    }
}
