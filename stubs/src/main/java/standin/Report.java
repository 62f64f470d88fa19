package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * Stand-in host: an open report, driven as a user would. Opening runs the form events (afterCreateNewData
 * sets the filter defaults). The driver fills the filter panel ({@link #filter}) and column-head filters,
 * then {@link #query()}: the filter (one item per field of the panel, the declared ones whether touched or not,
 * and the column-head filters, built afresh for each query) goes to every plug-in's
 * {@code verifyQuery} (a false stops the query; its tip stays on the view), then to the data plug-in's
 * {@code query}; the rows of its DataSet go to {@code processRowData}, its columns to
 * {@code setSortAndFilter}, and the rows are handed back. A hyperlink click on a row reaches the list's
 * listeners with that row.
 */
public class Report extends Form {
    private final List<AbstractReportListDataPlugin> data;
    private final List<QFilter> headFilters = new ArrayList<>();
    private final List<SortAndFilterEvent> columns = new ArrayList<>();
    private DynamicObjectCollection rows;

    Report(FormView view, List<AbstractReportFormPlugin> plugins, List<AbstractReportListDataPlugin> data) {
        super(view, plugins);
        this.data = data;
    }

    /** The user fills (or clears, with null) a field of the filter panel. */
    public Report filter(String key, Object value) {
        model.setValue(key, value);
        return this;
    }

    /** The user sets a filter on a column head. */
    public Report headFilter(QFilter filter) {
        headFilters.add(filter);
        return this;
    }

    /** The user runs the query: the rows shown, or null when a plug-in's verifyQuery stopped it. */
    public DynamicObjectCollection query() {
        ReportQueryParam param = new ReportQueryParam();
        FilterInfo filter = param.getFilter();
        for (Map.Entry<String, Object> e : model.getDataEntity().standinValues().entrySet()) {
            if (!"id".equals(e.getKey())) filter.addFilterItem(e.getKey(), e.getValue());
        }
        for (QFilter f : headFilters) filter.getHeadFilters().add(SerializationUtils.clone(f));
        for (AbstractReportFormPlugin p : reportPlugins()) {
            if (!p.verifyQuery(param)) return null;
        }
        if (data.isEmpty()) throw new IllegalStateException("no data plug-in for " + view.getFormShowParameter().getFormId());
        DataSet set;
        try {
            set = data.get(0).query(param, null);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        DynamicObjectType type = new DynamicObjectType(view.getFormShowParameter().getFormId() + "_rows");
        rows = new DynamicObjectCollection(type, null);
        for (Row r : set) {
            DynamicObject row = new DynamicObject(type);
            for (String f : set.getRowMeta().getFieldNames()) row.set(f, r.get(f));
            rows.add(row);
        }
        for (AbstractReportFormPlugin p : reportPlugins()) p.processRowData("reportlistap", rows, param);
        columns.clear();
        for (String f : set.getRowMeta().getFieldNames()) columns.add(new SortAndFilterEvent(f));
        for (AbstractReportFormPlugin p : reportPlugins()) p.setSortAndFilter(columns);
        return rows;
    }

    /** The columns of the last query, as setSortAndFilter left them. */
    public List<SortAndFilterEvent> columns() {
        return columns;
    }

    /** The user clicks a hyperlink cell of a row of the last query. */
    public void hyperlink(String fieldName, int row) {
        ReportList list = view.getControl("reportlistap");
        HyperLinkClickEvent e = new HyperLinkClickEvent(list, fieldName, row);
        e.standinRowData(rows.get(row));
        for (HyperLinkClickListener l : new ArrayList<>(list.standinHyperListeners())) l.hyperLinkClick(e);
    }

    private List<AbstractReportFormPlugin> reportPlugins() {
        List<AbstractReportFormPlugin> out = new ArrayList<>();
        for (Object p : plugins) out.add((AbstractReportFormPlugin) p);
        return out;
    }
}
