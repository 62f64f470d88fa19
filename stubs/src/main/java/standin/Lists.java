package standin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Stand-in host: opens lists. The list of a bill form opens with the list plug-ins bound under
 * {@code <billFormId>.list} and the rows the driver selects (e.g. {@link Forms#selection}); the handle,
 * a {@link ListForm}, drives it as a user would.
 */
public final class Lists {
    private Lists() {
    }

    /** Opens the list of the bill form with these rows selected. */
    public static ListForm open(String formId, ListSelectedRowCollection selectedRows) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        p.setBillFormId(formId);
        return open(p, selectedRows);
    }

    /** Opens the list a parameter names (e.g. one a form showed), with its filters and these rows selected. */
    public static ListForm open(ListShowParameter p, ListSelectedRowCollection selectedRows) {
        ListView view = new ListView(p, selectedRows);
        return new ListForm(view, Bindings.create(view.getBillFormId() + ".list", AbstractListPlugin.class)).open();
    }
}
