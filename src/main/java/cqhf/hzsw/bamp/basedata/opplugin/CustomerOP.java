/*
 * After a customer operation's transaction, copies the first bank entry's account and the
 * cqhf_khyhwb value into the header fields cqhf_fbankaccount and cqhf_accountname, then saves each
 * customer again. onPreparePropertys adds these entry and header fields so they are loaded into
 * the operation's data entities.
 */
package cqhf.hzsw.bamp.basedata.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CustomerOP extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        e.getFieldKeys().add("bankaccount");
        e.getFieldKeys().add("cqhf_khyhwb");
        e.getFieldKeys().add("cqhf_fbankaccount");
        e.getFieldKeys().add("cqhf_accountname");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        DynamicObject[] datas = e.getDataEntities();
        if (datas!=null && datas.length>0){
            for (DynamicObject data : datas) {
                DynamicObjectCollection bankEntrys = data.getDynamicObjectCollection("entry_bank");
                // Customers with no bank rows are not touched. When there are several rows, only
                // row 0 is used.
                if (bankEntrys.size()>0){
                    DynamicObject bankEntry = bankEntrys.get(0);
                    String bankaccount = bankEntry.getString("bankaccount");
                    //回写开户行账号
                    data.set("cqhf_fbankaccount",bankaccount);
                    String bank = bankEntry.getString("cqhf_khyhwb");
                    //回写开户行名称
                    data.set("cqhf_accountname",bank);
                    // Each customer is saved on its own in a second save, after the operation's
                    // transaction has run.
                    SaveServiceHelper.save(new DynamicObject[]{data});
                }
            }
        }
    }
}
