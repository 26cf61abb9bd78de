/*
 * Checks that the server's log request makes the app upload its log and report where it went. A
 * warning is logged, the request is sent, and the test waits for a new form post to the notify
 * address. It then takes the logurl field, downloads that zip and finds the warning in its first
 * entry.
 */
package com.mi.suliao.log;

import static com.mi.suliao.SignedInApp.waitFor;
import static org.junit.Assert.assertTrue;

import com.mi.suliao.SignedInApp;
import com.mi.suliao.stub.http.LoopbackHttpServer;
import com.mi.suliao.stub.server.MessagingServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class LogHandlerTest {
    private static final String NOTIFY = "https://stats.example/notify.do";

    @Rule
    public final SignedInApp app = new SignedInApp();

    @Test
    public void serversRequestUploadsTheAppsLogAndReportsItsUrl() throws Exception {
        app.signIn("+8613800000530");
        VoipLog.w("call dropped at 10:02");
        // Counting earlier posts first makes index before point at the first post caused by this
        // request.
        int before = LoopbackHttpServer.posts(NOTIFY).size();
        MessagingServer.get().requestLogUpload();

        waitFor(() -> LoopbackHttpServer.posts(NOTIFY).size() > before);
        String form = new String(LoopbackHttpServer.posts(NOTIFY).get(before), "UTF-8");
        String logUrl = "";
        for (String field : form.split("&")) {
            if (field.startsWith("logurl=")) {
                // 7 is the length of "logurl=". If the field is missing, logUrl stays empty and
                // opening the URL fails.
                logUrl = URLDecoder.decode(field.substring(7), "UTF-8");
            }
        }
        try (InputStream in = new URL(logUrl).openStream(); ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry = zip.getNextEntry();
            // Only the first zip entry is read, so the log must be stored first.
            assertTrue(entry.getName().contains("/Xiaomi/ON/logs/com.mi.suliao/"));
            assertTrue(new String(zip.readAllBytes(), "UTF-8").contains("call dropped at 10:02"));
        }
    }
}
