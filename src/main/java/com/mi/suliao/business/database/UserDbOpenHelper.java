/*
 * Defines the schema for the user database: a plain user table and a full-text (FTS4) search
 * table, each built from a flat name/type array. A single instance is created eagerly from the
 * application context when the class loads. A new database gets both tables inside one
 * transaction, held under the helper's lock. Upgrading from version 1 builds only the search
 * table, then fills it from every user UserDao returns after a three-second delay on a worker
 * thread.
 */
package com.mi.suliao.business.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.log.VoipLog;

import java.util.ArrayList;

/**
 * 数据库版本号为2, 新创建搜索表user_search
 */
public class UserDbOpenHelper extends BaseSQLiteOpenHelper {

    public static String getUserTableName() {
        return "user";
    }

    public static String getSearchTableName() {
        return "user_search";
    }

    private static UserDbOpenHelper sInstance = new UserDbOpenHelper(GlobalData.app());

    public static UserDbOpenHelper getInstance() {
        return sInstance;
    }

    /**
     * Flat pairs: each even index is a column name and the next odd index is its SQL type clause,
     * as passed to the FTS4 table helper.
     */
    private static final String[] SEARCH_COLUMNS_USER = new String[]{
            "voip_id", " LONG DEFAULT 0 ",
            "phone_number", " TEXT ",
            "company", " TEXT ",

            "search_key", " TEXT ",
            "pinyin_name", " TEXT ",
            "polyphone", " TEXT ",

    };

    /**
     * Same name/type pairing, passed to safeCreateTable; phone_number and company appear here and
     * in the search table.
     */
    private static final String[] COLUMNS_USER = new String[]{
            "voip_id", " LONG DEFAULT 0 ",
            "type", " INTEGER DEFAULT 0 ",
            "avatar_url", " TEXT ",

            "name", " TEXT ",
            "sex", " TEXT ",
            "local_contact_version", " INTEGER DEFAULT 0 ",

            "phone_number_sha1", " TEXT ",
            "local_contact_id", " TEXT ",
            "extra_data", " TEXT ",

            "phone_number", " TEXT ",
            "recent_contact_time", " LONG DEFAULT 0 ",
            "company", " TEXT ",

            "phone_number_type", " INTEGER DEFAULT 7",
    };

    /**
     * Increase the database version number to trigger the database upgrade!
     */
    private static final int DATABASE_VERSION = 2;

    public static int getDatabaseVersion() {
        return DATABASE_VERSION;
    }

    private UserDbOpenHelper(Context context) {
        super(context, "user.db", null, DATABASE_VERSION);
    }

    @Override
    public String getDatabaseName() {
        return "user.db";
    }

    /**
     * 获取所有数据表名称
     */
    @Override
    public ArrayList<String> getAllTablesName() {
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add(getUserTableName());
        tableNames.add(getSearchTableName());
        return tableNames;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        synchronized (getDatabaseLockObject()) {
            try {
                // If either table creation throws SQLException, setTransactionSuccessful is
                // skipped, so endTransaction rolls back both tables and the error is only logged.
                db.beginTransaction();

                DBUtils.safeCreateTable(db, getUserTableName(), COLUMNS_USER);

                createSearchTable(db);

                db.setTransactionSuccessful();
            } catch (final SQLException e) {
                VoipLog.e(e);
            } finally {
                db.endTransaction();
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        synchronized (getDatabaseLockObject()) {
            // Only an upgrade from version 1 does anything; any other old version leaves the
            // schema as it is.
            if (oldVersion == 1) {
                createSearchTable(db);
                // The fill runs 3000 ms later on a worker thread, after onUpgrade has returned, so
                // the search table is empty until then.
                ThreadPool.postOnWorkerDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int startCode = VoipLog.ps("inflate search user table");
                        SearchUserDao.getInstance().bulkInsertByUserList(UserDao.getInstance().getAllUsers());
                        VoipLog.pe(startCode);

                    }
                }, 3000);
            }
        }
    }

    private void createSearchTable(SQLiteDatabase db) {
        // Dropping first lets this run when a search table already exists; it is always recreated
        // empty.
        db.execSQL(" DROP TABLE IF EXISTS " + getSearchTableName());
        DBUtils.createVirtualTableUsingFTS4(db, getSearchTableName(), SEARCH_COLUMNS_USER);
    }
}
