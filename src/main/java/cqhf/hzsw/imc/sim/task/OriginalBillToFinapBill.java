/*
 * Runs as a scheduled job that copies invoice details from recently issued original invoice bills
 * onto the payable bills they name. It queries sim_original_bill for rows whose issuetime is no
 * more than ten minutes before the run and whose cqhf_finapbill is set. Each such row is loaded in
 * full, and its invoice type, code, number and amounts are read. Every ap_finapbill whose billno
 * equals that cqhf_finapbill value is then loaded, and those values are written into its first
 * detail row. The payable bill is saved one at a time inside the loop.
 */
package cqhf.hzsw.imc.sim.task;

import cqhf.hzsw.common.Common;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OriginalBillToFinapBill extends AbstractTask {



	@SuppressWarnings("deprecation")
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {


		// The window moves with each run: a run at 10:30 takes bills issued at 10:20 or later. A
		// bill issued at 10:15 is not picked up by that run, and a bill can be handled again by
		// any later run while it is still inside the window.
		LocalDateTime currentTime = LocalDateTime.now();

		// 获取当前时间的前十分钟
		LocalDateTime tenMinutesAgo = currentTime.minusMinutes(10);

		// 条件1，时间
		QFilter originalTimeFilter = new QFilter("issuetime", ">=", tenMinutesAgo);
		// 条件2，不为空
		QFilter elementFilter = new QFilter("cqhf_finapbill", "!=", null);
		// This query returns only id and the link number, so each row is reloaded below to read
		// the other invoice fields.
		DynamicObjectCollection originalObjs = QueryServiceHelper.query("sim_original_bill", "id,cqhf_finapbill",originalTimeFilter.and(elementFilter).toArray());

		for (DynamicObject originalObj : originalObjs) {
			long originalId = originalObj.getLong("id");
			DynamicObject originalInfo = BusinessDataServiceHelper.loadSingle(originalId, "sim_original_bill");
			String finapbill = originalInfo.getString("cqhf_finapbill");
			String invoicecode = originalInfo.getString("invoicecode");
			String invoiceno = originalInfo.getString("invoiceno");
			String invoicetype = originalInfo.getString("invoicetype");
			// The stored invoicetype value is turned into its display name, and that name is what
			// gets copied to the payable row.
			String invoicetypeName = Common.getListName("sim_original_bill","invoicetype",invoicetype);

			BigDecimal invoicedamount = originalInfo.getBigDecimal("invoicedamount");
			BigDecimal invoicedtax = originalInfo.getBigDecimal("invoicedtax");
			BigDecimal invoicedtotalamount = originalInfo.getBigDecimal("invoicedtotalamount");

			// 根据费用发票编号更新应付单
			QFilter fintFilter = new QFilter("billno", "=", finapbill);
			// Matching is by bill number, so no match means nothing is updated, and several bills
			// with the same number are all updated.
			DynamicObjectCollection finapbillObjs = QueryServiceHelper.query("ap_finapbill", "id", fintFilter.toArray());
			for (DynamicObject finapbillObj : finapbillObjs) {
				long billId = finapbillObj.getLong("id");
				DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(billId, "ap_finapbill");
				DynamicObjectCollection detailentrys = billInfo.getDynamicObjectCollection("detailentry");
				// Only the first detail row receives the invoice fields; other rows keep their
				// values.
				if(detailentrys.size() > 0) {
					DynamicObject detailentry = detailentrys.get(0);
					detailentry.set("cqhf_sgplx", invoicetypeName);
					detailentry.set("cqhf_sgpdm", invoicecode);
					detailentry.set("cqhf_sgphm", invoiceno);
					detailentry.set("cqhf_yksgpbhsje", invoicedamount);
					detailentry.set("cqhf_yksgphsje", invoicedtotalamount);
					detailentry.set("cqhf_yksgpse", invoicedtax);

				}
				// Runs even when the bill has no detail rows, so such a bill is still saved
				// without changes. Running again for the same invoice just writes the same values
				// a second time.
				SaveServiceHelper.save(new DynamicObject[]{billInfo});
			}

		}
	}

}
