package com.mi.suliao.business.data;

import com.mi.suliao.business.database.pojo.ChatMessage;

import java.io.Serializable;

/**
 * One page of the image viewer: an attachment and, when it came from a chat, its message.
 * Serializable: the viewer gets its pages through an Intent extra.
 */
public class ImageViewData implements Serializable {
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VIDEO = 1;

    private final Attachment mAttachment;
    private long mMsgId;
    private ChatMessage mChatMessage;

    public ImageViewData(Attachment attachment) {
        mAttachment = attachment;
    }

    public Attachment getAttachment() {
        return mAttachment;
    }

    public long getMsgId() {
        return mMsgId;
    }

    public void setMsgId(long msgId) {
        mMsgId = msgId;
    }

    public void setChatMessage(ChatMessage chatMessage) {
        mChatMessage = chatMessage;
    }

    /** TYPE_VIDEO for a video attachment, TYPE_IMAGE otherwise. */
    public int getType() {
        return (mAttachment != null && mAttachment.mimeType != null
                && mAttachment.mimeType.startsWith("video/")) ? TYPE_VIDEO : TYPE_IMAGE;
    }
}
