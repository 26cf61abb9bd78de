// Stand-in for the Ks3 cloud storage SDK: starts a multipart upload of one object.
package com.ksyun.ks3.services.request;

import com.ksyun.ks3.model.acl.CannedAccessControlList;

public class InitiateMultipartUploadRequest extends Ks3HttpRequest {
    private CannedAccessControlList mCannedAcl = CannedAccessControlList.Private;

    public InitiateMultipartUploadRequest(String bucketName, String objectKey) {
        super(bucketName, objectKey);
    }

    public void setCannedAcl(CannedAccessControlList cannedAcl) {
        mCannedAcl = cannedAcl;
    }

    public CannedAccessControlList getCannedAcl() {
        return mCannedAcl;
    }
}
