/*
 * Fills quantity columns on each entry row of the bills just operated on, row by row by payment
 * date, then saves the bills. For every row it sums approved weighing bills of the contract on
 * that date into an outbound quantity in tonnes. For procurement type cglx04 it also sums approved
 * grain bills into an inbound quantity. When dynamic is set, it also sums a storage-charged
 * inbound quantity from a date shifted back by the free days. The contract, flags and free days
 * are read once per bill, and a first flag shared across its rows lets only one row receive the
 * contract quantity.
 */
package cqhf.hzsw.scmc.costplan.opplugin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 按付款日期计算分录的出库数量、入库数量及计仓储费入库量
 */
public class CountInventoryServicePlugin extends AbstractOperationServicePlugIn {

	@Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        if (datas != null && datas.length > 0) {
            for (DynamicObject data : datas) {
            	// A new formatter per bill keeps SimpleDateFormat local. It turns the payment date
            	// into the yyyy-MM-dd text that the factory weighing query compares against.
            	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            	String billno = data.getString("cqhf_contract");    //合同编号
            	Boolean iffactoryqty = data.getBoolean("cqhf_iffactoryqty");//是否厂家在途货物
            	Boolean dynamic = data.getBoolean("cqhf_dynamic");//是否动态库存
            	Boolean include = data.getBoolean("cqhf_include");//是否包头包尾
            	int freeday = data.getInt("cqhf_freeday");//免租期
            	// Shared by all rows of one bill and reset for the next bill, so at most one row
            	// per bill gets the contract quantity below.
            	Boolean first = true;//首次
            	DynamicObjectCollection entryRows = data.getDynamicObjectCollection("entryentity");
            	for (DynamicObject entry : entryRows) {
            		Date paydate = entry.getDate("cqhf_paydate");//付款日期
            		Calendar calendar = Calendar.getInstance();
            		calendar.setTime(paydate);
            		// Shifts the payment date back by the free days, one day further when include
            		// is off. With a payment on the 20th and freeday 3, this gives the 16th
            		// without include and the 17th with it. The result is used only by the dynamic
            		// storage query.
            		if(!include){
            			calendar.add(Calendar.DAY_OF_MONTH, -freeday-1);//日期往前freeday+1天
            		}else{
            			calendar.add(Calendar.DAY_OF_MONTH, -freeday);//日期往前freeday天
            		}
            		Date countPayDate = calendar.getTime();//付款日期减去免租期后的日期
            		String paydateStr = formatter.format(entry.getDate("cqhf_paydate"));
            		/**** 出库数量计算  Start***********/
            		QFilter weighingDateQtr = null;
            		// Factory in-transit goods are matched on the day of wbtime2 as yyyy-MM-dd
            		// text. Other goods are matched on cqhf_datefield equal to the payment date.
            		if(iffactoryqty){
            			weighingDateQtr = new QFilter("to_char(wbtime2,'YYYY-MM-DD')","=",paydateStr);
            		}else{
            			weighingDateQtr = new QFilter("cqhf_datefield","=",paydate);
            		}
            		QFilter lyhtbh = new QFilter("entryentity.cqhf_htbh","=", billno);
            		QFilter weighingStatusQtr = new QFilter("billstatus","=","C");
            		QFilter weighingAllQtr = lyhtbh.and(weighingStatusQtr).and(weighingDateQtr);
                	String weighingBillFields = "entryentity.cqhf_htbh as weighingbillno,cqhf_datefield as weighingbiztime,ycnetqty as netwbqty1,entryentity.material.masterid as material,entryentity.sumstockqty as sumstockqty,to_char(wbtime2,'YYYY-MM-DD') as wbtime2";
                	DataSet weighingBillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sd_weighingbill", weighingBillFields, weighingAllQtr.toArray(), null);
                	// Sums net and stock quantity per contract, date, material and wbtime2, so
                	// several weighing bills of one material on one day fold into one row.
                	weighingBillSet = weighingBillSet.groupBy(new String[]{"weighingbillno","weighingbiztime","material","wbtime2"}).sum("netwbqty1").sum("sumstockqty").finish();//分组取相应的值
                	BigDecimal outqty = BigDecimal.ZERO;//出库数量
                	if(!weighingBillSet.isEmpty()){
                		Iterator<Row> iterator = weighingBillSet.iterator();
                		while (iterator.hasNext()) {
                			Row weighingRow = iterator.next();
                			// Compares the queried material master id with the id of the entry's
                			// material. The first group that matches is used and the loop stops;
                			// with no match, outqty stays zero.
                			if(weighingRow.get("material").equals(entry.getDynamicObject("cqhf_materiel").get("id"))){
                				if(iffactoryqty){
                        			outqty = weighingRow.getBigDecimal("sumstockqty");
                        			// Source quantities are divided by 1000 to give tonnes, so
                        			// 25000 becomes 25. Dividing by 1000 always ends in a finite
                        			// decimal, so divide without a scale does not throw here.
                        			outqty = outqty.divide(BigDecimal.valueOf(1000));//吨
                        		}else{
                        			outqty = weighingRow.getBigDecimal("netwbqty1");
                        			outqty = outqty.divide(BigDecimal.valueOf(1000));//吨
                        		}
                				break;
                			}
                		}
                	}
                	// Each DataSet is closed once read, so query resources are not held across the
                	// row loop.
                	weighingBillSet.close();
            	    entry.set("cqhf_outqty", outqty);//出库数量，赋值
            	    /**************出库数量计算 End ************/
            	    if(data.getString("cqhf_procurementtype").equals("cglx00")&&data.getBoolean("cqhf_iffirst")&&first){//首笔仓储费，首次进货
            	    	entry.set("cqhf_inqty", data.getBigDecimal("cqhf_contractqty"));
            	    	first = false;
            	    }
            	    
            	    if(data.getString("cqhf_procurementtype").equals("cglx04")){//粮票类型时，计仓储费
            	        /****************获取入库数量 Start *************************/
            	    	QFilter billstatusQtr = new QFilter("billstatus","=","C");
                        // Grain bills are matched on the exact payment date and the same contract,
                        // and only approved ones are summed.
                        QFilter purStartDateQtr = new QFilter("cqhf_purindate","=",paydate);
                        QFilter billnoQtr = new QFilter("cqhf_contract","=",billno);
                        QFilter allPurinbillQtr = billstatusQtr.and(purStartDateQtr).and(billnoQtr);
                       	String purinBillFields = "cqhf_contract as contractbillno,to_char(cqhf_purindate,'YYYY-MM-DD') as purinBillbiztime,entryentity.cqhf_qty as purinbillqty,entryentity.cqhf_materiel as material,entryentity.cqhf_warehouse as warehouse";
                       	DataSet purinBillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cqhf_grainbill", purinBillFields, allPurinbillQtr.toArray(), null);
                       	// Also groups by warehouse, so one material stored in two warehouses on
                       	// one day gives two rows, and only the first matched is used.
                       	purinBillSet = purinBillSet.groupBy(new String[]{"contractbillno","purinBillbiztime","material","warehouse"}).sum("purinbillqty").finish();//分组取相应的入库数量
                    	BigDecimal inqty = BigDecimal.ZERO;//入库数量
                    	if(!purinBillSet.isEmpty()){
                    		Iterator<Row> iterator = purinBillSet.iterator();
                    		while (iterator.hasNext()) {
                    			Row purinBillSetRow = iterator.next();
                    			if(purinBillSetRow.get("material").equals(entry.getDynamicObject("cqhf_materiel").get("id"))){
                    				inqty = purinBillSetRow.getBigDecimal("purinbillqty");
                    				// A warehouse value of "0" is skipped, leaving the row's
                    				// warehouse as it was. Otherwise the assistant data record is
                    				// loaded by that id, and both the reference and its id column
                    				// are set.
                    				if(!purinBillSetRow.getString("warehouse").equals("0")){
                            	    	DynamicObject warehouseObj = BusinessDataServiceHelper.loadSingle(purinBillSetRow.get("warehouse"), "bos_assistantdata_detail");
                            			entry.set("cqhf_warehouse", warehouseObj);
                            			entry.set("cqhf_warehouse_id", purinBillSetRow.get("warehouse"));
                            	    }
                    				break;
                    			}
                    		}
                    	}
                    	purinBillSet.close();
                    	entry.set("cqhf_inqty", inqty);//入库数量，赋值
                    	// Without dynamic stock, the charged quantity equals the inbound quantity.
                    	// continue then moves to the next row, so the shifted-date query below is
                    	// skipped.
                    	if(!dynamic){//如果不是动态库存
                    		entry.set("cqhf_countinqty", inqty);//计仓储费入库量，赋值
                    		continue;
                    	}
                       	/****************获取入库数量 End *************************/
                       	
                       	/****************获取计仓储费入库数量 Start *************************/
                        QFilter dynamicBillstatusQtr = new QFilter("billstatus","=","C");
                        // Uses the date shifted back by the free days, so the charged quantity is
                        // what came in on that earlier day rather than on the payment date.
                        QFilter dynamicPurStartDateQtr = new QFilter("cqhf_purindate","=",countPayDate);
                        QFilter dynamicBillnoQtr = new QFilter("cqhf_contract","=",billno);
                        QFilter dynamicAllPurinbillQtr = dynamicBillstatusQtr.and(dynamicPurStartDateQtr).and(dynamicBillnoQtr);
                       	DataSet dynamicPurinBillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cqhf_grainbill", purinBillFields, dynamicAllPurinbillQtr.toArray(), null);
                       	dynamicPurinBillSet = dynamicPurinBillSet.groupBy(new String[]{"contractbillno","purinBillbiztime","material","warehouse"}).sum("purinbillqty").finish();//分组取相应的入库数量
                    	BigDecimal dynamicInqty = BigDecimal.ZERO;//计仓储费入库数量
                    	if(!dynamicPurinBillSet.isEmpty()){
                    		Iterator<Row> iterator = dynamicPurinBillSet.iterator();
                    		while (iterator.hasNext()) {
                    			Row dynamicPurinBillSetRow = iterator.next();
                    			if(dynamicPurinBillSetRow.get("material").equals(entry.getDynamicObject("cqhf_materiel").get("id"))){
                    				dynamicInqty = dynamicPurinBillSetRow.getBigDecimal("purinbillqty");
                    				break;
                    			}
                    		}
                    	}
                    	dynamicPurinBillSet.close();
                    	// Stays zero when no grain bill of that material came in on the shifted
                    	// date.
                    	entry.set("cqhf_countinqty", dynamicInqty);//计仓储费入库量，赋值
                       	/***************获取计仓储费入库数量 End *************************/
            	    }
				}
            }
            // Saves every bill once after all rows are filled, since these values are set after
            // the operation's own transaction has run.
            SaveServiceHelper.save(datas);
        }
    }
}
