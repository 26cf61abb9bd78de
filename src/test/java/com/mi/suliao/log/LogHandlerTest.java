package com.mi.suliao.log;

import static com.mi.suliao.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mi.suliao.SignedInApp;
import com.mi.suliao.stub.http.LoopbackHttpServer;
import com.mi.suliao.stub.server.MessagingServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class LogHandlerTest {
    private static final String NOTIFY = "https://stats.example/notify.do";

    @Rule
    public final SignedInApp app = new SignedInApp();

    @Test
    public void serversRequestUploadsTheLogsAndReportsTheirUrl() throws Exception {
        app.signIn("+8613800000530");
        // the app's log folder as the feedback code finds it (/sdcard is the phone's external storage)
        File log = new File("/sdcard/Xiaomi/ON/logs/com.mi.suliao/log-upload-test.txt");
        assertTrue(log.getParentFile().isDirectory() || log.getParentFile().mkdirs());
        Files.write(log.toPath(), "call dropped at 10:02".getBytes("UTF-8"));
        try {
            int before = LoopbackHttpServer.posts(NOTIFY).size();
            MessagingServer.get().requestLogUpload();

            waitFor(() -> LoopbackHttpServer.posts(NOTIFY).size() > before);
            String form = new String(LoopbackHttpServer.posts(NOTIFY).get(before), "UTF-8");
            String logUrl = "";
            for (String field : form.split("&")) {
                if (field.startsWith("logurl=")) {
                    logUrl = URLDecoder.decode(field.substring(7), "UTF-8");
                }
            }
            try (InputStream in = new URL(logUrl).openStream(); ZipInputStream zip = new ZipInputStream(in)) {
                ZipEntry entry = zip.getNextEntry();
                assertTrue(entry.getName().endsWith("log-upload-test.txt"));
                assertEquals("call dropped at 10:02", new String(zip.readAllBytes(), "UTF-8"));
            }
        } finally {
            log.delete();
        }
    }
}
