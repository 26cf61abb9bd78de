/*
 * Models a contact-like user and converts it between a database row (Cursor in, ContentValues
 * out), a Parcel and a search index entry, with voipID and name held in the Buddy base. Free-form
 * extras live in UserExtraData, a JSON object that holds read and max sequence numbers and the
 * recommended call engine and is stored as one extra_data string. The Cursor constructor,
 * writeToParcel and the Parcel constructor all use the same field order. updateByContentValues
 * applies only the keys a ContentValues holds, so a partial update can be mirrored onto an
 * existing object.
 */
package com.mi.suliao.business.database.pojo;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.mi.suliao.business.data.Buddy;
import com.mi.suliao.business.database.ContentValuesable;
import com.mi.suliao.business.utils.DecriptHandlerUtils;
import com.mi.suliao.business.utils.VTPhoneNumUtils;
import com.mi.suliao.common.SearchIndexItem;
import com.mi.suliao.common.UserSearchIndexItem;
import com.mi.suliao.engine.EngineTypeUtils;
import com.mi.suliao.log.VoipLog;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表示一个类似联系人的实体用户
 */
public class User extends Buddy implements Parcelable, ContentValuesable {
    protected int type;
    protected String avatarUrl;
    protected String sex;//性别，默认为M
    protected int localContactVersion;
    protected String phoneNumberSha1;
    protected String phoneNumber;
    protected String company;
    protected long recentContactTime;//最新的联系时间，默认值为0
    protected int phoneNumberType;
    protected long localContactId;

    /**
     * Set by every constructor and never null afterwards; setRecommendEngine, getRecommendEngine
     * and writeToParcel use it without a null check.
     */
    protected UserExtraData userExtraData;

    public int getPhoneNumberType() {
        return phoneNumberType;
    }

    public void setPhoneNumberType(int phoneNumberType) {
        this.phoneNumberType = phoneNumberType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String mAvatarUrl) {
        this.avatarUrl = mAvatarUrl;
    }


    /**
     * @return the sex
     */
    public String getSex() {
        // An empty or null stored sex reads as "M", while toContentValues still writes the raw
        // field.
        return TextUtils.isEmpty(sex) ? "M" : sex;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String mCompany) {
        this.company = mCompany;
    }

    public long getRecentContactTime() {
        return recentContactTime;
    }

    public int getLocalContactVersion() {
        return localContactVersion;
    }

    public void setLocalContactVersion(int localContactVersion) {
        this.localContactVersion = localContactVersion;
    }

    public void setPhoneNumberSha1(String phoneNumberSha1) {
        this.phoneNumberSha1 = phoneNumberSha1;
    }

    /**
     * 手机号码的SHA1摘要
     */
    public String getPhoneNumberSha1() {
        return phoneNumberSha1;
    }

    public void setPhoneNumber(String ph) {
        phoneNumber = ph;
    }

    /**
     * 同时设置手机号码及其SHA1摘要
     */
    public void setPhoneNumberAndPhoneNumberSha1(String ph) {
        // Keeps the number and its digest in step, whereas setPhoneNumber alone leaves
        // phoneNumberSha1 unchanged.
        phoneNumber = ph;
        setPhoneNumberSha1(DecriptHandlerUtils.getSHA1Digest(ph));
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public long getLocalContactId() {
        return localContactId;
    }

    public void setLocalContactId(long localContactId) {
        this.localContactId = localContactId;
    }

    public UserExtraData getUserExtraData() {
        return userExtraData;
    }


    /**
     * 推荐引擎及其时间戳直接写入userExtraData的JSONObject中
     */
    public void setRecommendEngine(String engine, long time) {
        // toJSONObject returns the live jsonObj, so these puts land in the object that is later
        // serialized into extra_data and into a Parcel; a JSON error is only logged.
        try {
            userExtraData.toJSONObject().put("recommend_engine", engine);
            userExtraData.toJSONObject().put("recommend_engine_timestamp", time);
        } catch (JSONException e) {
            VoipLog.v(e.toString());
        }
    }

    public EngineTypeUtils.EngineType getRecommendEngine() {
        EngineTypeUtils.EngineType recommendEngine = null;
        /**
         * 判断时间戳，如果时间戳为0或者超过1天，返回null
         */
        long timestamp = userExtraData.toJSONObject().optLong("recommend_engine_timestamp");
        // The entry is valid for 24*60*60*1000 = 86,400,000 ms. Example: a timestamp set 2 hours
        // ago returns the stored engine, while one set 25 hours ago returns null. A missing
        // timestamp reads as 0 and also returns null.
        if (timestamp != 0 && (System.currentTimeMillis() - timestamp) < 24 * 60 * 60 * 1000) {
            String engineType = userExtraData.toJSONObject().optString("recommend_engine");
            // Only the MIBEVO and AGORA strings are recognised; any other or missing value gives
            // null.
            if (engineType.equals(EngineTypeUtils.EngineType.MIBEVO.getEngineType())) {
                recommendEngine = EngineTypeUtils.EngineType.MIBEVO;
            } else if (engineType.equals(EngineTypeUtils.EngineType.AGORA.getEngineType())) {
                recommendEngine = EngineTypeUtils.EngineType.AGORA;
            }
        }

        return recommendEngine;

    }

    /**
     * voipID is 0 and phoneNumber is empty, so toContentValues throws until one of them is set.
     */
    public User() {
        super();
        voipID = 0;
        type = 0;
        avatarUrl = "";
        sex = "M";
        name = "";
        localContactVersion = 0;
        phoneNumberSha1 = "";
        phoneNumber = "";
        company = "";
        recentContactTime = 0;
        phoneNumberType = 7;
        userExtraData = new UserExtraData();
    }

    /**
     * Starts at column 1, skipping column 0, and reads by position in the order voip_id, type,
     * avatar_url, name, sex, local_contact_version, phone_number_sha1, local_contact_id,
     * extra_data, phone_number, recent_contact_time, company, phone_number_type. The query must
     * return the columns in that order.
     */
    public User(Cursor cursor) {
        int cursor_index = 1;
        voipID = cursor.getLong(cursor_index++);
        type = cursor.getInt(cursor_index++);
        avatarUrl = cursor.getString(cursor_index++);
        name = cursor.getString(cursor_index++);
        sex = cursor.getString(cursor_index++);
        localContactVersion = cursor.getInt(cursor_index++);
        phoneNumberSha1 = cursor.getString(cursor_index++);
        localContactId = cursor.getLong(cursor_index++);
        userExtraData = new UserExtraData(cursor.getString(cursor_index++));
        phoneNumber = cursor.getString(cursor_index++);
        recentContactTime = cursor.getLong(cursor_index++);
        company = cursor.getString(cursor_index++);
        phoneNumberType = cursor.getInt(cursor_index++);
    }

    @Override
    public ContentValues toContentValues() {
        // At least one identity is required: a non-empty phone number or a positive voipID.
        // Example: voipID 0 with a phone number passes, while voipID 0 with an empty phone number
        // throws.
        if (TextUtils.isEmpty(phoneNumber) && voipID <= 0) {
            throw new IllegalArgumentException("User voipID <=0, phoneNumber 不能为空");
        }
        ContentValues cv = new ContentValues();
        cv.put("voip_id", voipID);
        cv.put("type", type);
        // A null avatar, extra data, phone number or company becomes an empty string; sex, name
        // and the digest are written as they are.
        cv.put("avatar_url", avatarUrl != null ? avatarUrl : "");
        cv.put("sex", sex);
        cv.put("name", name);
        cv.put("local_contact_version", getLocalContactVersion());
        cv.put("phone_number_sha1", phoneNumberSha1);
        cv.put("local_contact_id", localContactId);
        cv.put("extra_data", userExtraData != null ? userExtraData.toJSONString() : "");
        cv.put("phone_number", phoneNumber != null ? phoneNumber : "");
        cv.put("recent_contact_time", recentContactTime);
        cv.put("company", company != null ? company : "");
        cv.put("phone_number_type", phoneNumberType);

        return cv;
    }

    public SearchIndexItem toSearchIndexItem() {
        // voipID, phone number and company are always passed in, but search keys are generated
        // from the name only when it is non-empty.
        UserSearchIndexItem item = new UserSearchIndexItem(voipID, phoneNumber, company);
        if (!TextUtils.isEmpty(name)) {
            SearchIndexItem.generateSearchKeys(name, item);
        }
        return item;
    }

    /**
     * Copies only the keys present in cv and leaves other fields untouched; a null cv does
     * nothing. An extra_data key replaces the whole UserExtraData, so sequence numbers and engine
     * entries then come from that string alone.
     */
    public void updateByContentValues(final ContentValues cv) {
        if (cv != null) {
            if(cv.containsKey("voip_id")) {
                voipID = cv.getAsLong("voip_id");
            }
            if(cv.containsKey("type")) {
                type = cv.getAsInteger("type");
            }
            if(cv.containsKey("avatar_url")) {
                avatarUrl = cv.getAsString("avatar_url");
            }
            if(cv.containsKey("sex")) {
                sex = cv.getAsString("sex");
            }
            if(cv.containsKey("name")) {
                name = cv.getAsString("name");
            }
            if(cv.containsKey("local_contact_version")) {
                localContactVersion = cv.getAsInteger("local_contact_version");
            }
            if(cv.containsKey("phone_number_sha1")) {
                phoneNumberSha1 = cv.getAsString("phone_number_sha1");
            }
            if(cv.containsKey("local_contact_id")) {
                localContactId = cv.getAsLong("local_contact_id");
            }
            if(cv.containsKey("extra_data")) {
                userExtraData = new UserExtraData(cv.getAsString("extra_data"));
            }
            if(cv.containsKey("phone_number")) {
                phoneNumber = cv.getAsString("phone_number");
            }
            if(cv.containsKey("company")) {
                company = cv.getAsString("company");
            }
            if(cv.containsKey("recent_contact_time")) {
                recentContactTime = cv.getAsLong("recent_contact_time");
            }
            if(cv.containsKey("phone_number_type")) {
                phoneNumberType = cv.getAsInteger("phone_number_type");
            }
        }
    }

    public boolean canUseName() {
        // False when the name is empty or formats to the same text as the phone number, so a
        // contact whose name is just its number counts as unnamed.
        return ((!TextUtils.isEmpty(name)) && (!VTPhoneNumUtils.formatPhoneNum(name).equals(VTPhoneNumUtils.formatPhoneNum(phoneNumber))));
    }

    public String getDisplayName() {
        // Falls back to the formatted phone number and then to an empty string; the name also
        // passes through formatPhoneNum.
        if (!TextUtils.isEmpty(name)) {
            return VTPhoneNumUtils.formatPhoneNum(name);
        } else if (!TextUtils.isEmpty(phoneNumber)) {
            return VTPhoneNumUtils.formatPhoneNum(phoneNumber);
        } else {
            return "";
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean ret;
        // Two Users are equal when their voipIDs match, whatever their other fields; any other
        // object is handed to Buddy.equals.
        if (o != null && o instanceof User) {
            User one = (User) o;
            ret = (one.getVoipID() == voipID);
        } else {
            ret = super.equals(o);
        }
        return ret;
    }

    @Override
    public String toString() {
        // Leaves out type, sex and the extra data.
        final StringBuilder sb = new StringBuilder();
        sb.append("{ ")
                .append("name=").append(name)
                .append(", voipID=").append(voipID)
                .append(", phoneNumber=").append(phoneNumber)
                .append(", phoneNumberSha1=" + phoneNumberSha1)
                .append(", phoneNumberType=").append(phoneNumberType)
                .append(", localContactID=").append(localContactId)
                .append(", localContactVersion=").append(localContactVersion)
                .append(", company=").append(company)
                .append(", recentContactTime=").append(recentContactTime)
                .append(", avatarUrl=").append(avatarUrl)
                .append(" }");
        return sb.toString();
    }

    /**
     * readSeq and maxSeq are copied into jsonObj as read_seq and max_seq each time toJSONObject
     * runs. jsonObj can therefore carry other keys, such as the recommended engine, without losing
     * them.
     */
    public static class UserExtraData implements Serializable {
        public long readSeq;
        public long maxSeq;

        public JSONObject jsonObj;

        public UserExtraData() {
            jsonObj = new JSONObject();
        }

        public UserExtraData(final String userExtraData) {
            jsonObj = new JSONObject();
            parseJSONString(userExtraData);
        }

        public String toJSONString() {
            return toJSONObject().toString();
        }

        /**
         * Overwrites read_seq and max_seq with the current field values and returns the same
         * object, not a copy.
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

        public boolean parseJSONString(String userExtraData) {
            boolean ret = false;
            // Empty input returns false, leaving jsonObj and both sequence values as they were,
            // which after construction means an empty object and 0. Malformed JSON is logged and
            // changes nothing. Missing keys read as 0.
            if (!TextUtils.isEmpty(userExtraData)) {
                try {
                    jsonObj = new JSONObject(userExtraData);
                    readSeq = jsonObj.optLong("read_seq", 0);
                    maxSeq = jsonObj.optLong("max_seq", 0);
                    ret = true;
                } catch (JSONException e) {
                    VoipLog.e(e);
                }
            }

            return ret;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor field by field, and it follows the
        // same order as the Cursor constructor.
        dest.writeLong(voipID);
        dest.writeInt(type);
        dest.writeString(avatarUrl);
        dest.writeString(name);
        dest.writeString(sex);
        dest.writeInt(localContactVersion);
        dest.writeString(phoneNumberSha1);
        dest.writeLong(localContactId);
        // Extra data, including the recommended engine entries, travels as one JSON string and is
        // parsed again on read.
        dest.writeString(userExtraData.toJSONString());
        dest.writeString(phoneNumber);
        dest.writeLong(recentContactTime);
        dest.writeString(company);
        dest.writeInt(phoneNumberType);
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel wrote; reordering either side shifts every later
     * field.
     */
    private User(Parcel in) {
        voipID = in.readLong();
        type = in.readInt();
        avatarUrl = in.readString();
        name = in.readString();
        sex = in.readString();
        localContactVersion = in.readInt();
        phoneNumberSha1 = in.readString();
        localContactId = in.readLong();
        userExtraData = new UserExtraData(in.readString());
        phoneNumber = in.readString();
        recentContactTime = in.readLong();
        company = in.readString();
        phoneNumberType = in.readInt();
    }
}
