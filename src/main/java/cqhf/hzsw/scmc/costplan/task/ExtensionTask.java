/*
 * Builds or extends a daily delay bill for each qualifying purchase contract, covering the
 * previous calendar day. It first reads the conversion-rule definitions to find which source
 * tables push down into payment applications. It then uses the bill tracker to collect the ids of
 * payment applications generated that way. It sums their applied and locked amounts per contract,
 * and for each contract with a positive remainder it appends a delay-interest row to the
 * contract's delay bill. A new delay bill is created when none exists yet.
 */
package cqhf.hzsw.scmc.costplan.task;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ExtensionTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The same pattern formats the window boundaries to strings here, and they are parsed back
        // into dates further down.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//24小时制
        // 获取前一天的年，月，日
        Calendar cal_1 = Calendar.getInstance();//获取当前日期
        // The window runs from yesterday 00:00:00.000 to 23:59:59.000; for example, a run on 5
        // March covers 4 March. Milliseconds are cleared before both getTime calls, so the end
        // boundary also has zero milliseconds.
        cal_1.add(Calendar.DATE, -1);
        cal_1.set(Calendar.HOUR_OF_DAY, 00);
        cal_1.set(Calendar.MINUTE, 00);
        cal_1.set(Calendar.SECOND, 00);
        cal_1.set(Calendar.MILLISECOND, 0);
        Date startDate = cal_1.getTime();
        cal_1.set(Calendar.HOUR_OF_DAY, 23);
        cal_1.set(Calendar.MINUTE, 59);
        cal_1.set(Calendar.SECOND, 59);
        Date endDate = cal_1.getTime();
        // 前一天0点0分0秒
        String startDateTime = sdf.format(startDate);
        // 前一天23点59分59秒
        String endDateTime = sdf.format(endDate);

        // Stays 0 when no definition row has main entity ap_payapply, and then the target-table
        // filter below matches only trackers whose target table id is 0.
        Long aptableid = 0L;
        List<Long> tableidList = new ArrayList<>();
        //查单据转换规则单据，过滤成本预算里面的日付款单
        String sql = "select ftableid,fmainentitykey from t_botp_tabledefine where  fentrykey in ('cqhf_dailybill','cqhf_capitalbill','cqhf_batchpayplan','ap_payapply')";
        // Rows whose main entity is ap_payapply supply the target table id; every other returned
        // row (daily, capital and batch pay-plan bills) is treated as a push-down source.
        DataSet stableidSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), sql);
        // isEmpty and iteration run on a copy of the result set.
        DataSet stableidSetCopy = stableidSet.copy();
        if (!stableidSetCopy.isEmpty()) {
            Iterator<Row> iterator = stableidSetCopy.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long tableid = row.getLong("ftableid");
                String mainentitykey = row.getString("fmainentitykey");
                if ("ap_payapply".equals(mainentitykey)) {
                    aptableid = tableid;
                } else {
                    tableidList.add(tableid);
                }
            }
        }
        stableidSet.close();
        stableidSetCopy.close();
        List<Long> tbillidList = new ArrayList<>();

        QFilter stableidQtr = new QFilter("stableid", "in", tableidList.toArray());
        QFilter ttableidQtr = new QFilter("ttableid", "=", aptableid);
        //找到单据转换对应的应付申请单
        DataSet trackerSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "botp_billtracker", "tbillid", stableidQtr.and(ttableidQtr).toArray(), null);
        DataSet trackerSetCopy = trackerSet.copy();
        if (!trackerSetCopy.isEmpty()) {
            Iterator<Row> iterator = trackerSetCopy.iterator();

            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long tbillid = row.getLong("tbillid");
                //tbillidList存放所有下推生成的付款申请单的id
                tbillidList.add(tbillid);
            }
        }
        trackerSet.close();
        trackerSetCopy.close();

        QFilter billstatusQtr = new QFilter("billstatus", "=", "C");

        QFilter costplanQtr = new QFilter("cqhf_costplan.fbasedataid.cqhf_costtype.number", "=", "007");

        QFilter validstatusQtr = new QFilter("validstatus", "=", "B");

        QFilter materialQtr = new QFilter("billentry.material.masterid.group.number", "=", "06");

        // All four conditions must hold: bill status C, a cost plan whose cost type number is 007,
        // valid status B, and an entry material whose group number is 06.
        QFilter allQtr = billstatusQtr.and(costplanQtr).and(validstatusQtr).and(materialQtr);

        // The delay field read from the cost plan becomes the rate used in the interest formula
        // below.
        String selectFields = "billno,org.id as org,supplier.id as supplier,contparties.id as contparties,biztime,cqhf_costplan.fbasedataid.number as costplannumber,cqhf_costplan.fbasedataid.cqhf_delay as delay";

        //选出单据状态为C、成本类型为007、生效状态为B、物料分组为06的采购合同
        // The entry filter gives a row per matching entry; distinct keeps one per contract, so the
        // amounts joined below are not summed once per entry.
        DataSet conmSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "conm_purcontract", selectFields, allQtr.toArray(), null).distinct();

        QFilter appplystartDateQtr=null;
        QFilter applyendDateQtr=null;
        try {
            appplystartDateQtr = new QFilter("applydate", ">=",sdf.parse(startDateTime));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        try {
            applyendDateQtr = new QFilter("applydate", "<=",sdf.parse(endDateTime));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        //添加查询条件
        QFilter idQtr = new QFilter("id", "in", tbillidList.toArray());

        // The payment-application query is limited to the tracker ids and to yesterday's apply
        // dates, so only yesterday's amounts on those applications are counted.
        String paySelectFields = "entry.e_conbillnumber as conbillnumber,entry.e_applyamount  as applyamount,entry.lockedamt as lockedamt,id as billid";

        //选出付款申请单的合同号，申请金额，锁定金额
        DataSet payapplySet =QueryServiceHelper.queryDataSet(this.getClass().getName(), "ap_payapply", paySelectFields, idQtr.and(appplystartDateQtr).and(applyendDateQtr).toArray(), null);

        //对合同单和付款申请单根据合同号标识进行左连接
        conmSet = conmSet.leftJoin(payapplySet)
                .on("billno", "conbillnumber")
                .select(new String[]{"billno", "org", "supplier", "contparties","delay","applyamount","billid","lockedamt"})
                .finish();
        // The join keys contracts to applications by contract number, and contracts with no
        // application still appear with null amounts. This narrower selection drops billid before
        // grouping, so that only contract columns and the two amounts remain.
        conmSet = conmSet.select(new String[]{"billno", "org", "supplier","contparties","delay","applyamount","lockedamt"});

        // Grouping on the contract columns sums applied and locked amounts across all matched
        // application entries. For example, two entries of 600 and 400 give an applyamount of 1000
        // for that contract.
        conmSet = conmSet.groupBy(new String[]{"billno", "org", "supplier","contparties","delay"}).sum("applyamount","applyamount").sum("lockedamt","lockedamt").finish();

        DataSet conmSetCopy = conmSet.copy();

        if (!conmSetCopy.isEmpty()) {
            Iterator<Row> conmIterator = conmSetCopy.iterator();

            while (conmIterator.hasNext()) {
                Row row = conmIterator.next();
                //合同号
                String billno = row.getString("billno");
                Long org = row.getLong("org");
                Long supplier = row.getLong("supplier");
                Long contparties = row.getLong("contparties");
                BigDecimal delay = row.getBigDecimal("delay");

                // Null sums come from contracts with no matched application and are treated as
                // zero, so such contracts get a balance of 0.
                BigDecimal applyamount = row.getBigDecimal("applyamount")!=null? row.getBigDecimal("applyamount"):BigDecimal.ZERO;
                BigDecimal lockedamt = row.getBigDecimal("lockedamt")!=null? row.getBigDecimal("lockedamt"):BigDecimal.ZERO;

                // The unlocked part of the applied amount. For example, applyamount 1000 minus
                // lockedamt 300 gives a balance of 700.
                BigDecimal balance = applyamount.subtract(lockedamt);
                //映射合同号
                QFilter billnoQtr = new QFilter("cqhf_contract", "=", billno);

                // Looks up an existing delay bill by contract number, loading only the entry
                // fields that this task writes.
                DynamicObject delaybillObj = BusinessDataServiceHelper.loadSingle("cqhf_delaybill", "entryentity.cqhf_originaldate,entryentity.cqhf_delayday,entryentity.cqhf_sqbl,entryentity.seq,entryentity.cqhf_delayamount," +
                        "entryentity.cqhf_applyamount,entryentity.cqhf_payamount,entryentity.cqhf_balance,entryentity.cqhf_nopayamounttotal", new QFilter[]{billnoQtr});
                if (delaybillObj != null) {
                    // For an existing bill, a balance of zero or less adds no row and skips the
                    // save entirely.
                    if (balance.compareTo(BigDecimal.ZERO) > 0) {

                        DynamicObjectCollection entryentity = delaybillObj.getDynamicObjectCollection("entryentity");

                        // Each run appends a fresh row and never edits earlier rows, so the bill
                        // accumulates one row per day that has a positive balance.
                        DynamicObject entryObj = entryentity.addNew();

                        entryObj.set("cqhf_originaldate", startDate);
                        entryObj.set("cqhf_applyamount",applyamount);
                        entryObj.set("cqhf_payamount", lockedamt);
                        entryObj.set("cqhf_balance", balance);
                        entryObj.set("cqhf_sqbl", delay);
                        // The rate is divided by 10000 and the daily amount uses a 360-day year,
                        // rounded half-up to 2 decimals. For example, a balance of 100000 with
                        // delay 5 gives 100000 × 0.0005 / 360 = 0.1388…, which is stored as 0.14.
                        entryObj.set("cqhf_delayamount", balance.multiply(delay.divide(BigDecimal.valueOf(10000L))).divide(BigDecimal.valueOf(360L), 2, RoundingMode.HALF_UP));
                        entryObj.set("cqhf_nopayamounttotal", balance.multiply(delay.divide(BigDecimal.valueOf(10000L))).divide(BigDecimal.valueOf(360L), 2, RoundingMode.HALF_UP));
                        // Existing bills are written with a direct save rather than the
                        // saveOperate call used for new bills.
                        SaveServiceHelper.save(new DynamicObject[]{delaybillObj});
                    }
                } else {
                    // With no delay bill for the contract, a new one is filled from the grouped
                    // contract row and dated at the start of the window.
                    DynamicObject newdelaybillObj = BusinessDataServiceHelper.newDynamicObject("cqhf_delaybill");
                    //带出字段到延期单主表

                    newdelaybillObj.set("cqhf_date", startDate);

                    newdelaybillObj.set("org", org);

                    newdelaybillObj.set("cqhf_contract", billno);

                    newdelaybillObj.set("cqhf_supplier", supplier);

                    newdelaybillObj.set("cqhf_contparties", contparties);

                    newdelaybillObj.set("cqhf_currency", Long.valueOf("1"));

                    newdelaybillObj.set("billstatus", "C");

                    // Unlike the existing-bill branch, a new bill is saved even when the balance
                    // is not positive. In that case it has a header and no entry rows; for
                    // example, applyamount 1000 with lockedamt 1000 gives a header-only bill.
                    if (balance.compareTo(BigDecimal.ZERO) > 0) {

                        DynamicObjectCollection entryentity = newdelaybillObj.getDynamicObjectCollection("entryentity");

                        DynamicObject entryObj = entryentity.addNew();

                        entryObj.set("cqhf_originaldate", startDate);
                        entryObj.set("cqhf_applyamount",applyamount);
                        entryObj.set("cqhf_payamount", lockedamt);
                        entryObj.set("cqhf_balance", balance);
                        entryObj.set("cqhf_sqbl", delay);
                        entryObj.set("cqhf_delayamount", balance.multiply(delay.divide(BigDecimal.valueOf(10000L))).divide(BigDecimal.valueOf(360L), 2, RoundingMode.HALF_UP));
                        entryObj.set("cqhf_nopayamounttotal", balance.multiply(delay.divide(BigDecimal.valueOf(10000L))).divide(BigDecimal.valueOf(360L), 2, RoundingMode.HALF_UP));
                    }
                    // New bills go through saveOperate with default options.
                    SaveServiceHelper.saveOperate("cqhf_delaybill",new DynamicObject[]{newdelaybillObj},OperateOption.create());
                }
            }
        }
        conmSet.close();
        conmSetCopy.close();
    }
}
