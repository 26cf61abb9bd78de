// Stand-in for the Xiaomi account SDK: a request or response could not be encrypted or decrypted.
package com.xiaomi.accountsdk.request;

public class CipherException extends Exception {
    public CipherException(String message) {
        super(message);
    }
}
