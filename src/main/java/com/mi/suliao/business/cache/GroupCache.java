/*
 * Keeps an in-memory map from voip ID to Group. loadDatas fills it in bulk from GroupDao,
 * getGroupByVoipId adds to it on a miss, and the update, insert and remove callbacks patch it.
 * Each change that calls notifyCacheChanged posts a GroupCacheChangeEvent on the default EventBus
 * carrying the integer code it was given. The map is a ConcurrentHashMap held by the one eagerly
 * created instance, so every caller shares the same entries.
 */
package com.mi.suliao.business.cache;

import com.mi.suliao.business.database.GroupDao;
import com.mi.suliao.business.database.pojo.Group;
import com.mi.suliao.eventbus.VtalkEvent;
import com.mi.suliao.log.VoipLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GroupCache extends CommonCache {

    private static GroupCache sInstance = new GroupCache();
    /**
     * Keyed by Group.getVoipID(). The values are the same Group objects that getters hand out, so
     * the in-place edits in the update methods are visible to anyone already holding one.
     */
    private final Map<Long, Group> VOIP_ID_2_GROUP_MAP;

    private GroupCache() {
        VOIP_ID_2_GROUP_MAP = new ConcurrentHashMap<Long, Group>();
    }

    public static GroupCache getInstance() {
        return sInstance;
    }

    @Override
    protected void loadDatas() {
        VoipLog.ps(" load group into cache ");

        // Entries are added or overwritten but the map is never cleared first, so a group already
        // cached stays even if the DAO no longer returns it.
        List<Group> groups = GroupDao.getInstance().getAllGroups();
        for (Group g : groups) {
            VOIP_ID_2_GROUP_MAP.put(g.getVoipID(), g);
        }

        notifyCacheChanged(1);
    }

    public Group getGroupByVoipId(long voipID) {
        Group res = VOIP_ID_2_GROUP_MAP.get(voipID);
        if (res == null) {
            // On a miss the voip ID is passed to the DAO's group-ID lookup. A found group is
            // stored under its own getVoipID(), so the next call with the same ID hits the map.
            res = GroupDao.getInstance().getGroupByGroupId(voipID);
            if (res != null) {
                VOIP_ID_2_GROUP_MAP.put(res.getVoipID(), res);
            }
        }

        return res;
    }

    public Group getGroupByVoipIdOnlyInCache(long voipId) {
        return VOIP_ID_2_GROUP_MAP.get(voipId);
    }

    public void updateGroupNameByGroupId(long groupId, String newGroupName) {
        // The Group is edited in place, so the put below writes back the same reference. The
        // change event is posted even when the ID is not cached.
        Group group = VOIP_ID_2_GROUP_MAP.get(groupId);
        if (group != null) {
            group.setName(newGroupName);
            VOIP_ID_2_GROUP_MAP.put(groupId, group);
        }
        notifyCacheChanged(3);
    }

    public void updateExtraDataByGroupId(long groupId, Group.GroupExtraData data) {
        Group group = VOIP_ID_2_GROUP_MAP.get(groupId);
        if (group != null) {
            group.setGroupExtraData(data);
            VOIP_ID_2_GROUP_MAP.put(groupId, group);
        }
        notifyCacheChanged(3);
    }

    public void onGroupUpdatedMembers(List<Group> groupList) {
        if (null != groupList) {
            // count ends equal to the list size, so an empty list posts no event.
            int count = 0;
            for (Group g : groupList) {
                VOIP_ID_2_GROUP_MAP.put(g.getVoipID(), g);
                count++;
            }
            if (count > 0) {
                notifyCacheChanged(5);
            }
        }
    }

    public void onGroupInsert(ArrayList<Group> groupList) {
        if (null != groupList) {
            int count = 0;
            for (Group g : groupList) {
                VOIP_ID_2_GROUP_MAP.put(g.getVoipID(), g);
                count++;
            }
            if (count > 0) {
                notifyCacheChanged(2);
            }
        }
    }

    public void removeGroup(long groupVoipId) {
        Group group = VOIP_ID_2_GROUP_MAP.get(groupVoipId);
        // Only an ID that was actually cached produces a removal and a change event.
        if (group != null) {
            VOIP_ID_2_GROUP_MAP.remove(groupVoipId);
            notifyCacheChanged(2);
        }
    }

    @Override
    protected String getTag() {
        return "GroupCache";
    }

    @Override
    protected void notifyCacheChanged(Object... params) {
        VoipLog.v(" groupcache notifyCacheChanged ");
        // params[0] must be an Integer: no arguments throws an index error, and another type
        // throws ClassCastException.
        EventBus.getDefault().post(new VtalkEvent.GroupCacheChangeEvent((Integer) params[0]));
    }

}
