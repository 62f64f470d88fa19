/*
 * Extends the fixed asset card list query by left-joining fields of the physical card and the
 * financial card's accumulated yearly depreciation onto each row by card number.
 */
package cqhf.hzsw.fi.fa.report;

import cqhf.hzsw.common.Common;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.report.query.FaCardListQuery;

public class FaCardListExtends extends FaCardListQuery {
    @Override
    public DataSet query(ReportQueryParam queryParam, Object select) throws Throwable {
        DataSet query = super.query(queryParam, select);
        QFilter isbakFilter = new QFilter("isbak", "=", "0");
        // Only physical cards with isbak 0 are joined; several such cards sharing one billno would
        // repeat the list row.
        DataSet cardSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fa_card_real", "billno,cqhf_textfield as cqhf_oldbillno,cqhf_supplier,cqhf_manu,assetamount as cqhf_assetamount,unit as cqhf_unit,cqhf_textfield1 as cqhf_assetsumname", isbakFilter.toArray(), null);//isbak 是否已升版本
        // The left join keeps list rows that have no matching card, with the added columns empty.
        query = query.leftJoin(cardSet).on("number", "billno").select(Common.addFileds(Common.getDataSetFieldArray(query), "cqhf_oldbillno", "cqhf_supplier", "cqhf_manu", "cqhf_assetamount", "cqhf_unit", "cqhf_assetsumname")).finish();
        QFilter endperiodFilter = new QFilter("endperiod.id", "=", 99999999999L);
        // Only financial cards whose endperiod id equals the fixed value are read, and billno is
        // renamed finBillno so it does not clash in the join.
        DataSet finCcardSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fa_card_fin", "billno as finBillno,addupyeardepre as cqhf_addupyeardepre", endperiodFilter.toArray(), null);
        query = query.leftJoin(finCcardSet).on("number", "finBillno").select(Common.addFileds(Common.getDataSetFieldArray(query), "cqhf_addupyeardepre")).finish();
        return query;
    }
}
