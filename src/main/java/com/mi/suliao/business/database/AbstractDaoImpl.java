package com.mi.suliao.business.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mi.suliao.log.VoipLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the DAOs: one table, its change listeners, and the plain reads and writes. Single rows
 * and lists of row objects are written through bulkInsert, which each DAO overrides where a row
 * that is already stored must be updated instead of inserted.
 */
public abstract class AbstractDaoImpl {

    private final CopyOnWriteArrayList<DatabaseDataChangeListener> mListeners = new CopyOnWriteArrayList<DatabaseDataChangeListener>();

    public abstract String getTableName();

    public abstract SQLiteDatabase getWritableDatabase();

    public abstract SQLiteDatabase getReadableDatabase();

    public void addDatabaseDataChangeListener(DatabaseDataChangeListener listener) {
        if (listener != null) {
            mListeners.addIfAbsent(listener);
        }
    }

    public void removeDatabaseDataChangeListener(DatabaseDataChangeListener listener) {
        mListeners.remove(listener);
    }

    protected List<DatabaseDataChangeListener> getDatabaseDataChangeListeners() {
        return mListeners;
    }

    protected void notifyDatabaseDataChangeListeners(int type, HashSet<String> changedIdSet) {
        for (DatabaseDataChangeListener listener : mListeners) {
            listener.onDatabaseDataChanged(type, changedIdSet);
        }
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return query(projection, selection, selectionArgs, sortOrder, null);
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs,
            String sortOrder, String limit) {
        return getReadableDatabase().query(getTableName(), projection, selection, selectionArgs,
                null, null, sortOrder, limit);
    }

    /**
     * @return the number of rows written, 0 when nothing was.
     */
    public long insert(ContentValues values) {
        return bulkInsert(new ContentValues[]{values}, null);
    }

    public long insert(ContentValuesable item) {
        return insert(item.toContentValues());
    }

    /**
     * Writes the object's row again: bulkInsert updates a row that is already stored.
     */
    public int update(ContentValuesable item) {
        return bulkInsert(new ContentValues[]{item.toContentValues()}, null);
    }

    public int bulkInsert(List<? extends ContentValuesable> items) {
        return bulkInsert(items, null);
    }

    public int bulkInsert(List<? extends ContentValuesable> items, List<Object> resultList) {
        if (items == null || items.isEmpty()) {
            return 0;
        }
        ContentValues[] values = new ContentValues[items.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = items.get(i).toContentValues();
        }
        return bulkInsert(values, resultList);
    }

    /**
     * Inserts every row in one transaction; a failing row is logged and skipped. The row ids, in
     * input order (0 for a failure), are added to resultList as one list.
     */
    protected int bulkInsert(ContentValues[] aryValues, List<Object> resultList) {
        int count = 0;
        if (aryValues != null && aryValues.length > 0) {
            SQLiteDatabase db = getWritableDatabase();
            ArrayList<Long> rowIdList = new ArrayList<Long>();
            db.beginTransaction();
            try {
                for (ContentValues cv : aryValues) {
                    long rowId = 0;
                    try {
                        rowId = db.insert(getTableName(), null, cv);
                    } catch (SQLException e) {
                        VoipLog.e(e);
                    }
                    if (rowId > 0) {
                        count++;
                    }
                    rowIdList.add(rowId);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            if (resultList != null) {
                resultList.add(rowIdList);
            }
            notifyDatabaseDataChangeListeners(4, null);
        }
        return count;
    }

    protected int update(ContentValues values, String where, String[] whereArgs) {
        int count = getWritableDatabase().update(getTableName(), values, where, whereArgs);
        if (count > 0) {
            notifyDatabaseDataChangeListeners(2, null);
        }
        return count;
    }

    protected int delete(String where, String[] whereArgs) {
        int count = getWritableDatabase().delete(getTableName(), where, whereArgs);
        if (count > 0) {
            notifyDatabaseDataChangeListeners(3, null);
        }
        return count;
    }
}
