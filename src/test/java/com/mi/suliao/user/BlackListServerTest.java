/*
 * Checks blacklist add and delete against both the server's count and BlackListPreference. It also
 * checks that an add made with the unread-thread value at its maximum returns false. Each sync
 * call runs through offMain, which returns the call's result.
 */
package com.mi.suliao.user;

import static com.mi.suliao.SignedInApp.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mi.suliao.SignedInApp;
import com.mi.suliao.preference.BlackListPreference;
import com.mi.suliao.stub.server.MessagingServer;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BlackListManager's requests: the server's blacklist and the local BlackListPreference agree. */
@RunWith(RobolectricTestRunner.class)
public class BlackListServerTest {

    /** The account saved as login saves it, and MiLink logged in with it. */
    @Before
    public void signIn() {
        SignedInApp.signInAccount("+8613800000401");
    }

    @Test
    public void addAndRemoveKeepServerAndPreferenceInStep() throws Exception {
        List<Long> user2 = Collections.singletonList(MessagingServer.get().addUser("+8613800000402"));
        BlackListManager manager = BlackListManager.getInstance();
        // Server counts are compared with this starting value, while the preference count is
        // checked as exactly 1 and then 0.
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
        // Long.MAX_VALUE is the largest long; with it stored, the add returns false and the
        // preference count stays 0.
        BlackListPreference.setUnreadThreadWL(Long.MAX_VALUE);

        assertFalse(offMain(() -> BlackListManager.getInstance().addBlackListSync(user3)));
        assertEquals(0, BlackListPreference.getBlackListSize());
    }
}
