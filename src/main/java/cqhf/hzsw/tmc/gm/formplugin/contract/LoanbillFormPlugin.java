/*
 * Lets the user pick entry rows of audited cqhf_grainpledge bills, copies each row's material,
 * warehouse, owner name, quantities and amount into the cqhf_pledgeentry grid, and opens a pledge
 * bill from a hyperlink in that grid. registerListener hooks the cqhf_pledge control and the grid
 * hyperlink, and click opens a multi-select list with a close callback. closedCallBack then hands
 * the picked rows to addEntrysByReturnData and refreshes the grid. A single query reads every
 * value, including two differences computed in the select list. The bill number stored in each row
 * is what hyperLinkClick uses to find the pledge bill.
 */
package cqhf.hzsw.tmc.gm.formplugin.contract;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.enums.StatusEnum;

/**
 * 借款单：选择已审核的质押单并填充质押分录
 *
 */
public class LoanbillFormPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The control key and grid key must match the ones click and addEntrysByReturnData use.
		this.addClickListeners("cqhf_pledge");
		EntryGrid entryGrid = this.getView().getControl("cqhf_pledgeentry");
        entryGrid.addHyperClickListener(this);
	}

	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		if (c.getKey().equalsIgnoreCase("cqhf_pledge")) {
			// No org filter is added here; only audited status is required.
			ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cqhf_grainpledge", true);// 创建列表
			List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters(); // 可以添加查询过滤条件
			// 空上查询条件
			filters.add(new QFilter("billstatus", "=", StatusEnum.AUDIT.getValue()));// 已审核
			// 设置返回的事件
			CloseCallBack closeCallBack = new CloseCallBack(this, "batchange_callback");
			listShowParameter.setCloseCallBack(closeCallBack);
			// 自定义参数
			listShowParameter.setCustomParam("ismergerows", Boolean.FALSE);
			// 设置显示界面
			getView().showForm(listShowParameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if ("batchange_callback".equals(actionId)) {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
			if (returnData != null) {
				addEntrysByReturnData(this.getModel(), returnData);
				// Refreshes the grid so the rows written during init show on screen.
				this.getView().updateView("cqhf_pledgeentry");
			}
		}

	}

	/**
	 * The collection is read only through its iterator, so an empty one adds no ids and nothing is
	 * written. Otherwise each matched pledge entry becomes one grid row.
	 */
	public static void addEntrysByReturnData(IDataModel model, ListSelectedRowCollection returnData) {
		if (returnData != null) {
			// The sets drop duplicate header and entry ids.
			Set<Object> pks = new HashSet<Object>(8);
			Set<Object> entrypks = new HashSet<Object>(8);
			for (Iterator<ListSelectedRow> iterator = returnData.iterator(); iterator.hasNext();) {
				ListSelectedRow row = iterator.next();
				pks.add(row.getPrimaryKeyValue());
				entrypks.add(row.getEntryPrimaryKeyValue());
			}
			if (pks.size() > 0 && entrypks.size() > 0) {
				// Header id and entry id must both match, so only the picked entries of the picked
				// bills come back. The entry key is fixed to entryentity.
				QFilter q1 = new QFilter("id", "in", pks).and(new QFilter("entryentity.id", "in", entrypks));
				// Filling starts at the grid's current row, and the first result overwrites it.
				int row = model.getEntryCurrentRowIndex("cqhf_pledgeentry");
				//拼接字段
				String  selectFiles = "billno,"
						+"entryentity.cqhf_materiel as cqhf_materiel,"
						+"entryentity.cqhf_warehouse as cqhf_warehouse,"
						+"entryentity.cqhf_outowner.name as cqhf_outowner,"
						+"entryentity.cqhf_qty as cqhf_qty,"
						+"entryentity.cqhf_bookqty as cqhf_bookqty,"
						+"entryentity.cqhf_releaseqty as cqhf_releaseqty,"
						+"entryentity.cqhf_pledgeqty as cqhf_pledgeqty,"
						+"entryentity.cqhf_amount as cqhf_pledgeamount,"
						+"entryentity.cqhf_grainqty as cqhf_grainqty,"
						+"entryentity.cqhf_qty - entryentity.cqhf_releaseqty as cqhf_noreleaseqty,"
						+"entryentity.cqhf_bookqty - entryentity.cqhf_pledgeqty as cqhf_nopledgeqty ";
				// Results are sorted by header id only.
				DynamicObjectCollection query = QueryServiceHelper.query("cqhf_grainpledge", selectFiles, new QFilter[] { q1 },
						"id asc");
				if (query != null) {
					// beginInit and endInit bracket all writes and must stay paired.
					model.beginInit();
					for (int i = 0; i < query.size(); i++) {
						// After the first result, a new row is requested for each further result;
						// if no index is returned, the next values overwrite the previous row.
						if (i != 0) {
							int[] rows = model.appendEntryRow("cqhf_pledgeentry", row, 1);
		                    if (rows != null && rows.length > 0) {
		                        row = rows[0];
		                    }
						}
						DynamicObject srcData = query.get(i);
						if (srcData != null) {
							// The bill number stored here is what hyperLinkClick reads back.
							model.setValue("cqhf_pledge", srcData.get("billno"), row);
							model.setValue("cqhf_materiel",srcData.get("cqhf_materiel"), row);
							model.setValue("cqhf_warehouse",srcData.get("cqhf_warehouse"), row);
							model.setValue("cqhf_outowner",srcData.get("cqhf_outowner"), row);
							model.setValue("cqhf_qty",srcData.get("cqhf_qty"), row);
							model.setValue("cqhf_bookqty",srcData.get("cqhf_bookqty"), row);
							model.setValue("cqhf_releaseqty",srcData.get("cqhf_releaseqty"), row);
							model.setValue("cqhf_pledgeqty",srcData.get("cqhf_pledgeqty"), row);
							model.setValue("cqhf_pledgeamount",srcData.get("cqhf_pledgeamount"), row);
							model.setValue("cqhf_grainqty",srcData.get("cqhf_grainqty"), row);
							model.setValue("cqhf_noreleaseqty",srcData.get("cqhf_noreleaseqty"), row);
							model.setValue("cqhf_nopledgeqty",srcData.get("cqhf_nopledgeqty"), row);
						}
					}
					model.endInit();
				}
			}
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
			String fieldName = hyperLinkClickEvent.getFieldName();
	        int rowIndex = hyperLinkClickEvent.getRowIndex();
	        // Matches any field key containing cqhf_pledge, ignoring case, and takes the clicked
	        // cell's value as the bill number.
	        if (StringUtils.containsIgnoreCase(fieldName, "cqhf_pledge")) {
	            Object billno = this.getModel().getValue(fieldName, rowIndex);
	            // The pledge bill is found by bill number with only its id loaded, then opened as
	            // a modal form.
	            DynamicObject grainpledge = BusinessDataServiceHelper.loadSingle(
	                    "cqhf_grainpledge",
	                    "id",
	                    new QFilter("billno", "=", billno).toArray());
	            BillShowParameter billShowParameter = new BillShowParameter();
	            billShowParameter.setFormId("cqhf_grainpledge");
	            billShowParameter.setPkId(grainpledge.getPkValue());
	            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
	            this.getView().showForm(billShowParameter);
	        }
	}

}
