/*
 * Resumes a three-part upload of a 2,500-byte file with 1,000-byte parts after part 1 is marked
 * done. It checks each later request's part number, offset and length, and the factory's running
 * uploaded size.
 */
package com.mi.suliao.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ksyun.ks3.services.request.UploadPartRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class UploadPartRequestFactoryTest {

    @Test
    public void resumedUploadSendsTheRemainingPartsInOrder() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[2500]);
        out.close();

        UploadPartRequestFactory factory = new UploadPartRequestFactory("bucket", "key", "up1", file, 1000);
        // The server already has the first part.
        factory.setHasUploadPart(1);

        // Part 2 starts where part 1 ended, at byte 1000; getUploadedSize counts only the bytes
        // before it.
        UploadPartRequest second = factory.getNextUploadPartRequest();
        assertEquals(2, second.getPartNumber());
        assertEquals(1000, second.getFileOffset());
        assertEquals(1000, second.contentLength);
        assertEquals(1000, factory.getUploadedSize());

        assertTrue(factory.hasMoreRequests());
        UploadPartRequest last = factory.getNextUploadPartRequest();
        assertEquals(3, last.getPartNumber());
        // The last part holds the remainder, 2,500 minus 2,000, and after it no requests remain.
        assertEquals(500, last.contentLength);
        assertEquals(2000, factory.getUploadedSize());
        assertFalse(factory.hasMoreRequests());
    }
}
