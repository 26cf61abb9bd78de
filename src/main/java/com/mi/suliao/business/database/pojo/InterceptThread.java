/*
 * Stores an intercepted conversation as a target id and a time, writes both to a row, and sorts
 * entries newest first. When built from a Cursor, it also looks up the target's User in UserCache;
 * that user is held only in memory and never written back.
 */
package com.mi.suliao.business.database.pojo;

import android.content.ContentValues;
import android.database.Cursor;

import com.mi.suliao.business.cache.UserCache;
import com.mi.suliao.business.database.ContentValuesable;
import com.mi.suliao.log.VoipLog;

public class InterceptThread implements ContentValuesable, Comparable {

    private long target;

    private long time;

    private User targetUser;

    public long getTarget() {
        return target;
    }

    public void setTarget(long target) {
        this.target = target;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTargetUser(User user) {
        targetUser = user;
    }

    public User getTargetUser() {
        return targetUser;
    }

    public InterceptThread() {

    }

    public InterceptThread(Cursor cursor) {
        // Reads target from column 1 and time from column 2. targetUser may still be null after
        // the cache lookup, in which case only a warning is logged.
        target = cursor.getLong(1);
        time = cursor.getLong(2);

        targetUser = UserCache.getInstance().getUserByVoipId(target);
        if (null == targetUser) {
          VoipLog.w(" new Thread but targetUser is null!");
        }
    }

    @Override
    public int compareTo(Object other) {
        if (other != null) {
            InterceptThread thread = (InterceptThread) other;
            if (time > thread.time) {
                return -1;
            } else if (time == thread.time) {
                return 0;
            }

        }
        return 1;
    }

    @Override
    public ContentValues toContentValues() {
        // A target of 0 or below is rejected before any values are built.
        if (target <= 0) {
            throw new IllegalArgumentException("target必须是大于0的有效值");
        }

        ContentValues values = new ContentValues();

        values.put("target", target);
        values.put("time", time);

        return values;
    }
}
