/*
 * The first test signs in, writes a log file under external storage, fills in and submits the
 * form, and then runs the FeedbackService intent the activity started. After that it reads the
 * last POST that LoopbackHttpServer recorded for the feedback endpoint. It checks the form's JSON
 * content and downloads the zip at its logFile URL to find the log entry inside. The second test
 * removes the active network and checks that submitting neither closes the form nor starts
 * FeedbackService.
 */
package com.mi.suliao.business.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.EditText;

import com.mi.suliao.R;
import com.mi.suliao.SignedInApp;
import com.mi.suliao.business.service.FeedbackService;
import com.mi.suliao.stub.http.LoopbackHttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void submittedFeedbackWithLogsReachesTheFeedbackServer() throws Exception {
        SignedInApp.saveAccount("+8613800000301");
        File logs = new File(Environment.getExternalStorageDirectory(), "Xiaomi/ON/logs/com.mi.suliao");
        // mkdirs returns false when the directory already exists, so isDirectory accepts that
        // case.
        assertTrue(logs.mkdirs() || logs.isDirectory());
        try (FileOutputStream out = new FileOutputStream(new File(logs, "app.log"))) {
            out.write("call dropped at 10:02".getBytes("UTF-8"));
        }

        FeedbackActivity activity = Robolectric.setupActivity(FeedbackActivity.class);
        ((EditText) activity.findViewById(R.id.feedback_content_et)).setText("The call dropped twice");
        activity.findViewById(R.id.submit_feedback_btn).performClick();
        // The activity closes once the submission is handed off.
        assertTrue(activity.isFinishing());
        Intent started = null;
        // The loop keeps the last matching intent and ignores any other started service.
        for (Intent service : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            started = FeedbackService.class.getName().equals(service.getComponent().getClassName()) ? service : started;
        }
        // Robolectric does not run started services. handleIntent runs the service's work on the
        // calling thread, so the upload has finished when it returns.
        Robolectric.buildIntentService(FeedbackService.class, started).create().handleIntent();

        List<byte[]> posts = LoopbackHttpServer.posts("https://reports.example/api/feedbackdata");
        // Only the last post is read, so the submission just made is the one checked.
        String form = new String(posts.get(posts.size() - 1), "UTF-8");
        assertTrue(form.startsWith("data="));
        // substring(5) drops the five characters of "data=" before the JSON is URL-decoded.
        JSONObject feedback = new JSONObject(URLDecoder.decode(form.substring(5), "UTF-8"));
        assertEquals("The call dropped twice", feedback.getString("content"));
        // the zipped logs went up first, and their URL serves them
        try (InputStream in = new URL(feedback.getString("logFile")).openStream();
             ZipInputStream zip = new ZipInputStream(in)) {
            String zipped = "";
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Each entry becomes "name: content\n"; readAllBytes reads only up to the end of
                // the current entry.
                zipped += entry.getName() + ": " + new String(zip.readAllBytes(), "UTF-8") + "\n";
            }
            assertTrue(zipped.contains("logs/com.mi.suliao/app.log: call dropped at 10:02\n"));
        }
    }

    @Test
    public void withoutNetworkNothingIsSentAndTheFormStays() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network the app sees no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);

        FeedbackActivity activity = Robolectric.setupActivity(FeedbackActivity.class);
        ((EditText) activity.findViewById(R.id.feedback_content_et)).setText("The call dropped twice");
        activity.findViewById(R.id.submit_feedback_btn).performClick();
        assertFalse(activity.isFinishing());
        for (Intent service : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            // Every started service is checked, so any FeedbackService start fails the test.
            assertFalse(FeedbackService.class.getName().equals(service.getComponent().getClassName()));
        }
    }
}
