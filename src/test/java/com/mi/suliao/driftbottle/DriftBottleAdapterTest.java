package com.mi.suliao.driftbottle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mi.milink.sdk.account.MiAccountManager;
import com.mi.suliao.business.cache.DriftBottleCache;
import com.mi.suliao.business.event.DriftBottleMsgReadyEvent;
import com.mi.suliao.business.event.OldDriftBottleReadyEvent;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.model.DriftBottleMsg;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;
import com.mi.suliao.stub.server.MessagingServer;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriftBottleAdapterTest {
    private final List<Object> mEvents = new ArrayList<Object>();

    public void onEvent(DriftBottleMsgReadyEvent event) {
        mEvents.add(event);
    }

    public void onEvent(OldDriftBottleReadyEvent event) {
        mEvents.add(event);
    }

    /** Runs the main looper until the condition holds, for at most 300 rounds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void user2sBottleIsPulledAndMineReachesTheServer() throws Exception {
        EventBus.getDefault().register(this);
        long user2 = MessagingServer.get().addUser("+8613800000502");
        MessagingServer.get().throwBottle(user2, "anyone there?");
        long me = MessagingServer.get().addUser("+8613800000501");
        VTAccountManager.getInstance().setVoipAndSecurityAndServiceToken(me, "security", "token");
        VTAccountManager.getInstance().setActivated(true);
        VTAccountManager.getInstance().recordMyAccount();
        MiLinkClientAdapter.getsInstance().initCallBack();
        waitFor(() -> String.valueOf(me).equals(MiAccountManager.getInstance().getUserId())
                && MiLinkClientAdapter.getsInstance().getMilinkclient().isMiLinkLogined());

        // MiLink's status changes pull too; the server's 10 s gap between syncs is not waited for here
        DriftBottleCache.TIME_GAP = 0;
        DriftBottleCache cache = DriftBottleCache.getInstance();
        cache.pullDriftBottleMsg();
        waitFor(() -> mEvents.size() == 1);
        List<String> pulled = new ArrayList<String>();
        for (DriftBottleMsg msg = cache.nextDriftBottleMsg(); msg != null; msg = cache.nextDriftBottleMsg()) {
            pulled.add(msg.getFromId() + ":" + msg.getText());
        }
        assertTrue(pulled.contains(user2 + ":anyone there?"));

        // the throw blocks on MiLink, so the app makes it off the main thread
        Future<?> thrown = Executors.newSingleThreadExecutor().submit(() -> DriftBottleAdapter.getInstance().sendMessage(0L, 1, "hello sea"));
        waitFor(thrown::isDone);
        assertEquals("hello sea", cache.nextDriftBottleMsg().getText());
        // the server has it: my old bottles read back from it
        Future<?> oldPulled = Executors.newSingleThreadExecutor().submit(() -> DriftBottleAdapter.getInstance().pullOldMsg(me));
        waitFor(oldPulled::isDone);
        EventBus.getDefault().unregister(this);
        OldDriftBottleReadyEvent old = (OldDriftBottleReadyEvent) mEvents.get(mEvents.size() - 1);
        assertEquals("hello sea", old.getMsgList().get(0).getText());
    }
}
