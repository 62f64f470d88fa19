/*
 * Blocks submission of a sales bill when any row's cqhf_khjsck warehouse has no im_warehousesetup
 * record with both startstatus and initstatus equal to "B". Each failing warehouse is listed as
 * number:name in a single error on the bill.
 */
package cqhf.hzsw.scmc.conm.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SalorderSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		
		DynamicObject dataEntity;
		
		for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
			// Other operation types pass without any checks.
			if("submit".equals(this.getOperateType())) {
				List<String> warehouses = new ArrayList<String>();
				
				dataEntity = extendedDataEntity.getDataEntity();
				DynamicObjectCollection billentrys = dataEntity.getDynamicObjectCollection("billentry");
				for(DynamicObject billentry : billentrys) {
					DynamicObject khjsck = billentry.getDynamicObject("cqhf_khjsck");
					if(khjsck != null) {
						QFilter warehouseQtr = new QFilter("warehouse.id", "=", khjsck.get("id"));
						QFilter startstatusQtr = new QFilter("startstatus", "=", "B");
						QFilter initstatusQtr = new QFilter("initstatus", "=", "B");
						QFilter allQtr = warehouseQtr.and(startstatusQtr).and(initstatusQtr);
						// Runs one query per row that has a warehouse, so a warehouse used on
						// several rows is queried, and listed, once per row.
						DynamicObject warehousesetupObj = QueryServiceHelper.queryOne("im_warehousesetup", "warehouse.id,startstatus,initstatus", new QFilter[] {allQtr});
						if(warehousesetupObj == null) {
							warehouses.add(khjsck.getString("number") + ":" + khjsck.getString("name"));
						}
					}
				}
				if(warehouses.size() > 0) {
					// The list's string form adds brackets and commas, so two failures produce
					// text like "[W1:A, W2:B]" ahead of the message.
					this.addErrorMessage(extendedDataEntity, warehouses + "寄售仓库未配置仓库设置或未启用/未初始化仓库设置");
				}
			}
		}
	}

}
