/*
 * Drives the query form of the receipt, issue and stock report. When the form opens, it presets
 * the organization from the current user and organization, and presets the period from that
 * organization's cost account. Before a query runs, it stops the run with a tip if the
 * organization or period filter is empty. It also enables sorting and filtering on just three grid
 * columns.
 */
package cqhf.hzsw.fi.cal.report.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * <p>
 * 收发存报表插件
 * </p>
 */
public class ReceiptRptFormPlugin  extends AbstractReportFormPlugin{
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		Long userOrgId = RequestContext.get().getOrgId();
		//默认当前核算组织
		Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cqhf_receipt");
		if (calOrgId != null && calOrgId !=0) {
			getModel().setValue("cqhf_org", calOrgId);
			//默认当前期间
			DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
			if (costAccount != null) {
				DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
				// If there is no current period, the field is set to null; otherwise it is set to
				// the period's primary key.
				getModel().setValue("cqhf_period", (period == null ? period : period.getPkValue()));
			}
		}
	}
	
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// The outcome comes only from the loop below; any value returned by the parent check is
		// not used.
		super.verifyQuery(queryParam);
		List<FilterItemInfo> filters = queryParam.getFilter().getFilterItems();
		// The first empty required filter shows its tip and ends the check; properties other than
		// organization and period pass without a check.
		for (FilterItemInfo filterItem : filters) {
			switch (filterItem.getPropName()) {
			case "cqhf_org":
				if (filterItem.getValue() == null) {
					this.getView().showTipNotification("组织为必填项！");
					return false;
				}
				break;
			case "cqhf_period":
				if (filterItem.getValue() == null) {
					this.getView().showTipNotification("查询期间为必填项！");
					return false;
				}
				break;
			}
		}
		return true;
	}
	
	@Override
	public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
		super.setSortAndFilter(allColumns);
		for (SortAndFilterEvent event : allColumns) {
			// Sort and filter both follow the same list, so a column gets both or neither.
			event.setSort(getSortFieldList().contains(event.getColumnName()));
			event.setFilter(getSortFieldList().contains(event.getColumnName()));
		}
	}
	
	/**
	 * A new list is built on each call.
	 */
	public List<String> getSortFieldList() {
		List<String> fieldList = new ArrayList<String>();
		fieldList.add("cqhf_material");
		fieldList.add("cqhf_invscheme");
		fieldList.add("cqhf_warehouse");
		return fieldList;
	}
}
