/*
 * Blocks submitting a daily bill when another approved bill of the same contract already has an
 * entry with a payment date inside this bill's calculation start and end dates.
 */
package cqhf.hzsw.scmc.costplan.opplugin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DailyBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
        	// Only the submit operation is checked; other operations add no error here.
        	if ("submit".equals(this.getOperateType())) {
        		DynamicObject dataEntity = extendedDataEntity.getDataEntity(); //数据包对象
        		Date startdate = dataEntity.getDate("cqhf_calstartdate");
        		Date enddate = dataEntity.getDate("cqhf_calenddate");
        		String cntract = dataEntity.getString("cqhf_contract");
        		Long billid = dataEntity.getLong("id");
        		QFilter paystartDateQtr = new QFilter("entryentity.cqhf_paydate",">=",startdate);
        		QFilter payendDateQtr = new QFilter("entryentity.cqhf_paydate","<=",enddate);
        		QFilter cntractQtr = new QFilter("cqhf_contract","=",cntract);
        		QFilter paystatusQtr = new QFilter("billstatus","=","C");
        		// Excluding the bill's own id keeps it from matching its own entries.
        		QFilter billidQtr = new QFilter("id","!=",billid);
        		QFilter paydateQtr = paystartDateQtr.and(payendDateQtr).and(paystatusQtr).and(cntractQtr).and(billidQtr);
        		DynamicObjectCollection dailybillObj = QueryServiceHelper.query("cqhf_dailybill", "billno,entryentity.cqhf_paydate", new QFilter[] {paydateQtr}, null);
        		// Any single matching entry is enough to add the error for this bill.
        		if(dailybillObj.size() >0){
        			addErrorMessage(extendedDataEntity, "请检查所查询的数据范围，该日期范围已在别的单据已包含！！！");
        		}
       
        	}
    	}
    }
}
