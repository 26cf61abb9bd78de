/*
 * Checks that a file uploaded through UploadFileLoader comes back byte for byte from the URL the
 * upload sets on its Attachment. It does this once for a size sent in one put and once for a size
 * sent in parts. The helper writes seeded random bytes to a cache file, starts the upload off the
 * main thread, waits on the callback's flag and reads the URL over HTTP. The test rebuilds the
 * same bytes from the same seed to compare.
 */
package com.mi.suliao.upload;

import static com.mi.suliao.SignedInApp.offMain;
import static com.mi.suliao.SignedInApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ksyun.ks3.exception.Ks3Error;
import com.mi.suliao.SignedInApp;
import com.mi.suliao.business.data.Attachment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.apache.http.Header;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Ks3FileUploaderTest {

    /** Uploads a photo of this size as the app does and returns what its URL serves. */
    private static byte[] uploadAndReadBack(int size) throws Exception {
        byte[] photo = new byte[size];
        // Seeding with the size makes the bytes reproducible, so the test can rebuild them instead
        // of having this method return its input.
        new Random(size).nextBytes(photo);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + size + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(photo);
        }
        final Attachment att = new Attachment();
        att.localPath = file.getPath();
        att.mimeType = "image/jpeg";
        // A one-element array lets the anonymous callback set the flag: 0 while pending, 1 on
        // success, -1 on failure; waitFor polls until it leaves 0.
        final int[] success = {0};
        final UploadCallBack callBack = new UploadCallBack(att) {
            @Override
            public void onTaskFailure(int statusCode, Ks3Error error, Header[] headers, String response, Throwable throwable) {
                success[0] = -1;
            }

            @Override
            public void onTaskSuccess(int statusCode, Header[] headers) {
                success[0] = 1;
            }
        };
        // the token request blocks on MiLink, so the app starts uploads off the main thread
        assertTrue(offMain(() -> UploadFileLoader.getInstance().startUploadFile(att, callBack, 0)));
        waitFor(() -> success[0] != 0);
        assertEquals(1, success[0]);
        // After a successful upload the attachment's url and resourceId hold the same value.
        assertEquals(att.url, att.resourceId);

        HttpURLConnection conn = (HttpURLConnection) new URL(att.url).openConnection();
        assertEquals(200, conn.getResponseCode());
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                read.write(buffer, 0, n);
            }
        }
        return read.toByteArray();
    }

    @Test
    public void photoReadsBackFromItsUrlAfterSimpleAndMultipartUpload() throws Exception {
        SignedInApp.signInAccount("+8613800000101");

        // under 1 MB one put; from 1 MB parts of PART_SIZE (500 KB), joined in order
        for (int size : new int[] {300 * 1024, 1300 * 1024}) {
            byte[] photo = new byte[size];
            new Random(size).nextBytes(photo);
            assertArrayEquals(photo, uploadAndReadBack(size));
        }
        // Pins the part size that the 1300 KB case was worked out with.
        assertEquals(500 * 1024, Ks3FileUploader.PART_SIZE);
    }
}
