package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import standin.Values;

/** Stand-in: one row of a DataSet; getters convert loosely and give null for null. */
public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.indexOf(field, true)];
    }

    public String getString(String field) {
        return Values.text(get(field));
    }

    public Long getLong(String field) {
        return Values.toLong(get(field));
    }

    public Integer getInteger(String field) {
        Long v = getLong(field);
        return v == null ? null : v.intValue();
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.decimal(get(field));
    }

    public Date getDate(String field) {
        return Values.toDate(get(field));
    }

    public Boolean getBoolean(String field) {
        return Values.toBool(get(field));
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
