/*
 * After the operation runs, copies onto each entry of the processed bills the conbillnumber of the
 * purchase inbound bill entry (im_purinbill) whose id equals that entry's bizbillentryid, then
 * saves all the bills in one call.
 */
package cqhf.hzsw.fi.cal.opplugin.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ContractHandleOP extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("bizbillentryid");
        e.getFieldKeys().add("conbillnumber");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        if (datas != null && datas.length > 0) {
            for (DynamicObject data : datas) {
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entrys) {
                    long bizbillentryid = entry.getLong("bizbillentryid");
                    QFilter entryIdQtr = new QFilter("billentry.id", "=", bizbillentryid);
                    // One query per entry; queryOne gives a single matching row or null, and an
                    // entry with no match keeps its current conbillnumber.
                    DynamicObject imPurinbill = QueryServiceHelper.queryOne("im_purinbill", "billentry.conbillnumber as conbillnumber", new QFilter[]{entryIdQtr});
                    if (imPurinbill != null) {
                        String conbillnumber = imPurinbill.getString("conbillnumber");
                        entry.set("conbillnumber",conbillnumber);
                    }
                }
            }
            // Saves the whole array once, after every entry of every bill has been handled; this
            // runs for any operation key.
            SaveServiceHelper.save(datas);
        }
    }

}
