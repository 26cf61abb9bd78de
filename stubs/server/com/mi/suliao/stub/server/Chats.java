// Replacement of the messaging server for runs and tests: one-to-one, group and system messages
// with server seqs, pushes, unread sync and read acks; drift bottles.
package com.mi.suliao.stub.server;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.proto.AppStatus;
import com.mi.suliao.proto.DriftBottle;
import com.mi.suliao.proto.MessageProto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Chats {
    static final int P2P = 0;
    static final int GROUP = 1;
    static final int SYS = 2;
    /** system threads: missed calls while offline, calls stopped by the blacklist */
    static final long CALL_LOG_TARGET = 10001;
    static final long INTERCEPT_TARGET = 10002;
    static final int SYNC_GAP_SECONDS = 10;

    private static final class Stored {
        final long owner;
        final long target;
        final int type;
        final MessageProto.Message msg;
        boolean read;

        Stored(long owner, long target, int type, MessageProto.Message msg) {
            this.owner = owner;
            this.target = target;
            this.type = type;
            this.msg = msg;
        }
    }

    private final MessagingServer mServer;
    private final List<Stored> mInbox = new ArrayList<>();
    private final List<DriftBottle.Message> mBottles = new ArrayList<>();
    private long mLastSeq;

    Chats(MessagingServer server) {
        mServer = server;
    }

    static MessageProto.Message text(long from, String text) {
        return MessageProto.Message.newBuilder().setFrom(from).setCid(System.nanoTime())
                .addBody(MessageProto.Body.newBuilder().setMimetype("text/plain").setText(text)).build();
    }

    MessageLite handle(String cmd, byte[] data) throws InvalidProtocolBufferException {
        int type = cmd.startsWith("on.usermsg.") ? P2P : cmd.startsWith("on.groupmsg.") ? GROUP : SYS;
        switch (cmd) {
            case "on.usermsg.sendmsg":
            case "on.groupmsg.sendmsg": {
                MessageProto.SendMsgRequest req = MessageProto.SendMsgRequest.parseFrom(data);
                long from = req.getMsg().getFrom();
                MessageProto.Message sent = send(type, from, req.getTargetId(), req.getMsg());
                MessageProto.SendMsgResponse.Builder rsp = MessageProto.SendMsgResponse.newBuilder().setTo(from)
                        .setCid(req.getMsg().getCid()).setErrorCode(sent == null ? Accounts.ERROR : 0);
                if (sent != null) {
                    rsp.setSeq(sent.getSeq()).setSentTime(sent.getSentTime());
                }
                return rsp.build();
            }
            case "on.usermsg.syncunread":
            case "on.groupmsg.syncunread":
            case "on.sysmsg.syncunread": {
                // the unread messages above the client's watermark, by thread
                MessageProto.SyncUnreadRequest req = MessageProto.SyncUnreadRequest.parseFrom(data);
                Map<Long, MessageProto.Unread.Builder> threads = new LinkedHashMap<>();
                long max = req.getMaxUnreadSeq();
                for (Stored s : mInbox) {
                    if (s.owner == req.getFrom() && s.type == type && !s.read && s.msg.getSeq() > req.getMaxUnreadSeq()) {
                        MessageProto.Unread.Builder thread = threads.get(s.target);
                        if (thread == null) {
                            thread = MessageProto.Unread.newBuilder().setTargetId(s.target);
                            threads.put(s.target, thread);
                        }
                        thread.addMsg(s.msg);
                        max = Math.max(max, s.msg.getSeq());
                    }
                }
                MessageProto.SyncUnreadResponse.Builder rsp = MessageProto.SyncUnreadResponse.newBuilder()
                        .setTo(req.getFrom()).setErrorCode(0).setMaxUnreadSeq(max);
                for (MessageProto.Unread.Builder thread : threads.values()) {
                    rsp.addUnread(thread);
                }
                return rsp.build();
            }
            case "on.usermsg.readmsg":
            case "on.groupmsg.readmsg":
            case "on.sysmsg.readmsg": {
                MessageProto.ReadAckRequest req = MessageProto.ReadAckRequest.parseFrom(data);
                for (Stored s : mInbox) {
                    if (s.owner == req.getFrom() && s.type == type && s.target == req.getTargetId() && s.msg.getSeq() <= req.getReadSeq()) {
                        s.read = true;
                    }
                }
                return null;
            }
            case "on.bottlemsg.sendmsg": {
                DriftBottle.Message req = DriftBottle.Message.parseFrom(data);
                mBottles.add(req.toBuilder().setSeq(++mLastSeq).setSentTime(mServer.now()).build());
                return DriftBottle.MessageAck.newBuilder().setErrorCode(0).build();
            }
            case "on.bottlemsg.sync": {
                // the others' bottles thrown to everyone or to this user since the last sync
                DriftBottle.SyncMsgRequest req = DriftBottle.SyncMsgRequest.parseFrom(data);
                DriftBottle.SyncMsgResponse.Builder rsp = DriftBottle.SyncMsgResponse.newBuilder().setErrorCode(0)
                        .setMinSyncTime(SYNC_GAP_SECONDS);
                long max = req.getMaxMsgTime();
                for (DriftBottle.Message b : mBottles) {
                    if (rsp.getMsgCount() < req.getLimit() && b.getFrom() != req.getFrom()
                            && (b.getTo() == 0 || b.getTo() == req.getFrom()) && b.getSentTime() > req.getMaxMsgTime()) {
                        rsp.addMsg(b);
                        max = b.getSentTime();
                    }
                }
                return rsp.setMaxMsgTime(max).build();
            }
            case "on.bottlemsg.pulloldmsg": {
                // the user's latest bottles that this user could see, newest first
                DriftBottle.PullOldMsgRequest req = DriftBottle.PullOldMsgRequest.parseFrom(data);
                DriftBottle.PullOldMsgResponse.Builder rsp = DriftBottle.PullOldMsgResponse.newBuilder().setErrorCode(0);
                List<DriftBottle.Message> all = new ArrayList<>(mBottles);
                Collections.reverse(all);
                for (DriftBottle.Message b : all) {
                    if (rsp.getMsgCount() < req.getLimit() && b.getFrom() == req.getTo()
                            && (b.getTo() == 0 || b.getTo() == req.getFrom()) && b.getSeq() > req.getMinMsgSeq()) {
                        rsp.addMsg(b);
                    }
                }
                return rsp.build();
            }
            case "on.bottlemsg.evaluate": {
                DriftBottle.EvaluateRequest req = DriftBottle.EvaluateRequest.parseFrom(data);
                VoipLog.i("MessagingServer " + req.getFrom() + " rates " + req.getTo() + " " + req.getType()
                        + " stars, last message \"" + req.getLastmsg() + "\", pictures " + req.getPicurlList());
                return DriftBottle.StarEvaluateResponse.getDefaultInstance();
            }
            case "on.bottlemsg.background":
                VoipLog.v("MessagingServer " + AppStatus.BackgroundRequest.parseFrom(data).getFrom() + " went to the background");
                return null;
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    /**
     * Stores the message for each recipient of the target (a user or a group) and pushes it to
     * the signed-in one; returns it as stored, or null when refused (unknown target, sender not
     * in the group or in the recipient's blacklist).
     */
    MessageProto.Message send(int type, long from, long target, MessageProto.Message msg) {
        List<Long> recipients = new ArrayList<>();
        if (type == P2P) {
            Accounts.Account to = mServer.accounts.account(target);
            if (to != null && !to.blocked.containsKey(from)) {
                recipients.add(target);
            }
        } else {
            Groups.Group group = mServer.groups.group(target);
            if (group != null && group.members.contains(from)) {
                recipients.addAll(group.members);
                recipients.remove(from);
            }
        }
        if (recipients.isEmpty()) {
            return null;
        }
        MessageProto.Message stored = msg.toBuilder().setFrom(from).setSeq(++mLastSeq).setSentTime(mServer.now()).build();
        for (long owner : recipients) {
            deliver(owner, type == P2P ? from : target, type, stored);
        }
        return stored;
    }

    /** A system message carrying a call record (MessageProto.ExpireOfflineCalleeRecord). */
    void sendRecord(long owner, long target, long from, MessageProto.ExpireOfflineCalleeRecord record) {
        deliver(owner, target, SYS, MessageProto.Message.newBuilder().setFrom(from).setSeq(++mLastSeq).setSentTime(mServer.now())
                .addBody(MessageProto.Body.newBuilder().setExtdata(ByteString.copyFrom(record.toByteArray()))).build());
    }

    List<MessageProto.Message> received(long owner, long from) {
        List<MessageProto.Message> msgs = new ArrayList<>();
        for (Stored s : mInbox) {
            if (s.owner == owner && s.target == from && s.type == P2P) {
                msgs.add(s.msg);
            }
        }
        return msgs;
    }

    void throwBottle(long from, String text) {
        mBottles.add(DriftBottle.Message.newBuilder().setFrom(from).setText(text).setSeq(++mLastSeq).setSentTime(mServer.now()).build());
    }

    private void deliver(long owner, long target, int type, MessageProto.Message msg) {
        mInbox.add(new Stored(owner, target, type, msg));
        if (type != SYS) {
            mServer.push(owner, type == P2P ? "on.usermsg.pushmsg" : "on.groupmsg.pushmsg",
                    MessageProto.PushMsg.newBuilder().setTo(owner).setTargetId(target).setMsg(msg).build());
        }
    }
}
