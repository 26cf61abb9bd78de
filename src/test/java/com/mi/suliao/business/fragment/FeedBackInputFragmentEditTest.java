/*
 * Follows a feedback picture through the image editor. The form is handed a picked photo file, and
 * a tap on its thumbnail starts the editor for a result. The test writes new bytes to the save
 * path the editor was given and returns success. After sending, the URL posted as imagesurls must
 * serve the edited bytes. Posts to the notify URL are counted from before the test, so earlier
 * ones are ignored.
 */
package com.mi.suliao.business.fragment;

import static com.mi.suliao.SignedInApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;

import com.mi.suliao.R;
import com.mi.suliao.SignedInApp;
import com.mi.suliao.business.MiVTalkMainActivity;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.stub.http.LoopbackHttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FeedBackInputFragmentEditTest {

    @Test
    public void aPictureEditedInTheEditorReplacesTheAttachedOneAndIsUploaded() throws Exception {
        SignedInApp.saveAccount("+8613800000303");
        String notify = "https://stats.example/notify.do";
        int before = LoopbackHttpServer.posts(notify).size();
        MiVTalkMainActivity main = Robolectric.buildActivity(MiVTalkMainActivity.class).setup().get();
        // the Me tab's Feedback, with a photo the picker handed back
        FeedBackInputFragment form = (FeedBackInputFragment) FragmentNaviUtils.addFragment(main,
                R.id.full_screen_frag_container, FeedBackInputFragment.class, null, true, true, true);
        shadowOf(Looper.getMainLooper()).idle();
        File photo = new File(main.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), "original".getBytes("UTF-8"));
        Bundle picked = new Bundle();
        picked.putStringArrayList("selected_photo", new ArrayList<String>(List.of(photo.getPath())));
        // The result is delivered straight to the fragment with a selected_photo path list, so the
        // form attaches the photo.
        form.onFragmentResult(0, Activity.RESULT_OK, picked);

        // tapping it opens the editor, which saves the edited picture where it is told and says done
        ((ViewGroup) main.findViewById(R.id.feedback_image)).findViewWithTag(0).performClick();
        ShadowActivity shadow = shadowOf(main);
        Intent editor = shadow.getNextStartedActivityForResult().intent;
        // The bytes go to the path the editor intent names in extra_save_file_path, so the form
        // has to read the picture back from there.
        Files.write(new File(editor.getStringExtra("extra_save_file_path")).toPath(), "edited".getBytes("UTF-8"));
        shadow.receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("result_is_deleted", false));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.feedback_input_send).performClick();
        // the main screen's own log upload may post too: the feedback is the post with images
        String[] images = {""};
        waitFor(() -> {
            for (byte[] post : LoopbackHttpServer.posts(notify).subList(before, LoopbackHttpServer.posts(notify).size())) {
                for (String pair : new String(post).split("&")) {
                    // Each imagesurls value is URL-decoded and then Base64-decoded into a URL;
                    // pairs without that key keep the last value, so the wait ends only once an
                    // image post arrives.
                    images[0] = pair.startsWith("imagesurls=") ? new String(Base64.decode(URLDecoder.decode(pair.substring(11)), Base64.DEFAULT)) : images[0];
                }
            }
            return !images[0].isEmpty();
        });
        // Opening the posted URL reads the upload itself, so the check covers what was uploaded
        // and not the local file.
        try (InputStream in = new URL(images[0]).openStream()) {
            assertArrayEquals("edited".getBytes("UTF-8"), in.readAllBytes());
        }
    }
}
