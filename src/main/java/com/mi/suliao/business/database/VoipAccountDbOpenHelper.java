/*
 * Opens the voip account database at version 1 with a single voip_account table built from a
 * name/type array. The instance is created eagerly from the application context when the class
 * loads. onCreate makes the table in a transaction under the helper's lock, while onUpgrade takes
 * the lock but changes nothing.
 */
package com.mi.suliao.business.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.log.VoipLog;

import java.util.ArrayList;

public class VoipAccountDbOpenHelper extends BaseSQLiteOpenHelper {
    public static String getVoipAccountTableName() {
        return "voip_account";
    }

    /**
     * Name/type pairs. voip_id is TEXT, which matches the encoded strings VoipAccountDao writes
     * and queries with.
     */
    private static final String[] COLUMNS_RELATION = new String[]{
            "mi_id", " TEXT ",
            "voip_id", " TEXT ",
            "phone_number", " TEXT ",
            "pass_token", " TEXT ",
            "service_token", " TEXT ",
            "s_security", " TEXT ",
            "has_activated", " INTEGER DEFAULT 0 ",
            "has_signed_on", " INTEGER DEFAULT 0 ",
            "user_avatar_url", " TEXT ",
            "extra_data", " TEXT ",
            "country_code", " TEXT ",
    };

    /**
     * Increase the database version number to trigger the database upgrade!
     */
    private static int DATABASE_VERSION = 1;

    private static VoipAccountDbOpenHelper sInstance = new VoipAccountDbOpenHelper(VTalkApplication.getInstance().getApplicationContext());

    public static VoipAccountDbOpenHelper getInstance() {
        return sInstance;
    }

    @Override
    public String getDatabaseName() {
        return "voip_account.db";
    }

    private VoipAccountDbOpenHelper(Context context) {
        super(context, "voip_account.db", null, DATABASE_VERSION);
    }

    /**
     * 获取所有数据表名称
     */
    @Override
    public ArrayList<String> getAllTablesName() {
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add(getVoipAccountTableName());
        return tableNames;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        synchronized (getDatabaseLockObject()) {
            try {
                db.beginTransaction();

                // On SQLException the transaction is not marked successful, so endTransaction
                // rolls it back and the error is only logged.
                DBUtils.safeCreateTable(db, getVoipAccountTableName(), COLUMNS_RELATION);

                db.setTransactionSuccessful();
            } catch (final SQLException e) {
                VoipLog.e("ONENIGHT", null, e);
            } finally {
                db.endTransaction();
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The body is empty, so raising the version number alone changes no schema here.
        synchronized (getDatabaseLockObject()) {

        }
    }
}
