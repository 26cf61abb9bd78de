package com.mi.suliao;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.mi.milink.sdk.account.MiAccountManager;
import com.mi.suliao.business.MyCameraActivity;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;
import com.mi.suliao.stub.server.MessagingServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/** A rule: an account signed in on Wi-Fi with its main screen open; and the shared sign-in and bounded waits. */
public final class SignedInApp extends ExternalResource {
    // The app's statics (EventBus and its main-thread poster, the singletons) outlive a test: after
    // it the screens are closed and the main looper is run until the work of other threads has landed.
    private final List<ActivityController<?>> mScreens = new ArrayList<>();

    @Override
    protected void after() {
        int[] rounds = {0};
        // refreshes that closed screens' fragments had posted would run on detached views
        GlobalData.globalUIHandler.removeCallbacksAndMessages(null);
        waitFor(() -> ++rounds[0] > 10);
        for (ActivityController<?> screen : mScreens) {
            screen.pause().stop().destroy();
            GlobalData.globalUIHandler.removeCallbacksAndMessages(null);
        }
        waitFor(() -> ++rounds[0] > 20);
    }

    /**
     * Registers the phone number with the messaging server and saves the account on Wi-Fi as login
     * does; returns its voip id. MiLink logs in only if its adapter is there to hear the change.
     */
    public static long saveAccount(String phone) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        long me = MessagingServer.get().addUser(phone);
        VTAccountManager account = VTAccountManager.getInstance();
        account.setVoipAndSecurityAndServiceToken(me, "security", "token");
        account.setActivated(true);
        account.setPhoneNumber(phone);
        account.setCountryCode("+86");
        account.recordMyAccount();
        return me;
    }

    /** Saves the account, logs in to MiLink as the packet service does and waits until it is in as it. */
    public static long signInAccount(String phone) {
        long me = saveAccount(phone);
        MiLinkClientAdapter.getsInstance().initCallBack();
        waitFor(() -> String.valueOf(me).equals(MiAccountManager.getInstance().getUserId())
                && MiLinkClientAdapter.getsInstance().getMilinkclient().isMiLinkLogined());
        return me;
    }

    /** Signs the account in (past the tutorial) and opens the main screen. */
    public MyCameraActivity signIn(String phone) {
        signInAccount(phone);
        VTAccountManager.getInstance().setDisableShowTutorial();
        return open(MyCameraActivity.class, null);
    }

    /** Opens the screen as the system does for the intent (null: the plain one); it is closed after the test. */
    public <T extends Activity> T open(Class<T> screen, Intent intent) {
        mScreens.add(0, Robolectric.buildActivity(screen, intent).setup());
        return screen.cast(mScreens.get(0).get());
    }

    /** Runs a call that blocks on MiLink off the main thread, as the app does, and returns its result. */
    public static <T> T offMain(Callable<T> call) throws Exception {
        Future<T> result = Executors.newSingleThreadExecutor().submit(call);
        waitFor(result::isDone);
        return result.get();
    }

    /** The same for a call without a result. */
    public static void offMain(Runnable run) throws Exception {
        offMain(Executors.callable(run));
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
