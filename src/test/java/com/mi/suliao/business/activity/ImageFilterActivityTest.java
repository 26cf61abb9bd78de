/*
 * Writes a 40x30 pure red PNG to the cache directory and opens ImageFilterActivity on it, with the
 * path where the edit must be saved. The test then applies the first effect and presses Done. It
 * checks the RESULT_OK code and that the saved picture's centre pixel has the expected gray.
 * Native graphics mode makes the bitmap work produce real pixels, which the final pixel check
 * relies on.
 */
package com.mi.suliao.business.activity;

import static com.mi.suliao.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.mi.suliao.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFilterActivityTest {

    @Test
    public void blackAndWhiteSavesTheFilteredPicture() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File photo = new File(dir, "red.png");
        File saved = new File(dir, "edited.jpg");
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageFilterActivity editor = Robolectric.buildActivity(ImageFilterActivity.class, new Intent()
                .setData(Uri.fromFile(photo)).putExtra("extra_save_file_path", saved.getPath())).setup().get();
        // Polls until the filter button is enabled, which the test takes as the point the editor
        // is ready.
        waitFor(() -> editor.findViewById(R.id.filterBtn).isEnabled());

        // the effects follow "Original": the first is Black and white; then Done
        ((ViewGroup) editor.findViewById(R.id.effect_container)).getChildAt(1).performClick();
        // The effect click must have shown a dialog, or getLatestDialog gives null. The wait ends
        // when that dialog is no longer showing.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        ArrayList<View> done = new ArrayList<View>();
        // Searches under the view with that id for views whose text matches the localized Done
        // string; the first match is clicked.
        editor.findViewById(2131296544).findViewsWithText(done, editor.getString(R.string.done), View.FIND_VIEWS_WITH_TEXT);
        done.get(0).performClick();
        waitFor(editor::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Pixel (20, 15) is the centre of the 40x30 picture, and the expected colour has equal
        // channels, a gray.
        assertEquals(Color.rgb(76, 76, 76), BitmapFactory.decodeFile(saved.getPath()).getPixel(20, 15));
    }
}
