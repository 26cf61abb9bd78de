package com.mi.suliao.business.model;

/**
 * A drift bottle message: a short text from one user, shown floating across the camera and call
 * screens.
 */
public class DriftBottleMsg {
    private long mFromId;
    private long mToId;
    private long mSeq;
    private long mSendTime;
    private String mText;

    public long getFromId() {
        return mFromId;
    }

    public void setFromId(long fromId) {
        mFromId = fromId;
    }

    public void setToId(long toId) {
        mToId = toId;
    }

    public void setSeq(long seq) {
        mSeq = seq;
    }

    public void setSendTime(long sendTime) {
        mSendTime = sendTime;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    @Override
    public String toString() {
        return "DriftBottleMsg{from=" + mFromId + ", to=" + mToId + ", seq=" + mSeq
                + ", sendTime=" + mSendTime + ", text=" + mText + "}";
    }
}
