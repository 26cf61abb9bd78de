package com.mi.suliao.milinkclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.proto.MessageProto;
import com.mi.suliao.stub.server.MessagingServer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiLinkClientAdapterTest {

    @Test
    public void sentPacketIsAnsweredByTheServer() throws Exception {
        long me = MessagingServer.get().addUser("+8613800000101");
        MiLinkClientAdapter adapter = MiLinkClientAdapter.getsInstance();
        // as the app stores the account after login: the change event starts MiLink's login
        VTAccountManager.getInstance().setVoipAndSecurityAndServiceToken(me, "security", "token");
        VTAccountManager.getInstance().setActivated(true);
        VTAccountManager.getInstance().recordMyAccount();
        long end = SystemClock.uptimeMillis() + 5000;
        while (!adapter.getMilinkclient().isMiLinkLogined() && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(adapter.getMilinkclient().isMiLinkLogined());

        PacketData packet = new PacketData();
        packet.setCommand("on.usermsg.syncunread");
        packet.setData(MessageProto.SyncUnreadRequest.newBuilder().setFrom(me).setRid(1).build().toByteArray());
        // sendSync blocks, so the app calls it off the main thread
        ExecutorService sender = Executors.newSingleThreadExecutor();
        PacketData rsp = sender.submit(() -> adapter.sendSync(packet, 3000)).get(10, TimeUnit.SECONDS);
        assertNotNull(rsp);
        assertEquals("on.usermsg.syncunread", rsp.getCommand());
        assertEquals(me, MessageProto.SyncUnreadResponse.parseFrom(rsp.getData()).getTo());

        // a command the server fails on comes back as a failure: no response
        PacketData bad = new PacketData();
        bad.setCommand("on.nosuch.command");
        assertNull(sender.submit(() -> adapter.sendSync(bad, 3000)).get(10, TimeUnit.SECONDS));
        sender.shutdown();
    }
}
