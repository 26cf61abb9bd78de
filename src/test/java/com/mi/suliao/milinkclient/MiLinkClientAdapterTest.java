package com.mi.suliao.milinkclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;


import com.mi.milink.sdk.aidl.PacketData;
import com.mi.suliao.SignedInApp;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.proto.MessageProto;
import com.mi.suliao.stub.server.MessagingServer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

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
        SignedInApp.waitFor(() -> adapter.getMilinkclient().isMiLinkLogined());

        PacketData packet = new PacketData();
        packet.setCommand("on.usermsg.syncunread");
        packet.setData(MessageProto.SyncUnreadRequest.newBuilder().setFrom(me).setRid(1).build().toByteArray());
        // sendSync blocks, so the app calls it off the main thread
        ExecutorService sender = Executors.newSingleThreadExecutor();
        Future<PacketData> answer = sender.submit(() -> adapter.sendSync(packet, 3000));
        SignedInApp.waitFor(answer::isDone);
        PacketData rsp = answer.get();
        assertNotNull(rsp);
        assertEquals("on.usermsg.syncunread", rsp.getCommand());
        assertEquals(me, MessageProto.SyncUnreadResponse.parseFrom(rsp.getData()).getTo());

        // a command the server fails on comes back as a failure: no response
        PacketData bad = new PacketData();
        bad.setCommand("on.nosuch.command");
        Future<PacketData> none = sender.submit(() -> adapter.sendSync(bad, 3000));
        SignedInApp.waitFor(none::isDone);
        assertNull(none.get());
        sender.shutdown();
    }
}
