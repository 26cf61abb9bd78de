// Replacement of the messaging server for runs and tests: groups and their members, their queries,
// renames and departures, and the pushes that tell the members.
package com.mi.suliao.stub.server;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.proto.GroupProto;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

final class Groups {
    static final int CAPACITY = 50;

    static final class Group {
        final long id;
        String name = "";
        final LinkedHashSet<Long> members = new LinkedHashSet<>();
        long updateTime;

        Group(long id) {
            this.id = id;
        }
    }

    private final MessagingServer mServer;
    private final Map<Long, Group> mGroups = new HashMap<>();

    Groups(MessagingServer server) {
        mServer = server;
    }

    Group group(long id) {
        return mGroups.get(id);
    }

    Group create(long creator, Collection<Long> members) {
        Group group = new Group(mServer.nextId());
        mGroups.put(group.id, group);
        group.members.add(creator);
        addMembers(group, members, "on.group.create");
        return group;
    }

    /** Adds the known accounts among the members and tells every member with the command given. */
    void addMembers(Group group, Collection<Long> members, String command) {
        for (long m : members) {
            if (mServer.accounts.account(m) != null && group.members.size() < CAPACITY) {
                group.members.add(m);
            }
        }
        changed(group, command);
    }

    MessageLite handle(String cmd, byte[] data) throws InvalidProtocolBufferException {
        switch (cmd) {
            case "on.group.query": {
                Group g = group(GroupProto.QueryGroupRequest.parseFrom(data).getGroupId());
                if (g == null) {
                    return GroupProto.QueryGroupUserResponse.newBuilder().setErrorCode(Accounts.ERROR).build();
                }
                GroupProto.QueryGroupUserResponse.Builder rsp = GroupProto.QueryGroupUserResponse.newBuilder().setErrorCode(0)
                        .setGroupName(g.name).setGroupCapacity(CAPACITY);
                for (long m : g.members) {
                    rsp.addUser(user(m));
                }
                return rsp.build();
            }
            case "on.group.querybasic": {
                Group g = group(GroupProto.QueryGroupRequest.parseFrom(data).getGroupId());
                return g == null ? GroupProto.QueryGroupBasicResponse.newBuilder().setErrorCode(Accounts.ERROR).build()
                        : GroupProto.QueryGroupBasicResponse.newBuilder().setErrorCode(0).setGroupName(g.name)
                        .setGroupCapacity(CAPACITY).setGroupSize(g.members.size()).build();
            }
            case "on.group.querygroups": {
                GroupProto.QueryGroupsResponse.Builder rsp = GroupProto.QueryGroupsResponse.newBuilder().setErrorCode(0);
                for (long id : GroupProto.QueryGroupsRequest.parseFrom(data).getGroupIdList()) {
                    Group g = group(id);
                    if (g != null) {
                        GroupProto.GroupInfo.Builder info = GroupProto.GroupInfo.newBuilder().setGroupId(id).setGroupName(g.name)
                                .setGroupCapacity(CAPACITY);
                        for (long m : g.members) {
                            info.addUsers(user(m));
                        }
                        rsp.addGroups(info);
                    }
                }
                return rsp.build();
            }
            case "on.group.update": {
                GroupProto.UpdateGroupRequest req = GroupProto.UpdateGroupRequest.parseFrom(data);
                Group g = group(req.getGroupId());
                if (g == null || !g.members.contains(req.getFromVuid())) {
                    return GroupProto.UpdateGroupResponse.newBuilder().setErrorCode(Accounts.ERROR).build();
                }
                g.name = req.getGroupName();
                g.updateTime = mServer.now();
                GroupProto.ChangeNamePush push = GroupProto.ChangeNamePush.newBuilder().setGroupId(g.id).setGroupName(g.name).build();
                for (long m : g.members) {
                    if (m != req.getFromVuid()) {
                        mServer.push(m, "on.group.update", push);
                    }
                }
                return GroupProto.UpdateGroupResponse.newBuilder().setErrorCode(0).build();
            }
            case "on.group.leave": {
                GroupProto.ChangeMemberRequest req = GroupProto.ChangeMemberRequest.parseFrom(data);
                Group g = group(req.getGroupId());
                if (g == null || !g.members.contains(req.getFromVuid())) {
                    return GroupProto.UpdateGroupResponse.newBuilder().setErrorCode(Accounts.ERROR).build();
                }
                g.members.removeAll(req.getToVuidList());
                if (g.members.isEmpty()) {
                    mGroups.remove(g.id);
                } else {
                    changed(g, "on.group.leave");
                }
                return GroupProto.UpdateGroupResponse.newBuilder().setErrorCode(0).build();
            }
            case "on.group.pushack": {
                GroupProto.PushAckRequest req = GroupProto.PushAckRequest.parseFrom(data);
                VoipLog.v("MessagingServer " + req.getFromVuid() + " has group " + req.getGroupId() + " as of " + req.getLastUpdateTime());
                return null;
            }
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    private void changed(Group group, String command) {
        group.updateTime = mServer.now();
        GroupProto.ChangeMemPush.Builder push = GroupProto.ChangeMemPush.newBuilder().setGroupId(group.id).setGroupName(group.name)
                .setGroupCapacity(CAPACITY).setLastUpdateTime(group.updateTime);
        for (long m : group.members) {
            push.addUser(user(m));
        }
        for (long m : group.members) {
            mServer.push(m, command, push.build());
        }
    }

    private GroupProto.User user(long vuid) {
        Accounts.Account a = mServer.accounts.account(vuid);
        return GroupProto.User.newBuilder().setVuid(vuid).setPhonenum(a.phone).setIcon(a.icon).build();
    }
}
