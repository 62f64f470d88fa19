package kd.scmc.pm.utils;

import java.util.Calendar;
import java.util.Date;

/** Stand-in: the start (00:00:00.000) or end (23:59:59.999) of the day of a date; null stays null. */
public class DateUtil {
    public static Date getStartOrEndDate(Date date, boolean isEnd) {
        if (date == null) return null;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, isEnd ? 23 : 0);
        c.set(Calendar.MINUTE, isEnd ? 59 : 0);
        c.set(Calendar.SECOND, isEnd ? 59 : 0);
        c.set(Calendar.MILLISECOND, isEnd ? 999 : 0);
        return c.getTime();
    }
}
