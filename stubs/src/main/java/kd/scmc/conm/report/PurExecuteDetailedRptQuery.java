package kd.scmc.conm.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in of the platform's purchase-contract execution detail query, from the store: one row per
 * purchase-contract entry ({@code conm_purcontract} of the filter's {@code orgfield}, when given) and per
 * downstream purchase-order entry, purchase-in entry, return entry and payable entry, each found by its
 * entry's {@code srcbillentity}/{@code srcbillentryid}. Columns: billno, billname, type, billstatus,
 * operator, supplier (ids for references), material, materialname, model, orderbillno, in_billno,
 * return_billno, finap_billno.
 */
public class PurExecuteDetailedRptQuery extends AbstractReportListDataPlugin {
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        String algo = getClass().getName();
        Object org = queryParam.getFilter().getValue("orgfield");
        QFilter orgFilter = org instanceof DynamicObject ? new QFilter("org.id", "=", ((DynamicObject) org).getPkValue()) : null;
        DataSet rows = QueryServiceHelper.queryDataSet(algo, "conm_purcontract", "billno,billname,type,billstatus,operator,supplier,"
                + "billentry.material as material,billentry.material.name as materialname,billentry.material.modelnum as model,"
                + "billentry.id as conentryid", new QFilter[]{orgFilter}, "billno");
        rows = follow(rows, "conentryid", "pm_purorderbill", "billentry", "conm_purcontract", null, "orderbillno", "orderentryid");
        rows = follow(rows, "orderentryid", "im_purinbill", "billentry", "pm_purorderbill", new QFilter("billentry.qty", ">", 0), "in_billno", "inentryid");
        rows = follow(rows, "inentryid", "im_purinbill", "billentry", "im_purinbill", new QFilter("billentry.qty", "<", 0), "return_billno", "returnentryid");
        rows = follow(rows, "inentryid", "ap_finapbill", "detailentry", "im_purinbill", null, "finap_billno", "finentryid");
        return rows.select("billno", "billname", "type", "billstatus", "operator", "supplier", "material", "materialname", "model",
                "orderbillno", "in_billno", "return_billno", "finap_billno");
    }

    /** Left-joins the entries of the entity made from the rows' entries (key), adding their billno and entry id. */
    private DataSet follow(DataSet rows, String key, String entity, String entry, String srcEntity, QFilter more, String billnoAs, String entryIdAs) {
        QFilter src = new QFilter(entry + ".srcbillentity", "=", srcEntity);
        DataSet next = QueryServiceHelper.queryDataSet(getClass().getName(), entity, "billno as " + billnoAs + "," + entry + ".id as " + entryIdAs
                + "," + entry + ".srcbillentryid as srcentryid", new QFilter[]{src, more}, null);
        List<String> fields = new ArrayList<>(Arrays.asList(rows.getRowMeta().getFieldNames()));
        fields.add(billnoAs);
        fields.add(entryIdAs);
        return rows.leftJoin(next).on(key, "srcentryid").select(fields.toArray(new String[0])).finish();
    }
}
