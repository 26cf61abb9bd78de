// Stand-in for the Ks3 cloud storage SDK: a completed multipart upload, the object it made.
package com.ksyun.ks3.model.result;

public class CompleteMultipartUploadResult {
    private final String mBucket;
    private final String mKey;
    private final String mETag;

    public CompleteMultipartUploadResult(String bucket, String key, String eTag) {
        mBucket = bucket;
        mKey = key;
        mETag = eTag;
    }

    @Override
    public String toString() {
        return mBucket + "/" + mKey + " " + mETag;
    }
}
