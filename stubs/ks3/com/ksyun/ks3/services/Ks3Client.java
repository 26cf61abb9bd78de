// Stand-in for the Ks3 cloud storage SDK's client. The storage service can't be had: this client
// is the service, in the app's process. Simple uploads and multipart uploads (parts kept by
// upload id, joined in part number order on completion) land in the loopback HTTP replacement's
// store (stubs/http), so that http://kssws.ks-cdn.com/<bucket>/<key> serves the uploaded bytes.
// Each request is signed through the AuthListener first; one without a signature, naming an
// unknown upload or a part that isn't there, or whose file can't be read fails with a Ks3Error
// (its HTTP status, 0 for a local failure). Handlers are called on the calling thread.
package com.ksyun.ks3.services;

import android.content.Context;

import com.ksyun.ks3.exception.Ks3Error;
import com.ksyun.ks3.model.PartETag;
import com.ksyun.ks3.model.result.CompleteMultipartUploadResult;
import com.ksyun.ks3.model.result.InitiateMultipartUploadResult;
import com.ksyun.ks3.model.result.ListPartsResult;
import com.ksyun.ks3.services.handler.CompleteMultipartUploadResponseHandler;
import com.ksyun.ks3.services.handler.InitiateMultipartUploadResponceHandler;
import com.ksyun.ks3.services.handler.ListPartsResponseHandler;
import com.ksyun.ks3.services.handler.PutObjectResponseHandler;
import com.ksyun.ks3.services.handler.UploadPartResponceHandler;
import com.ksyun.ks3.services.request.CompleteMultipartUploadRequest;
import com.ksyun.ks3.services.request.InitiateMultipartUploadRequest;
import com.ksyun.ks3.services.request.Ks3HttpRequest;
import com.ksyun.ks3.services.request.ListPartsRequest;
import com.ksyun.ks3.services.request.PutObjectRequest;
import com.ksyun.ks3.services.request.UploadPartRequest;
import com.ksyun.ks3.util.DateUtil;
import com.mi.suliao.stub.http.LoopbackHttpServer;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.DoubleConsumer;

public class Ks3Client {
    private static final String HOST = "http://kssws.ks-cdn.com/";
    private static final int CHUNK = 64 * 1024;

    /** A multipart upload in progress: its object and its parts by number. */
    private static final class Upload {
        final String bucket;
        final String key;
        final TreeMap<Integer, byte[]> parts = new TreeMap<Integer, byte[]>();

        Upload(String bucket, String key) {
            this.bucket = bucket;
            this.key = key;
        }
    }

    private static final Map<String, Upload> sUploads = new HashMap<String, Upload>();
    private static final SecureRandom sRandom = new SecureRandom();

    private final AuthListener mAuthListener;

    public Ks3Client(AuthListener authListener, Context context) {
        mAuthListener = authListener;
        // Unlike the SDK's client, which sends each request to the storage service, constructing
        // this one starts the loopback server, or points the JVM's proxy at it again, so that the
        // stored objects can be fetched by URL; the context argument is not used.
        LoopbackHttpServer.start();
    }

    public void putObject(PutObjectRequest request, PutObjectResponseHandler handler) {
        handler.onTaskStart();
        try {
            Ks3Error error = check("PUT", request);
            if (error != null) {
                handler.onTaskFailure(error.getErrorCode(), error, new Header[0], error.getErrorMessage(), null);
                return;
            }
            File file = request.getFile();
            byte[] data = read(file, 0, file.length(), request, handler::onTaskProgress);
            if (request.isAborted()) {
                handler.onTaskCancel();
                return;
            }
            handler.onTaskSuccess(200, eTag(store(request.getBucketname(), request.getObjectkey(), data)));
        } catch (IOException e) {
            handler.onTaskFailure(0, new Ks3Error(0, e.toString()), new Header[0], e.toString(), e);
        } finally {
            handler.onTaskFinish();
        }
    }

    public void initiateMultipartUpload(InitiateMultipartUploadRequest request, InitiateMultipartUploadResponceHandler handler) {
        Ks3Error error = check("POST", request);
        if (error != null) {
            handler.onFailure(error.getErrorCode(), error, new Header[0], error.getErrorMessage(), null);
            return;
        }
        // The upload id is made here from two random longs, where the SDK's client gets it from
        // the service's answer, so it means nothing outside this process.
        String uploadId = Long.toHexString(sRandom.nextLong()) + Long.toHexString(sRandom.nextLong());
        synchronized (sUploads) {
            sUploads.put(uploadId, new Upload(request.getBucketname(), request.getObjectkey()));
        }
        handler.onSuccess(200, new Header[0],
                new InitiateMultipartUploadResult(request.getBucketname(), request.getObjectkey(), uploadId));
    }

    public void uploadPart(UploadPartRequest request, UploadPartResponceHandler handler) {
        Ks3Error error = check("PUT", request);
        Upload upload = upload(request, request.getUploadId());
        if (error == null && upload == null) {
            error = new Ks3Error(404, "NoSuchUpload: " + request.getUploadId());
        }
        if (error != null) {
            handler.onFailure(error.getErrorCode(), error, new Header[0], error.getErrorMessage(), null);
            return;
        }
        try {
            File file = request.getFile();
            long length = Math.max(0, Math.min(request.contentLength, file.length() - request.getFileOffset()));
            byte[] data = read(file, request.getFileOffset(), length, request, handler::onTaskProgress);
            if (request.isAborted()) {
                return;
            }
            synchronized (sUploads) {
                upload.parts.put(request.getPartNumber(), data);
            }
            handler.onSuccess(200, eTag(md5Hex(data)), new PartETag(request.getPartNumber(), md5Hex(data)));
        } catch (IOException e) {
            handler.onFailure(0, new Ks3Error(0, e.toString()), new Header[0], e.toString(), e);
        }
    }

    public void listParts(ListPartsRequest request, ListPartsResponseHandler handler) {
        Ks3Error error = check("GET", request);
        Upload upload = upload(request, request.getUploadId());
        if (error == null && upload == null) {
            error = new Ks3Error(404, "NoSuchUpload: " + request.getUploadId());
        }
        if (error != null) {
            handler.onFailure(error.getErrorCode(), error, new Header[0], error.getErrorMessage(), null);
            return;
        }
        List<PartETag> parts = new ArrayList<PartETag>();
        synchronized (sUploads) {
            for (Map.Entry<Integer, byte[]> part : upload.parts.entrySet()) {
                parts.add(new PartETag(part.getKey(), md5Hex(part.getValue())));
            }
        }
        handler.onSuccess(200, new Header[0],
                new ListPartsResult(upload.bucket, upload.key, request.getUploadId(), parts));
    }

    public void completeMultipartUpload(CompleteMultipartUploadRequest request, CompleteMultipartUploadResponseHandler handler) {
        Ks3Error error = check("POST", request);
        Upload upload = upload(request, request.getUploadId());
        if (error == null && upload == null) {
            error = new Ks3Error(404, "NoSuchUpload: " + request.getUploadId());
        }
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        if (error == null) {
            TreeMap<Integer, String> listed = new TreeMap<Integer, String>();
            for (PartETag part : request.getParts()) {
                listed.put(part.getPartNumber(), part.getETag());
            }
            synchronized (sUploads) {
                for (Map.Entry<Integer, String> part : listed.entrySet()) {
                    byte[] data = upload.parts.get(part.getKey());
                    if (data == null || !md5Hex(data).equals(part.getValue())) {
                        error = new Ks3Error(400, "InvalidPart: " + part.getKey());
                        break;
                    }
                    joined.write(data, 0, data.length);
                }
                if (listed.isEmpty()) {
                    error = new Ks3Error(400, "MalformedXML: no parts");
                }
                if (error == null) {
                    sUploads.remove(request.getUploadId());
                }
            }
        }
        if (error != null) {
            handler.onFailure(error.getErrorCode(), error, new Header[0], error.getErrorMessage(), null);
            return;
        }
        String eTag = store(upload.bucket, upload.key, joined.toByteArray());
        handler.onSuccess(200, eTag(eTag), new CompleteMultipartUploadResult(upload.bucket, upload.key, eTag));
    }

    /** Signs the request; the error to answer when it names no object or can't be signed. */
    private Ks3Error check(String method, Ks3HttpRequest request) {
        String bucket = request.getBucketname();
        String key = request.getObjectkey();
        if (bucket == null || bucket.isEmpty() || key == null || key.isEmpty()) {
            return new Ks3Error(400, "InvalidRequest: no bucket or object key");
        }
        AuthResult auth = mAuthListener.onCalculateAuth(method, contentType(key), DateUtil.GetUTCTime(), "",
                "/" + bucket + "/" + key, "");
        if (auth == null || auth.getToken() == null || auth.getToken().isEmpty()) {
            return new Ks3Error(403, "AccessDenied: the request is not signed");
        }
        return null;
    }

    /** The upload with this id, if it is for the request's object. */
    private static Upload upload(Ks3HttpRequest request, String uploadId) {
        synchronized (sUploads) {
            Upload upload = sUploads.get(uploadId);
            return upload != null && upload.bucket.equals(request.getBucketname())
                    && upload.key.equals(request.getObjectkey()) ? upload : null;
        }
    }

    /** Reads length bytes of the file from offset, reporting the percent read; stops if the request is aborted. */
    private static byte[] read(File file, long offset, long length, Ks3HttpRequest request, DoubleConsumer progress)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) length);
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(offset);
            byte[] buffer = new byte[CHUNK];
            long done = 0;
            while (done < length && !request.isAborted()) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, length - done));
                if (n < 0) {
                    throw new IOException(file + " ends early");
                }
                out.write(buffer, 0, n);
                done += n;
                progress.accept(done * 100.0 / length);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /** Stores the object where its URL serves it; returns its ETag. */
    private static String store(String bucket, String key, byte[] data) {
        LoopbackHttpServer.put(HOST + bucket + "/" + key, data, contentType(key));
        return md5Hex(data);
    }

    private static String contentType(String key) {
        String type = URLConnection.guessContentTypeFromName(key);
        return type != null ? type : "application/octet-stream";
    }

    private static Header[] eTag(String eTag) {
        return new Header[] {new BasicHeader("ETag", "\"" + eTag + "\"")};
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
