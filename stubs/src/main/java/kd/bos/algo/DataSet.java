package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.Expr;
import standin.Query;

/**
 * Stand-in of the platform's DataSet: an in-memory table with ordered fields. Operations give new sets;
 * iterating does not use the set up. Expressions are those of the stand-in evaluator.
 */
public class DataSet implements Iterable<Row>, Iterator<Row> {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(List<String> fields, List<Object[]> rows) {
        this.meta = new RowMeta(fields);
        this.rows = rows;
    }

    /** A DataSet of maps that all have the given keys. */
    public static DataSet ofMaps(List<String> fields, List<Map<String, Object>> maps) {
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, Object> m : maps) {
            Object[] r = new Object[fields.size()];
            for (int i = 0; i < r.length; i++) r[i] = m.get(fields.get(i));
            rows.add(r);
        }
        return new DataSet(fields, rows);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    private Row row(int i) {
        return new Row(meta, rows.get(i));
    }

    @Override
    public Iterator<Row> iterator() {
        List<Row> list = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) list.add(row(i));
        return list.iterator();
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return row(cursor++);
    }

    private Expr.Scope scope(Object[] r) {
        return name -> r[meta.indexOf(name, true)];
    }

    public DataSet select(String... items) {
        List<Query.Item> list = Query.items(items);
        List<String> names = new ArrayList<>();
        for (Query.Item i : list) names.add(i.key);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            Object[] o = new Object[list.size()];
            for (int k = 0; k < o.length; k++) o[k] = list.get(k).expr.eval(scope(r));
            out.add(o);
        }
        return new DataSet(names, out);
    }

    public DataSet where(String expression) {
        Expr e = Expr.parse(expression);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (e.test(scope(r))) out.add(r);
        }
        return new DataSet(List.of(meta.getFieldNames()), out);
    }

    public DataSet filter(String expression) {
        return where(expression);
    }

    public DataSet addField(String expression, String alias) {
        return addFields(new String[]{expression}, new String[]{alias});
    }

    public DataSet addFields(String[] expressions, String[] aliases) {
        List<String> items = new ArrayList<>(Arrays.asList(meta.getFieldNames()));
        for (int i = 0; i < expressions.length; i++) items.add("(" + expressions[i] + ") as " + aliases[i]);
        return select(items.toArray(new String[0]));
    }

    public DataSet addNullField(String... names) {
        List<String> fields = new ArrayList<>(Arrays.asList(meta.getFieldNames()));
        fields.addAll(Arrays.asList(names));
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) out.add(Arrays.copyOf(r, fields.size()));
        return new DataSet(fields, out);
    }

    public DataSet removeFields(String... names) {
        Set<String> drop = new LinkedHashSet<>(Arrays.asList(names));
        List<String> keep = new ArrayList<>();
        for (String f : meta.getFieldNames()) {
            if (!drop.contains(f)) keep.add(f);
        }
        return select(keep.toArray(new String[0]));
    }

    public GroupbyDataSet groupBy(String... fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other, JoinType.INNER);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, JoinType.LEFT);
    }

    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(rows);
        for (DataSet o : others) {
            for (Object[] r : o.rows) out.add(Arrays.copyOf(r, meta.getFieldCount()));
        }
        return new DataSet(List.of(meta.getFieldNames()), out);
    }

    public DataSet orderBy(String[] items) {
        List<Object[]> out = new ArrayList<>(rows);
        out.sort((a, b) -> {
            for (String item : items) {
                String t = item.trim();
                boolean desc = t.toLowerCase().endsWith(" desc");
                String f = t.replaceAll("(?i)\\s+(asc|desc)$", "");
                int c = Query.compareNullsFirst(Expr.parse(f).eval(scope(a)), Expr.parse(f).eval(scope(b)));
                if (c != 0) return desc ? -c : c;
            }
            return 0;
        });
        return new DataSet(List.of(meta.getFieldNames()), out);
    }

    public DataSet distinct() {
        List<Object[]> out = new ArrayList<>();
        Set<List<Object>> seen = new LinkedHashSet<>();
        for (Object[] r : rows) {
            if (seen.add(Arrays.asList(r))) out.add(r);
        }
        return new DataSet(List.of(meta.getFieldNames()), out);
    }

    public DataSet top(int n) {
        return new DataSet(List.of(meta.getFieldNames()), new ArrayList<>(rows.subList(0, Math.min(n, rows.size()))));
    }

    public DataSet copy() {
        return new DataSet(List.of(meta.getFieldNames()), new ArrayList<>(rows));
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public int count(String field, boolean distinct) {
        return rows.size();
    }

    /**
     * This stub's close does nothing, while the platform's DataSet releases the resources behind
     * it on close.
     */
    public void close() {
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(meta.toString());
        for (Object[] r : rows) b.append('\n').append(Arrays.toString(r));
        return b.toString();
    }
}
