/*
 * Runs as a scheduled job that keeps a daily balance and interest ledger per purchase contract. It
 * queries filtered purchase contracts, yesterday's payment bills of one payment type, and pricing
 * bills holding an entry dated yesterday, then joins them with the platform DataSet API. Each
 * pricing bill found gets one new entry row: the previous balance plus yesterday's payment minus
 * yesterday's settlement amount, and interest on that balance. Payment rows whose contract was not
 * recorded in the first loop then each start a new pricing bill. The first loop must run before
 * the second, because it fills the list that the second one checks.
 */
package cqhf.hzsw.scmc.costplan.task;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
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
 * Scheduled task; execute does the whole run in one pass, and the class keeps no state besides the
 * shared logger.
 */
public class PricingBillTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(PricingBillTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("点价费用核算单定时任务");
        // today keeps the current clock time and is stamped as the payment date on every entry row
        // this task writes.
        Calendar now = Calendar.getInstance();
        Date today = now.getTime();
        now.add(Calendar.DATE, -1);//前一天日期
        // yesterday is the same clock time one day earlier, so a run at 08:15 gives 08:15 the day
        // before; it only caps contract business dates, while the range below bounds the other
        // queries.
        Date yesterday = now.getTime();

        now.set(Calendar.HOUR_OF_DAY, 0);                // 设置小时
        now.set(Calendar.MINUTE, 0);                // 设置分钟
        now.set(Calendar.SECOND, 0);                // 设置秒
        now.set(Calendar.MILLISECOND, 0);            // 设置毫秒

        // The same Calendar is reused after the day shift, so startDate is yesterday at
        // 00:00:00.000.
        Date startDate = now.getTime();//昨天零点

        now.set(Calendar.HOUR_OF_DAY, 23);                // 设置小时23点
        now.set(Calendar.MINUTE, 59);                // 设置分钟
        now.set(Calendar.SECOND, 59);                // 设置秒

        // Milliseconds were already zeroed above, so endDate is yesterday at 23:59:59.000.
        Date endDate = now.getTime();//昨天23点59分59秒


        //过滤条件：单据状态、费用类型008、生效状态、关闭状态、终止状态、业务日期不晚于前一天、物料分组06
        QFilter billstatusQtr = new QFilter("billstatus", "=", "C");
        // Follows the multi-select cost plan field to each plan's cost type number; a contract
        // matches when any linked plan carries that code.
        QFilter costplanQtr = new QFilter("cqhf_costplan.fbasedataid.cqhf_costtype.number", "=", "008");
        QFilter validstatusQtr = new QFilter("validstatus", "=", "B");
        QFilter closestatusQtr = new QFilter("closestatus", "=", "A");
        QFilter terminatestatusQtr = new QFilter("terminatestatus", "=", "A");
        QFilter endDateQtr = new QFilter("biztime", "<=", yesterday);
        // This condition is on the entry-level material, so it filters individual contract lines
        // rather than whole contracts.
        QFilter materialQtr = new QFilter("billentry.material.masterid.group.number", "=", "06");

        QFilter allQtr = closestatusQtr.and(terminatestatusQtr).and(endDateQtr).and(validstatusQtr).and(costplanQtr).and(materialQtr).and(billstatusQtr);

        //采购合同字段
        String selectFields = "billno,org.id as org,supplier.id as supplier,contparties.id as contparties,biztime,currency.id as currency,type.id as type," +
                "billentry.price as pricefield,cqhf_costplan.fbasedataid.cqhf_pricrate as cqhf_pricrate,billentry.material.masterid as material,billentry.qty as qty";

        //采购合同表
        DataSet conmSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "conm_purcontract", selectFields, allQtr.toArray(), null);

        //采购合同根据合同单号分组
        conmSet = conmSet.groupBy(new String[]{"billno", "org", "supplier", "contparties", "biztime", "currency", "type",
                "pricefield", "cqhf_pricrate", "material"}).sum("qty").finish();

        // By here, contract lines sharing all ten group keys have been merged with qty summed,
        // giving one row per contract, material and price.
        logger.info("采购合同是否为空:" + conmSet.isEmpty());

        //预付款
        QFilter paymentTypeQtr = new QFilter("paymenttype.number", "=", "202");
        QFilter payBillStartDateQtr = new QFilter("bizdate", ">=", startDate);
        QFilter payBillEndDateQtr = new QFilter("bizdate", "<=", endDate);
        QFilter payBillStatusQtr = new QFilter("billstatus", "=", "D");

        QFilter allPayBillQtr = payBillEndDateQtr.and(paymentTypeQtr).and(payBillStartDateQtr).and(payBillStatusQtr);

        //预付款出款单
        String payBillFields = "entry.conbillnumber as contractbillno,to_char(bizdate,'YYYY-MM-DD') as payBillbiztime,entry.e_actamt as e_actamt,entry.e_material as material";
        // The business date is converted to a YYYY-MM-DD string, so the grouping below treats the
        // whole day as one key.
        DataSet payBilllSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_paybill", payBillFields, allPayBillQtr.toArray(), null);

        //预付款出款单根据合同单号分组
        payBilllSet = payBilllSet.groupBy(new String[]{"contractbillno", "payBillbiztime", "material"}).sum("e_actamt").finish();

        // After grouping, e_actamt holds one summed amount per contract number, day and material.
        logger.info("付款处理是否为空:" + payBilllSet.isEmpty());

        //预付款出款单按合同号和物料左连接采购合同
        DataSet paySet = payBilllSet.leftJoin(conmSet)
                .on("contractbillno", "billno")
                .on("material", "material")
                .select(new String[]{"contractbillno", "payBillbiztime", "e_actamt"},
                        new String[]{"billno", "org", "supplier", "contparties", "biztime", "currency", "type",
                                "material", "pricefield", "cqhf_pricrate", "qty"})
                .finish();

        //去掉关联合同单号为空的行
        paySet = paySet.where("billno is not null");

        // The left join on contract number and material, followed by the billno filter, keeps only
        // payment rows that matched a contract line. Unmatched payments therefore never create or
        // extend a bill.
        logger.info("付款处理关联采购合同是否为空:" + paySet.isEmpty());
        /**
         *  paySet有新增的单据数据，有更新的单据数据
         */

        //新的单据数据
        DataSet addPaySet = paySet.copy();

        //前一天点价费用核算单
        QFilter pricingstatusQtr = new QFilter("billstatus", "=", "C");
        // A pricing bill is picked up when any of its entry rows has a payment date within
        // yesterday, which is the date this task stamps on the rows it writes.
        QFilter pricingbillStartDateQtr = new QFilter("entryentity.cqhf_paymentdate", ">=", startDate);
        QFilter pricingbillEndDateQtr = new QFilter("entryentity.cqhf_paymentdate", "<=", endDate);

        QFilter pricingbillAllQtr = pricingstatusQtr.and(pricingbillStartDateQtr).and(pricingbillEndDateQtr);

        // cqhf_contract holds the contract number, the value matched against the payment's
        // contract number in the join below.
        String pricingBillFields = "cqhf_contract as pricingcontract,entryentity.cqhf_paymentdate as pricingbiztime,entryentity.cqhf_material as pricingmaterial,entryentity.cqhf_paybalance as cqhf_paybalance";
        DataSet pricingBillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cqhf_pricingbill", pricingBillFields, pricingbillAllQtr.toArray(), null);

        // Grouping by contract, day and material gives one row per distinct material, and each of
        // those rows later appends its own entry.
        pricingBillSet = pricingBillSet.groupBy(new String[]{"pricingcontract", "pricingbiztime", "pricingmaterial"}).sum("cqhf_paybalance").finish();

        logger.info("前一天点价费用核算单是否为空:" + pricingBillSet.isEmpty());


        //前一天点价费用核算单左连接预付款（已关联采购合同）
        DataSet payAndPricingSet = pricingBillSet.leftJoin(paySet)
                .on("pricingcontract", "contractbillno")
                .select(new String[]{"pricingcontract", "pricingbiztime", "cqhf_paybalance","pricingmaterial"},
                        new String[]{"contractbillno", "payBillbiztime", "material", "e_actamt",
                                "org", "supplier", "contparties", "biztime", "currency", "type",
                                "pricefield", "cqhf_pricrate", "qty"})
                .finish();

        // The join matches on contract number only, so one pricing row meets every payment row of
        // that contract. Rows with no payment keep null payment and contract fields.
        logger.info("点价费用核算单关联付款处理(已关联采购合同)是否为空:" + payAndPricingSet.isEmpty());

        // Filled only for joined rows that carried a payment; the second loop skips these contract
        // numbers so they do not also get a new bill.
        List<String> billnos = new ArrayList<String>();//关联上的合同单号

        // Each joined row loads, extends and saves its bill inside its own iteration.
        for (Row row : payAndPricingSet) {

            //合同单号
            String billno = row.getString("pricingcontract");
            logger.info("合同号" + billno);
            QFilter billnoQtr = new QFilter("cqhf_contract", "=", billno);
            // Looks the bill up by contract number alone, without the status or date conditions of
            // the query above.
            DynamicObject pricingBillObj = BusinessDataServiceHelper.loadSingle("cqhf_pricingbill", new QFilter[]{billnoQtr});

            if (pricingBillObj == null) {
                continue;
            } else {
                DynamicObjectCollection pricingBillentry = pricingBillObj.getDynamicObjectCollection("entryentity");

                //点价费用核算单中最新一行
                DynamicObject lastRow = pricingBillentry.get(pricingBillentry.size() - 1);

                // Added before the branch below, so both the zero path and the full path save the
                // bill with exactly one extra row.
                DynamicObject newentry = pricingBillentry.addNew();
                //预付款

                //默认为0；余额和预付款均为0时只记一行零余额（使该单留在次日的核算中），不再计算结算和利息


                BigDecimal payment = BigDecimal.ZERO;

                // A null amount means no payment joined for this contract; payment then stays zero
                // and the contract is not added to billnos.
                if (row.getBigDecimal("e_actamt") != null) {
                    payment = row.getBigDecimal("e_actamt");
                    billnos.add(row.getString("contractbillno"));
                    logger.info("有预付款，金额：" + payment);
                }


                // compareTo is used rather than equals, so a scale difference such as 0.00 versus
                // 0 still counts as zero.
                if (lastRow.getBigDecimal("cqhf_paybalance").compareTo(BigDecimal.ZERO) == 0 & payment.compareTo(BigDecimal.ZERO) == 0) {
                    logger.info("没有预付款和余额金额：");
                    newentry.set("cqhf_usagerate", lastRow.getBigDecimal("cqhf_usagerate"));
                    newentry.set("cqhf_paymentdate", today);
                    // seq is read after addNew, so it is the new row's 1-based position; with
                    // three existing rows it becomes 4.
                    newentry.set("seq", pricingBillentry.size());
                    SaveServiceHelper.save(new DynamicObject[]{pricingBillObj});
                    continue;
                }


                //采购原糠结算单
                QFilter purBillStatusQtr = new QFilter("billstatus", "=", "C");
                QFilter purStartDateQtr = new QFilter("cqhf_date", ">=", startDate);
                QFilter purEndDateQtr = new QFilter("cqhf_date", "<=", endDate);
                // Matches settlement bills in status C, dated yesterday, that reference this
                // contract in any entry row.
                QFilter purbillnoQtr = new QFilter("entryentity.cqhf_conbillnumber", "=", billno);

                QFilter pursettlementQtr = purBillStatusQtr.and(purStartDateQtr).and(purEndDateQtr).and(purbillnoQtr);
                String pursettlementFields = "entryentity.cqhf_conbillnumber as contractbillno,to_char(cqhf_date,'YYYY-MM-DD') as purdate,entryentity.cqhf_subafteramount as subafteramount,entryentity.cqhf_material as material";
                DataSet pursettlementSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cqhf_pursettlement", pursettlementFields, pursettlementQtr.toArray(), null);
                // Sums subafteramount per contract and day; with the date fixed to one day, this
                // normally gives a single row.
                pursettlementSet = pursettlementSet.groupBy(new String[]{"contractbillno", "purdate"}).sum("subafteramount").finish();

                //默认为0
                BigDecimal pricingPrice = BigDecimal.ZERO;//采购原糠结算点价金额
                if (!pursettlementSet.isEmpty()) {
                    logger.info("有合同采购原糠结算单(点价)");
                    // The break means only the first row is used; its sum is both the paid amount
                    // on the new entry and the amount subtracted from the balance.
                    for (Iterator<Row> iterator = pursettlementSet.iterator(); iterator.hasNext(); ) {
                        Row purRow = iterator.next();
                        pricingPrice = purRow.getBigDecimal("subafteramount");
                        logger.info("点价金额：" + pricingPrice);
                        newentry.set("cqhf_paymententry", pricingPrice);//实付金额
                        break;
                    }
                }
                //使用利率(%)
                newentry.set("cqhf_usagerate",lastRow.getBigDecimal("cqhf_usagerate"));

                //余额=上一行的余额+预付款-采购原糠结算点价金额
                BigDecimal balance = lastRow.getBigDecimal("cqhf_paybalance").add(payment).subtract(pricingPrice);
                // Example: previous balance 50000, payment 20000 and settlement 30000 give 40000.
                // The balance goes negative when settlements exceed it.
                newentry.set("cqhf_paybalance", balance);//原糠款余额


                //货款计息=余额*使用利率/360（单位元）
                BigDecimal interest = balance.multiply((lastRow.getBigDecimal("cqhf_usagerate").divide(BigDecimal.valueOf(100)))).divide(BigDecimal.valueOf(360), 2, RoundingMode.HALF_UP);


                // Interest is balance × rate/100 ÷ 360, rounded to 2 places half up, so 40000 at
                // rate 3.6 gives 40000 × 0.036 / 360 = 4.00. The rate comes from the previous row,
                // not the contract.
                newentry.set("cqhf_interest", interest);//货款计息
                // The unpaid total is set to this row's interest alone, not added to earlier rows.
                newentry.set("cqhf_unpaidamount", interest);//计息未支付总金额
                newentry.set("cqhf_material", row.get("material"));//物料
                newentry.set("cqhf_usagerate", lastRow.getBigDecimal("cqhf_usagerate"));
                newentry.set("cqhf_paymentdate", today);
                newentry.set("seq", pricingBillentry.size());
                // Saved once per joined row, so a contract appearing in several joined rows is
                // reloaded and extended that many times.
                SaveServiceHelper.save(new DynamicObject[]{pricingBillObj});
            }

        }

        //新增合同单号
        for (Row row : addPaySet) {
            // addPaySet holds the same payment rows as paySet; contracts already extended with a
            // payment in the first loop are skipped.
            if (billnos.contains(row.getString("contractbillno"))) {
                continue;
            }
            String billno = row.getString("contractbillno");
            logger.info("新增单据合同号：" + billno);
            // Each remaining payment row creates its own bill, so a contract with payments for two
            // materials yields two bills.
            DynamicObject newPricingBillObj = BusinessDataServiceHelper.newDynamicObject("cqhf_pricingbill");
            newPricingBillObj.set("cqhf_contract", billno); //合同单号
            newPricingBillObj.set("org", row.get("org"));//归属公司
            newPricingBillObj.set("cqhf_purchaseorg", row.get("org"));//归属公司
            newPricingBillObj.set("cqhf_supplier", row.get("supplier"));//供应商
            newPricingBillObj.set("cqhf_contparties", row.get("contparties"));//客户
            newPricingBillObj.set("cqhf_date", row.get("biztime"));//日期
            newPricingBillObj.set("cqhf_unitprice", row.get("pricefield"));//定单价
            newPricingBillObj.set("cqhf_contracttype", row.get("type"));//合同类型
            newPricingBillObj.set("cqhf_currency", row.get("currency"));//币别
            // Created directly in status C, the status the pricing bill query requires. With
            // today's payment date, the bill falls in the next day's yesterday window.
            newPricingBillObj.set("billstatus", "C");

            DynamicObjectCollection entryentity = newPricingBillObj.getDynamicObjectCollection("entryentity");
            // The first entry row has no previous balance, so the balance starts from this payment
            // alone.
            DynamicObject entryObj = entryentity.addNew();
            //预付款
            BigDecimal payment = row.getBigDecimal("e_actamt");  //预付款
            entryObj.set("cqhf_behalfamount", payment);//代付款金额


            //采购原糠结算单
            QFilter purBillStatusQtr = new QFilter("billstatus", "=", "C");
            QFilter purStartDateQtr = new QFilter("cqhf_date", ">=", startDate);
            QFilter purEndDateQtr = new QFilter("cqhf_date", "<=", endDate);
            QFilter purbillnoQtr = new QFilter("entryentity.cqhf_conbillnumber", "=", billno);

            QFilter pursettlementQtr = purBillStatusQtr.and(purStartDateQtr).and(purEndDateQtr).and(purbillnoQtr);
            String pursettlementFields = "entryentity.cqhf_conbillnumber as contractbillno,to_char(cqhf_date,'YYYY-MM-DD') as purdate,entryentity.cqhf_subafteramount as subafteramount,entryentity.cqhf_material as material";
            DataSet pursettlementSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cqhf_pursettlement", pursettlementFields, pursettlementQtr.toArray(), null);
            pursettlementSet = pursettlementSet.groupBy(new String[]{"contractbillno", "purdate"}).sum("subafteramount").finish();

            //默认为0
            BigDecimal pricingPrice = BigDecimal.ZERO;
            if (!pursettlementSet.isEmpty()) {
                logger.info("有合同采购原糠结算单(点价)");
                for (Iterator<Row> iterator = pursettlementSet.iterator(); iterator.hasNext(); ) {
                    Row purRow = iterator.next();
                    pricingPrice = purRow.getBigDecimal("subafteramount");
                    logger.info("点价金额" + pricingPrice);
                    entryObj.set("cqhf_paymententry", pricingPrice);
                    break;
                }
            }
            //余额=预付款-采购原糠结算点价金额
            BigDecimal balance = payment.subtract(pricingPrice);
            // Example: payment 20000 and settlement 5000 give 15000.
            entryObj.set("cqhf_paybalance", balance);//原糠款余额


            //货款计息=余额*定息(%)/360
            BigDecimal interest = balance.multiply((row.getBigDecimal("cqhf_pricrate").divide(BigDecimal.valueOf(100)))).divide(BigDecimal.valueOf(360), 2, RoundingMode.HALF_UP);

            // Same formula as for appended rows but with the contract's rate: 15000 at 7.2 gives
            // 15000 × 0.072 / 360 = 3.00.
            entryObj.set("cqhf_interest", interest);//货款计息
            entryObj.set("cqhf_unpaidamount", interest);//计息未支付总金额
            entryObj.set("cqhf_material", row.get("material"));//物料
            // Stored on the row because later runs read the rate from the newest entry, so the
            // contract's rate keeps applying.
            entryObj.set("cqhf_usagerate", row.get("cqhf_pricrate"));
            entryObj.set("cqhf_paymentdate", today);//计息日期和付款日期
            OperateOption SaveOp = OperateOption.create();
            OperationServiceImpl operationService = new OperationServiceImpl();
            // New bills go through the platform's save operation with default options, while
            // existing bills are written with SaveServiceHelper.save.
            operationService.localInvokeOperation("save", new DynamicObject[]{newPricingBillObj}, SaveOp);

        }
    }
}
