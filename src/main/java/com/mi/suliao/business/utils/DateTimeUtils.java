package com.mi.suliao.business.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;

public class DateTimeUtils {

    /** As formatTimeString(context, time, false, true). */
    public static String formatTimeString(Context context, long time) {
        return formatTimeString(context, time, false, true);
    }

    /**
     * A message time in the user's locale and 12/24-hour setting. Without fullDate: the time of
     * day alone for today (and for any day when withDate is false), else the date (with the year
     * when it is not this year) and the time. fullDate always gives year, date and time.
     */
    public static String formatTimeString(Context context, long time, boolean fullDate,
            boolean withDate) {
        int flags = DateUtils.FORMAT_SHOW_TIME;
        if (fullDate) {
            flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        } else if (withDate && !DateUtils.isToday(time)) {
            flags |= DateUtils.FORMAT_SHOW_DATE;
            if (!isThisYear(time)) {
                flags |= DateUtils.FORMAT_SHOW_YEAR;
            }
        }
        return DateUtils.formatDateTime(context, time, flags);
    }

    private static boolean isThisYear(long time) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        return then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
    }
}
