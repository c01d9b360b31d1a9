package com.nordalix.sydroid.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Display strings for times given in milliseconds since the epoch.
 */
public class TimeUtil {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;

    /**
     * Recent times read relative ("刚刚", "5分钟前"); older ones fall back to getFriendlyDateString.
     */
    public static String convertTimeToFormat(long time) {
        long diff = System.currentTimeMillis() - time;
        if (diff >= 0 && diff < MINUTE) {
            return "刚刚";
        }
        if (diff >= 0 && diff < HOUR) {
            return diff / MINUTE + "分钟前";
        }
        return getFriendlyDateString(new Date(time));
    }

    /**
     * Date only, for list rows: the clock time today, "昨天", then the day, with the year only when
     * it is not this year.
     */
    public static String convertTimeToDateFormat(long time) {
        Date date = new Date(time);
        switch (daysAgo(date)) {
            case 0:
                return format("HH:mm", date);
            case 1:
                return "昨天";
            default:
                return format(isThisYear(date) ? "MM月dd日" : "yyyy年MM月dd日", date);
        }
    }

    /**
     * Day and minute, e.g. "09:30", "昨天 09:30", "03月02日 09:30". Two times in the same minute
     * give the same string.
     */
    public static String getFriendlyDateString(Date date) {
        String clock = format("HH:mm", date);
        switch (daysAgo(date)) {
            case 0:
                return clock;
            case 1:
                return "昨天 " + clock;
            default:
                return format(isThisYear(date) ? "MM月dd日 " : "yyyy年MM月dd日 ", date) + clock;
        }
    }

    /**
     * Calendar days between date and today: 0 today, 1 yesterday. Future dates give a negative
     * count.
     */
    private static int daysAgo(Date date) {
        Calendar day = startOfDay(date);
        Calendar today = startOfDay(new Date());
        return (int) Math.round((today.getTimeInMillis() - day.getTimeInMillis()) / (24.0 * HOUR));
    }

    private static boolean isThisYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) == year;
    }

    private static Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }
}
