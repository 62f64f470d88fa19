/*
 * After saving, sets each sales contract's operator group from the operator's bd_operator record.
 * It sets the department from the main organisation of the user linked to that operator, then
 * saves the contract again. Contracts with no operator are left untouched and are not saved here.
 */
package cqhf.hzsw.scmc.conm.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class SalContractSaveServicePlugin extends AbstractOperationServicePlugIn{
	
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("operator");
		e.getFieldKeys().add("operatorgroup");
		e.getFieldKeys().add("dept");
	}
	
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] datas = e.getDataEntities();
		if(datas != null && datas.length > 0) {
			for(DynamicObject data : datas) {
				DynamicObject operator = data.getDynamicObject("operator");
				// 业务员
				if(operator != null) { 
					// Loads the operator through the cache by primary key; its operatorgrpid
					// becomes the contract's operatorgroup.
					DynamicObject bdOperator = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(), "bd_operator");
					data.set("operatorgroup", bdOperator.get("operatorgrpid"));
					
					// operatorid holds the linked user. When it is empty, dept keeps its current
					// value, but the operator group change is still saved.
					Long userID = operator.get("operatorid") != null ? (Long) ((DynamicObject) operator.get("operatorid")).getPkValue() : null;
					// 部门取业务员对应用户的主组织
					if(userID != null) {
						Long deptID = UserServiceHelper.getUserMainOrgId(userID);
						data.set("dept", deptID);
					}
					SaveServiceHelper.save(new DynamicObject[] {data});
				}
			}
		}
	}
}
