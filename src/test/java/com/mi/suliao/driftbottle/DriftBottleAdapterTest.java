/*
 * Tests drift bottles in both directions through the stub server. Registered on the default
 * EventBus, the test records ready events in mEvents. It pulls a bottle another user threw, drains
 * the cache, then throws its own and reads it back through the pull of old bottles. Registration
 * comes before the first pull so the first ready event is not missed.
 */
package com.mi.suliao.driftbottle;

import static com.mi.suliao.SignedInApp.offMain;
import static com.mi.suliao.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mi.suliao.SignedInApp;
import com.mi.suliao.business.cache.DriftBottleCache;
import com.mi.suliao.business.event.DriftBottleMsgReadyEvent;
import com.mi.suliao.business.event.OldDriftBottleReadyEvent;
import com.mi.suliao.business.model.DriftBottleMsg;
import com.mi.suliao.stub.server.MessagingServer;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriftBottleAdapterTest {
    /**
     * Events of both types are kept in arrival order. The last one is later cast to the old-bottle
     * event.
     */
    private final List<Object> mEvents = new ArrayList<Object>();

    /**
     * EventBus finds subscribers by the public onEvent name and the parameter type, so these must
     * keep that signature.
     */
    public void onEvent(DriftBottleMsgReadyEvent event) {
        mEvents.add(event);
    }

    public void onEvent(OldDriftBottleReadyEvent event) {
        mEvents.add(event);
    }

    @Test
    public void user2sBottleIsPulledAndMineReachesTheServer() throws Exception {
        EventBus.getDefault().register(this);
        long user2 = MessagingServer.get().addUser("+8613800000502");
        // The bottle is thrown before signing in, so it is already waiting on the server at the
        // first pull.
        MessagingServer.get().throwBottle(user2, "anyone there?");
        long me = SignedInApp.signInAccount("+8613800000501");

        // MiLink's status changes pull too; the server's 10 s gap between syncs is not waited for here
        DriftBottleCache.TIME_GAP = 0;
        DriftBottleCache cache = DriftBottleCache.getInstance();
        cache.pullDriftBottleMsg();
        waitFor(() -> mEvents.size() == 1);
        List<String> pulled = new ArrayList<String>();
        // Draining until null collects every cached bottle, so the check uses contains rather than
        // a position.
        for (DriftBottleMsg msg = cache.nextDriftBottleMsg(); msg != null; msg = cache.nextDriftBottleMsg()) {
            pulled.add(msg.getFromId() + ":" + msg.getText());
        }
        assertTrue(pulled.contains(user2 + ":anyone there?"));

        // the throw blocks on MiLink, so the app makes it off the main thread
        offMain(() -> DriftBottleAdapter.getInstance().sendMessage(0L, 1, "hello sea"));
        // After the drain, the bottle just sent must be the next one in the cache.
        assertEquals("hello sea", cache.nextDriftBottleMsg().getText());
        // the server has it: my old bottles read back from it
        offMain(() -> DriftBottleAdapter.getInstance().pullOldMsg(me));
        EventBus.getDefault().unregister(this);
        OldDriftBottleReadyEvent old = (OldDriftBottleReadyEvent) mEvents.get(mEvents.size() - 1);
        assertEquals("hello sea", old.getMsgList().get(0).getText());
    }
}
