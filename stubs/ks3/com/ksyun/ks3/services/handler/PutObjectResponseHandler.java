// Stand-in for the Ks3 cloud storage SDK: hears how a simple upload (putObject) goes. A raw
// failure (status, headers, body) reaches onTaskFailure with its Ks3Error.
package com.ksyun.ks3.services.handler;

import com.ksyun.ks3.exception.Ks3Error;

import org.apache.http.Header;

import java.nio.charset.StandardCharsets;

public abstract class PutObjectResponseHandler {
    public abstract void onTaskFailure(int statesCode, Ks3Error error, Header[] responceHeaders, String response,
            Throwable throwable);

    public abstract void onTaskSuccess(int statesCode, Header[] responceHeaders);

    public abstract void onTaskStart();

    public abstract void onTaskFinish();

    public abstract void onTaskCancel();

    /** Percent of the file sent, 0 to 100. */
    public abstract void onTaskProgress(double progress);

    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
        String text = response == null ? "" : new String(response, StandardCharsets.UTF_8);
        String message = !text.isEmpty() ? text : throwable != null ? String.valueOf(throwable.getMessage()) : "";
        onTaskFailure(statusCode, new Ks3Error(statusCode, message), headers, text, throwable);
    }
}
