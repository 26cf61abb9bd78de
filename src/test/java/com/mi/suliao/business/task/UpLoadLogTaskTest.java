/*
 * Checks that UpLoadLogTask allows only one upload at a time, with its static sUploadStatus acting
 * as the guard. doInBackground is called directly, twice in a row, on one worker thread. The first
 * call starts an upload and returns SUCCESSED, and the second finds the status still set and
 * returns UPLOADING. Once the status is back to NOT_UPLOADING, exactly one new post has reached
 * the loopback server, and a third run is accepted and posts again.
 */
package com.mi.suliao.business.task;

import static com.mi.suliao.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;

import com.mi.suliao.SignedInApp;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.stub.http.LoopbackHttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class UpLoadLogTaskTest {
    private static final String NOTIFY = "https://stats.example/notify.do";

    @Rule
    public final SignedInApp app = new SignedInApp();

    @Test
    public void aSecondUploadWhileTheFirstRunsIsRefused() throws Exception {
        app.signIn("+8613800000531");
        // A log line is written so the upload has something to send.
        VoipLog.w("call dropped at 10:05");
        // Posts are counted from here, since earlier tests in the same process may already have
        // posted.
        int before = LoopbackHttpServer.posts(NOTIFY).size();
        // started off the main thread as AsyncTask does; the upload itself waits for the main looper
        ExecutorService worker = Executors.newSingleThreadExecutor();
        assertEquals(UpLoadLogTask.SUCCESSED, (int) worker.submit(() -> new UpLoadLogTask(false, null).doInBackground()).get());
        // This call runs right after the first on the same thread, while that upload is still
        // pending.
        assertEquals(UpLoadLogTask.UPLOADING, (int) worker.submit(() -> new UpLoadLogTask(false, null).doInBackground()).get());

        waitFor(() -> UpLoadLogTask.sUploadStatus == UpLoadLogTask.NOT_UPLOADING);
        assertEquals(before + 1, LoopbackHttpServer.posts(NOTIFY).size());
        assertEquals(UpLoadLogTask.SUCCESSED, (int) worker.submit(() -> new UpLoadLogTask(false, null).doInBackground()).get());
        // The third run's post arrives later, so the count is waited on rather than read at once.
        waitFor(() -> LoopbackHttpServer.posts(NOTIFY).size() == before + 2);
    }
}
