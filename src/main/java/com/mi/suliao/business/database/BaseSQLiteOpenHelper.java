package com.mi.suliao.business.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Base of the app's database helpers. Schema changes in onCreate and onUpgrade hold the helper's
 * lock object.
 */
public abstract class BaseSQLiteOpenHelper extends SQLiteOpenHelper {
    private final Object mDatabaseLock = new Object();

    public BaseSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version) {
        super(context, name, factory, version);
    }

    public Object getDatabaseLockObject() {
        return mDatabaseLock;
    }

    /**
     * 获取所有数据表名称
     */
    public abstract ArrayList<String> getAllTablesName();
}
