/*
 * Singleton open helper for avatar_data.db at version 1. It holds one table with voip_id and
 * avatar_url stored as TEXT. Creation and upgrade run under the shared database lock. When the
 * table is first created, and only if the user database reports version 2, it is filled from
 * existing users on a worker thread.
 */
package com.mi.suliao.business.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.log.VoipLog;

import java.util.ArrayList;

public class AvatarDataDbOpenHelper extends BaseSQLiteOpenHelper {
    private static int DATABASE_VERSION = 1;

    private static final String[] COLUMNS_AVATAR_DATA = new String[]{
            "voip_id", " TEXT ",
            "avatar_url", " TEXT ",
    };


    private static AvatarDataDbOpenHelper sInstance = new AvatarDataDbOpenHelper(GlobalData.app());

    public static AvatarDataDbOpenHelper getInstance() {
        return sInstance;
    }

    private AvatarDataDbOpenHelper(Context context) {
        super(context, "avatar_data.db", null, DATABASE_VERSION);
    }

    public static String getTableAvatarData() {
        return "avatar_data";
    }


    @Override
    public String getDatabaseName() {
        return "avatar_data.db";
    }

    @Override
    public ArrayList<String> getAllTablesName() {
        ArrayList<String> tables = new ArrayList<>();
        tables.add("avatar_data");
        return tables;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Table creation runs inside a transaction that always ends in finally. An SQLException is
        // logged rather than rethrown.
        synchronized (getDatabaseLockObject()) {
            try {
                db.beginTransaction();

                DBUtils.safeCreateTable(db, getTableAvatarData(), COLUMNS_AVATAR_DATA);
                db.setTransactionSuccessful();

                if (UserDbOpenHelper.getDatabaseVersion() == 2) {
                    // 用已有用户的头像填充新建的表
                    ThreadPool.postOnWorkerDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int code = VoipLog.ps("inflate avatar data table");
                            AvatarDataDao.getInstance().bulkInsertByUserList(UserDao.getInstance().getAllUsersByType(2));
                            VoipLog.pe(code);
                        }
                    }, 0);
                }
            } catch (SQLException e) {
                VoipLog.e(e);
            } finally {
                db.endTransaction();
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is only version 1 so far, so nothing is migrated.
        synchronized (getDatabaseLockObject()) {
        }
    }

}
