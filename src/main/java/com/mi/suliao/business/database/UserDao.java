/*
 * Keeps the user table in step with UserCache, SearchUserDao and AvatarDataDao. Each write path
 * first reads the affected rows into User objects, then changes the database, then hands the
 * refreshed Users to UserCache and to those two DAOs. The overridden delete and update read the
 * affected rows before writing, so the notifications can name the users involved. bulkInsert and
 * the two server-match methods resolve their target rows with one IN query and then write them in
 * a single transaction. One eagerly created instance is shared, and the remaining methods are
 * lookups and narrow updates built on these paths.
 */
package com.mi.suliao.business.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.utils.AvatarUtils;
import com.mi.suliao.business.utils.StringUtils;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.proto.UploadContactsProto;
import com.mi.suliao.proto.UploadContactsProto.UpdateUserProfileRsp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Table name and both database handles come from UserDbOpenHelper, so every inherited
 * AbstractDaoImpl operation acts on the user table.
 */
public class UserDao extends AbstractDaoImpl {

    /**
     * Created when the class loads, so getInstance needs no locking and returns the same object
     * each time; the private constructor prevents other instances.
     */
    private static UserDao sInstance = new UserDao();

    public static UserDao getInstance() {
        return sInstance;
    }

    private UserDao() {
    }

    @Override
    public String getTableName() {
        return UserDbOpenHelper.getUserTableName();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return UserDbOpenHelper.getInstance().getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return UserDbOpenHelper.getInstance().getReadableDatabase();
    }

    /**
     * Builds "column IN (...)" with each value quoted and escaped by DatabaseUtils, so callers
     * pass the clause with null selection args. For example, phone_number with {a, b} gives
     * phone_number IN ('a','b'). A null element becomes the text 'null' through String.valueOf. A
     * null or empty collection yields column IN (''), which matches only rows whose column holds
     * the empty string.
     */
    private static String buildStringInClause(String column, Collection<String> values) {
        StringBuilder sb = new StringBuilder();
        sb.append(column).append(" IN (");
        if (values == null || values.isEmpty()) {
            sb.append("''");
        } else {
            boolean first = true;
            for (String v : values) {
                if (!first) {
                    sb.append(',');
                }
                DatabaseUtils.appendEscapedSQLString(sb, String.valueOf(v));
                first = false;
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Reads voip_id and phone_number for every row matching the same selection before deleting,
     * because those rows are gone afterwards. The pairs of phone number and voip id go to
     * UserCache.onUserDeleted, and the numbers go to SearchUserDao, so both drop those users. The
     * notifications fire only when the base delete reports at least one removed row, and that
     * count is returned.
     */
    @Override
    protected int delete(String selection, String[] selectionArgs) {
        ArrayList<Pair<String, Long>> deletedList = new ArrayList<Pair<String, Long>>();
        ArrayList<String> phoneNmuberList = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = super.query(new String[]{"voip_id", "phone_number"}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Indexes follow the two-column projection above: index 1 is phone_number and
                    // index 0 is voip_id.
                    deletedList.add(new Pair<String, Long>(cursor.getString(1), cursor.getLong(0)));
                    phoneNmuberList.add(cursor.getString(1));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        int raw = super.delete(selection, selectionArgs);
        if (raw > 0) {
            UserCache.getInstance().onUserDeleted(deletedList);
            SearchUserDao.getInstance().delete(phoneNmuberList);
        }
        return raw;
    }

    /**
     * Column list passed to the queries whose rows are wrapped in new User(c), including the
     * pre-read in update, so the resulting Users carry all of these fields.
     */
    public static final String[] FULL_PROJECTION = new String[]{"_id",
            "voip_id", "type", "avatar_url", "name",
            "sex", "local_contact_version",
            "phone_number_sha1", "local_contact_id",
            "extra_data", "phone_number", "recent_contact_time",
            "company", "phone_number_type"};

    /**
     * Snapshots the matching rows as Users before writing, because after the update the where
     * clause may no longer match them, for instance when values changes a column that the where
     * clause tests. After a successful update, each snapshot is patched in memory with the same
     * values. This gives the new state without a second query, and that list goes to UserCache,
     * SearchUserDao and AvatarDataDao.
     */
    @Override
    protected int update(ContentValues values, String where, String[] whereArgs) {
        // 通过查询获得即将更新之前User的最新状态
        ArrayList<User> updatedUsers = new ArrayList<User>();
        Cursor c = null;
        try {
            c = query(FULL_PROJECTION, where, whereArgs, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    updatedUsers.add(new User(c));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // 真正执行更新操作
        int raw = super.update(values, where, whereArgs);

        // 去除掉更新之前User的缓存，通知所有观察者
        if (raw > 0) {
            for (User u : updatedUsers) {
                u.updateByContentValues(values);
            }
            UserCache.getInstance().onUserUpdated(updatedUsers);
            SearchUserDao.getInstance().bulkInsertByUserList(updatedUsers);
            AvatarDataDao.getInstance().bulkInsertByUserList(updatedUsers);
        }
        return raw;
    }

    /**
     * Inserts or updates rows keyed by phone_number. One IN query finds which incoming rows
     * already exist; those are merged into the stored User and updated, and the rest are inserted,
     * all in one transaction. Returns updated plus inserted rows. When resultList is given, it
     * receives one map from phone number to insert row id, holding only insert attempts, with -1
     * when insert returned that. Null or empty input does nothing and returns 0.
     */
    @Override
    protected int bulkInsert(ContentValues[] aryValues, List<Object> resultList) {
        int raw = 0;
        if (aryValues != null && aryValues.length > 0) {
            SQLiteDatabase db = getWritableDatabase();
            HashMap<String, Long> rowIdMap = new HashMap<String, Long>();

            ArrayList<User> updatedUsers = new ArrayList<User>();
            ArrayList<User> insertedUsers = new ArrayList<User>();

            HashMap<String, ContentValues> map = new HashMap<String, ContentValues>();
            ArrayList<ContentValues> toBeUpdateded = new ArrayList<ContentValues>();
            for (ContentValues cv : aryValues) {
                // Keyed by phone number, so when two ContentValues share a number the later one
                // replaces the earlier and only it is written.
                map.put(cv.getAsString("phone_number"), cv);
            }

            // 注意，这里为何要在查询后在remove map中的元素，
            // 是为了筛选出数据库中已有的ContentValues，以便它执行UPDATE操作
            StringBuilder sb = new StringBuilder();
            sb.append(buildStringInClause("phone_number", map.keySet()));
            Cursor c = null;
            try {
                c = db.query(getTableName(), FULL_PROJECTION, sb.toString(), null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    do {
                        User r = new User(c);
                        // Removing the key leaves in map only numbers absent from the table, and
                        // those become inserts. The stored row is overlaid with the incoming
                        // values, so columns the caller left out keep their current values in the
                        // update.
                        ContentValues cvs = map.remove(r.getPhoneNumber());
                        if (cvs != null) {
                            r.updateByContentValues(cvs);
                            updatedUsers.add(r);
                            toBeUpdateded.add(r.toContentValues());
                        } else {
                            // Reached, for example, when the table holds a second row with the
                            // same phone number, whose key the first row has already removed.
                            VoipLog.d("user bulkInsert", "map.remove发现空指针异常！！！");
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // 剩余的则为不在数据库中已有的数据
            Collection<ContentValues> toBeInserted = map.values();
            // Each row's SQLException is caught and logged inside the transaction, so a failing
            // row is skipped rather than rolling back the others, and setTransactionSuccessful
            // commits whatever succeeded.
            db.beginTransaction();
            try {
                // 执行UPDATE操作
                for (ContentValues cvs : toBeUpdateded) {
                    if (cvs != null) {
                        String phNum = cvs.getAsString("phone_number");
                        try {
                            // db.update returns an affected-row count, not a row id. Any count
                            // above zero adds one to raw, so several stored rows sharing a number
                            // still count once.
                            long rowId = db.update(getTableName(), cvs, "phone_number = ?", new String[]{phNum});
                            if (rowId > 0) {
                                raw++;
                            }
                        } catch (SQLException e) {
                            VoipLog.e(e);
                        }
                    }
                }

                // 执行INSERT操作
                for (ContentValues cv : toBeInserted) {
                    if (cv != null) {
                        long rowId = -1;
                        String phNum = cv.getAsString("phone_number");
                        try {
                            rowId = db.insert(getTableName(), null, cv);
                            if (rowId > 0) {
                                // The new User holds only the fields present in the incoming
                                // ContentValues, not a re-read of the inserted row.
                                User r = new User();
                                r.updateByContentValues(cv);
                                insertedUsers.add(r);
                                raw++;
                            }
                            rowIdMap.put(phNum, rowId);
                        } catch (SQLException e) {
                            VoipLog.e(e);
                        }
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            VoipLog.v(String.format("bulkInsert() update %s users", toBeUpdateded.size()));
            VoipLog.v(String.format("bulkInsert() insert %s users", raw));

            if (resultList != null) {
                resultList.add(rowIdMap);
            }
            // Listeners, the cache and the two dependent DAOs are notified after the transaction
            // ends, whenever the input was non-empty, even if no row was written.
            notifyDatabaseDataChangeListeners(4, null);

            // 去除掉更新之前User的缓存，通知所有观察者
            UserCache.getInstance().onUserAdded(insertedUsers);
            UserCache.getInstance().onUserUpdated(updatedUsers);
            ArrayList<User> allUsers = new ArrayList<User>();
            allUsers.addAll(insertedUsers);
            allUsers.addAll(updatedUsers);
            SearchUserDao.getInstance().bulkInsertByUserList(allUsers);
            AvatarDataDao.getInstance().bulkInsertByUserList(allUsers);
        }
        return raw;
    }

    /**
     * Applies server match results to stored rows by comparing each contact's getPns() with
     * phone_number_sha1. For each matched row it sets the voip id only when vuid is positive. The
     * avatar URL comes from the avatar key when present, otherwise from the icon. The type becomes
     * 1026 for relation type 2 and 2 otherwise. The rows are then rewritten in one transaction
     * with the same notifications as bulkInsert. No row is inserted: contacts whose hash is not
     * stored are ignored. Returns the count of rows updated.
     */
    public int updateUserProfileAfterServerMatch(List<UpdateUserProfileRsp.Contact> rspContactList) {
        int raw = 0;
        if (rspContactList != null && rspContactList.size() > 0) {
            HashMap<String, UpdateUserProfileRsp.Contact> contactMap = new HashMap<String, UpdateUserProfileRsp.Contact>();

            ArrayList<ContentValues> toBeUpdateded = new ArrayList<ContentValues>();
            ArrayList<User> updatedUsers = new ArrayList<User>();
            for (UpdateUserProfileRsp.Contact contact : rspContactList) {
                // Contacts with an empty hash are skipped; a later contact with the same hash
                // replaces an earlier one.
                if (contact != null && !TextUtils.isEmpty(contact.getPns())) {
                    contactMap.put(contact.getPns(), contact);
                }
            }

            SQLiteDatabase db = getWritableDatabase();
            StringBuilder sb = new StringBuilder();
            sb.append(buildStringInClause("phone_number_sha1", contactMap.keySet()));
            Cursor c = null;
            try {
                c = db.query(getTableName(), FULL_PROJECTION, sb.toString(), null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    do {
                        User r = new User(c);
                        // A row whose hash finds no contact is left as read, yet it is still
                        // queued below, written back and reported as updated.
                        UpdateUserProfileRsp.Contact contact = contactMap.get(r.getPhoneNumberSha1());
                        if (contact != null) {
                            // A zero or negative vuid leaves the stored voip id;
                            // updateUserAfterServerMatch instead always overwrites it.
                            if (contact.getVuid() > 0) {
                                r.setVoipID(contact.getVuid());
                            }

                            VoipLog.v("UserProfile: vuid = " + contact.getVuid() + " has avatar key? = " + contact.hasAvatarKey());
                            if (contact.hasAvatarKey()) {
                                VoipLog.v("UserProfile: vuid = " + contact.getVuid() + " avatar key = " + contact.getAvatarKey()
                                        + "avatar key type " + contact.getAvatarType());
                                // AvatarUtils derives the URL from vuid, key and key type; without
                                // a key, the icon string is stored as it is and replaces any
                                // earlier URL.
                                r.setAvatarUrl(AvatarUtils.genAvatarUrl(contact.getVuid(), contact.getAvatarKey(), contact.getAvatarType()));
                            } else {
                                r.setAvatarUrl(contact.getIcon());
                            }
                            if (contact.getRelationType() == 2) {
                                r.setType(1026);
                            } else {
                                r.setType(2);
                            }
                        }
                        toBeUpdateded.add(r.toContentValues());
                        updatedUsers.add(r);
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // Each update is keyed by hash, so every stored row sharing that hash receives this
            // row's values. A failing update is logged and skipped, and the rest commit together.
            db.beginTransaction();
            try {
                for (ContentValues cvs : toBeUpdateded) {
                    if (cvs != null) {
                        String phNumSha1 = cvs.getAsString("phone_number_sha1");
                        try {
                            long rowId = db.update(getTableName(), cvs, "phone_number_sha1 = ?", new String[]{phNumSha1});
                            if (rowId > 0) {
                                raw++;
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

            VoipLog.v(String.format("updateUserProfileAfterServerMatch() update %s users", toBeUpdateded.size()));
            // Called whenever the contact list was non-empty, even if the query matched no rows.
            notifyDatabaseDataChangeListeners(4, null);
            // 去除掉更新之前User的缓存，通知所有观察者
            UserCache.getInstance().onUserUpdated(updatedUsers);
            SearchUserDao.getInstance().bulkInsertByUserList(updatedUsers);
            AvatarDataDao.getInstance().bulkInsertByUserList(updatedUsers);
        }
        return raw;
    }

    /**
     * Same flow as updateUserProfileAfterServerMatch, for upload-match results. Each contact with
     * a non-empty hash is logged with its vuid before the lookup, and a matched contact's vuid is
     * written unconditionally.
     */
    public int updateUserAfterServerMatch(List<UploadContactsProto.MatchContact> rspContactList) {
        int raw = 0;
        if (rspContactList != null && rspContactList.size() > 0) {
            HashMap<String, UploadContactsProto.MatchContact> contactMap = new HashMap<String, UploadContactsProto.MatchContact>();

            ArrayList<ContentValues> toBeUpdateded = new ArrayList<ContentValues>();
            ArrayList<User> updatedUsers = new ArrayList<User>();
            for (UploadContactsProto.MatchContact contact : rspContactList) {
                if (contact != null && !TextUtils.isEmpty(contact.getPns())) {
                    VoipLog.v("server response add User: vuid" + ":" + contact.getVuid());
                    contactMap.put(contact.getPns(), contact);
                }
            }

            SQLiteDatabase db = getWritableDatabase();
            StringBuilder sb = new StringBuilder();
            sb.append(buildStringInClause("phone_number_sha1", contactMap.keySet()));
            Cursor c = null;
            try {
                c = db.query(getTableName(), FULL_PROJECTION, sb.toString(), null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    do {
                        User r = new User(c);
                        UploadContactsProto.MatchContact contact = contactMap.get(r.getPhoneNumberSha1());
                        if (contact != null) {
                            // No positivity check here, so a vuid of 0 replaces a stored id.
                            r.setVoipID(contact.getVuid());

                            VoipLog.v("UserProfile: vuid = " + contact.getVuid() + " has avatar key? = " + contact.hasAvatarKey());
                            if (contact.hasAvatarKey()) {
                                VoipLog.v("UserProfile: vuid = " + contact.getVuid() + " avatar key = " + contact.getAvatarKey()
                                        + "avatar key type " + contact.getAvatarType());
                                r.setAvatarUrl(AvatarUtils.genAvatarUrl(contact.getVuid(), contact.getAvatarKey(), contact.getAvatarType()));
                            } else {
                                r.setAvatarUrl(contact.getIcon());
                            }
                            if (contact.getRelationType() == 2) {
                                r.setType(1026);
                            } else {
                                r.setType(2);
                            }
                        }
                        toBeUpdateded.add(r.toContentValues());
                        updatedUsers.add(r);
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            db.beginTransaction();
            try {
                for (ContentValues cvs : toBeUpdateded) {
                    if (cvs != null) {
                        String phNumSha1 = cvs.getAsString("phone_number_sha1");
                        try {
                            long rowId = db.update(getTableName(), cvs, "phone_number_sha1 = ?", new String[]{phNumSha1});
                            if (rowId > 0) {
                                raw++;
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

            VoipLog.v(String.format("updateUserAfterServerMatch() update %s users", toBeUpdateded.size()));
            notifyDatabaseDataChangeListeners(4, null);
            // 去除掉更新之前User的缓存，通知所有观察者
            UserCache.getInstance().onUserUpdated(updatedUsers);
            SearchUserDao.getInstance().bulkInsertByUserList(updatedUsers);
            AvatarDataDao.getInstance().bulkInsertByUserList(updatedUsers);
        }
        return raw;
    }

    /**
     * Returns a User for the first matching row, or null when there is none. No sort order is
     * passed, so if several rows share the id, SQLite decides which row comes first.
     */
    public User getUserByVoipID(long voipID) {
        Cursor c = null;
        User r = null;
        try {
            c = query(FULL_PROJECTION, "voip_id = ?",
                    new String[]{String.valueOf(voipID)}, null);
            if (c != null && c.moveToFirst()) {
                r = new User(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return r;
    }

    /**
     * A null or empty number returns null without querying. The early return inside try still runs
     * the finally block, so the cursor is closed.
     */
    public User getUserByPhoneNumber(String ph) {
        User u = null;
        if (!TextUtils.isEmpty(ph)) {
            Cursor c = null;
            try {
                c = query(FULL_PROJECTION, "phone_number = ?",
                        new String[]{ph}, null);
                if (c != null && c.moveToFirst()) {
                    u = new User(c);
                    return u;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return u;
    }

    /**
     * Counts users per type. Rows sharing a positive local_contact_id count once, and each row
     * with id 0 or below counts on its own. Type-1 ids also present under type 2 are removed from
     * type 1, so such a contact counts only under type 2. Every type with bit 1024 is summed under
     * key 1024, counting only positive ids. Example: type 1 rows with ids 5, 5, 7 and 0, a type 2
     * row with id 7, and a type 1026 row with id 9 give {1: 2, 2: 1, 1024: 1}. A table with no
     * rows gives an empty map.
     */
    public ConcurrentHashMap<Integer, Integer> getUserCountMergeByLocalContactId() {
        ConcurrentHashMap<Integer, Integer> result = new ConcurrentHashMap<>();

        // key的意义分别是：联系人类型-localContactId集合
        HashMap<Integer, HashSet<Long>> type2SetMap = new HashMap<>();
        HashMap<Integer, Integer> type2SimCardCount = new HashMap<>();
        Cursor c = null;
        try {
            c = query(new String[]{"type", "local_contact_id"}, null, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    int type = c.getInt(0);
                    long contactId = c.getLong(1);
                    if (type2SetMap.get(type) == null) {
                        type2SetMap.put(type, new HashSet<Long>());
                    }
                    if (type2SimCardCount.get(type) == null) {
                        type2SimCardCount.put(type, 0);
                    }
                    // Rows without a positive contact id cannot be merged with others, so each one
                    // is counted separately.
                    if (contactId > 0) {
                        type2SetMap.get(type).add(contactId);
                    } else {
                        int newCount = type2SimCardCount.get(type) + 1;
                        type2SimCardCount.put(type, newCount);
                    }
                } while (c.moveToNext());


                // 去除掉重复的好友(如果一个联系人，它的部分电话在好友列表中，部分电话不在好友列表)
                HashSet<Long> friendContactIdSet = type2SetMap.get(2);
                HashSet<Long> localContactIdSet = type2SetMap.get(1);

                ArrayList<Long> needToBeDeletedList = new ArrayList<>();

                if (friendContactIdSet != null && localContactIdSet != null) {
                    for (long id : localContactIdSet) {
                        if (id > 0 && friendContactIdSet.contains(id)) {
                            needToBeDeletedList.add(id);
                        }
                    }
                    // Removal happens in a second loop because removing from localContactIdSet
                    // while iterating over it would throw ConcurrentModificationException.
                    for (long id : needToBeDeletedList) {
                        localContactIdSet.remove(id);
                    }
                }

                int blackListCount = 0;
                for (Integer type : type2SetMap.keySet()) {
                    if ((type & 1024) == 1024) {
                        blackListCount += type2SetMap.get(type).size();
                    } else {
                        int size = type2SetMap.get(type).size();
                        result.put(type, size + type2SimCardCount.get(type));
                    }
                }
                // Written whenever the table has rows, holding 0 when no type carries bit 1024.
                result.put(1024, blackListCount);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * 如果返回结果为null，则说明没有数据。
     */
    public ArrayList<User> getAllUsers() {
        Cursor c = null;
        ArrayList<User> users = null;
        try {
            c = query(FULL_PROJECTION, null, null, null);
            if (c != null && c.moveToFirst()) {
                users = new ArrayList<User>();
                do {
                    users.add(new User(c));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return users;
    }

    public ArrayList<User> getAllUsersByType(int type) {
        Cursor c = null;
        ArrayList<User> users = null;
        try {
            StringBuilder selection = new StringBuilder();
            // type is an int appended directly, giving for example type=1. Like getAllUsers, this
            // returns null rather than an empty list when no row matches.
            selection.append("type").append("=").append(type);
            c = query(FULL_PROJECTION, selection.toString(), null, null);
            if (c != null && c.moveToFirst()) {
                users = new ArrayList<User>();
                do {
                    users.add(new User(c));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return users;
    }

    public ArrayList<User> getLocalContactUsers() {
        return getAllUsersByType(1);
    }

    /**
     * Wraps the single id in a list so that one IN query serves both entry points.
     */
    public ArrayList<User> getUsersByLocalContactId(long rawId) {
        ArrayList<Long> rawIdList = new ArrayList<Long>();
        rawIdList.add(rawId);
        return getUsersByLocalContactIds(rawIdList);
    }

    /**
     * Ids are joined without quotes, so [3, 8] gives local_contact_id IN (3,8); returns null when
     * no row matches.
     */
    public ArrayList<User> getUsersByLocalContactIds(ArrayList<Long> rawIdList) {
        Cursor c = null;
        ArrayList<User> users = null;
        StringBuilder sb = new StringBuilder();
        sb.append("local_contact_id");
        sb.append(" IN (");
        sb.append(StringUtils.join(rawIdList, ","));
        sb.append(")");
        try {
            c = query(FULL_PROJECTION, sb.toString(), null, null);
            if (c != null && c.moveToFirst()) {
                users = new ArrayList<User>();
                do {
                    users.add(new User(c));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return users;
    }

    /**
     * Removes phone numbers from the table in two ways. Rows of type 1 or 1025 are deleted through
     * the overridden delete, which also updates the cache and search data. Rows of type 2 or 1026
     * are kept, stripped of their contact fields and written back. phList must not be null,
     * because its size is logged before any check.
     */
    public void deleteContactsByPhoneNumber(ArrayList<String> phList) {
        VoipLog.v("delete contacts:" + "size:" + phList.size() + "  " + "numbers:" + phList.toString());
        StringBuilder sb = new StringBuilder();
        sb.append(buildStringInClause("phone_number", phList));
        ArrayList<String> typeList = new ArrayList<String>();
        typeList.add(String.valueOf(1));
        typeList.add(String.valueOf(1025));

        StringBuilder sel = new StringBuilder();
        // Produces, for example, type IN ('1','1025') and phone_number IN ('a','b').
        sel.append("type").append(" IN ('");
        sel.append(StringUtils.join(typeList, "','")).append("')");
        sel.append(" and ");
        sel.append(sb.toString());
        this.delete(sel.toString(), null);

        Cursor c = null;
        try {
            typeList.clear();
            typeList.add(String.valueOf(2));
            typeList.add(String.valueOf(1026));

            StringBuilder sel1 = new StringBuilder();
            sel1.append("type").append(" IN ('");
            sel1.append(StringUtils.join(typeList, "','")).append("')");
            sel1.append(" and ");
            sel1.append(sb.toString());

            c = query(FULL_PROJECTION, sel1.toString(), null, null);
            if (c != null && c.moveToFirst()) {
                ArrayList<User> users = new ArrayList<User>();
                do {
                    User u = new User(c);
                    // Keeps bit 1024 and clears the other bits, so 1026 becomes 1024 and 2 becomes
                    // 0. The name falls back to the phone number, and the local contact link,
                    // version and company are cleared.
                    if ((u.getType() & 1024) == 1024) {
                        u.setType(1024);
                    } else {
                        u.setType(0);
                    }
                    u.setName(u.getPhoneNumber());
                    u.setLocalContactVersion(0);
                    u.setLocalContactId(0L);
                    u.setCompany("");
                    users.add(u);
                } while (c.moveToNext());
                // The stripped users are written back through the inherited list form of
                // bulkInsert, which runs before the cursor is closed in finally.
                this.bulkInsert(users);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Stamps each listed voip id with the current wall-clock time in milliseconds. It uses one
     * call to the overridden update, so the cache and dependent DAOs see the new time. Ids are
     * joined as bare numbers, for example voip_id IN (10,11).
     */
    public void updateRecentContactTimeByVoipId(ArrayList<Long> voipIdList) {
        String s = StringUtils.join(voipIdList, ",");
        ContentValues cv = new ContentValues();
        cv.put("recent_contact_time", System.currentTimeMillis());
        this.update(cv, "voip_id IN (" + s + ")", null);
    }

    /**
     * Runs one update per user, keyed by voip id, writing only avatar_url and phone_number. Each
     * call makes its own pre-read and sends its own notifications. A null list does nothing.
     */
    public void updateUsersInfo(final List<User> users) {
        if (users != null) {
            for (User user : users) {
                final ContentValues cv = new ContentValues();
                cv.put("avatar_url", user.getAvatarUrl());
                cv.put("phone_number", user.getPhoneNumber());
                this.update(cv, "voip_id=?", new String[]{user.getVoipIDAsString()});
            }
        }
    }

    /**
     * Keyed by phone number instead; copies voip id, avatar URL and type from each User. The
     * success log is written only when at least one row changed.
     */
    public void updateLocalUsersInfo(final List<User> users) {
        if (users != null) {
            for (User user : users) {
                VoipLog.v("UserDao", "update local user info");
                final ContentValues cv = new ContentValues();
                cv.put("voip_id", user.getVoipID());
                cv.put("avatar_url", user.getAvatarUrl());
                cv.put("type", user.getType());
                if (this.update(cv, "phone_number=?", new String[]{user.getPhoneNumber()}) > 0) {
                    VoipLog.v("UserDao", "UserDao update success");
                }
            }
        }
    }


    /**
     * Serialises the user's extra data with toJSONString and stores the text in extra_data for
     * rows with that voip id. A null user is ignored.
     */
    public void updateUserExtraData(User user) {
        if (user != null) {
            final ContentValues cv = new ContentValues();
            cv.put("extra_data", user.getUserExtraData().toJSONString());
            this.update(cv, "voip_id=?", new String[]{user.getVoipIDAsString()});
        }
    }
}
