/*
 * Handles group push packets for the VoIP packet dispatcher: isAcceptPacket claims four group
 * commands, and processPacketData decodes each push payload as a protobuf message and writes it
 * into the local group tables. A rename push only changes the stored group name, on the calling
 * thread. Create, join and leave pushes are parsed on the calling thread. A worker task then loads
 * or creates the Group, prunes local members absent from the push, builds a default name, stores
 * the group and its members, and finally acknowledges the push to the server with its last update
 * time.
 */
package com.mi.suliao.group;

import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.database.GroupDao;
import com.mi.suliao.business.database.GroupMemberDao;
import com.mi.suliao.business.database.pojo.Group;
import com.mi.suliao.business.database.pojo.GroupMember;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;
import com.mi.suliao.milinkclient.VoipMnsPacketDispatcher;
import com.mi.suliao.proto.GroupProto;

import java.util.ArrayList;
import java.util.List;

public class GroupHandler implements VoipMnsPacketDispatcher.PacketDataHandler {

    @Override
    public boolean isAcceptPacket(PacketData packet) {
        // Claims only the four on.group.* commands that processPacketData handles; a null packet
        // is rejected before any field is read.
        if (packet != null
                && (packet.getCommand().equals("on.group.create")
                || packet.getCommand().equals("on.group.join")
                || packet.getCommand().equals("on.group.update")
                || packet.getCommand().equals("on.group.leave"))) {
            return true;
        }
        return false;
    }

    @Override
    public boolean processPacketData(PacketData packet) {
        // bret is never changed below, so the method returns false on every path, whether or not
        // the push was handled.
        boolean bret = false;
        if (packet != null) {
            VoipLog.v("ONENIGHT", "processPacketData command=" + packet.getCommand());
            // Only server pushes are processed; a non-push packet with an accepted command is
            // ignored apart from the log line above.
            if (packet.isPushPacket()) {
                VoipLog.v("GroupPush", "processPacketData command=" + packet.getCommand());
                String command = packet.getCommand();
                if (!TextUtils.isEmpty(command)) {
                    if (command.equals("on.group.update")) {
                        try{
                            GroupProto.ChangeNamePush pushData = GroupProto.ChangeNamePush.parseFrom(packet.getData());
                            VoipLog.v("GroupPush", "processPacketData push=" + pushData.toString());
                            // An empty group name in the push leaves the stored name untouched; no
                            // ack is sent for this command.
                            if(!TextUtils.isEmpty(pushData.getGroupName()))
                                GroupDao.getInstance().updateGroupNameByGroupId(pushData.getGroupId(),pushData.getGroupName());

                        } catch (InvalidProtocolBufferException e) {
                            VoipLog.v(e.toString());
                        }
                    } else if (command.equals("on.group.create")
                            || command.equals("on.group.join")
                            || command.equals("on.group.leave")) {
                        try{
                            // Parsing happens before the task is queued, so a malformed payload is
                            // only logged here and no worker task or ack follows.
                            final GroupProto.ChangeMemPush push = GroupProto.ChangeMemPush.parseFrom(packet.getData());
                            VoipLog.v("GroupPush", "processPacketData push=" + push.toString());
                            ThreadPool.runOnWorker(new Runnable() {

                                @Override
                                public void run() {
                                    Group group = GroupDao.getInstance().getGroupByGroupId(push.getGroupId());
                                    // A group not yet stored locally is created with only its id
                                    // set; the setters below fill in the rest before insert.
                                    if(group == null) {
                                        group = new Group();
                                        group.setVoipID(push.getGroupId());
                                    }

                                    List<GroupMember> groupMembers = new ArrayList<GroupMember>();
                                    List<Long> groupMemberIds = new ArrayList<Long>();
                                    for(GroupProto.User user:push.getUserList()){
                                        GroupMember groupMember = new GroupMember();
                                        groupMember.setGroupId(push.getGroupId());
                                        groupMember.setVoipID(user.getVuid());
                                        groupMember.setPhoneNumber(user.getPhonenum());
                                        groupMember.setAvatarUrl(user.getIcon());
                                        groupMembers.add(groupMember);

                                        groupMemberIds.add(user.getVuid());
                                    }

                                    // Runs before the bulk insert, so local members missing from
                                    // the push are deleted while those in it are written back just
                                    // after.
                                    syncGroupMemberWithServer(groupMemberIds, push.getGroupId());

                                    String gName = "";
                                    // The test uses the push's user count field, not the size of
                                    // groupMembers. Example: members self, Bob, an unnamed user,
                                    // Dan and Eve give Bob (i=1), the unnamed one (i=2, nothing
                                    // appended), then Dan (i=3, stop), so gName is "Bob,Dan," and
                                    // then "Bob,Dan"; Eve is never reached.
                                    if (push.getUserCount() > 1) {
                                        // default name built from up to 3 other members
                                        int i = 0;
                                        for (User member : groupMembers) {
                                            if (member.getVoipID() == VTAccountManager.getInstance().getVoipIdAsLong()) {
                                                continue;
                                            }
                                            String name = member.getDisplayName();
                                            if (!TextUtils.isEmpty(name)) {
                                                gName += name;
                                                gName += ",";
                                            }
                                            // i counts every other member visited, including those
                                            // with no display name, so at most three names are
                                            // joined.
                                            i++;
                                            if (3 == i) {
                                                break;
                                            }
                                        }
                                        // Drops the trailing comma; if no visited member had a
                                        // display name, gName stays empty.
                                        if(gName.length() > 0)
                                            gName = gName.substring(0, gName.length() - 1);

                                    } else {
                                        // With one user or none, the default name is the app's
                                        // localized default group name string.
                                        gName = GlobalData.app().getString(R.string.default_group_name);
                                    }


                                    group.setBuddyType(1);
                                    group.setDefaultGroupName(gName);
                                    group.setName(push.getGroupName());
                                    group.setGroupCapacity(push.getGroupCapacity());
                                    group.setGroupMemberCount(push.getUserCount());
                                    group.setGroupMemberVuidList(groupMemberIds);
                                    // The group row and the member rows are both written before
                                    // the ack is sent.
                                    GroupDao.getInstance().insert(group);
                                    GroupMemberDao.getInstance().bulkInsert(groupMembers);
                                    sendPushAck(group.getVoipID(),push.getLastUpdateTime());
                                }
                            });
                        } catch (InvalidProtocolBufferException e) {
                            VoipLog.v(e.toString());
                        }
                    }
                }
            }
        }
        return bret;
    }

    /**
     * Deletes every locally stored member of the group whose voip id is not in the server list and
     * never adds any, so callers insert the server's set afterwards. Each contains check scans the
     * list, so cost grows with local count times server count.
     */
    private void syncGroupMemberWithServer(List<Long> serverGroupMemberIds, Long groupId) {
        List<GroupMember> localGroupMembers = GroupMemberDao.getInstance().getGroupMembersFromGroup(groupId);
        for(GroupMember member:localGroupMembers){
            if(!serverGroupMemberIds.contains(member.getVoipID())){
                GroupMemberDao.getInstance().deleteGroupMember(member);
            }
        }
    }

    /**
     * Sends the ack with sendSync and a 30000 timeout and ignores the reply, so the worker task
     * waits on this call before finishing.
     */
    private void sendPushAck(long groupId,long lastupdateTime) {
        GroupProto.PushAckRequest.Builder builder = GroupProto.PushAckRequest.newBuilder();
        builder.setLastUpdateTime(lastupdateTime)
                .setFromVuid(VTAccountManager.getInstance().getVoipIdAsLong())
                .setGroupId(groupId);
        PacketData data = new PacketData();
        data.setCommand("on.group.pushack");
        data.setData(builder.build().toByteArray());
        MiLinkClientAdapter.getsInstance().getMilinkclient().sendSync(data, 30000);
    }

}
