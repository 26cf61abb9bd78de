/*
 * Drives PhotoUploadTask end to end against the in-process messaging server. A picture message
 * with its attachments is stored and the upload runs on the thread pool. The test waits until the
 * server holds one message, then fetches each body's URL and compares it with the PNG written to
 * disk. The first test also has user2 send a photo whose URL the loopback HTTP server serves, and
 * checks that a ChatListView row downloads and shows it. The second checks that two attachments
 * arrive as two bodies in the order they were chosen.
 */
package com.mi.suliao.upload;

import static com.mi.suliao.SignedInApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.mi.suliao.R;
import com.mi.suliao.SignedInApp;
import com.mi.suliao.business.MyCameraActivity;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.database.ChatMessageDao;
import com.mi.suliao.business.database.ThreadDao;
import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.AttachmentUtils;
import com.mi.suliao.business.view.ChatListView;
import com.mi.suliao.proto.MessageProto;
import com.mi.suliao.stub.http.LoopbackHttpServer;
import com.mi.suliao.stub.server.MessagingServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTaskTest {
    @Rule
    public final SignedInApp app = new SignedInApp();

    @Test
    public void photoIsUploadedAndSentAndUser2sPhotoIsDownloadedIntoTheChat() throws Exception {
        MyCameraActivity screen = app.signIn("+8613800000500");
        MessagingServer server = MessagingServer.get();
        long me = VTAccountManager.getInstance().getVoipIdAsLong();
        long user2 = server.addUser("+8613800000501");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // These are 120,000 random ARGB ints, one per pixel of the 400 by 300 bitmap; the fixed
        // seed keeps the PNG the same on every run.
        int[] pixels = new Random(1).ints(400 * 300).toArray();
        Bitmap.createBitmap(pixels, 400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File photo = new File(screen.getCacheDir(), "picked.png");
        Files.write(photo.toPath(), png.toByteArray());

        // as the call screen does with the picker's "selected_photo" (high quality: no recompress)
        ChatMessage msg = new ChatMessage();
        msg.setTarget(user2);
        msg.setBuddyType(0);
        msg.setSender(me);
        msg.setMsgType(2);
        msg.setOutboundStatus(1);
        Attachment att = new Attachment();
        att.localPath = photo.getPath();
        att.mimeType = AttachmentUtils.getMimeType(2, att.localPath);
        att.fileSize = (int) photo.length();
        // Reads the picture's width and height from the file at localPath into the attachment.
        AttachmentUtils.updateAttWidthAndHeight(att);
        List<Attachment> atts = Arrays.asList(att);
        msg.setContent(atts);
        // The message row is stored before the upload is started on the pool, off the main thread.
        ChatMessageDao.getInstance().insert(msg);
        ThreadPool.runOnPool(() -> PhotoUploadTask.getInstance().startUploadTask(msg, atts));

        // Polls until the server has recorded exactly one message for this pair of users.
        waitFor(() -> server.received(user2, me).size() == 1);
        MessageProto.Body body = server.received(user2, me).get(0).getBody(0);
        assertEquals("image/png", body.getMimetype());
        // Byte equality with the written PNG shows the file went up as it was, not recompressed.
        assertArrayEquals(png.toByteArray(), get(body.getUrl()));

        // user 2's photo: its message carries the URL, the chat's row downloads and shows it
        String url = "http://kssws.ks-cdn.com/bucket/user2-photo.png";
        // The loopback server answers this URL with the PNG bytes, so the chat row's download is
        // served in process.
        LoopbackHttpServer.put(url, png.toByteArray(), "image/png");
        server.sendBodies(user2, me, MessageProto.Body.newBuilder().setMimetype("image/png").setUrl(url)
                .setSize(png.size()).setWidth(400).setHeight(300).build());
        // A one-element array lets the polling lambda keep the last message it read; polling stops
        // once that message is inbound.
        ChatMessage[] in = new ChatMessage[1];
        waitFor(() -> (in[0] = ThreadDao.getInstance().getThreadByTarget(user2, 0).getLastMsg().getMessage()).isInbound());
        ListView list = new ListView(screen);
        // The chat adapter is attached to a plain ListView built here; the peer is set before the
        // message list is given.
        ChatListView chat = new ChatListView(list, screen, false);
        chat.setCallToUser(UserCache.getInstance().getUserByVoipIdAndNew(user2, null));
        chat.setTalkViewData(Arrays.asList(in[0]));
        // Row 0 is built with no view to reuse, and its image is loaded asynchronously, hence the
        // wait that follows.
        ImageView image = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.img_image);
        // Waits for a BitmapDrawable holding a bitmap, because the download and decode finish
        // after getView returns; the source is 400 pixels wide and the row's bitmap is 320.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        // the chat row's small thumbnail
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void twoPhotosAreSentInOneMessageInTheOrderTheyWereChosen() throws Exception {
        MyCameraActivity screen = app.signIn("+8613800000510");
        MessagingServer server = MessagingServer.get();
        long me = VTAccountManager.getInstance().getVoipIdAsLong();
        long user2 = server.addUser("+8613800000511");
        // the first is over 1 MB and goes up in parts, so its upload ends after the second's
        byte[][] pngs = new byte[2][];
        Attachment[] atts = new Attachment[2];
        for (int i = 0; i < 2; i++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // At 800 by 600 the first photo has 1,920,000 bytes of random ARGB pixels; at 40 by 30
            // the second has only 4,800.
            int w = i == 0 ? 800 : 40;
            int h = i == 0 ? 600 : 30;
            // A different seed for each photo makes the two PNGs differ, so swapped bodies would
            // fail the byte checks.
            Bitmap.createBitmap(new Random(i).ints(w * h).toArray(), w, h, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, png);
            pngs[i] = png.toByteArray();
            File photo = new File(screen.getCacheDir(), "picked" + i + ".png");
            Files.write(photo.toPath(), pngs[i]);
            atts[i] = new Attachment();
            atts[i].localPath = photo.getPath();
            atts[i].mimeType = AttachmentUtils.getMimeType(2, atts[i].localPath);
            atts[i].fileSize = (int) photo.length();
            AttachmentUtils.updateAttWidthAndHeight(atts[i]);
        }
        ChatMessage msg = new ChatMessage();
        msg.setTarget(user2);
        msg.setBuddyType(0);
        msg.setSender(me);
        msg.setMsgType(2);
        msg.setOutboundStatus(1);
        List<Attachment> chosen = Arrays.asList(atts);
        msg.setContent(chosen);
        ChatMessageDao.getInstance().insert(msg);
        ThreadPool.runOnPool(() -> PhotoUploadTask.getInstance().startUploadTask(msg, chosen));

        waitFor(() -> server.received(user2, me).size() == 1);
        // Both attachments travel as bodies of a single message.
        assertEquals(2, server.received(user2, me).get(0).getBodyCount());
        // The body index follows the chosen list's order, even though the first photo's upload
        // finishes last.
        assertArrayEquals(pngs[0], get(server.received(user2, me).get(0).getBody(0).getUrl()));
        assertArrayEquals(pngs[1], get(server.received(user2, me).get(0).getBody(1).getUrl()));
    }

    /**
     * Reads the whole response at the URL into memory; try-with-resources closes the stream.
     */
    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
