/*
 * Extends User with the id of the group the member belongs to, and maps the member to a row keyed
 * by group_member_id, which joins the group id and voip id. The Cursor constructor fills the
 * inherited User fields by column position. updateByContentValues lets User apply its own keys
 * first and then takes group_id.
 */
package com.mi.suliao.business.database.pojo;

import android.content.ContentValues;
import android.database.Cursor;

import com.mi.suliao.business.database.ContentValuesable;

import java.io.Serializable;

public class GroupMember extends User implements ContentValuesable, Serializable {
    private long groupId;

    public GroupMember() {
        super();
    }

    /**
     * Reads User fields from columns 1 to 11 and the group id from column 13; columns 0 and 12 are
     * not read here.
     */
    public GroupMember(Cursor cursor) {
        voipID = cursor.getLong(1);
        type = cursor.getInt(2);
        avatarUrl = cursor.getString(3);
        name = cursor.getString(4);
        sex = cursor.getString(5);
        localContactVersion = cursor.getInt(6);
        phoneNumberSha1 = cursor.getString(7);
        localContactId = cursor.getLong(8);
        userExtraData = new User.UserExtraData(cursor.getString(9));
        phoneNumber = cursor.getString(10);
        phoneNumberType = cursor.getInt(11);
        groupId = cursor.getLong(13);

    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }
    
    public String getGroupMemeberId(){
        // For example, group 5 and voip id 100 give "5_100", so one user in two groups gets two
        // distinct ids.
        return String.valueOf(groupId) + "_" + String.valueOf(voipID);
    }

    @Override
    public ContentValues toContentValues() {
        // type, user extra data and phone_number_type are read by the Cursor constructor but are
        // not among the keys written here.
        ContentValues values = new ContentValues();
        values.put("voip_id", voipID);
        values.put("avatar_url", getAvatarUrl());
        values.put("sex", getSex());
        values.put("name", name);
        values.put("local_contact_version", getLocalContactVersion());
        values.put("phone_number_sha1", getPhoneNumberSha1());
        values.put("local_contact_id", getLocalContactId());
        values.put("phone_number", getPhoneNumber());
        values.put("group_id", getGroupId());
        values.put("group_member_id", getGroupMemeberId());

        return values;
    }

    @Override
    public void updateByContentValues(ContentValues values) {
        if (values != null) {
            // User's update runs first, then group_id is taken only when it is present.
            super.updateByContentValues(values);

            if (values.containsKey("group_id")) {
                this.groupId = values.getAsLong("group_id");
            }
        }
    }
}
