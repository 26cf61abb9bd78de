package com.mi.suliao.business.manager;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Unread counts (missed calls) by conversation, one user or one group, and their total for the
 * launcher badge of the notification.
 */
public class UnreadManager {
    private static final UnreadManager sInstance = new UnreadManager();

    /** "g" or "u" and the target id, to its count. */
    private final ConcurrentHashMap<String, Integer> mUnread = new ConcurrentHashMap<String, Integer>();

    public static UnreadManager getInstance() {
        return sInstance;
    }

    public void setUnreadNum(long targetId, int num, boolean isGroup) {
        String key = (isGroup ? "g" : "u") + targetId;
        if (num > 0) {
            mUnread.put(key, num);
        } else {
            mUnread.remove(key);
        }
    }

    public int getAllUnreadNum() {
        int all = 0;
        for (Integer n : mUnread.values()) {
            all += n;
        }
        return all;
    }
}
