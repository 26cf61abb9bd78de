/*
 * Stores groups in the voip_group table of chat.db and keeps GroupCache in step with each write
 * made here. bulkInsert treats voip_id as the key: in one transaction it updates matching rows or
 * inserts new ones. It then passes the written groups to GroupCache and notifies listeners with
 * type 4. The single-field updates and the delete write the table first, then make the same change
 * in GroupCache.
 */
package com.mi.suliao.business.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mi.suliao.business.cache.GroupCache;
import com.mi.suliao.business.database.pojo.Group;
import com.mi.suliao.log.VoipLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups, one row per group voip id. Every write also updates GroupCache and tells the listeners.
 */
public class GroupDao extends AbstractDaoImpl {

    /**
     * Group(Cursor) reads these columns by position.
     */
    public static final String[] FULL_PROJECTION = new String[]{
            "_id", "voip_id", "avatar_url_list", "name", "extra_data",
    };

    /**
     * Eager singleton; every caller shares this instance, and bulkInsert locks on its monitor.
     */
    private static GroupDao sInstance = new GroupDao();

    public static GroupDao getInstance() {
        return sInstance;
    }

    private GroupDao() {
    }

    @Override
    public String getTableName() {
        return ChatDbOpenHelper.getGroupTableName();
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
     * A group already stored under the same voip_id is updated, the others are inserted, all in one
     * transaction. Returns the number of rows written.
     */
    @Override
    protected synchronized int bulkInsert(ContentValues[] aryValues, List<Object> resultList) {
        // synchronized holds this DAO's own monitor, not ChatDbOpenHelper's lock object, so it
        // only orders calls against GroupDao's other synchronized methods.
        int count = 0;
        if (aryValues != null && aryValues.length > 0) {
            SQLiteDatabase db = getWritableDatabase();
            ArrayList<Group> inserted = new ArrayList<Group>();
            ArrayList<Group> updated = new ArrayList<Group>();
            db.beginTransaction();
            try {
                for (ContentValues cv : aryValues) {
                    // A value set without voip_id gives the argument "null", which matches no row,
                    // so that group is inserted.
                    String[] args = new String[]{String.valueOf(cv.getAsLong("voip_id"))};
                    try {
                        // The Group handed to GroupCache is filled from the given values, not read
                        // back from the table.
                        Group group = new Group();
                        group.updateByContentValues(cv);
                        // The update is tried first, and the insert only when nothing matched.
                        // count grows by one per value set written, even if the update touched
                        // several rows.
                        if (db.update(getTableName(), cv, "voip_id = ?", args) > 0) {
                            updated.add(group);
                            count++;
                        } else if (db.insert(getTableName(), null, cv) > 0) {
                            inserted.add(group);
                            count++;
                        }
                    } catch (SQLException e) {
                        // A failing row is logged and skipped. The transaction is still marked
                        // successful, so the rows before and after it are committed.
                        VoipLog.e(e);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Cache and listeners are told only after endTransaction. Any exception other than
            // SQLException leaves the loop, rolls the batch back and skips them.
            GroupCache.getInstance().onGroupInsert(inserted);
            GroupCache.getInstance().onGroupUpdatedMembers(updated);
            notifyDatabaseDataChangeListeners(4, null);
        }
        return count;
    }

    /**
     * @return null when no group has this id.
     */
    public Group getGroupByGroupId(long groupId) {
        Group group = null;
        Cursor c = null;
        try {
            c = query(FULL_PROJECTION, "voip_id = ?", new String[]{String.valueOf(groupId)}, null);
            // If several rows share the voip_id, the first row the cursor gives is used; no sort
            // order is set.
            if (c != null && c.moveToFirst()) {
                group = new Group(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return group;
    }

    /**
     * Never null: an empty list when no group is stored.
     */
    public List<Group> getAllGroups() {
        List<Group> groups = new ArrayList<Group>();
        Cursor c = null;
        try {
            c = query(FULL_PROJECTION, null, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    groups.add(new Group(c));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return groups;
    }

    public void updateGroupNameByGroupId(long groupId, String name) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        // The result of update is not checked, so GroupCache gets the new name either way.
        update(cv, "voip_id = ?", new String[]{String.valueOf(groupId)});
        GroupCache.getInstance().updateGroupNameByGroupId(groupId, name);
    }

    public void updateExtraDataByGroupId(long groupId, Group.GroupExtraData extraData) {
        ContentValues cv = new ContentValues();
        // extraData must not be null; the JSON text from toJSONString is what gets stored.
        cv.put("extra_data", extraData.toJSONString());
        update(cv, "voip_id = ?", new String[]{String.valueOf(groupId)});
        GroupCache.getInstance().updateExtraDataByGroupId(groupId, extraData);
    }

    public void deleteGroupByGroupId(long groupId) {
        delete("voip_id = ?", new String[]{String.valueOf(groupId)});
        GroupCache.getInstance().removeGroup(groupId);
    }
}
