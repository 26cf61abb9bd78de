/*
 * Checks the main screen's manual update path against the loopback HTTP server. The activity's
 * start-up check has to finish first, leaving the remote version at 1, before the server is given
 * a forced release 2. Tapping the update view then shows a dialog titled with the version name,
 * which the back key does not dismiss. The dialog's positive button starts an activity for the
 * release's download link.
 */
package com.mi.suliao.business.task;

import static com.mi.suliao.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.mi.suliao.R;
import com.mi.suliao.SignedInApp;
import com.mi.suliao.business.MiVTalkMainActivity;
import com.mi.suliao.business.manager.VersionCheckManager;
import com.mi.suliao.stub.http.LoopbackHttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTaskTest {

    @Test
    public void checkForUpdatesOffersTheServersForcedRelease() throws Exception {
        SignedInApp.saveAccount("+8613800001301");
        // the floating-window prompt would otherwise open if the check at start outlasts its delay
        ShadowSettings.setCanDrawOverlays(true);
        MiVTalkMainActivity main = Robolectric.setupActivity(MiVTalkMainActivity.class);
        // the check at start (on Wi-Fi) finds nothing newer than the installed version 1
        waitFor(() -> VersionCheckManager.getInstance().getRemoteVersion() == 1);
        // The last argument marks the release as forced, which is why pressing back below leaves
        // the dialog open.
        LoopbackHttpServer.setRelease(2, "2.0", "http://download.example/suliao-2.0.apk", "Faster calls", true);

        main.findViewById(R.id.update).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("2.0", shadowOf(offer).getTitle().toString());
        offer.onBackPressed();
        // A forced update cannot be dismissed with back, so the dialog is still showing.
        assertTrue(offer.isShowing());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the button's handler run and start the next activity.
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent's data is the download link given to setRelease.
        assertEquals("http://download.example/suliao-2.0.apk", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
