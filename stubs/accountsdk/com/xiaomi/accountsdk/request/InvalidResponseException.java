// Stand-in for the Xiaomi account SDK: the service answered with an error or an unreadable response.
package com.xiaomi.accountsdk.request;

public class InvalidResponseException extends Exception {
    public InvalidResponseException(String message) {
        super(message);
    }
}
