package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Query;
import standin.Values;

/** Stand-in: a group-by in progress; with no group fields it gives one total row. */
public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String[]> aggs = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys == null ? new String[0] : keys;
    }

    private GroupbyDataSet agg(String kind, String field, String alias) {
        aggs.add(new String[]{kind, field, alias});
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return agg("sum", field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return agg("sum", field, alias);
    }

    public GroupbyDataSet max(String field) {
        return agg("max", field, field);
    }

    public GroupbyDataSet max(String field, String alias) {
        return agg("max", field, alias);
    }

    public GroupbyDataSet min(String field) {
        return agg("min", field, field);
    }

    public GroupbyDataSet min(String field, String alias) {
        return agg("min", field, alias);
    }

    public GroupbyDataSet count() {
        return agg("count", null, "count");
    }

    public GroupbyDataSet count(String alias) {
        return agg("count", null, alias);
    }

    public DataSet finish() {
        Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
        if (keys.length == 0) groups.put(new ArrayList<>(), new ArrayList<>());
        for (Row r : source) {
            List<Object> k = new ArrayList<>();
            for (String f : keys) k.add(norm(r.get(f)));
            groups.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
        }
        List<String> names = new ArrayList<>(List.of(keys));
        for (String[] a : aggs) names.add(a[2]);
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Row>> g : groups.entrySet()) {
            Object[] out = new Object[names.size()];
            for (int i = 0; i < keys.length; i++) out[i] = g.getValue().get(0).get(keys[i]);
            for (int j = 0; j < aggs.size(); j++) out[keys.length + j] = aggregate(aggs.get(j), g.getValue());
            rows.add(out);
        }
        return new DataSet(names, rows);
    }

    /** Group keys compare loosely (1 and 1.0 are one key). */
    private static Object norm(Object v) {
        BigDecimal d = v instanceof Number ? Values.decimal(v) : null;
        return d != null ? d.stripTrailingZeros() : v;
    }

    private static Object aggregate(String[] a, List<Row> rows) {
        if ("count".equals(a[0])) return rows.size();
        Object acc = null;
        for (Row r : rows) {
            Object v = r.get(a[1]);
            if (v == null) continue;
            if ("sum".equals(a[0])) {
                acc = acc == null ? Values.decimal(v) : ((BigDecimal) acc).add(Values.decimal(v));
            } else if (acc == null || Query.compareNullsFirst(v, acc) * ("max".equals(a[0]) ? 1 : -1) > 0) {
                acc = v;
            }
        }
        return acc;
    }
}
