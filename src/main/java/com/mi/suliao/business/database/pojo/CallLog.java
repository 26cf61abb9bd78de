/*
 * Represents one call record. It is built either fresh, with a new id from CallLogDao and the
 * current time, or from a cursor row, and it is written back through toContentValues.
 * updateByContentValues applies only the keys present. generateChatMessage turns the record into a
 * type-6 ChatMessage whose Attachment carries the duration, the channel and the answered state.
 * The first generated message's id is kept so later calls reuse it.
 */
package com.mi.suliao.business.database.pojo;

import android.content.ContentValues;
import android.database.Cursor;

import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.database.CallLogDao;
import com.mi.suliao.business.database.ContentValuesable;
import com.mi.suliao.log.VoipLog;

import java.io.Serializable;

/**
 * 通话记录
 */
public class CallLog implements ContentValuesable,Serializable {
	private long callLogId;
	private long startTime;
	private long endTime;
	private long voipId;
	private int buddyType;
	private int channel;
	private int answeredState;
	private int callType;
	@Deprecated
	private boolean isCalling;
    /**
     * 0 means no chat message has been generated yet; the first generateChatMessage call sets it.
     */
    private long extraChatMsgId=0;
    private long sender;

	public CallLog() {
		callLogId = CallLogDao.getNewId();
		startTime = System.currentTimeMillis();
		voipId = 0;
		buddyType = 0;
		channel = 0;
		answeredState = 0;
		callType = 0;
		isCalling = false;
	}

	/**
	 * Positional reads: 0 id, 1 start, 2 end, 3 voip id, 4 buddy type, 5 call type, 6 answered
	 * state, 7 channel, 9 sender; index 8 is not read. The cursor's column order must match.
	 */
	public CallLog(Cursor c) {
		callLogId = c.getLong(0);
		startTime = c.getLong(1);
		endTime = c.getLong(2);
		voipId = c.getLong(3);
		buddyType = c.getInt(4);
		answeredState = c.getInt(6);
		channel = c.getInt(7);
		callType = c.getInt(5);
        sender = c.getLong(9);
		isCalling = false;
	}

	/**
	 * Keys missing from cv leave their fields unchanged, and a null cv does nothing. The id and
	 * extraChatMsgId are never changed here.
	 */
	public void updateByContentValues(ContentValues cv) {
		if (null == cv)
			return;
		if (cv.containsKey("start_time"))
			startTime = cv.getAsLong("start_time");
		if (cv.containsKey("end_time"))
			endTime = cv.getAsLong("end_time");
		if (cv.containsKey("voip_id"))
			voipId = cv.getAsLong("voip_id");
		if (cv.containsKey("call_chanel"))
			channel = cv.getAsInteger("call_chanel");
		if (cv.containsKey("call_state"))
			answeredState = cv.getAsInteger("call_state");
		if (cv.containsKey("call_type"))
			callType = cv.getAsInteger("call_type");
        if (cv.containsKey("sender"))
            sender = cv.getAsLong("sender");
        if (cv.containsKey("buddy_type"))
            buddyType = cv.getAsInteger("buddy_type");
	}

	@Override
	public ContentValues toContentValues() {
		// Writing needs a positive voipId, so a fresh instance must get setVoipId before it can be
		// saved.
		if (voipId <= 0)
			throw new IllegalArgumentException("voipId必须是大于0的有效值");
		ContentValues cv = new ContentValues();
		// _id is written too, so the row keeps the id from getNewId or from the cursor.
		cv.put("_id", callLogId);
		cv.put("start_time", startTime);
		cv.put("end_time", endTime);
		cv.put("voip_id", voipId);
		cv.put("buddy_type", buddyType);
		cv.put("call_chanel", channel);
		cv.put("call_state", answeredState);
		cv.put("call_type", callType);
        cv.put("sender",sender);
		return cv;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(long end) {
		this.endTime = end;
	}

	public long getVoipId() {
		return voipId;
	}

	public void setVoipId(long voipId) {
		this.voipId = voipId;
	}

	public int getBuddyType() {
		return buddyType;
	}

	public void setBuddyType(int buddyType) {
		this.buddyType = buddyType;
	}

	public void setAnsweredState(int answeredState) {
		VoipLog.d("setAnsweredState answeredState=" + answeredState);
		this.answeredState = answeredState;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public void setCallType(int type) {
		callType = type;
	}

    public void setSender(long from) {
        this.sender = from;
    }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{ ").append("callLogId=").append(callLogId).append(",")
				.append("startTime=").append(startTime).append(",")
				.append("endTime=").append(endTime).append(",")
				.append("voipId=").append(voipId).append(",")
				.append("buddyType=").append(buddyType).append(",")
				.append("callType=").append(callType).append(",")
				.append("channel=").append(channel).append(",")
				.append("answeredState=").append(answeredState).append(",")
				.append("sender=").append(sender)
				.append(" }");
		return sb.toString();
	}

	public ChatMessage generateChatMessage() {
		ChatMessage msg = new ChatMessage();
		msg.setBuddyType(buddyType);
        if (sender == 0){
            VoipLog.e("generateChatMessage this.sender == 0");
        }
		msg.setSender(sender);
		msg.setMsgType(6);
		msg.setSentTime(startTime);
		msg.setTarget(voipId);
		// Only answered state 1 gives message status 1; every other state gives 0.
		if (answeredState == 1)  {
			msg.setMsgStatus(1);
		} else {
			msg.setMsgStatus(0);
		}
		// Call type 0 marks the message inbound.
		msg.setInbound(callType == 0);
		Attachment att = new Attachment();
		// Duration is end minus start in the timestamps' units, cast to int. For example, start
		// 1000 and end 61000 give 60000. If endTime was never set it is 0, and the result is
		// negative.
		att.duration = (int) (endTime - startTime);
		// The attachment's width and height fields carry the channel and the answered state.
		att.width = channel;
		att.height = answeredState;
		msg.setContent(att);
        // The first call stores the new message's id, and later calls overwrite each new message's
        // id with it, so one call log always maps to one message id.
        if (extraChatMsgId == 0) {
            extraChatMsgId = msg.getMsgId();
        }
        else {
            msg.setMsgId(extraChatMsgId);
        }
        VoipLog.v("CallLog generateChatMessage msg=" + msg.toString() + "  :"+att.text);
		return msg;
	}
}
