/*
 * After the operation commits, this recomputes each capital bill's daily entries and saves the
 * bills. A first pass carries the previous stock quantity forward through the entries, setting
 * each day's quantity, daily fee and running fee total. Fees are zero during the free period
 * unless the bill is dynamic. A second pass walks the same entries, using the previous day's
 * values from the first pass to split the unshared fee by each day's outbound share. It then
 * writes the running shared total back to the bill.
 */
package cqhf.hzsw.scmc.costplan.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CountDailyBillServicePlugin extends AbstractOperationServicePlugIn {
	
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
	 	super.onPreparePropertys(e);
	 	
	 	e.getFieldKeys().add("cqhf_outqty");
	 	e.getFieldKeys().add("cqhf_qty");
	 	e.getFieldKeys().add("cqhf_capacityamount");
	 	e.getFieldKeys().add("cqhf_shared");
	 	e.getFieldKeys().add("cqhf_remain");
	}
	
	@Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    	super.afterExecuteOperationTransaction(e);
    	DynamicObject[] datas = e.getDataEntities();
    	
    	if(null != datas && datas.length > 0) {
    		for(DynamicObject data : datas) {
    			// The running values start from the bill's last quantity and total, so the entries
    			// must be in date order for the results to be right.
    			Boolean dynamic = data.getBoolean("cqhf_dynamic");
    			Date startfreeday = data.getDate("cqhf_freestartday");
				Date endfreeday = data.getDate("cqhf_startdate");

    			BigDecimal lastqty = data.getBigDecimal("cqhf_lastqty");
    			BigDecimal lastcapacityAmount = data.getBigDecimal("cqhf_lasttotalamount");
    			
    			//循环资金账单的分录行，计算每日仓储量和累计费用 
    			DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("entryentity");
    			 for (DynamicObject entry : entryEntity) {
    				 Date paydate = entry.getDate("cqhf_paydate");//每日日期
    				 BigDecimal inqty = entry.getBigDecimal("cqhf_countinqty");//今日新增数
    				 BigDecimal outqty = entry.getBigDecimal("cqhf_outqty");//今日出库数
    				 //仓储量=上日仓储量+今日新增数量-出库数量
    				 lastqty = lastqty.add(inqty).subtract(outqty);
    				 entry.set("cqhf_qty", lastqty);
    				 
    				 if(!dynamic) {
    					 // Days from the free start day up to, but not including, cqhf_startdate
    					 // are free, and the running total is unchanged. Days before the free
    					 // start day match neither branch and keep their previous fee values.
    					 if(!paydate.before(startfreeday) && paydate.before(endfreeday)) {
	    					 entry.set("cqhf_amount", 0);
		    				 entry.set("cqhf_capacityamount", 0);
    					 }else if(!paydate.before(endfreeday)) {
	    					 // The daily fee is quantity times the entry's rate and is added to
	    					 // the running total; for example, 90 at rate 2 adds 180.
	    					 entry.set("cqhf_amount", lastqty.multiply(entry.getBigDecimal("cqhf_stand")));	
		    				 lastcapacityAmount=lastcapacityAmount.add(lastqty.multiply(entry.getBigDecimal("cqhf_stand")));
		    				 entry.set("cqhf_capacityamount",lastcapacityAmount);
    					 }
    				 }else {
    					 entry.set("cqhf_amount", lastqty.multiply(entry.getBigDecimal("cqhf_stand")));	
	    				 lastcapacityAmount=lastcapacityAmount.add(lastqty.multiply(entry.getBigDecimal("cqhf_stand")));
	    				 entry.set("cqhf_capacityamount",lastcapacityAmount);
    				 }
    			 }
    			 //累计分摊
    			 BigDecimal qty = data.getBigDecimal("cqhf_lastqty"); ;//上日仓储量
    			 BigDecimal capacityAmount = data.getBigDecimal("cqhf_lasttotalamount");//上日累计费用
    			 BigDecimal sharedAmount = data.getBigDecimal("cqhf_lastshared");//上日累计分摊
    			 
    			 for (DynamicObject entry : entryEntity) {
    				 BigDecimal result = BigDecimal.ZERO;
    				 
    				 entry.set("cqhf_proxy",entry.getBigDecimal("cqhf_capacityamount").subtract(entry.getBigDecimal("cqhf_accrual")));//仓储费代理=累计费用-计提金额
    				 
    				 BigDecimal outqty = entry.getBigDecimal("cqhf_outqty");
    				 // Skips the split when nothing went out or the previous day held nothing,
    				 // which also avoids a division by zero.
    				 if(outqty.compareTo(BigDecimal.ZERO)!=0 && qty.compareTo(BigDecimal.ZERO)!=0 ) {//如果当日出库数量为0或上日仓储量为0，分摊为0
	    				//可分摊费用
	    				 BigDecimal availableCapacity = capacityAmount.subtract(sharedAmount);//可分摊费用 = 当日累计费用 - 累计分摊
	    				 // The ratio is rounded to four places. For example, 30 out over a
	    				 // previous quantity of 100 gives 0.3000, and with 500 unshared, this
	    				 // day's share is 150.
	    				 BigDecimal ratio = outqty.divide(qty,4,RoundingMode.HALF_UP);
	    				 result = ratio.multiply(availableCapacity); //分摊费用 = 当日出库数量 / 当日上日仓储量 * 可分摊费用
	    				 entry.set("cqhf_shared",result);//当日分摊
    				 }
    				 // Remaining is this day's running fee minus everything shared so far,
    				 // including today.
    				 entry.set("cqhf_remain", entry.getBigDecimal("cqhf_capacityamount").subtract(sharedAmount.add(result)));
    				 
    				 //重置当日分摊和费用
    				 qty = entry.getBigDecimal("cqhf_qty");
    				 capacityAmount = entry.getBigDecimal("cqhf_capacityamount");
    				 sharedAmount = sharedAmount.add(result);
    			 }
				 data.set("cqhf_totalshared", sharedAmount);
    		}   		
    		// All bills are saved once, after every bill has been recomputed.
    		SaveServiceHelper.save(datas);
    	}
    }
}
