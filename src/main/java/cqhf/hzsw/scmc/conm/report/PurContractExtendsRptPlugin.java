/*
 * Extends the standard purchase contract execution detail query with invoice, payment request,
 * cashier payment, framework contract, type, buyer, material and purchase order columns, then
 * applies the page's head filters. The organisation number from the "orgfield" filter limits the
 * payable bill, payment request, cashier payment, contract and purchase order lookups. Payable
 * invoices are first joined to payment requests and cashier payments and collapsed to one row per
 * invoice. The result and each lookup are then left-joined onto the base data set in turn, so
 * later joins and filters can use earlier columns. The order matters: the head filters refer to
 * typename, operatorname and materialnum, which exist only after their joins.
 */
package cqhf.hzsw.scmc.conm.report;

import cqhf.hzsw.common.Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.conm.report.PurExecuteDetailedRptQuery;

public class PurContractExtendsRptPlugin extends PurExecuteDetailedRptQuery {

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        //继承原结构
        DataSet  query = super.query(reportQueryParam, o);

        // Only the "orgfield" item is read. Its value is treated as a data object whose number is
        // kept, and all other filter items are skipped.
        List<FilterItemInfo> filters = reportQueryParam.getFilter().getFilterItems();
        Map<String, String> mapFilters = new HashMap<>();
        for (FilterItemInfo filterItem : filters) {
            switch(filterItem.getPropName()) {
                case "orgfield":
                    // With no org item, or an empty one, org stays null and that null is used in
                    // every org condition below.
                    mapFilters.put("org", filterItem.getValue()==null?null:String.valueOf(((DynamicObject)filterItem.getValue()).getString("number")));
                    break;

            }
        }

        //开票信息
        String org = mapFilters.get("org");
        QFilter orgfield = new QFilter("org.number", "=", org);
        // Payable bills give their id for the payment request join, their bill number for joining
        // to the report rows, and the invoice text shown in the clickable column.
        DataSet  finapbillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ap_finapbill", "id,billno as finbillno ,cqhf_invoice" , orgfield.toArray() , null);

        //付款申请
        String payOrg = mapFilters.get("org");
        QFilter payOrgQtr = new QFilter("settleorg.number", "=", payOrg);
        DataSet payapplySet = QueryServiceHelper.queryDataSet(this.getClass().getName(),  "ap_payapply", "id as payapplyid,billno as paybillno ,applyamount,sourcebillid as applysource", payOrgQtr.toArray(), null);
        // Each payable bill is matched to the payment requests whose source bill id equals its id.
        // The payment request id is kept so cashier payments can be matched to it next; a bill
        // with no request keeps one row with empty payment columns.
        finapbillSet = finapbillSet.leftJoin(payapplySet).on("id" , "applysource").select(new String[]{"finbillno","cqhf_invoice","paybillno","applyamount","payapplyid"}).finish();

        //付款单据
        String paybillOrg = mapFilters.get("org");
        QFilter paybillOrgQtr = new QFilter("applyorg.number", "=", paybillOrg);
        DataSet paybillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),  "cas_paybill", "billno as casbillno ,actpayamt,sourcebillid as paysouce", paybillOrgQtr.toArray(), null);
        //每张付款申请、每张应付单只留一行，金额合计，以免执行明细行重复
        paybillSet = paybillSet.groupBy(new String[]{"paysouce"}).max("casbillno").sum("actpayamt").finish();
        // Cashier payments are matched by their source id to the payment request id; this joins
        // only through requests, not directly to the payable bill.
        finapbillSet = finapbillSet.leftJoin(paybillSet).on("payapplyid" , "paysouce" ).select(new String[]{"finbillno","cqhf_invoice","paybillno","applyamount","casbillno","actpayamt"}).finish();
        // Collapses to one row per payable bill and invoice text. Example: requests of 300 and 200
        // on one bill give applyamount 500, actpayamt is the sum of each request's paid total, and
        // paybillno and casbillno are the largest numbers.
        finapbillSet = finapbillSet.groupBy(new String[]{"finbillno","cqhf_invoice"}).max("paybillno").sum("applyamount").max("casbillno").sum("actpayamt").finish();

        // Report rows are matched on their payable bill number, so each row gets at most one set
        // of invoice and payment values.
        query = query.leftJoin(finapbillSet).on("finap_billno" , "finbillno" ).select(Common.addFileds(Common.getDataSetFieldArray(query),"cqhf_invoice","paybillno","applyamount","casbillno","actpayamt")).finish();

        //合同信息扩展
        QFilter connOrgfield = new QFilter("org.number", "=", org);
        // The framework contract number and name are taken from the contract with the same bill
        // number.
        DataSet  conmbillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "conm_purcontract", "framenum as cqhf_framenum ,framename as cqhf_framename,billno as conbillno" , connOrgfield.toArray() , null);
        query = query.leftJoin(conmbillSet).on("billno" , "conbillno" ).select(Common.addFileds(Common.getDataSetFieldArray(query),"cqhf_framenum","cqhf_framename")).finish();


        //采购类型
        DataSet typeSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "conm_type", "id as typeid,name as typename", null , null);
        // Type ids are replaced for filtering by the joined type name; the original type column is
        // kept.
        query = query.leftJoin(typeSet).on("type" , "typeid" ).select(Common.addFileds(Common.getDataSetFieldArray(query),"typename")).finish();

        //采购员
        DataSet operatorSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_operator", "id as operatorid,operatorname", null , null);
        // operatorname is joined so a buyer filter can compare against the name rather than the
        // id.
        query = query.leftJoin(operatorSet).on("operator", "operatorid" ).select(Common.addFileds(Common.getDataSetFieldArray(query),"operatorname")).finish();

        //物料编码
        DataSet materialSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "id as materialid,number as materialnum", null , null);
        // materialnum is joined so a material filter can compare against the material number
        // rather than the id.
        query = query.leftJoin(materialSet).on("material", "materialid" ).select(Common.addFileds(Common.getDataSetFieldArray(query),"materialnum")).finish();

        //查询采购供应商及结算方式
        QFilter purOrgQfr = new QFilter("org.number", "=", org);
        String selectField = "supplier.id as pursupplier,settletype.id as pursettle,billno as purbillno";
        DataSet purSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill", selectField, purOrgQfr.toArray(), null);
        // The supplier id and settlement type id come from the purchase order whose bill number
        // equals the row's order number.
        query = query.leftJoin(purSet).on("orderbillno", "purbillno" ).select(Common.addFileds(Common.getDataSetFieldArray(query),"pursupplier","pursettle")).finish();

        //页面条件组装
        List<QFilter> addQFilters = new ArrayList<>();
        // These QFilter objects belong to the query parameter, so the setProperty calls below
        // change them in place.
        List<QFilter> headFilters = reportQueryParam.getFilter().getHeadFilters();
        if(headFilters.size() >0){
            for(QFilter filter:headFilters){

                    //合同信息begin
                // 编号
                 if(filter.getProperty().equals("billno")){
                        filter.setProperty("billno");
                        // Each filter's text becomes a where clause on the joined data set, so its
                        // property must name a column that the set currently holds.
                        query = query.where(filter.toString());
                } else if (filter.getProperty().equals("billname")) { // 主题
                    filter.setProperty("billname");
                    query = query.where(filter.toString());
                } else if (filter.getProperty().equals("cqhf_framenum")) { //框架合同编号
                    filter.setProperty("cqhf_framenum");
                    query = query.where(filter.toString());
                } else if (filter.getProperty().equals("cqhf_framename")) { //框架合同主题
                    filter.setProperty("cqhf_framename");
                    query = query.where(filter.toString());
                } else if (filter.getProperty().equals("type")) { //采购类型
                    // type, operator and material are the only renamed properties, mapped to the
                    // joined names; every other branch sets the property to its own name, so its
                    // condition stays unchanged.
                    filter.setProperty("typename");
                    query = query.where(filter.toString());
                } else if (filter.getProperty().equals("billstatus")) { //单据状态
                    filter.setProperty("billstatus");
                    query = query.where(filter.toString());
                } else if (filter.getProperty().equals("operator")) { // 采购员
                    filter.setProperty("operatorname");
                    query = query.where(filter.toString());
                } else if (filter.getProperty().equals("material")) { // 物料编码
                    filter.setProperty("materialnum");
                    query = query.where(filter.toString());
                } else if (filter.getProperty().equals("materialname")) { // 物料名称
                    filter.setProperty("materialname");
                    query = query.where(filter.toString());
                } else if(filter.getProperty().equals("model")){ //物料型号
                     filter.setProperty("model");
                     query = query.where(filter.toString());
                    //合同信息 end
                } else if (filter.getProperty().equals("orderbillno")) { //采购订单信息
                    filter.setProperty("orderbillno");
                    query = query.where(filter.toString());

                }else if (filter.getProperty().equals("in_billno")) { //采购入库单信息
                    filter.setProperty("in_billno");
                    query = query.where(filter.toString());
                } else if (filter.getProperty().equals("return_billno")) { // 退货单信息
                    filter.setProperty("return_billno");
                    query = query.where(filter.toString());
                } else if(filter.getProperty().equals("finap_billno")){ //采购发票信息
                    filter.setProperty("finap_billno");
                    query = query.where(filter.toString());
                } else if (filter.getProperty().equals("cqhf_invoice")) { //开票信息
                    filter.setProperty("cqhf_invoice");
                    query = query.where(filter.toString());
                } else if (filter.getProperty().equals("paybillno")) { //付款单据
                    filter.setProperty("paybillno");
                    query = query.where(filter.toString());
                } else if (filter.getProperty().equals("casbillno")) { //出纳付款单据
                    filter.setProperty("casbillno");
                    // A head filter on any property not listed here is not applied.
                    query = query.where(filter.toString());
                }

            }
        }

        return query;
    }
}
