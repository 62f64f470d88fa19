package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Expr;
import standin.Values;

/**
 * Stand-in of the platform's query filter: {@code property cp value}, joined with and/or. It is tested on
 * the stand-in's rows (loose comparison; an unset field compares as its type's default, 0, "" or false)
 * and renders as an expression that DataSet.where accepts.
 */
public class QFilter implements Serializable {
    public static final String equals = QCP.equals;
    public static final String not_equals = QCP.not_equals;
    public static final String large_than = QCP.large_than;
    public static final String large_equals = QCP.large_equals;
    public static final String less_than = QCP.less_than;
    public static final String less_equals = QCP.less_equals;
    public static final String in = QCP.in;
    public static final String not_in = QCP.not_in;
    public static final String like = QCP.like;

    private String property;
    private final String cp;
    private final Object value;
    private final Object[] params;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    public QFilter(String property, String cp) {
        this(property, cp, null, null);
    }

    private QFilter(String property, String cp, Object value, Object[] params) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
        this.params = params;
    }

    /** A filter written as an expression, with {@code ?} placeholders for the parameters. */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, null, null, params == null ? new Object[0] : params);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The field names this filter (with its nested filters) reads. */
    public void fields(Set<String> out) {
        if (params != null) Expr.parse(property, params).fields(out);
        else Expr.parse(property).fields(out);
        for (Object[] n : nests) ((QFilter) n[1]).fields(out);
    }

    /** Tests the filter on a row. */
    public boolean test(Expr.Scope scope) {
        boolean result = own(scope);
        for (Object[] n : nests) {
            boolean next = ((QFilter) n[1]).test(scope);
            result = "and".equals(n[0]) ? result && next : result || next;
        }
        return result;
    }

    private static List<Object> list(Object v) {
        if (v instanceof Collection) return new ArrayList<>((Collection<?>) v);
        if (v instanceof Object[]) return Arrays.asList((Object[]) v);
        if (v != null && v.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) out.add(java.lang.reflect.Array.get(v, i));
            return out;
        }
        List<Object> one = new ArrayList<>();
        one.add(v);
        return one;
    }

    /** The value an unset field has in a table, for comparing with a value of this kind. */
    private static Object dflt(Object like) {
        if (like instanceof Boolean) return Boolean.FALSE;
        if (like instanceof Number || like instanceof DynamicObject) return 0;
        if (like instanceof String) return "";
        return null;
    }

    private boolean own(Expr.Scope scope) {
        if (params != null) return Expr.parse(property, params).test(scope);
        Object lhs = Expr.parse(property).eval(scope);
        switch (cp) {
            case "is null":
                return lhs == null;
            case "is not null":
                return lhs != null;
            case "in":
            case "not in": {
                List<Object> items = list(value);
                if (items.isEmpty()) return cp.equals("not in");
                if (lhs == null) lhs = dflt(items.get(0));
                boolean found = false;
                for (Object i : items) found |= lhs != null && Values.same(lhs, i);
                return found == cp.equals("in");
            }
            case "like":
            case "not like":
                return Expr.like(lhs == null ? "" : Values.text(lhs), Values.text(value)) == cp.equals("like");
            default:
                break;
        }
        if (value == null) {
            if (cp.equals("=")) return lhs == null;
            if (cp.equals("!=") || cp.equals("<>")) return lhs != null;
            return false;
        }
        if (lhs == null) lhs = dflt(value);
        if (lhs == null) return cp.equals("!=") || cp.equals("<>");
        int c = Values.compare(lhs, value);
        switch (cp) {
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("unknown operator " + cp);
        }
    }

    private static String literal(Object v) {
        if (v == null) return "null";
        if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
        if (v instanceof Boolean) return (Boolean) v ? "1" : "0";
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        if (v instanceof Number) return v.toString();
        if (v instanceof Date) return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        if (v instanceof LocalDate || v instanceof LocalDateTime) return "'" + Values.text(Values.toDate(v)) + "'";
        return "'" + v.toString().replace("'", "''") + "'";
    }

    private String ownText() {
        if (params != null) {
            StringBuilder b = new StringBuilder();
            int p = 0;
            boolean quoted = false;
            for (char c : property.toCharArray()) {
                if (c == '\'') quoted = !quoted;
                if (c == '?' && !quoted) b.append(literal(p < params.length ? params[p++] : null));
                else b.append(c);
            }
            return b.toString();
        }
        switch (cp) {
            case "is null":
            case "is not null":
                return property + " " + cp;
            case "in":
            case "not in": {
                List<Object> items = list(value);
                if (items.isEmpty()) return cp.equals("in") ? "1 = 0" : "1 = 1";
                StringBuilder b = new StringBuilder(property).append(' ').append(cp).append(" (");
                for (int i = 0; i < items.size(); i++) b.append(i > 0 ? "," : "").append(literal(items.get(i)));
                return b.append(')').toString();
            }
            default:
                if (value == null && cp.equals("=")) return property + " is null";
                if (value == null) return property + " is not null";
                return property + " " + cp + " " + literal(value);
        }
    }

    @Override
    public String toString() {
        if (nests.isEmpty()) return ownText();
        StringBuilder b = new StringBuilder("(").append(ownText()).append(')');
        for (Object[] n : nests) b.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        return b.toString();
    }
}
