/*
 * Recomputes the grain-holding lines of each processed bill and saves them. For every entry it
 * sums cqhf_storagebill quantities for the entry's pay date and the bill's contract. It subtracts
 * that sum from a running stock that starts at the header's last balance and carries across
 * entries in collection order. It then multiplies the remaining stock by the header's rate to fill
 * the charge fields, and saves all bills once at the end.
 */
package cqhf.hzsw.scmc.costplan.opplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SelectGrainsOp extends AbstractOperationServicePlugIn {

	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		
		DynamicObject[] datas = e.getDataEntities();
		
		if(datas != null && datas.length > 0) {
			
			for (DynamicObject data : datas) {
				
				// Seeds the running stock. Each entry subtracts from the value left by the
				// previous entry.
				BigDecimal lastbalance = data.getBigDecimal("cqhf_lastbalance");//上月结存数
				String contract = data.getString("cqhf_contract");
				data.getDate("cqhf_startdate");
				data.getDate("cqhf_enddate");
				BigDecimal fund = data.getBigDecimal("cqhf_fund");//资金占用费
				
				DynamicObjectCollection entryentitys = data.getDynamicObjectCollection("entryentity");
				
				for (DynamicObject entryentity : entryentitys) {
					Date paydate = entryentity.getDate("cqhf_paydate");
					//按日期和合同汇总入库单数量
					QFilter recestartDateQtr = new QFilter("cqhf_date", "=", paydate);
					QFilter contractQtr = new QFilter("cqhf_contract", "=", contract);
					String receipFields = "cqhf_contract as contract,entryentity.cqhf_qty as qty,cqhf_date as  receipttime";
					DataSet receiptbillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cqhf_storagebill", receipFields, recestartDateQtr.and(contractQtr).toArray(), null);
					// The filter fixes a single contract, so the grouped set holds at most one
					// summed row.
					receiptbillSet = receiptbillSet.groupBy(new String[] {"contract"}).sum("qty", "qty").finish();
					DataSet receiptbillSetCopy = receiptbillSet.copy();
					BigDecimal grainqty = BigDecimal.ZERO;
					if(!receiptbillSetCopy.isEmpty()) {
						Iterator<Row> receiptIterator = receiptbillSetCopy.iterator();
						while(receiptIterator.hasNext()) {
							Row receiptRow = receiptIterator.next();
							grainqty = receiptRow.getBigDecimal("qty");
							// The entry's quantity field gets the day's summed inbound quantity.
							entryentity.set("cqhf_qty", receiptRow.getBigDecimal("qty"));
						}
					}else {
						// With no storage bills that day the quantity is written as zero, and the
						// stock is left unchanged below.
						entryentity.set("cqhf_qty", BigDecimal.ZERO);
					}
					receiptbillSet.close();
					receiptbillSetCopy.close();
					//结存数=上月结存数-入库数量
					lastbalance = lastbalance.subtract(grainqty);
					entryentity.set("cqhf_sumqty", lastbalance);
					// Unlike the fund calculation, no percent or day divisor is applied: a stock
					// of 380 at a rate of 2 gives 760.
					entryentity.set("cqhf_interest", lastbalance.multiply(fund));
					entryentity.set("cqhf_nopayamount", lastbalance.multiply(fund));
				}
				
			}
			// Saves all bills together after every entry is recalculated.
			SaveServiceHelper.save(datas);
		}
	}
}
