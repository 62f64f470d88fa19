package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in: a hyperlink click on a grid cell: field name and row index. */
public class HyperLinkClickEvent extends EventObject {
    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    private DynamicObject rowData;

    /** The row of the clicked cell (a report row; the report host sets it). */
    public DynamicObject getRowData() {
        return rowData;
    }

    public void standinRowData(DynamicObject rowData) {
        this.rowData = rowData;
    }
}
