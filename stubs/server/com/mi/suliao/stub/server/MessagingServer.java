// Replacement of the messaging server for runs and tests: it runs in the app's process behind the
// MiLink stand-in (com.mi.milink.sdk.session.SessionManager), answers every command the app sends
// from a small in-memory state and pushes what is addressed to the signed-in user. The other
// users of a chat or a call are played through the public methods below.
package com.mi.suliao.stub.server;

import com.google.protobuf.Empty;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.proto.MessageProto;
import com.mi.suliao.proto.SignalProto;

import java.util.ArrayList;
import java.util.List;

public final class MessagingServer {
    public interface PushListener {
        void onPush(PacketData push);
    }

    private static MessagingServer sInstance;

    final Accounts accounts = new Accounts(this);
    final Chats chats = new Chats(this);
    final Groups groups = new Groups(this);
    final Signals signals = new Signals(this);
    private PushListener mPushListener;
    private long mSignedIn;
    private long mLastId = 100000;
    private long mLastTime;

    public static synchronized MessagingServer get() {
        if (sInstance == null) {
            sInstance = new MessagingServer();
        }
        return sInstance;
    }

    private MessagingServer() {
    }

    /**
     * Answers one packet of the connection: the response has the request's command and seq, and
     * an empty body for the commands whose answer carries nothing (acks, reports).
     */
    public synchronized PacketData handle(PacketData request) {
        String cmd = request.getCommand();
        byte[] data = request.getData() == null ? new byte[0] : request.getData();
        MessageLite rsp;
        try {
            if (cmd.startsWith("on.signal")) {
                rsp = signals.handle(cmd, data);
            } else if (cmd.startsWith("on.group.")) {
                rsp = groups.handle(cmd, data);
            } else if (cmd.startsWith("on.usermsg.") || cmd.startsWith("on.groupmsg.")
                    || cmd.startsWith("on.sysmsg.") || cmd.startsWith("on.bottlemsg.")) {
                rsp = chats.handle(cmd, data);
            } else {
                rsp = accounts.handle(cmd, data);
            }
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException("malformed " + cmd, e);
        }
        if (rsp == null) {
            rsp = Empty.getDefaultInstance();
        }
        VoipLog.v("MessagingServer " + cmd + " -> " + rsp);
        PacketData response = new PacketData();
        response.setCommand(cmd);
        response.setSeqNo(request.getSeqNo());
        response.setData(rsp.toByteArray());
        return response;
    }

    public synchronized void setPushListener(PushListener l) {
        mPushListener = l;
    }

    /** The account the connection is logged in with (0 once logged off): pushes go to it alone. */
    public synchronized void setSignedIn(long voipId) {
        mSignedIn = voipId;
    }

    synchronized long signedIn() {
        return mSignedIn;
    }

    void push(long to, String command, MessageLite body) {
        if (to != mSignedIn || mPushListener == null) {
            return;
        }
        PacketData push = new PacketData();
        push.setCommand(command);
        push.setData(body.toByteArray());
        push.setIsPushPacket(true);
        mPushListener.onPush(push);
    }

    long nextId() {
        return ++mLastId;
    }

    /** Server time in ms, strictly increasing, so that it serves as a watermark. */
    long now() {
        mLastTime = Math.max(System.currentTimeMillis(), mLastTime + 1);
        return mLastTime;
    }

    // ---- the other parties, for runs and tests ----

    /** Registers (or finds) the account of this phone number, in the app's global form; returns its voip id. */
    public synchronized long addUser(String phone) {
        return accounts.register(phone, null).vuid;
    }

    /** The verify code last sent to this phone number, or null. */
    public synchronized String lastVerifyCode(String phone) {
        return accounts.lastVerifyCode(phone);
    }

    public synchronized void setSealed(long voipId, boolean sealed) {
        accounts.account(voipId).sealed = sealed;
    }

    /** Returns the message's server seq, or -1 when the server refused it. */
    public synchronized long sendText(long fromVoipId, long toVoipId, String text) {
        MessageProto.Message sent = chats.send(Chats.P2P, fromVoipId, toVoipId, Chats.text(fromVoipId, text));
        return sent == null ? -1 : sent.getSeq();
    }

    /** A one-to-one message of these bodies (a photo's or a voice note's URL...); returns its seq, or -1 when refused. */
    public synchronized long sendBodies(long fromVoipId, long toVoipId, MessageProto.Body... bodies) {
        MessageProto.Message.Builder msg = MessageProto.Message.newBuilder().setFrom(fromVoipId).setCid(System.nanoTime());
        for (MessageProto.Body body : bodies) {
            msg.addBody(body);
        }
        MessageProto.Message sent = chats.send(Chats.P2P, fromVoipId, toVoipId, msg.build());
        return sent == null ? -1 : sent.getSeq();
    }

    /** The one-to-one messages stored for the user from another one, oldest first. */
    public synchronized List<MessageProto.Message> received(long voipId, long fromVoipId) {
        return chats.received(voipId, fromVoipId);
    }

    public synchronized long sendGroupText(long fromVoipId, long groupId, String text) {
        MessageProto.Message sent = chats.send(Chats.GROUP, fromVoipId, groupId, Chats.text(fromVoipId, text));
        return sent == null ? -1 : sent.getSeq();
    }

    /** A group of the creator and the members; returns its id. */
    public synchronized long createGroup(long creatorVoipId, long... memberVoipIds) {
        List<Long> members = new ArrayList<>();
        for (long m : memberVoipIds) {
            members.add(m);
        }
        return groups.create(creatorVoipId, members).id;
    }

    public synchronized void throwBottle(long fromVoipId, String text) {
        chats.throwBottle(fromVoipId, text);
    }

    /** The user calls another one (audio or video); returns the room id, 0 when refused. */
    public synchronized long call(long fromVoipId, long toVoipId, boolean video) {
        return signals.call(fromVoipId, toVoipId, video);
    }

    /** A member calls the group (audio or video); returns the room id, 0 when refused. */
    public synchronized long groupCall(long fromVoipId, long groupId, boolean video) {
        return signals.groupCall(fromVoipId, groupId, video);
    }

    public synchronized void ringCall(long voipId, long roomId) {
        signals.act(voipId, roomId, SignalProto.SignalAction.RING, false);
    }

    public synchronized void acceptCall(long voipId, long roomId, boolean video) {
        signals.act(voipId, roomId, SignalProto.SignalAction.ACCEPT, video);
    }

    public synchronized void busyCall(long voipId, long roomId) {
        signals.act(voipId, roomId, SignalProto.SignalAction.BUSY, false);
    }

    /** The user leaves the call (or cancels it before it is answered). */
    public synchronized void hangUp(long voipId, long roomId) {
        signals.act(voipId, roomId, SignalProto.SignalAction.CANCEL, false);
    }

    /** Asks the signed-in user's app to upload its logs. */
    public synchronized void requestLogUpload() {
        push(mSignedIn, "milink.push.uploadlog", Empty.getDefaultInstance());
    }
}
