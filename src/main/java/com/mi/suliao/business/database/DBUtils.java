package com.mi.suliao.business.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mi.suliao.log.VoipLog;

/**
 * Schema helpers. Columns are given as pairs of name and type, e.g. {"voip_id", " LONG DEFAULT 0 "};
 * every table made here also gets an "_id" INTEGER PRIMARY KEY.
 */
public class DBUtils {

    /**
     * Creates the table unless it exists. Errors in the SQL are thrown to the caller.
     */
    public static void safeCreateTable(SQLiteDatabase db, String table, String[] columns) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(table)
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 0; i + 1 < columns.length; i += 2) {
            sb.append(", ").append(columns[i]).append(' ').append(columns[i + 1].trim());
        }
        sb.append(")");
        db.execSQL(sb.toString());
    }

    /**
     * Adds the column unless the table already has it, so an upgrade can run twice.
     */
    public static void safeAddColumn(SQLiteDatabase db, String table, String column, String type) {
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) {
                if (column.equalsIgnoreCase(c.getString(c.getColumnIndex("name")))) {
                    return;
                }
            }
        } finally {
            c.close();
        }
        db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type.trim());
    }

    /**
     * Runs the statement; a failure is logged and gives false instead of an exception.
     */
    public static boolean safeExecuteSQL(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
            return true;
        } catch (SQLException e) {
            VoipLog.e("safeExecuteSQL failed: " + sql, e);
            return false;
        }
    }

    /**
     * Creates a full-text table unless it exists. FTS4 columns carry no types, so only the names
     * of the pairs are used.
     */
    public static void createVirtualTableUsingFTS4(SQLiteDatabase db, String table, String[] columns) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE VIRTUAL TABLE IF NOT EXISTS ").append(table).append(" USING fts4(");
        for (int i = 0; i + 1 < columns.length; i += 2) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(columns[i]);
        }
        sb.append(")");
        db.execSQL(sb.toString());
    }
}
