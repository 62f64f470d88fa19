package kd.bos.entity.report;

/** Stand-in: what a report query is run with: the filter of the report's filter panel and column heads. */
public class ReportQueryParam {
    private FilterInfo filter = new FilterInfo();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }
}
