// Replacement of the messaging server for runs and tests: call signalling. It keeps the rooms of
// one-to-one and group calls with their members, relays each signal to the other members as a
// push, answers heartbeats and status queries, and leaves call records for missed and blocked calls.
// The parties it plays enter and leave the call's media room (the conference stand-in's) as their
// phones would.
package com.mi.suliao.stub.server;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.mi.suliao.proto.MessageProto;
import com.mi.suliao.proto.SignalProto;
import com.xiaomi.conferencemanager.ConferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Signals {
    static final int CONNECTING = 1;
    static final int CONNECTED = 2;
    static final int REJOIN = 1101;
    static final int BLOCKED = 1164;
    /** share of the calls on the "mibevo" engine: all of them */
    static final float ENGINE_RATIO = 1f;
    static final String ENGINE = "mibevo";

    private static final class Room {
        final long id;
        final boolean group;
        final long caller;
        final String session;
        final String engine;
        int mode;
        long singleRoomId;
        /** voip id -> CONNECTING or CONNECTED */
        final LinkedHashMap<Long, Integer> members = new LinkedHashMap<>();

        Room(long id, boolean group, long caller, String session, String engine, int mode) {
            this.id = id;
            this.group = group;
            this.caller = caller;
            this.session = session;
            this.engine = engine;
            this.mode = mode;
        }
    }

    private final MessagingServer mServer;
    private final Map<Long, Room> mRooms = new HashMap<>();
    private long mLastPush;

    Signals(MessagingServer server) {
        mServer = server;
    }

    MessageLite handle(String cmd, byte[] data) throws InvalidProtocolBufferException {
        if (cmd.equals("on.signal.sync")) {
            SignalProto.SyncRequest.parseFrom(data);
            return SignalProto.SyncResponse.newBuilder().setErrorCode(0).setEngineRatio(ENGINE_RATIO).build();
        }
        return handle(cmd, SignalProto.SignalRequest.parseFrom(data));
    }

    private SignalProto.SignalResponse handle(String cmd, SignalProto.SignalRequest req) {
        boolean group = cmd.startsWith("on.signal.g");
        long from = req.getFromVuid();
        Room room = mRooms.get(req.getRoomId());
        switch (req.getAction()) {
            case PUSHACK:
                return response(req, 0, null).setRoomId(req.getRoomId()).build();
            case INVITE:
                return group ? groupInvite(req) : invite(req);
            case MEMBERISALIVE:
            case GMEMBERISALIVE: {
                boolean alive = room != null && room.members.containsKey(from) && room.members.size() > 1;
                return response(req, alive ? 0 : Accounts.ERROR, room).setRoomId(req.getRoomId()).build();
            }
            case GGETMEMBERSTATUS:
                return response(req, 0, room).setRoomId(req.getRoomId()).build();
            case GGETROOMSTATUS: {
                SignalProto.SignalResponse.Builder rsp = response(req, 0, null);
                for (long id : req.getCheckRoomIdsList()) {
                    Room r = mRooms.get(id);
                    if (r != null) {
                        int connected = 0;
                        for (int status : r.members.values()) {
                            connected += status == CONNECTED ? 1 : 0;
                        }
                        rsp.addRoomStatuses(SignalProto.RoomStatus.newBuilder().setRoomId(id).setConnectedUserCount(connected)
                                .setConnectingUserCount(r.members.size() - connected).setEngine(r.engine));
                    }
                }
                return rsp.build();
            }
            default:
                break;
        }
        if (room == null || !room.members.containsKey(from)) {
            return response(req, Accounts.ERROR, null).setRoomId(req.getRoomId()).build();
        }
        switch (req.getAction()) {
            case ACCEPT:
                room.members.put(from, CONNECTED);
                if (req.hasMode()) {
                    room.mode = req.getMode();
                }
                relay(room, req);
                break;
            case BUSY:
            case CANCEL:
                room.members.remove(from);
                relay(room, req);
                left(room);
                break;
            default:
                relay(room, req);
                break;
        }
        return response(req, 0, room).build();
    }

    private SignalProto.SignalResponse invite(SignalProto.SignalRequest req) {
        long from = req.getFromVuid();
        Accounts.Account callee = req.getToAccountType() == SignalProto.AccountType.PHONENUMBER
                ? mServer.accounts.byPns(req.getToId()) : mServer.accounts.account(parseId(req.getToId()));
        if (callee == null || callee.vuid == from || mServer.accounts.account(from) == null) {
            return response(req, Accounts.ERROR, null).build();
        }
        if (callee.blocked.containsKey(from)) {
            // the caller is not told: the call stays unanswered, the callee finds it among the intercepted ones
            record(callee.vuid, Chats.INTERCEPT_TARGET, false, from, 0, req.getMode());
            return response(req, BLOCKED, null).setToVuid(callee.vuid).build();
        }
        Room room = mRooms.get(req.getRoomId());
        if (room == null || room.group) {
            room = newRoom(mServer.nextId(), false, req);
        }
        room.members.put(from, CONNECTED);
        room.members.put(callee.vuid, CONNECTING);
        relay(room, req);
        return response(req, 0, room).setToVuid(callee.vuid).build();
    }

    /** Types: 1 a new group of the users, 2 a call to a group, 3 a one-to-one call that becomes a group, 4 more users into the call. */
    private SignalProto.SignalResponse groupInvite(SignalProto.SignalRequest req) {
        long from = req.getFromVuid();
        if (mServer.accounts.account(from) == null) {
            return response(req, Accounts.ERROR, null).build();
        }
        List<Long> invited = new ArrayList<>();
        List<Long> blocked = new ArrayList<>();
        for (SignalProto.User u : req.getToUsersList()) {
            Accounts.Account a = mServer.accounts.account(u.getVuid());
            if (a != null && a.vuid != from) {
                (a.blocked.containsKey(from) ? blocked : invited).add(a.vuid);
            }
        }
        Room room = mRooms.get(req.getRoomId());
        Groups.Group group;
        switch (req.getGroupInviteType()) {
            case 2:
                group = mServer.groups.group(req.getRoomId());
                if (group == null || !group.members.contains(from)) {
                    return response(req, Accounts.ERROR, null).build();
                }
                if (room != null) {
                    // the group's call goes on: the caller joins it again and accepts
                    room.members.put(from, CONNECTING);
                    return response(req, REJOIN, room).build();
                }
                room = newRoom(group.id, true, req);
                break;
            case 4:
                group = mServer.groups.group(req.getRoomId());
                if (room == null || group == null || !room.members.containsKey(from)) {
                    return response(req, Accounts.ERROR, null).build();
                }
                mServer.groups.addMembers(group, invited, "on.group.join");
                break;
            default:
                if (invited.isEmpty()) {
                    return response(req, BLOCKED, null).addAllBlackVuid(blocked).build();
                }
                group = mServer.groups.create(from, invited);
                room = newRoom(group.id, true, req);
                if (req.getGroupInviteType() == 3) {
                    room.singleRoomId = req.getSingleRoomId();
                    mRooms.remove(req.getSingleRoomId());
                }
                break;
        }
        for (long m : group.members) {
            if (!room.members.containsKey(m)) {
                room.members.put(m, m == from ? CONNECTED : CONNECTING);
            }
        }
        relay(room, req);
        return response(req, 0, room).addAllBlackVuid(blocked).build();
    }

    private Room newRoom(long id, boolean group, SignalProto.SignalRequest req) {
        Room room = new Room(id, group, req.getFromVuid(), "session-" + id + "-" + mServer.now(),
                req.getEngine().isEmpty() ? ENGINE : req.getEngine(), req.getMode());
        mRooms.put(id, room);
        return room;
    }

    /** After a member left: a call with nobody connected (or a one-to-one call of one) ends; the unanswered offline ones get a missed call. */
    private void left(Room room) {
        if (room.members.containsValue(CONNECTED) && (room.group || room.members.size() > 1)) {
            return;
        }
        for (Map.Entry<Long, Integer> m : room.members.entrySet()) {
            if (m.getValue() == CONNECTING && m.getKey() != mServer.signedIn()) {
                record(m.getKey(), Chats.CALL_LOG_TARGET, room.group, room.caller, room.id, room.mode);
            }
        }
        mRooms.remove(room.id);
    }

    private void record(long owner, long target, boolean group, long caller, long roomId, int mode) {
        mServer.chats.sendRecord(owner, target, caller, MessageProto.ExpireOfflineCalleeRecord.newBuilder()
                .setRoomType(group ? MessageProto.RoomType.MULTI : MessageProto.RoomType.P2P).setCallerVuid(caller)
                .setCallerPhonenum(mServer.accounts.account(caller).phone).setRoomId(roomId).setMode(mode)
                .setCalleeTimestamp(mServer.now()).build());
    }

    /** The signal as a push to the room's other members. */
    private void relay(Room room, SignalProto.SignalRequest req) {
        String action = req.getAction().name().toLowerCase(Locale.US);
        String command = req.getAction() == SignalProto.SignalAction.EVENT_NOTIFY ? "on.signal.event_notify"
                : "on.signal." + (room.group ? "group_" : "") + action;
        SignalProto.SignalPush.Builder push = SignalProto.SignalPush.newBuilder().setAction(req.getAction())
                .setSignalSeq("push-" + (++mLastPush)).setNeedAck(true).setFromVuid(req.getFromVuid())
                .setFromId(mServer.accounts.account(req.getFromVuid()).phone).setRoomId(room.id).setSessionId(room.session)
                .setMode(req.hasMode() ? req.getMode() : room.mode).setEngine(room.engine)
                .setClientPassThrough(req.getClientPassThrough()).setGroupInviteType(req.getGroupInviteType())
                .setSingleRoomId(room.singleRoomId).setTimestamp(mServer.now()).addAllMembers(members(room));
        for (long m : room.members.keySet()) {
            if (m != req.getFromVuid()) {
                mServer.push(m, command, push.build());
            }
        }
    }

    private SignalProto.SignalResponse.Builder response(SignalProto.SignalRequest req, int error, Room room) {
        SignalProto.SignalResponse.Builder rsp = SignalProto.SignalResponse.newBuilder().setAction(req.getAction())
                .setSignalSeq(req.getSignalSeq()).setErrorCode(error).setGroupInviteType(req.getGroupInviteType())
                .setTimestamp(mServer.now());
        if (room != null) {
            rsp.setRoomId(room.id).setSessionId(room.session).setEngine(room.engine).setSingleRoomId(room.singleRoomId)
                    .addAllMembers(members(room));
        }
        return rsp;
    }

    private List<SignalProto.User> members(Room room) {
        List<SignalProto.User> users = new ArrayList<>();
        for (Map.Entry<Long, Integer> m : room.members.entrySet()) {
            String phone = mServer.accounts.account(m.getKey()).phone;
            users.add(SignalProto.User.newBuilder().setAccountId(phone).setAccountType(SignalProto.AccountType.PHONENUMBER)
                    .setVuid(m.getKey()).setPhoneNum(phone).setConnStatus(m.getValue()).build());
        }
        return users;
    }

    private static long parseId(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- the other parties ----

    long call(long from, long to, boolean video) {
        SignalProto.SignalResponse rsp = invite(request(SignalProto.SignalAction.INVITE, from, 0, video)
                .setToId(String.valueOf(to)).setToAccountType(SignalProto.AccountType.VUID).setEngine(ENGINE).build());
        return joined(from, rsp);
    }

    /** A member calls the group (invite type 2). */
    long groupCall(long from, long groupId, boolean video) {
        return joined(from, groupInvite(request(SignalProto.SignalAction.INVITE, from, groupId, video)
                .setGroupInviteType(2).setEngine(ENGINE).build()));
    }

    /** The caller's phone enters the media room of the call it started; returns the room id, 0 when refused. */
    private static long joined(long from, SignalProto.SignalResponse rsp) {
        if (rsp.getErrorCode() != 0) {
            return 0;
        }
        ConferenceManager.joinAsPeer(String.valueOf(rsp.getRoomId()), String.valueOf(from));
        return rsp.getRoomId();
    }

    void act(long voipId, long roomId, SignalProto.SignalAction action, boolean video) {
        Room room = mRooms.get(roomId);
        if (room == null) {
            return;
        }
        SignalProto.SignalRequest.Builder req = request(action, voipId, roomId, video);
        if (action != SignalProto.SignalAction.ACCEPT) {
            req.clearMode();
        }
        SignalProto.SignalResponse rsp = handle("on.signal." + (room.group ? "group_" : "") + action.name().toLowerCase(Locale.US), req.build());
        // the party's phone enters the media room once it accepts, and leaves it with the call
        if (action == SignalProto.SignalAction.ACCEPT && rsp.getErrorCode() == 0) {
            ConferenceManager.joinAsPeer(String.valueOf(roomId), String.valueOf(voipId));
        } else if (action != SignalProto.SignalAction.RING) {
            ConferenceManager.leaveAsPeer(String.valueOf(roomId), String.valueOf(voipId));
        }
    }

    private SignalProto.SignalRequest.Builder request(SignalProto.SignalAction action, long from, long roomId, boolean video) {
        return SignalProto.SignalRequest.newBuilder().setAction(action).setSignalSeq("played-" + mServer.nextId())
                .setFromVuid(from).setFromId(String.valueOf(from)).setFromAccountType(SignalProto.AccountType.VUID)
                .setRoomId(roomId).setMode(video ? 2 : 1);
    }
}
