// Stand-in for the Ks3 cloud storage SDK: hears the result of the listing of a multipart upload's parts.
package com.ksyun.ks3.services.handler;

import com.ksyun.ks3.exception.Ks3Error;
import com.ksyun.ks3.model.result.ListPartsResult;

import org.apache.http.Header;

public abstract class ListPartsResponseHandler {
    public abstract void onSuccess(int statesCode, Header[] responceHeaders, ListPartsResult result);

    public abstract void onFailure(int statesCode, Ks3Error error, Header[] responceHeaders, String response,
            Throwable throwable);
}
