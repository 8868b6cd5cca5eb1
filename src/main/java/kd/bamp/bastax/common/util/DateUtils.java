/*
 * Date helpers on the default time zone's calendar: cut a date to midnight, find the last
 * millisecond of its day, add days and format.
 */
package kd.bamp.bastax.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具。
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * 截取到当天零点
     */
    public static Date trunc(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * 当天最后一刻
     */
    public static Date getDayLast(Date date) {
        // Next day's midnight minus one millisecond, so any time on a day gives 23:59:59.999 of
        // that same day.
        return new Date(addDay(trunc(date), 1).getTime() - 1);
    }

    public static Date addDay(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Adding by DAY_OF_MONTH rolls over month and year ends, and negative days go back.
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String format(Date date, String pattern) {
        // A new SimpleDateFormat each call means no two calls share one, as that class is not
        // thread safe.
        return new SimpleDateFormat(pattern).format(date);
    }
}
