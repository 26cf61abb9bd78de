/*
 * Singleton data access for the call-log table, opened through CallLogDBHelper. bulkInsert merges
 * a batch of rows. It first queries for rows already stored with the same voip_id and start_time,
 * then updates those and inserts the rest in one transaction. Every row it writes is mirrored as a
 * chat message through ChatMessageDao. Afterwards it notifies listeners and refreshes
 * recent-contact times in UserDao. getNewId hands out rising ids under a lock on
 * ChatMessageDao.class, seeded from the clock or the largest chat message id.
 */
package com.mi.suliao.business.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mi.suliao.business.database.pojo.CallLog;
import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.utils.StringUtils;
import com.mi.suliao.log.VoipLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallLogDao extends AbstractDaoImpl {
    /**
     * Column order matters: index 0 is _id, which bulkInsert reads with c.getLong(0).
     */
    public  static final String[] FULL_PROJECTION = new String[] {
        "_id",
        "start_time",
        "end_time",
        "voip_id",
        "buddy_type",
        "call_type",
        "call_state",
        "call_chanel",
        "last_msg",
        "sender"
    };
    
    /**
     * Created eagerly, and the private constructor keeps it the only instance.
     */
    private static CallLogDao sInstance = new CallLogDao();
    
    public static CallLogDao getInstance() {
        return sInstance;
    }
    
    private CallLogDao() {
    }

    @Override
    public String getTableName() {
        return CallLogDBHelper.getTableCallLog();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return CallLogDBHelper.getInstance().getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return CallLogDBHelper.getInstance().getReadableDatabase();
    }
    
    /**
     * Removes every call log of one contact with the given buddy type, using bound arguments.
     */
    public void deleteAllCallLogByVoipId(long voipId, int buddyType) {
        delete("voip_id =? and buddy_type =? ",
                new String[] { String.valueOf(voipId), String.valueOf(buddyType) });
    }

    /**
     * bulk delete callLog
     */
    public void bulkdelete(List<Long> voipIds, int buddyType){
        // The ids are joined into the SQL text itself, and only buddy_type is bound. The returned
        // row count is just logged.
        int count = delete(String.format("voip_id in (%s) and buddy_type =? ", StringUtils.join(voipIds, ",")),
                new String[]{String.valueOf(buddyType)});
        VoipLog.d("CallLogDao", "bulkdelete result : " + count);
    }
    
    @Override
    protected int bulkInsert(ContentValues[] aryValues,List<Object> resultList ) {
        int count = 0;
        if (aryValues != null && aryValues.length > 0) {
            ArrayList<Long> rowIdList = new ArrayList<Long>();
            SQLiteDatabase db = getWritableDatabase();
            // Keeps the buddy_type of the last entry seen for each voip_id.
            HashMap<Long , Integer> voipIDMap = new HashMap<Long, Integer>();
            
            //entries to be inserted.
            HashMap<String, ContentValues> map =  new HashMap<String, ContentValues>();
            
            //entries to be updated.
            ArrayList<ContentValues> toBeUpdateded = new ArrayList<ContentValues>();
            
            // Builds quoted IN lists. For entries (5, 100) and (7, 200) the selection reads
            // voip_id IN ('5','7') AND start_time IN ('100','200'). A length above 2 means a value
            // already follows the opening "('".
            StringBuilder voipIdCriterion = new StringBuilder();
            StringBuilder startTimeCriterion = new StringBuilder();
            voipIdCriterion.append("('");
            startTimeCriterion.append("('");
            for (ContentValues cv : aryValues) {
                voipIDMap.put(cv.getAsLong("voip_id") , cv.getAsInteger("buddy_type") );

                // entries to be inserted.
                map.put(callLogLogicKey(cv.getAsLong("voip_id"), cv.getAsLong("start_time")), cv);
                
                if(voipIdCriterion.length() > 2) {
                    voipIdCriterion.append("','").append(String.valueOf(cv.getAsLong("voip_id")));
                    startTimeCriterion.append("','").append(String.valueOf(cv.getAsLong("start_time")));
                }else {
                    voipIdCriterion.append(String.valueOf(cv.getAsLong("voip_id")));
                    startTimeCriterion.append(String.valueOf(cv.getAsLong("start_time")));
                }
            }
            voipIdCriterion.append("')");
            startTimeCriterion.append("')");
            
            Cursor c = null;
            StringBuffer selection = new StringBuffer();
            // The two IN lists match independently, so the query can return a stored row such as
            // (5, 200) that no batch entry names. map.remove then finds no key for it, and it is
            // ignored.
            selection.append(" voip_id IN ").append(voipIdCriterion)
                    .append(" AND start_time IN ").append(startTimeCriterion);
            
            try {
                c = db.query(getTableName(), FULL_PROJECTION, selection.toString(), null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    do{
                        CallLog callLog = new CallLog(c);
                        
                        // already stored, so no longer to be inserted.
                        ContentValues cvs = map.remove(callLogLogicKey(callLog.getVoipId(), callLog.getStartTime()));
                        
                        //entries to be updated.
                        if (cvs != null) {
                            // the row keeps its id, which its chat message bears too
                            cvs.put("_id", c.getLong(0));
                            toBeUpdateded.add(cvs);
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            
            // Whatever the query did not claim from map is new and gets inserted. Duplicate keys
            // in the batch have already collapsed to the last entry.
            Collection<ContentValues> toBeInserted = map.values();
            
            // Errors on single rows are caught and logged inside the loops, so one bad row does
            // not roll back the others. setTransactionSuccessful is reached only if nothing else
            // throws.
            db.beginTransaction();
            try {
                ArrayList<ChatMessage> msgToInsert = new ArrayList<ChatMessage>();
                //update the exists callLog
                for (ContentValues cvs : toBeUpdateded) {
                    long voipID = cvs.getAsLong("voip_id");
                    long startTime = cvs.getAsLong("start_time");
                    try {
                        // The matching row is chosen by voip_id and start_time. A chat message is
                        // produced only when at least one row changed.
                        if (db.update(getTableName(), cvs, "voip_id =? and start_time =? " ,
                                new String[] { String.valueOf(voipID), String.valueOf(startTime) }) > 0) {
                            msgToInsert.add(chatMessageOf(cvs));
                        }
                    } catch (SQLException e) {
                        VoipLog.e(e);
                    }
                }
                
                //insert new callLogs
                for (ContentValues cv : toBeInserted) {
                    long rowId = 0;
                    try {
                        rowId = db.insert(getTableName(), null, cv);
                    } catch (SQLException e) {
                        VoipLog.e(e);
                    }
                    if (rowId > 0) {
                        msgToInsert.add(chatMessageOf(cv));
                        count ++;
                    }
                    rowIdList.add(rowId);
                }
                if(msgToInsert.size() > 0){
                    ChatMessageDao.getInstance().bulkInsertOrUpdate(msgToInsert);
                    VoipLog.d("bulk insert chatMessage of CallLogs size=" + msgToInsert.size());
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            if (resultList != null)
                resultList.add(rowIdList);
            // Listeners are told only after the transaction has ended.
            notifyDatabaseDataChangeListeners(4, null);
            
            // Collects the voip ids whose last buddy_type in the batch is 0. UserDao is called
            // even when this list is empty.
            ArrayList<Long> voipIdList = new ArrayList<Long>();
            for(Map.Entry<Long, Integer> entry : voipIDMap.entrySet()){
                if(entry.getValue() == 0){
                    voipIdList.add(entry.getKey());
                }
            }
            UserDao.getInstance().updateRecentContactTimeByVoipId(voipIdList);
        }
        return count;
    }
    
    /**
     * The call log's message in its chat. It bears the row's id, so that each update of the call
     * (answered, ended) rewrites the message.
     */
    private static ChatMessage chatMessageOf(ContentValues cv) {
        // Rebuilds a CallLog from the values and then overwrites the message id with _id.
        CallLog callLog = new CallLog();
        callLog.updateByContentValues(cv);
        ChatMessage msg = callLog.generateChatMessage();
        msg.setMsgId(cv.getAsLong("_id"));
        return msg;
    }

    /**
     * Concatenates the two numbers as decimal text, so 5 and 100 give "5100".
     */
    private String callLogLogicKey(long voipId, long startTime) {
        StringBuffer key = new StringBuffer();
        key.append(String.valueOf(voipId)).append(String.valueOf(startTime));
        return key.toString();
    }

    /**
     * Any value of 0 or below means no seed yet, and getNewId seeds on its next call.
     */
    private static long sBaseId = 0L - 1;

    private static long initIdGenerator() {
        // Starts from the current time, but jumps past the largest stored chat message id so that
        // new ids stay above existing ones. With the clock at 1000 and a max id of 1500, the seed
        // is 1501.
        long id = System.currentTimeMillis();
        long maxMsgId = ChatMessageDao.getInstance().getMaxId();
        if (maxMsgId > id) {
            id = maxMsgId + 1;
        }
        VoipLog.v("ChatMessageDao, the sBaseId is initialized to be " + id);
        return id;
    }

    /**
     * The database seeding runs outside the lock. Two threads may both seed, but the check inside
     * the second block keeps only the first stored seed. Each caller then takes the current value
     * and bumps it, so ids are distinct. After a seed of 1501, the first call returns 1501 and
     * leaves 1502.
     */
    public static long getNewId() {
        boolean init = false;
        long id = 0L;
        synchronized (ChatMessageDao.class) {
            id = sBaseId;
            init = sBaseId <= 0;
        }

        if (init) {
            id = initIdGenerator();
        }

        synchronized (ChatMessageDao.class) {
            if (sBaseId <= 0) {
                sBaseId = id;
            }
            id = sBaseId;
            ++sBaseId;
        }
        return id;
    }
}
