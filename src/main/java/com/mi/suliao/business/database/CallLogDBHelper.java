/*
 * Singleton open helper for call_log.db, at schema version 2, with the single table voip_call_log.
 * onCreate builds the full current column list plus two indexes. onUpgrade adds the columns that
 * older databases lack. Both run under the shared database lock.
 */
package com.mi.suliao.business.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.log.VoipLog;

import java.util.ArrayList;

public class CallLogDBHelper extends BaseSQLiteOpenHelper {

    private static int DATABASE_VERSION = 2;

    /**
     * New installs get every column from this list, while existing databases only gain columns
     * through onUpgrade, so a new column must be added both here and as an upgrade case.
     */
    private static final String[] CALL_LOG_COLUMNS = new String[]{
            "start_time", " LONG DEFAULT 0 ",
            "end_time", " LONG DEFAULT 0 ",
            "voip_id", " LONG DEFAULT 0 ",
            "buddy_type", " INTEGER DEFAULT 0",
            "call_chanel", " INTEGER DEFAULT 0 ",
            "call_state", " INTEGER DEFAULT 0 ",
            "call_type", " INTEGER DEFAULT 0 ",
            "last_msg", " TEXT ",
            "sender", " LONG DEFAULT 0 ",
    };

    public static String getTableCallLog() {
        return "voip_call_log";
    }

    private static CallLogDBHelper sInstance = new CallLogDBHelper(GlobalData.app());

    public static CallLogDBHelper getInstance() {
        return sInstance;
    }

    private CallLogDBHelper(Context context) {
        super(context, "call_log.db", null, DATABASE_VERSION);
    }

    @Override
    public String getDatabaseName() {
        return "call_log.db";
    }

    @Override
    public ArrayList<String> getAllTablesName() {
        ArrayList<String> tables = new ArrayList<String>();
        tables.add("voip_call_log");
        return tables;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        synchronized (getDatabaseLockObject()) {
            try {
                db.beginTransaction();

                DBUtils.safeCreateTable(db, getTableCallLog(), CALL_LOG_COLUMNS);

                // Indexes start_time on its own, and voip_id together with buddy_type. IF NOT
                // EXISTS makes re-running creation harmless.
                DBUtils.safeExecuteSQL(db, "CREATE INDEX IF NOT EXISTS SINGLE_INDEX_SENTTIME ON " +
                        getTableCallLog() + "(" +
                        "start_time"
                        + ")");
                DBUtils.safeExecuteSQL(db, "CREATE INDEX IF NOT EXISTS MULTI_INDEX_TARGET_BUDDY_TYPE ON " +
                        getTableCallLog() + "(" +
                        "voip_id" + ", " + "buddy_type"
                        + ")");
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                VoipLog.e(null, e);
            } finally {
                db.endTransaction();
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        synchronized (getDatabaseLockObject()) {
            // A version-1 database gets the sender column with default 0. Each case ends with
            // break, so an upgrade from version 1 runs only that step, and any other old version
            // falls through with no change.
            switch (oldVersion) {
                case 1:
                    DBUtils.safeAddColumn(db, getTableCallLog(), "sender", " LONG DEFAULT 0 ");
                    break;
            }
        }
    }

}
