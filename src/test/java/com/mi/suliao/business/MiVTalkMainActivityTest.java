/*
 * Tests the main activity for a signed-in account, each test saving its own phone number through
 * SignedInApp.saveAccount. The first grants the contacts permission, starts the activity and polls
 * the services it started until ContactsUploadService appears, then checks the first-upload flag
 * on that intent. The second fakes a phone with Wi-Fi disconnected and no mobile network at all,
 * and checks that the activity does not close itself.
 */
package com.mi.suliao.business;

import static com.mi.suliao.SignedInApp.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mi.suliao.SignedInApp;
import com.mi.suliao.contacts.ContactsUploadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MiVTalkMainActivityTest {

    @Test
    public void mainScreenOfAnActiveAccountStartsTheFirstContactsUpload() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so the permission is already held when setup runs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        SignedInApp.saveAccount("+8613800000601");
        Robolectric.buildActivity(MiVTalkMainActivity.class).setup();
        // A one-element array lets the lambda keep what it finds, since a lambda may only capture
        // effectively final locals.
        Intent[] upload = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedService();
            // Each poll consumes one started service and skips any other service. Once found, the
            // intent is kept, because later polls return null or other services.
            upload[0] = i != null && ContactsUploadService.class.getName().equals(i.getComponent().getClassName()) ? i : upload[0];
            return upload[0] != null;
        });
        // The default of false makes a missing extra fail the test.
        assertTrue(upload[0].getBooleanExtra("extra_is_first_upload", false));
    }

    @Test
    public void mainScreenOpensWithWifiOffOnAPhoneWithoutMobileData() {
        SignedInApp.saveAccount("+8613800000602");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Wi-Fi entry is built as DISCONNECTED with type TYPE_WIFI, subtype 0 and isAvailable
        // true.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // a Wi-Fi-only device has no mobile network at all
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        MiVTalkMainActivity main = Robolectric.buildActivity(MiVTalkMainActivity.class).setup().get();
        // isFinishing false means the activity stayed open with no network at all.
        assertFalse(main.isFinishing());
    }
}
