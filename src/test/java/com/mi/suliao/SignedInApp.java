package com.mi.suliao;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.mi.suliao.business.MyCameraActivity;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;
import com.mi.suliao.stub.server.MessagingServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** A rule for the call tests: an account signed in on Wi-Fi with its main screen open, and a bounded wait. */
public final class SignedInApp extends ExternalResource {
    // The app's statics (EventBus and its main-thread poster, the singletons) outlive a test: after
    // it the screen is closed and the main looper is run until the work of other threads has landed.
    private ActivityController<MyCameraActivity> mScreen;

    @Override
    protected void after() {
        int[] rounds = {0};
        waitFor(() -> ++rounds[0] > 10);
        if (mScreen != null) {
            mScreen.pause().stop().destroy();
        }
        waitFor(() -> ++rounds[0] > 20);
    }

    /**
     * Registers the phone number with the messaging server, saves the account as login does (past
     * the tutorial), logs in to MiLink as the packet service does and opens the main screen.
     */
    public MyCameraActivity signIn(String phone) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        VTAccountManager account = VTAccountManager.getInstance();
        account.setVoipAndSecurityAndServiceToken(MessagingServer.get().addUser(phone), "security", "token");
        account.setActivated(true);
        account.setPhoneNumber(phone);
        account.setCountryCode("+86");
        account.recordMyAccount();
        account.setDisableShowTutorial();
        MiLinkClientAdapter.getsInstance().initCallBack();
        waitFor(() -> MiLinkClientAdapter.getsInstance().getMilinkclient().isMiLinkLogined());
        mScreen = Robolectric.buildActivity(MyCameraActivity.class).setup();
        return mScreen.get();
    }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
