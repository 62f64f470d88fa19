/*
 * Report form plugin that, on new data, fills the cqhf_company filter with the accounting
 * organisation found for the current user, and before each query blocks the query with a tip when
 * the company, start date or end date filter value is null.
 */
package cqhf.hzsw.fi.cas.newreport.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.cal.common.helper.OrgHelper;

/**
 * (动态表单插件)结清往来单据表单插件；
 * （1）组织初始化；
 * （2）查询条件校验；
 */

public class BalanceAccountFormPlugin extends AbstractReportFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        // The organisation lookup uses the user id, the user's organisation id and this report's
        // form id; its result goes straight into cqhf_company, so a null result leaves the filter
        // empty and verifyQuery will then stop the query.
        super.afterCreateNewData(e);
        //获取当前用户id
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        //获取当前用户组织id
        Long userOrgId = RequestContext.get().getOrgId();
        //根据userID和userOrgID获取财务组织
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId,userOrgId,"cqhf_balanceaccount");
        //向公司字段设值
        this.getModel().setValue("cqhf_company",calOrgId);
    }

    //查询校验
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        List<FilterItemInfo> filters = queryParam.getFilter().getFilterItems();
        // Filter items whose property name matches none of the three cases are ignored; the first
        // null required value shows its tip and returns false at once.
        for (FilterItemInfo filterItem : filters) {
            switch (filterItem.getPropName()) {
                case "cqhf_company":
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
        return true;
    }
}
