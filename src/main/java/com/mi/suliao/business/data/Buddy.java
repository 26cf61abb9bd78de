/*
 * Abstract base for contacts, carrying a voip id, a display name, a buddy type used by the UI and
 * an online status. Subclasses read and write these protected fields directly, and the getters and
 * setters expose them unchanged.
 */
package com.mi.suliao.business.data;

import java.io.Serializable;

public abstract class Buddy implements Serializable {

    /* 下面为子类需要用到的字段 **/
    // voip id
    protected long voipID;
    // 名字
    protected String name;
    // 显示界面用的类型
    protected int buddyType;
    // 该buddy当前在线状态
    protected int onlineStatus;

    public Buddy() {
    }

    public int getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(int onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public boolean isValidVoipID() {
        // Only a positive id counts as valid, so 0 and negative ids are rejected.
        return voipID > 0;
    }

    public long getVoipID() {
        return voipID;
    }

    public String getVoipIDAsString() {
        return String.valueOf(voipID);
    }

    public void setVoipID(long acc) {
        this.voipID = acc;
    }

    public int getBuddyType() {
        return this.buddyType;
    }

    public void setBuddyType(int buddyType) {
        this.buddyType = buddyType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
