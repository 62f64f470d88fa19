/*
 * Writes each agreement's billno into cqhf_bcxyh on the sm_salorder whose id is in the first
 * entryentity row's sourceorderid. That is the field SuppleAgreeSaveServicePlugin fills from
 * ydnumber. At most one order is updated per agreement.
 */
package cqhf.hzsw.scmc.conm.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 销售补充协议服务插件类
 */
public class SuppleAgreeServicePlugin extends AbstractOperationServicePlugIn {
	
	/**
	 * The hook below reads both keys, so they must be loaded on the entities it receives.
	 */
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("sourceorderid");
		e.getFieldKeys().add("billno");
	}
	
	// 反写销售订单上补充协议编号中
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] datas = e.getDataEntities();
		if(datas != null && datas.length > 0) {
			for(DynamicObject data : datas) {
				data.getLong("id");
				
				String billno = data.getString("billno");
				
				DynamicObjectCollection entryRows = data.getDynamicObjectCollection("entryentity");
				
				if(entryRows.size() > 0) {
					// Only the first row's sourceorderid is used, even when the agreement has more
					// rows.
					long smSalorderBillid = entryRows.get(0).getLong("sourceorderid");
					
                    DynamicObject salBillInfo = BusinessDataServiceHelper.loadSingle(smSalorderBillid, "sm_salorder");
					
					// When the load returns null, no order is changed and nothing is saved.
					if(salBillInfo != null) {
						salBillInfo.set("cqhf_bcxyh", billno);
						
						SaveServiceHelper.save(new DynamicObject[] {salBillInfo});
					}
				}
				
			}
		}
	}

}
