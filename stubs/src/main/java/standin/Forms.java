package standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in host: opens forms. A form id opens with the plug-ins bound under {@code <formId>.form}, on a new
 * bill or on the stored bill with the given pk. Also: what a list or lookup parameter would list, and list
 * selections made by a driver.
 */
public final class Forms {
    private Forms() {
    }

    /** Opens the form on a new bill. */
    public static Form open(String formId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        return open(p);
    }

    /** Opens the form on the stored bill with this pk. */
    public static Form open(String formId, Object pkId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pkId);
        return open(p);
    }

    /** Opens the form a parameter names (a bill parameter with a pk opens that bill) and runs the opening events. */
    public static Form open(FormShowParameter p) {
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        DynamicObject bill = pk == null ? new DynamicObject(EntityMetadataCache.getDataEntityType(p.getFormId())) : Store.find(p.getFormId(), pk);
        if (bill == null) throw new IllegalArgumentException("no " + p.getFormId() + " with id " + pk);
        FormView view = new FormView(p, new FormModel(bill, pk == null));
        return new Form(view, Bindings.create(p.getFormId() + ".form", AbstractFormPlugin.class)).open();
    }

    /** The bills a list parameter would show: of its bill form (or of the entity its layout lists), passing its filters. */
    public static List<DynamicObject> list(ListShowParameter p) {
        String entity = Metadata.entity(p.getBillFormId());
        List<QFilter> filters = new ArrayList<>();
        if (p.getListFilterParameter().getFilter() != null) filters.add(p.getListFilterParameter().getFilter());
        filters.addAll(p.getListFilterParameter().getQFilters());
        return Query.headers(entity, filters.toArray(new QFilter[0]), null);
    }

    /** A list selection: bills (entryKey null) or entry rows of the entry, each with its bill's pk. */
    public static ListSelectedRowCollection selection(String entryKey, DynamicObject... rows) {
        ListSelectedRowCollection out = new ListSelectedRowCollection();
        for (DynamicObject row : rows) {
            ListSelectedRow r = new ListSelectedRow();
            if (entryKey == null) {
                r.setPrimaryKeyValue(row.getPkValue());
            } else {
                r.setPrimaryKeyValue(((DynamicObject) row.getParent()).getPkValue());
                r.setEntryPrimaryKeyValue(row.getPkValue());
                r.setEntryEntityKey(entryKey);
            }
            out.add(r);
        }
        return out;
    }
}
