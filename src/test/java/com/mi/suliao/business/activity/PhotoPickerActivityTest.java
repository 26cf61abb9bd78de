/*
 * Registers Photos under the "media" authority, so the picker reads these fake images instead of
 * the device's media store. The test waits for the camera grid, opens the album page and taps the
 * Trip row, then presses back before that album's photos arrive. It checks that tapping the camera
 * grid's first item still starts an activity with only the camera photo. Photos answers the album
 * query, which has no arguments, with two bucket rows, and a bucket query with every photo whose
 * values contain args[0].
 */
package com.mi.suliao.business.activity;

import static com.mi.suliao.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mi.suliao.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickerActivityTest {

    @Test
    public void backBeforeTheAlbumLoadsLeavesTheCameraGridWithTheCameraPhotos() {
        Robolectric.setupContentProvider(Photos.class, "media");
        PhotoPickerActivity screen = Robolectric.buildActivity(PhotoPickerActivity.class).setup().get();
        ViewGroup pager = screen.findViewById(R.id.container);
        // The second pager child holds both lists: the camera grid first, then the album list.
        ListView cameraGrid = (ListView) ((ViewGroup) pager.getChildAt(1)).getChildAt(0);
        ListView albums = (ListView) ((ViewGroup) pager.getChildAt(1)).getChildAt(1);
        // The camera grid has header views, so its adapter is wrapped; the wrapped adapter counts
        // only photo rows.
        ListAdapter camera = ((HeaderViewListAdapter) cameraGrid.getAdapter()).getWrappedAdapter();
        ListAdapter album = ((ListView) screen.findViewById(R.id.photo_detail_list)).getAdapter();
        // The camera bucket holds a single photo, so a count of 1 means the camera load has
        // arrived.
        waitFor(() -> camera.getCount() == 1);

        // the album page, its "Trip" row (the list's header comes first), and back before the album's photos arrive
        ((ViewGroup) pager.getChildAt(0)).getChildAt(1).performClick();
        // 3 rows are the list header plus the two albums.
        waitFor(() -> albums.getCount() == 3);
        // Position 2 is Trip: header at 0, Camera at 1, Trip at 2.
        albums.performItemClick(null, 2, 0);
        screen.onBackPressed();
        // Waits until the late album result has reached one of the two adapters before the camera
        // grid is checked.
        waitFor(() -> album.getCount() == 2 || camera.getCount() == 2);

        // Position 0 of the wrapped adapter is the first photo row, with no header in front.
        camera.getView(0, null, cameraGrid).findViewById(R.id.item1).performClick();
        // Only the camera photo's path is expected, so Trip's photos did not end up in the camera
        // grid.
        assertEquals(Arrays.asList("/sdcard/DCIM/Camera/1.jpg"),
                shadowOf(screen).getNextStartedActivity().getStringArrayListExtra("extra_image_list"));
    }

    /** MediaStore's images: one in the camera bucket, four in "Trip"; with no arguments, the albums. */
    public static class Photos extends ContentProvider {
        /**
         * A bucket query adds these four-value rows, and MatrixCursor.addRow throws unless the
         * caller's projection has exactly four columns. The album rows below have five values, so
         * the album query needs five.
         */
        private static final Object[][] PHOTOS = {{1, "/sdcard/DCIM/Camera/1.jpg", "cam", "Camera"},
            {2, "/sdcard/Trip/2.jpg", "trip", "Trip"}, {3, "/sdcard/Trip/3.jpg", "trip", "Trip"},
            {4, "/sdcard/Trip/4.jpg", "trip", "Trip"}, {5, "/sdcard/Trip/5.jpg", "trip", "Trip"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            // No selection arguments means the album listing. Each album row carries the path of
            // its bucket's first photo from PHOTOS.
            if (args == null) {
                rows.addRow(new Object[] {1, 1, PHOTOS[0][1], "cam", "Camera"});
                rows.addRow(new Object[] {4, 2, PHOTOS[1][1], "trip", "Trip"});
            }
            for (Object[] photo : PHOTOS) {
                // Matching on any value means args[0] equal to "trip" or "Trip" returns all four
                // Trip photos.
                if (args != null && Arrays.asList(photo).contains(args[0])) {
                    rows.addRow(photo);
                }
            }
            return rows;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining methods answer with no type, no inserted row and no affected rows.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
