/*
 * Holds one conversation row: the peer id and its kind (0 for one-to-one, 1 for group), the unread
 * count, timestamps, pin state and the latest message. The latest message is stored as a JSON
 * string in the last_msg column. A row read through the Cursor constructor also resolves the peer,
 * from UserCache for kind 0 or from GroupDao for kind 1. toContentValues writes the fields back
 * for storage, and compareTo orders conversations for display with pinned ones first.
 */
package com.mi.suliao.business.database.pojo;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.database.ContentValuesable;
import com.mi.suliao.business.database.GroupDao;
import com.mi.suliao.log.VoipLog;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会话信息
 */
public class Thread implements ContentValuesable, Serializable, Comparable {
    /**
     * Peer id, used as a user's VoIP id for one-to-one chats or as a group id for group chats;
     * toContentValues rejects any value of 0 or less.
     */
    private long target;
    private int buddyType;//会话类型 0，单聊，1群聊
    private int unreadCount;
    private long sentTime;//本地发送消息的时间
    private long receivedTime;//本地生成会话的时间
    private LastMsg lastMsg;
    private boolean isSetTop;
    private long setTopTime;

    private int threadId;
    private User targetUser;//单聊时为target用户
    private Group targeGroup;

    public long getTarget() {
        return target;
    }

    public void setTarget(long mTarget) {
        this.target = mTarget;
    }

    public int getBuddyType() {
        return buddyType;
    }

    public void setBuddyType(int mBuddyType) {
        this.buddyType = mBuddyType;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int mUnreadCount) {
        this.unreadCount = mUnreadCount;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long mSentTime) {
        this.sentTime = mSentTime;
    }

    public LastMsg getLastMsg() {
        return lastMsg;
    }

    public void setLastMsg(LastMsg mLastMsg) {
        this.lastMsg = mLastMsg;
    }

    public Thread() {
        this.buddyType = 0;
        this.unreadCount = 0;
        // receivedTime defaults to the creation time, and a new thread starts unpinned with an
        // empty LastMsg whose message is null.
        this.receivedTime = System.currentTimeMillis();
        this.isSetTop = false;
        this.setTopTime = 0L;
        this.lastMsg = new LastMsg();
    }

    public User getTargetUser() {
        return targetUser;
    }

    public Group getTargeGroup() {
        return targeGroup;
    }

    /**
     * Reads columns strictly by position 0 to 8, so the query must return threadId, target,
     * buddy_type, unread_count, sent_time, received_time, last_msg, set_top_status and
     * set_top_time in that order.
     */
    public Thread(Cursor cursor) {
        int cursor_index = 0;
        threadId = cursor.getInt(cursor_index++);
        target = cursor.getLong(cursor_index++);
        buddyType = cursor.getInt(cursor_index++);
        unreadCount = cursor.getInt(cursor_index++);
        sentTime = cursor.getLong(cursor_index++);
        receivedTime = cursor.getLong(cursor_index++);

        // A null or empty last_msg gives a LastMsg with no message rather than failing.
        lastMsg = new LastMsg(cursor.getString(cursor_index++));
        // Only a stored 1 means pinned; any other value reads as not pinned.
        isSetTop = cursor.getInt(cursor_index++) == 1 ? true : false;
        setTopTime = cursor.getLong(cursor_index++);

        // A buddyType other than 0 or 1 leaves both targetUser and targeGroup null, and a failed
        // lookup is only logged, so callers of these getters must handle null.
        if (buddyType == 0) {
            targetUser = UserCache.getInstance().getUserByVoipId(target);
            if (targetUser == null) {
                VoipLog.w(" new Thread but targetUser is null!");
            }
        } else if (buddyType == 1) {
            targeGroup = GroupDao.getInstance().getGroupByGroupId(target);
            if (targeGroup == null) {

                VoipLog.w(" new Thread but targeGroup is null!");
            }
        }

    }

    @Override
    public ContentValues toContentValues() {
        // threadId is not written, and a missing LastMsg is stored as an empty string, which reads
        // back as a LastMsg with no message.
        if (target <= 0) {
            throw new IllegalArgumentException("target必须是大于0的有效值");
        }
        ContentValues cv = new ContentValues();
        cv.put("target", target);
        cv.put("buddy_type", buddyType);
        cv.put("unread_count", unreadCount);
        cv.put("sent_time", sentTime);
        cv.put("received_time", receivedTime);
        cv.put("last_msg", lastMsg != null ? lastMsg.toJSONString() : "");
        cv.put("set_top_status", isSetTop ? 1 : 0);
        cv.put("set_top_time", setTopTime);
        return cv;
    }

    /**
     * Sorts pinned threads before unpinned ones, pinned threads by newer setTopTime and the rest
     * by newer sentTime. Example: pinned at 200 against pinned at 100 gives -1, so the first sorts
     * earlier. Unpinned with sentTime 50 against sentTime 80 falls through to 1, and a null
     * argument also gives 1.
     */
    public int compareTo(Object o) {
        if (o != null) {
            Thread thread = (Thread) o;

            if (isSetTop && thread.isSetTop) {
                if (setTopTime > thread.setTopTime) {
                    return -1;
                } else if (setTopTime == thread.setTopTime) {
                    return 0;
                }
            } else if (isSetTop && !thread.isSetTop) {
                return -1;
            } else if (!isSetTop && thread.isSetTop) {
                return 1;
            } else {
                if (sentTime > thread.sentTime) {
                    return -1;
                } else if (sentTime == thread.sentTime) {
                    return 0;
                }
            }
        }

        return 1;
    }

    /**
     * 会话标识，格式为 target_buddyType
     */
    public String getThreadId() {
        // Example: target 123 in a group chat gives "123_1"; the string is built from target and
        // buddyType, not from the threadId field.
        return target + "_" + buddyType;
    }

    /**
     * 最后一条消息，以JSON形式存放在Thread的last_msg字段里面
     */
    public static class LastMsg {
        /**
         * Stays null until a non-empty chat_message is parsed or a message is set.
         */
        private ChatMessage chatMessage;

        public LastMsg() {

        }

        public LastMsg(String jsonString) {
            parseJSONString(jsonString);
        }

        public ChatMessage getMessage() {
            return chatMessage;
        }

        public void setChatMessage(ChatMessage chatMessage) {
            this.chatMessage = chatMessage;
        }

        public String toJSONString() {
            JSONObject jsonObject = toJSONObject();
            if (jsonObject != null) {
                return jsonObject.toString();
            }
            return "";
        }

        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();
            try {
                // The message is nested as its own JSON string, not as an object, so
                // parseJSONString reads it back with getString; a null message is stored as an
                // empty string.
                jsonObject.put("chat_message", chatMessage != null ? chatMessage.toJSONString() : "");
            } catch (JSONException e) {
                VoipLog.e(e);
            }
            return jsonObject;
        }

        /**
         * {
         * chat_message :"",
         * }
         */
        public boolean parseJSONString(String jsonString) {
            boolean result = false;
            JSONObject jsonObject = null;
            // Returns false for empty input or malformed JSON and leaves chatMessage unchanged. A
            // valid object with an empty chat_message returns true but sets no message.
            if (!TextUtils.isEmpty(jsonString)) {
                try {
                    jsonObject = new JSONObject(jsonString);
                    if (!TextUtils.isEmpty(jsonObject.optString("chat_message"))) {
                        chatMessage = new ChatMessage(jsonObject.getString("chat_message"));
                    }
                    result = true;
                } catch (JSONException e) {
                    VoipLog.e(e);
                }
            }
            return result;
        }
    }
}
