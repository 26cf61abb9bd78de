package com.mi.suliao.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;
import com.mi.suliao.preference.BlackListPreference;
import com.mi.suliao.stub.server.MessagingServer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlackListManagerTest {

    /** The account saved as login saves it, and MiLink logged in with it. */
    @Before
    public void signIn() throws InterruptedException {
        VTAccountManager.getInstance().setVoipAndSecurityAndServiceToken(
                MessagingServer.get().addUser("+8613800000401"), "security", "token");
        VTAccountManager.getInstance().setActivated(true);
        VTAccountManager.getInstance().recordMyAccount();
        MiLinkClientAdapter.getsInstance().initCallBack();
        long end = SystemClock.uptimeMillis() + 5000;
        while (!MiLinkClientAdapter.getsInstance().getMilinkclient().isMiLinkLogined() && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The blacklist calls block on MiLink, so the app makes them off the main thread. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get(20, TimeUnit.SECONDS);
    }

    @Test
    public void addAndRemoveKeepServerAndPreferenceInStep() throws Exception {
        List<Long> user2 = Collections.singletonList(MessagingServer.get().addUser("+8613800000402"));
        BlackListManager manager = BlackListManager.getInstance();

        assertTrue(offMain(() -> manager.addBlackListSync(user2)));
        assertEquals(1, BlackListPreference.getBlackListSize());
        assertEquals(1, (int) offMain(manager::getBlackListSizeSync));

        assertTrue(offMain(() -> manager.deleteBlackListSync(user2)));
        assertEquals(0, BlackListPreference.getBlackListSize());
        assertEquals(0, (int) offMain(manager::getBlackListSizeSync));
    }

    @Test
    public void addAnsweredWithAnOlderTimestampLeavesTheCount() throws Exception {
        List<Long> user3 = Collections.singletonList(MessagingServer.get().addUser("+8613800000403"));
        BlackListPreference.setUnreadThreadWL(Long.MAX_VALUE);

        assertFalse(offMain(() -> BlackListManager.getInstance().addBlackListSync(user3)));
        assertEquals(0, BlackListPreference.getBlackListSize());
    }
}
