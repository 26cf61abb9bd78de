// Stand-in for the Ks3 cloud storage SDK: what every request names (bucket and object key), and
// its abort: an aborted request stops at its next step and its result is not delivered.
package com.ksyun.ks3.services.request;

public abstract class Ks3HttpRequest {
    private final String mBucketName;
    private final String mObjectKey;
    private volatile boolean mAborted;

    protected Ks3HttpRequest(String bucketName, String objectKey) {
        mBucketName = bucketName;
        mObjectKey = objectKey;
    }

    public String getBucketname() {
        return mBucketName;
    }

    public String getObjectkey() {
        return mObjectKey;
    }

    public void abort() {
        mAborted = true;
    }

    public boolean isAborted() {
        return mAborted;
    }
}
