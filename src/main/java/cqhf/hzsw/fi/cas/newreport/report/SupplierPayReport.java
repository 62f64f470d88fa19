/*
 * Builds the supplier payment report by reading payable bills (ap_finapbill), payment applications
 * (ap_payapply) and payment bills (cas_paybill), then joining them. The filter items become
 * QFilters on the payable bills, whose lines are summed per bill. Payment applications are matched
 * to payment bills with status D in the chosen organisation. Their paid amounts are totalled per
 * upstream bill number and payee, then left-joined to the payable bills by bill number. The result
 * is regrouped per organisation, supplier, contract, date, type and payee, renamed to the report's
 * cqhf_ columns and ordered by business date.
 */
package cqhf.hzsw.fi.cas.newreport.report;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应商付款银行回单报表
 */

public class SupplierPayReport extends AbstractReportListDataPlugin{

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object isConfig) throws Throwable {

        //获取查询参数
        List<FilterItemInfo> filters = reportQueryParam.getFilter().getFilterItems();
        List<QFilter> finapbillList = new ArrayList<>();
        Map<String, String> mapFilters = new HashMap<>();
        // supplier stays 0 unless a supplier is chosen, and it is only used to build the supplier
        // condition.
        Long supplier = 0L;
        for (FilterItemInfo filterItem : filters) {
            switch(filterItem.getPropName()){
                case "cqhf_org":
                    // The organisation number is kept in mapFilters as well as added as a
                    // condition, because the payment bill query below filters by the same
                    // organisation.
                    mapFilters.put("company",filterItem.getValue() == null ? null : String.valueOf(((DynamicObject) filterItem.getValue()).getString("number")));
                    finapbillList.add(new QFilter("org.number", "=" , filterItem.getValue() == null ? null : String.valueOf(((DynamicObject) filterItem.getValue()).getString("number")) ));
                    break;
                case "cqhf_supplierqtr":
                    if(filterItem.getValue() != null){
                        supplier = ((DynamicObject) filterItem.getValue()).getLong("id");
                        finapbillList.add(new QFilter("receivingsupplierid.id", "=" , supplier));
                    }
                    break;
                case "cqhf_startdate":
                    // The start date is moved to 00:00 in the server's default time zone, so a
                    // value at 15:30 becomes midnight of that day and the whole first day is
                    // included.
                    LocalDateTime localDateTime = filterItem.getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
                    localDateTime = localDateTime.withHour(0).withMinute(0).withSecond(0).withNano(0);
                    finapbillList.add(new QFilter("bizdate", ">=" , Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant()) ));
                    break;
                case "cqhf_enddate":
                    // With no end date, no upper bound is added. Otherwise the bound is likewise
                    // cut to 00:00, giving bizdate <= midnight of the end day.
                    if (filterItem.getDate() != null) {
                        LocalDateTime localendDateTime = filterItem.getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
                        localendDateTime = localendDateTime.withHour(0).withMinute(0).withSecond(0).withNano(0);
                        finapbillList.add(new QFilter("bizdate", "<=" , Date.from(localendDateTime.atZone(ZoneId.systemDefault()).toInstant()) ));
                    }
                    break;
                case "cqhf_type":
                    // Types only matter when a cqhf_type item is present. A non-empty value is
                    // split on commas, so "a,b" gives an in filter on {a, b}. An empty or null
                    // value falls back to the three fixed type numbers cglx02, cglx05 and cglx03.
                    String types = filterItem.getValue() == null ? null : filterItem.getString();

                    if(StringUtils.isNotEmpty(types)){
                        String[] typeNumbers = types.split(",");
                        if(typeNumbers != null && typeNumbers.length > 0){
                            finapbillList.add(new QFilter("cqhf_assistantfield.number", "in" , typeNumbers ));
                        }
                    }else {
                        List<String> typeNum = new ArrayList<>();
                        typeNum.add("cglx02");
                        typeNum.add("cglx05");
                        typeNum.add("cglx03");
                        finapbillList.add(new QFilter("cqhf_assistantfield.number", "in" , typeNum.toArray() ));
                    }
                    break;
            }
        }

        String company = mapFilters.get("company");
        String startdate = mapFilters.get("cqhf_startdate");
        String enddate = mapFilters.get("cqhf_enddate");

        //查询采购财务应付单
        String selectfinFields = "org.name as orgname,receivingsupplierid.id as supplier,detailentry.quantity as finqty,detailentry.e_pricetaxtotal as finamount,"
                                + "detailentry.unsettleamt as unsettleamt,billno,detailentry.e_conbillnumber as conbillnumber,cqhf_assistantfield.number as typenumber,bizdate,cqhf_assistantfield.name as typename";
        //默认只查询分组编码为0101的供应商
        QFilter supGroupQtr = new QFilter("receivingsupplierid.group.number", "=" , "0101");
        // The supplier group condition is added after the loop, so it applies to every query
        // whatever filters were chosen.
        finapbillList.add(supGroupQtr);
        DataSet finapbillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ap_finapbill", selectfinFields, finapbillList.toArray(new QFilter[]{}), null);
        // Lines of type cglx02 get the fixed label 门前自收 in place of their contract number. Null
        // quantities and amounts then become 0, and the lines are summed per bill. Settled amount
        // is computed as finamount - unsettleamt, so a bill of 1000 with 300 unsettled shows 700.
        finapbillSet = finapbillSet.select(new String[]{"billno","orgname","supplier","typename","finqty","unsettleamt","finamount",
                "case when typenumber = 'cglx02' then '门前自收' else conbillnumber end conbillnumber","bizdate"});

        //空值更新为0
        finapbillSet = finapbillSet.select(new String[]{"billno","orgname","supplier","bizdate","typename","conbillnumber",
                                            "case when finqty = null then 0 else finqty end finqty",
                                            "case when finamount = null then 0 else finamount end finamount",
                                            "case when unsettleamt = null then 0 else unsettleamt end unsettleamt"});

        //按照源单编号分组
        finapbillSet = finapbillSet.groupBy(new String[]{"billno", "orgname", "supplier","conbillnumber", "bizdate", "typename"})
                .sum("finqty", "finqty")
                .sum("finamount", "finamount")
                .sum("unsettleamt", "unsettleamt").finish();

        //计算实结金额
        finapbillSet = finapbillSet.select(new String[]{"billno", "orgname", "supplier","conbillnumber","bizdate", "typename","finqty","finamount","unsettleamt","finamount - unsettleamt as settleamt"});


        //查询付款申请单分录及其上游单据号，用于与财务应付单编号匹配
        String selectpayapplyFields = "entry.id  as entryid,id as billid,entry.cqhf_shangyoudanjuhao as sourcenumber";
        // Payment applications are read without any condition. Each entry gives its entry id, its
        // bill id and the upstream number cqhf_shangyoudanjuhao, which later links it to a payable
        // bill number.
        DataSet payapplySet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ap_payapply", selectpayapplyFields, null, null);

        //查询所选组织下单据状态为D的付款单
        QFilter paybillQtr = new QFilter("org.number", "=" , company);
        QFilter payStatusQtr = new QFilter("billstatus", "=" , "D");
        String selectpayFields = "entry.e_sourcebillid as sourcebillid,entry.e_sourcebillentryid as sourcebillentryid,entry.e_payableamt as payableamt,payeename,payeebanknum,payeebankname,recaccbankname,recbanknumber";
        // Payment bills are limited to the organisation number from the org filter and to
        // billstatus D. Their source bill and source entry ids point back to payment application
        // bills and entries.
        DataSet paybillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_paybill", selectpayFields, paybillQtr.and(payStatusQtr).toArray(), null);
        // The left join below matches on both entry id and bill id. Applications with no matching
        // payment bill keep a null payableamt and null payee details.
        paybillSet = paybillSet.select(new String[]{"sourcebillid","sourcebillentryid","payableamt","payeename","payeebanknum","payeebankname","recaccbankname","recbanknumber"});

        //根据付款申请单ID和付款申请单分录ID与支付单匹配，得到支付单实付金额
        payapplySet = payapplySet
                .leftJoin(paybillSet)
                .on("entryid","sourcebillentryid")
                .on("billid","sourcebillid")
                .select(new String[]{"payableamt","payeename","payeebanknum","payeebankname","recaccbankname","sourcenumber","recbanknumber"})
                .finish();
        //按上游单据号和收款人汇总实付金额，关联应付单时不重复计算应付数量和金额
        payapplySet = payapplySet.groupBy(new String[]{"sourcenumber","payeename","payeebanknum","payeebankname","recaccbankname","recbanknumber"})
                .sum("payableamt", "payableamt").finish();

        // The left join keeps payable bills that have no matching application, with null payment
        // columns. Because applications were already summed per upstream number and payee, each
        // bill yields one row per distinct payee combination rather than one per application
        // entry.
        finapbillSet = finapbillSet
                .leftJoin(payapplySet)
                .on("billno","sourcenumber")
                .select(new String[]{"orgname","supplier","finqty","conbillnumber","bizdate","typename","finamount",
                        "unsettleamt","settleamt","payableamt","payeename","payeebanknum","payeebankname","recaccbankname","recbanknumber"})
                .finish();

        //分组前空值更新为0
        finapbillSet = finapbillSet.select(new String[]{"orgname","supplier","conbillnumber","bizdate","typename","finqty","finamount",
                                            "unsettleamt","settleamt","payableamt","payeename","payeebanknum","payeebankname",
                                            "recaccbankname","recbanknumber"});

        // Nulls from the join become 0 before regrouping, so a bill with no payment contributes 0
        // to payableamt.
        finapbillSet = finapbillSet.select(new String[]{"orgname","supplier","conbillnumber","bizdate","typename",
                                            "case when finqty = null then 0 else finqty end finqty",
                                            "case when finamount = null then 0 else finamount end finamount",
                                            "case when unsettleamt = null then 0 else unsettleamt end unsettleamt",
                                            "case when settleamt = null then 0 else settleamt end settleamt",
                                            "case when payableamt = null then 0 else payableamt end payableamt",
                                            "payeename","payeebanknum","payeebankname","recaccbankname","recbanknumber"});

        // billno is dropped from the group keys. Payable bills that share organisation, supplier,
        // contract, date, type and payee details are merged into one row, with their quantities
        // and amounts added.
        finapbillSet = finapbillSet.groupBy(new String[]{"orgname", "supplier", "conbillnumber", "bizdate", "typename","payeename",
                        "payeebanknum","payeebankname","recaccbankname","recbanknumber"})
                        .sum("finqty", "finqty")
                        .sum("finamount", "finamount")
                        .sum("unsettleamt", "unsettleamt")
                        .sum("settleamt", "settleamt")
                        .sum("payableamt", "payableamt")
                        .finish();

        // The aliases are the cqhf_ keys the form reads; recaccbankname feeds cqhf_payeename, and
        // payeebankname feeds cqhf_payeebank. cqhf_payamount is the column that
        // SupplierPayFormPlugin turns into uppercase text.
        finapbillSet = finapbillSet.select(new String[]{"orgname as cqhf_orgname", "supplier as cqhf_supplier","finqty as cqhf_apqty","finamount as cqhf_apamount",
                "unsettleamt as cqhf_unsettleamount","settleamt as cqhf_paidamount","payableamt as cqhf_payamount","recaccbankname as cqhf_payeename","payeebankname as cqhf_payeebank",
                "payeebanknum as cqhf_payeebanknum","conbillnumber as cqhf_contact","recbanknumber as cqhf_recbanknumber","bizdate as cqhf_bizdate","typename as cqhf_typename"
        }).orderBy(new String[]{"cqhf_bizdate"});

        return finapbillSet;
    }
}
