/*
 * Drives the chat screen's hold-to-record voice button with simulated touches and checks what
 * reaches the stub messaging server. openChat has to run first. It signs in, fakes a front camera
 * and mounted storage with free space, opens the conversation with a second user and switches to
 * the record panel, leaving mRecord pointing at the touch area. record presses that area and
 * writes the given bytes where the recorder's file is expected. It then waits heldMs and lifts
 * either over the area or just left of it. closeMainScreen ends the activity after each test so
 * the next one builds its own.
 */
package com.mi.suliao.business.fragment;

import static com.mi.suliao.SignedInApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;

import com.mi.suliao.R;
import com.mi.suliao.SignedInApp;
import com.mi.suliao.business.MiVTalkMainActivity;
import com.mi.suliao.business.database.ThreadDao;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.AttachmentUtils;
import com.mi.suliao.proto.MessageProto;
import com.mi.suliao.stub.server.MessagingServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MessageFeedsFragmentVoiceNoteTest {
    @Rule
    public final SignedInApp app = new SignedInApp();

    /**
     * Built by openChat. It stays null if a test fails before that, which is why closeMainScreen
     * checks it.
     */
    private ActivityController<MiVTalkMainActivity> mMain;
    private View mRecord;
    /**
     * Voip ids of the signed-in account and the second user, filled by openChat and used to look
     * up what the server received between the two.
     */
    private long mMe;
    private long mUser2;

    @After
    public void closeMainScreen() {
        if (mMain != null) {
            // Takes the activity through pause, stop and destroy so its lifecycle ends before the
            // next test.
            mMain.pause().stop().destroy();
        }
    }

    @Test
    public void heldRecordButtonSendsTheRecordingAsAnAudioMessage() throws Exception {
        openChat("+8613800000510", "+8613800000511");
        byte[] voice = "#!AMR\n voice".getBytes("ISO-8859-1");
        // A 1600 ms hold released over the button is long enough to be sent.
        record(voice, 1600, true);

        MessagingServer server = MessagingServer.get();
        waitFor(() -> server.received(mUser2, mMe).size() == 1);
        MessageProto.Body body = server.received(mUser2, mMe).get(0).getBody(0);
        assertEquals("audio/amr", body.getMimetype());
        // The 1600 ms hold is expected to be reported as 2, so the duration is not cut down to 1.
        assertEquals(2, body.getDuration());
        // The message carries a URL rather than the bytes. Reading it back shows that the exact
        // bytes record wrote were uploaded.
        try (InputStream in = new URL(body.getUrl()).openStream()) {
            assertArrayEquals(voice, in.readAllBytes());
        }
    }

    @Test
    public void recordingReleasedOffTheButtonOrTooShortIsNotSent() throws Exception {
        openChat("+8613800000512", "+8613800000513");
        // Released beside the button, the recording is cancelled and its file is removed.
        File cancelled = record("#!AMR\n one".getBytes("ISO-8859-1"), 1600, false);
        assertFalse(cancelled.exists());

        // Held for only 100 ms on the button, it is too short, so a hint toast appears instead of
        // a send.
        record("#!AMR\n two".getBytes("ISO-8859-1"), 100, true);
        String tooShort = mMain.get().getString(R.string.audio_too_short_hint);
        waitFor(() -> tooShort.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(MessagingServer.get().received(mUser2, mMe).isEmpty());
        // No thread exists for user 2, so the short clip was not kept as a conversation either.
        assertNull(ThreadDao.getInstance().getThreadByTarget(mUser2, 0));
    }

    /** Signs in, opens the chat with user 2 from the main screen and shows its record panel. */
    private void openChat(String myPhone, String user2Phone) {
        app.signIn(myPhone);
        mMain = Robolectric.buildActivity(MiVTalkMainActivity.class).setup();
        mMe = VTAccountManager.getInstance().getVoipIdAsLong();
        mUser2 = MessagingServer.get().addUser(user2Phone);
        // a phone with a front camera and its storage mounted with room to spare
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Block counts for the external storage directory, so the recorder's free-space check
        // finds room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        MessageFeedsFragment.openMessageFeedsFragment(mMain.get(), mUser2, 0);
        // Idling the main looper commits the fragment transaction, so its views exist before the
        // click.
        shadowOf(Looper.getMainLooper()).idle();
        mMain.get().findViewById(R.id.layout_avchat_audio_record).performClick();
        // Idled again so the record panel and its touch area are shown before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        mRecord = mMain.get().findViewById(R.id.layout_touch_area_mask);
    }

    /** Holds the record button for heldMs and lets go on it or beside it; returns the recorder's file. */
    private File record(byte[] voice, long heldMs, boolean onTheButton) throws Exception {
        int[] at = new int[2];
        mRecord.getLocationOnScreen(at);
        // The touch point is the centre of the touch area, in screen coordinates.
        float x = at[0] + mRecord.getWidth() / 2f;
        float y = at[1] + mRecord.getHeight() / 2f;
        // Both events share this down time, and the up event is stamped down + heldMs, so the
        // gesture's own times also span the hold.
        long down = SystemClock.uptimeMillis();
        mRecord.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Robolectric's MediaRecorder records nothing: the bytes the microphone gave land in the recorder's file
        File clip = new File(AttachmentUtils.makeDirsIfNeeded(3),
                DateFormat.format("yyyyMMdd", System.currentTimeMillis()) + ".spx");
        // The file is written before the wait, so it already exists while the button is held.
        Files.write(clip.toPath(), voice);
        Thread.sleep(heldMs);
        mRecord.dispatchTouchEvent(MotionEvent.obtain(down, down + heldMs, MotionEvent.ACTION_UP,
                onTheButton ? x : at[0] - 1, y, 0));
        return clip;
    }
}
