/*
 * Records daily fund-occupation interest on a capital bill for each qualifying purchase contract,
 * using today's date as the window. For every contract matched by the filters, it sums that
 * contract's receipt-bill amounts and payment-bill payable amounts for the day. Each resulting row
 * gives a balance, and from that balance and the cost plan's fund period it derives two interest
 * figures. These are written as a new entry row on the contract's capital bill. If no capital bill
 * exists for the contract, one is created from the contract's header fields. Existing bills are
 * saved only when a row was added, whereas new bills are always saved.
 */
package cqhf.hzsw.scmc.costplan.task;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FundOccupationTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(FundOccupationTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The pattern formats today's window boundaries to strings here, and the receipt and
        // payment date filters parse them back.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//24小时制
        // 获取当天的年，月，日
        Calendar cal_1 = Calendar.getInstance();//获取当前日期
        // Unlike the delay task, there is no day offset here, so the window is the current day,
        // 00:00:00.000 through 23:59:59.000.
        cal_1.set(Calendar.HOUR_OF_DAY, 00);
        cal_1.set(Calendar.MINUTE, 00);
        cal_1.set(Calendar.SECOND, 00);
        cal_1.set(Calendar.MILLISECOND, 0);
        Date startDate = cal_1.getTime();
        cal_1.set(Calendar.HOUR_OF_DAY, 23);
        cal_1.set(Calendar.MINUTE, 59);
        cal_1.set(Calendar.SECOND, 59);
        Date endDate =cal_1.getTime();
        // 当天0点0分0秒
        String startDateTime = sdf.format(startDate);
        // 当天23点59分59秒
        String endDateTime = sdf.format(endDate);


        //过滤条件
        //找出单据状态为C、成本类型为003、生效状态为B、物料分组为06的采购合同
        QFilter billstatusQtr = new QFilter("billstatus", "=", "C");

        QFilter costplanQtr = new QFilter("cqhf_costplan.fbasedataid.cqhf_costtype.number","=","003");

        QFilter validstatusQtr = new QFilter("validstatus","=","B");

        QFilter materialQtr = new QFilter("billentry.material.masterid.group.number", "=","06");

        // These are the same filters as the delay task, except that the cost type number here is
        // 003 instead of 007.
        QFilter allQtr=billstatusQtr.and(costplanQtr).and(validstatusQtr).and(materialQtr);

        // Because billentry columns are selected, a contract yields one row per matching entry
        // (and cost plan row); the loop below takes only the first row of each contract. The fund
        // value from the cost plan becomes storageperiod, the multiplier in the interest formula.
        String selectFields = "billno,org.id as org,supplier.id as supplier,contparties.id as contparties,biztime,cqhf_costplan.fbasedataid.number as costplannumber,cqhf_costplan.fbasedataid.cqhf_fund as storageperiod,billentry.material as material,billentry.qty as qty,type.id as type";

        //选出合同单的流水号，采购单位，供应商，签约主体，获取日期，物料，数量，类型（表体），仓储月份数
        DataSet conmSet =QueryServiceHelper.queryDataSet(this.getClass().getName(),"conm_purcontract", selectFields, allQtr.toArray(),null);

        // isEmpty and iteration run on a copy of the contract result set.
        DataSet conmSetCopy = conmSet.copy();

        if(!conmSetCopy.isEmpty()){
            Iterator<Row> iterator=conmSetCopy.iterator();
            Set<String> billnos = new HashSet<>();

            while(iterator.hasNext()) {
                Row row = iterator.next();

                String billno =row.getString("billno");
                if (!billnos.add(billno)) {
                    continue;
                }

                //带出字段到资金占用主表

                Long org = row.getLong("org");

                Long supplier = row.getLong("supplier");

                Long contparties = row.getLong("contparties");

                Long type=row.getLong("type");


                // This value is used directly in multiplication further down, so every matched
                // contract must supply it from its cost plan.
                BigDecimal fund=row.getBigDecimal("storageperiod");

                //根据合同单对应的流水号找到资金占用单，如果存在进行表体分配
                QFilter billnoQtr = new QFilter("cqhf_contract", "=", billno);

                // Finds the capital bill whose contract field equals this contract number. The
                // result decides whether rows are appended to an existing bill or a new bill is
                // built.
                DynamicObject  capitalbillObj =BusinessDataServiceHelper.loadSingle("cqhf_capitalbill","entryentity.cqhf_paydate,entryentity.cqhf_payamount,entryentity.cqhf_fund,entryentity.seq,entryentity.cqhf_grainamount,entryentity,cqhf_interest," +
                        "entryentity.cqhf_balance,entryentity.cqhf_interest,entryentity.cqhf_balance,entryentity.cqhf_nopayamount",new QFilter[]{billnoQtr});
                if(capitalbillObj!=null){
                    QFilter recestartDateQtr=null;
                    QFilter receendDateQtr=null;
                    try {
                        // The receipt-bill window is applied to cqhf_date, while the payment-bill
                        // window below uses bizdate.
                        recestartDateQtr = new QFilter("cqhf_date", ">=",sdf.parse(startDateTime));
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                    try {
                        receendDateQtr = new QFilter("cqhf_date", "<=",sdf.parse(endDateTime));
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                    //对合同号进行过滤比较
                    QFilter contractQtr = new QFilter("cqhf_contract", "=",billno);
                    //抽选实际收款单当天的日流水中累计金额
                    String receipFields = "cqhf_contract as contract,entryentity.cqhf_amount as amount ";

                    //根据合同和时间筛选符合要求的行
                    DataSet receiptbillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cqhf_receiptbill", receipFields, recestartDateQtr.and(receendDateQtr).and(contractQtr).toArray(),null);
                    //根据合同号汇总金额
                    receiptbillSet = receiptbillSet.groupBy(new String[]{"contract"})
                            .sum("amount", "amount")
                            .finish();

                    // The payment-bill query repeats the window on bizdate and matches by the
                    // contract number on its entries. It is then summed per contract, so several
                    // payments in one day collapse into one payableamt.
                    QFilter casstartDateQtr=null;
                    QFilter casendDateQtr=null;
                    try {
                        casstartDateQtr = new QFilter("bizdate", ">=",sdf.parse(startDateTime));
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                    try {
                        casendDateQtr = new QFilter("bizdate", "<=",sdf.parse(endDateTime));
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }

                    //对合同号进行过滤比较
                    QFilter casContractQtr = new QFilter("entry.contractnumber", "=",billno);

                    //抽选付款单当天的应付金额
                    String casFields = "entry.contractnumber as contract,entry.e_payableamt as payableamt ";

                    //根据合同和时间筛选符合要求的行
                    DataSet casbillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cas_paybill", casFields, casstartDateQtr.and(casendDateQtr).and(casContractQtr).toArray(),null);

                    //根据合同号汇总金额
                    casbillSet = casbillSet.groupBy(new String[]{"contract"})
                            .sum("payableamt", "payableamt")
                            .finish();

                    // Receipts drive the join, so a day with payments but no receipts for this
                    // contract yields no row and no entry. A day with receipts but no payments
                    // yields a null payableamt, which is treated as zero below.
                    receiptbillSet = receiptbillSet.leftJoin(casbillSet)
                            .on("contract","contract")
                            .select(new String[]{"amount","payableamt"}).finish();

                    DataSet receiptbillSetCopy = receiptbillSet.copy();
                    // After grouping by contract and filtering to one contract number, this set
                    // holds at most one row, so each pass adds at most one entry.
                    if(!receiptbillSetCopy.isEmpty()){
                        Iterator<Row> receiptIterator=receiptbillSetCopy.iterator();
                        while(receiptIterator.hasNext()) {
                            Row receiptrow = receiptIterator.next();
                            // A missing receipt sum counts as zero, so the balance can never be
                            // computed from a null.
                            BigDecimal grainamount =receiptrow.getBigDecimal("amount")!=null? receiptrow.getBigDecimal("amount"):BigDecimal.ZERO;
                            // 根据分录列表标识获得分录列表
                            DynamicObjectCollection entryentity = capitalbillObj.getDynamicObjectCollection("entryentity");
                            BigDecimal payableamt =receiptrow.getBigDecimal("payableamt")!=null? receiptrow.getBigDecimal("payableamt"):BigDecimal.ZERO;
                            // Daily net occupation is receipts minus payables. For example, 50000
                            // received and 14000 paid gives a balance of 36000; if payables exceed
                            // receipts, the balance is negative.
                            BigDecimal balance = grainamount.subtract(payableamt);
                            // 创建分录
                            DynamicObject entryObj = entryentity.addNew();

                            entryObj.set("cqhf_paydate", startDate);
                            entryObj.set("cqhf_grainamount", grainamount);
                            // The fund period is copied onto the row next to the amounts, so the
                            // interest on each row can be traced back to its inputs.
                            entryObj.set("cqhf_fund", fund);
                            entryObj.set("seq", entryentity.size());
                            entryObj.set("cqhf_payamount", payableamt);
                            // Interest is the balance times the fund value times 0.01, over a
                            // 360-day year, rounded half-up to 2 decimals. For example, 36000 × 2
                            // × 0.01 / 360 = 2.00. The same figure is stored in cqhf_nopayamount
                            // on the next lines.
                            entryObj.set("cqhf_interest", balance.multiply(fund).multiply(BigDecimal.valueOf(0.01)).divide(BigDecimal.valueOf(360L), 2, RoundingMode.HALF_UP));
                            entryObj.set("cqhf_balance", balance);
                            entryObj.set("cqhf_nopayamount", balance.multiply(fund).multiply(BigDecimal.valueOf(0.01)).divide(BigDecimal.valueOf(360L), 2, RoundingMode.HALF_UP));

                        }
                        // Existing capital bills are saved only when the joined set had a row, so
                        // a day with no receipts leaves the bill untouched.
                        SaveServiceHelper.save(new DynamicObject[]{capitalbillObj});
                    }
                }else {
                    // With no capital bill for the contract, a new one is built from the contract
                    // row and dated with the start of today. The header fields come from the same
                    // contract row that the filters selected.
                    DynamicObject  newcapitalbillObj =BusinessDataServiceHelper.newDynamicObject("cqhf_capitalbill");
                    newcapitalbillObj.set("cqhf_biztime",startDate);
                    newcapitalbillObj.set("org",org);
                    newcapitalbillObj.set("cqhf_contract",billno);
                    newcapitalbillObj.set("cqhf_supplier",supplier);
                    newcapitalbillObj.set("cqhf_contractsub",contparties);
                    newcapitalbillObj.set("cqhf_type",type);
                    newcapitalbillObj.set("cqhf_currency", Long.valueOf("1"));
                    newcapitalbillObj.set("billstatus","C");
                    // The receipt and payment queries repeat the existing-bill branch exactly, now
                    // feeding rows into the new bill.
                    QFilter recestartDateQtr=null;
                    QFilter receendDateQtr=null;
                    try {
                        recestartDateQtr = new QFilter("cqhf_date", ">=",sdf.parse(startDateTime));
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                    try {
                        receendDateQtr = new QFilter("cqhf_date", "<=",sdf.parse(endDateTime));
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                    //对合同号进行过滤比较
                    QFilter contractQtr = new QFilter("cqhf_contract", "=",billno);
                    //抽选实际收款单当天的日流水中累计金额
                    String receipFields = "cqhf_contract as contract,entryentity.cqhf_amount as amount ";

                    //根据合同和时间筛选符合要求的行
                    DataSet receiptbillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cqhf_receiptbill", receipFields, recestartDateQtr.and(receendDateQtr).and(contractQtr).toArray(),null);
                    //根据合同号汇总金额
                    receiptbillSet = receiptbillSet.groupBy(new String[]{"contract"})
                            .sum("amount", "amount")
                            .finish();

                    QFilter casstartDateQtr=null;
                    QFilter casendDateQtr=null;
                    try {
                        casstartDateQtr = new QFilter("bizdate", ">=",sdf.parse(startDateTime));
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                    try {
                        casendDateQtr = new QFilter("bizdate", "<=",sdf.parse(endDateTime));
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }

                    //对合同号进行过滤比较
                    QFilter casContractQtr = new QFilter("entry.contractnumber", "=",billno);

                    //抽选付款单当天的应付金额
                    String casFields = "entry.contractnumber as contract,entry.e_payableamt as payableamt ";

                    //根据合同和时间筛选符合要求的行
                    DataSet casbillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cas_paybill", casFields, casstartDateQtr.and(casendDateQtr).and(casContractQtr).toArray(),null);

                    //根据合同号汇总金额
                    casbillSet = casbillSet.groupBy(new String[]{"contract"})
                            .sum("payableamt", "payableamt")
                            .finish();

                    // Same receipts-driven join as before, so payment-only days produce no entry
                    // row.
                    receiptbillSet = receiptbillSet.leftJoin(casbillSet)
                            .on("contract","contract")
                            .select(new String[]{"amount","payableamt"}).finish();

                    DataSet receiptbillSetCopy = receiptbillSet.copy();
                    // If no receipt matched today, the new bill gets no entry rows but still
                    // reaches the save below.
                    if(!receiptbillSetCopy.isEmpty()){
                        Iterator<Row> receiptIterator=receiptbillSetCopy.iterator();
                        while(receiptIterator.hasNext()) {
                            Row receiptrow = receiptIterator.next();
                            BigDecimal grainamount =receiptrow.getBigDecimal("amount")!=null? receiptrow.getBigDecimal("amount"):BigDecimal.ZERO;
                            // 根据分录列表标识获得分录列表
                            DynamicObjectCollection entryentity = newcapitalbillObj.getDynamicObjectCollection("entryentity");
                            BigDecimal payableamt =receiptrow.getBigDecimal("payableamt")!=null? receiptrow.getBigDecimal("payableamt"):BigDecimal.ZERO;
                            BigDecimal balance = grainamount.subtract(payableamt);
                            // 创建分录
                            DynamicObject entryObj = entryentity.addNew();

                            entryObj.set("cqhf_paydate", startDate);
                            entryObj.set("cqhf_grainamount", grainamount);
                            entryObj.set("cqhf_fund", fund);
                            // Only one row can be added to a new bill in a run, so its sequence is
                            // fixed at 1.
                            entryObj.set("seq", Long.valueOf("1"));
                            entryObj.set("cqhf_payamount", payableamt);
                            // Same formula as the existing-bill branch: balance times fund value
                            // times 0.01, divided by 360, rounded half-up to 2 decimals.
                            entryObj.set("cqhf_interest", balance.multiply(fund).multiply(BigDecimal.valueOf(0.01)).divide(BigDecimal.valueOf(360L), 2, RoundingMode.HALF_UP));
                            entryObj.set("cqhf_balance", balance);
                            entryObj.set("cqhf_nopayamount", balance.multiply(fund).multiply(BigDecimal.valueOf(0.01)).divide(BigDecimal.valueOf(360L), 2, RoundingMode.HALF_UP));

                        }
                    }

                    // New bills are always saved through saveOperate with default options, even
                    // without entry rows. Later runs then find this bill through loadSingle and
                    // append to it instead of creating another.
                    SaveServiceHelper.saveOperate("cqhf_capitalbill",new DynamicObject[]{newcapitalbillObj}, OperateOption.create());
                }

            }
        }
    }
}
