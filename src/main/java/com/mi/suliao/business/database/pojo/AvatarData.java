/*
 * Holds a voip id and avatar URL pair and turns it into voip_id and avatar_url ContentValues for
 * writing.
 */
package com.mi.suliao.business.database.pojo;

import android.content.ContentValues;
import android.database.Cursor;

import com.mi.suliao.business.database.ContentValuesable;

/**
 * 服务器获取用户头像url时在存入用户数据库之前的临时数据
 */

public class AvatarData implements ContentValuesable {
    protected long voipID;
    protected String avatarUrl;

    public long getVoipID() {
        return voipID;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public AvatarData() {
        voipID = 0;
        avatarUrl = "";
    }

    public AvatarData(long voipId, String avatarUrl) {
        this.voipID = voipId;
        this.avatarUrl = avatarUrl;
    }

    /**
     * Reads by position 1 and 2, so the cursor's projection must place the voip id and avatar URL
     * there.
     */
    public AvatarData(Cursor c) {
        this.voipID = c.getLong(1);
        this.avatarUrl = c.getString(2);
    }

    @Override
    public ContentValues toContentValues() {
        // Zero or negative ids are rejected, so a default-constructed instance cannot be written.
        // A null URL is replaced so the column is never set to null.
        if (voipID <= 0)
            throw new IllegalArgumentException("AvatarData voipID <=0");

        ContentValues cv = new ContentValues();
        cv.put("voip_id", voipID);
        cv.put("avatar_url", avatarUrl != null ? avatarUrl : "");
        return cv;
    }
}
