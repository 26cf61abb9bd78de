/*
 * Sends feedback from a FeedbackActivity twice, once with the logs box left ticked and once after
 * clicking it off. Each time it parses the one new form post to the notify URL. send checks the
 * vuid and the Base64 message, and that the form fragment closed, then returns the decoded fields.
 * The test requires a non-empty logurl only for the send that uploaded logs.
 */
package com.mi.suliao.business.fragment;

import static com.mi.suliao.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;

import com.mi.suliao.R;
import com.mi.suliao.SignedInApp;
import com.mi.suliao.business.activity.FeedbackActivity;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.stub.http.LoopbackHttpServer;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedBackInputFragmentTest {

    @Test
    public void sentFeedbackIsPostedToTheNotifyServerWithTheLogsOnlyWhenTicked() throws Exception {
        // Both sends share the saved account, and each counts posts from its own starting point.
        assertFalse(send(true).get("logurl").isEmpty());
        assertEquals("", send(false).get("logurl"));
    }

    private Map<String, String> send(boolean uploadLogs) throws Exception {
        long me = SignedInApp.saveAccount("+8613800000302");
        VoipLog.d("a line in the app's log");
        String notify = "https://stats.example/notify.do";
        int before = LoopbackHttpServer.posts(notify).size();

        // opened from the settings screen, as SettingFragment opens it
        FeedbackActivity activity = Robolectric.setupActivity(FeedbackActivity.class);
        FragmentNaviUtils.addFragment(activity, android.R.id.content, FeedBackInputFragment.class, null, true, true);
        // a send within 500 ms of the last one counts as a double tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) activity.findViewById(R.id.feedback_edit)).setText("Photos fail to send");
        if (!uploadLogs) {
            // One click turns the log upload off, since it starts ticked.
            activity.findViewById(R.id.feedback_checked).performClick();
        }
        activity.findViewById(R.id.feedback_input_send).performClick();
        waitFor(() -> LoopbackHttpServer.posts(notify).size() > before);

        List<byte[]> posts = LoopbackHttpServer.posts(notify);
        // Exactly one new post is expected, so a duplicate send fails here.
        assertEquals(before + 1, posts.size());
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(posts.get(before), "UTF-8").split("&")) {
            // The split limit of 2 keeps any further '=' inside the value instead of cutting it
            // off.
            String[] kv = pair.split("=", 2);
            form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        assertEquals(String.valueOf(me), form.get("vuid"));
        assertEquals("Photos fail to send", new String(Base64.decode(form.get("feedbackmessage"), Base64.DEFAULT), "UTF-8"));
        // the form closed once the upload started
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof FeedBackInputFragment);
        return form;
    }
}
