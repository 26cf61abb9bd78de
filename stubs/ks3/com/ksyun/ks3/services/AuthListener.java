// Stand-in for the Ks3 cloud storage SDK: signs each request (the app asks its own server).
package com.ksyun.ks3.services;

public interface AuthListener {
    AuthResult onCalculateAuth(String httpMethod, String contentType, String date, String contentMD5, String resource,
            String headers);
}
