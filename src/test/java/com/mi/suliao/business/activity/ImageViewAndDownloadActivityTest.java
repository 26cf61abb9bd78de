/*
 * Each test serves a random-pixel PNG through LoopbackHttpServer at a storage URL. It opens the
 * viewer on a one-photo chat message that points at that URL, then polls until the gallery's
 * current page draws a bitmap with the served width. mViewer keeps the controller so that
 * closeViewer can pause, stop and destroy the activity and clear the spinner property that open
 * sets. After that, tests check the result intent after back on a burn message, and that the
 * finished URL is no longer marked as downloading.
 */
package com.mi.suliao.business.activity;

import static com.mi.suliao.SignedInApp.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.mi.suliao.R;
import com.mi.suliao.business.adapter.ListImageViewDataApapter;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.utils.AttachmentUtils;
import com.mi.suliao.business.view.ImageNavigatorView;
import com.mi.suliao.business.view.MultiTouchView;
import com.mi.suliao.stub.http.LoopbackHttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ImageViewAndDownloadActivityTest {

    /**
     * Set by open; every test calls open, so closeViewer always has a controller to tear down.
     */
    private ActivityController<ImageViewAndDownloadActivity> mViewer;

    @After
    public void closeViewer() {
        mViewer.pause().stop().destroy();
        // Cleared so the system property does not carry over to later tests in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void remotePhotoIsDownloadedAndDrawn() throws Exception {
        ImageNavigatorView gallery = open("viewer-photo.png", 60, 40);
        // A width of 60 can only come from the served 60x40 image, since width gives 0 until a
        // bitmap is drawn.
        waitFor(() -> width(gallery) == 60);
    }

    @Test
    public void burnPhotoOnScreenIsReportedShownOnBack() throws Exception {
        // A ttl of 10 is above 0, so the message is a burn-after-reading one.
        ImageNavigatorView gallery = open("viewer-burn.png", 30, 20, 10);
        waitFor(() -> width(gallery) == 30);
        mViewer.get().onBackPressed();
        // the chat burns the message only when the viewer says it was shown
        Intent result = shadowOf(mViewer.get()).getResultIntent();
        // The default of false makes a missing extra fail the test.
        assertTrue(result.getBooleanExtra("extra_has_shown", false));
    }

    @Test
    public void drawnOriginalIsNoLongerRecordedAsDownloading() throws Exception {
        ImageNavigatorView gallery = open("viewer-done.png", 60, 40);
        waitFor(() -> width(gallery) == 60);
        // a resource left marked as downloading is taken for a download still under way
        assertFalse(AttachmentUtils.isResourceDownloading("http://kssws.ks-cdn.com/bucket/viewer-done.png"));
    }

    private ImageNavigatorView open(String name, int w, int h) {
        return open(name, w, h, 0);
    }

    /**
     * Opens the viewer on a photo message whose image (random pixels) the storage serves; a ttl
     * above 0 makes it a burn-after-reading message.
     */
    private ImageNavigatorView open(String name, int w, int h, int ttl) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The fixed seed gives the same pixels, and so the same PNG bytes, on every run; each of
        // the w*h ints is one ARGB pixel.
        Bitmap.createBitmap(new Random(1).ints(w * h).toArray(), w, h, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, png);
        String url = "http://kssws.ks-cdn.com/bucket/" + name;
        // From here on, the server answers requests for this URL with these bytes as image/png.
        LoopbackHttpServer.put(url, png.toByteArray(), "image/png");
        // a photo message of the chat, as its row hands it to the viewer
        ChatMessage chat = new ChatMessage();
        // Message id 7 matches the extra_burn_msg_id of 7L passed in the intent below.
        chat.setMsgId(7);
        chat.setMsgType(2);
        Attachment att = new Attachment();
        att.mimeType = "image/png";
        att.url = url;
        // fileSize is the PNG's exact byte count as served.
        att.fileSize = png.size();
        att.width = w;
        att.height = h;
        chat.setContent(new ArrayList<>(Arrays.asList(att)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewAndDownloadActivity.class)
                .putExtra("ext_data_adapter", new ListImageViewDataApapter(new ArrayList<>(Arrays.asList(chat)), 0))
                .putExtra("extra_source", 2)
                .putExtra("extra_ttl", ttl)
                .putExtra("extra_burn_msg_id", 7L);
        // the gallery reports its selection after its layout, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // setup takes the activity through create, start and resume.
        mViewer = Robolectric.buildActivity(ImageViewAndDownloadActivity.class, intent).setup();
        return mViewer.get().findViewById(R.id.gallery);
    }

    /** Width of the bitmap the current page draws, 0 without one. */
    private static int width(ImageNavigatorView gallery) {
        MultiTouchView page = gallery.getCurrentMultiTouchViewChild();
        Drawable d = page == null ? null : page.getDrawable();
        // Returns 0 when there is no page, when the drawable is not a BitmapDrawable, or when it
        // has no bitmap, so waitFor keeps polling.
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null
                ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
    }
}
