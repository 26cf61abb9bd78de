/*
 * Plain mutable holder with one getter and setter pair per field and no checks. Every value is a
 * String, including the version code and the timestamp, and each stays null until its setter runs.
 */
package com.mi.suliao.business.data;

/**
 * One feedback report: the user's text, the uploaded log's url and the device and app it came
 * from, as FeedbackUtils turns it into the feedback server's JSON.
 */
public class FeedbackData {
    /**
     * Nothing here generates the identifier; it stays null until setUUID is called.
     */
    private String mUUID;
    private String mOsVersion;
    private String mLogFile;
    /**
     * The user's text, stored as given with no trimming or length check.
     */
    private String mContent;
    private String mModel;
    private String mLanguage;
    private String mPackageName;
    /**
     * A String like the rest, so a numeric version code has to be turned into text by whoever sets
     * it.
     */
    private String mAppVersionCode;
    private String mAppVersionName;
    /**
     * Also plain text; the class fixes no time format or unit.
     */
    private String mTimestamp;
    private String mAppName;

    public String getUUID() {
        return mUUID;
    }

    public void setUUID(String value) {
        mUUID = value;
    }

    public String getOsVersion() {
        return mOsVersion;
    }

    public void setOsVersion(String value) {
        mOsVersion = value;
    }

    public String getLogFile() {
        return mLogFile;
    }

    public void setLogFile(String value) {
        mLogFile = value;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String value) {
        mContent = value;
    }

    public String getModel() {
        return mModel;
    }

    public void setModel(String value) {
        mModel = value;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(String value) {
        mLanguage = value;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String value) {
        mPackageName = value;
    }

    public String getAppVersionCode() {
        return mAppVersionCode;
    }

    public void setAppVersionCode(String value) {
        mAppVersionCode = value;
    }

    public String getAppVersionName() {
        return mAppVersionName;
    }

    public void setAppVersionName(String value) {
        mAppVersionName = value;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(String value) {
        mTimestamp = value;
    }

    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String value) {
        mAppName = value;
    }
}
