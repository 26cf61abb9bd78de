// Stand-in for the Ks3 cloud storage SDK: completes a multipart upload with the listed parts,
// which are joined in part number order.
package com.ksyun.ks3.services.request;

import com.ksyun.ks3.model.PartETag;
import com.ksyun.ks3.model.result.ListPartsResult;

import java.util.List;

public class CompleteMultipartUploadRequest extends Ks3HttpRequest {
    private final String mUploadId;
    private final List<PartETag> mParts;

    public CompleteMultipartUploadRequest(ListPartsResult parts) {
        super(parts.getBucket(), parts.getKey());
        mUploadId = parts.getUploadId();
        mParts = parts.getParts();
    }

    public String getUploadId() {
        return mUploadId;
    }

    public List<PartETag> getParts() {
        return mParts;
    }
}
