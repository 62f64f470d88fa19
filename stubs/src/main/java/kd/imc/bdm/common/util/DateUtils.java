package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Stand-in: the invoice cloud's date helper; formats a date by the pattern (null for no date). */
public class DateUtils {
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
