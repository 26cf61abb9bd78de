/*
 * Owns chat.db, the one SQLite file behind the message, conversation, group and member DAOs, which
 * reach it through getInstance and the static table-name getters. Each column array lists names
 * and types in pairs, which DBUtils.safeCreateTable joins after an automatic "_id" primary key.
 * onCreate builds the four tables and two indexes in one transaction while holding the base
 * class's lock object. SQLiteOpenHelper calls onCreate only when the file does not exist yet.
 */
package com.mi.suliao.business.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.log.VoipLog;

import java.util.ArrayList;

/**
 * chat.db: the messages, the conversations (threads), the groups and their members. Column lists
 * follow the pojos' toContentValues and their Cursor constructors.
 */
public class ChatDbOpenHelper extends BaseSQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper, which compares it with the version stored in an existing chat.db
     * to decide whether onUpgrade runs.
     */
    private static int DATABASE_VERSION = 1;

    /**
     * The type name LONG contains no "INT", so under SQLite's affinity rules these columns get
     * NUMERIC affinity, which still stores whole numbers as integers.
     */
    private static final String[] COLUMNS_CHAT_MESSAGE = new String[]{
            "msg_type", " INTEGER DEFAULT 0 ",
            "seq", " LONG DEFAULT 0 ",
            "target", " LONG DEFAULT 0 ",
            "sender", " LONG DEFAULT 0 ",
            "buddy_type", " INTEGER DEFAULT 0 ",
            "sent_time", " LONG DEFAULT 0 ",
            "received_time", " LONG DEFAULT 0 ",
            "is_inbound", " INTEGER DEFAULT 0 ",
            "msg_status", " INTEGER DEFAULT 0 ",
            "outbound_status", " INTEGER DEFAULT 0 ",
            "content", " TEXT ",
    };

    private static final String[] COLUMNS_THREAD = new String[]{
            "target", " LONG DEFAULT 0 ",
            "buddy_type", " INTEGER DEFAULT 0 ",
            "unread_count", " INTEGER DEFAULT 0 ",
            "sent_time", " LONG DEFAULT 0 ",
            "received_time", " LONG DEFAULT 0 ",
            "last_msg", " TEXT ",
            "set_top_status", " INTEGER DEFAULT 0 ",
            "set_top_time", " LONG DEFAULT 0 ",
    };

    private static final String[] COLUMNS_GROUP = new String[]{
            "voip_id", " LONG DEFAULT 0 ",
            "avatar_url_list", " TEXT ",
            "name", " TEXT ",
            "extra_data", " TEXT ",
    };

    private static final String[] COLUMNS_GROUP_MEMBER = new String[]{
            "voip_id", " LONG DEFAULT 0 ",
            "type", " INTEGER DEFAULT 0 ",
            "avatar_url", " TEXT ",
            "name", " TEXT ",
            "sex", " TEXT ",
            "local_contact_version", " INTEGER DEFAULT 0 ",
            "phone_number_sha1", " TEXT ",
            "local_contact_id", " LONG DEFAULT 0 ",
            "extra_data", " TEXT ",
            "phone_number", " TEXT ",
            "phone_number_type", " INTEGER DEFAULT 7 ",
            "group_member_id", " TEXT ",
            "group_id", " LONG DEFAULT 0 ",
    };

    /**
     * Built when the class is first loaded, with whatever context GlobalData.app() returns at that
     * moment; the DAOs here all use this one helper.
     */
    private static ChatDbOpenHelper sInstance = new ChatDbOpenHelper(GlobalData.app());

    public static ChatDbOpenHelper getInstance() {
        return sInstance;
    }

    private ChatDbOpenHelper(Context context) {
        super(context, "chat.db", null, DATABASE_VERSION);
    }

    /**
     * The DAOs read table names only through these getters. Renaming one affects only files
     * created afterwards, because onCreate never runs again on an existing chat.db.
     */
    public static String getChatMessageTableName() {
        return "chat_message";
    }

    public static String getThreadTableName() {
        return "thread";
    }

    public static String getGroupTableName() {
        return "voip_group";
    }

    public static String getGroupMemberTableName() {
        return "group_member";
    }

    /**
     * Returns the same literal that is passed to the super constructor; keep the two equal so
     * callers are told the file that is actually opened.
     */
    @Override
    public String getDatabaseName() {
        return "chat.db";
    }

    @Override
    public ArrayList<String> getAllTablesName() {
        // Builds a fresh list on each call, in chat_message, thread, voip_group, group_member
        // order, so callers may change it.
        ArrayList<String> tables = new ArrayList<String>();
        tables.add(getChatMessageTableName());
        tables.add(getThreadTableName());
        tables.add(getGroupTableName());
        tables.add(getGroupMemberTableName());
        return tables;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        synchronized (getDatabaseLockObject()) {
            try {
                db.beginTransaction();
                // safeCreateTable throws on bad SQL. The catch below then skips
                // setTransactionSuccessful, so endTransaction rolls back every table created so
                // far.
                DBUtils.safeCreateTable(db, getChatMessageTableName(), COLUMNS_CHAT_MESSAGE);
                DBUtils.safeCreateTable(db, getThreadTableName(), COLUMNS_THREAD);
                DBUtils.safeCreateTable(db, getGroupTableName(), COLUMNS_GROUP);
                DBUtils.safeCreateTable(db, getGroupMemberTableName(), COLUMNS_GROUP_MEMBER);
                // safeExecuteSQL only logs a failure, so a failed index still leaves the tables
                // committed. This index serves ChatMessageDao's per-conversation "target = ? AND
                // buddy_type = ?" queries.
                DBUtils.safeExecuteSQL(db, "CREATE INDEX IF NOT EXISTS MSG_INDEX_TARGET_BUDDY_TYPE ON "
                        + getChatMessageTableName() + "(target, buddy_type)");
                // Serves the member lookups by group_id in GroupMemberDao.
                DBUtils.safeExecuteSQL(db, "CREATE INDEX IF NOT EXISTS MEMBER_INDEX_GROUP_ID ON "
                        + getGroupMemberTableName() + "(group_id)");
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                VoipLog.e(e);
            } finally {
                db.endTransaction();
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        synchronized (getDatabaseLockObject()) {
        }
    }
}
