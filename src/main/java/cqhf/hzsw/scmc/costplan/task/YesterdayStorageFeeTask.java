/*
 * Scheduled task that writes storage-fee lines for the previous calendar day onto per-contract
 * daily storage-fee bills (cqhf_dailybill). It reads approved, effective, unclosed and
 * unterminated purchase contracts with cost type 002 and material group 06. It left-joins them by
 * contract number and material with the day's grain inbound bills. For each joined row it either
 * adds an entry to the contract's existing bill, carrying forward the last row's stock and
 * cumulative fee, or creates a new bill with a free-storage window and a first entry. Outflow
 * comes from the day's approved weighing bills. Each bill is saved and then run through the
 * "count" operation.
 */
package cqhf.hzsw.scmc.costplan.task;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 日仓储费定时任务
 */
public class YesterdayStorageFeeTask extends AbstractTask {
	private static final Log logger = LogFactory.getLog(YesterdayStorageFeeTask.class);


	/**
	 * Neither ctx nor params is read; every input comes from the current clock and from queries.
	 */
	@Override
	public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {

		// 定时任务执行
		
		logger.info("日仓储费定时任务");

		Calendar c = Calendar.getInstance();

		// 日期减一天
		c.add(Calendar.DATE, -1);
		// yesterday keeps the current time of day shifted back one day; it is the entry date and
		// the value tested against the free window. startDate and endDate bracket the whole day
		// for bill queries.
		Date yesterday = c.getTime();

		// 开始时间
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		Date startDate = c.getTime();

		// 结束时间
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		// Milliseconds stay 0 from the earlier set, so the window ends at 23:59:59.000 of the same
		// day.
		Date endDate = c.getTime();
		logger.info("取数日期：" + yesterday);

		// 采购合同条件
		QFilter billstatusQtr = new QFilter("billstatus","=","C");
		QFilter costplanQtr = new QFilter("cqhf_costplan.fbasedataid.cqhf_costtype.number","=","002");
		QFilter validstatusQtr = new QFilter("validstatus", "=", "B");
		QFilter closestatusQtr = new QFilter("closestatus", "=", "A");
		QFilter terminatestatusQtr = new QFilter("terminatestatus","=","A");
		// A contract qualifies once its business date is on or before yesterday, compared at
		// yesterday's time of day.
		QFilter endDateQtr = new QFilter("biztime","<=",yesterday);
		QFilter materialQtr = new QFilter("billentry.material.masterid.group.number","=","06");



		QFilter allQtr = closestatusQtr.and(terminatestatusQtr).and(endDateQtr).and(validstatusQtr)
				.and(costplanQtr).and(materialQtr).and(billstatusQtr);

		// 取数
		String selectFields = "billno," +
				"org.id as org," +
				"supplier.id as supplier," +
				"contparties.id as contparties," +
				"biztime," +
				"biztimeend," +
				"cqhf_costplan.fbasedataid.number as costplannumber," +
				"cqhf_costplan.fbasedataid.cqhf_storageperiod as storageperiod," +
				"cqhf_costplan.fbasedataid.cqhf_include as cqhf_include," +
				"cqhf_costplan.fbasedataid.cqhf_freeday as cqhf_freeday," +
				"cqhf_costplan.fbasedataid.cqhf_standard as cqhf_standard," +
				"billentry.material.masterid as material," +
				"billentry.qty as qty," +
				"cqhf_assistantfield1.number as purtype";
		DataSet conmSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "conm_purcontract",
				selectFields, allQtr.toArray(), null);
		// Grouping on every contract and cost-plan column while summing qty merges a contract's
		// entries of one material, e.g. entries of 30 and 20 become one row with qty 50.
		conmSet = conmSet.groupBy(new String[]{"billno","org","supplier","contparties","biztime","biztimeend",
				"costplannumber","storageperiod","cqhf_freeday","cqhf_standard","material","purtype","cqhf_include"}).sum("qty").finish();
		logger.info("是否有符合条件的采购合同:"+conmSet.isEmpty());

		// 入库单条件
		QFilter purStartDateQtr = new QFilter("cqhf_purindate",">=",startDate);
		QFilter purEndDateQtr = new QFilter("cqhf_purindate","<=",endDate);
		QFilter purinbillMaterialQtr = new QFilter("entryentity.cqhf_materiel.group.number","=","06");



		// Inbound bills must also carry status C and fall inside yesterday's day window.
		QFilter allPurinbillQtr = billstatusQtr.and(purStartDateQtr)
				.and(purEndDateQtr).and(purinbillMaterialQtr);
		String purinBillFields = "cqhf_contract as contractbillno," +
				"to_char(cqhf_purindate,'YYYY-MM-DD') as purinBillbiztime," +
				"entryentity.cqhf_qty as purinbillqty," +
				"entryentity.cqhf_materiel as material," +
				"entryentity.cqhf_warehouse as warehouse";
		DataSet purinBillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cqhf_grainbill",
				purinBillFields, allPurinbillQtr.toArray(), null);
		// One row per contract, day and material, so stock received into two warehouses is summed
		// into one row, which names one of them.
		purinBillSet = purinBillSet.groupBy(new String[]{"contractbillno","purinBillbiztime","material"}).sum("purinbillqty").max("warehouse").finish();

		// The copy is filtered later for the storage-period B check, while the original set goes
		// into the join.
		DataSet purinBill = purinBillSet.copy();

		// 关联采购合同、代收原粮入库单
		DataSet totaSet = conmSet.leftJoin(purinBillSet)
				.on("billno", "contractbillno")
				.on("material","material")
				.select(new String[]{"billno","org","supplier","contparties","biztime","biztimeend",
								"costplannumber","storageperiod","cqhf_include","cqhf_freeday","cqhf_standard","material","qty","purtype"},
						new String[]{"contractbillno","purinBillbiztime","purinbillqty","warehouse"})
				.finish();
		// The left join keeps every contract row; rows with no inbound bill yesterday carry null
		// purinbillqty and warehouse. A contract with several materials is visited once per
		// material, so later visits can find the bill an earlier visit saved.
		logger.info("采购合同关联代收原粮入库单："+totaSet.getRowMeta());

		for(Row row : totaSet){



			// 从采购合同中取出数据

			String billno = row.getString("billno");// 采购合同编号
			logger.info("采购合同编号："+billno);
			Integer freeday = row.getInteger("cqhf_freeday");// 免存期
			// These defaults stay in effect only if a new-bill row's storageperiod is neither A
			// nor B.
			Date startfreeday = new Date();// 免存期开始日期
			Date endfreeday = new Date();

			// 是否有该合同的日仓储费核算单？
			QFilter billnoQtr = new QFilter("cqhf_contract","=",billno);
			// The lookup matches on the contract number string that the new-bill branch stores in
			// cqhf_contract.
			DynamicObject dailybillObj = BusinessDataServiceHelper.loadSingle("cqhf_dailybill", new QFilter[]{billnoQtr});
			if (dailybillObj != null){
				// 有日仓储费核算单
				logger.info("查询到日仓储费核算单");


				// 免存期存储期
				startfreeday = dailybillObj.getDate("cqhf_freestartday");
				// The stored window is half-open: cqhf_freestartday is its first day and
				// cqhf_startdate is the first chargeable day.
				endfreeday = dailybillObj.getDate("cqhf_startdate");


				// 获取该单据体最后一行的数据
				DynamicObjectCollection dailybillentry = dailybillObj.getDynamicObjectCollection("entryentity");
				// Relies on the bill having at least one entry, which the new-bill branch always
				// adds when it creates a bill.
				DynamicObject lastRow = dailybillentry.get(dailybillentry.size() - 1);
				logger.info("查询日仓储费核算单上一行"+lastRow);

				// 取过磅单净重
				QFilter weighingStartDateQtr = new QFilter("biztime",">=",startDate);
				QFilter weighingEndDateQtr = new QFilter("biztime","<=",endDate);
				QFilter lyhtbh = new QFilter("entryentity.cqhf_htbh","=",billno);
				QFilter weighingStatusQtr = new QFilter("billstatus","=","C");
				QFilter weighingAllQtr = lyhtbh.and(weighingStatusQtr).and(weighingEndDateQtr).and(weighingStartDateQtr);
				String weighingBillFields = "entryentity.cqhf_htbh as weighingbillno," +
						"biztime as weighingbiztime," +
						"ycnetqty as netwbqty1," +
						"cqhf_wl as material";
				DataSet weighingBillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sd_weighingbill",
						weighingBillFields, weighingAllQtr.toArray(), null);
				// Weighing time is left out of the grouping, so all of the day's weighings of a
				// material form one group.
				weighingBillSet = weighingBillSet.groupBy(new String[]{"weighingbillno","material"}).sum("netwbqty1").finish();
				BigDecimal outqty = BigDecimal.ZERO;// 收出量

				if(!weighingBillSet.isEmpty()){
					// 有
					logger.info("日期内有该采购合同的过磅单");
					// 取物料相同的过磅单（当日合计），净重换算为吨
					for (Row weighingRow:weighingBillSet){
						if (weighingRow.get("material").equals(row.get("material"))){
							outqty = weighingRow.getBigDecimal("netwbqty1");
							// The net weight is divided by 1000, e.g. 12500 becomes 12.5;
							// BigDecimal division by 1000 always terminates, so it is exact.
							outqty = outqty.divide(BigDecimal.valueOf(1000));
							logger.info("过磅单净重:"+outqty);
							break;
						}
					}

				}

				// 取入库单数量 inqty


				BigDecimal inqty = BigDecimal.ZERO;// 入库数量


				// 生成单据体行
				DynamicObject newentry = dailybillentry.addNew();
				newentry.set("cqhf_paydate",yesterday);
				newentry.set("cqhf_stand",row.get("cqhf_standard"));
				newentry.set("cqhf_materiel",row.get("material"));
				// addNew already counted the new row, so with 3 existing rows size and seq are 4.
				newentry.set("seq",dailybillentry.size());

				// 判断采购类型：cglx04代收取入库单入库量，其他取采购合同合同量
				if (row.get("purtype").equals("cglx04")){
					// 代收
					if(row.getBigDecimal("purinbillqty") != null){
						// Set only when the join found an inbound row; otherwise inqty stays 0 and
						// cqhf_inqty and cqhf_warehouse are left unset.
						inqty = row.getBigDecimal("purinbillqty");
						newentry.set("cqhf_inqty",row.get("purinbillqty"));
						newentry.set("cqhf_warehouse",row.get("warehouse"));
					}

				}else{
					// 采购
					if(row.getBigDecimal("qty") != null && dailybillentry.size() == 1){
						// For other purchase types, the contract's total aggregated quantity is
						// booked as inflow once, on the bill's first row.
						inqty = row.getBigDecimal("qty");
						newentry.set("cqhf_inqty",row.get("qty"));
					}
				}

				// 收出量
				newentry.set("cqhf_outqty",outqty);

				// 库存量 = 上一行库存量 + 入库数量 - 收出量
				BigDecimal amount = lastRow.getBigDecimal("cqhf_qty").add(inqty).subtract(outqty);
				// Example: last stock 100, inflow 20, outflow 12.5 gives 107.5.
				newentry.set("cqhf_qty",amount);

				// 计算金额、累计收取的日仓储费
					if (!yesterday.before(startfreeday) && (yesterday.before(endfreeday))) {
						// 在免存期内
						logger.info("在免存期内");
						newentry.set("cqhf_amount",0);
						newentry.set("cqhf_capacityamount",0);
					}else if (!yesterday.before(endfreeday)){
						logger.info("不在免存期内");
						// Yesterday at or after the first chargeable day: fee = stock × standard,
						// e.g. 107.5 × 0.1 = 10.75. With a previous cumulative of 40, the
						// cumulative fee becomes 50.75. If yesterday is before the window start,
						// neither field is set.
						newentry.set("cqhf_amount",amount.multiply(row.getBigDecimal("cqhf_standard")));
						newentry.set("cqhf_capacityamount",lastRow.getBigDecimal("cqhf_capacityamount").add(amount.multiply(row.getBigDecimal("cqhf_standard"))));
					}

				// 保存
				SaveServiceHelper.save(new DynamicObject[] { dailybillObj });

				// After the direct save, the "count" operation runs on the same object with a
				// fresh default option.
				OperateOption SaveOp = OperateOption.create();
				OperationServiceImpl operationService = new OperationServiceImpl();

				// 执行count操作
				operationService.localInvokeOperation("count", new DynamicObject[] { dailybillObj },
						SaveOp);


			}
			else
			{
				boolean ifadd = true;

				// 没有该合同的日仓储费核算单
				logger.info("新增日仓储费核算单");

				// 判断采购合同存储期：B时需有入库单才新增
				if (row.get("storageperiod").equals("B")){
					// A storage-period B contract gets a bill only once the day's inbound data
					// holds a row for it; the contract number is embedded in the filter
					// expression. A filter uses its set up, so each contract filters a fresh copy.
					DataSet purinSet = purinBill.copy().where("contractbillno = '"+ billno + "'");
					if (purinSet.isEmpty()){
						ifadd = false;
					}
				}

				if (ifadd){

					// 新建日仓储费核算单
					DynamicObject newdailybillObj = BusinessDataServiceHelper.newDynamicObject("cqhf_dailybill");

					// 从采购合同中取出数据
					newdailybillObj.set("cqhf_contract",billno);// 采购合同编号
					newdailybillObj.set("org",row.get("org"));// 企业
					newdailybillObj.set("cqhf_supplier",row.get("supplier"));// 供货单位
					newdailybillObj.set("cqhf_contractsub",row.get("contparties"));// 相对方主体
					newdailybillObj.set("cqhf_purindate",row.get("biztime"));// 入库日期
					newdailybillObj.set("cqhf_freeday",row.get("cqhf_freeday"));// 免存期
					newdailybillObj.set("cqhf_enddate",row.get("biztimeend"));// 合同结束日期
					newdailybillObj.set("billstatus","C");

					// 判断采购合同存储期：A从合同业务日期起算、B从取数日期起算
					//AB：决定存储期
					if (row.get("storageperiod").equals("A")){
						// Period A counts the free window from the contract's business date.
						startfreeday = row.getDate("biztime");
						// 免存期存储期
						newdailybillObj.set("cqhf_freestartday",startfreeday);

						// 存储期
						Date purindate = row.getDate("biztime");

						Calendar calendar = Calendar.getInstance();
						calendar.setTime(purindate);

						// 是否包含免期
						if(row.getBoolean("cqhf_include")){
							// 包含
							calendar.add(Calendar.DAY_OF_MONTH,freeday);
						}else {
							// Example: freeday 5 from day 10 gives first chargeable day 15 when
							// the free days are included, and 16 when they are not.
							calendar.add(Calendar.DAY_OF_MONTH,(freeday + 1));
						}
						endfreeday = calendar.getTime();

						newdailybillObj.set("cqhf_startdate",endfreeday);




					}else if (row.get("storageperiod").equals("B")){


						Date purindate = yesterday;

						// Period B counts from yesterday, so on the first run yesterday falls in
						// the free window. The exception is freeday 0 with include set: the end
						// then equals yesterday, and the fee is charged at once.
						startfreeday = yesterday;

						Calendar calendar = Calendar.getInstance();
						calendar.setTime(purindate);

						if(row.getBoolean("cqhf_include")){
							// 是否包含免期
							// 包含
							calendar.add(Calendar.DAY_OF_MONTH,freeday);
						}else {
							calendar.add(Calendar.DAY_OF_MONTH,(freeday + 1));
						}
						endfreeday = calendar.getTime();;
						newdailybillObj.set("cqhf_freestartday",yesterday);
						// 免存期存储期
						newdailybillObj.set("cqhf_startdate",endfreeday);

					}

					// ----------------添加单据体行----------------

					DynamicObjectCollection entryentity = newdailybillObj.getDynamicObjectCollection("entryentity");
					// The new bill gets exactly one entry; with no previous row, stock is inflow
					// minus outflow and the cumulative fee equals the day's fee.
					DynamicObject entryObj = entryentity.addNew();



					// 取过磅单净重
					QFilter weighingStartDateQtr = new QFilter("biztime",">=",startDate);
					QFilter weighingEndDateQtr = new QFilter("biztime","<=",endDate);
					QFilter lyhtbh = new QFilter("entryentity.cqhf_htbh","=",billno);
					QFilter weighingStatusQtr = new QFilter("billstatus","=","C");
					QFilter weighingAllQtr = lyhtbh.and(weighingStatusQtr).and(weighingStartDateQtr).and(weighingEndDateQtr);
					String weighingBillFields = "entryentity.cqhf_htbh as weighingbillno," +
							"biztime as weighingbiztime," +
							"ycnetqty as netwbqty1," +
							"cqhf_wl as material";
					DataSet weighingBillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sd_weighingbill",
							weighingBillFields, weighingAllQtr.toArray(), null);
					weighingBillSet = weighingBillSet.groupBy(new String[]{"weighingbillno","material"}).sum("netwbqty1").finish();
					BigDecimal outqty = BigDecimal.ZERO;// 收出量

					if(!weighingBillSet.isEmpty()){
						// 有
						logger.info("日期内有该采购合同的过磅单");
						// 取物料相同的过磅单（当日合计），净重换算为吨
						for (Row weighingRow:weighingBillSet){
							if (weighingRow.get("material").equals(row.get("material"))){
								outqty = weighingRow.getBigDecimal("netwbqty1");
								outqty = outqty.divide(BigDecimal.valueOf(1000));
								logger.info("过磅单净重:"+outqty);
								break;
							}
						}

					}

					// 取入库单数量 inqty


					BigDecimal inqty = BigDecimal.ZERO;// 入库数量


					// 生成单据体行
					entryObj.set("cqhf_paydate",yesterday);
					entryObj.set("cqhf_stand",row.get("cqhf_standard"));
					entryObj.set("cqhf_materiel",row.get("material"));
					entryObj.set("seq",1);


					// 判断采购类型：cglx04代收取入库单入库量，其他取采购合同合同量
					if (row.get("purtype").equals("cglx04")){
						// 代收
						logger.info("采购类型为代收");
						if(row.getBigDecimal("purinbillqty") != null){
							inqty = row.getBigDecimal("purinbillqty");
							logger.info("入库数量:"+inqty);
							entryObj.set("cqhf_inqty",row.get("purinbillqty"));
							entryObj.set("cqhf_warehouse",row.get("warehouse"));
						}

					}else{
						// 采购
						logger.info("采购类型为其他");
						if(row.getBigDecimal("qty") != null){
							inqty = row.getBigDecimal("qty");
							logger.info("入库数量:"+inqty);
							entryObj.set("cqhf_inqty",row.get("qty"));
						}
					}

					// 收出量
					entryObj.set("cqhf_outqty",outqty);

					// 库存量 = 入库数量 - 收出量
					BigDecimal amount = inqty.subtract(outqty);
					// Example: inflow 50 and outflow 12.5 give stock 37.5.
					entryObj.set("cqhf_qty",amount);

					// 计算金额、累计收取的日仓储费
					if (!yesterday.before(startfreeday) && (yesterday.before(endfreeday))) {
						// 在免存期内
						logger.info("在免存期内");
						entryObj.set("cqhf_amount",0);
						entryObj.set("cqhf_capacityamount",0);
					}else if (!yesterday.before(endfreeday)){
						// 不在免存期内
						logger.info("不在免存期内");
						entryObj.set("cqhf_amount",amount.multiply(row.getBigDecimal("cqhf_standard")));
						// With no earlier row, the cumulative amount equals this day's amount.
						entryObj.set("cqhf_capacityamount",amount.multiply(row.getBigDecimal("cqhf_standard")));
					}


					// The new bill is stored through the "save" operation rather than
					// SaveServiceHelper. "count" then runs on that same object.
					OperateOption SaveOp = OperateOption.create();
					OperationServiceImpl operationService = new OperationServiceImpl();

					// 保存
					operationService.localInvokeOperation("save", new DynamicObject[] { newdailybillObj },
							SaveOp);

					// 执行count操作
					operationService.localInvokeOperation("count", new DynamicObject[] { newdailybillObj },
							SaveOp);

				}

			}

		}

	}
}
