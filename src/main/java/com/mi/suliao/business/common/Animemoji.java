/*
 * Holds one animated-emoji entry parsed from a JSON object, together with fields that are not
 * filled from JSON, such as a resource id, file path and icon url and path. The constructor copies
 * the JSON keys and then re-derives the pid from the name. equals and hashCode both key on the
 * name, so two entries with the same non-null name match in sets and maps.
 */
package com.mi.suliao.business.common;

import java.io.Serializable;

import org.json.JSONObject;

public class Animemoji implements Serializable {

    // json 解析用
    private int mId;
    private int mPid;
    private String mName;
    /**
     * The default of 2 only holds until the constructor runs, because optInt replaces it with the
     * parsed value, or 0 when "frame" is absent.
     */
    private int mFrame = 2;

    private String mDescription;
    private String mUrl;
    private String mStatus;


    // 非json 解析得到的属性
    private int mResId = -1;
    private String mFilePath;
    private String mIconUrl;
    private String mIconPath;

    public Animemoji(JSONObject jsonObject) {
        mId = jsonObject.optInt("id");
        mPid = jsonObject.optInt("pid");
        mName = jsonObject.optString("name");
        mFrame = jsonObject.optInt("frame");
        mDescription = jsonObject.optString("description");

        mUrl = jsonObject.optString("url");
        mStatus = jsonObject.optString("status");

        // Runs after the JSON "pid" is read, so a numeric name prefix overrides it.
        generatePidAndPath(mName);
    }

    private void generatePidAndPath(String name) {
        if (name == null) {
            return;
        }
        try {
            // Takes the text before the first underscore, so the name "12_smile" gives pid 12. A
            // non-numeric prefix throws, the exception is swallowed, and the JSON pid is kept.
            mPid = Integer.valueOf(name.split("_")[0]);
        }catch (Throwable throwable) {
        }
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof Animemoji){
            String temp;
            temp = ((Animemoji) o).getName();
            if(temp != null && temp.equals(mName)){
                return true;
            }
        }
        // Falls back to identity comparison when the names differ or the other name is null.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Same non-null name gives the same hash; otherwise the identity hash is used.
        return mName != null ? mName.hashCode() : super.hashCode();
    }

    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("id:");
        stringBuffer.append(mId);
        stringBuffer.append("\n");
        stringBuffer.append("pid:");
        stringBuffer.append(mPid);
        stringBuffer.append("\n");
        stringBuffer.append("name:");
        stringBuffer.append(mName);
        stringBuffer.append("\n");
        stringBuffer.append("frame:");
        stringBuffer.append(mFrame);
        stringBuffer.append("\n");
        stringBuffer.append("url:");
        stringBuffer.append(mUrl);
        return stringBuffer.toString();
    }

    public boolean isResAnimemoji() {
        return mResId != -1;
    }

    public int getResId() {
        return mResId;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public int getPid() {
        return mPid;
    }

    public String getName() {
        return mName;
    }

    public int getFrame() {
        // frame 表示总帧数，需要减1取得最后一帧的下标
        return mFrame > 0 ? mFrame - 1 : mFrame;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public String getIconPath() {
        return mIconPath;
    }
}
