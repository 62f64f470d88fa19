package kd.bos.entity.report;

import java.util.Date;

import standin.Values;

/** Stand-in: one field of a report's filter panel: its name and value (null when empty). */
public class FilterItemInfo {
    private final String propName;
    private final Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public Date getDate() {
        return Values.toDate(value);
    }

    public String getString() {
        return Values.text(value);
    }
}
