// Stand-in for the Ks3 cloud storage SDK: a simple upload of a file as one object.
package com.ksyun.ks3.services.request;

import com.ksyun.ks3.model.acl.CannedAccessControlList;

import java.io.File;

public class PutObjectRequest extends Ks3HttpRequest {
    private final File mFile;
    private CannedAccessControlList mCannedAcl = CannedAccessControlList.Private;

    public PutObjectRequest(String bucketName, String objectKey, File file) {
        super(bucketName, objectKey);
        mFile = file;
    }

    public File getFile() {
        return mFile;
    }

    public void setCannedAcl(CannedAccessControlList cannedAcl) {
        mCannedAcl = cannedAcl;
    }

    public CannedAccessControlList getCannedAcl() {
        return mCannedAcl;
    }
}
