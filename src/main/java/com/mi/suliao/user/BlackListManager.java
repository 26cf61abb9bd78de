/*
 * Adds and removes blacklisted users on the server over MiLink, reads the blacklist size, and
 * fetches blacklisted profiles into the database page by page. Each method builds a protobuf
 * request with a request id and the current user's vuid, sends it under a command string and
 * blocks in sendSync with a timeout argument of 30000. Only error code 0 counts as success.
 * BlackListPreference holds the shared state: a timestamp that add and fetch only move forward and
 * that fetch sends in its request, and a local blacklist count that add and delete adjust.
 */
package com.mi.suliao.user;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.database.UserDao;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.AvatarUtils;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;
import com.mi.suliao.preference.BlackListPreference;
import com.mi.suliao.proto.UserProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Eager singleton with a private constructor and no fields of its own, so all state lives in
 * BlackListPreference.
 */
public class BlackListManager {
    private static final BlackListManager instance = new BlackListManager();

    public static BlackListManager getInstance() {
        return instance;
    }

    private BlackListManager() {

    }

    /**
     * 请求服务器加入黑名单，成功后更新本地黑名单数量
     */
    public boolean addBlackListSync(List<Long> voipIdList) {
        // A null or empty list returns false before any network call.
        if (voipIdList == null || voipIdList.size() < 1) return false;
        UserProfile.AddBlacklistReq.Builder builder = UserProfile.AddBlacklistReq.newBuilder();
        builder.setReqId(GlobalData.getPBRid());
        builder.setVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        builder.addAllBlocktVuids(voipIdList);
        UserProfile.AddBlacklistReq req = builder.build();
        VoipLog.v("add blacklist request is " + req.toString());

        PacketData packetData = new PacketData();
        packetData.setCommand("on.blacklist.addblacklist");
        packetData.setData(req.toByteArray());
        PacketData resp = MiLinkClientAdapter.getsInstance().getMilinkclient().sendSync(packetData, 30000);
        // The body runs once, and every path in it returns: true only on the success branch below.
        do {
            try {
                if (resp != null) {
                    UserProfile.AddBlacklistRsp rsp = UserProfile.AddBlacklistRsp.parseFrom(resp.getData());
                    VoipLog.v("add blacklist response is " + rsp.toString());
                    switch (rsp.getErrorCode()) {
                        case 0:
                            // Success also needs a reply timestamp newer than the stored one;
                            // error code 0 with an equal or older timestamp returns false and
                            // leaves both preferences untouched.
                            if (rsp.getTimestamp() > BlackListPreference.getUnreadThreadWL()) {
                                BlackListPreference.setUnreadThreadWL(rsp.getTimestamp());
                                // The count grows by the number of ids sent, not by a server
                                // figure: a stored 5 plus a list of 2 gives 7, whatever the server
                                // already held.
                                BlackListPreference.setBlackListSize(BlackListPreference.getBlackListSize() + voipIdList.size());
                                return true;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                VoipLog.e(e);
            }
            return false;
        } while (false);
    }

    /**
     * 请求服务器从黑名单中删除，成功后更新本地黑名单数量
     */
    public boolean deleteBlackListSync(List<Long> voipIdList) {
        if (voipIdList == null || voipIdList.size() < 1) return false;
        UserProfile.DeleteBlacklistReq.Builder builder = UserProfile.DeleteBlacklistReq.newBuilder();
        builder.setReqId(GlobalData.getPBRid());
        builder.setVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        builder.addAllBlocktVuids(voipIdList);
        UserProfile.DeleteBlacklistReq req = builder.build();
        VoipLog.v("delete blacklist request is " + req.toString());

        PacketData packetData = new PacketData();
        packetData.setCommand("on.blacklist.deleteblacklist");
        packetData.setData(req.toByteArray());
        PacketData resp = MiLinkClientAdapter.getsInstance().getMilinkclient().sendSync(packetData, 30000);
        do {
            try {
                if (resp != null) {
                    UserProfile.DeleteBlacklistRsp rsp = UserProfile.DeleteBlacklistRsp.parseFrom(resp.getData());
                    VoipLog.v("delete blacklist response is " + rsp.toString());
                    switch (rsp.getErrorCode()) {
                        case 0:
                            // Unlike add, no timestamp check gates this, and the count has no
                            // floor: removing 3 from a stored 2 leaves -1.
                            BlackListPreference.setBlackListSize(BlackListPreference.getBlackListSize() - voipIdList.size());
                            return true;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                VoipLog.e(e);
            }
            return false;
        } while (false);
    }

    /**
     * 只返回黑名单的数量
     */
    public int getBlackListSizeSync() {
        // Reads the size from the server only; the local count in BlackListPreference is neither
        // read nor updated.
        UserProfile.GetBlacklistSizeReq.Builder builder = UserProfile.GetBlacklistSizeReq.newBuilder();
        builder.setReqId(GlobalData.getPBRid());
        builder.setVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        UserProfile.GetBlacklistSizeReq req = builder.build();
        VoipLog.v("get blacklist size request is " + req.toString());

        PacketData packetData = new PacketData();
        packetData.setCommand("on.blacklist.getblacklistsize");
        packetData.setData(req.toByteArray());
        PacketData resp = MiLinkClientAdapter.getsInstance().getMilinkclient().sendSync(packetData, 30000);
        try {
            if (resp != null) {
                UserProfile.GetBlacklistSizeRsp rsp = UserProfile.GetBlacklistSizeRsp.parseFrom(resp.getData());
                VoipLog.v("get blacklist size response is " + rsp.toString());
                switch (rsp.getErrorCode()) {
                    case 0:
                        return rsp.getBlacklistSize();
                }
            }

        } catch (InvalidProtocolBufferException e) {
            VoipLog.e(e);
        }
        // Zero comes back for a null reply, a parse failure or a nonzero error code, so a failure
        // looks the same as an empty blacklist.
        return 0;
    }

    /**
     * 从服务器端获取黑名单的用户详情，并加入到DB中
     * @return 是否还有更多
     */
    public boolean getBlackListSync() {
        UserProfile.GetBlacklistReq.Builder builder = UserProfile.GetBlacklistReq.newBuilder();
        builder.setReqId(GlobalData.getPBRid());
        builder.setVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        // Asks for up to 20 entries, sending the stored timestamp, which addBlackListSync also
        // advances.
        builder.setPageSize(20);
        builder.setTimestamp(BlackListPreference.getUnreadThreadWL());
        UserProfile.GetBlacklistReq req = builder.build();
        VoipLog.v("get blacklist request is " + req.toString());

        PacketData packetData = new PacketData();
        packetData.setCommand("on.blacklist.getblacklist");
        packetData.setData(req.toByteArray());
        PacketData rsp = MiLinkClientAdapter.getsInstance().getMilinkclient().sendSync(packetData, 30000);
        List<User> users = new ArrayList<User>();
        try {
            if (rsp != null) {
                UserProfile.GetBlacklistRsp resp = UserProfile.GetBlacklistRsp.parseFrom(rsp.getData());
                VoipLog.v("get blacklist response is " + resp.toString());
                switch (resp.getErrorCode()) {
                    case 0:
                        // A page is accepted only when its timestamp is newer than the stored one;
                        // otherwise nothing is saved and false is returned, the same as no more
                        // pages.
                        if (resp.getTimestamp() > BlackListPreference.getUnreadThreadWL()) {
                            BlackListPreference.setUnreadThreadWL(resp.getTimestamp());
                            List<UserProfile.ApiUserProfile> respProfiles = resp.getUserProfileListList();
                            for (UserProfile.ApiUserProfile up : respProfiles) {
                                User u = UserCache.getInstance().getUserByVoipIdAndNew(up.getVuid(), up.getPhonenum());
                                // For a type from 0 to 1023 bit 0x400 is clear, so the XOR sets
                                // it: 3 becomes 1027. Types of 1024 or more are left unchanged.
                                if (u.getType() < 1024) {
                                    //设置为黑名单
                                    u.setType(u.getType() ^ 0x400);
                                }
                                VoipLog.v("UserProfile: vuid = " + up.getVuid() + " has avatar key? = " + up.hasAvatarKey());
                                // With an avatar key the URL is built from vuid, key and type;
                                // without one the profile's icon field is used as is.
                                if (up.hasAvatarKey()) {
                                    VoipLog.v("UserProfile: vuid = " + up.getVuid() + " avatar key = " + up.getAvatarKey()+ "avatar key type " + up.getAvatarType());
                                    u.setAvatarUrl(AvatarUtils.genAvatarUrl(up.getVuid() , up.getAvatarKey() , up.getAvatarType()));
                                } else {
                                    u.setAvatarUrl(up.getIcon());
                                }
                                u.setPhoneNumber(up.getPhonenum());
                                u.setPhoneNumberSha1(up.getPhonenumHash());
                                users.add(u);
                            }
                            // An empty page skips the insert but still returns the server's
                            // has-more flag.
                            if (users.size() > 0) {
                                UserDao.getInstance().bulkInsert(users);
                            }
                            return resp.getHasMore();
                        }
                        break;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            VoipLog.e(e);
        }
        return false;
    }
}
