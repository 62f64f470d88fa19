/*
 * Builds the rows of a purchase application tracking report. It reads purchase application
 * entries, attaches the purchase order entries raised from them either directly or through a
 * purchase contract, and then attaches what followed each order entry: receipt notices, receipts,
 * inbound bills, refund applications and return bills. query drives the flow: getAllPr2PoDataSet
 * builds the application side, getAll2ReturnDataSet unions four downstream chains, and the two are
 * left-joined on the order entry key poid. Each link between bills is a text key made by joining a
 * header id and an entry id, matched against the same join of a downstream entry's source bill id
 * and source entry id. Return bills are read from the inbound bill entity, told apart by a
 * negative entry quantity, and that quantity is flipped positive only in getShowField.
 */
package cqhf.hzsw.scmc.pm.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.report.helper.PurApplyRptHelper;
import kd.scmc.pm.utils.DateUtil;

/**
 * Report list data plugin. Its three instance filters are shared by the downstream queries:
 * auditFilter keeps only audited bills, qtyLessThanZeroFilter keeps only entries with a negative
 * quantity, and isVirtualBillFilter drops virtual bills. The last two are added only to the
 * queries that fetch return rows, which is how return bills are separated from ordinary inbound
 * bills of the same entity.
 */
public class PurApplyRptQueryExtends extends AbstractReportListDataPlugin {
   /**
    * 已审核状态
    */
   private QFilter auditFilter = new QFilter("billstatus", "=", StatusEnum.AUDIT.getValue());
   // 退货数量小于0
   private QFilter qtyLessThanZeroFilter = new QFilter("billentry.qty", "<", BigDecimal.ZERO);
   // 非虚拟退货单据
   private QFilter isVirtualBillFilter = new QFilter("isvirtualbill", "=", Boolean.FALSE);

   /**
    * The filter panel values arrive in reportQueryParam. Only the start date is read here; every
    * other condition comes from PurApplyRptHelper.getFilters and is applied to the purchase
    * application query alone.
    */
   @Override
   public DataSet query(ReportQueryParam reportQueryParam, Object pluginParam) {
      // 过滤面板上的过滤条件
      FilterInfo filterInfo = reportQueryParam.getFilter();
      // 其他PR单据上的过滤条件
      List<QFilter> filters = PurApplyRptHelper.getFilters(filterInfo);
      // 过滤面板上的起始日期
      Date startDate = filterInfo.getDate("startdate");
      // 各单据初筛的过滤条件，根据单据日期
      QFilter startDateFilter = new QFilter("biztime", ">=", DateUtil.getStartOrEndDate(startDate, false));

      // 1、采购申请关联采购合同、采购订单的数据
      DataSet allPr2PoDataSet = this.getAllPr2PoDataSet(filters, startDateFilter);
      // 2、采购订单之后各链路到退货单的数据
      DataSet all2ReturnDateSet = this.getAll2ReturnDataSet(startDateFilter);

      // The left join keeps every application and order row even when no downstream chain reaches
      // its order entry. When several chains or several return rows match one order entry, that
      // entry yields one report row per match; for example, an order entry with two inbound bills
      // gives two rows.
      DataSet result = allPr2PoDataSet.leftJoin(all2ReturnDateSet).on("poid", "poid") // 左连接，按采购订单分录关联后续单据
              .select(new String[]{"purrecnocbillno", "purrecnocqty", "purrecnocunit", "org", "billno", "billtype", "biztime", "dept", "bizuser",
                      "auxpty", "materialmasterid", "unit", "applyqty", "qty", "project", "conmbillno", "conmunit", "conmqty", "conmbiztime",
                      "pobillno", "pounit", "poqty", "pobiztime", "supplier", "purinbillno", "purinunit", "purinqty", "returnbillno",
                      "returnunit", "returnqty", "refundapplyno", "refundapplyunit", "refundapplyqty",
                      "purreceivebillno", "purreceiveunit", "purreceiveqty", "projecttype", "entrycomment", "reason", "returnprice", "returnamount", "returndate"
              }).finish();
      // Narrows the joined columns to the report's field list and renames them to the report's
      // column names.
      result = result.select(this.getShowField());
      return result;
   }

   /**
    * Each of the four branches starts from a different first document after the order. An order
    * entry can therefore show up in more than one branch, once for each path its downstream bills
    * took.
    */
   private DataSet getAll2ReturnDataSet(QFilter startDateFilter) {
      // 1、采购通知单->采购收货单->采购入库->退货单
      DataSet purRNPurRec2PurRetrun = this.getPurRNPurRec2PurRetrun(startDateFilter);
      // 2、采购收货->采购入库->退货单
      DataSet purRec2PurRetrun = this.getPurRec2PurRetrun(startDateFilter);
      // 3、采购入库->退货单
      DataSet purIn2PurRetrun = this.getPurIn2PurRetrun(startDateFilter);
      // 4、退货申请->退货单
      DataSet purRefund2PurRetrun = this.getPurRefund2PurRetrun(startDateFilter);

      // The union needs all four branches to have the same columns in the same order. Each
      // branch's last select enforces the shared 19-column list for this reason, so a column added
      // to one branch must be added to all four.
      return purRNPurRec2PurRetrun.union(purRec2PurRetrun).union(purIn2PurRetrun).union(purRefund2PurRetrun);
   }

   /**
    * 采购入库->退货单
    *
    * @param startDateFilter 初筛的起始日期过滤条件
    * @return 采购入库->退货单的数据
    */
   private DataSet getPurIn2PurRetrun(QFilter startDateFilter) {
      // 1、采购订单->采购入库
      QFilter po2PurInFilter = new QFilter("billentry.srcbillentity", "=", "pm_purorderbill");
      // Inbound entries whose source entity is the purchase order. Here poid is the source order
      // entry key, and the inbound bill's own date leaves the query under the name returndate.
      DataSet po2PurIn = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purinbill",
              getSelectField2returnBill(), new QFilter[]{auditFilter, po2PurInFilter, startDateFilter}, null);

      // 2、采购入库->退货单
      QFilter purIn2PurReturnFilter = new QFilter("billentry.srcbillentity", "=", "im_purinbill");
      // Return rows are inbound bill entries whose source is another inbound bill entry, whose
      // quantity is below zero and whose bill is not virtual.
      DataSet purIn2PurReturn = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purinbill",
              getSelectField2returnorderbill(),
              new QFilter[]{auditFilter, purIn2PurReturnFilter, qtyLessThanZeroFilter, isVirtualBillFilter, startDateFilter}, null);

      // 3、关联采购入库与退货单
      DataSet purIn2PurReturnDataSet = po2PurIn.leftJoin(purIn2PurReturn).on("purinid", "srcbillid") // 左连接，保留无退货的入库数据
              .select(new String[]{"purinbillno", "purinqty", "purinunit", "poid"},
                      new String[]{"returnbillno", "returnqty", "returnunit", "returnprice", "returnamount", "returndate"}).finish();
      // This chain has no notice, refund application or receipt step. Those columns are added as
      // nulls so the rows line up with the other branches.
      purIn2PurReturnDataSet = purIn2PurReturnDataSet.addNullField(new String[]{"purrecnocbillno", "purrecnocqty", "purrecnocunit"});
      purIn2PurReturnDataSet = purIn2PurReturnDataSet.addNullField(new String[]{"refundapplyno", "refundapplyqty", "refundapplyunit"});
      purIn2PurReturnDataSet = purIn2PurReturnDataSet.addNullField(new String[]{"purreceivebillno", "purreceiveqty", "purreceiveunit"});
      // Reorders the columns into the shared 19-column sequence that the union in
      // getAll2ReturnDataSet relies on.
      purIn2PurReturnDataSet = purIn2PurReturnDataSet.select(new String[]{"purrecnocbillno", "purrecnocqty", "purrecnocunit", "purinbillno", "purinqty", "purinunit", "purreceivebillno", "purreceiveqty", "purreceiveunit",
              "returnbillno", "returnqty", "returnunit", "poid", "refundapplyno", "refundapplyqty", "refundapplyunit", "returnprice", "returnamount", "returndate"});
      return purIn2PurReturnDataSet;
   }

   /**
    * 退货申请->退货单
    *
    * @param startDateFilter 初筛的起始日期过滤条件
    * @return 退货申请->退货单的数据
    */
   private DataSet getPurRefund2PurRetrun(QFilter startDateFilter) {
      // 1、采购订单->退货申请
      QFilter po2PurReFundFilter = new QFilter("billentry.srcbillentity", "=", "pm_purorderbill");
      // Refund applications whose entries come from an order entry. The helper's select supplies
      // the refunid and poid keys used in the join below.
      DataSet refundApply4PurOrder = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purrefundapplybill",
              PurApplyRptHelper.getSelectField2ReFundApply(), new QFilter[]{auditFilter, po2PurReFundFilter, startDateFilter}, null);

      // 2、退货申请->退货单
      QFilter purRefund2PurRetrunFilter = new QFilter("billentry.srcbillentity", "=", "pm_purrefundapplybill");
      // Same return-row conditions as the other chains, except that the source entity must be the
      // refund application.
      DataSet purRefund2PurRetrun = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purinbill",
              getSelectField2returnorderbill(),
              new QFilter[]{auditFilter, purRefund2PurRetrunFilter, qtyLessThanZeroFilter, isVirtualBillFilter, startDateFilter}, null);

      // 3、关联退货申请与退货单
      DataSet refund2PurReturnDataSet = refundApply4PurOrder.leftJoin(purRefund2PurRetrun).on("refunid", "srcbillid") // 左连接，保留无退货单的退货申请数据
              .select(new String[]{"refundapplyno", "refundapplyqty",
                      "refundapplyunit", "returnbillno", "returnqty", "returnunit", "poid", "returnprice", "returnamount", "returndate"
              }).finish();
      // A refund application chain has no notice, inbound or receipt step, so those nine columns
      // are filled with nulls.
      refund2PurReturnDataSet = refund2PurReturnDataSet.addNullField(new String[]{"purrecnocbillno", "purrecnocqty", "purrecnocunit"});
      refund2PurReturnDataSet = refund2PurReturnDataSet.addNullField(new String[]{"purinbillno", "purinqty", "purinunit"});
      refund2PurReturnDataSet = refund2PurReturnDataSet.addNullField(new String[]{"purreceivebillno", "purreceiveqty", "purreceiveunit"});
      // Same shared column order as the other branches, as the union requires.
      refund2PurReturnDataSet = refund2PurReturnDataSet.select(new String[]{"purrecnocbillno", "purrecnocqty", "purrecnocunit", "purinbillno", "purinqty", "purinunit", "purreceivebillno", "purreceiveqty", "purreceiveunit",
              "returnbillno", "returnqty", "returnunit", "poid", "refundapplyno", "refundapplyqty", "refundapplyunit", "returnprice", "returnamount", "returndate"});
      return refund2PurReturnDataSet;
   }

   /**
    * 采购通知单->采购收货单->采购入库->退货单
    *
    * @param startDateFilter 初筛的起始日期过滤条件
    * @return 采购通知单->采购收货单->采购入库->退货单的数据
    */
   private DataSet getPurRNPurRec2PurRetrun(QFilter startDateFilter) {
      // 1、采购订单->采购通知
      QFilter po2PurRNFilter = new QFilter("billentry.srcbillentity", "=", "pm_purorderbill");
      // Receipt notices sourced from order entries. This is the first and longest of the four
      // chains.
      DataSet po2PurRN = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_receiptnotice",
              PurApplyRptHelper.getSelectField2PurReceiveNotice(), new QFilter[]{auditFilter, po2PurRNFilter, startDateFilter}, null);

      // 2、采购通知->采购收货
      QFilter purRN2PurRecFilter = new QFilter("billentry.srcbillentity", "=", "pm_receiptnotice");
      // Receipts whose entries come from notice entries. They are linked back to the notice
      // through srcbillid = purrnid.
      DataSet purRN2PurRec = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purreceivebill",
              PurApplyRptHelper.getSelectField2PurReceivebill(), new QFilter[]{auditFilter, purRN2PurRecFilter, startDateFilter}, null);

      // 3、采购收货->采购入库
      QFilter purRec2PurInFilter = new QFilter("billentry.srcbillentity", "=", "im_purreceivebill");
      // Inbound entries sourced from receipt entries. Their pojoinpurrecid holds that receipt
      // entry key for the next join.
      DataSet purRec2PurIn = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purinbill",
              getSelectField2inorderbill(), new QFilter[]{auditFilter, purRec2PurInFilter, startDateFilter}, null);

      // 4、采购入库->退货
      QFilter purIn2PurRetrunFilter = new QFilter("billentry.srcbillentity", "=", "im_purinbill");
      // Return rows, selected with the same conditions the other chains use.
      DataSet purIn2PurRetrun = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purinbill",
              getSelectField2returnorderbill(),
              new QFilter[]{auditFilter, purIn2PurRetrunFilter, qtyLessThanZeroFilter, isVirtualBillFilter, startDateFilter}, null);

      // 5、采购通知+采购通知到采购收货
      DataSet purRecNocLeftJoinPurRecDataSet = po2PurRN.leftJoin(purRN2PurRec).on("purrnid", "srcbillid") // 采购通知单->采购收货单
              .select(new String[]{"purrecnocbillno", "purrecnocqty", "purrecnocunit", "purreceivebillno", "purreceiveqty", "purreceiveunit", "purreceiveid", "poid"})
              .finish();
      // 采购通知->采购收货+采购收货->采购入库
      DataSet purRecLeftJoinPurInDataSet = purRecNocLeftJoinPurRecDataSet.leftJoin(purRec2PurIn).on("purreceiveid", "pojoinpurrecid") // 采购收货单分录->采购入库单分录
              .select(new String[]{"purrecnocbillno", "purrecnocqty", "purrecnocunit", "purinbillno", "purinqty", "purinunit", "purreceivebillno", "purreceiveqty", "purreceiveunit",
                      "purinid", "poid"})
              .finish();
      // The third left join in this chain. Because each step is a left join, a notice that was
      // never received still produces a row, with null receipt, inbound and return columns.
      DataSet purRec2PurReturnDataSet = purRecLeftJoinPurInDataSet.leftJoin(purIn2PurRetrun).on("purinid", "srcbillid") // 左连接，保留无退货的入库数据
              .select(new String[]{"purrecnocbillno", "purrecnocqty", "purrecnocunit", "purinbillno", "purinqty", "purinunit", "purreceivebillno", "purreceiveqty", "purreceiveunit",
                      "returnbillno", "returnqty", "returnunit", "poid", "returnprice", "returnamount", "returndate"
              }).finish();
      // Only the refund application columns are missing from this chain.
      purRec2PurReturnDataSet = purRec2PurReturnDataSet.addNullField(new String[]{"refundapplyno", "refundapplyqty", "refundapplyunit"});
      // Projects into the shared column order before the branch is returned for the union.
      purRec2PurReturnDataSet = purRec2PurReturnDataSet.select(new String[]{"purrecnocbillno", "purrecnocqty", "purrecnocunit", "purinbillno", "purinqty", "purinunit",
              "purreceivebillno", "purreceiveqty", "purreceiveunit",
              "returnbillno", "returnqty", "returnunit", "poid", "refundapplyno", "refundapplyqty", "refundapplyunit", "returnprice", "returnamount", "returndate"});

      return purRec2PurReturnDataSet;
   }

   /**
    * 采购收货->采购入库->退货单
    *
    * @param startDateFilter 初筛的起始日期过滤条件
    * @return 采购收货->采购入库->退货单的数据
    */
   private DataSet getPurRec2PurRetrun(QFilter startDateFilter) {
      // 1、采购订单->采购收货
      QFilter po2PurRecFilter = new QFilter("billentry.srcbillentity", "=", "pm_purorderbill");
      // Receipts whose source is an order entry directly. Receipts reached through a notice are
      // excluded by this filter and are handled in getPurRNPurRec2PurRetrun instead.
      DataSet po2PurRec = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purreceivebill",
              PurApplyRptHelper.getSelectField2PurReceivebill(), new QFilter[]{auditFilter, po2PurRecFilter, startDateFilter}, null);

      // 2、采购收货->采购入库
      QFilter purRec2PurInFilter = new QFilter("billentry.srcbillentity", "=", "im_purreceivebill");
      // Inbound entries sourced from receipt entries, keyed by pojoinpurrecid for the join below.
      DataSet purRec2PurIn = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purinbill",
              getSelectField2inorderbill(), new QFilter[]{auditFilter, purRec2PurInFilter, startDateFilter}, null);

      // 3、采购入库->退货
      QFilter purIn2PurRetrunFilter = new QFilter("billentry.srcbillentity", "=", "im_purinbill");
      // Return rows sourced from inbound entries, negative quantity and not virtual.
      DataSet purIn2PurRetrun = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purinbill",
              getSelectField2returnorderbill(),
              new QFilter[]{auditFilter, purIn2PurRetrunFilter, qtyLessThanZeroFilter, isVirtualBillFilter, startDateFilter}, null);

      // 4、关联采购收货与采购入库
      DataSet purRecLeftJoinPurInDataSet = po2PurRec.leftJoin(purRec2PurIn).on("purreceiveid", "pojoinpurrecid") // 采购收货单分录->采购入库单分录
              .select(new String[]{"purinbillno", "purinqty", "purinunit", "purreceivebillno", "purreceiveqty", "purreceiveunit", "purinid", "poid"})
              .finish().select(new String[]{"purinbillno", "purinqty", "purinunit", "purreceivebillno", "purreceiveqty", "purreceiveunit", "purinid", "poid"});
      // 5、关联采购入库与退货
      DataSet purRec2PurReturnDataSet = purRecLeftJoinPurInDataSet.leftJoin(purIn2PurRetrun).on("purinid", "srcbillid") // 左连接，保留无退货的入库数据
              .select(new String[]{"purinbillno", "purinqty", "purinunit", "purreceivebillno", "purreceiveqty", "purreceiveunit",
                      "returnbillno", "returnqty", "returnunit", "poid", "returnprice", "returnamount", "returndate"}).finish();
      // Notice and refund application columns do not apply to this path, so they are added as
      // nulls.
      purRec2PurReturnDataSet = purRec2PurReturnDataSet.addNullField(new String[]{"purrecnocbillno", "purrecnocqty", "purrecnocunit"});
      purRec2PurReturnDataSet = purRec2PurReturnDataSet.addNullField(new String[]{"refundapplyno", "refundapplyqty", "refundapplyunit"});
      // Same 19-column order as the other three branches.
      purRec2PurReturnDataSet = purRec2PurReturnDataSet.select(new String[]{"purrecnocbillno", "purrecnocqty", "purrecnocunit", "purinbillno", "purinqty", "purinunit",
              "purreceivebillno", "purreceiveqty", "purreceiveunit",
              "returnbillno", "returnqty", "returnunit", "poid", "refundapplyno", "refundapplyqty", "refundapplyunit", "returnprice", "returnamount", "returndate"});

      return purRec2PurReturnDataSet;
   }

   /**
    * 采购申请->采购合同->采购订单，以及采购申请->采购订单
    *
    * @param filters         过滤条件
    * @param startDateFilter 各单据初筛的过滤条件，根据单据日期
    * @return 采购申请关联采购订单的数据
    */
   private DataSet getAllPr2PoDataSet(List<QFilter> filters, QFilter startDateFilter) {
      // The class name is the algo key for every query in this method. The purchase application
      // query takes only the helper's panel filters, without auditFilter or the start date.
      String algoKey = this.getClass().getName();
      // 采购申请
      DataSet purApply = QueryServiceHelper.queryDataSet(algoKey, "pm_purapplybill",
              getPurApplyFields(), filters.toArray(new QFilter[filters.size()]), null);

      // 采购申请->采购合同
      QFilter fromPRFilter = new QFilter("billentry.srcbillentity", "=", "pm_purapplybill");
      // Contract entries whose source is a purchase application entry. Audited contracts only,
      // dated from the start date on.
      DataSet pr2Conm = QueryServiceHelper.queryDataSet(algoKey, "conm_purcontract", PurApplyRptHelper.getSelectField2Conm(), new QFilter[]{auditFilter, fromPRFilter, startDateFilter}, null);

      // 采购合同->采购订单
      QFilter fromConmFilter = new QFilter("billentry.srcbillentity", "=", "conm_purcontract");
      // One field string serves both order queries, so conm2PO and pr2PO come back with the same
      // columns.
      String selectField2orderbill = PurApplyRptHelper.getSelectField2orderbill();
      // Orders whose entries were raised from a contract entry.
      DataSet conm2PO = QueryServiceHelper.queryDataSet(algoKey, "pm_purorderbill", selectField2orderbill, new QFilter[]{auditFilter, fromConmFilter, startDateFilter}, null);

      // The left join keeps contracts that have no order yet; their order columns stay null.
      DataSet pr2Conm2Po = pr2Conm.join(conm2PO, JoinType.LEFT).on("conmid", "srcbillid")
              .select(new String[]{"pobillno", "poqty", "pounit", "pobiztime", "posupplier", "conmbillno", "conmbiztime", "conmqty", "conmunit", "srcbillid", "conmid", "poid"})
              .finish();

      // 采购申请->采购订单
      DataSet pr2PO = QueryServiceHelper.queryDataSet(algoKey, "pm_purorderbill", selectField2orderbill, new QFilter[]{auditFilter, fromPRFilter, startDateFilter}, null);
      // Orders raised straight from an application have no contract. The contract columns are
      // therefore filled with nulls to match pr2Conm2Po before the union.
      pr2PO = pr2PO.addNullField(new String[]{"conmbillno", "conmbiztime", "conmqty", "conmunit", "conmid"});
      // Same 12-column order as pr2Conm2Po, which the union on the next step needs.
      pr2PO = pr2PO.select(new String[]{"pobillno", "poqty", "pounit", "pobiztime", "posupplier", "conmbillno", "conmbiztime", "conmqty", "conmunit", "srcbillid", "conmid", "poid"});

      // Both order routes now share one column set. They are then left-joined to the applications
      // on purapplyid = srcbillid, so an application with no contract or order still yields a row
      // with null order columns. posupplier is renamed supplier at that point.
      pr2Conm2Po = pr2Conm2Po.union(pr2PO);

      // PR+采购到采购订单的分录
      DataSet allPr2Po = purApply.join(pr2Conm2Po, JoinType.LEFT) // 左连接，保留无下游订单的采购申请数据
              .on("purapplyid", "srcbillid")
              .select(
                      new String[] {"id", "org", "billno", "auxpty", "billtype", "biztime", "dept", "bizuser",
                              "materialmasterid", "unit", "applyqty", "qty", "project", "projecttype", "entrycomment", "reason"},
                      new String[] {"pobillno", "poqty", "pounit", "pobiztime", "posupplier as supplier", "conmbillno", "conmbiztime", "conmqty", "conmunit", "poid"}
              )
              .finish();
      return allPr2Po;
   }

   /**
    * Builds the comma-separated select used in query. Every name in it must exist in the joined
    * result, and the aliases become the report's column names.
    */
   private String getShowField() {
      // returnqty * -1 turns the negative quantity stored on a return entry into a positive
      // figure. For example, a return entry of -5 is shown as 5.
      return "org, billno, billtype, biztime, dept, "
              + "bizuser, materialmasterid,auxpty,unit, applyqty, qty, project, "
              + "conmbillno as conmno, conmunit, conmqty,  conmbiztime, "
              + "pobillno as purorderbillno, pounit as orderunit, poqty as purorderqty, pobiztime as purorderbizdate, supplier, "
              + "purinbillno, purinunit, purinqty, "
              + "returnbillno, returnunit, returnqty * -1 as returnqty, "
              + "refundapplyno, refundapplyunit, refundapplyqty, "
              + "purreceivebillno, purreceiveunit, purreceiveqty,purrecnocbillno,purrecnocqty,purrecnocunit,projecttype,entrycomment,reason,returnprice,returnamount,returndate";
   }


   /**
    * Select list for purchase application entries. Header fields and entry fields are joined with
    * commas into one select string.
    */
   public static String getPurApplyFields() {
      List<String> selectorSet = new ArrayList<>(13);
      selectorSet.add("id");
      selectorSet.add("org");
      selectorSet.add("billno");
      selectorSet.add("billtype");
      selectorSet.add("biztime");
      selectorSet.add("dept");
      selectorSet.add("bizuser");
      selectorSet.add("billentry.material.masterid as materialmasterid");
      selectorSet.add("billentry.auxpty as auxpty");
      selectorSet.add("billentry.unit as unit");
      selectorSet.add("billentry.project as project");
      selectorSet.add("billentry.applyqty as applyqty");
      selectorSet.add("billentry.qty as qty");
      // purapplyid joins the header id and the entry id as text. This is the same form that
      // downstream bills build from their source ids; for example, header 100 and entry 7 give
      // "1007".
      selectorSet.add("concat(to_char(id),to_char(billentry.id)) as purapplyid");
      // The custom assistant field on the entry is exposed as projecttype.
      selectorSet.add("billentry.cqhf_assistantfield1 as projecttype");
      //分录备注
      selectorSet.add("billentry.entrycomment as entrycomment");
      //采购申请原因
      selectorSet.add("billentry.cqhf_xuqiuyuanyin as reason");
      // Comma-joined, in the same form as the other select builders.
      return String.join(",", selectorSet);
   }

   /**
    * Select used for inbound entries sourced from order entries in getPurIn2PurRetrun. The same
    * source key is exposed twice: as srcbillid, and as poid for the final join in query.
    */
   public static String getSelectField2returnBill() {

      List<String> selectorSet = new ArrayList<>(4);
      selectorSet.add("billno as purinbillno");
      // The inbound bill date is named returndate here, but the join in getPurIn2PurRetrun takes
      // returndate, returnprice and returnamount from the return rows only.
      selectorSet.add("biztime as returndate");
      selectorSet.add("billentry.qty as purinqty");
      selectorSet.add("billentry.unit as purinunit");
      //含税单价
      selectorSet.add("billentry.priceandtax as returnprice");
      //价税合计
      selectorSet.add("billentry.amountandtax as returnamount ");
      // purinid is the key that return rows point back to through their own srcbillid.
      selectorSet.add("concat(to_char(id), to_char(billentry.id)) as purinid");
      selectorSet.add("concat(to_char(billentry.srcbillid), to_char(billentry.srcbillentryid)) as srcbillid");
      selectorSet.add("concat(to_char(billentry.srcbillid), to_char(billentry.srcbillentryid)) as poid");
      return String.join(",", selectorSet);
   }

   /**
    * Select for inbound entries sourced from receipt entries. pojoinpurrecid and poid are built
    * from the same expression, so both carry the source receipt entry key.
    */
   public static String getSelectField2inorderbill() {
      List<String> selectorSet = new ArrayList<>(6);
      selectorSet.add("billno as purinbillno");
      selectorSet.add("biztime as returndate");
      selectorSet.add("billentry.qty as purinqty");
      selectorSet.add("billentry.unit as purinunit");
      // purinid lets the return rows be joined to these inbound entries.
      selectorSet.add("concat(to_char(id),to_char(billentry.id)) as purinid");
      selectorSet.add("concat(to_char(billentry.srcbillid), to_char(billentry.srcbillentryid)) as pojoinpurrecid");
      selectorSet.add("concat(to_char(billentry.srcbillid), to_char(billentry.srcbillentryid)) as poid");
      //到入库单上取
      selectorSet.add("billentry.priceandtax as returnprice");
      selectorSet.add("billentry.amountandtax as returnamount ");
      return String.join(",", selectorSet);
   }

   /**
    * Select for return rows. Quantities are negative here, because every query that uses this
    * select adds qtyLessThanZeroFilter.
    */
   public static String getSelectField2returnorderbill() {
      List<String> selectorSet = new ArrayList<>(4);
      selectorSet.add("billno as returnbillno");
      selectorSet.add("biztime as returndate");
      selectorSet.add("billentry.qty as returnqty");
      selectorSet.add("billentry.unit as returnunit");
      // This srcbillid is matched against purinid or refunid in the joins, depending on the chain.
      selectorSet.add("concat(billentry.srcbillid, billentry.srcbillentryid) as srcbillid");
      //退货单价
      selectorSet.add("billentry.priceandtax as returnprice");
      selectorSet.add("billentry.amountandtax as returnamount ");
      return String.join(",", selectorSet);
   }
}
