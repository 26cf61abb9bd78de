/*
 * Checks where the launcher leads after its splash. Without an account it opens LoginActivity
 * showing GetVoipTicketFragment; with a saved account it opens MiVTalkMainActivity with four tabs
 * and the thread list current. loggedOff runs before every test because the account manager is a
 * singleton that persists between tests. afterSplash advances past the splash, asserts the
 * launcher finished, and launches the recorded next activity itself.
 */
package com.mi.suliao.business.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.SignedInApp;
import com.mi.suliao.business.MiVTalkMainActivity;
import com.mi.suliao.business.fragment.GetVoipTicketFragment;
import com.mi.suliao.business.fragment.ThreadListFragment;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.view.VoipTabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Before
    public void loggedOff() {
        // the account manager outlives a test: log off as the settings screen does
        VTAccountManager.getInstance().clearAccount();
        VTAccountManager.getInstance().recordMyAccount();
    }

    /** Starts LauncherActivity, runs past its splash and starts the activity it opened. */
    private static Activity afterSplash() {
        Activity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // idleFor advances the virtual clock and runs the tasks due within 1600 ms. If the splash
        // has not ended by then, the two assertions below fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        try {
            // Robolectric only records the started intent, so the activity is built from its class
            // name with that same intent.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Runs tasks posted during setup before the caller inspects views and fragments.
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            // A class name that cannot be loaded fails the test as an assertion error.
            throw new AssertionError(e);
        }
    }

    @Test
    public void withoutAccountOpensLogin() {
        Activity activity = afterSplash();
        assertTrue(activity instanceof LoginActivity);
        assertTrue(((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(android.R.id.content) instanceof GetVoipTicketFragment);
        assertNotNull(activity.findViewById(R.id.phone_num_input));
    }

    @Test
    public void withActivatedAccountOpensMainWithTabs() {
        // saved as RestApiCallUtils.activateVoip saves the account after login
        SignedInApp.saveAccount("+8613800138000");

        Activity activity = afterSplash();
        assertTrue(activity instanceof MiVTalkMainActivity);
        VoipTabHost tabs = (VoipTabHost) activity.findViewById(R.id.main_tab_host);
        // The expected labels, in tab order.
        int[] names = {R.string.tab_host_message_string, R.string.tab_host_contacts_string,
                R.string.tab_host_discover_string, R.string.tab_host_setting_string};
        assertEquals(names.length, tabs.getTabWidget().getChildCount());
        for (int i = 0; i < names.length; i++) {
            // Each tab's label view is looked up by id inside that tab and compared with the label
            // at the same index.
            assertEquals(activity.getString(names[i]), ((TextView) tabs.getTabWidget().getChildAt(i)
                    .findViewById(2131296579)).getText().toString());
        }
        // The thread list must be the current tab right after start and already attached.
        assertTrue(tabs.getCurrentFragment() instanceof ThreadListFragment);
        assertTrue(tabs.getCurrentFragment().isAdded());
    }
}
