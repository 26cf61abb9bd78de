package com.mi.suliao.business.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;

import com.mi.suliao.R;
import com.mi.suliao.business.activity.FeedbackActivity;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.FragmentNaviUtils;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class FeedBackInputFragmentTest {

    @Test
    public void sentFeedbackIsPostedToTheNotifyServer() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        VTAccountManager.getInstance().setVoipAndSecurityAndServiceToken(100302L, "security", "token");
        VTAccountManager.getInstance().setPhoneNumber("13800000302");
        VTAccountManager.getInstance().setActivated(true);
        VTAccountManager.getInstance().recordMyAccount();
        String notify = "https://stats.example/notify.do";
        int before = LoopbackHttpServer.posts(notify).size();

        // opened from the settings screen, as SettingFragment opens it
        FeedbackActivity activity = Robolectric.setupActivity(FeedbackActivity.class);
        FragmentNaviUtils.addFragment(activity, android.R.id.content, FeedBackInputFragment.class, null, true, true);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.feedback_edit)).setText("Photos fail to send");
        activity.findViewById(R.id.feedback_input_send).performClick();
        for (int i = 0; i < 300 && LoopbackHttpServer.posts(notify).size() == before; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        List<byte[]> posts = LoopbackHttpServer.posts(notify);
        assertEquals(before + 1, posts.size());
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(posts.get(before), "UTF-8").split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        assertEquals("100302", form.get("vuid"));
        assertEquals("Photos fail to send", new String(Base64.decode(form.get("feedbackmessage"), Base64.DEFAULT), "UTF-8"));
        // the form closed once the upload started
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof FeedBackInputFragment);
    }
}
