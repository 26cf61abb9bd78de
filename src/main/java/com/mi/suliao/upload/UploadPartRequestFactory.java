package com.mi.suliao.upload;

import com.ksyun.ks3.services.request.UploadPartRequest;

import java.io.File;

/**
 * Cuts a file into the parts of one multipart upload, partSize bytes each (the last one shorter),
 * and hands out their upload requests in order, part numbers from 1.
 */
public class UploadPartRequestFactory {
    private final String mBucketName;
    private final String mObjectKey;
    private final String mUploadId;
    private final File mFile;
    private final long mPartSize;
    private int mPartNumber = 1;
    private long mOffset;
    /** Bytes in the parts before the one last handed out. */
    private long mUploadedSize;

    public UploadPartRequestFactory(String bucketName, String objectKey, String uploadId, File file, long partSize) {
        mBucketName = bucketName;
        mObjectKey = objectKey;
        mUploadId = uploadId;
        mFile = file;
        mPartSize = partSize;
    }

    public String getBucketName() {
        return mBucketName;
    }

    public String getObjectKey() {
        return mObjectKey;
    }

    public String getUploadId() {
        return mUploadId;
    }

    public boolean hasMoreRequests() {
        return mOffset < mFile.length();
    }

    public synchronized UploadPartRequest getNextUploadPartRequest() {
        long size = Math.min(mPartSize, mFile.length() - mOffset);
        UploadPartRequest request = new UploadPartRequest(mBucketName, mObjectKey, mUploadId, mFile,
                mOffset, mPartNumber, size);
        mUploadedSize = mOffset;
        mOffset += size;
        mPartNumber++;
        return request;
    }

    public long getUploadedSize() {
        return mUploadedSize;
    }

    /** Resumes after the first count parts, which the server already has. */
    public synchronized void setHasUploadPart(int count) {
        mPartNumber = count + 1;
        mOffset = Math.min(count * mPartSize, mFile.length());
        mUploadedSize = mOffset;
    }
}
