/*
 * Pushes each operated daily bill into ap_busbill through a fixed conversion rule, selecting only
 * entry rows whose payment date lies in the previous calendar month. Every matching entry becomes
 * its own selected row, and the push saves the targets in one call. The operation message reports
 * how many bills were made, and a failed push raises a business exception.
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

/**
 * cqhf_dailybill -》ap_busbill
 */
public class DailyBillPushFinapBillServicePlugin extends AbstractOperationServicePlugIn {
	/**
	 * Asks the framework to load the payment date and the entry collection into the data entities
	 * given to this plugin.
	 */
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // 获取表单的字段标识
        e.getFieldKeys().add("cqhf_paydate");
        e.getFieldKeys().add("entryentity"); // 如果有分录，也需要添加分录字段
    }
	
	@Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        if (datas != null && datas.length > 0) {
            // The month window is computed once for all bills. YearMonth handles the year change
            // and month length, so in January the window spans all of the prior December, and in
            // March it ends on the 28th or 29th of February.
            LocalDate currentDate = LocalDate.now();
            YearMonth currentYearMonth = YearMonth.from(currentDate);

            // 获取上个月的年月
            YearMonth lastYearMonth = currentYearMonth.minusMonths(1);

            // 获取上个月的第一天
            LocalDate firstDayOfLastMonth = lastYearMonth.atDay(1);

            // 获取上个月的最后一天
            LocalDate lastDayOfLastMonth = lastYearMonth.atEndOfMonth();
            for (DynamicObject data : datas) {
            	long id = data.getLong("id");
            	List<ListSelectedRow> selectedRows = new ArrayList<>();
                
                QFilter idQtr = new QFilter("id", "=", id);
            	QFilter paystartdateQtr =  new QFilter("entryentity.cqhf_paydate", ">=", firstDayOfLastMonth);
            	QFilter payenddateQtr =  new QFilter("entryentity.cqhf_paydate", "<=", lastDayOfLastMonth);
            	// Filtering on entry fields makes the query return one row per entry of this bill
            	// whose payment date is inside the window.
            	DataSet dailyBillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cqhf_dailybill", "entryentity.id as entryid", idQtr.and(paystartdateQtr).and(payenddateQtr).toArray(), null);
            	// The copy is iterated, and both sets are closed afterwards.
            	DataSet dailyBillSetCopy = dailyBillSet.copy();
            	if (!dailyBillSetCopy.isEmpty()) {
            		Iterator<Row> iterator = dailyBillSetCopy.iterator();
            		while (iterator.hasNext()) {
            			Row dailyBillRow = iterator.next();
            			Long entryid = dailyBillRow.getLong("entryid");
            			// 每条分录单独作为一行下推
            			ListSelectedRow row = new ListSelectedRow();
            			row.setPrimaryKeyValue(id);
            			row.setEntryEntityKey("entryentity");
            			row.setEntryPrimaryKeyValue(entryid);
            			selectedRows.add(row);
            		}
            	}
            	dailyBillSet.close();
            	dailyBillSetCopy.close();
            	
            	if(selectedRows.size() > 0){
            		PushArgs pushArgs = new PushArgs();
                    pushArgs.setSourceEntityNumber("cqhf_dailybill");
                    pushArgs.setTargetEntityNumber("ap_busbill");
                    pushArgs.setRuleId("2154366528328332288");
                    pushArgs.setBuildConvReport(true);
                    pushArgs.setSelectedRows(selectedRows);

                    // 执行单据下推和保存操作
                    ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);
                    // On failure, only the first bill report's fail message is carried in the
                    // exception.
                    if(!pushResult.isSuccess()){
                    	String failMessage = pushResult.getBillReports().get(0).getFailMessage();
                    	throw new KDBizException("下推失败:"+failMessage);
                    }
                    // Each bill overwrites the message, so with several bills the count left is
                    // that of the last bill pushed.
                    String message = "成功生成"+pushResult.getTargetBillIds().size()+"张暂估应付单";
                    operationResult.setMessage(message);
            	}else{
            		// Having no entry in the window is not treated as an error: the operation
            		// stays successful and a notice is shown.
            		getOperationResult().setSuccess(true);
                    getOperationResult().setMessage("没有执行的数据，请检查!!!");
                    getOperationResult().setShowMessage(true);
            	}
            }
        }
    }
}
