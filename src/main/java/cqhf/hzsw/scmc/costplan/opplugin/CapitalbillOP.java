/*
 * After the payment operation commits, this collects the capital bill entries whose pay date falls
 * in the previous calendar month. It pushes them through the platform's bill conversion into
 * payment application bills, which are saved in the same call. onPreparePropertys adds the pay
 * date and entry fields to the operation, and onAddValidators attaches CapitalbillValidator.
 * afterExecuteOperationTransaction then makes one push for all bills in the operation. A failed
 * push raises a business exception; otherwise the result carries a count message, or a notice when
 * no entry matched.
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
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class CapitalbillOP extends AbstractOperationServicePlugIn {
	 @Override
	    public void onPreparePropertys(PreparePropertysEventArgs e) {
		 	super.onPreparePropertys(e);
		 	// Adds the entry pay date and the entry collection to the fields loaded for this
		 	// operation.
		 	e.getFieldKeys().add("cqhf_paydate");
		 	e.getFieldKeys().add("entryentity");
	}
	 
	 @Override
		public void onAddValidators(AddValidatorsEventArgs e) {
			super.onAddValidators(e);
			// The validator runs before the operation; its check only adds errors for the submit
			// operation.
			e.addValidator(new CapitalbillValidator());
		}
	 
	@Override
	    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	    	super.afterExecuteOperationTransaction(e);
	    	DynamicObject[] datas = e.getDataEntities();
	    	
	    	String operationKey = e.getOperationKey();
	    	// Only the payment operation triggers the push; any other operation bound to this
	    	// plugin passes through.
	    	if("payment".equals(operationKey)) {
	    		// Rows from every bill go into one list so that a single pushAndSave call converts
	    		// them all.
	    		List<ListSelectedRow> selectedRows = new ArrayList<>();	    	
		    	if(null != datas && datas.length > 0) {
		    		//循环资金账单，收集上月分录用于下推付款申请单
		    		for(DynamicObject data : datas) {
		    			//上月第一天和最后一天
		    			LocalDate currentDate = LocalDate.now();
		    	        // The previous month is recomputed from today's date for each bill. For
		    	        // example, a run on any day of March gives the first and last day of
		    	        // February, which ends on the 28th or 29th depending on the year.
		    	        YearMonth currentYearMonth = YearMonth.from(currentDate);
		    	        currentYearMonth = currentYearMonth.minusMonths(1);
		    	        LocalDate firstDayOfLastMonth = currentYearMonth.atDay(1);
		    	        LocalDate lastDayOfLastMonth = currentYearMonth.atEndOfMonth();
		    	        
		    	   	    long id = data.getLong("id");
		    	   	    // The query is limited to this bill's own entries, and both date bounds
		    	   	    // are inclusive, so entries on the first or last day of the month are
		    	   	    // included.
		    	   	    QFilter idQtr = new QFilter("id","=",id);
		    	   	    QFilter paystartdateQtr = new QFilter("entryentity.cqhf_paydate", QCP.large_equals, firstDayOfLastMonth);
		    	   	    QFilter payenddateQtr = new QFilter("entryentity.cqhf_paydate", QCP.less_equals, lastDayOfLastMonth);
		    	        // Each result row is one entry id aliased as entryid, which is read back
		    	        // below.
		    	        DataSet capSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cqhf_capitalbill", "entryentity.id as entryid",
	                            idQtr.and(paystartdateQtr).and(payenddateQtr).toArray(), null);
		    	        //资金账单分录id集合
		    	        DataSet capSetCopy = capSet.copy();
		    	        
		    	        if(!capSetCopy.isEmpty()) {
		    	        	Iterator<Row> iterator = capSetCopy.iterator();
		    	        	while(iterator.hasNext()) {
		    	        		Row capRow = iterator.next();
		    	        		ListSelectedRow row = new ListSelectedRow();
		    	        		
		    	        		// Each selected row names the source bill by id and the entry by
		    	        		// entry id, so only the matched entries are converted, not the
		    	        		// whole bill.
		    	        		row.setPrimaryKeyValue(id);
								row.setEntryEntityKey("entryentity");
								Long entryid = capRow.getLong("entryid");
								row.setEntryPrimaryKeyValue(entryid);
								selectedRows.add(row);
		    	        	}
		    	        }
		    		}
	              // When no bill had an entry in the previous month, the push is skipped and a
	              // notice is shown instead.
	              if(selectedRows.size() > 0)   {
			    		PushArgs pushArgs = new PushArgs();
	                    pushArgs.setSourceEntityNumber("cqhf_capitalbill");
	                    pushArgs.setTargetEntityNumber("ap_payapply");
	                    // A conversion report is built so that a failure message can be read from
	                    // it below.
	                    pushArgs.setBuildConvReport(true);
	                    pushArgs.setSelectedRows(selectedRows);

	                    ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);
	                    if (!pushResult.isSuccess()) {
	                        // Only the first bill report's failure message is shown.
	                        String failMessage = pushResult.getBillReports().get(0).getFailMessage();
	                        throw new KDBizException("下推失败:" + failMessage);
	                    }
	                    // The count is the number of target bill ids returned by the save.
	                    String message = "成功生成" + pushResult.getTargetBillIds().size()+"张付款申请单";
	                    this.getOperationResult().setMessage(message);	    		   	    		  
	              }else {
	            	 // The operation is still marked successful; the message only informs the
	            	 // user.
	            	 this.getOperationResult().setSuccess(true);  
	            	 this.getOperationResult().setMessage("没有执行的数据，请检查!!!");
	            	 this.getOperationResult().setShowMessage(true);
	              }  		
		    	}
	    	}   
	    }
}
