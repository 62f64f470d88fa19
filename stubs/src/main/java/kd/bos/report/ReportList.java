package kd.bos.report;

import kd.bos.form.control.EntryGrid;

/** Stand-in: the row list of a report form (control "reportlistap"); it keeps its hyperlink listeners for the host. */
public class ReportList extends EntryGrid {
    public ReportList(String key) {
        super(key);
    }
}
