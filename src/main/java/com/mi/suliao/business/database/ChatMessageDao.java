package com.mi.suliao.business.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.database.pojo.Thread;
import com.mi.suliao.business.manager.ChatMessageWorker;
import com.mi.suliao.log.VoipLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Chat messages, one row per message id (_id). Every write keeps the conversation rows of
 * ThreadDao in step and tells the listeners; MessageChangeListeners also get the messages.
 * Message status: 1 unread, 0 read or sent, -1 sending, -2 send failed, 8 audio played.
 */
public class ChatMessageDao extends AbstractDaoImpl {

    public interface MessageChangeListener extends DatabaseDataChangeListener {
        void onNewMessageList(Collection<ChatMessage> msgList);

        void onUpdateMessageList(Collection<ChatMessage> msgList);

        void onDeleteAllMsg(long target, int buddyType);
    }

    /**
     * Unread messages of one conversation, as shown in a notification.
     */
    public static class MessageInfo {
        public long targetId;
        public int buddyTypeId;
        public int unReadMessageNum;
        public long senderId;
    }

    /**
     * ChatMessage(Cursor) reads these columns by position.
     */
    public static final String[] FULL_PROJECTION = new String[]{
            "_id", "msg_type", "seq", "target", "sender", "buddy_type", "sent_time",
            "received_time", "is_inbound", "msg_status", "outbound_status", "content",
    };

    private static ChatMessageDao sInstance = new ChatMessageDao();

    private final Object mLock = new Object();

    public static ChatMessageDao getInstance() {
        return sInstance;
    }

    private ChatMessageDao() {
    }

    /**
     * Message ids share one generator with the call log messages, so they never collide.
     */
    public static long getNewId() {
        return CallLogDao.getNewId();
    }

    @Override
    public String getTableName() {
        return ChatDbOpenHelper.getChatMessageTableName();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return ChatDbOpenHelper.getInstance().getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return ChatDbOpenHelper.getInstance().getReadableDatabase();
    }

    /**
     * Writes hold this lock, so a reader holding it sees no half-written batch.
     */
    public Object getLock() {
        return mLock;
    }

    /**
     * A message whose _id is stored is updated. A new message whose server seq is already stored
     * in its conversation is a copy delivered twice and is skipped. The rest are inserted. All in
     * one transaction; returns the number of rows written.
     */
    @Override
    protected int bulkInsert(ContentValues[] aryValues, List<Object> resultList) {
        int count = 0;
        if (aryValues == null || aryValues.length == 0) {
            return count;
        }
        ArrayList<ChatMessage> inserted = new ArrayList<ChatMessage>();
        ArrayList<ChatMessage> updated = new ArrayList<ChatMessage>();
        ArrayList<Long> rowIdList = new ArrayList<Long>();
        synchronized (mLock) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (ContentValues cv : aryValues) {
                    long rowId = 0;
                    try {
                        String id = cv.getAsString("_id");
                        if (db.update(getTableName(), cv, "_id = ?", new String[]{id}) > 0) {
                            rowId = cv.getAsLong("_id");
                            updated.add(getMessage(db, id));
                        } else if (cv.getAsLong("seq") <= 0 || DatabaseUtils.queryNumEntries(db,
                                getTableName(), "target = ? AND buddy_type = ? AND seq = ?",
                                new String[]{cv.getAsString("target"), cv.getAsString("buddy_type"),
                                        cv.getAsString("seq")}) == 0) {
                            rowId = db.insert(getTableName(), null, cv);
                            if (rowId > 0) {
                                inserted.add(getMessage(db, id));
                            }
                        }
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
        }
        if (resultList != null) {
            resultList.add(rowIdList);
        }
        ThreadDao.getInstance().updateThreadsByMessages(inserted, updated);
        notifyUnreadMessages(inserted);
        notifyNewMessages(inserted);
        notifyUpdatedMessages(updated);
        notifyDatabaseDataChangeListeners(4, null);
        return count;
    }

    /**
     * A conversation passed here (one opened from a notification) is written again to its own
     * table, which tells the conversation list; null is ignored.
     */
    public int update(Thread thread) {
        return thread != null ? ThreadDao.getInstance().update(thread) : 0;
    }

    public int bulkInsertOrUpdate(List<ChatMessage> msgList) {
        return bulkInsert(msgList);
    }

    public long getMaxId() {
        return queryLong("SELECT MAX(_id) FROM " + getTableName(), null);
    }

    /**
     * The highest server seq stored in the conversation, 0 when it has none.
     */
    public long getMaxSeq(long target, int buddyType) {
        return queryLong("SELECT MAX(seq) FROM " + getTableName() + " WHERE target = ? AND buddy_type = ?",
                new String[]{String.valueOf(target), String.valueOf(buddyType)});
    }

    /**
     * Text and image messages (types 1 and 2) of the conversation sent from time on, oldest first.
     */
    public List<ChatMessage> getImgAndTextMsgListByTargetAndTypeAndTime(long target, int buddyType, long time) {
        return queryMessages("target = ? AND buddy_type = ? AND msg_type IN (1, 2) AND sent_time >= ?",
                new String[]{String.valueOf(target), String.valueOf(buddyType), String.valueOf(time)},
                "sent_time ASC");
    }

    /**
     * A reply from the server to a sent message (cid is the message id): the message takes the
     * server's seq and time and the given status, and counts as sent.
     */
    public void updateMessageStatusByCid(long cid, long seq, long sentTime, int status) {
        ContentValues cv = new ContentValues();
        cv.put("seq", seq);
        cv.put("sent_time", sentTime);
        cv.put("msg_status", status);
        cv.put("outbound_status", 2);
        updateMessages(cv, "_id = ?", new String[]{String.valueOf(cid)});
    }

    public void updateMessageStatusByCid(long cid, int status) {
        ContentValues cv = new ContentValues();
        cv.put("msg_status", status);
        updateMessages(cv, "_id = ?", new String[]{String.valueOf(cid)});
    }

    /**
     * A message still sending (-1) once its time is up is marked as failed (-2).
     */
    public void invalidChatMessage(ChatMessage msg) {
        ContentValues cv = new ContentValues();
        cv.put("msg_status", -2);
        if (updateMessages(cv, "_id = ? AND msg_status = -1", new String[]{String.valueOf(msg.getMsgId())}) > 0) {
            msg.setMsgStatus(-2);
        }
    }

    public void markUnreadMessageAsRead(long target, int buddyType) {
        ContentValues cv = new ContentValues();
        cv.put("msg_status", 0);
        updateMessages(cv, "target = ? AND buddy_type = ? AND msg_status = 1",
                new String[]{String.valueOf(target), String.valueOf(buddyType)});
    }

    /**
     * During a call only the text and image messages shown in the call, up to maxSeq, are read.
     */
    public void markCallingUnreadMessageAsRead(long target, int buddyType, long maxSeq) {
        ContentValues cv = new ContentValues();
        cv.put("msg_status", 0);
        updateMessages(cv, "target = ? AND buddy_type = ? AND msg_status = 1 AND msg_type IN (1, 2) AND seq <= ?",
                new String[]{String.valueOf(target), String.valueOf(buddyType), String.valueOf(maxSeq)});
    }

    /**
     * Removes every message of the conversation; called when the conversation is deleted.
     */
    int deleteAllMsgByTarget(long target, int buddyType) {
        int count;
        synchronized (mLock) {
            count = getWritableDatabase().delete(getTableName(), "target = ? AND buddy_type = ?",
                    new String[]{String.valueOf(target), String.valueOf(buddyType)});
        }
        for (DatabaseDataChangeListener listener : getDatabaseDataChangeListeners()) {
            if (listener instanceof MessageChangeListener) {
                ((MessageChangeListener) listener).onDeleteAllMsg(target, buddyType);
            }
        }
        notifyDatabaseDataChangeListeners(3, null);
        return count;
    }

    /**
     * Updates the matching rows and tells the listeners and ThreadDao about the changed messages.
     */
    private int updateMessages(ContentValues cv, String selection, String[] args) {
        List<ChatMessage> changed;
        synchronized (mLock) {
            ArrayList<String> ids = new ArrayList<String>();
            Cursor c = null;
            try {
                c = query(new String[]{"_id"}, selection, args, null);
                while (c != null && c.moveToNext()) {
                    ids.add(c.getString(0));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            if (ids.isEmpty()) {
                return 0;
            }
            SQLiteDatabase db = getWritableDatabase();
            changed = new ArrayList<ChatMessage>();
            db.beginTransaction();
            try {
                for (String id : ids) {
                    db.update(getTableName(), cv, "_id = ?", new String[]{id});
                    changed.add(getMessage(db, id));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        ThreadDao.getInstance().updateThreadsByMessages(new ArrayList<ChatMessage>(), changed);
        notifyUpdatedMessages(changed);
        notifyDatabaseDataChangeListeners(2, null);
        return changed.size();
    }

    /**
     * New unread chat messages from others go to ChatMessageWorker, one entry per conversation
     * with its unread count and the sender of its newest message. Call records (type 6) have
     * their own missed-call notification and are left out.
     */
    private void notifyUnreadMessages(List<ChatMessage> msgList) {
        LinkedHashMap<String, MessageInfo> infos = new LinkedHashMap<String, MessageInfo>();
        for (ChatMessage msg : msgList) {
            if (msg.isInbound() && msg.isUnread() && msg.getMsgType() != 6) {
                Thread t = ThreadDao.getInstance().getThreadByTarget(msg.getTarget(), msg.getBuddyType());
                MessageInfo info = new MessageInfo();
                info.targetId = msg.getTarget();
                info.buddyTypeId = msg.getBuddyType();
                info.senderId = msg.getSender();
                info.unReadMessageNum = t != null ? t.getUnreadCount() : 1;
                infos.put(msg.getTarget() + "_" + msg.getBuddyType(), info);
            }
        }
        if (!infos.isEmpty()) {
            ChatMessageWorker.getInstance().notification(new ArrayList<MessageInfo>(infos.values()));
        }
    }

    private void notifyNewMessages(List<ChatMessage> msgList) {
        if (!msgList.isEmpty()) {
            for (DatabaseDataChangeListener listener : getDatabaseDataChangeListeners()) {
                if (listener instanceof MessageChangeListener) {
                    ((MessageChangeListener) listener).onNewMessageList(msgList);
                }
            }
        }
    }

    private void notifyUpdatedMessages(List<ChatMessage> msgList) {
        if (!msgList.isEmpty()) {
            for (DatabaseDataChangeListener listener : getDatabaseDataChangeListeners()) {
                if (listener instanceof MessageChangeListener) {
                    ((MessageChangeListener) listener).onUpdateMessageList(msgList);
                }
            }
        }
    }

    private ChatMessage getMessage(SQLiteDatabase db, String id) {
        Cursor c = db.query(getTableName(), FULL_PROJECTION, "_id = ?", new String[]{id}, null, null, null);
        try {
            return c.moveToFirst() ? new ChatMessage(c) : null;
        } finally {
            c.close();
        }
    }

    private List<ChatMessage> queryMessages(String selection, String[] args, String sortOrder) {
        List<ChatMessage> list = new ArrayList<ChatMessage>();
        Cursor c = null;
        try {
            c = query(FULL_PROJECTION, selection, args, sortOrder);
            while (c != null && c.moveToNext()) {
                list.add(new ChatMessage(c));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    private long queryLong(String sql, String[] args) {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }
}
