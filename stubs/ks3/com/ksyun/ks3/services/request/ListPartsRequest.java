// Stand-in for the Ks3 cloud storage SDK: lists the parts uploaded so far to a multipart upload.
package com.ksyun.ks3.services.request;

public class ListPartsRequest extends Ks3HttpRequest {
    private final String mUploadId;

    public ListPartsRequest(String bucketName, String objectKey, String uploadId) {
        super(bucketName, objectKey);
        mUploadId = uploadId;
    }

    public String getUploadId() {
        return mUploadId;
    }
}
