package standin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;

/**
 * Stand-in host: the view of an open list. A form view with no bill model that also holds the rows the
 * driver selected and the bill form it lists; its grid control {@code billlistap} is a {@link BillList}
 * with the same selection. It records what it shows as a form view does. {@link Lists} opens one.
 */
public class ListView extends FormView implements IListView {
    private ListSelectedRowCollection selectedRows;

    public ListView(ListShowParameter parameter, ListSelectedRowCollection selectedRows) {
        super(parameter, null);
        setSelectedRows(selectedRows);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The driver selects these rows (none when null). */
    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows == null ? new ListSelectedRowCollection() : selectedRows;
    }

    /** The bill form the list shows (its parameter's, else its form id). */
    @Override
    public String getBillFormId() {
        ListShowParameter p = (ListShowParameter) getFormShowParameter();
        return p.getBillFormId() != null ? p.getBillFormId() : p.getFormId();
    }

    @Override
    protected Control newControl(String key) {
        if (!"billlistap".equals(key)) return super.newControl(key);
        BillList list = new BillList(key);
        list.standinView(this);
        return list;
    }
}
