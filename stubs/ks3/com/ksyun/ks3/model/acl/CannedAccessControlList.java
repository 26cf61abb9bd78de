// Stand-in for the Ks3 cloud storage SDK: who may read and write a stored object.
package com.ksyun.ks3.model.acl;

public enum CannedAccessControlList {
    Private, PublicRead, PublicReadWrite
}
