/*
 * Holds one chat photo message's upload state: its id, percentage, status and attachments, plus an
 * optional progress listener. Holders look it up by message id to decide what the cover over the
 * photo shows. The status moves from process to success or failure through setStatus, and the
 * percent is set on its own, so this class does not keep the two consistent.
 */
package com.mi.suliao.business.model;

import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.view.ArcProgressView;

import java.util.List;

/**
 * 聊天框图片上传进度百分比对应的类
 */
public class PhotoUploadItem {
    private long msgId;
    private int mUploadPercent;
    private UpdatePhotoStatus status;
    private List<Attachment> attachments;
    private ArcProgressView.UpdatePhotoUploadProcessListener updatePhotoUploadProcessListener;

    public PhotoUploadItem(long msgId, int uploadPercent, UpdatePhotoStatus status, List<Attachment> attachments) {
        this.msgId = msgId;
        this.mUploadPercent = uploadPercent;
        this.attachments = attachments;
        this.status = status;
    }

    public void setUploadPercent(int uploadPercent) {
        this.mUploadPercent = uploadPercent;

    }

    public int getUploadPercent() {
        return mUploadPercent;
    }

    public void setStatus(UpdatePhotoStatus status) {
        this.status = status;

    }

    public UpdatePhotoStatus getStatus() {
        return status;
    }

    public void setUpdatePhotoUploadProcessListener(ArcProgressView.UpdatePhotoUploadProcessListener updatePhotoUploadProcessListener) {
        this.updatePhotoUploadProcessListener = updatePhotoUploadProcessListener;
    }

    /**
     * Returns the listener stored by setUpdatePhotoUploadProcessListener, or null if none was set.
     */
    public ArcProgressView.UpdatePhotoUploadProcessListener getUpdateChatViewDataChangeListener() {
        return updatePhotoUploadProcessListener;
    }


    public enum UpdatePhotoStatus {
        failture(-1),
        process(0),
        success(1);

        private int value = 0;

        private UpdatePhotoStatus(int value) {
            this.value = value;
        }
    }
}
