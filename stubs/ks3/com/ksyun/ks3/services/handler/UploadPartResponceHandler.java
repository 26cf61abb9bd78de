// Stand-in for the Ks3 cloud storage SDK: hears the result of the upload of one part.
package com.ksyun.ks3.services.handler;

import com.ksyun.ks3.exception.Ks3Error;
import com.ksyun.ks3.model.PartETag;

import org.apache.http.Header;

public abstract class UploadPartResponceHandler {
    public abstract void onSuccess(int statesCode, Header[] responceHeaders, PartETag result);

    public abstract void onFailure(int statesCode, Ks3Error error, Header[] responceHeaders, String response,
            Throwable throwable);

    /** Percent of the part sent, 0 to 100. */
    public abstract void onTaskProgress(double progress);
}
