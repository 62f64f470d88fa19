/*
 * Converts loosely typed field values to decimals, longs, booleans, dates and text, and compares
 * them: compare first swaps references for their primary keys, then orders by instant when either
 * side is a date type and both convert, by truth when either is a Boolean, by value when either is
 * a number and both parse, and otherwise by string order.
 */
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in helper: the loose value conversions and comparisons that the platform stand-in uses. */
public final class Values {
    private Values() {
    }

    public static BigDecimal decimal(Object v) {
        if (v == null) return null;
        if (v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof Boolean) return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        if (v instanceof Double || v instanceof Float) return BigDecimal.valueOf(((Number) v).doubleValue());
        if (v instanceof Number) return BigDecimal.valueOf(((Number) v).longValue());
        if (v instanceof DynamicObject) return decimal(((DynamicObject) v).getPkValue());
        String s = v.toString().trim();
        if (s.isEmpty()) return null;
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Long toLong(Object v) {
        BigDecimal d = decimal(v);
        return d == null ? null : d.longValue();
    }

    public static Boolean toBool(Object v) {
        if (v == null) return null;
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null) return null;
        if (v instanceof Date) return (Date) v;
        if (v instanceof LocalDateTime) return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        if (v instanceof LocalDate) return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        if (v instanceof Number) return new Date(((Number) v).longValue());
        String s = v.toString().trim();
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                if (s.length() >= f.length() - 2) return new SimpleDateFormat(f).parse(s);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    static boolean temporal(Object v) {
        return v instanceof Date || v instanceof LocalDate || v instanceof LocalDateTime;
    }

    /** Loose comparison: numbers by value, dates as instants, booleans as 1/0, references by id. */
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) a = ((DynamicObject) a).getPkValue();
        if (b instanceof DynamicObject) b = ((DynamicObject) b).getPkValue();
        if (temporal(a) || temporal(b)) {
            Date x = toDate(a), y = toDate(b);
            if (x != null && y != null) return x.compareTo(y);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(Boolean.TRUE.equals(toBool(a)), Boolean.TRUE.equals(toBool(b)));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = decimal(a), y = decimal(b);
            if (x != null && y != null) return x.compareTo(y);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    public static boolean same(Object a, Object b) {
        if (a == null || b == null) return a == b;
        return compare(a, b) == 0;
    }

    public static String text(Object v) {
        if (v == null) return null;
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        if (v instanceof Date) return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        if (v instanceof DynamicObject) return String.valueOf(((DynamicObject) v).getPkValue());
        return v.toString();
    }
}
