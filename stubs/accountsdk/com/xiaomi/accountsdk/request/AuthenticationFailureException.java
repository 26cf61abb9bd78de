// Stand-in for the Xiaomi account SDK: the request's credentials were refused (HTTP 401).
package com.xiaomi.accountsdk.request;

public class AuthenticationFailureException extends Exception {
    public AuthenticationFailureException(String message) {
        super(message);
    }
}
