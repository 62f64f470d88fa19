/*
 * Evaluates selects, filters and orderings over Store's objects in memory. The field paths named
 * in them decide which entries expand, and expand crosses the rows of each entry, with nested
 * entries taken under their parent's row. Each filter is tested once per binding. rows() projects
 * every passing binding, while headers() keeps each header that has a passing binding and trims
 * its filtered entries.
 */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in: queries over the store. A path through an entry (or a multi-select basedata field) gives one
 * row per entry row, header values repeated, and every condition on that entry is tested on the same row.
 */
public final class Query {
    private Query() {
    }

    /** A select item: its expression and the key of its value (the alias, else the item as written). */
    public static final class Item {
        public final String key;
        public final Expr expr;

        Item(String key, Expr expr) {
            this.key = key;
            this.expr = expr;
        }
    }

    /** Splits at the commas that are outside parentheses and quotes. */
    public static List<String> splitTop(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') quoted = !quoted;
            else if (!quoted && c == '(') depth++;
            else if (!quoted && c == ')') depth--;
            else if (!quoted && depth == 0 && c == ',') {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        out.add(s.substring(start));
        List<String> trimmed = new ArrayList<>();
        for (String t : out) {
            if (!t.trim().isEmpty()) trimmed.add(t.trim());
        }
        return trimmed;
    }

    public static List<Item> items(String... select) {
        List<Item> items = new ArrayList<>();
        for (String part : select) {
            if (part == null) continue;
            for (String text : splitTop(part)) items.add(item(text));
        }
        return items;
    }

    private static Item item(String text) {
        text = text.trim().replaceAll("\\s+", " ");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)^(.*\\S)\\s+as\\s+([\\w.]+)$").matcher(text);
        if (m.matches()) return new Item(m.group(2), Expr.parse(m.group(1)));
        int sp = text.lastIndexOf(' ');
        if (sp > 0 && !Expr.isExpression(text) && text.substring(sp + 1).matches("\\w+")) {
            return new Item(text.substring(sp + 1), Expr.parse(text.substring(0, sp)));
        }
        return new Item(text, Expr.parse(text));
    }

    /** One result row before projection: the header and the entry row bound for each entry path. */
    public static final class Binding implements Expr.Scope {
        public final DynamicObject header;
        final Map<String, DynamicObject> rows;

        Binding(DynamicObject header, Map<String, DynamicObject> rows) {
            this.header = header;
            this.rows = rows;
        }

        @Override
        public Object get(String path) {
            String best = null;
            for (String p : rows.keySet()) {
                if (path.startsWith(p + ".") && (best == null || p.length() > best.length())) best = p;
            }
            if (best == null) return navigate(header, path);
            DynamicObject row = rows.get(best);
            return row == null ? null : navigate(row, path.substring(best.length() + 1));
        }
    }

    /** Follows a dotted path; a reference at the end gives its id (0 when empty). */
    public static Object navigate(DynamicObject o, String path) {
        String[] segs = path.split("\\.");
        Object cur = o;
        for (int i = 0; i < segs.length; i++) {
            if (!(cur instanceof DynamicObject)) return null;
            DynamicObject d = (DynamicObject) cur;
            cur = d.standinValues().containsKey(segs[i]) ? d.standinValues().get(segs[i]) : d.get(segs[i]);
            // An empty basedata field at the end of the path gives 0L rather than null, just as a
            // filled one gives its pk.
            if (cur == null && i == segs.length - 1 && d.getDataEntityType().getProperty(segs[i]) instanceof BasedataProp) return 0L;
        }
        if (cur instanceof DynamicObject) return ((DynamicObject) cur).getPkValue();
        return cur instanceof DynamicObjectCollection ? null : cur;
    }

    /** The entry paths (prefixes through entries) among the given field paths. */
    static List<String> entryPaths(DynamicObjectType type, Set<String> fields) {
        Set<String> out = new LinkedHashSet<>();
        for (String f : fields) {
            String[] segs = f.split("\\.");
            DynamicObjectType t = type;
            StringBuilder prefix = new StringBuilder();
            for (int i = 0; i < segs.length - 1 && t != null; i++) {
                prefix.append(i > 0 ? "." : "").append(segs[i]);
                IDataEntityProperty p = t.getProperty(segs[i]);
                if (p instanceof EntryProp) {
                    out.add(prefix.toString());
                    t = ((EntryProp) p).getItemType();
                } else {
                    t = null;
                }
            }
        }
        List<String> list = new ArrayList<>(out);
        // Sorting by depth puts each entry before the entries nested in it, so expand finds the
        // parent row already bound.
        list.sort(Comparator.comparingInt(s -> s.split("\\.").length));
        return list;
    }

    /**
     * A header with two billentry rows, each holding three rows of a nested entry, gives six
     * bindings. An empty or absent entry still gives one binding, with null for its path, so the
     * header is not dropped.
     */
    static List<Binding> expand(DynamicObject header, List<String> paths) {
        List<Map<String, DynamicObject>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (String p : paths) {
            String parent = null;
            for (String q : paths) {
                if (p.startsWith(q + ".") && (parent == null || q.length() > parent.length())) parent = q;
            }
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> combo : combos) {
                DynamicObject base = parent == null ? header : combo.get(parent);
                Object coll = null;
                if (base != null) {
                    String rest = parent == null ? p : p.substring(parent.length() + 1);
                    coll = base.standinValues().get(rest);
                }
                if (!(coll instanceof DynamicObjectCollection) || ((DynamicObjectCollection) coll).isEmpty()) {
                    Map<String, DynamicObject> c = new LinkedHashMap<>(combo);
                    c.put(p, null);
                    next.add(c);
                } else {
                    for (DynamicObject row : (DynamicObjectCollection) coll) {
                        Map<String, DynamicObject> c = new LinkedHashMap<>(combo);
                        c.put(p, row);
                        next.add(c);
                    }
                }
            }
            combos = next;
        }
        List<Binding> out = new ArrayList<>();
        for (Map<String, DynamicObject> c : combos) out.add(new Binding(header, c));
        return out;
    }

    private static boolean passes(Binding b, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(b)) return false;
            }
        }
        return true;
    }

    private static Set<String> fields(QFilter[] filters) {
        Set<String> out = new LinkedHashSet<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) f.fields(out);
            }
        }
        return out;
    }

    /** Order items: expression and descending flag. */
    private static List<Object[]> orders(String orderBy) {
        List<Object[]> out = new ArrayList<>();
        if (orderBy == null) return out;
        for (String part : splitTop(orderBy)) {
            String t = part.trim();
            boolean desc = t.toLowerCase().endsWith(" desc");
            if (desc) t = t.substring(0, t.length() - 5).trim();
            else if (t.toLowerCase().endsWith(" asc")) t = t.substring(0, t.length() - 4).trim();
            out.add(new Object[]{Expr.parse(t), desc});
        }
        return out;
    }

    public static int compareNullsFirst(Object a, Object b) {
        // Null sorts below every value, so with desc the nulls come last.
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        return Values.compare(a, b);
    }

    /** The flat rows of a query: for each, the select keys and their values, in select order. */
    public static List<Map<String, Object>> rows(String entity, String select, QFilter[] filters, String orderBy) {
        List<Item> items = items(select);
        List<Object[]> orders = orders(orderBy);
        Set<String> paths = fields(filters);
        for (Item i : items) i.expr.fields(paths);
        for (Object[] o : orders) ((Expr) o[0]).fields(paths);
        List<String> entries = entryPaths(EntityMetadataCache.getDataEntityType(entity), paths);
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject header : Store.all(entity)) {
            for (Binding b : expand(header, entries)) {
                if (!passes(b, filters)) continue;
                Map<String, Object> row = new LinkedHashMap<>();
                for (Item i : items) row.put(i.key, i.expr.eval(b));
                Object[] keys = new Object[orders.size()];
                for (int k = 0; k < keys.length; k++) {
                    String name = orderName(orders.get(k));
                    keys[k] = row.containsKey(name) ? row.get(name) : ((Expr) orders.get(k)[0]).eval(b);
                }
                found.add(new Object[]{row, keys});
            }
        }
        sort(found, orders);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object[] f : found) {
            @SuppressWarnings("unchecked")
            Map<String, Object> row = (Map<String, Object>) f[0];
            out.add(row);
        }
        return out;
    }

    private static String orderName(Object[] order) {
        Set<String> names = new HashSet<>();
        ((Expr) order[0]).fields(names);
        return names.size() == 1 ? names.iterator().next() : "";
    }

    private static void sort(List<Object[]> found, List<Object[]> orders) {
        if (orders.isEmpty()) return;
        found.sort((x, y) -> {
            Object[] a = (Object[]) x[1];
            Object[] b = (Object[]) y[1];
            for (int k = 0; k < a.length; k++) {
                int c = compareNullsFirst(a[k], b[k]);
                if (c != 0) return (Boolean) orders.get(k)[1] ? -c : c;
            }
            return 0;
        });
    }

    /**
     * The full stored objects that match the filters, in store order (or by orderBy). When a filter names
     * fields of an entry, that entry holds only its matching rows (the others are kept for saving).
     */
    public static List<DynamicObject> headers(String entity, QFilter[] filters, String orderBy) {
        Set<String> paths = fields(filters);
        List<Object[]> orders = orders(orderBy);
        for (Object[] o : orders) ((Expr) o[0]).fields(paths);
        // Only filter fields pick the entries here, so an order on an entry field is read from the
        // first matching binding and does not split the header.
        List<String> entries = entryPaths(EntityMetadataCache.getDataEntityType(entity), fields(filters));
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject header : Store.all(entity)) {
            Map<DynamicObject, Boolean> kept = new IdentityHashMap<>();
            Binding first = null;
            for (Binding b : expand(header, entries)) {
                if (!passes(b, filters)) continue;
                if (first == null) first = b;
                for (DynamicObject row : b.rows.values()) {
                    if (row != null) kept.put(row, true);
                }
            }
            if (first == null) continue;
            for (String p : entries) hideUnmatched(header, p, kept);
            Object[] keys = new Object[orders.size()];
            for (int k = 0; k < keys.length; k++) keys[k] = ((Expr) orders.get(k)[0]).eval(first);
            found.add(new Object[]{header, keys});
        }
        sort(found, orders);
        List<DynamicObject> out = new ArrayList<>();
        for (Object[] f : found) out.add((DynamicObject) f[0]);
        return out;
    }

    private static void hideUnmatched(DynamicObject o, String path, Map<DynamicObject, Boolean> kept) {
        int dot = path.indexOf('.');
        Object v = o.standinValues().get(dot < 0 ? path : path.substring(0, dot));
        if (!(v instanceof DynamicObjectCollection)) return;
        DynamicObjectCollection rows = (DynamicObjectCollection) v;
        if (dot >= 0) {
            for (DynamicObject row : rows) hideUnmatched(row, path.substring(dot + 1), kept);
            return;
        }
        List<DynamicObject> drop = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (!kept.containsKey(row)) drop.add(row);
        }
        rows.removeAll(drop);
        rows.standinHidden().addAll(drop);
    }
}
