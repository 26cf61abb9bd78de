package com.mi.suliao.milinkclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.suliao.SignedInApp;
import com.mi.suliao.proto.GroupProto;
import com.mi.suliao.proto.MessageProto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiLinkClientAdapterTest {

    @Test
    public void sentPacketIsAnsweredByTheServer() throws Exception {
        MiLinkClientAdapter adapter = MiLinkClientAdapter.getsInstance();
        // as the app stores the account after login: the change event starts MiLink's login
        long me = SignedInApp.saveAccount("+8613800000101");
        SignedInApp.waitFor(() -> adapter.getMilinkclient().isMiLinkLogined());

        PacketData packet = new PacketData();
        packet.setCommand("on.usermsg.syncunread");
        packet.setData(MessageProto.SyncUnreadRequest.newBuilder().setFrom(me).setRid(1).build().toByteArray());
        // sendSync blocks, so the app calls it off the main thread
        PacketData rsp = SignedInApp.offMain(() -> adapter.sendSync(packet, 3000));
        assertNotNull(rsp);
        assertEquals("on.usermsg.syncunread", rsp.getCommand());
        assertEquals(me, MessageProto.SyncUnreadResponse.parseFrom(rsp.getData()).getTo());

        // an ack is answered too, as the group push's ack that the app sends with sendSync
        PacketData ack = new PacketData();
        ack.setCommand("on.group.pushack");
        ack.setData(GroupProto.PushAckRequest.newBuilder().setFromVuid(me).setGroupId(1).build().toByteArray());
        assertNotNull(SignedInApp.offMain(() -> adapter.sendSync(ack, 3000)));

        // a command the server fails on comes back as a failure: no response
        PacketData bad = new PacketData();
        bad.setCommand("on.nosuch.command");
        assertNull(SignedInApp.offMain(() -> adapter.sendSync(bad, 3000)));
    }
}
