/*
 * Stores group members in the group_member table of chat.db, keyed by the group_member_id string.
 * bulkInsert updates or inserts each member in one transaction and reports the row ids of its
 * insert attempts through resultList. It then passes every written member to AvatarDataDao and
 * notifies listeners with type 4. The readers all go through queryMembers, which turns each
 * matching row into a GroupMember.
 */
package com.mi.suliao.business.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mi.suliao.business.database.pojo.GroupMember;
import com.mi.suliao.log.VoipLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Members of groups, one row per group_member_id (groupId_voipId). Written members' avatars also
 * go to AvatarDataDao.
 */
public class GroupMemberDao extends AbstractDaoImpl {

    /**
     * GroupMember(Cursor) reads these columns by position.
     */
    public static final String[] FULL_PROJECTION = new String[]{
            "_id", "voip_id", "type", "avatar_url", "name", "sex", "local_contact_version",
            "phone_number_sha1", "local_contact_id", "extra_data", "phone_number",
            "phone_number_type", "group_member_id", "group_id",
    };

    /**
     * Eager singleton; bulkInsert locks on this instance's monitor.
     */
    private static GroupMemberDao sInstance = new GroupMemberDao();

    public static GroupMemberDao getInstance() {
        return sInstance;
    }

    private GroupMemberDao() {
    }

    @Override
    public String getTableName() {
        return ChatDbOpenHelper.getGroupMemberTableName();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return ChatDbOpenHelper.getInstance().getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return ChatDbOpenHelper.getInstance().getReadableDatabase();
    }

    /**
     * A member already stored under the same group_member_id is updated, the others are inserted,
     * all in one transaction. The row ids of the inserted members, keyed by group_member_id, are
     * added to resultList as one map. Returns the number of rows written.
     */
    @Override
    protected synchronized int bulkInsert(ContentValues[] aryValues, List<Object> resultList) {
        // Holds only this DAO's monitor, not ChatDbOpenHelper's lock object.
        int count = 0;
        if (aryValues != null && aryValues.length > 0) {
            SQLiteDatabase db = getWritableDatabase();
            HashMap<String, Long> rowIdMap = new HashMap<String, Long>();
            ArrayList<GroupMember> written = new ArrayList<GroupMember>();
            db.beginTransaction();
            try {
                for (ContentValues cv : aryValues) {
                    // Each value set needs a group_member_id, because the update's match and the
                    // map key both use it.
                    String memberId = cv.getAsString("group_member_id");
                    try {
                        GroupMember member = new GroupMember();
                        member.updateByContentValues(cv);
                        // An earlier insert is visible inside the same transaction. So two value
                        // sets with the same id, e.g. "12_345", give an insert and then an update,
                        // and the map keeps the row id of the insert.
                        if (db.update(getTableName(), cv, "group_member_id = ?", new String[]{memberId}) > 0) {
                            written.add(member);
                            count++;
                        } else {
                            // SQLiteDatabase.insert returns -1 on failure. That -1 still goes into
                            // the map, while count and the avatar list skip the member.
                            long rowId = db.insert(getTableName(), null, cv);
                            rowIdMap.put(memberId, rowId);
                            if (rowId > 0) {
                                written.add(member);
                                count++;
                            }
                        }
                    } catch (SQLException e) {
                        // A failing row is logged and skipped; the rest of the batch is still
                        // committed.
                        VoipLog.e(e);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            if (resultList != null) {
                resultList.add(rowIdMap);
            }
            // Gets the updated and the inserted members alike, and only after the commit.
            AvatarDataDao.getInstance().bulkInsertByGroupMemberList(written);
            notifyDatabaseDataChangeListeners(4, null);
        }
        return count;
    }

    /**
     * @return null when the member is not stored.
     */
    public GroupMember getGroupMember(long groupId, long voipId) {
        List<GroupMember> members = queryMembers("group_id = ? AND voip_id = ?",
                new String[]{String.valueOf(groupId), String.valueOf(voipId)});
        // If several rows match, the first one the cursor gives is returned; no sort order is set.
        return members.isEmpty() ? null : members.get(0);
    }

    /**
     * Never null: an empty list when the group has no stored member.
     */
    public List<GroupMember> getGroupMembersFromGroup(long groupId) {
        return queryMembers("group_id = ?", new String[]{String.valueOf(groupId)});
    }

    /**
     * The group's members keyed by their voip id; never null.
     */
    public HashMap<Long, GroupMember> getGroupMembersHashMap(long groupId) {
        // If two members of a group share a voip id, the map keeps the one read last.
        HashMap<Long, GroupMember> map = new HashMap<Long, GroupMember>();
        for (GroupMember member : getGroupMembersFromGroup(groupId)) {
            map.put(member.getVoipID(), member);
        }
        return map;
    }

    public int deleteGroupMember(GroupMember member) {
        // Matches on the member's group_member_id alone.
        return delete("group_member_id = ?", new String[]{member.getGroupMemeberId()});
    }

    private List<GroupMember> queryMembers(String selection, String[] args) {
        List<GroupMember> members = new ArrayList<GroupMember>();
        Cursor c = null;
        try {
            // The sort order is null, so rows come in whatever order SQLite returns. A group_id
            // lookup can use the MEMBER_INDEX_GROUP_ID index that ChatDbOpenHelper creates.
            c = query(FULL_PROJECTION, selection, args, null);
            if (c != null && c.moveToFirst()) {
                do {
                    members.add(new GroupMember(c));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return members;
    }
}
