/*
 * Blocks the operation on a cost plan while any audited purchase contract lists that plan, matched
 * by number, in its cost plan field. Each plan gets its own load of contract ids, and one hit is
 * enough to add the error.
 */
package cqhf.hzsw.scmc.costplan.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CostplanValodator extends AbstractValidator {
	 @Override
	    public void validate() {
	    	
	    	for(ExtendedDataEntity  extendedDataEntity:this.getDataEntities())
			{
				//界面当前实体对象
					DynamicObject dataEntity = extendedDataEntity.getDataEntity();
					String number = dataEntity.getString("number");
					
					QFilter billstatusQtr = new QFilter("billstatus","=","C");//查询已审核的采购合同
					QFilter costplanQtr = new QFilter("cqhf_costplan.fbasedataid.number","=",number);
					QFilter allQtr = billstatusQtr.and(costplanQtr);
				 DynamicObject[] purcontObjs = BusinessDataServiceHelper.load("conm_purcontract", "id", allQtr.toArray());
				 if (purcontObjs.length>0) {
			            this.addErrorMessage(extendedDataEntity, "当前费用方案已经在采购合同中使用，禁止反审核！！！");
				 }   			
			}
	    
	    }
}
