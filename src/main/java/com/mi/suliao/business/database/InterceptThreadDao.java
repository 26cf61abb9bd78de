/*
 * Stores rows of the intercept_thread table through one shared instance, taking the table name and
 * database handles from InterceptThreadDbOpenHelper's singleton. bulkInsert writes a batch inside
 * one transaction and then tells registered listeners that the data changed.
 * deleteAllInterceptThread clears rows through the inherited delete, passing no where clause and
 * no arguments.
 */
package com.mi.suliao.business.database;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mi.suliao.log.VoipLog;

import java.util.ArrayList;
import java.util.List;

public class InterceptThreadDao extends AbstractDaoImpl {
	private static InterceptThreadDao sInstance = new InterceptThreadDao();

	public static InterceptThreadDao getInstance() {
		return sInstance;
	}

	private InterceptThreadDao() {
	}

	public static final String[] FULL_PROJECTION = new String[] {
			"_id", "target",
			"time", };

	@Override
	public String getTableName() {
		return InterceptThreadDbOpenHelper.getInterceptThreadTableName();
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		return InterceptThreadDbOpenHelper.getInstance()
				.getWritableDatabase();
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		return InterceptThreadDbOpenHelper.getInstance().getReadableDatabase();
	}

	/**
	 * Each row is tried on its own: a failed insert is logged and recorded as a non-positive row
	 * id, so the rest of the batch still commits. For three rows where the second fails, count is
	 * 2 and the id list holds three entries in input order.
	 */
	@Override
	protected synchronized int bulkInsert(ContentValues[] aryValues,
			List<Object> resultList) {
		int count = 0;
		if (aryValues != null && aryValues.length > 0) {
			SQLiteDatabase db = getWritableDatabase();
			ArrayList<Long> rowIdList = new ArrayList<Long>();
			db.beginTransaction();
			try {
				for (ContentValues cv : aryValues) {
					long rowid = 0;
					try {
						rowid = db.insert(getTableName(), null, cv);
					} catch (SQLException e) {
						VoipLog.e(e);
					}
					if (rowid > 0) {
						count++;
					}
					rowIdList.add(rowid);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			VoipLog.v(String.format("insert %s threads", count));
			// The caller receives the whole id list as a single element added to resultList.
			if (resultList != null)
				resultList.add(rowIdList);
			notifyDatabaseDataChangeListeners(4, null);
		}
		return count;
	}

	public void deleteAllInterceptThread() {
		delete(null, null);

	}

}
