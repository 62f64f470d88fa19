/*
 * Pushes the entry rows of the processed pricing bills whose payment date lies in the previous
 * calendar month into cas_recbill bills through one fixed conversion rule. onPreparePropertys
 * loads the payment date and the entry collection. afterExecuteOperationTransaction computes the
 * month window once and then queries each bill for the ids of its matching entries. It collects
 * all of them into one list and runs a single push-and-save. The operation message then reports
 * the number of target bills, or a no-data prompt when nothing matched.
 */
package cqhf.hzsw.scmc.costplan.opplugin;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class PricingBillPushPayApplyServicePlugin extends AbstractOperationServicePlugIn {

	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// These keys make the platform load the payment date and the entries into the data
		// entities passed to later events.
		e.getFieldKeys().add("cqhf_paymentdate");
		e.getFieldKeys().add("entryentity");

	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {

		super.afterExecuteOperationTransaction(e);

		DynamicObject[] datas = e.getDataEntities();
		// Collects entry references from every bill so that the whole batch converts in one push.
		List<ListSelectedRow> selectedRows = new ArrayList<>();
		if (datas != null && datas.length > 0) {

			LocalDate currentDate = LocalDate.now();
			// 2. 获取上个月的年月
			YearMonth currentYearMonth = YearMonth.from(currentDate);
			// Computed once before the loop, so every bill in the batch is filtered against the
			// same month even if the run crosses midnight.
			YearMonth lastYearMonth = currentYearMonth.minusMonths(1);
			// 3. 获取上个月的第一天和最后一天
			LocalDate firstDayOfLastMonth = lastYearMonth.atDay(1);
			LocalDate lastDayOfLastMonth = lastYearMonth.atEndOfMonth();

			for (DynamicObject data : datas) {

				long id = data.getLong("id");

				// 查询本单中付款日期在上个月内的分录
				QFilter idQtr = new QFilter("id", "=", id);
				// Inclusive bounds: an entry paid on the last day of the previous month still
				// qualifies, and one paid on the first day of the current month does not.
				QFilter paystartdateQtr = new QFilter("entryentity.cqhf_paymentdate", ">=", firstDayOfLastMonth);
				QFilter payenddateQtr = new QFilter("entryentity.cqhf_paymentdate", "<=", lastDayOfLastMonth);
				DataSet pricingBillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cqhf_pricingbill",
						"entryentity.id as entryid", idQtr.and(paystartdateQtr).and(payenddateQtr).toArray(), null);
				// The copy is iterated. Each result row becomes a selected row pointing at this
				// bill's id and the matching entryentity row.
				DataSet pricingBillSetCopy = pricingBillSet.copy();
				if (!pricingBillSetCopy.isEmpty()) {
					Iterator<Row> iterator = pricingBillSetCopy.iterator();
					while (iterator.hasNext()) {
						Row pricingBillRow = iterator.next();
						ListSelectedRow row = new ListSelectedRow();
						row.setPrimaryKeyValue(id);
						row.setEntryEntityKey("entryentity");
						Long entryid = pricingBillRow.getLong("entryid");
						row.setEntryPrimaryKeyValue(entryid);
						selectedRows.add(row);
					}
				}
			}

			if (selectedRows.size() > 0) {
				PushArgs pushArgs = new PushArgs();
				pushArgs.setSourceEntityNumber("cqhf_pricingbill");
				pushArgs.setTargetEntityNumber("cas_recbill");
				// Pins the push to the conversion rule with this id.
				pushArgs.setRuleId("2164469522118000640");
				pushArgs.setBuildConvReport(true);
				pushArgs.setSelectedRows(selectedRows);
				// Saves the generated target bills as part of the push.
				ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);
				if (!pushResult.isSuccess()) {
					String failMessage = pushResult.getBillReports().get(0).getFailMessage();
					// Reports only the first bill report's failure text. Throwing here leaves the
					// success message unset.
					throw new KDBizException("下推失败:" + failMessage);
				}

				// The count comes from the target bill ids returned by the push, not from the
				// number of selected entries.
				String message = "成功生成" + pushResult.getTargetBillIds().size() + "张收款处理";
				this.operationResult.setMessage(message);
			} else {
				// When no entry matched, success is still set to true and the prompt is shown to
				// the user.
				this.getOperationResult().setSuccess(true);
				this.getOperationResult().setMessage("没有执行的数据，请检查!!!");
				this.getOperationResult().setShowMessage(true);
			}

		}
	}

}
