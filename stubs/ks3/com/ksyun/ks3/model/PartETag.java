// Stand-in for the Ks3 cloud storage SDK: an uploaded part of a multipart upload, its number and
// the MD5 (hex) of its bytes.
package com.ksyun.ks3.model;

public class PartETag {
    private final int mPartNumber;
    private final String mETag;

    public PartETag(int partNumber, String eTag) {
        mPartNumber = partNumber;
        mETag = eTag;
    }

    public int getPartNumber() {
        return mPartNumber;
    }

    public String getETag() {
        return mETag;
    }
}
