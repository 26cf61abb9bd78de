/*
 * Signs in through the SignedInApp rule and opens SetAvatarActivity, after writing a 300x200 PNG
 * to play the gallery photo. The test then walks the whole flow: tap the avatar, pick the
 * chooser's first item, and answer the GET_CONTENT request with the file. Next it builds
 * CropActivity from the intent the screen asked for, clicks cut and hands the crop result back.
 * Finally it polls until the account manager has an avatar URL, and checks that the bytes served
 * there equal the crop file.
 */
package com.mi.suliao.business.activity;

import static com.mi.suliao.SignedInApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mi.suliao.R;
import com.mi.suliao.SignedInApp;
import com.mi.suliao.business.fragment.MyInfoFragment;
import com.mi.suliao.business.manager.VTAccountManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SetAvatarActivityTest {
    @Rule
    public final SignedInApp app = new SignedInApp();

    @Test
    public void pickedAndCroppedPhotoIsUploadedAndBoundAsTheAvatar() throws Exception {
        app.signIn("+8613800000520");
        SetAvatarActivity screen = Robolectric.buildActivity(SetAvatarActivity.class).setup().get();
        File photo = new File(screen.getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // the avatar, then "gallery" in the chooser, then the gallery's answer
        ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        // The chooser's items sit in a ListView somewhere in the dialog's view tree.
        ListView items = find(chooser.getWindow().getDecorView());
        items.performItemClick(null, 0, 0);
        ShadowActivity shadow = shadowOf(screen);
        // getNextStartedActivityForResult consumes the request, so the next call returns the crop
        // request.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // receiveResult delivers the answer to the screen's onActivityResult with the request code
        // recorded for that intent.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // the crop screen it opens, cut as it shows the photo
        Intent cropStart = shadow.getNextStartedActivityForResult().intent;
        // Built with the screen's own intent, so the extras the screen set reach CropActivity.
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropStart).setup().get();
        // Runs posted work so the crop screen is showing the photo before cut is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        crop.findViewById(R.id.cut_btn).performClick();
        // Returns the crop screen's result code and intent to the screen as if CropActivity had
        // finished.
        shadow.receiveResult(cropStart, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        VTAccountManager account = VTAccountManager.getInstance();
        waitFor(() -> !TextUtils.isEmpty(account.getAvatarUrl()));
        try (InputStream in = new URL(account.getAvatarUrl()).openStream()) {
            // The uploaded avatar must match the crop file byte for byte.
            assertArrayEquals(Files.readAllBytes(new File(MyInfoFragment.getCropImagePath()).toPath()), in.readAllBytes());
        }
    }

    /**
     * Searches depth-first in child order and returns the first ListView found, or null when there
     * is none.
     */
    private static ListView find(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
