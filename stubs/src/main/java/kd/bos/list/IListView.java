package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/**
 * Stand-in of a list's view: a form view that also gives the rows the user selected and the bill form the
 * list shows. The host's implementation is {@code standin.ListView}.
 */
public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    String getBillFormId();
}
