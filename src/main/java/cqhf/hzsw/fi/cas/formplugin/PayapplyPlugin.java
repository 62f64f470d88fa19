/*
 * Limits the applying-organization picker on a payment application to the departments recorded for
 * the selected applier. When the picker opens, beforeF7Select reads the applier, queries bos_user
 * for that user's department entries, and adds an id in-filter built from them. With no applier,
 * or no departments found, it adds a filter on id equal to a literal star instead.
 */
package cqhf.hzsw.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 付款申请单业务处理
 */
public class PayapplyPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {

        BasedataEdit basedataEdit = getView().getControl("cqhf_applierorg");
        basedataEdit.addBeforeF7SelectListener(this);
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String name = beforeF7SelectEvent.getProperty().getName();
        if ("cqhf_applierorg".equals(name)) {
            DynamicObject applier = (DynamicObject)getModel().getValue("cqhf_applier");
            if(applier !=null ) {
                long applierId = applier.getLong("id");
                QFilter qtr = new QFilter("id", "=", applierId);
                // One row comes back per department entry of the user, so an applier listed in two
                // departments yields two ids. The DataSet is closed below whether or not any rows
                // were found.
                DataSet userSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_user", "entryentity.dpt.id as dptid", qtr.toArray(), null);

                List<Long> dptIds = new ArrayList<>();
                if (!userSet.isEmpty()) {
                    Iterator<Row> userIterator = userSet.iterator();
                    while (userIterator.hasNext()) {
                        Row userRow = userIterator.next();
                        Long dptid = userRow.getLong("dptid");
                        dptIds.add(dptid);

                    }
                }
                userSet.close();
                // Only an empty id list falls through to the star filter, and the same filter is
                // used when no applier is set.
                if(dptIds.size()>0) {
                    QFilter filter = new QFilter("id", "in", dptIds.toArray());
                    beforeF7SelectEvent.addCustomQFilter(filter);
                }else {
                    QFilter filter = new QFilter("id", "=", "*");
                    beforeF7SelectEvent.addCustomQFilter(filter);
                }
            } else {
                QFilter filter = new QFilter("id", "=", "*");
                beforeF7SelectEvent.addCustomQFilter(filter);
            }
        }
    }
}
