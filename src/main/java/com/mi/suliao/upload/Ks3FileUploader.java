/*
 * Uploads an attachment's local file to KS3 storage, either as one PUT or as a multipart upload,
 * and reports progress and outcome through UploadCallBack. startUpload picks the path by file
 * size. The multipart path runs initiate, then uploads one part at a time, each success starting
 * the next, then lists the parts and completes. Static maps keyed by message id share the
 * Ks3Client and the initiate result across instances, so a later uploader with the same id resumes
 * where the last stopped. A missing id in sKs3ClientMap is the abort signal. Every KS3 call is
 * posted to GlobalData.globalUIHandler.
 */
package com.mi.suliao.upload;

import com.mi.suliao.R;
import android.text.TextUtils;

import com.ksyun.ks3.exception.Ks3Error;
import com.ksyun.ks3.model.PartETag;
import com.ksyun.ks3.model.acl.CannedAccessControlList;
import com.ksyun.ks3.model.result.CompleteMultipartUploadResult;
import com.ksyun.ks3.model.result.InitiateMultipartUploadResult;
import com.ksyun.ks3.model.result.ListPartsResult;
import com.ksyun.ks3.services.AuthListener;
import com.ksyun.ks3.services.AuthResult;
import com.ksyun.ks3.services.Ks3Client;
import com.ksyun.ks3.services.handler.CompleteMultipartUploadResponseHandler;
import com.ksyun.ks3.services.handler.InitiateMultipartUploadResponceHandler;
import com.ksyun.ks3.services.handler.ListPartsResponseHandler;
import com.ksyun.ks3.services.handler.PutObjectResponseHandler;
import com.ksyun.ks3.services.handler.UploadPartResponceHandler;
import com.ksyun.ks3.services.request.CompleteMultipartUploadRequest;
import com.ksyun.ks3.services.request.InitiateMultipartUploadRequest;
import com.ksyun.ks3.services.request.ListPartsRequest;
import com.ksyun.ks3.services.request.PutObjectRequest;
import com.ksyun.ks3.services.request.UploadPartRequest;
import com.mi.milink.sdk.debug.MiLinkMonitor;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.proto.AuthUploadFileProto;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;

class Ks3FileUploader {
    public static final ConcurrentHashMap<Long, Integer> sFileUploaderProgress = new ConcurrentHashMap<Long, Integer>();
    /**
     * Keeps the initiate result per message id so doMultipartUpload can resume; it is removed only
     * when an upload finishes successfully.
     */
    public static final ConcurrentHashMap<Long, InitiateMultipartUploadResult> sInitiateMultipartUploadResultMap = new ConcurrentHashMap<Long, InitiateMultipartUploadResult>();
    /**
     * The presence of a message id here means its upload is live; isAborted treats absence as
     * cancellation, and onUploadFinished then skips onPostExecute.
     */
    public static final ConcurrentHashMap<Long, Ks3Client> sKs3ClientMap = new ConcurrentHashMap<Long, Ks3Client>();
    public static final ConcurrentHashMap<Long, String> sKs3ClientTokenMap = new ConcurrentHashMap<Long, String>();
    /**
     * Entries keyed by the attachment id are dropped when an upload finishes, whether it succeeded
     * or failed.
     */
    public static final ConcurrentHashMap<Long, AuthUploadFileProto.FileInfo> sFileInfoMap = new ConcurrentHashMap<Long, AuthUploadFileProto.FileInfo>();
    /**
     * Static and reassigned by every startUpload, so it reflects the last call of any instance;
     * the chunk sizes given to UploadPartRequestFactory are computed inline, not read from here.
     */
    public static long PART_SIZE = 512 * 1000;
    public UploadCallBack mUploadCallBack;
    private Attachment mAtt;
    private Ks3Client mKs3Client;
    private CannedAccessControlList mList = CannedAccessControlList.PublicRead;
    private String mBucketName = "";
    private String mObjId = "";
    private long mMsgId;
    /**
     * Returned unchanged by the auth listener for every KS3 request, together with authDate; no
     * signature is computed locally.
     */
    private String mToken;
    private String authDate;
    private int type;

    /**
     * Only stores state and maps the acl string; nothing is sent until startUpload.
     */
    public Ks3FileUploader(Attachment att, String bucketName, String objId, String acl, long msgId, String AuthToken, UploadCallBack uploadCallBack, String authDate,int type) {
        mAtt = att;
        mBucketName = bucketName;
        mObjId = objId;
        mMsgId = msgId;
        mToken = AuthToken;
        mList = generateObjectAcl(acl);
        mUploadCallBack = uploadCallBack;
        this.authDate = authDate;
        this.type = type;
    }

    /**
     * Reuses this instance's client, then one registered for the same message id, and only then
     * creates a new one, so all instances for one message share a client.
     */
    private Ks3Client getDefaultClient() {
        if (mKs3Client == null) {
            if (sKs3ClientMap.containsKey(mMsgId)) {
                mKs3Client = sKs3ClientMap.get(mMsgId);
            } else {
                // Ignores the method, headers and resource it is given and always hands back the
                // stored token and date.
                AuthListener authListener = new AuthListener() {
                    @Override
                    public AuthResult onCalculateAuth(String httpMethod, String contentType, String date, String contentMD5, String Resource, String Headers) {
                        return new AuthResult(mToken, authDate);
                    }
                };
                mKs3Client = new Ks3Client(authListener, GlobalData.app());
            }
            // Runs on reuse too, so calling this re-registers the message id as live.
            sKs3ClientMap.put(mMsgId, mKs3Client);
        }
        return mKs3Client;
    }

    /**
     * Matches case-insensitively: "PRIVATE" gives Private and "Public-Read-Write" gives
     * PublicReadWrite, while empty, "public-read" or any other text gives PublicRead.
     */
    public CannedAccessControlList generateObjectAcl(String aclHeader) {
        CannedAccessControlList ret = null;
        if (TextUtils.isEmpty(aclHeader)) {
            // 未指定默认为public-read
            ret = CannedAccessControlList.PublicRead;
        } else if (aclHeader.equalsIgnoreCase("private")) {
            ret = CannedAccessControlList.Private;
        } else if (aclHeader.equalsIgnoreCase("public-read-write")) {
            ret = CannedAccessControlList.PublicReadWrite;
        } else {
            // 默认为public-read
            ret = CannedAccessControlList.PublicRead;
        }
        return ret;
    }

    /**
     * Returns false only when the attachment or its path is missing, after reporting a system
     * error through onPostExecute; otherwise it returns true as soon as the upload is dispatched,
     * not when it succeeds.
     */
    public boolean startUpload() {

        boolean ret = false;
        if (mAtt == null || mAtt.localPath == null || "".equals(mAtt.localPath)) {
            if (mUploadCallBack != null) {
                mUploadCallBack.onPostExecute(false, GlobalData.app().getString(R.string.voip_error_upload_sys_err),getResourceId());
            }
        } else if (mAtt.fileSize>=5*1024*1024) {
        	// Files of at least 5 MiB (5,242,880 bytes) always take the multipart path with 5 MiB
        	// chunks.
        	PART_SIZE = 5*1024 * 1024;
        	VoipLog.v("UploadFileLog", "Ks3FileUploader PART_SIZE="+PART_SIZE);
        	doMultipartUpload(mBucketName, mAtt, getDefaultClient(),type);
            ret = true;
        }else{
        	PART_SIZE = 500 * 1024;
        	VoipLog.v("UploadFileLog", "Ks3FileUploader PART_SIZE="+PART_SIZE);
        	// Below 5 MiB, files of at least 1 MiB (1,048,576 bytes) use multipart with 500 KiB
        	// chunks, and smaller ones use a single PUT; for example, a 2 MiB file goes multipart
        	// and an 800 KiB file goes single.
        	if(mAtt.fileSize>=1024*1024)
        	doMultipartUpload(mBucketName, mAtt, getDefaultClient(),type);
        	else
        	doSingleUpload(mBucketName, mAtt, getDefaultClient());	
            ret = true;
        }

        return ret;

    }

    /**
     * A missing client, attachment, path or file on disk makes it return without calling any
     * callback.
     */
    private void doSingleUpload(final String bucketName, final Attachment att, final Ks3Client client) {
        if (client == null || att == null || att.localPath == null || "".equals(att.localPath) || !(new File(att.localPath).exists())) {
            VoipLog.v("UploadFileLog", "Failed to upload att because there is no res file or no client");
            return;
        }
            VoipLog.v("UploadFileLog", "Upload bucketName = " + bucketName + " att = " + att.toString() + " client = " + client.toString()+" objectId = "+mObjId);
        // The request is built and sent from the posted runnable, so the file is opened only when
        // the handler runs it.
        GlobalData.globalUIHandler.post(new Runnable() {
            @Override
            public void run() {
                final PutObjectRequest request = new PutObjectRequest(bucketName, mObjId, new File(att.localPath));
                request.setCannedAcl(mList);
                final long begin  = System.currentTimeMillis();
                client.putObject(request, new PutObjectResponseHandler() {
                    @Override
                    public void onTaskProgress(double progress) {
                        // Abort is checked on every progress tick, and the request is cancelled
                        // once the message id leaves sKs3ClientMap.
                        if (isAborted()) {
                            request.abort();
                        } else if (mUploadCallBack != null) {
                            mUploadCallBack.onTaskProgress(progress);
                        }
                    }

                    @Override
                    public void onTaskSuccess(int statesCode, Header[] responceHeaders) {
                        if (isAborted()) {
                            request.abort();
                        } else {
                            // onUploadFinished runs first, so onPostExecute with att.url reaches
                            // the callback before onTaskSuccess.
                            onUploadFinished(true, att.url);
                            VoipLog.v("UploadFileLog", "Upload file success, the att's url is " + att.url);
                            if (mUploadCallBack != null) {
                                mUploadCallBack.onTaskSuccess(statesCode, responceHeaders);
                            }
                            // Records the upload with code 0 and the elapsed span measured from
                            // begin; an aborted success records nothing.
                            MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                                    "voip.ks3.uploadfile", 0,
                                    begin, System.currentTimeMillis(), 0, 0, 0, VTAccountManager.getInstance().getVoipId());
                        }
                    }

                    @Override
                    public void onTaskStart() {
                        if (mUploadCallBack != null)
                            mUploadCallBack.onTaskStart();
                    }

                    @Override
                    public void onTaskFinish() {

                    }

                    @Override
                    public void onTaskCancel() {
                        if (mUploadCallBack != null) {
                            mUploadCallBack.onTaskCancel();
                        }
                    }

                    @Override
                    public void onTaskFailure(int statesCode, Ks3Error ks3Error, Header[] responceHeaders, String response, Throwable paramThrowable) {
                        VoipLog.w("UploadFileLog", "Ks3FileUploader onTaskFailure " + (paramThrowable != null ? paramThrowable.getMessage() : ""));
                        // Unlike success, the failure trace is recorded before the abort check, so
                        // it is logged even for aborted uploads.
                        MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                                "voip.ks3.uploadfile", ks3Error.getErrorCode(),
                                begin, System.currentTimeMillis(), 0, 0, 0, VTAccountManager.getInstance().getVoipId());
                        if (isAborted()) {
                            request.abort();
                        } else {
                            onUploadFinished(false, response);
                            if (mUploadCallBack != null) {
                                mUploadCallBack.onTaskFailure(statesCode, ks3Error, responceHeaders, response, paramThrowable);
                            }
                        }
                    }
                });
            }
        });
    }

    private void doMultipartUpload(final String bucketName, final Attachment att, final Ks3Client client , int type) {
        // A stored initiate result for this message id means an earlier multipart upload can be
        // resumed instead of started anew.
        if (sInitiateMultipartUploadResultMap.containsKey(mMsgId)) {
            final InitiateMultipartUploadResult imur = sInitiateMultipartUploadResultMap.get(mMsgId);
            // The chunk size is recomputed from fileSize with the same thresholds as startUpload,
            // so resumed parts line up with the parts already sent.
            UploadPartRequestFactory requestFactory = new UploadPartRequestFactory(imur.getBucket(), imur.getKey(), imur.getUploadId(), new File(att.localPath), att.fileSize >= 5*1024*1024 ? 5*1024*1024 : 500*1024);
            ListPartsRequest listRequest = new ListPartsRequest(requestFactory.getBucketName(),
                    requestFactory.getObjectKey(), requestFactory.getUploadId());
            // Overwrites the constructor's bucket and object id with the stored upload's, so later
            // requests and getResourceId name the object being resumed.
            mBucketName = requestFactory.getBucketName();
            mObjId = requestFactory.getObjectKey();
            // With isContinueUpload true, listParts counts the parts already on the server and
            // continues uploading from there.
            listParts(listRequest, att, true, requestFactory,type);
        } else {
            InitiateMultipartUploadRequest imuRequest = new InitiateMultipartUploadRequest(bucketName, mObjId);
            imuRequest.setCannedAcl(mList);
            // The acl chosen in the constructor applies to the new object; it is set again inside
            // initiateMultipartUpload.
            initiateMultipartUpload(imuRequest, att, client ,type);
        }
    }

    private void initiateMultipartUpload(final InitiateMultipartUploadRequest request, final Attachment att, final Ks3Client client , final int type) {
        GlobalData.globalUIHandler.post(new Runnable() {
            @Override
            public void run() {
                request.setCannedAcl(mList);
                final long begin  = System.currentTimeMillis();
                client.initiateMultipartUpload(request, new InitiateMultipartUploadResponceHandler() {

                    @Override
                    public void onSuccess(int statesCode, Header[] responceHeaders, InitiateMultipartUploadResult result) {
                        MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                                "voip.ks3.slicefile", 0,
                                begin, System.currentTimeMillis(), 0, 0, 0, VTAccountManager.getInstance().getVoipId());
                        // beginMultiUpload stores the result before the first part is sent, so
                        // even a failed first part can be resumed later.
                        beginMultiUpload(result, att);
                    }

                    @Override
                    public void onFailure(int statesCode, Ks3Error ks3Error, Header[] responceHeaders, String response, Throwable throwable) {
                        MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                                "voip.ks3.slicefile", ks3Error.getErrorCode(),
                                begin, System.currentTimeMillis(), 0, 0, 0, VTAccountManager.getInstance().getVoipId());
                        // Reports the failure through onFailure only; onPostExecute is not called
                        // and no initiate result is stored.
                        if (mUploadCallBack != null) {
                            mUploadCallBack.onFailure(statesCode, responceHeaders, response.getBytes(), throwable);
                        }
                        VoipLog.v("UploadFileLog", "SliceFile error:" + ks3Error.getErrorCode() + " " + ks3Error.getErrorMessage() + " " + att.localPath);
                    }
                });
            }
        });
    }

    private void beginMultiUpload(InitiateMultipartUploadResult result, Attachment att) {
        // Storing the result under the message id is what allows a later doMultipartUpload to
        // resume.
        sInitiateMultipartUploadResultMap.put(mMsgId, result);
        UploadPartRequestFactory requestFactory = new UploadPartRequestFactory(result.getBucket(), result.getKey(), result.getUploadId(), new File(att.localPath), att.fileSize >= 5*1024*1024 ? 5*1024*1024 : 500*1024);
        uploadpart(requestFactory, att);
    }

    /**
     * Sends parts strictly one at a time: each successful part calls this method again, and once
     * the factory has no more requests the upload moves on to listing and completion.
     */
    private void uploadpart(final UploadPartRequestFactory requestFactory, final Attachment att) {
        if (requestFactory != null) {
            if (requestFactory.hasMoreRequests()) {
                GlobalData.globalUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        final Ks3Client client = getDefaultClient();
                        final UploadPartRequest request = requestFactory.getNextUploadPartRequest();
                        final long begin  = System.currentTimeMillis();
                        VoipLog.v("UploadFileLog", "Upload upload part=" + request.toString());
                        client.uploadPart(request, new UploadPartResponceHandler() {
                            double progressInFile;

                            @Override
                            public void onTaskProgress(double progress) {
                                if (isAborted()) {
                                    request.abort();
                                } else {
                                    // Turns the percentage within this part into a share of the
                                    // whole file. For example, a 512,000-byte part at 50 gives
                                    // 256,000 bytes; if getUploadedSize returns 512,000 for a
                                    // 2,000,000-byte file, progressInFile is 768,000 / 2,000,000 ×
                                    // 100 = 38.4.
                                    long uploadedInpart = (long) (progress / 100 * request.contentLength);
                                    long uploadedInFile = uploadedInpart + requestFactory.getUploadedSize();
                                    // An empty file reports -1 instead of dividing by zero.
                                    progressInFile = request.getFile().length() > 0 ? uploadedInFile * 1.0 / request.getFile().length() * 100 : -1;
                                    if (mUploadCallBack != null) {
                                        mUploadCallBack.onTaskProgress(progressInFile);
                                    }
                                }
                            }

                            @Override
                            public void onSuccess(int statesCode, Header[] responceHeaders, PartETag result) {
                                MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                                        "voip.ks3.uploadslice", 0,
                                        begin, System.currentTimeMillis(), 0, 0, 0, VTAccountManager.getInstance().getVoipId());
                                if (isAborted()) {
                                    request.abort();
                                } else {
                                    // The next part starts only after this one succeeds; a failure
                                    // ends the chain but leaves the stored initiate result, so a
                                    // later call can resume.
                                    uploadpart(requestFactory, att);
                                }
                            }

                            @Override
                            public void onFailure(int statesCode, Ks3Error ks3Error, Header[] responceHeaders, String response, Throwable throwable) {
                                MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                                        "voip.ks3.uploadslice", ks3Error.getErrorCode(),
                                        begin, System.currentTimeMillis(), 0, 0, 0, VTAccountManager.getInstance().getVoipId());
                                if (mUploadCallBack != null) {
                                    mUploadCallBack.onFailure(statesCode, responceHeaders, response.getBytes(), throwable);
                                }
                            }
                        });
                    }
                });
            } else {
                // All parts are sent, so the server's part list is fetched to build the completion
                // request.
                ListPartsRequest listRequest = new ListPartsRequest(requestFactory.getBucketName(), requestFactory.getObjectKey(), requestFactory.getUploadId());
                // Passing false with a null factory makes listParts complete the upload instead of
                // resuming it.
                listParts(listRequest, att, false, null,type);
            }
        }
    }

    private void listParts(final ListPartsRequest request, final Attachment att, final boolean isContinueUpload, final UploadPartRequestFactory requestFactory , final int type) {
        GlobalData.globalUIHandler.post(new Runnable() {
            @Override
            public void run() {
                final Ks3Client client = getDefaultClient();
                client.listParts(request, new ListPartsResponseHandler() {
                    @Override
                    public void onSuccess(int statesCode, Header[] responceHeaders, ListPartsResult result) {
                        if (isAborted()) {
                            request.abort();
                        } else {
                            // Resume branch: the number of parts listed on the server is handed to
                            // the factory as already uploaded before uploading continues. A null
                            // part list stops the flow without any callback.
                            if (isContinueUpload && requestFactory != null) {
                                if (result.getParts() != null) {
                                    int size = result.getParts().size();
                                    requestFactory.setHasUploadPart(size);
                                    uploadpart(requestFactory, att);
                                }
                            } else {
                                // The completion request is built from the parts the server
                                // reports, not from a local record.
                                CompleteMultipartUploadRequest comRequest = new CompleteMultipartUploadRequest(result);
                                completeUploadPart(comRequest, att);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statesCode, Ks3Error ks3Error, Header[] responceHeaders, String response, Throwable throwable) {
                        if (mUploadCallBack != null) {
                            mUploadCallBack.onFailure(statesCode, responceHeaders, response.getBytes(), throwable);
                        }
                    }
                });
            }
        });
    }

    private void completeUploadPart(final CompleteMultipartUploadRequest request, final Attachment att) {
        GlobalData.globalUIHandler.post(new Runnable() {
            @Override
            public void run() {
                final Ks3Client client = getDefaultClient();
                client.completeMultipartUpload(request, new CompleteMultipartUploadResponseHandler() {

                    @Override
                    public void onSuccess(int statesCode, Header[] responceHeaders, CompleteMultipartUploadResult result) {
                        // A successful completion makes onUploadFinished drop the stored initiate
                        // result, so the next upload for this message id starts fresh.
                        onUploadFinished(true, att.url);
                        if (mUploadCallBack != null) {
                            mUploadCallBack.onTaskSuccess(statesCode, responceHeaders, result);
                        }
                    }

                    @Override
                    public void onFailure(int statesCode, Ks3Error ks3Error, Header[] responceHeaders, String response, Throwable throwable) {
                        // On failure the stored initiate result is kept, and the server's response
                        // text is passed as the info for onPostExecute.
                        onUploadFinished(false, response);
                        if (mUploadCallBack != null) {
                            mUploadCallBack.onFailure(statesCode, responceHeaders, response.getBytes(), throwable);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reports the final result only while the upload is still live, always clears the file-info
     * entry, and clears the stored multipart state only on success.
     */
    private void onUploadFinished(boolean result, String info) {
        if (sKs3ClientMap.containsKey(mMsgId)) {
            if (mUploadCallBack != null){
                mUploadCallBack.onPostExecute(result, info,getResourceId());
            }
        }
        if (mAtt != null && sFileInfoMap.containsKey(mAtt.attId)) {
            sFileInfoMap.remove(mAtt.attId);
        }
        if (sInitiateMultipartUploadResultMap.containsKey(mMsgId)) {
            if (result) {
                sInitiateMultipartUploadResultMap.remove(mMsgId);
            }
        }
    }

    /**
     * True once the message id has been removed from sKs3ClientMap.
     */
    private boolean isAborted() {
        return !sKs3ClientMap.containsKey(mMsgId);
    }
    /**
     * Joins a fixed host, the bucket and the object id with "/". The bucket and object id are the
     * resumed upload's after doMultipartUpload's resume path.
     */
    public String getResourceId(){
        StringBuffer sb = new StringBuffer();
        sb.append("http://kssws.ks-cdn.com").append("/").append(mBucketName).append("/").append(mObjId);
        return sb.toString();
    }
}
