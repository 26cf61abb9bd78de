// Stand-in for the Ks3 cloud storage SDK: one part of a multipart upload, contentLength bytes
// of the file from fileOffset.
package com.ksyun.ks3.services.request;

import java.io.File;

public class UploadPartRequest extends Ks3HttpRequest {
    private final String mUploadId;
    private final File mFile;
    private final long mFileOffset;
    private final int mPartNumber;
    public long contentLength;

    public UploadPartRequest(String bucketName, String objectKey, String uploadId, File file, long fileOffset,
            int partNumber, long partSize) {
        super(bucketName, objectKey);
        mUploadId = uploadId;
        mFile = file;
        mFileOffset = fileOffset;
        mPartNumber = partNumber;
        contentLength = partSize;
    }

    public String getUploadId() {
        return mUploadId;
    }

    public File getFile() {
        return mFile;
    }

    public long getFileOffset() {
        return mFileOffset;
    }

    public int getPartNumber() {
        return mPartNumber;
    }

    @Override
    public String toString() {
        return getBucketname() + "/" + getObjectkey() + " upload " + mUploadId + " part " + mPartNumber + " ("
                + contentLength + " bytes from " + mFileOffset + ")";
    }
}
