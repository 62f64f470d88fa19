package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import standin.Expr;
import standin.Query;
import standin.Values;

/** Stand-in: a join in progress: {@code on} (chainable), {@code select}, {@code finish}. */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields) {
        this.leftFields = leftFields;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    private boolean matches(Row l, Row r) {
        for (String[] k : on) {
            Object a = l.get(k[0]);
            Object b = r.get(k[1]);
            if (a == null || b == null || !Values.same(a, b)) return false;
        }
        return true;
    }

    public DataSet finish() {
        List<Query.Item> items = new ArrayList<>();
        List<Character> sides = new ArrayList<>();
        if (leftFields == null) {
            add(items, sides, left.getRowMeta().getFieldNames(), 'L');
            add(items, sides, right.getRowMeta().getFieldNames(), 'R');
        } else if (rightFields == null) {
            add(items, sides, leftFields, 'B');
        } else {
            add(items, sides, leftFields, 'L');
            add(items, sides, rightFields, 'R');
        }
        List<String> names = new ArrayList<>();
        for (Query.Item i : items) names.add(i.key);
        List<Object[]> rows = new ArrayList<>();
        List<Row> rightRows = new ArrayList<>();
        right.forEach(rightRows::add);
        boolean[] rightUsed = new boolean[rightRows.size()];
        for (Row l : left) {
            boolean hit = false;
            for (int k = 0; k < rightRows.size(); k++) {
                if (type != JoinType.CROSS && !matches(l, rightRows.get(k))) continue;
                hit = true;
                rightUsed[k] = true;
                rows.add(combine(items, sides, l, rightRows.get(k)));
            }
            if (!hit && (type == JoinType.LEFT || type == JoinType.FULL)) rows.add(combine(items, sides, l, null));
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (int k = 0; k < rightRows.size(); k++) {
                if (!rightUsed[k]) rows.add(combine(items, sides, null, rightRows.get(k)));
            }
        }
        return new DataSet(names, rows);
    }

    /** Adds the items whose names are not taken yet (a name on both sides is the left one). */
    private static void add(List<Query.Item> items, List<Character> sides, String[] fields, char side) {
        for (Query.Item i : Query.items(fields)) {
            boolean taken = false;
            for (Query.Item j : items) taken |= j.key.equals(i.key);
            if (!taken) {
                items.add(i);
                sides.add(side);
            }
        }
    }

    private Object[] combine(List<Query.Item> items, List<Character> sides, Row l, Row r) {
        Object[] out = new Object[items.size()];
        Expr.Scope both = name -> {
            if (left.getRowMeta().indexOf(name, false) >= 0) return l == null ? null : l.get(name);
            if (right.getRowMeta().indexOf(name, true) >= 0) return r == null ? null : r.get(name);
            return null;
        };
        for (int i = 0; i < items.size(); i++) {
            char side = sides.get(i);
            Row row = side == 'L' ? l : r;
            out[i] = side == 'B' ? items.get(i).expr.eval(both) : row == null ? null : items.get(i).expr.eval(row::get);
        }
        return out;
    }
}
