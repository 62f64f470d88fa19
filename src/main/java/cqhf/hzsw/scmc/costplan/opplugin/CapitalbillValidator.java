/*
 * Rejects submitting a capital bill when another audited bill for the same contract already has an
 * entry whose pay date lies between this bill's start and end dates. For any other operation type,
 * the loop adds no errors.
 */
package cqhf.hzsw.scmc.costplan.opplugin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CapitalbillValidator extends AbstractValidator {
	 @Override
	    public void validate() {
	    	
	    	for(ExtendedDataEntity  extendedDataEntity:this.getDataEntities())
			{
				//界面当前实体对象
				if("submit".equals(this.getOperateType())) {
					DynamicObject dataEntity = extendedDataEntity.getDataEntity();
					long billid = dataEntity.getLong("id");
					Date startdate = dataEntity.getDate("cqhf_startdate");
					Date enddate = dataEntity.getDate("cqhf_enddate");
					String cntract = dataEntity.getString("cqhf_contract");
					
					QFilter paystartDateQtr = new QFilter("entryentity.cqhf_paydate",QCP.large_equals,startdate);
					QFilter payendDateQtr = new QFilter("entryentity.cqhf_paydate",QCP.less_equals,enddate);
					// Excludes the bill being checked so that it never matches itself; both date
					// bounds are inclusive.
					QFilter billidQtr = new QFilter("id","!=",billid);
					QFilter cntractQtr = new QFilter("cqhf_contract","=",cntract);
					QFilter paystatusQtr = new QFilter("billstatus","=","C");//查询已审核的其它账单
					QFilter paydateQtr = paystartDateQtr.and(payendDateQtr).and(paystatusQtr).and(cntractQtr).and(billidQtr);
					 DynamicObjectCollection capitalbillObj = QueryServiceHelper.query("cqhf_capitalbill", "billno,entryentity.cqhf_paydate", new QFilter[] { paydateQtr },null);
					 // One matching entry row is enough to fail, and the error is added once per
					 // bill however many rows match.
					 if (capitalbillObj.size()>0) {
				            this.addErrorMessage(extendedDataEntity, "请检查所查询的数据范围，改日期范围已在别的单据已包含！！！");
					 }
				}     			
			}
	    
	    }
}
