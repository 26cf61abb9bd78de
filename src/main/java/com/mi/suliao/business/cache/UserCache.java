/*
 * Caches users of the types listed in S_CACHED_TYPES, keyed by voip ID, plus an entry built from
 * the current account. It also keeps a per-type count map that is re-read from UserDao on each
 * load or bulk change. loadDatas fills the map from a type-filtered query, and onUserAdded,
 * onUserUpdated and onUserDeleted keep it in step with later changes; each of these posts a
 * UserCacheChangeEvent with an integer code. Lookups either fall back to UserDao or create
 * placeholder users. compareUser gives a sort order built from pinyin keys, contact recency and
 * voip ID.
 */
package com.mi.suliao.business.cache;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import com.mi.suliao.business.database.UserDao;
import com.mi.suliao.business.database.pojo.User;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.utils.StringUtils;
import com.mi.suliao.business.utils.VTPhoneNumUtils;
import com.mi.suliao.contacts.ContactsManager;
import com.mi.suliao.eventbus.VtalkEvent;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.pinyin.PinyinUtils;

import de.greenrobot.event.EventBus;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UserCache extends CommonCache {

    private static UserCache sInstance = new UserCache();

    /**
     * One type whitelist serves two purposes: it builds the SQL filter in loadDatas, and it
     * decides whether onUserAdded and onUserUpdated keep or drop a user.
     */
    private final ArrayList<Integer> S_CACHED_TYPES = new ArrayList<Integer>();

    private final Map<Long, User> VOIP_ID_2_USER_MAP;

    /**
     * Replaced wholesale by updateType2CountMap rather than edited, so getCountByType reads either
     * the old map or the new one.
     */
    private Map<Integer, Integer> mType2CountMap;

    private static final Collator COLLATOR = Collator
            .getInstance(Locale.CHINA);

    private UserCache() {
        VOIP_ID_2_USER_MAP = new ConcurrentHashMap<Long, User>();
        mType2CountMap = new ConcurrentHashMap<Integer, Integer>();
        S_CACHED_TYPES.add(2);
        S_CACHED_TYPES.add(0);
        S_CACHED_TYPES.add(1000);
        S_CACHED_TYPES.add(1026);
        S_CACHED_TYPES.add(1024);
        S_CACHED_TYPES.add(2024);
        // Registering here means the eagerly built singleton receives VoipAccountChangeEvent from
        // class initialisation onward, through onEvent.
        EventBus.getDefault().register(this);
    }

    public static UserCache getInstance() {
        return sInstance;
    }

    public void onEvent(VtalkEvent.VoipAccountChangeEvent event) {
        if (event != null) {
            // Only event type 3 rebuilds the own-account entry and posts change code 3; other
            // types are ignored.
            if (event.getEventType() == 3) {
                updateMe();
            }
        }
    }

    private void updateType2CountMap() {
        mType2CountMap = UserDao.getInstance().getUserCountMergeByLocalContactId();
    }

    private void updateMe() {
        addMe();
        notifyCacheChanged(3);
    }

    private void addMe() {
        // The own-account entry carries only voip ID, avatar URL and phone number. The put
        // replaces any user row cached under the same ID.
        User me = new User();
        me.setVoipID(VTAccountManager.getInstance().getVoipIdAsLong());
        me.setAvatarUrl(VTAccountManager.getInstance().getAvatarUrl());
        me.setPhoneNumber(VTAccountManager.getInstance().getPhoneNumber());
        VOIP_ID_2_USER_MAP.put(me.getVoipID(), me);
    }

    @Override
    protected String getTag() {
        return "UserCache";
    }

    @Override
    protected void notifyCacheChanged(Object... params) {
        VoipLog.v(" usercache notifyCacheChanged " + (Integer) params[0]);
        EventBus.getDefault().post(new VtalkEvent.UserCacheChangeEvent((Integer) params[0]));
    }

    @Override
    protected void loadDatas() {
        // addMe runs before the query, so a database row with the account's voip ID will overwrite
        // this entry through putAll below.
        addMe();

        Cursor cursor = null;
        int cl = VoipLog.ps(" load users into cache ");
        try {
            String whereClause = " type IN (" + StringUtils.join(S_CACHED_TYPES, ",")
                    + ")";
            cursor = UserDao.getInstance().query(UserDao.FULL_PROJECTION,
                    whereClause, null, null);

            int count = 0;
            if (cursor != null) {
                count = cursor.getCount();
            }
            // Zero rows are raised to one so that the capacity below is never zero.
            if (count == 0) {
                count = 1;
            }
            updateType2CountMap();
            // The capacity of count*8/5 keeps the map under its 0.75 load factor. For example, 100
            // rows give 160 slots, above the 134 needed, so filling it causes no rehash.
            HashMap<Long, User> voipIdUserMap = new HashMap<Long, User>(
                    (count * 8) / 5);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    final User user = new User(cursor);
                    // Rows whose voip ID fails isValidVoipID are skipped.
                    if (user.isValidVoipID()) {
                        voipIdUserMap.put(user.getVoipID(), user);
                    }
                } while (cursor.moveToNext());
                if (!voipIdUserMap.isEmpty()) {
                    // putAll merges into the shared map without clearing it, so users cached
                    // earlier remain.
                    VOIP_ID_2_USER_MAP.putAll(voipIdUserMap);
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Because this runs in finally, change code 1 is posted and pe receives the handle
            // from ps even when the query throws.
            notifyCacheChanged(1);
            VoipLog.pe(cl);
        }
    }

    /**
     * Types missing from the count map report 0.
     */
    public int getCountByType(int type) {
        Integer count = mType2CountMap.get(type);
        if (count == null) {
            return 0;
        } else {
            return count.intValue();
        }
    }

    public ArrayList<User> getAllFirendUser() {
        Set<Integer> typeSet = new HashSet<Integer>();
        typeSet.add(2);
        return getAllUserOfType(typeSet);
    }

    public ArrayList<User> getAllStrangerUser() {
        Set<Integer> typeSet = new HashSet<Integer>();
        typeSet.add(0);
        return getAllUserOfType(typeSet);
    }

    /**
     * A null targetType yields an empty list. The order follows map iteration, and callers sort
     * with compareUser if they need an order.
     */
    public ArrayList<User> getAllUserOfType(Set<Integer> targetType) {
        ensureCacheDataLoaded();
        ArrayList<User> users = new ArrayList<User>();
        Iterator<Map.Entry<Long, User>> it = VOIP_ID_2_USER_MAP.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, User> entry = it.next();
            if (targetType != null && targetType.contains(entry.getValue().getType())) {
                users.add(entry.getValue());
            }
        }
        return users;
    }

    public User getUserByVoipIdOnlyInCache(long voipId) {
        User user = VOIP_ID_2_USER_MAP.get(voipId);
        // On a miss, a type-0 placeholder is created whose phone number is the voip ID as text and
        // whose name is fixed. It is put only into the cache, not the database, so later calls
        // return it until an add or update replaces it.
        if (user == null) {
            user = new User();
            user.setVoipID(voipId);
            user.setType(0);
            user.setPhoneNumber(String.valueOf(voipId));
            user.setName("聊友");
            VOIP_ID_2_USER_MAP.put(voipId, user);
        }

        return user;
    }

    public User getUserByVoipId(long voipId) {
        User user = VOIP_ID_2_USER_MAP.get(voipId);
        if (user == null) {
            // The DAO result is not stored in the map, so each miss queries the database again.
            user = UserDao.getInstance().getUserByVoipID(voipId);
        }
        return user;
    }

    public User getUserByVoipIdAndNew(long voipId, String phoneNumber) {
        User user = getUserByVoipId(voipId);
        // Three paths follow. A missing user with a phone number is inserted: its name is the
        // formatted raw number and its stored number is the validated form. A missing user without
        // a number comes back unsaved with only an ID and type 0. None of the paths writes
        // VOIP_ID_2_USER_MAP.
        if (user == null) {
            VoipLog.v(" getUserByVoipIdAndNew() need insert new user");
            user = new User();
            user.setVoipID(voipId);
            user.setType(0);
            if (!TextUtils.isEmpty(phoneNumber)) {
                String validPhoneNum = ContactsManager.getInstance()
                        .getValidPhoneNumber(phoneNumber);
                user.setName(VTPhoneNumUtils.formatPhoneNum(phoneNumber));
                user.setPhoneNumberAndPhoneNumberSha1(validPhoneNum);
                UserDao.getInstance().insert(user);
            }
        } else if (!TextUtils.isEmpty(phoneNumber) && TextUtils.isEmpty(user.getPhoneNumber())) {
            VoipLog.v(" getUserByVoipIdAndNew() need update user phoneNumber");
            String validPhoneNum = ContactsManager.getInstance()
                    .getValidPhoneNumber(phoneNumber);
            user.setPhoneNumberAndPhoneNumberSha1(validPhoneNum);
            UserDao.getInstance().update(user);
        }

        return user;
    }

    public void onUserAdded(ArrayList<User> userList) {
        if (userList != null && !userList.isEmpty()) {
            // Counts are refreshed for any non-empty list, and change code 2 is posted even if
            // every user is filtered out by type or voip ID.
            updateType2CountMap();
            for (User user : userList) {
                if (S_CACHED_TYPES.contains(user.getType())
                        && user.isValidVoipID()) {
                    VOIP_ID_2_USER_MAP.put(user.getVoipID(), user);
                }
            }
            VoipLog.v(" onUserAdded userlist.size=" + userList.size());
            notifyCacheChanged(2);
        }
    }

    public void onUserUpdated(ArrayList<User> userList) {
        if (userList != null && !userList.isEmpty()) {
            updateType2CountMap();
            for (User user : userList) {
                // A user whose type has left the whitelist is removed, which keeps the map
                // consistent with what loadDatas would load.
                if (S_CACHED_TYPES.contains(user.getType())) {
                    if (user.isValidVoipID()) {
                        VOIP_ID_2_USER_MAP.put(user.getVoipID(), user);
                    }
                } else {
                    if (user.isValidVoipID()) {
                        VOIP_ID_2_USER_MAP.remove(user.getVoipID());
                    }
                }
            }
            VoipLog.v(" onUserUpdated userlist.size=" + userList.size());
            notifyCacheChanged(3);
        }
    }

    public void onUserDeleted(ArrayList<Pair<String, Long>> deletedList) {
        if (deletedList != null && !deletedList.isEmpty()) {
            updateType2CountMap();
            for (Pair<String, Long> temp : deletedList) {
                // Only the Long half of each pair is used, and only positive IDs are removed.
                if (temp.second > 0) {
                    VOIP_ID_2_USER_MAP.remove(temp.second);
                }
            }
            VoipLog.v(" onUserDeleted deletedList.size=" + deletedList.size());
            notifyCacheChanged(4);
        }
    }

    /**
     * A null user sorts first. Two users with the same pinyin key sort by recent contact time,
     * larger first, then by smaller voip ID. A key containing "#" sorts after one without, and any
     * other pair falls to the CHINA collator. For example, equal keys with times 50 and 20 return
     * -1, putting user1 first.
     */
    public static int compareUser(User user1, User user2) {
        int result = -1;
        if (user1 == null && user2 != null) {
            result = -1;
        } else if (user1 != null && user2 == null) {
            result = 1;
        } else if (user1 == null && user2 == null) {
            result = 0;
        } else {
            String name1 = user1.getName();
            String name2 = user2.getName();

            String pinyin1 = PinyinUtils.getFirstHanziPinyinByName(name1);
            String pinyin2 = PinyinUtils.getFirstHanziPinyinByName(name2);
            // A null pinyin becomes an empty string, so two names without a pinyin key compare as
            // equal keys and fall into the recency rule.
            if (pinyin1 == null) {
                pinyin1 = "";
            }
            if (pinyin2 == null) {
                pinyin2 = "";
            }

            if (pinyin1 != null && pinyin2 != null && pinyin1.equals(pinyin2)) {
                if (user1.getRecentContactTime() > user2.getRecentContactTime()) {
                    // large first
                    result = -1;
                } else if (user1.getRecentContactTime() == user2
                        .getRecentContactTime()) {
                    if (user1.getVoipID() > user2.getVoipID()) {
                        result = 1;
                    } else if (user1.getVoipID() == user2.getVoipID()) {
                        result = 0;
                    } else {
                        result = -1;
                    }
                } else {
                    result = 1;
                }
            } else if (pinyin1.contains("#") && !pinyin2.contains("#")) {
                result = 1;
            } else if (!pinyin1.contains("#") && pinyin2.contains("#")) {
                result = -1;
            } else {
                result = COLLATOR.compare(pinyin1, pinyin2);
            }
        }
        return result;
    }

}
