/*
 * Singleton DAO for the avatar table, which maps voip ids to avatar urls. bulkInsert performs an
 * upsert: it looks up which voip ids already exist, updates those rows and inserts the rest in one
 * transaction. It then pushes every submitted entry to AvatarDataCache and notifies the database
 * change listeners. The two list helpers turn users or group members into row values and feed them
 * through bulkInsert.
 */
package com.mi.suliao.business.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mi.suliao.business.cache.AvatarDataCache;
import com.mi.suliao.business.database.pojo.AvatarData;
import com.mi.suliao.business.database.pojo.GroupMember;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.utils.StringUtils;
import com.mi.suliao.log.VoipLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class AvatarDataDao extends AbstractDaoImpl {

    /**
     * Column order matters, because bulkInsert reads voip_id from cursor index 1.
     */
    public static final String[] FULL_PROJECTION = {
            "_id",
            "voip_id",
            "avatar_url",
    };

    private static AvatarDataDao sInstance = new AvatarDataDao();

    public static AvatarDataDao getInstance() {
        return sInstance;
    }

    private AvatarDataDao() {
    }

    @Override
    public String getTableName() {
        return AvatarDataDbOpenHelper.getTableAvatarData();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return AvatarDataDbOpenHelper.getInstance().getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return AvatarDataDbOpenHelper.getInstance().getReadableDatabase();
    }

    @Override
    protected int bulkInsert(final ContentValues[] aryValues, List<Object> outputIds) {
        int count = 0;
        if (aryValues != null && aryValues.length > 0) {
            SQLiteDatabase db = getWritableDatabase();

            ArrayList<AvatarData> dataList = new ArrayList<>();
            // Keyed by voip id, so duplicate ids in the input collapse to the last one. dataList
            // still keeps every entry for the cache.
            HashMap<Long, ContentValues> map = new HashMap<>();
            ArrayList<ContentValues> toBeUpdateded = new ArrayList<ContentValues>();
            for (ContentValues cv : aryValues) {
                map.put(cv.getAsLong("voip_id"), cv);
                dataList.add(new AvatarData(cv.getAsLong("voip_id"), cv.getAsString("avatar_url")));
            }

            StringBuilder sb = new StringBuilder();
            sb.append("(");
            // The ids are joined unquoted into an IN list, for example "(5,7)".
            sb.append(StringUtils.join(map.keySet(), ","));
            sb.append(")");

            Cursor c = null;
            try {
                c = db.query(
                        getTableName(),
                        FULL_PROJECTION,
                        "voip_id" + " IN " + sb.toString(), null, null, null, null);

                if (c != null && c.moveToFirst()) {
                    do {
                        // Each existing row moves its values from the insert map to the update
                        // list. remove returns null when the table holds more than one row for the
                        // same voip id, because the first row already took it; such rows are only
                        // logged.
                        ContentValues cvs = map.remove(c.getLong(1));
                        if (cvs == null) {
                            VoipLog.d("bulkInsert", "map.remove发现空指针异常！！！");
                        } else {
                            toBeUpdateded.add(cvs);
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // What is left in the map after the lookup are ids with no existing row.
            Collection<ContentValues> toBeInserted = map.values();

            db.beginTransaction();
            try {
                for (ContentValues cvs : toBeUpdateded) {
                    if (cvs != null) {
                        long voipId = cvs.getAsLong("voip_id");
                        // Each update and insert catches its own SQLException, so one failing row
                        // does not stop the others, and the transaction is still marked
                        // successful.
                        try {
                            db.update(getTableName(), cvs, "voip_id" + " = ?",
                                    new String[]{String.valueOf(voipId)});
                        } catch (SQLException e) {
                            VoipLog.e(e);
                        }
                    }
                }
                long row_id = 0;
                for (ContentValues cv : toBeInserted) {
                    if (cv != null) {
                        try {
                            row_id = db.insert(getTableName(), null, cv);
                            // Only new rows are counted, not updates. For input ids 5, 7, 5 where
                            // 7 already exists, 7 is updated, the last values for 5 are inserted,
                            // and the method returns 1.
                            if (row_id > 0) {
                                count++;
                            }
                        } catch (SQLException e) {
                            VoipLog.e(e);
                        }
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            VoipLog.v(String.format("update %s avatarDatas", toBeUpdateded.size()));
            VoipLog.v(String.format("insert %s avatarDatas", count));
            // The cache and listeners are notified after the transaction has ended, and they get
            // all submitted entries, whether updated or inserted.
            AvatarDataCache.getInstance().onAvatarDataUpdated(dataList);
            notifyDatabaseDataChangeListeners(4, null);
        }
        return count;
    }

    public int bulkInsertByUserList(List<User> userList) {
        int count = 0;
        if (userList != null && !userList.isEmpty()) {
            ArrayList<ContentValues> list = new ArrayList<>();
            for (User u : userList) {
                // Skips users without a positive voip id or an avatar url. Null or empty input, or
                // no qualifying users, returns 0 without touching the database.
                if (u.isValidVoipID() && !TextUtils.isEmpty(u.getAvatarUrl())) {
                    ContentValues cv = new ContentValues();
                    cv.put("voip_id", u.getVoipID());
                    cv.put("avatar_url", u.getAvatarUrl());
                    list.add(cv);
                }
            }
            if (!list.isEmpty()) {
                ContentValues[] values = new ContentValues[list.size()];
                list.toArray(values);
                count = bulkInsert(values, null);
            }
        }
        return count;
    }

    public int bulkInsertByGroupMemberList(List<GroupMember> userList) {
        int count = 0;
        if (userList != null && !userList.isEmpty()) {
            ArrayList<ContentValues> list = new ArrayList<>();
            for (GroupMember u : userList) {
                // Same filter as bulkInsertByUserList, applied to group members.
                if (u.isValidVoipID() && !TextUtils.isEmpty(u.getAvatarUrl())) {
                    ContentValues cv = new ContentValues();
                    cv.put("voip_id", u.getVoipID());
                    cv.put("avatar_url", u.getAvatarUrl());
                    list.add(cv);
                }
            }
            if (!list.isEmpty()) {
                ContentValues[] values = new ContentValues[list.size()];
                list.toArray(values);
                count = bulkInsert(values, null);
            }
        }
        return count;
    }

}
