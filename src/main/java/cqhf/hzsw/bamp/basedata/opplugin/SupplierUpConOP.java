/*
 * After each operation this plugin handles, with no check on the operation key, fills supplier
 * header fields from related data and saves each supplier. The address comes from the supplier's
 * default bd_address record. The contact name and phone come from the default linkman row.
 */
package cqhf.hzsw.bamp.basedata.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SupplierUpConOP extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        e.getFieldKeys().add("linkman");
        e.getFieldKeys().add("bizpartner_phone");
        e.getFieldKeys().add("bizpartner_address");
        e.getFieldKeys().add("phone");
        e.getFieldKeys().add("contactperson");
        e.getFieldKeys().add("isdefault_linkman");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        DynamicObject[] datas = e.getDataEntities();
        if (datas!=null && datas.length>0){
            for (DynamicObject data : datas) {
                String suppliserId = data.getString("id");
                // Both conditions must hold: the address is flagged default and its supplierid
                // equals this supplier's id, read as a string.
                QFilter defaultFilter = new QFilter("default","=",true);
                QFilter idFilter = new QFilter("supplierid","=",suppliserId);
                QFilter allQtr = defaultFilter.and(idFilter);
                // loadSingle yields null when no address matches, and bizpartner_address then
                // keeps its earlier value.
                DynamicObject addressObj = BusinessDataServiceHelper.loadSingle("bd_address",
                        "detailaddress", allQtr.toArray());
                if (addressObj!=null){
                    String detailaddress = addressObj.getString("detailaddress");
                    //回写地址
                    data.set("bizpartner_address",detailaddress);
                }
                DynamicObjectCollection linkmanEntrys = data.getDynamicObjectCollection("entry_linkman");
                if (linkmanEntrys.size()>0){
                    // Each default row overwrites the header, so with several flagged rows the
                    // last one wins. With none flagged, linkman and bizpartner_phone keep their
                    // earlier values.
                    for (DynamicObject linkmanEntry : linkmanEntrys) {
                        boolean isdefaultLinkman = linkmanEntry.getBoolean("isdefault_linkman");
                        if (isdefaultLinkman){
                            String contactperson = linkmanEntry.getString("contactperson");
                            //回写联系人
                            data.set("linkman",contactperson);
                            String phone = linkmanEntry.getString("phone");
                            //回写联系电话
                            data.set("bizpartner_phone",phone);
                        }
                    }
                }
                // Saved once per supplier, even when nothing was changed, as a separate save after
                // the operation's transaction.
                SaveServiceHelper.save(new DynamicObject[]{data});
            }
        }
    }
}
