/*
 * After an operation on draft trade bills, finds each bill's downstream pay bills through the
 * bill-flow tracker and deletes those whose billstatus is "A". Pay bills in any other status, and
 * ids that no longer load, are left untouched.
 */
package cqhf.hzsw.tmc.fbp.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 票据交易单操作插件：删除下游状态为A的付款单
 */

public class DrafttradeBillOP extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
}

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        if ((datas != null) && (datas.length > 0)) {
            for (DynamicObject data : datas) {

                Long[] longArray = new Long[1];
                long id = data.getLong("id");
                longArray[0] = id;

                if (longArray.length > 0) {
                    // The tracker returns target ids keyed by entity name. Only the cas_paybill
                    // entry is used, and it is null when no pay bill is linked to this bill.
                    Map<String, HashSet<Long>> paybillMap = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill", longArray);
                    HashSet<Long> billids = paybillMap.get("cas_paybill");
                    if (billids != null) {
                        ArrayList<Object> showList = new ArrayList<>();
                        for (Long billid : billids) {
                            DynamicObject casPaybill = BusinessDataServiceHelper.loadSingle(billid, "cas_paybill");
                            // A tracked id whose pay bill cannot be loaded is skipped.
                            if (casPaybill != null) {
                                String billstatus = casPaybill.getString("billstatus");
                                if ("A".equals(billstatus)) {
                                    OperateOption operateOption = OperateOption.create();
                                    operateOption.setVariableValue("bos_support_bigdata_aysn", String.valueOf(true));
                                    // Each qualifying pay bill is deleted in its own delete
                                    // operation call, carrying the options set just above.
                                    OperationServiceHelper.executeOperate("delete", "cas_paybill", new DynamicObject[]{casPaybill}, operateOption);
                                }
                            }
                        }

                    }
                }
            }
        }
    }
}
