/*
 * Represents a chat group as a Buddy and maps it to and from a database row. The row holds the
 * voip id, member ids joined with commas in the avatar_url_list column, the name, and an
 * extra_data JSON string. GroupExtraData wraps that JSON object. It keeps read and max sequence
 * numbers as fields, while other values such as default name, capacity and member count exist only
 * as keys inside the object. Group's extra-data accessors all go through toJSONObject, which
 * writes readSeq and maxSeq back into the object on every call.
 */
package com.mi.suliao.business.database.pojo;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.mi.suliao.business.data.Buddy;
import com.mi.suliao.business.database.ContentValuesable;
import com.mi.suliao.log.VoipLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Group extends Buddy implements ContentValuesable, Serializable {
    private List<Long> groupMemberVuidList = null;
    private GroupExtraData groupExtraData = null;

    public GroupExtraData getGroupExtraData() {
        return this.groupExtraData;
    }

    public static class GroupExtraData implements Serializable {
        public int readSeq = 0;
        public int maxSeq = 0;
        /**
         * The field is transient, so writeObject and readObject carry it through Java
         * serialization as a string.
         */
        public transient JSONObject jsonObj = new JSONObject();

        public GroupExtraData() {

        }

        /**
         * A null object is written as null, and readObject turns that back into an empty object.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeObject(jsonObj != null ? jsonObj.toString() : null);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            String json = (String) in.readObject();
            try {
                jsonObj = json != null ? new JSONObject(json) : new JSONObject();
            } catch (JSONException e) {
                // Malformed JSON in the stream makes deserialization fail with an IOException.
                throw new IOException(e.toString());
            }
        }

        /**
         * On empty or malformed input, readSeq and maxSeq stay 0 and jsonObj keeps its initial
         * empty object, because the field initializer runs before this body.
         */
        public GroupExtraData(String extraDat) {
            parseJSONString(extraDat);
        }

        public String toJSONString() {
            JSONObject obj = toJSONObject();
            return obj != null ? obj.toString() : "";
        }

        /**
         * Changes and returns the stored object itself, not a copy. Callers that put keys into the
         * result therefore change the extra data that toJSONString later writes out.
         */
        public JSONObject toJSONObject() {

            try {
                jsonObj.put("read_seq", readSeq);
                jsonObj.put("max_seq", maxSeq);
            } catch (JSONException e) {
                VoipLog.e(null, e);
            }

            return jsonObj;
        }

        public boolean parseJSONString(String jsonString) {
            boolean result = false;
            if (!TextUtils.isEmpty(jsonString)) {
                try {
                    // Keeps every key from the input, so keys other than read_seq and max_seq
                    // survive a round trip through toJSONString.
                    jsonObj = new JSONObject(jsonString);
                    readSeq = jsonObj.optInt("read_seq", 0);
                    maxSeq = jsonObj.optInt("max_seq", 0);
                    result = true;
                } catch (JSONException e) {
                    VoipLog.e(e);
                }
            }

            return result;
        }
    }

    /**
     * voipID starts at 0, and toContentValues refuses to write unless isValidVoipID accepts the
     * id.
     */
    public Group() {
        voipID = 0;
        groupMemberVuidList = new ArrayList<Long>();
        name = "";
        groupExtraData = new GroupExtraData();

    }

    public Group(Cursor cursor) {
        // Reads voip id, member list, name and extra data from columns 1 to 4; column 0 is not
        // read.
        voipID = cursor.getLong(1);// Columns.VOIP_ID
        String avatarUrlList = cursor.getString(2);
        this.groupMemberVuidList = generateVuidList(avatarUrlList);
        name = cursor.getString(3);
        groupExtraData = new GroupExtraData(cursor.getString(4));

    }

    @Override
    public ContentValues toContentValues() {
        if (!isValidVoipID()) {
            throw new IllegalArgumentException("VoipGroup voipID 不是有效ID");
        }

        ContentValues values = new ContentValues();
        values.put("voip_id", getVoipID());

        // This column holds member ids joined with commas, for example "12,34", and
        // generateVuidList reads them back.
        values.put("avatar_url_list", generateVuidListStr(getGroupMemberVuidList()));
        values.put("name", getName());
        values.put("extra_data", getGroupExtraData().toJSONString());

        return values;
    }

    /**
     * Applies only the keys present in values; fields whose keys are missing keep their current
     * values.
     */
    public void updateByContentValues(ContentValues values) {
        if (values != null) {
            if (values.containsKey("voip_id")) {
                voipID = values.getAsLong("voip_id");
            }

            if (values.containsKey("avatar_url_list")) {
                groupMemberVuidList = generateVuidList(values
                        .getAsString("avatar_url_list"));
            }

            if (values.containsKey("name")) {
                this.name = values.getAsString("name");
            }

            if (values.containsKey("extra_data")) {
                this.groupExtraData = new GroupExtraData(
                        values.getAsString("extra_data"));
            }
        }
    }

    public void setGroupExtraData(GroupExtraData groupExtraData) {
        this.groupExtraData = groupExtraData;
    }

    public List<Long> getGroupMemberVuidList() {
        return groupMemberVuidList;
    }

    public void setGroupMemberVuidList(List<Long> avatarUrlList) {
        this.groupMemberVuidList = avatarUrlList;
    }

    /**
     * Pieces that do not parse as numbers are logged and skipped. For example, "12,abc,34" gives
     * [12, 34]. An empty or null string gives an empty list.
     */
    private List<Long> generateVuidList(String avatarListStr) {
        List<Long> avatarList = new ArrayList<Long>();
        if (!TextUtils.isEmpty(avatarListStr)) {
            String[] avatarArray = avatarListStr.split(",");

            for (int i = 0; i < avatarArray.length; i++) {
                try {
                    avatarList.add(Long.valueOf(avatarArray[i]));
                } catch (Exception e) {
                    VoipLog.v(e.toString());
                }
            }
        }
        return avatarList;
    }

    private String generateVuidListStr(List<Long> avatarList) {
        // For example, [12, 34] becomes "12,34", and an empty list becomes "".
        String str = "";
        if (!avatarList.isEmpty()) {
            StringBuffer sb = new StringBuffer();
            sb.append(avatarList.get(0));
            for (int i = 1; i < avatarList.size(); i++) {
                sb.append(",").append(avatarList.get(i));
            }
            str = sb.toString();
        }

        return str;
    }

    public void setDefaultGroupName(String defGroupName) {
        try {
            // Kept only inside the extra-data JSON; it reaches the database the next time
            // toContentValues serializes extra_data.
            this.groupExtraData.toJSONObject().put("default_group_name", defGroupName);
        } catch (JSONException e) {
            VoipLog.v(e.toString());
        }
    }

    public String getDefaultGroupName() {
        String defaultName = this.groupExtraData.toJSONObject().optString(
                "default_group_name");
        // Returns "" when no default name has been set.
        if (TextUtils.isEmpty(defaultName)) {
            defaultName = "";
        }
        return defaultName;
    }

    public void setGroupCapacity(int capacity) {
        try {
            this.groupExtraData.toJSONObject().put("group_capacity", capacity);
        } catch (JSONException e) {
            VoipLog.v(e.toString());
        }
    }

    public void setGroupMemberCount(int count) {
        try {
            this.groupExtraData.toJSONObject().put("group_member_count",
                    count);
        } catch (JSONException e) {
            VoipLog.v(e.toString());
        }
    }

    public int getGroupMemberCount() {
       // Returns -1 when no member count has been stored.
       return this.groupExtraData.toJSONObject().optInt("group_member_count", -1);
    }
}
