/*
 * Recomputes the daily fund-usage lines of each processed bill and saves the bills. For every
 * entry it sums the bill's receipt amounts and cas_paybill payable amounts for the entry's pay
 * date and the bill's contract. It rolls these into a running balance that starts at the header's
 * last balance and carries from one entry to the next in collection order. It then derives the
 * daily charge from that balance and the header's fund rate. All bills are saved together after
 * the loop.
 */
package cqhf.hzsw.scmc.costplan.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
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

public class SelectFundOp extends AbstractOperationServicePlugIn {

	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);

		DynamicObject[] datas = e.getDataEntities();

		if (datas != null && datas.length > 0) {

			for (DynamicObject data : datas) {

				// Starting balance for the running total. It is reassigned per entry, so each
				// entry's balance depends on the entries before it.
				BigDecimal lastbalance = data.getBigDecimal("cqhf_lastbalance");// 上月结余
				String contract = data.getString("cqhf_contract");
				data.getDate("cqhf_startdate");
				data.getDate("cqhf_enddate");
				BigDecimal fund = data.getBigDecimal("cqhf_fund");// 资金占用费

				// Entries are processed in their collection order, which sets the order in which
				// the balance accumulates.
				DynamicObjectCollection entryentitys = data.getDynamicObjectCollection("entryentity");

				for (DynamicObject entryentity : entryentitys) {
					Date paydate = entryentity.getDate("cqhf_paydate");

					// 按日期和合同汇总收款单金额（入）
					QFilter recestartDateQtr = new QFilter("cqhf_date", "=", paydate);
					QFilter contractQtr = new QFilter("cqhf_contract", "=", contract);
					String receipFields = "cqhf_contract as contract,entryentity.cqhf_amount as amount,cqhf_date as  receipttime";
					DataSet receiptbillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
							"cqhf_receiptbill", receipFields, recestartDateQtr.and(contractQtr).toArray(), null);
					// The query filters on one contract, so grouping by contract yields at most
					// one row, and the loop below leaves that row's sum in grainamount.
					receiptbillSet = receiptbillSet.groupBy(new String[] { "contract" })
							.sum("amount", "amount").finish();

					DataSet receiptbillSetCopy = receiptbillSet.copy();
					BigDecimal grainamount = BigDecimal.ZERO;
					// Without matching receipts the inflow stays zero instead of null.
					if (!receiptbillSetCopy.isEmpty()) {

						Iterator<Row> receiptIterator = receiptbillSetCopy.iterator();
						while (receiptIterator.hasNext()) {
							Row receiptRow = receiptIterator.next();

							grainamount = receiptRow.getBigDecimal("amount");

						}

					}
					// Both the grouped set and its copy are closed before the next query is built.
					receiptbillSet.close();
					receiptbillSetCopy.close();

					// 按日期和合同汇总付款单金额（出）
					QFilter casstartDateQtr = new QFilter("bizdate", "=", paydate);
					// Payment bills are matched through their entry's contract number and their
					// business date.
					QFilter casContractQtr = new QFilter("entry.contractnumber", "=", contract);
					String casFields = "entry.contractnumber as contract,entry.e_payableamt as payableamt ";

					DataSet casbillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_paybill",
							casFields, casstartDateQtr.and(casContractQtr).toArray(), null);
					// As with receipts, at most one grouped row results; payamount stays zero when
					// none exist.
					casbillSet = casbillSet.groupBy(new String[] { "contract" })
							.sum("payableamt", "payableamt").finish();

					DataSet casbillSetCopy = casbillSet.copy();
					BigDecimal payamount = BigDecimal.ZERO;
					if (!casbillSetCopy.isEmpty()) {

						Iterator<Row> casbillIterator = casbillSetCopy.iterator();
						while (casbillIterator.hasNext()) {
							Row casbillRow = casbillIterator.next();

							payamount = casbillRow.getBigDecimal("payableamt");

						}

					}
					casbillSet.close();
					casbillSetCopy.close();
					// 结余= 上月结余+收款-付款
					lastbalance = lastbalance.add(grainamount).subtract(payamount);
					entryentity.set("cqhf_grainamount", grainamount);
					entryentity.set("cqhf_payamount", payamount);
					entryentity.set("cqhf_balance", lastbalance);
					// Daily charge = balance × rate × 0.01 / 360, rounded half-up to 2 decimals.
					// With a balance of 1150 and a rate of 3.6: 1150 × 3.6 × 0.01 = 41.4, and 41.4
					// / 360 = 0.115, which rounds to 0.12.
					entryentity.set("cqhf_interest", lastbalance.multiply(fund).multiply(BigDecimal.valueOf(0.01))
							.divide(BigDecimal.valueOf(360), 2, RoundingMode.HALF_UP));
					entryentity.set("cqhf_nopayamount", lastbalance.multiply(fund).multiply(BigDecimal.valueOf(0.01))
							.divide(BigDecimal.valueOf(360), 2, RoundingMode.HALF_UP));
				}

			}
			// One save covers every bill after all entries have been recomputed.
			SaveServiceHelper.save(datas);
		}

	}

}
