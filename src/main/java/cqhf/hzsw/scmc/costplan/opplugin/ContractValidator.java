/*
 * Checks each contract's cost plan list. Each cost type may appear only once. If a plan has the
 * cost type named 仓容占用费, its cost plan record is loaded, and when that plan is dynamic, the
 * contract must have procurement type cglx04 and a storage period other than A. Names are gathered
 * in one pass and counted in a map, and all names with a count above one are reported in one
 * message.
 */
package cqhf.hzsw.scmc.costplan.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ContractValidator extends AbstractValidator {
	 @Override
	    public void validate() {
	    	
	    	for(ExtendedDataEntity  extendedDataEntity:this.getDataEntities())
			{
				//界面当前实体对象
				DynamicObject dataEntity = extendedDataEntity.getDataEntity();
				List<String> allNames = new ArrayList<>();
				String dailynumber = null;
				
				DynamicObject procurement = dataEntity.getDynamicObject("cqhf_assistantfield1");
				// A missing procurement type becomes an empty string, so the later comparison with
				// cglx04 fails instead of throwing.
				String procurementType = procurement == null ? "" : procurement.getString("number");
				DynamicObjectCollection costplans = dataEntity.getDynamicObjectCollection("cqhf_costplan");
				// Each multi-select row holds the cost plan in fbasedataid, and its cost type name
				// drives both checks.
				for(DynamicObject costplan:costplans) {
					 DynamicObject basedata = costplan.getDynamicObject("fbasedataid");
					 DynamicObject costtype = basedata.getDynamicObject("cqhf_costtype");
					 String name = costtype.getString("name");
					 if (name.equals("仓容占用费")) {
						 // If several plans carry this cost type, the last plan's number is kept;
						 // that case is also reported as a duplicate.
						 dailynumber = basedata.getString("number");
					 }
					 allNames.add(name);
				}
				
				 Map<String, Integer> nameCountMap = new HashMap<>();
				 for (String name : allNames) {
					 // For example, names A, B, A give counts A=2 and B=1, so only A is reported.
					 nameCountMap.put(name, nameCountMap.getOrDefault(name, 0) + 1);
				 }
		
				 List<String> duplicateNames = new ArrayList<>();
				 for (Map.Entry<String, Integer> entry : nameCountMap.entrySet()) {
					 if (entry.getValue() > 1) {
						 duplicateNames.add(entry.getKey());
					 }
				 }
				 if (duplicateNames.size() > 0) {
				        // Strips the brackets from the list's text, so [A, B] becomes A, B.
				        String duplicateNamesStr = duplicateNames.toString().replace("[", "").replace("]", "");
				        this.addErrorMessage(extendedDataEntity, "请检查费用方案，重复得费用类型有"+duplicateNamesStr+"！！！");
				 }
				 if (dailynumber != null) {
				 	QFilter numberQtr = new QFilter("number", QCP.equals, dailynumber );	 
				 	// Loads the cost plan by number to read its dynamic flag and storage period,
				 	// which are not on the contract row.
				 	DynamicObject costplanObj = QueryServiceHelper.queryOne("cqhf_costplan","number,cqhf_dynamic,cqhf_storageperiod", new QFilter[] {numberQtr});
				 	// Both checks can add an error to the same contract.
				 	if (costplanObj.getBoolean("cqhf_dynamic")){
					 	if (!procurementType.equals("cglx04")) {
							this.addErrorMessage(extendedDataEntity, "请检查仓储费费用方案，动态计算免存期不允许合同采购类型为其他！！！");
					 	} 
					 	if (costplanObj.getString("cqhf_storageperiod").equals("A")){
					 		this.addErrorMessage(extendedDataEntity, "请检查仓储费费用方案，动态计算免存期不允许仓储费起止期为合同签订日！！！");	
						 }
					 } 
				 }
				
			}
	    
	    }

}
