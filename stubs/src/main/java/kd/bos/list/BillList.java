package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

/** Stand-in: the grid control of a list (key {@code billlistap}); its selected rows are those of its list view. */
public class BillList extends Control {
    private IListView view;

    public BillList(String key) {
        super(key);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return view.getSelectedRows();
    }

    /** The host ties the control to its list view. */
    public void standinView(IListView view) {
        this.view = view;
    }
}
