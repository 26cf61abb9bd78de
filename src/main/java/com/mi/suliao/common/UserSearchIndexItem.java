/*
 * Adds a user's id, phone number and company to the search data and turns the whole item into one
 * database row. The row has a column for each identity field and one for each flattened search
 * string.
 */
package com.mi.suliao.common;

import android.content.ContentValues;
import android.text.TextUtils;

import com.mi.suliao.business.database.ContentValuesable;

public class UserSearchIndexItem extends SearchIndexItem implements ContentValuesable{
    /**
     * voipid
     */
    public long voipID;
    /**
     * 手机号
     */
    public String phoneNumber;
    /**
     * 公司名
     */
    public String company;

    public UserSearchIndexItem(long voipID, String phoneNumber, String company){
        super();
        this.voipID = voipID;
        this.phoneNumber = phoneNumber;
        this.company = company;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" voipID:").append(voipID);
        sb.append(" phoneNumber:").append(phoneNumber);
        sb.append(" company:").append(company);
        sb.append(super.toString());
        return sb.toString();
    }

    @Override
    public ContentValues toContentValues() {
        // A row needs a non-empty phone number or a positive id; if both are missing this throws,
        // so callers must set one of them.
        if(TextUtils.isEmpty(phoneNumber) && voipID<=0){
            throw new IllegalArgumentException("UserSearchIndexItem voipID <=0, phoneNumber 不能为空");
        }
        ContentValues cv =new ContentValues();
        cv.put("voip_id", voipID);
        // A null phone or company is stored as "" rather than null.
        cv.put("phone_number",phoneNumber!=null?phoneNumber:"");
        cv.put("company",company!=null?company:"");

        // The collections are flattened into space-separated strings, so queries on these columns
        // rely on text matching.
        cv.put("search_key", getSearchKeySearchString());
        cv.put("pinyin_name",getPinyinNameSearchString());
        cv.put("polyphone",getPolyphoneSearchString());
        return cv;
    }

}
