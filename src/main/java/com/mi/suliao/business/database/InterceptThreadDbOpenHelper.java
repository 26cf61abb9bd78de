/*
 * Opens the single-table database file intercept_thread.db through one instance built on the
 * application context, and creates its table when the file is first created. The table name and
 * file name returned here are what InterceptThreadDao uses for every read and write.
 */
package com.mi.suliao.business.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.log.VoipLog;

import java.util.ArrayList;

public class InterceptThreadDbOpenHelper extends BaseSQLiteOpenHelper {
	/**
	 * Column names alternate with their SQL type clauses, in the form handed to
	 * DBUtils.safeCreateTable.
	 */
	private static final String[] INTERCEPT_THREAD_COLUMNS = new String[] {
			"target", " LONG DEFAULT 0 ", "time",
			" LONG DEFAULT 0 " };

	private static int DATABASE_VERSION = 1;
	private static InterceptThreadDbOpenHelper sInstance = new InterceptThreadDbOpenHelper(
			GlobalData.app());

	public static String getInterceptThreadTableName() {
		return "intercept_thread";
	}

	public static InterceptThreadDbOpenHelper getInstance() {
		return sInstance;
	}

	private InterceptThreadDbOpenHelper(Context context) {
		super(context, "intercept_thread.db", null, DATABASE_VERSION);
	}

	@Override
	public String getDatabaseName() {
		return "intercept_thread.db";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Holds the base helper's lock so that table creation runs inside one transaction. A
		// SQLException is logged, and the transaction then ends without being marked successful,
		// so it rolls back.
		synchronized (getDatabaseLockObject()) {
			try {
				db.beginTransaction();
				// create table
				DBUtils.safeCreateTable(db,
						InterceptThreadDbOpenHelper.getInterceptThreadTableName(),
						INTERCEPT_THREAD_COLUMNS);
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

	}

	@Override
	public ArrayList<String> getAllTablesName() {
		ArrayList<String> tables_name = new ArrayList<String>();
		tables_name.add(
				InterceptThreadDbOpenHelper.getInterceptThreadTableName());
		return tables_name;
	}
}
