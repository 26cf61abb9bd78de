// Stand-in for the Xiaomi account SDK: the phone number already has an account.
package com.xiaomi.accountsdk.account.exception;

public class RegisteredPhoneException extends Exception {
    public RegisteredPhoneException(String message) {
        super(message);
    }
}
