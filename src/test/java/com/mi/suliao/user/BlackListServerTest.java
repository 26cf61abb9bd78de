package com.mi.suliao.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mi.milink.sdk.account.MiAccountManager;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;
import com.mi.suliao.preference.BlackListPreference;
import com.mi.suliao.stub.server.MessagingServer;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BlackListManager's requests: the server's blacklist and the local BlackListPreference agree. */
@RunWith(RobolectricTestRunner.class)
public class BlackListServerTest {

    /** The account saved as login saves it, and MiLink logged in with it. */
    @Before
    public void signIn() throws InterruptedException {
        long me = MessagingServer.get().addUser("+8613800000401");
        VTAccountManager.getInstance().setVoipAndSecurityAndServiceToken(me, "security", "token");
        VTAccountManager.getInstance().setActivated(true);
        VTAccountManager.getInstance().recordMyAccount();
        MiLinkClientAdapter.getsInstance().initCallBack();
        for (int i = 0; i < 300 && !(String.valueOf(me).equals(MiAccountManager.getInstance().getUserId())
                && MiLinkClientAdapter.getsInstance().getMilinkclient().isMiLinkLogined()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The blacklist calls block on MiLink, so the app makes them off the main thread. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        Future<T> result = Executors.newSingleThreadExecutor().submit(call);
        // the main looper runs meanwhile: MiLink's session answers on the shadow clock
        for (int i = 0; i < 300 && !result.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return result.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void addAndRemoveKeepServerAndPreferenceInStep() throws Exception {
        List<Long> user2 = Collections.singletonList(MessagingServer.get().addUser("+8613800000402"));
        BlackListManager manager = BlackListManager.getInstance();
        int before = offMain(manager::getBlackListSizeSync);

        assertTrue(offMain(() -> manager.addBlackListSync(user2)));
        assertEquals(1, BlackListPreference.getBlackListSize());
        assertEquals(before + 1, (int) offMain(manager::getBlackListSizeSync));

        assertTrue(offMain(() -> manager.deleteBlackListSync(user2)));
        assertEquals(0, BlackListPreference.getBlackListSize());
        assertEquals(before, (int) offMain(manager::getBlackListSizeSync));
    }

    @Test
    public void addAnsweredWithAnOlderTimestampLeavesTheCount() throws Exception {
        List<Long> user3 = Collections.singletonList(MessagingServer.get().addUser("+8613800000403"));
        BlackListPreference.setUnreadThreadWL(Long.MAX_VALUE);

        assertFalse(offMain(() -> BlackListManager.getInstance().addBlackListSync(user3)));
        assertEquals(0, BlackListPreference.getBlackListSize());
    }
}
