/*
 * Holds a process-wide map from voip id to AvatarData. The map is filled from AvatarDataDao the
 * first time ensureCacheDataLoaded runs and is merged with batches passed to onAvatarDataUpdated.
 * Every change posts an AvatarDataCacheChangeEvent on the default EventBus so that listeners can
 * refresh. The class also memoizes the MD5 digest of each avatar URL. Both maps are
 * ConcurrentHashMaps, so lookups can run while a pool thread is loading.
 */
package com.mi.suliao.business.cache;

import android.database.Cursor;
import android.text.TextUtils;

import com.mi.suliao.business.database.AvatarDataDao;
import com.mi.suliao.business.database.pojo.AvatarData;
import com.mi.suliao.business.utils.MD5;
import com.mi.suliao.eventbus.VtalkEvent;
import com.mi.suliao.log.VoipLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AvatarDataCache extends CommonCache {

    private static AvatarDataCache sInstance = new AvatarDataCache();

    public static AvatarDataCache getInstance() {
        return sInstance;
    }

    private final Map<Long, AvatarData> VOIP_ID_2_AVATAR_DATA_MAP = new ConcurrentHashMap<Long, AvatarData>();
    private final Map<String, String> URL_2_URLMD5_MAP = new ConcurrentHashMap<String, String>();

    private AvatarDataCache() {
    }

    @Override
    protected String getTag() {
        return "AvatarDataCache";
    }

    @Override
    protected void notifyCacheChanged(Object... arg) {
        EventBus.getDefault().post(new VtalkEvent.AvatarDataCacheChangeEvent());
    }

    @Override
    protected void loadDatas() {
        Cursor cursor = null;
        // The code returned by VoipLog.ps is passed to VoipLog.pe in the finally block, so the
        // pair is closed even if the query or row parsing throws.
        int code = VoipLog.ps(" load AvataData into cache ");
        try {
            cursor = AvatarDataDao.getInstance().query(AvatarDataDao.FULL_PROJECTION, null, null,
                    null);
            int cnt = 0;
            if (null != cursor) {
                cnt = cursor.getCount();
            }
            // The initial capacity is sized to stay under HashMap's default 0.75 load factor: 100
            // rows give 160. An empty result is forced to 1, which gives a capacity of 1 instead
            // of 0.
            if (cnt == 0) {
                cnt = 1;
            }
            HashMap<Long, AvatarData> tmp = new HashMap<Long, AvatarData>(cnt * 8 / 5);
            AvatarData r;
            if (null != cursor && cursor.moveToFirst()) {
                do {
                    r = new AvatarData(cursor);
                    // When two rows share a voip id, the later row overwrites the earlier one.
                    tmp.put(r.getVoipID(), r);
                } while (cursor.moveToNext());
                // putAll merges rather than replaces, so entries added earlier by
                // onAvatarDataUpdated survive. No event is posted when the table is empty.
                if (!tmp.isEmpty()) {
                    VOIP_ID_2_AVATAR_DATA_MAP.putAll(tmp);
                    this.notifyCacheChanged();
                }
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            VoipLog.pe(code);
        }
    }

    /**
     * An unknown voip id yields an empty string rather than null.
     */
    public String getAvatarUrlByVoipId(long voipId) {
        String res = "";
        AvatarData ad = VOIP_ID_2_AVATAR_DATA_MAP.get(voipId);
        if (null != ad) {
            res = ad.getAvatarUrl();
        }
        return res;
    }

    public String getUrlMd5(String url) {
        // null is mapped to "" because ConcurrentHashMap rejects null keys. A null url and an
        // empty url therefore share one digest entry.
        String key = url == null ? "" : url;
        String res = URL_2_URLMD5_MAP.get(key);
        // Two threads can both miss and compute the digest at the same time; both store the same
        // value, so the race is harmless.
        if (TextUtils.isEmpty(res)) {
            res = MD5.MD5_32(key);
            URL_2_URLMD5_MAP.put(key, res);
        }
        return res;
    }

    /**
     * Each non-empty batch posts exactly one change event, however many entries it holds. A null
     * or empty list changes nothing and posts no event.
     */
    public void onAvatarDataUpdated(ArrayList<AvatarData> avatarDataList) {
        if (null != avatarDataList && !avatarDataList.isEmpty()) {
            for (AvatarData ad : avatarDataList) {
                VOIP_ID_2_AVATAR_DATA_MAP.put(ad.getVoipID(), ad);
            }
            this.notifyCacheChanged();
        }
    }

}
