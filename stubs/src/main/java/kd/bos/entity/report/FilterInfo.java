package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in: a report's filter: one item per field of the filter panel (with its value, null when empty)
 * and the filters set on column heads.
 */
public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final List<QFilter> headFilters = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public void addFilterItem(String propName, Object value) {
        filterItems.add(new FilterItemInfo(propName, value));
    }

    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo i : filterItems) {
            if (i.getPropName().equals(propName)) return i;
        }
        return null;
    }

    public Object getValue(String propName) {
        FilterItemInfo i = getFilterItem(propName);
        return i == null ? null : i.getValue();
    }

    public Date getDate(String propName) {
        FilterItemInfo i = getFilterItem(propName);
        return i == null ? null : i.getDate();
    }

    public List<QFilter> getHeadFilters() {
        return headFilters;
    }
}
