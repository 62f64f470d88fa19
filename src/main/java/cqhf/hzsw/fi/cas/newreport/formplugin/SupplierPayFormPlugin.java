/*
 * Report form plugin for the supplier payment report. On new data it presets the cqhf_org filter
 * to the user's accounting organisation. After rows load, it writes an uppercase amount text into
 * cqhf_capamount for each row with a positive paid amount. Before querying, it blocks the query
 * with a tip when the organisation, start date or end date filter is null.
 */
package cqhf.hzsw.fi.cas.newreport.formplugin;

import cqhf.hzsw.common.Common;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.cal.common.helper.OrgHelper;

/**
 * @description: (动态表单插件)供应商付款银行回单表单插件；
 * （1）组织初始化；
 * （2）查询条件校验；
 * （3）大写金额转化；
 */

public class SupplierPayFormPlugin extends AbstractReportFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        // The organisation is resolved the same way as in the settlement form, keyed by this
        // report's own form id, and is written to cqhf_org rather than a company field.
        super.afterCreateNewData(e);
        //获取当前用户id
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        //获取当前用户组织id
        Long userOrgId = RequestContext.get().getOrgId();

        //根据userID和userOrgID获取财务组织
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId,userOrgId,"cqhf_supplierpayreport");

        //向公司字段设值
        this.getModel().setValue("cqhf_org",calOrgId);
    }

    // 设置分录数据
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);

        //遍历查询结果，向分录字段一一赋值
        Iterator<DynamicObject> iterator = rowData.iterator();
        while (iterator.hasNext()) {
            DynamicObject row = iterator.next();
            // Rows are changed in place. A null cqhf_payamount counts as zero. Zero or negative
            // amounts leave cqhf_capamount untouched, so a row paying 1500.00 gets its converted
            // text while rows with 0 or -20 get none.
            BigDecimal payamount = row.getBigDecimal("cqhf_payamount") != null ? row.getBigDecimal("cqhf_payamount") : BigDecimal.ZERO;
            if(payamount.compareTo(BigDecimal.ZERO) > 0){
                //向列头实际支付金额(大写)赋值
                String chineseAmount = Common.ConvertUpMoney.toChinese(String.valueOf(payamount));
                row.set("cqhf_capamount", chineseAmount);
            }
        }
    }

    //查询校验
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        List<FilterItemInfo> filters = queryParam.getFilter().getFilterItems();
        // Unmatched filter names are skipped; the first null organisation or date value shows its
        // tip and returns false, which stops the query.
        for (FilterItemInfo filterItem : filters) {
            switch (filterItem.getPropName()) {
                case "cqhf_org":
                    if(filterItem.getValue() == null){
                        this.getView().showTipNotification("组织为必填项！");
                        return false;
                    }
                    break;
                case "cqhf_startdate":
                    if(filterItem.getValue() == null){
                        this.getView().showTipNotification("开始日期为必填项！");
                        return false;
                    }
                    break;
                case "cqhf_enddate":
                    if(filterItem.getValue() == null){
                        this.getView().showTipNotification("结束日期为必填项！");
                        return false;
                    }
                    break;
            }
        }

        //查询方法执行前，校验失败则查询不出来数据
        return true;
    }
}
