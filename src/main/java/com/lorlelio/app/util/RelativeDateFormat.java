package com.lorlelio.app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns a "yyyy-MM-dd HH:mm:ss" time into text relative to now: 刚刚 (under a minute, or in the
 * future), N分钟前, N小时前, 昨天 (24 to 48 hours ago), N天前 (under 30 days), else the date
 * "yyyy-MM-dd". Text that does not parse is returned as is.
 */
public class RelativeDateFormat {

    private static final long ONE_MINUTE = 60 * 1000L;
    private static final long ONE_HOUR = 60 * ONE_MINUTE;
    private static final long ONE_DAY = 24 * ONE_HOUR;

    public static String format(String dateStr) {
        if (dateStr == null) {
            return null;
        }
        Date date;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(dateStr);
        } catch (ParseException e) {
            return dateStr;
        }

        long delta = new Date().getTime() - date.getTime();
        if (delta < ONE_MINUTE) {
            return "刚刚";
        }
        if (delta < ONE_HOUR) {
            return (delta / ONE_MINUTE) + "分钟前";
        }
        if (delta < ONE_DAY) {
            return (delta / ONE_HOUR) + "小时前";
        }
        if (delta < 2 * ONE_DAY) {
            return "昨天";
        }
        if (delta < 30 * ONE_DAY) {
            return (delta / ONE_DAY) + "天前";
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }
}
