/*
 * Checks how a call from user2 is handled after the signed-in account blacklists user2, and after
 * it blacklists and then removes them. Blacklist changes run synchronously on the thread pool
 * while the test polls for their result. The messaging server then places the incoming call, and
 * the outcome is read from the intercept table or from CallStateManager.
 */
package com.mi.suliao.user;

import static com.mi.suliao.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.mi.suliao.SignedInApp;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.database.InterceptThreadDao;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.chat.ChatManager;
import com.mi.suliao.controller.CallState;
import com.mi.suliao.controller.CallStateManager;
import com.mi.suliao.stub.server.MessagingServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class BlackListManagerTest {
    @Rule
    public final SignedInApp app = new SignedInApp();
    private final MessagingServer server = MessagingServer.get();

    @Test
    public void callFromABlacklistedUserIsIntercepted() {
        app.signIn("+8613900000301");
        long user2 = server.addUser("+8613900000302");
        AtomicBoolean added = new AtomicBoolean();
        ThreadPool.runOnPool(() -> added.set(BlackListManager.getInstance().addBlackListSync(Collections.singletonList(user2))));
        waitFor(added::get);

        // Here the server's call returns 0; in the other test its result is the room that hangUp
        // needs.
        assertEquals(0, server.call(user2, VTAccountManager.getInstance().getVoipIdAsLong(), true));
        // The intercepted call is looked for only after an unread thread sync is requested; the
        // wait then holds until one intercept row has user2 as its target.
        ChatManager.getInstance().sendSyncUnreadThreadRequestAsync(2);
        waitFor(() -> {
            try (Cursor c = InterceptThreadDao.getInstance().query(null, "target=?", new String[] {String.valueOf(user2)}, null)) {
                return c.getCount() == 1;
            }
        });
        // The call state is still idle at the end.
        assertTrue(CallStateManager.getsInstance().isIdle());
    }

    @Test
    public void callFromAUserTakenOffTheBlacklistRings() {
        app.signIn("+8613900000311");
        long user2 = server.addUser("+8613900000312");
        AtomicBoolean done = new AtomicBoolean();
        // With && the delete runs only if the add succeeded, and done is true only when both did.
        ThreadPool.runOnPool(() -> done.set(BlackListManager.getInstance().addBlackListSync(Collections.singletonList(user2))
                && BlackListManager.getInstance().deleteBlackListSync(Collections.singletonList(user2))));
        waitFor(done::get);

        long room = server.call(user2, VTAccountManager.getInstance().getVoipIdAsLong(), false);
        waitFor(() -> CallStateManager.getsInstance().getCallState() == CallState.RINGING);
        server.hangUp(user2, room);
        waitFor(CallStateManager.getsInstance()::isIdle);
    }
}
