/*
 * Checks each bill before the operation goes ahead. For every billentry row whose material's
 * master data is in the group numbered "01", the product name field cqhf_cpmc must be filled. The
 * messages for failing rows are joined and reported as one error on the bill.
 */
package cqhf.hzsw.scmc.conm.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ProductNameValidator extends AbstractValidator {

	@Override
	public void validate() {
		DynamicObject dataEntity;
		for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
			dataEntity = extendedDataEntity.getDataEntity();
			// 行对象
			DynamicObjectCollection billentrys = dataEntity.getDynamicObjectCollection("billentry");

			List<String> list = new ArrayList<String>();
			// Grows by one line per failing row, so a bill that fails on rows 2 and 5 gets a
			// single error text naming both rows.
			String message = "";
			
			for (DynamicObject billentry : billentrys) {
				// 物料
				DynamicObject material = billentry.getDynamicObject("material");
				String seq = billentry.getString("seq");
				if(material != null) {
					// 物料主数据
					DynamicObject masterid = material.getDynamicObject("masterid");
					// 物料组
					DynamicObject materidlGroup = masterid != null ? masterid.getDynamicObject("group") : null;
					
					DynamicObject productName = billentry.getDynamicObject("cqhf_cpmc");

					// Rows with no material, master data or group are skipped, not reported.
					if (masterid != null && materidlGroup != null) {
						String groupNum = materidlGroup.getString("number");
						if ("01".equals(groupNum) && productName == null) {
							message += "第" + seq + "行酒精类产品名称必录！\r\n";
							list.add(message);
						}
					}
					
				}
				
			}
			
			if (list.size() > 0) {
				this.addErrorMessage(extendedDataEntity, message);
			}

		}
	}

}
