/*
 * Wraps the group requests the client sends over the MiLink connection in a singleton with
 * blocking methods. Each method builds a GroupProto request carrying the current user's voip id,
 * sends it with sendSync and a 30000 timeout, parses the reply, and acts only when its error code
 * is 0. The query methods write the reply into GroupDao and GroupMemberDao and return nothing.
 * updateGroupSync and leaveGroupMembersSync report the outcome in a ServerResponse whose mSucceed
 * starts false. Every method catches and logs protobuf parse failures, and all but queryGroupsSync
 * also catch any other exception.
 */
package com.mi.suliao.group;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.suliao.business.cache.GroupCache;
import com.mi.suliao.business.database.GroupDao;
import com.mi.suliao.business.database.GroupMemberDao;
import com.mi.suliao.business.database.pojo.Group;
import com.mi.suliao.business.database.pojo.GroupMember;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.RestApiCallUtils;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;
import com.mi.suliao.proto.GroupProto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupSettingClientAdapter {

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static GroupSettingClientAdapter instance = new GroupSettingClientAdapter();

    private GroupSettingClientAdapter() {
    }

    public static GroupSettingClientAdapter getInstance() {
        return instance;
    }

    /**
     * 查询群组信息
     */
    public void queryGroupSync(long groupId) {

        PacketData data = new PacketData();
        GroupProto.QueryGroupRequest req = genQueryGroupBuilder(groupId).build();
        data.setCommand("on.group.query");
        data.setData(req.toByteArray());

        try {
            PacketData rsp = MiLinkClientAdapter.getsInstance().getMilinkclient().sendSync(data, 30000);
            if (rsp != null) {
                GroupProto.QueryGroupUserResponse rsqData = GroupProto.QueryGroupUserResponse.parseFrom(rsp.getData());
                VoipLog.v("ONENIGHT", "query group info response="+rsqData.toString());
                // A null reply or a nonzero error code leaves the database untouched; the request
                // is logged at the end on every path, success included.
                if (rsqData.getErrorCode() == 0) {
                    Group group = GroupDao.getInstance().getGroupByGroupId(groupId);
                    if(group == null){
                        group = new Group();
                        group.setVoipID(groupId);
                    }
                    group.setName(rsqData.getGroupName());
                    group.setGroupCapacity(rsqData.getGroupCapacity());
                    group.setGroupMemberCount(rsqData.getUserCount());

                    ArrayList<GroupMember> groupMembers = new ArrayList<GroupMember>();
                    // Existing member rows are looked up by vuid, so a member already stored keeps
                    // its other fields and only its icon and phone number are overwritten. New
                    // members get only their id, group id, icon and phone.
                    HashMap<Long, GroupMember> groupMembersMap = GroupMemberDao.getInstance().getGroupMembersHashMap(groupId);
                    for(GroupProto.User user:rsqData.getUserList()){
                        GroupMember groupMember = groupMembersMap.get(user.getVuid());
                        if(groupMember == null){
                            groupMember = new GroupMember();
                            groupMember.setVoipID(user.getVuid());
                            groupMember.setGroupId(group.getVoipID());

                        }
                        groupMember.setAvatarUrl(user.getIcon());
                        groupMember.setPhoneNumber(user.getPhonenum());
                        groupMembers.add(groupMember);
                    }
                    // Local members absent from the reply are not removed here, unlike in
                    // queryGroupsSync.
                    GroupDao.getInstance().insert(group);
                    GroupMemberDao.getInstance().bulkInsert(groupMembers);

                }
            }
        } catch (InvalidProtocolBufferException e) {
            VoipLog.e(null, e);
        } catch (Exception e) {
            VoipLog.e(null, e);
        }
        VoipLog.v("ONENIGHT","query group info request="+req.toString());
    }

    /**
     * Shared by both single-group queries, which differ only in command and in how they read the
     * reply.
     */
    private GroupProto.QueryGroupRequest.Builder genQueryGroupBuilder(long groupId) {
        GroupProto.QueryGroupRequest.Builder builder = GroupProto.QueryGroupRequest.newBuilder();
        builder.setGroupId(groupId);
        builder.setFromVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        return builder;
    }

    /**
     * 查询群组简单信息
     */
    public void queryGroupBasicInfoSync(long groupId) {
        PacketData data = new PacketData();
        GroupProto.QueryGroupRequest req = genQueryGroupBuilder(groupId).build();
        data.setCommand("on.group.querybasic");
        data.setData(req.toByteArray());

        try {
            PacketData rsp = MiLinkClientAdapter.getsInstance().getMilinkclient().sendSync(data, 30000);
            if (rsp != null) {
                VoipLog.v("ONENIGHT", "query group basic info response="+rsp.toString());
                GroupProto.QueryGroupBasicResponse rsqData = GroupProto.QueryGroupBasicResponse.parseFrom(rsp.getData());
                // Only the group row is refreshed, with the member count taken from the reply's
                // group size; member rows are neither read nor written.
                if (rsqData.getErrorCode() == 0) {
                    Group group = GroupDao.getInstance().getGroupByGroupId(groupId);
                    if(group == null){
                        group = new Group();
                        group.setVoipID(groupId);
                    }
                    group.setName(rsqData.getGroupName());
                    group.setVoipID(groupId);
                    group.setGroupCapacity(rsqData.getGroupCapacity());
                    group.setGroupMemberCount(rsqData.getGroupSize());
                    GroupDao.getInstance().insert(group);
                }
            }
        } catch (InvalidProtocolBufferException e) {
            VoipLog.e(null, e);
        } catch (Exception e) {
            VoipLog.e(null, e);
        }
        VoipLog.v("ONENIGHT","query group basic info request="+req.toString());
    }

    /**
     * 修改群聊名称
     */
    public RestApiCallUtils.ServerResponse updateGroupSync(long groupId, String groupName) {
        RestApiCallUtils.ServerResponse result = new RestApiCallUtils.ServerResponse();
        result.mSucceed = false;

        // On success this returns early with mMessage set to the new name, so the request log at
        // the end is reached only on failure; the local group name is not written here.
        GroupProto.UpdateGroupRequest req = genUpdateGroupRequest(groupId, groupName).build();
        PacketData data = new PacketData();
        data.setCommand("on.group.update");
        data.setData(req.toByteArray());

        try {
            PacketData rsp = MiLinkClientAdapter.getsInstance().getMilinkclient().sendSync(data, 30000);
            if (rsp != null) {
                GroupProto.UpdateGroupResponse rsqData = GroupProto.UpdateGroupResponse.parseFrom(rsp.getData());
                VoipLog.v("ONENIGHT","update group info response="+rsqData.toString());
                if (rsqData.getErrorCode() == 0) {
                    result.mSucceed = true;
                    result.mMessage = groupName;
                    return result;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            VoipLog.e(e);
        } catch (Exception e) {
            VoipLog.e(e);
        }
        VoipLog.v("ONENIGHT","update group info request="+req.toString());
        return result;
    }

    private GroupProto.UpdateGroupRequest.Builder genUpdateGroupRequest(long groupId, String groupName){
        GroupProto.UpdateGroupRequest.Builder builder = GroupProto.UpdateGroupRequest.newBuilder();
        builder.setGroupId(groupId)
                .setGroupName(groupName)
                .setFromVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        return builder;
    }

    /**
     * 离开群聊，本地删除群聊
     */
    public RestApiCallUtils.ServerResponse leaveGroupMembersSync(long groupId) {
        // Leaving is a member change whose only target is the current user.
        ArrayList<Long> toVuids = new ArrayList<Long>();
        toVuids.add(VTAccountManager.getInstance().getVoipIdAsLong());
        return changeGroupMembersAync(groupId, toVuids, "on.group.leave");
    }

    /**
     * Every vuid in toVuids is added in order; an empty list builds a request with no targets.
     */
    private GroupProto.ChangeMemberRequest.Builder genChangeMemberRequest(long groupId, ArrayList<Long> toVuids){
        GroupProto.ChangeMemberRequest.Builder builder = GroupProto.ChangeMemberRequest.newBuilder();
        builder.setFromVuid(VTAccountManager.getInstance().getVoipIdAsLong())
                .setGroupId(groupId);
        for(long vuid : toVuids){
            builder.addToVuid(vuid);
        }
        return  builder;
    }


    private RestApiCallUtils.ServerResponse changeGroupMembersAync(long groupId, ArrayList<Long> toVuids, String command) {
        RestApiCallUtils.ServerResponse result = new RestApiCallUtils.ServerResponse();
        result.mSucceed = false;

        // Only null is rejected; an empty list is still sent.
        if (toVuids == null) {
            result.mMessage = "empty vuid list";
            return result;
        }

        GroupProto.ChangeMemberRequest req = genChangeMemberRequest(groupId, toVuids).build();
        PacketData data = new PacketData();
        data.setCommand(command);
        data.setData(req.toByteArray());

        try {
            PacketData rsp = MiLinkClientAdapter.getsInstance().getMilinkclient().sendSync(data, 30000);
            if (rsp != null) {
                // The reply is decoded as an UpdateGroupResponse for every member command.
                GroupProto.UpdateGroupResponse rsqData = GroupProto.UpdateGroupResponse.parseFrom(rsp.getData());
                VoipLog.v("ONENIGHT", "change group member response=" + rsqData.toString());
                if (rsqData.getErrorCode() == 0) {
                    result.mSucceed = true;
                    // After the server confirms a leave, each local member row of the group is
                    // deleted one by one and then the group row itself, so the group disappears
                    // locally only on success.
                    if ("on.group.leave".equals(command)) {
                        List<GroupMember> members = GroupMemberDao.getInstance().getGroupMembersFromGroup(groupId);
                        for(GroupMember member:members){
                            GroupMemberDao.getInstance().deleteGroupMember(member);
                        }
                        GroupDao.getInstance().deleteGroupByGroupId(groupId);
                    }
                    return result;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            VoipLog.e(null, e);
        } catch (Exception e) {
            VoipLog.e(null, e);
        }
        // Reached only on failure, since success returns above.
        VoipLog.v("ONENIGHT","change group member response="+req.toString());
        return result;
    }


    /**
     * Builds the batch request with the current user's voip id and each id from groupids, in
     * order.
     */
    private GroupProto.QueryGroupsRequest queryGroupsRequestBuilder(List<Long> groupids) {
        GroupProto.QueryGroupsRequest.Builder builder = GroupProto.QueryGroupsRequest.newBuilder();
        builder.setFromVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        for (long groupId : groupids)
            builder.addGroupId(groupId);
        return builder.build();
    }

    /**
     * Refreshes several groups in one request. For each group in the reply it reuses or creates a
     * Group, merges members with stored rows by vuid, and prunes local members the server no
     * longer lists. All groups and members are then bulk inserted together. Only protobuf parse
     * errors are caught here, so other exceptions reach the caller.
     */
    public void queryGroupsSync(List<Long> groupIds) {
        GroupProto.QueryGroupsRequest request = queryGroupsRequestBuilder(groupIds);
        VoipLog.v("QueryGroups request is " + request.toString());
        PacketData data = new PacketData();
        data.setCommand("on.group.querygroups");
        data.setData(request.toByteArray());
        try {
            PacketData rsp = MiLinkClientAdapter.getsInstance().getMilinkclient().sendSync(data, 30000);
            VoipLog.v("QueryGroups sync request = " + request.toString());
            if (rsp != null) {
                GroupProto.QueryGroupsResponse rsqData = GroupProto.QueryGroupsResponse.parseFrom(rsp.getData());
                VoipLog.v("QueryGroups sync response = " + rsqData.toString());
                if (rsqData.getErrorCode() == 0) {
                    List<Group> cvsGroups = new ArrayList<Group>();
                    List<GroupMember> cvsGroupMembers = new ArrayList<GroupMember>();
                    for (GroupProto.GroupInfo groupInfo : rsqData.getGroupsList()) {
                        // The existing group comes from GroupCache, not GroupDao as in the
                        // single-group queries; a null result starts a new Group with only its id.
                        Group group = GroupCache.getInstance().getGroupByVoipId(groupInfo.getGroupId());

                        if(group == null) {
                            group = new Group();
                            group.setVoipID(groupInfo.getGroupId());
                        }
                        group.setName(groupInfo.getGroupName());

                        List<Long> groupMemberList = new ArrayList<Long>();

                        HashMap<Long, GroupMember> groupMemberHashMap = GroupMemberDao.getInstance().getGroupMembersHashMap(group.getVoipID());
                        for (GroupProto.User member : groupInfo.getUsersList()) {
                            GroupMember groupMember = groupMemberHashMap.get(member.getVuid());
                            if(groupMember == null){
                                groupMember = new GroupMember();
                                groupMember.setGroupId(group.getVoipID());
                                groupMember.setVoipID(member.getVuid());
                            }

                            groupMember.setPhoneNumber(member.getPhonenum());
                            groupMember.setAvatarUrl(member.getIcon());
                            groupMemberList.add(groupMember.getVoipID());
                            cvsGroupMembers.add(groupMember);
                        }

                        // Runs per group before the bulk inserts below; it deletes only local
                        // members absent from the reply, and the merged members in cvsGroupMembers
                        // are written afterwards.
                        syncGroupMemberWithServer(groupMemberList, groupInfo.getGroupId());

                        group.setGroupMemberVuidList(groupMemberList);
                        group.setGroupCapacity(groupInfo.getGroupCapacity());
                        // The member count is the number of users listed in the reply, e.g. 4
                        // listed users give 4.
                        group.setGroupMemberCount(groupMemberList.size());

                        cvsGroups.add(group);
                    }
                    // All groups are written in one bulk call and all members in another, after
                    // every group's pruning has run.
                    GroupDao.getInstance().bulkInsert(cvsGroups);
                    GroupMemberDao.getInstance().bulkInsert(cvsGroupMembers);
                }
            }
        } catch (InvalidProtocolBufferException e) {
            VoipLog.e(e.toString());
        }
    }

    /**
     * Same pruning as in GroupHandler: deletes each stored member of the group whose voip id is
     * missing from the server list and adds nothing.
     */
    private void syncGroupMemberWithServer(List<Long> serverGroupMemberIds, Long groupId) {
        List<GroupMember> localGroupMembers = GroupMemberDao.getInstance().getGroupMembersFromGroup(groupId);
        for(GroupMember member:localGroupMembers){
            if(!serverGroupMemberIds.contains(member.getVoipID())){
                GroupMemberDao.getInstance().deleteGroupMember(member);
            }
        }

    }
}
