package kd.bos.entity.report;

import kd.bos.algo.DataSet;

/**
 * Stand-in: the base of a report's data plug-in. The report host ({@code standin.Report}) calls
 * {@code query} with the report's filter and shows the rows of the DataSet it gives.
 */
public abstract class AbstractReportListDataPlugin {
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
