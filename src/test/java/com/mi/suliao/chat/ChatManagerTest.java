/*
 * Runs ChatManager's sending and receiving against the stub MessagingServer, with the app's MiLink
 * session logged in. Before each test, the session is logged off, an account is saved and the
 * login is awaited. After each test, it is logged off again. Incoming texts are sent by the
 * server, and the tests wait for ThreadDao to show the conversation, because delivery happens on
 * other threads. Outgoing texts are built as the compose screen builds them and sent through
 * sendChatMessage. Server-side state is checked by handing the server a syncunread packet
 * directly.
 */
package com.mi.suliao.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.suliao.SignedInApp;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.database.ChatMessageDao;
import com.mi.suliao.business.database.ThreadDao;
import com.mi.suliao.business.database.UserDao;
import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.database.pojo.Thread;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.fragment.MessageFeedsFragment;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;
import com.mi.suliao.milinkclient.VoipMnsPacketDispatcher;
import com.mi.suliao.proto.MessageProto;
import com.mi.suliao.stub.server.MessagingServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatManagerTest {
    /**
     * One server instance is shared with the app. Each test adds users with its own numbers so
     * their messages and threads do not mix.
     */
    private final MessagingServer server = MessagingServer.get();
    private long me;

    /** Signs in as the app does once login has given it the account, and waits for MiLink's login. */
    @Before
    public void signIn() throws Exception {
        // an earlier test may have left the session logged in as someone else
        MiLinkClientAdapter.getsInstance().getMilinkclient().logoff();
        // The logoff is awaited so the login awaited below cannot be the old session's.
        waitFor(() -> !MiLinkClientAdapter.getsInstance().getMilinkclient().isMiLinkLogined());
        me = SignedInApp.saveAccount("+8613800000200");
        // Saving the account is what starts the login, so the test waits for it.
        waitFor(() -> MiLinkClientAdapter.getsInstance().getMilinkclient().isMiLinkLogined());
    }

    @After
    public void signOff() throws Exception {
        MiLinkClientAdapter.getsInstance().getMilinkclient().logoff();
        waitFor(() -> !MiLinkClientAdapter.getsInstance().getMilinkclient().isMiLinkLogined());
    }

    /**
     * Wraps SignedInApp.waitFor so a check may throw checked exceptions, such as parseFrom's. Any
     * exception fails the test as an AssertionError.
     */
    private static void waitFor(Callable<Boolean> done) {
        SignedInApp.waitFor(() -> {
            try {
                return done.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Builds and stores a text as the compose screen does, and has ChatManager send it. */
    private ChatMessage sendText(long target, String text) {
        ChatMessage chat = new ChatMessage();
        chat.setTarget(target);
        // Buddy type 0 matches the one-to-one threads read with getThreadByTarget(target, 0).
        // Group threads use 1 in the last test.
        chat.setBuddyType(0);
        chat.setSender(me);
        chat.setOutboundStatus(1);
        Attachment att = new Attachment();
        att.mimeType = "text/plain";
        att.text = text;
        chat.setContent(att);
        // Stored before sending, as the compose screen does. sentTextIsAckedAndUser2ReadsIt later
        // compares this object's msg id with the sent row's.
        ChatMessageDao.getInstance().insert(chat);
        ChatManager.getInstance().sendChatMessage(chat);
        return chat;
    }

    @Test
    public void textFromUser2ArrivesAsUnread() throws Exception {
        long user2 = server.addUser("+8613800000201");
        User friend = new User();
        friend.setVoipID(user2);
        friend.setType(2);
        friend.setName("User 2");
        // User 2 is stored locally before the message arrives, which the notification check below
        // depends on.
        UserDao.getInstance().insert(friend);
        long seq = server.sendText(user2, me, "hello");
        // Delivery runs on other threads, so the test waits for the thread row to appear.
        waitFor(() -> ThreadDao.getInstance().getThreadByTarget(user2, 0) != null);

        Thread thread = ThreadDao.getInstance().getThreadByTarget(user2, 0);
        assertEquals(1, thread.getUnreadCount());
        ChatMessage last = thread.getLastMsg().getMessage();
        // The stored message keeps the seq the server gave it.
        assertEquals(seq, last.getSeq());
        assertEquals(user2, last.getSender());
        assertEquals("hello", last.getFirstContent().text);
        assertTrue(last.isInbound() && last.isUnread());
        NotificationManager nm = (NotificationManager) GlobalData.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // user 2 is a friend: the new message is also notified
        waitFor(() -> shadowOf(nm).size() == 1);
    }

    @Test
    public void pushForSomeoneElseOrAlreadyStoredIsDropped() throws Exception {
        long user2 = server.addUser("+8613800000202");
        long seq = server.sendText(user2, me, "one");
        waitFor(() -> ThreadDao.getInstance().getThreadByTarget(user2, 0) != null);

        List<PacketData> packets = new ArrayList<PacketData>();
        // Two pushes are built: one for me repeating the seq already stored, and one addressed to
        // user 2 with a new seq. Both must be dropped.
        for (long to : new long[]{me, user2}) {
            PacketData push = new PacketData();
            push.setCommand("on.usermsg.pushmsg");
            push.setData(MessageProto.PushMsg.newBuilder().setTo(to).setTargetId(user2)
                    .setMsg(MessageProto.Message.newBuilder().setFrom(user2).setSeq(to == me ? seq : seq + 1000)
                            .addBody(MessageProto.Body.newBuilder().setMimetype("text/plain").setText("again")))
                    .build().toByteArray());
            packets.add(push);
        }
        VoipMnsPacketDispatcher.getInstance().processReceivePacket(packets);
        // handled after the two above, on the same threads
        server.sendText(user2, me, "two");
        // Two unread means "one" and "two". If either push had been stored, the count would be 3.
        waitFor(() -> ThreadDao.getInstance().getThreadByTarget(user2, 0).getUnreadCount() == 2);

        Cursor c = ChatMessageDao.getInstance().query(ChatMessageDao.FULL_PROJECTION, "target = ? AND buddy_type = 0",
                new String[]{String.valueOf(user2)}, null);
        // Exactly two rows exist for user 2's conversation, so neither push added a message.
        assertEquals(2, c.getCount());
        c.close();
        assertEquals("two", ThreadDao.getInstance().getThreadByTarget(user2, 0).getLastMsg().getMessage().getFirstContent().text);
    }

    @Test
    public void sentTextIsAckedAndUser2ReadsIt() throws Exception {
        long user2 = server.addUser("+8613800000203");
        ChatMessage chat = sendText(user2, "hi 2");
        // The test waits until the server's ack marks the stored row as sent.
        waitFor(() -> ThreadDao.getInstance().getThreadByTarget(user2, 0).getLastMsg().getMessage().isSent());

        ChatMessage sent = ThreadDao.getInstance().getThreadByTarget(user2, 0).getLastMsg().getMessage();
        assertEquals(chat.getMsgId(), sent.getMsgId());
        // A seq above 0 shows the server's ack filled it in.
        assertTrue(sent.getSeq() > 0);
        assertFalse(sent.isSendFailed() || sent.isUnread());

        // Asks the server, as user 2's client would, for user 2's unread messages, which should
        // hold mine.
        PacketData sync = new PacketData();
        sync.setCommand("on.usermsg.syncunread");
        sync.setData(MessageProto.SyncUnreadRequest.newBuilder().setFrom(user2).setRid(1).build().toByteArray());
        MessageProto.Unread unread = MessageProto.SyncUnreadResponse.parseFrom(server.handle(sync).getData()).getUnread(0);
        // The unread entry's target is me, the conversation user 2 sees.
        assertEquals(me, unread.getTargetId());
        assertEquals(sent.getSeq(), unread.getMsg(0).getSeq());
        assertEquals("hi 2", unread.getMsg(0).getBody(0).getText());
    }

    @Test
    public void textTheServerRefusesIsMarkedFailed() throws Exception {
        // This target is not registered with the stub server, so the send is refused.
        sendText(424242L, "lost"); // no such account
        waitFor(() -> ThreadDao.getInstance().getThreadByTarget(424242L, 0).getLastMsg().getMessage().isSendFailed());
        // A message marked failed is not also marked sent.
        assertFalse(ThreadDao.getInstance().getThreadByTarget(424242L, 0).getLastMsg().getMessage().isSent());
    }

    @Test
    public void readingTheConversationAcksItsUnread() throws Exception {
        long user2 = server.addUser("+8613800000204");
        UserCache.getInstance().getUserByVoipIdAndNew(user2, "+8613800000204");
        // sent while the app is offline: it waits on the server until the app syncs
        server.setSignedIn(0);
        server.sendText(user2, me, "while away");
        // Signing me back in on the server lets the sync below reach me.
        server.setSignedIn(me);
        // The app missed the push while offline, so it pulls unread threads itself.
        ChatManager.getInstance().sendSyncUnreadThreadRequestAsync(0);
        waitFor(() -> ThreadDao.getInstance().getThreadByTarget(user2, 0) != null);
        assertEquals(1, ThreadDao.getInstance().getThreadByTarget(user2, 0).getUnreadCount());

        // Sends the read ack for the one-to-one conversation with user 2.
        MessageFeedsFragment.sendReadAck(user2, 0, false);
        PacketData sync = new PacketData();
        sync.setCommand("on.usermsg.syncunread");
        sync.setData(MessageProto.SyncUnreadRequest.newBuilder().setFrom(me).setRid(1).build().toByteArray());
        // The ack goes out asynchronously, so the server's unread list for me is polled until it
        // is empty.
        waitFor(() -> MessageProto.SyncUnreadResponse.parseFrom(server.handle(sync).getData()).getUnreadCount() == 0);
        Thread thread = ThreadDao.getInstance().getThreadByTarget(user2, 0);
        // The local thread and its last message are marked read as well.
        assertEquals(0, thread.getUnreadCount());
        assertFalse(thread.getLastMsg().getMessage().isUnread());
    }

    @Test
    public void groupTextArrivesInTheGroupConversation() throws Exception {
        long user2 = server.addUser("+8613800000205");
        long group = server.createGroup(user2, me);
        server.sendGroupText(user2, group, "hi all");
        // Group conversations are stored under buddy type 1, with the group id as the target.
        waitFor(() -> ThreadDao.getInstance().getThreadByTarget(group, 1) != null);

        Thread thread = ThreadDao.getInstance().getThreadByTarget(group, 1);
        assertEquals(1, thread.getUnreadCount());
        // The group is the thread's target, and the message's sender is still user 2.
        assertEquals(user2, thread.getLastMsg().getMessage().getSender());
        assertEquals("hi all", thread.getLastMsg().getMessage().getFirstContent().text);
    }
}
