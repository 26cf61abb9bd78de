package com.mi.suliao.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ksyun.ks3.exception.Ks3Error;
import com.mi.milink.sdk.account.MiAccountManager;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;
import com.mi.suliao.stub.server.MessagingServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class Ks3FileUploaderTest {

    /** Uploads a photo of this size as the app does and returns what its URL serves. */
    private static byte[] uploadAndReadBack(int size) throws Exception {
        byte[] photo = new byte[size];
        new Random(size).nextBytes(photo);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + size + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(photo);
        }
        final Attachment att = new Attachment();
        att.localPath = file.getPath();
        att.mimeType = "image/jpeg";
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
        Future<Boolean> started = Executors.newSingleThreadExecutor().submit(
                () -> UploadFileLoader.getInstance().startUploadFile(att, callBack, 0));
        for (int i = 0; i < 300 && !(started.isDone() && success[0] != 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(started.get());
        assertEquals(1, success[0]);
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
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        long me = MessagingServer.get().addUser("+8613800000101");
        VTAccountManager.getInstance().setVoipAndSecurityAndServiceToken(me, "security", "token");
        VTAccountManager.getInstance().setActivated(true);
        VTAccountManager.getInstance().recordMyAccount();
        MiLinkClientAdapter.getsInstance().initCallBack();
        for (int i = 0; i < 300 && !(String.valueOf(me).equals(MiAccountManager.getInstance().getUserId())
                && MiLinkClientAdapter.getsInstance().getMilinkclient().isMiLinkLogined()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        // under 1 MB one put; from 1 MB parts of PART_SIZE (500 KB), joined in order
        for (int size : new int[] {300 * 1024, 1300 * 1024}) {
            byte[] photo = new byte[size];
            new Random(size).nextBytes(photo);
            assertArrayEquals(photo, uploadAndReadBack(size));
        }
        assertEquals(500 * 1024, Ks3FileUploader.PART_SIZE);
    }
}
