/*
 * Keeps the conversation table in step with chat messages and pin state, through one shared
 * instance. Writes go by the (target, buddy_type) pair: each path first tries an update keyed on
 * that pair and inserts only when no row matched, and batch writes run in one transaction. After a
 * write, notifyThreadsChanged reads every touched row back from the table and gives the stored
 * copies to each ThreadChangeListener, then raises the base class's general notice. A deletion
 * instead hands over the row that was read before deleting. The message-driven and
 * stranger-summary updates are synchronized, so two of them cannot interleave their
 * read-modify-write of a row.
 */
package com.mi.suliao.business.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.database.pojo.Thread;
import com.mi.suliao.log.VoipLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Conversations, one row per (target, buddy_type). ChatMessageDao keeps them in step with the
 * messages: the newest message, its time and the unread count. buddy_type 101 with target 101 is
 * the row that gathers the conversations with strangers.
 */
public class ThreadDao extends AbstractDaoImpl {

    /**
     * Registered listeners that implement this interface get the rows read back after a write, and
     * the rows read before a delete; the loops in this class skip other listeners.
     */
    public interface ThreadChangeListener extends DatabaseDataChangeListener {
        void onNewOrUpdateThreadList(Collection<Thread> threads);

        void onDeleteThread(Collection<Thread> threads);
    }

    /**
     * Thread(Cursor) reads these columns by position.
     */
    public static final String[] FULL_PROJECTION = new String[]{
            "_id", "target", "buddy_type", "unread_count", "sent_time", "received_time",
            "last_msg", "set_top_status", "set_top_time",
    };

    /**
     * args() supplies the two values in this same order, so every query that uses this selection
     * passes target first.
     */
    private static final String WHERE_TARGET = "target = ? AND buddy_type = ?";

    /**
     * Created eagerly; the constructor is private, so getInstance() is the only way to reach the
     * DAO.
     */
    private static ThreadDao sInstance = new ThreadDao();

    public static ThreadDao getInstance() {
        return sInstance;
    }

    private ThreadDao() {
    }

    @Override
    public String getTableName() {
        return ChatDbOpenHelper.getThreadTableName();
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
     * Selection arguments are strings, so for example target 42 and buddyType 1 become {"42",
     * "1"}.
     */
    private static String[] args(long target, int buddyType) {
        return new String[]{String.valueOf(target), String.valueOf(buddyType)};
    }

    /**
     * @return null when the conversation has no row.
     */
    public Thread getThreadByTarget(long target, int buddyType) {
        Cursor c = null;
        try {
            c = query(FULL_PROJECTION, WHERE_TARGET, args(target, buddyType), null);
            // Only the first matching row becomes a Thread. The finally block closes the cursor
            // even when the constructor throws.
            return c != null && c.moveToFirst() ? new Thread(c) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Rows are written by (target, buddy_type): a stored conversation is updated, a new one
     * inserted.
     */
    @Override
    protected int bulkInsert(ContentValues[] aryValues, List<Object> resultList) {
        int count = 0;
        if (aryValues != null && aryValues.length > 0) {
            SQLiteDatabase db = getWritableDatabase();
            ArrayList<Thread> written = new ArrayList<Thread>();
            db.beginTransaction();
            try {
                for (ContentValues cv : aryValues) {
                    Thread t = new Thread();
                    t.setTarget(cv.getAsLong("target"));
                    t.setBuddyType(cv.getAsInteger("buddy_type"));
                    // The || short-circuits, so an existing conversation is updated and never
                    // inserted a second time. insert returns -1 on failure, so a row that fails
                    // both ways is neither counted nor reported.
                    if (db.update(getTableName(), cv, WHERE_TARGET, args(t.getTarget(), t.getBuddyType())) > 0
                            || db.insert(getTableName(), null, cv) > 0) {
                        written.add(t);
                        count++;
                    }
                }
                // This is reached only after every value has been written; an exception skips it,
                // and endTransaction then rolls back the whole batch.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Runs after the transaction has ended, so the read-back in notifyThreadsChanged sees
            // the committed rows.
            notifyThreadsChanged(written);
        }
        return count;
    }

    /**
     * New messages become the last message of their conversation when they are newer, and the
     * unread inbound ones add to its unread count; a conversation without a row gets one. An
     * updated message that is the last one of its conversation replaces it there.
     */
    synchronized void updateThreadsByMessages(List<ChatMessage> inserted, List<ChatMessage> updated) {
        // Keyed by "target_buddyType", for example "42_1". Several messages for one conversation
        // therefore build on one Thread, and insertion order is kept for the write.
        LinkedHashMap<String, Thread> changed = new LinkedHashMap<String, Thread>();
        for (ChatMessage msg : inserted) {
            String key = msg.getTarget() + "_" + msg.getBuddyType();
            Thread t = changed.get(key);
            if (t == null) {
                // Only a conversation's first message in this batch reads the table. Later
                // messages build on the copy in the map, so their unread counts add up instead of
                // restarting from the stored value.
                t = getThreadByTarget(msg.getTarget(), msg.getBuddyType());
            }
            if (t == null) {
                t = new Thread();
                t.setTarget(msg.getTarget());
                t.setBuddyType(msg.getBuddyType());
                // A new conversation starts at time 0, so its first message always passes the >=
                // test below.
                t.setSentTime(0);
            }
            if (msg.isInbound() && msg.isUnread()) {
                t.setUnreadCount(t.getUnreadCount() + 1);
            }
            // With >=, a message at the same time as the current last message replaces it.
            // Example: stored time 1000, then messages at 900 and 1000. The 900 one only adds to
            // the unread count; the 1000 one becomes the last message.
            if (msg.getSentTime() >= t.getSentTime()) {
                t.setSentTime(msg.getSentTime());
                t.getLastMsg().setChatMessage(msg);
            }
            changed.put(key, t);
        }
        for (ChatMessage msg : updated) {
            String key = msg.getTarget() + "_" + msg.getBuddyType();
            Thread t = changed.get(key);
            if (t == null) {
                t = getThreadByTarget(msg.getTarget(), msg.getBuddyType());
            }
            // An update counts only when it is the conversation's current last message, matched by
            // message id. A conversation with no row, or whose last message is another one, is
            // left out of the write.
            if (t != null && t.getLastMsg().getMessage() != null
                    && t.getLastMsg().getMessage().getMsgId() == msg.getMsgId()) {
                t.getLastMsg().setChatMessage(msg);
                changed.put(key, t);
            }
        }
        // When nothing changed, nothing is written and no listener is told.
        if (!changed.isEmpty()) {
            writeThreads(changed.values(), true);
        }
    }

    /**
     * Writes each conversation's row (updated, or inserted when missing) and reports them.
     */
    private void writeThreads(Collection<Thread> threads, boolean notify) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Thread t : threads) {
                ContentValues cv = t.toContentValues();
                // An update count of 0 means no row exists for the pair, so the full values are
                // inserted instead.
                if (db.update(getTableName(), cv, WHERE_TARGET, args(t.getTarget(), t.getBuddyType())) == 0) {
                    db.insert(getTableName(), null, cv);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // updateRobot passes its caller's flag here, so the summary row can be written without
        // telling listeners.
        if (notify) {
            notifyThreadsChanged(threads);
        }
    }

    private void notifyThreadsChanged(Collection<Thread> threads) {
        // Listeners get the rows as stored, read back after the write, not the objects passed in.
        // A conversation whose row cannot be read back is dropped from the list.
        ArrayList<Thread> reread = new ArrayList<Thread>();
        for (Thread t : threads) {
            Thread stored = getThreadByTarget(t.getTarget(), t.getBuddyType());
            if (stored != null) {
                reread.add(stored);
            }
        }
        for (DatabaseDataChangeListener listener : getDatabaseDataChangeListeners()) {
            if (listener instanceof ThreadChangeListener) {
                ((ThreadChangeListener) listener).onNewOrUpdateThreadList(reread);
            }
        }
        notifyDatabaseDataChangeListeners(4, null);
    }

    /**
     * The stranger conversations are gathered in the row of target 101, buddy_type 101: their
     * newest message and time and the sum of their unread counts.
     */
    public synchronized void updateRobot(List<Thread> strangeList, boolean notify) {
        // An empty list has nothing to summarise; returning here also guarantees that newest is
        // non-null below.
        if (strangeList == null || strangeList.isEmpty()) {
            return;
        }
        // When the summary row exists, only its unread count, time and last message are replaced;
        // its other columns, such as the pin fields, are kept.
        Thread robot = getThreadByTarget(101L, 101);
        if (robot == null) {
            robot = new Thread();
            robot.setTarget(101L);
            robot.setBuddyType(101);
        }
        int unread = 0;
        Thread newest = null;
        for (Thread t : strangeList) {
            unread += t.getUnreadCount();
            // The strict > keeps the first of threads with equal times. Example: sent times 500,
            // 800, 800 pick the second thread, and unread counts 2, 0, 3 sum to 5.
            if (newest == null || t.getSentTime() > newest.getSentTime()) {
                newest = t;
            }
        }
        robot.setUnreadCount(unread);
        robot.setSentTime(newest.getSentTime());
        robot.getLastMsg().setChatMessage(newest.getLastMsg() != null ? newest.getLastMsg().getMessage() : null);
        ArrayList<Thread> list = new ArrayList<Thread>();
        list.add(robot);
        writeThreads(list, notify);
    }

    public void updateUnreadCountByTarget(long target, int buddyType, int unreadCount) {
        ContentValues cv = new ContentValues();
        cv.put("unread_count", unreadCount);
        // Only the unread column changes. An unknown conversation gets no row, and listeners hear
        // nothing.
        if (update(cv, WHERE_TARGET, args(target, buddyType)) > 0) {
            ArrayList<Thread> list = new ArrayList<Thread>();
            Thread t = getThreadByTarget(target, buddyType);
            list.add(t);
            notifyThreadsChanged(list);
        }
    }

    public boolean isThreadSetTopByTarget(long target, int buddyType) {
        // A conversation with no row reads as not pinned.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), getTableName(),
                WHERE_TARGET + " AND set_top_status = 1", args(target, buddyType)) > 0;
    }

    /**
     * Pins or unpins the conversation; pinning one that has no row yet creates the row.
     */
    public synchronized void setThreadSetTopStatusByTarget(boolean isSetTop, long target, int buddyType) {
        ContentValues cv = new ContentValues();
        cv.put("set_top_status", isSetTop ? 1 : 0);
        // The pin time is the current clock, so the most recent pin gets the largest set_top_time;
        // unpinning resets it to 0.
        cv.put("set_top_time", isSetTop ? System.currentTimeMillis() : 0L);
        SQLiteDatabase db = getWritableDatabase();
        if (db.update(getTableName(), cv, WHERE_TARGET, args(target, buddyType)) == 0) {
            // Unpinning a conversation that has no row does nothing and tells no listener.
            if (!isSetTop) {
                return;
            }
            Thread t = new Thread();
            t.setTarget(target);
            t.setBuddyType(buddyType);
            // The new row takes the Thread defaults for every other column; putAll then overwrites
            // them with the two pin values.
            ContentValues row = t.toContentValues();
            row.putAll(cv);
            db.insert(getTableName(), null, row);
        }
        ArrayList<Thread> list = new ArrayList<Thread>();
        list.add(getThreadByTarget(target, buddyType));
        notifyThreadsChanged(list);
    }

    /**
     * Number of missed calls not yet seen in the conversation: unread inbound call messages.
     */
    public int getMissedCountByTarget(long target, int buddyType) {
        // Counts rows of the message table, not the conversation table. That table has the same
        // target and buddy_type columns, so WHERE_TARGET is reused, and the long count is cast to
        // int.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(),
                ChatDbOpenHelper.getChatMessageTableName(),
                WHERE_TARGET + " AND msg_type = 6 AND msg_status = 1 AND is_inbound = 1",
                args(target, buddyType));
    }

    /**
     * Deletes the conversation and all its messages.
     */
    public void deleteThreadByTarget(long target, int buddyType) {
        // The row is read before anything is deleted, so listeners can still be given it
        // afterwards.
        Thread t = getThreadByTarget(target, buddyType);
        // Messages are deleted even when the conversation has no row.
        ChatMessageDao.getInstance().deleteAllMsgByTarget(target, buddyType);
        // Listeners hear only when a stored row was actually removed.
        if (t != null && delete(WHERE_TARGET, args(target, buddyType)) > 0) {
            ArrayList<Thread> list = new ArrayList<Thread>();
            list.add(t);
            for (DatabaseDataChangeListener listener : getDatabaseDataChangeListeners()) {
                if (listener instanceof ThreadChangeListener) {
                    ((ThreadChangeListener) listener).onDeleteThread(list);
                }
            }
        }
        // Logged whether or not anything was deleted.
        VoipLog.v("deleteThreadByTarget " + target + "_" + buddyType);
    }
}
