/*
 * Singleton data access for the voip_account table, which takes its database and table name from
 * VoipAccountDbOpenHelper. voip_id is stored in encoded form. Lookups encode the numeric id with
 * DecriptHandlerUtils, and the batch path decodes it back to a number for its result map.
 * bulkInsert splits a batch into updates and inserts by first querying which ids already exist. It
 * writes both groups in one transaction and then notifies the change listeners.
 */
package com.mi.suliao.business.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mi.suliao.business.database.pojo.VoipAccount;
import com.mi.suliao.business.utils.DecriptHandlerUtils;
import com.mi.suliao.business.utils.StringUtils;
import com.mi.suliao.log.VoipLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class VoipAccountDao extends AbstractDaoImpl {
    private VoipAccountDao() {
    }

    private static final VoipAccountDao instance = new VoipAccountDao();

    public static VoipAccountDao getInstance() {
        return instance;
    }

    @Override
    public String getTableName() {
        return VoipAccountDbOpenHelper.getInstance().getVoipAccountTableName();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return VoipAccountDbOpenHelper.getInstance().getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return VoipAccountDbOpenHelper.getInstance().getReadableDatabase();
    }

    /**
     * Projection for every query here, so its order is the column order of each cursor handed to
     * VoipAccount(Cursor).
     */
    private static final String[] COLUMNS_VOIP_ACCOUNT = new String[]{
            "_id",
            "mi_id",
            "voip_id",
            "phone_number",
            "pass_token",
            "service_token",
            "s_security",
            "has_activated",
            "has_signed_on",
            "user_avatar_url",
            "extra_data",
            "country_code",
    };

    public List<VoipAccount> getAllVoipAccounts() {
        List<VoipAccount> voipAccounts = new ArrayList<VoipAccount>();
        Cursor c = null;
        try {
            // A null selection reads every row; an empty table gives an empty list, never null.
            c = query(COLUMNS_VOIP_ACCOUNT, null, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    voipAccounts.add(new VoipAccount(c));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        VoipLog.v(" getAllVoipAccounts(), voipAccounts.size()=" + voipAccounts.size());
        return voipAccounts;
    }

    public boolean deleteAccount(VoipAccount voipAccount) {
        // Stored ids are encoded, so the id is encoded the same way to match. Success means
        // exactly one row was removed, so both zero rows and several rows return false.
        final int deleteCount = delete("voip_id = ? ", new String[]{DecriptHandlerUtils.encode(String.valueOf(voipAccount.getVoipId()))});
        if (deleteCount != 1) {
            VoipLog.d("DeleteAccount", "Failed to delete, delete items: " + deleteCount);
        }
        return deleteCount == 1;
    }

    /**
     * 批量插入或更新voip帐号
     *
     * @param resultList 非空时加入一个 voipId 到插入行号的映射, 非正数代表该项未插入
     */
    @Override
    synchronized protected int bulkInsert(final ContentValues[] aryValues, final List<Object> resultList) {
        int insertSuccessCount = 0;
        if (aryValues != null && aryValues.length > 0) {
            final SQLiteDatabase db = getWritableDatabase();

            final HashMap<Long, Long> rowIdMap = new HashMap<Long, Long>();


            List<VoipAccount> updateAccounts = new ArrayList<VoipAccount>();
            List<VoipAccount> insertAccounts = new ArrayList<VoipAccount>();


            // Keyed by the still-encoded voip_id string. If a batch holds the same id twice, the
            // later values replace the earlier ones, so only one row is written for that id.
            HashMap<String, ContentValues> map = new HashMap<String, ContentValues>();
            List<ContentValues> toBeUpdateded = new ArrayList<ContentValues>();
            for (final ContentValues cv : aryValues) {
                if (cv != null) {
                    map.put(cv.getAsString("voip_id"), cv);
                } else {
                    VoipLog.w("VoipAccount  try to insert illegality voip account");
                }
            }

            long voipId;
            Cursor c = null;

            // Builds a quoted IN list from the encoded ids, e.g. keys e1 and e2 give ('e1','e2').
            // The query then returns only rows that already exist.
            StringBuilder sb = new StringBuilder();
            sb.append("('");
            sb.append(StringUtils.join(map.keySet(), "','"));
            sb.append("')");
            try {
                c = db.query(getTableName(), COLUMNS_VOIP_ACCOUNT, "voip_id IN " + sb.toString() , null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    do {
                        VoipAccount voipAccount = new VoipAccount(c);
                        // Removing each matched id from map leaves in it only ids with no stored
                        // row; those become the inserts.
                        ContentValues cvs = map.remove(DecriptHandlerUtils.encode(String.valueOf(voipAccount.getVoipId())));
                        toBeUpdateded.add(cvs);
                        voipAccount.updateByContentValues(cvs);
                        updateAccounts.add(voipAccount);
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null)
                    c.close();
            }

            // A live view of map, so it holds exactly the entries left after the matched ids were
            // removed.
            final Collection<ContentValues> toBeInserted = map.values();
            db.beginTransaction();
            try {
                for (final ContentValues cvs : toBeUpdateded) {
                    voipId = Long.valueOf(DecriptHandlerUtils.decode(cvs.getAsString("voip_id")));
                    // A failing update is logged and skipped, so one bad row does not abort the
                    // transaction.
                    try {
                        db.update(getTableName(), cvs, "voip_id = ? ", new String[]{DecriptHandlerUtils.encode(String.valueOf(voipId))});
                    } catch (SQLException e) {
                        VoipLog.e(e);
                    }
                }

                for (final ContentValues cv : toBeInserted) {
                    //先把密文转化
                    voipId = Long.valueOf(DecriptHandlerUtils.decode(cv.getAsString("voip_id")));
                    // rowId stays 0 if insert throws, and insert itself returns -1 on failure.
                    // Only a positive id counts as success, but every attempted id is recorded, so
                    // callers see failures as non-positive values.
                    long rowId = 0;
                    try {
                        rowId = db.insert(getTableName(), null, cv);
                    } catch (SQLException e) {
                        VoipLog.e(e);
                    }
                    if (rowId > 0) {

                        VoipAccount voipAccount = new VoipAccount();
                        voipAccount.updateByContentValues(cv);
                        insertAccounts.add(voipAccount);

                        ++insertSuccessCount;
                    }
                    rowIdMap.put(voipId, rowId);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                VoipLog.v("ONENIGHT", e);
                insertSuccessCount = 0;
                for (final Long id : rowIdMap.keySet()) {
                    rowIdMap.put(id, -1L);
                }
            } finally {
                db.endTransaction();
            }

            // resultList receives a single element, the whole id-to-rowId map.
            if (resultList != null) {
                resultList.add(rowIdMap);
            }

            // Listeners are notified even when the transaction was rolled back.
            notifyDatabaseDataChangeListeners(4, null);
        }
        return insertSuccessCount;
    }
}
