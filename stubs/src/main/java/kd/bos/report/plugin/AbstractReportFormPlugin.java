package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.SortAndFilterEvent;

/**
 * Stand-in: the base of a report form's plug-ins. Besides the form events, the report host
 * ({@code standin.Report}) calls {@code verifyQuery} before a query (false stops it), {@code processRowData}
 * with the rows the query gave and {@code setSortAndFilter} with the columns. They do nothing here.
 */
public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }
}
