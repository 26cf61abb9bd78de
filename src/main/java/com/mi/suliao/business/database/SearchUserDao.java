/*
 * Maintains and searches a user search index table inside the database of UserDbOpenHelper, then
 * turns the hits into User objects. Users or search index items are converted to ContentValues and
 * written through bulkInsert, which replaces rows keyed by phone number. query(key, userTypes)
 * first collects pairs of phone number and voip id from the index: by full-text MATCH for text
 * keys, or by LIKE on phone_number for numeric keys. When nothing matched, it falls back to LIKE
 * on search_key and company, and then resolves the pairs against UserCache and UserDao.
 */
package com.mi.suliao.business.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.utils.CommonUtils;
import com.mi.suliao.business.utils.StringUtils;
import com.mi.suliao.common.SearchIndexItem;
import com.mi.suliao.common.UserSearchIndexItem;
import com.mi.suliao.log.VoipLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchUserDao {
	private static SearchUserDao sInstance = new SearchUserDao();

	public static SearchUserDao getInstance() {
		return sInstance;
	}

	private SearchUserDao() {
	}

	public String getTableName() {
		return UserDbOpenHelper.getSearchTableName();
	}

	public SQLiteDatabase getWritableDatabase() {
		return UserDbOpenHelper.getInstance().getWritableDatabase();
	}

	public SQLiteDatabase getReadableDatabase() {
		return UserDbOpenHelper.getInstance().getReadableDatabase();
	}

	/**
	 * Duplicates by phone_number collapse to the last entry, since later puts overwrite earlier
	 * ones. Any existing rows with those numbers are deleted before the insert, so each number
	 * ends with one row; this delete runs before the transaction opens. A failed insert is logged
	 * and not counted, and the rest of the batch still commits.
	 */
	protected int bulkInsert(ContentValues[] aryValues) {
		int count = 0;
		if (aryValues != null && aryValues.length > 0) {
			SQLiteDatabase db = getWritableDatabase();
			HashMap<String, ContentValues> map = new HashMap<String, ContentValues>();
			for (ContentValues cv : aryValues) {
				map.put(cv.getAsString("phone_number"), cv);
			}
			delete("phone_number" + " IN ("
					+ toSqlInList(map.keySet()) + ")", null);
			Collection<ContentValues> toBeInserted = map.values();
			db.beginTransaction();
			try {
				for (ContentValues cv : toBeInserted) {
					if (cv != null) {
						long rowid = 0;
						try {
							rowid = db.insert(getTableName(), null, cv);
						} catch (SQLException e) {
							VoipLog.e(e);
						}
						if (rowid > 0) {
							count++;
						}
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			VoipLog.v(String.format("bulkInsert() insert %s search_users",
					count));
		}
		return count;
	}

	protected int delete(String where, String[] whereArgs) {
		SQLiteDatabase db = getWritableDatabase();
		int count = 0;
		count = db.delete(getTableName(), where, whereArgs);
		VoipLog.v(String.format("delete() delete %s search_users", count));
		return count;
	}

	protected Cursor query(String[] projection, String selection,
                           String[] selectionArgs, String sortOrder) {
		SQLiteDatabase dbDatabase = getReadableDatabase();
		Cursor c = dbDatabase.query(getTableName(), projection, selection,
				selectionArgs, null, null, sortOrder);
		return c;
	}

	public int delete(List<String> phoneNumberList) {
		int count = 0;
		if (phoneNumberList != null && !phoneNumberList.isEmpty()) {
			count = delete("phone_number" + " IN ("
					+ toSqlInList(phoneNumberList) + ")", null);
		}
		return count;
	}

	/**
	 * Builds the body of an SQL IN clause, quoting each value with DatabaseUtils.sqlEscapeString;
	 * for ["123","456"] it yields '123','456'. An empty or null collection gives '' so the clause
	 * stays valid and matches only rows whose column equals the empty string.
	 */
	private static String toSqlInList(Collection<String> values) {
		if (values == null || values.isEmpty()) {
			return "''";
		}
		StringBuilder sb = new StringBuilder();
		for (String v : values) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(v)));
		}
		return sb.toString();
	}

	public int bulkInsertByUserList(List<User> userList) {
		int count = 0;
		if (userList != null && !userList.isEmpty()) {
			List<SearchIndexItem> list = new ArrayList<SearchIndexItem>();
			for (User u : userList) {
				list.add(u.toSearchIndexItem());
			}
			count = bulkInsertBySearchIndexItemList(list);
		}
		return count;
	}

	/**
	 * Items that are not UserSearchIndexItem are skipped; if none remain, nothing is written and 0
	 * is returned.
	 */
	public int bulkInsertBySearchIndexItemList(List<SearchIndexItem> itemList) {
		int count = 0;
		List<UserSearchIndexItem> userItemList = new ArrayList<UserSearchIndexItem>();
		if (itemList != null && !itemList.isEmpty()) {
			for (SearchIndexItem item : itemList) {
				if (item instanceof UserSearchIndexItem) {
					userItemList.add((UserSearchIndexItem) item);
				}
			}
		}
		if (!userItemList.isEmpty()) {
			ContentValues[] valuesArray = new ContentValues[userItemList.size()];
			for (int i = 0; i < userItemList.size(); i++) {
				valuesArray[i] = userItemList.get(i).toContentValues();
			}
			count = bulkInsert(valuesArray);
		}
		return count;
	}

	public ArrayList<User> query(String key) {
		Set<Integer> userTypes = new HashSet<Integer>();
		userTypes.add(1);
		userTypes.add(2);
		return query(key, userTypes);
	}

	/**
	 * The backslash is doubled first so that the backslashes added for %, double quote and _ are
	 * not doubled again. Together with ESCAPE '\' in the LIKE fallback, a key 5%_ becomes 5\%\_
	 * and matches those characters literally.
	 */
	private String sqliteEscape(String keyWord){
		//sqlite transfer char
		keyWord = keyWord.replace("\\", "\\\\");
		keyWord = keyWord.replace("%", "\\%");
		keyWord = keyWord.replace("\"", "\\\"");
		keyWord = keyWord.replace("_", "\\_");
		return keyWord;
	}

	public ArrayList<User> query(String key, Set<Integer> userTypes) {
		String rawKey = key;
		// rawKey keeps the unescaped text for the MATCH path, which binds each keyword as an
		// argument, while the escaped key is used by the LIKE paths.
		key = sqliteEscape(key);
		int code = VoipLog
				.ps("SearchUserDao query");
		ArrayList<User> result = new ArrayList<User>();
		HashMap<String, Long> ph2VoipId = new HashMap<String, Long>(); // <phonenumber,voipid,>
		if (!CommonUtils.isNumeric(key)) {
			String[] keywords = CommonUtils.preProcess(rawKey).trim().split("\\s+");
			HashMap<Integer,HashMap<String,Long>> keysSearchResultMap = new HashMap<Integer, HashMap<String,Long>>();
			for (int i = 0; i < keywords.length; i++) {
				int searchCode = VoipLog
						.ps("key match query");
				// If the first keyword found nothing, the intersection must be empty, so later
				// keywords are not queried.
				if(i == 1 && keysSearchResultMap.get(0).isEmpty()){
					break;
				}
				if(keysSearchResultMap.get(i)==null){
					keysSearchResultMap.put(i,new HashMap<String,Long>());
				}
				if(!TextUtils.isEmpty(keywords[i])){
					StringBuilder selection = new StringBuilder();
					selection.append(getTableName()).append(" MATCH ").append(" ? ");

					String search = keywords[i];
					Cursor c = null;
					try {
						c = query(new String[] { "phone_number","voip_id" }, selection.toString(),
								new String[] { search }, null);
						if (c != null && c.moveToFirst()) {
							do {
								if(!TextUtils.isEmpty(c.getString(0))){
									keysSearchResultMap.get(i).put(c.getString(0),c.getLong(1));
								}
							} while (c.moveToNext());
						}
					} finally {
						if (c != null)
							c.close();
					}
					VoipLog.pe(searchCode);
				}
			}
			// Keeps a phone number only if it appears in the result map of every searched keyword,
			// the first included. For keywords li and wei with hits {A, B} and {A}, only A
			// survives, carrying the voip id found by the first keyword.
			if(keysSearchResultMap.get(0)!=null){
				boolean isIntersection = false;
				for(Map.Entry<String, Long> first: keysSearchResultMap.get(0).entrySet()){
					for(HashMap<String, Long> value:keysSearchResultMap.values()){
						if(value.containsKey(first.getKey())){
							isIntersection = true;
						}else{
							isIntersection = false;
							break;
						}
					}
					if(isIntersection){
						ph2VoipId.put(first.getKey(), first.getValue());
					}
				}
			}
			keysSearchResultMap.clear();
		} else {
			int searchCode = VoipLog
					.ps("numeric like query");
			StringBuilder sb = new StringBuilder();
			// The key has passed CommonUtils.isNumeric here, so it goes into the pattern directly
			// to find phone numbers that contain it as a substring.
			sb.append("phone_number").append(" LIKE ").append("'%")
					.append(key).append("%'");
			Cursor c = null;
			try {
				c = query(new String[] { "phone_number","voip_id" }, sb.toString(),
						null, null);
				if (c != null && c.moveToFirst()) {
					do {
						if(!TextUtils.isEmpty(c.getString(0))){
							ph2VoipId.put(c.getString(0), c.getLong(1));
						}
					} while (c.moveToNext());
				}
			} finally {
				if (c != null)
					c.close();
			}
			VoipLog.pe(searchCode);
		}
		// Runs only when the earlier search found nothing, matching the escaped key anywhere in
		// search_key or company.
		if (ph2VoipId.size() == 0) {
			int searchCode = VoipLog
					.ps("key like query");
			StringBuilder sb = new StringBuilder();
			sb.append("search_key").append(" LIKE ").append(" ? ").append("ESCAPE").append("'\\'");
			sb.append(" OR ").append("company").append(" LIKE ").append(" ? ").append("ESCAPE").append("'\\'");
			Cursor c = null;
            String search = "%"+key+"%";
			try {
				c = query(new String[] { "phone_number","voip_id" }, sb.toString(),
                        new String[] { search, search}, null);
				if (c != null && c.moveToFirst()) {
					do {
						if(!TextUtils.isEmpty(c.getString(0))){
							ph2VoipId.put(c.getString(0), c.getLong(1));
						}
					} while (c.moveToNext());
				}
			} finally {
				if (c != null)
					c.close();
			}
			VoipLog.pe(searchCode);
		}

		int searchCode = VoipLog.ps("user query");
		StringBuilder selection = new StringBuilder();
		// With null userTypes, no type filter is added to the user query.
		if (userTypes != null) {
			selection.append("type");
			selection.append(" IN (");
			selection.append(StringUtils.join(userTypes, ","));
			selection.append(")");
			selection.append(" AND ");
		}
		HashSet<String> phSet = new HashSet<String>();
		for (Map.Entry<String, Long> entry : ph2VoipId.entrySet()) {
			// A positive voip id lets the user come straight from UserCache, but only when the
			// user's type is in userTypes. Every other hit, including every hit when userTypes is
			// null, is looked up by phone number in UserDao below.
			if(entry.getValue() > 0){
				//按人查询,如果从缓存中找到了就处理完事
				User u = UserCache.getInstance()
						.getUserByVoipIdOnlyInCache(entry.getValue());
				if(u != null && userTypes != null && userTypes.contains(u.getType())){
					result.add(u);
					continue;
				}
			}
			phSet.add(entry.getKey());
		}
		selection.append("phone_number");
		selection.append(" IN (");
		selection.append(toSqlInList(phSet));
		selection.append(")");
		Cursor uc = null;
		try {
			// Rows from UserDao are added after the cached users, so results list cached hits
			// first. If phSet is empty, the IN ('') clause selects only rows with an empty phone
			// number.
			uc = UserDao.getInstance().query(UserDao.FULL_PROJECTION,
					selection.toString(), null, null);
			if (uc != null && uc.moveToFirst()) {
				do {
					result.add(new User(uc));
				} while (uc.moveToNext());
			}
		} finally {
			if (uc != null)
				uc.close();
		}
		VoipLog.pe(searchCode);
		VoipLog.pe(code);
		return result;
	}

}
