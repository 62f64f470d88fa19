package kd.fi.fa.report.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in of the platform's fixed-asset card list query: the current real cards ({@code fa_card_real},
 * not backed up) of the filter's org ({@code org}, when given), as {@code number} (the card's billno),
 * {@code assetname}, {@code org}, then a total row whose number is "合计".
 */
public class FaCardListQuery extends AbstractReportListDataPlugin {
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("isbak", "=", false));
        Object org = queryParam.getFilter().getValue("org");
        if (org instanceof DynamicObject) filters.add(new QFilter("org.id", "=", ((DynamicObject) org).getPkValue()));
        DataSet cards = QueryServiceHelper.queryDataSet(getClass().getName(), "fa_card_real", "billno as number,assetname,org",
                filters.toArray(new QFilter[0]), "billno");
        DataSet total = cards.groupBy().count("cards").finish().select("'合计' as number", "null as assetname", "null as org");
        return cards.union(total);
    }
}
