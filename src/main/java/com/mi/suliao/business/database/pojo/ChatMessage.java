/*
 * Holds one chat message and converts it between three forms. As a database row, the Cursor
 * constructor reads columns by position and toContentValues writes them by name. As JSON,
 * toJSONObject and parseJSONString use the same key names. It also supports Java serialization. In
 * both the row and JSON forms, attachments are kept as a JSON array string, and each element is
 * handed to Attachment to parse. Identity is the key target_buddyType_msgId, used by both equals
 * and hashCode. generateMessageSummary builds a one-line text from the type, buddyType and inbound
 * flag; for call-log messages it also uses a state code kept in the first attachment's height.
 */
package com.mi.suliao.business.database.pojo;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.database.ChatMessageDao;
import com.mi.suliao.business.database.ContentValuesable;
import com.mi.suliao.business.utils.DateTimeUtils;
import com.mi.suliao.log.VoipLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage implements ContentValuesable, Serializable {
    private long msgId;
    private int msgType;
    private long seq;
    private long target;
    private long sender;
    private int buddyType;
    private long sentTime;
    private long receivedTime;
    private boolean isInbound;
    /**
     * Not written to the row or to JSON, so a message reloaded from either form comes back with
     * this set to false.
     */
    public boolean isShowTimeStamp = false;

    /**
     * 消息状态：未读1,已读（音频）8,发送失败-2
     */
    private int msgStatus;

    /**
     * 消息是否发送成功
     */
    private int outboundStatus;

    /**
     * Null means no attachments. toContentValues writes null as an empty string, and the Cursor
     * constructor turns an empty column back into null.
     */
    private List<Attachment> content;

    /**
     * A new message gets a fresh id from ChatMessageDao, and both timestamps are set to now.
     * target stays 0, so toContentValues throws until setTarget is given a positive value.
     */
    public ChatMessage() {
        msgId = ChatMessageDao.getNewId();
        isInbound = false;
        seq = 0;
        msgType = 1;
        buddyType = 0;
        msgStatus = 0;
        outboundStatus = 0;
        sentTime = System.currentTimeMillis();
        receivedTime = System.currentTimeMillis();
    }

    /**
     * Expects the query columns in this fixed order: _id, msg_type, seq, target, sender,
     * buddy_type, sent_time, received_time, is_inbound, msg_status, outbound_status, content. If
     * the projection order changes, fields will be read into the wrong places.
     */
    public ChatMessage(Cursor cursor) {
        msgId = cursor.getLong(0);
        msgType = cursor.getInt(1);
        seq = cursor.getLong(2);
        target = cursor.getLong(3);
        sender = cursor.getLong(4);
        buddyType = cursor.getInt(5);
        sentTime = cursor.getLong(6);
        receivedTime = cursor.getLong(7);
        isInbound = cursor.getInt(8) == 1;
        msgStatus = cursor.getInt(9);
        outboundStatus = cursor.getInt(10);
        String str = cursor.getString(11);
        // If the content column is empty or is not a valid JSON array, content stays null; the
        // exception is ignored.
        if (!TextUtils.isEmpty(str)) {
            try {
                JSONArray jsonArray = new JSONArray(str);
                if (jsonArray != null) {
                    int len = jsonArray.length();
                    content = new ArrayList<Attachment>();
                    for (int i = 0; i < len; i++) {
                        content.add(new Attachment(jsonArray.get(i).toString()));
                    }
                }
            } catch (JSONException e) {
                // ignore
            }
        }
    }

    /**
     * If parsing fails, any field not reached keeps its Java default (0, false or null). Unlike
     * the no-arg constructor, no new id is fetched from ChatMessageDao.
     */
    public ChatMessage(String jsonString) {
        parseJSONString(jsonString);
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int type) {
        this.msgType = type;
    }
    
    public void setMsgStatus(int status) {
        msgStatus = status;
    }
    
    public boolean isUnread() {
        return msgStatus == 1;
    }

    public boolean isAudioRead() {
        return msgStatus == 8;
    }

    public boolean isSendFailed() {
        return msgStatus == -2;
    }

    /**
     * Reads outboundStatus only; it is separate from the msgStatus codes checked above.
     */
    public boolean isSent() {
        return outboundStatus == 2;
    }

    public void setOutboundStatus(int status) {
        outboundStatus = status;
    }

    /**
     * Returns null both when content is null and when it is an empty list.
     */
    public Attachment getFirstContent() {
        if (content != null && content.size() > 0) {
            return content.get(0);
        }
        return null;
    }

    /**
     * Returns the field itself, so a caller that changes this list changes the message.
     */
    public List<Attachment> getContents() {
        return content;
    }

    public void setContent(List<Attachment> content) {
        this.content = content;
    }

    /**
     * A null attachment is ignored and the existing content is kept. Otherwise the whole list is
     * replaced by a one-element list.
     */
    public void setContent(Attachment attachment) {
        if (attachment != null) {
            List<Attachment> attas = new ArrayList<Attachment>();
            attas.add(attachment);
            content = attas;
        }
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public long getTarget() {
        return target;
    }

    public void setTarget(long target) {
        this.target = target;
    }

    public long getSender() {
        return sender;
    }

    public void setSender(long from) {
        this.sender = from;
    }

    public int getBuddyType() {
        return buddyType;
    }

    public void setBuddyType(int buddyType) {
        this.buddyType = buddyType;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public boolean isInbound() {
        return isInbound;
    }

    public void setInbound(boolean isInbound) {
        this.isInbound = isInbound;
    }

    /**
     * Gives "" for null content and "[]" for an empty list. Each attachment contributes the object
     * returned by its toJSONObject.
     */
    private String contentToJsonArrayString() {
        String jsonArrayString = "";
        if (content != null) {
            JSONArray jsonArray = new JSONArray();
            for (Attachment att : content) {
                jsonArray.put(att.toJSONObject());
            }
            jsonArrayString = jsonArray.toString();
        }
        return jsonArrayString;
    }
    @Override
    public ContentValues toContentValues() {
        // A message that never had a positive target cannot be stored, and this throws before any
        // values are built.
        if (target <= 0) {
            throw new IllegalArgumentException("target必须是大于0的有效值");
        }

        ContentValues values = new ContentValues();
        values.put("_id", msgId);
        values.put("msg_type", msgType);
        values.put("seq", seq);
        values.put("target", target);
        values.put("sender", sender);
        values.put("buddy_type", buddyType);
        values.put("sent_time", sentTime);
        values.put("received_time", receivedTime);
        // Stored as 1 or 0 to match the Cursor constructor, which treats only 1 as inbound.
        values.put("is_inbound", isInbound() ? 1 : 0);
        values.put("msg_status", msgStatus);
        values.put("outbound_status", outboundStatus);
        values.put("content", content != null ? contentToJsonArrayString()
                : "");
        return values;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{ ").append("msgId=").append(msgId).append(",").append("msgType=")
                .append(msgType).append(",").append("seq=").append(seq).append(",")
                .append("target=").append(target).append(",").append("sender=").append(sender)
                .append(",").append("buddyType=").append(buddyType).append(",")
                .append("sentTime=").append(sentTime).append(",").append("receivedTime=")
                .append(receivedTime).append(",").append("isInbound=").append(isInbound())
                .append(",").append("msgStatus=").append(msgStatus).append(",")
                .append("outboundStatus=").append(outboundStatus).append(",").append("content=")
                .append(String.valueOf(content)).append(",").append(" }");
        return builder.toString();
    }

    //比较两个消息是否相等，按照他们的target、buddyType和msgId识别
    @Override
    public boolean equals(Object o) {
        // Two messages are equal when their keys match, even if the other fields differ. A
        // non-ChatMessage falls back to Object identity, which is false here.
        if (o != null && o instanceof ChatMessage) {
            ChatMessage other = (ChatMessage) o;
            return other.getMsgKey().equals(this.getMsgKey());
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // Built from the same key as equals, so equal messages land in the same hash bucket.
        return getMsgKey().hashCode();
    }
    
    public boolean isVideoMessage() {
        return msgType == 4;
    }
    
    public boolean isAudioMessage() {
        return msgType == 3;
    }
    
    public String getFormattedTime(boolean withDate) {
        // A sentTime of Long.MAX_VALUE is shown as a fixed resource string rather than a formatted
        // time.
        String time = (sentTime == Long.MAX_VALUE) ? 
                GlobalData.app().getString(2131428198)
                : DateTimeUtils.formatTimeString(GlobalData.app(), sentTime, false, withDate);
        return time;
    }
    
    public String generateMessageSummary() {
        StringBuilder callLogMsgBuilder = new StringBuilder();
        // The call-log branch runs only for type 6 messages that have a first attachment. Every
        // other message gets one generic resource string, with the sender's name in front when
        // buddyType is 1.
        if (msgType == 6 && getFirstContent() != null) {
            // 通话记录的结束状态保存在附件的height中
            int callLogState = getFirstContent().height;
            // For buddyType 0, an inbound call gets a prefix string. States 1, 0, 3 and 4 each map
            // to their own string. Any other state appends a string followed by a duration from
            // sentTime to receivedTime.
            if (buddyType == 0) {
                if (this.isInbound()) {
                    callLogMsgBuilder.append(
                            GlobalData.app().getString(2131427415)).append(
                            " ");
                }

                if (callLogState == 1) {
                    callLogMsgBuilder.append(GlobalData.app().getString(2131427419));
                } else if (callLogState == 0) {
                    callLogMsgBuilder.append(GlobalData.app().getString(2131428109));
                } else if (callLogState == 3) {
                    callLogMsgBuilder.append(GlobalData.app().getString(2131427412));
                } else if (callLogState == 4) {
                    callLogMsgBuilder.append(GlobalData.app().getString(2131427420));
                } else {
                    callLogMsgBuilder.append(GlobalData.app().getString(2131427431));
                    // For example, sentTime 5000 and receivedTime 5000 append a fixed string, so
                    // getIntervalStr only ever receives a positive gap.
                    if ((sentTime >= receivedTime)) {
                        callLogMsgBuilder.append(GlobalData.app().getString(2131427969));
                    } else {
                        callLogMsgBuilder.append(getIntervalStr(sentTime, receivedTime));
                    }
                }
            } else if (buddyType == 1) {
                if (sender > 0) {
                    callLogMsgBuilder.append(getSenderName(sender)).append(" ");
                }
                callLogMsgBuilder.append(GlobalData.app().getString(2131427971))
                        .append(" ");
                if (callLogState == 1) {
                    callLogMsgBuilder.append(GlobalData.app().getString(2131427754));
                } else if (callLogState == 0) {
                    callLogMsgBuilder.append(GlobalData.app().getString(2131428109));
                } else if (callLogState == 4) {
                    callLogMsgBuilder.append(GlobalData.app().getString(2131427420));
                } else {
                    callLogMsgBuilder.append(GlobalData.app().getString(2131427414));
                }
            }
        } else {
            if (buddyType == 1) {
                callLogMsgBuilder.append(getSenderName(sender)).append(" ");
            }
            callLogMsgBuilder.append(GlobalData.app().getString(2131427707));
        }

        VoipLog.v("ChatMessage", callLogMsgBuilder.toString());

        return callLogMsgBuilder.toString();
    }

    private String getSenderName(long sender) {
        String senderName;
        // Looks only in the in-memory cache. A user who is not cached is shown as a fixed resource
        // string instead of a display name.
        User user = UserCache.getInstance().getUserByVoipIdOnlyInCache(sender);
        if (user == null) {
            senderName =  GlobalData.app().getString(2131427976);
        } else {
            senderName = user.getDisplayName();
        }
        return senderName;
    }

    /**
     * Splits the millisecond gap with integer division, so Math.floor changes nothing for the
     * positive gaps the caller passes. For example, 3,725,000 ms gives hours 1, minutes 2, seconds
     * 5, and the result is "1" plus the hour unit, then "2" plus the minute unit.
     */
    private static String getIntervalStr(long beginTime, long endTime) {
        long cha = endTime - beginTime;
        long hours = (long) Math.floor(cha / (1000 * 60 * 60));
        long minutes = (long) Math.floor((cha % (1000 * 60 * 60)) / (1000 * 60));
        long seconds = (long) Math.floor((cha % (1000 * 60)) / 1000);

        StringBuffer callTimeStrBuffer = new StringBuffer();

        if (hours > 0) {
            callTimeStrBuffer.append(String.valueOf(hours)).append(
                    GlobalData.app().getString(2131427627));
        }

        // Once minutes are shown, the method returns at once, so seconds never appear next to
        // minutes.
        if (minutes > 0) {
            callTimeStrBuffer.append(String.valueOf(minutes)).append(
                    GlobalData.app().getString(2131427713));
            return callTimeStrBuffer.toString();
        }

        // Under a minute, only a fixed resource string is appended, without the seconds count. A
        // gap under 1000 ms leaves seconds at 0 and returns an empty string.
        if (seconds > 0) {
            callTimeStrBuffer.append(GlobalData.app().getString(2131427969));
        }

        return callTimeStrBuffer.toString();
    }

    public String getMsgKey() {
        // For example, target 42, buddyType 1 and msgId 7 give "42_1_7".
        return getTarget() + "_" + getBuddyType() + "_" + getMsgId();
    }

    public String toJSONString() {
        JSONObject result = toJSONObject();
        return result != null ? result.toString() : "";
    }

    /**
     * Uses the database column names as keys. Unlike the row form, is_inbound is a JSON boolean
     * here, not 1 or 0. content is a string holding the JSON array, not a nested array, so
     * parseJSONString parses it a second time. On a JSONException the object is returned with only
     * the keys added so far.
     */
    public JSONObject toJSONObject() {
        JSONObject result = new JSONObject();

        try {
            result.put("_id", msgId);
            result.put("msg_type", msgType);
            result.put("seq", seq);
            result.put("target", target);
            result.put("sender", sender);
            result.put("buddy_type", buddyType);
            result.put("sent_time", sentTime);
            result.put("received_time", receivedTime);
            result.put("is_inbound", isInbound);
            result.put("msg_status", msgStatus);
            result.put("outbound_status", outboundStatus);
            result.put("content",
                    (content != null ? contentToJsonArrayString() : ""));

        } catch (JSONException e) {
            VoipLog.e(e);
        }

        return result;
    }

    /**
     * The first eight keys are required, because get* throws when a key is missing. The method
     * then returns false, but any fields assigned before the missing key stay changed.
     */
    public boolean parseJSONString(String jsonString) {
        boolean result = false;
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject obj = new JSONObject(jsonString);
                msgId = obj.getLong("_id");
                msgType = obj.getInt("msg_type");
                seq = obj.getLong("seq");
                target = obj.getLong("target");
                sender = obj.getLong("sender");
                buddyType = obj.getInt("buddy_type");
                sentTime = obj.getLong("sent_time");
                receivedTime = obj.getLong("received_time");

                // These keys are optional and default to false, 0 and an empty string when absent.
                isInbound = obj.optBoolean("is_inbound");
                msgStatus = obj.optInt("msg_status");
                outboundStatus = obj.optInt("outbound_status");
                String str = obj.optString("content");
                // An absent or empty content key leaves the existing content untouched rather than
                // setting it to null.
                if (!TextUtils.isEmpty(str)) {
                    try {
                        JSONArray jsonArray = new JSONArray(str);
                        if (jsonArray != null) {
                            int len = jsonArray.length();
                            content = new ArrayList<Attachment>();
                            for (int i = 0; i < len; i++) {
                                content.add(new Attachment(jsonArray.get(i).toString()));
                            }
                        }
                    } catch (JSONException e) {
                        // ignore
                    }
                }
                // Still returns true when the content array failed to parse, since that error is
                // swallowed above.
                result = true;

            } catch (JSONException e) {
                VoipLog.e(e);
            }
        }

        return result;
    }
}
