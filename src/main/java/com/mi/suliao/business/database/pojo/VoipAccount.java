/*
 * Holds one user's account data (phone number, country code, tokens, ids, flags and a free-form
 * JSON blob) and moves it between memory, database rows and Java serialization. Rows come in
 * through the Cursor constructor or updateByContentValues, which pass each stored string through
 * DecriptHandlerUtils.decode, and go out through toContentValues, which encodes them; both
 * directions use the same column names. Most setters compare the new value with difference() and
 * post a VoipAccountChangeEvent with a per-field code on the default EventBus only when the value
 * really changes. ExtraData keeps its JSON object out of default serialization and carries it as a
 * string instead.
 */
package com.mi.suliao.business.database.pojo;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.mi.suliao.business.database.ContentValuesable;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.DecriptHandlerUtils;
import com.mi.suliao.eventbus.VtalkEvent;
import com.mi.suliao.log.VoipLog;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VoipAccount implements ContentValuesable, Serializable {
	private String mPhoneNumber = "";
        private String mCountryCode;
	
	private String mMiId = "";
	private String mUserIcon = "";
	private String mServiceToken = "";
	private String mSecurity = "";
	private boolean mHasActivated = false;
        private boolean mHasSignedOn = false;
	private String mPassToken = "";
	/**
	 * The no-arg constructor sets -1 to mean no id yet; toContentValues refuses to build a row
	 * unless this is above 0.
	 */
	private long mVoipId;
	private ExtraData extraData = new ExtraData(); // 用来存各种杂乱的数据，用的时候转成JSON
        
        public static class ExtraData implements Serializable {
            /**
             * Transient, so default serialization skips it; writeObject and readObject carry it as
             * JSON text.
             */
            public transient JSONObject jsonObj = new JSONObject();
            
            public ExtraData() {}
            
            /**
             * Writes the JSON text after the default fields, so readObject must read them in the
             * same order.
             */
            private void writeObject(ObjectOutputStream out) throws IOException {
                out.defaultWriteObject();
                out.writeObject(toJSONString());
            }
            
            /**
             * After default deserialization jsonObj is null because it is transient, so it is
             * reset to an empty object first; an empty or malformed string then leaves it empty
             * rather than null.
             */
            private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
                in.defaultReadObject();
                jsonObj = new JSONObject();
                parseJSONString((String) in.readObject());
            }
            
            /**
             * The field initializer has already set an empty object, so a null, empty or invalid
             * string gives an empty ExtraData.
             */
            public ExtraData(String jsonString) {
                parseJSONString(jsonString);
            }
            
            public String toJSONString() {
                return jsonObj != null ? jsonObj.toString() : "";
            }
            
            /**
             * Returns true only when the string parses; on empty input or a JSONException jsonObj
             * keeps its previous value.
             */
            public boolean parseJSONString(String jsonStr) {
                if (TextUtils.isEmpty(jsonStr)) {
                    return false;
                }
                
                try {
                    jsonObj = new JSONObject(jsonStr);
                    return true;
                } catch (JSONException ex) {
                    VoipLog.e(ex);
                }
                return false;
            }
        }
        
	public VoipAccount() {
		mCountryCode = "+86";
		mVoipId = -1L;
	}
	
	/**
	 * Reads the cursor's current row; booleans are stored as ints where only 1 means true, and a
	 * null cursor gives an empty account.
	 */
	public VoipAccount(Cursor cursor) {
		if (cursor != null) {
			mPhoneNumber = DecriptHandlerUtils.decode(cursor.getString(cursor.getColumnIndex("phone_number")));
			mMiId = DecriptHandlerUtils.decode(cursor.getString(cursor.getColumnIndex("mi_id")));
			mUserIcon = DecriptHandlerUtils.decode(cursor.getString(cursor.getColumnIndex("user_avatar_url")));
			mServiceToken = DecriptHandlerUtils.decode(cursor.getString(cursor.getColumnIndex("service_token")));
			mSecurity = DecriptHandlerUtils.decode(cursor.getString(cursor.getColumnIndex("s_security")));
			mHasActivated = cursor.getInt(cursor.getColumnIndex("has_activated")) == 1;
			mHasSignedOn = cursor.getInt(cursor.getColumnIndex("has_signed_on")) == 1;
			mPassToken = DecriptHandlerUtils.decode(cursor.getString(cursor.getColumnIndex("pass_token")));
                        // If the voip_id text fails to parse, the error is logged and mVoipId
                        // stays 0, the field default, because this constructor never sets -1;
                        // toContentValues then returns null for this account.
                        try {
                            mVoipId = Long.valueOf(DecriptHandlerUtils.decode(cursor.getString(cursor.getColumnIndex("voip_id"))));
                        } catch (Exception ex) {
                            VoipLog.e("VoipAccount ", ex);
                        }
                        extraData = new ExtraData(DecriptHandlerUtils.decode(cursor.getString(cursor.getColumnIndex("extra_data"))));
                        mCountryCode = DecriptHandlerUtils.decode(cursor.getString(cursor.getColumnIndex("country_code")));
                } else {
                        mPhoneNumber = "";
                        mMiId = "";
                        mUserIcon = "";
                        mServiceToken = "";
                        mSecurity = "";
                        mHasActivated = false;
                        mHasSignedOn = false;
                        mPassToken = "";
                        mVoipId = -1L;
                        extraData = new ExtraData();
		}
	}
	
	public String getPhoneNumber() {
		return mPhoneNumber;
	}
	
	/**
	 * Posts code 1 only on a real change; setting the same value again posts nothing.
	 */
	public void setPhoneNumber(String phoneNumber) {
		boolean isDifferent = difference(phoneNumber, mPhoneNumber);
		if (isDifferent) {
			mPhoneNumber = phoneNumber;
			EventBus.getDefault().post(new VtalkEvent.VoipAccountChangeEvent(1));
		}
	}
        
        public String getCountryCode() {
		return mCountryCode;
	}
        
        /**
         * Unlike the other setters, this one neither compares values nor posts an event.
         */
        public void setCountryCode(String countryCode) {
		mCountryCode = countryCode;
	}
	
	public String getMiId() {
		return mMiId;
	}
	
	public void setMiId(String miId) {
		boolean isChanged = difference(miId, mMiId);
		if (isChanged) {
			mMiId = miId;
			EventBus.getDefault().post(new VtalkEvent.VoipAccountChangeEvent(2));
		}
	}
	
	public String getUserIcon() {
		return mUserIcon;
	}
	
	public void setUserIcon(String userIcon) {
		boolean isChanged = difference(userIcon, mUserIcon);
		if (isChanged) {
			mUserIcon = userIcon;
			EventBus.getDefault().post(new VtalkEvent.VoipAccountChangeEvent(3));
		}
	}
	
	public String getServiceToken() {
		return mServiceToken;
	}
	
	public void setServiceToken(String serviceToken) {
		boolean isChanged = difference(serviceToken, mServiceToken);
		if (isChanged) {
			mServiceToken = serviceToken;
			EventBus.getDefault().post(new VtalkEvent.VoipAccountChangeEvent(4));
		}
	}
	
	public String getSecurity() {
		return mSecurity;
	}
	
	public void setSecurity(String security) {
		boolean isChanged = difference(security, mSecurity);
		if (isChanged) {
			mSecurity = security;
			EventBus.getDefault().post(new VtalkEvent.VoipAccountChangeEvent(5));
		}
	}
        
        /**
         * Sets all three together without comparing and always posts a single event with code 8,
         * instead of codes 7, 5 and 4 separately.
         */
        public void setVoipAndSecurityAndServiceToken(long voipId, String security, String serviceToken) {
                mVoipId = voipId;
                mSecurity = security;
                mServiceToken = serviceToken;
                EventBus.getDefault().post(new VtalkEvent.VoipAccountChangeEvent(8));
        }
	
	/**
	 * Derived from the VTAccountManager singleton rather than from mHasActivated: true only if its
	 * service token and security are non-empty and its voip id is above 0.
	 */
	public boolean isHasActivated() {
		return !TextUtils.isEmpty(VTAccountManager.getInstance().getServiceToken()) && VTAccountManager.getInstance().getVoipIdAsLong() > 0L && !TextUtils.isEmpty(VTAccountManager.getInstance().getSecurity());
	}
	
	public void setHasActivated(boolean hasActivated) {
		mHasActivated = hasActivated;
	}
	
	public void setHasSignedOn(boolean hasSignedOn) {
                mHasSignedOn = hasSignedOn;
	}
	
	public String getPassToken() {
		return mPassToken;
	}
	
	public void setPassToken(String passToken) {
		boolean isChanged = difference(passToken, mPassToken);
		if (isChanged) {
			mPassToken = passToken;
			EventBus.getDefault().post(new VtalkEvent.VoipAccountChangeEvent(6));
		}
	}
	
	public long getVoipId() {
		return mVoipId;
	}
	
	/**
	 * A primitive comparison suffices here, so difference() is not used.
	 */
	public void setVoipId(long voipId) {
		if (voipId != mVoipId) {
			mVoipId = voipId;
			EventBus.getDefault().post(new VtalkEvent.VoipAccountChangeEvent(7));
		}
	}

	/**
	 * Returns null for a voip id of 0 or below (for example the -1 default), so callers must check
	 * before writing the row.
	 */
	@Override
	public ContentValues toContentValues() {
                if (mVoipId <= 0) {
                    VoipLog.v("VoipAccount VoipId 小于0的数");
                    return null;
                }
		ContentValues cv = new ContentValues();
		cv.put("mi_id", DecriptHandlerUtils.encode(mMiId));
		// The id is stored as decimal text so the readers can turn it back into a long with
		// Long.valueOf after decoding.
		cv.put("voip_id", DecriptHandlerUtils.encode(Long.toString(mVoipId)));
		cv.put("phone_number", DecriptHandlerUtils.encode(mPhoneNumber));
		cv.put("service_token", DecriptHandlerUtils.encode(mServiceToken));
		cv.put("s_security", DecriptHandlerUtils.encode(mSecurity));
		// Flags are stored unencoded as 1 or 0, matching the == 1 checks on the read side.
		cv.put("has_activated", mHasActivated ? 1 : 0);
                cv.put("has_signed_on", mHasSignedOn ? 1 : 0);
                cv.put("pass_token", DecriptHandlerUtils.encode(mPassToken));
                cv.put("user_avatar_url", DecriptHandlerUtils.encode(mUserIcon));
                // A null extraData is stored as an encoded empty string, which reads back as an
                // empty ExtraData.
                cv.put("extra_data", DecriptHandlerUtils.encode(extraData != null ? extraData.toJSONString() : ""));
		cv.put("country_code", DecriptHandlerUtils.encode(mCountryCode));
		return cv;
	}
	
        /**
         * Partial update: only keys present in cv are applied and all other fields keep their
         * values; a null cv changes nothing. Unlike the setters, no change events are posted.
         */
        public void updateByContentValues(ContentValues cv) {
                if (cv != null) {
                    if (cv.containsKey("voip_id")) {
                        // An unparseable voip_id is logged and the previous id is kept.
                        try {
                            mVoipId = Long.valueOf(DecriptHandlerUtils.decode(cv.getAsString("voip_id")));
                        } catch (Exception ex) {
                            VoipLog.v("VoipAccount Illegality voip id from SQL execute:" + cv.getAsString("voip_id"));
                        }
                    }
                    if (cv.containsKey("phone_number")) {
                            mPhoneNumber = DecriptHandlerUtils.decode(cv.getAsString("phone_number"));
                    }
                    if (cv.containsKey("mi_id")) {
                            mMiId = DecriptHandlerUtils.decode(cv.getAsString("mi_id"));
                    }
                    if (cv.containsKey("service_token")) {
                            mServiceToken = DecriptHandlerUtils.decode(cv.getAsString("service_token"));
                    }
                    if (cv.containsKey("s_security")) {
                            mSecurity = DecriptHandlerUtils.decode(cv.getAsString("s_security"));
                    }
                    if (cv.containsKey("has_activated")) {
                            mHasActivated = cv.getAsInteger("has_activated") == 1;
                    }
                    if (cv.containsKey("has_signed_on")) {
                            mHasSignedOn = cv.getAsInteger("has_signed_on") == 1;
                    }
                    if (cv.containsKey("pass_token")) {
                            mPassToken = DecriptHandlerUtils.decode(cv.getAsString("pass_token"));
                    }
                    if (cv.containsKey("user_avatar_url")) {
                            mUserIcon = DecriptHandlerUtils.decode(cv.getAsString("user_avatar_url"));
                    }
                    if (cv.containsKey("extra_data")) {
                            // Replaces the whole ExtraData rather than merging keys into the
                            // existing object.
                            extraData = new ExtraData(DecriptHandlerUtils.decode(cv.getAsString("extra_data")));
                    }
		    if (cv.containsKey("country_code")) {
                            mCountryCode = DecriptHandlerUtils.decode(cv.getAsString("country_code"));
                    }
                }
        }
        
	/**
	 * Resets fields without posting change events; mVoipId is not touched, and the country code
	 * becomes empty rather than the "+86" default.
	 */
	public void clearAccount() {
		mPhoneNumber = "";
		mMiId = "";
		mUserIcon = "";
		mServiceToken = "";
		mSecurity = "";
		mHasActivated = false;
                mHasSignedOn = false;
		mPassToken = "";
                mCountryCode = "";
                extraData = new ExtraData();
                VoipLog.v("VoipAccount clear account is called");
	}
        
        /**
         * Null-safe inequality: null vs null gives false, null vs "" gives true, "a" vs "a" gives
         * false. Logs on every call.
         */
        private boolean difference(String newValue, String originalValue) {
                VoipLog.v("VoipAccount Voip account set value");
		return newValue == null ? originalValue != null : !newValue.equals(originalValue);
        }
}
