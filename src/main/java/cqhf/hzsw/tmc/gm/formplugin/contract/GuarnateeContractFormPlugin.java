/*
 * Lets the user pick purchase-contract entry rows from a filtered list, copies each picked entry's
 * contract, executed, invoiced, unexecuted and ordered figures into the cqhf_relatedentry grid,
 * and opens a contract from a hyperlink in that grid. The steps run in a set order:
 * registerListener hooks the cqhf_contract control and the grid hyperlink, then click opens a
 * multi-select list of conm_purcontract with a close callback. Next, closedCallBack passes the
 * picked rows to addEntrysByReturnData and refreshes the grid. addEntrysByReturnData first queries
 * bill numbers and entry ids, then loads each entry again to read its amounts. The bill number
 * written into each row is what hyperLinkClick later uses to find the contract.
 */
package cqhf.hzsw.tmc.gm.formplugin.contract;

import java.util.Arrays;
import java.util.Collections;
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
import kd.scmc.pm.enums.BizCancelStatusEnum;
import kd.scmc.pm.enums.StatusEnum;

/**
 * 担保合同：选择采购合同并填充关联分录
 *
 */
public class GuarnateeContractFormPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {
	/**
	 * Both listeners are needed for click and hyperLinkClick to be called, and the grid key here
	 * must match the entry that addEntrysByReturnData fills.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("cqhf_contract");
		EntryGrid entryGrid = this.getView().getControl("cqhf_relatedentry");
        entryGrid.addHyperClickListener(this);
	}

	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		if (c.getKey().equalsIgnoreCase("cqhf_contract")) {
			// The bill's org must be filled before the click, since getPkValue is called on it
			// directly and its key is cast to Long.
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			Long orgId = (Long)org.getPkValue();
			ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("conm_purcontract", true);
			List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
			// The list is scoped to the bill's org both as its use org and by an explicit org
			// filter, so only that org's contracts can be picked.
			listShowParameter.setUseOrgId(orgId);
			listShowParameter.setUseOrgIds(Collections.singletonList(orgId));
			filters.add(new QFilter("org","=",orgId));
			// 空上查询条件
			filters.add(new QFilter("billstatus", "=", StatusEnum.AUDIT.getValue()));// 已审核
			// 变更状态不等于B或者是b1
			filters.add(new QFilter("changestatus", "not in", Arrays.asList("B", "B1")));
			// Together with the filters above, only audited contracts are offered whose change
			// status is neither B nor B1 and which are not cancelled.
			filters.add(new QFilter("cancelstatus", "!=", BizCancelStatusEnum.CANCEL.getValue()));// 取消状态状态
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
		// Only the callback opened by click is handled; other callbacks are left to the base call
		// above.
		if ("batchange_callback".equals(actionId)) {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
			if (returnData != null) {
				addEntrysByReturnData(this.getModel(), returnData);
				// Refreshes the grid after the rows are written so the new values show on screen.
				this.getView().updateView("cqhf_relatedentry");
			}
		}

	}

	/**
	 * Turns the picked list rows into grid rows. returnData must hold at least one row, because
	 * get(0) is called before any size check.
	 */
	public static void addEntrysByReturnData(IDataModel model, ListSelectedRowCollection returnData) {
		if (returnData != null) {
			String entryEntityKey = "";
			// The entry key is taken from the first picked row only, so every picked row is
			// expected to come from the same entry of the contract.
			if (StringUtils.isNotBlank(returnData.get(0).getEntryEntityKey())) {
				entryEntityKey = returnData.get(0).getEntryEntityKey();
			}
			// The sets drop duplicates: two entries of one contract add one header id but two
			// entry ids.
			Set<Object> pks = new HashSet<Object>(8);
			Set<Object> entrypks = new HashSet<Object>(8);
			for (Iterator<ListSelectedRow> iterator = returnData.iterator(); iterator.hasNext();) {
				ListSelectedRow row = iterator.next();
				pks.add(row.getPrimaryKeyValue());
				entrypks.add(row.getEntryPrimaryKeyValue());
			}
			// Nothing is written when no ids were collected.
			if (pks.size() > 0 && entrypks.size() > 0) {
				QFilter q1 = new QFilter("id", "in", pks);
				QFilter q2 = new QFilter(entryEntityKey + ".id", "in", entrypks);
				// Both lists must match. Example: picking entries 11 and 12 of contract 1 and
				// entry 21 of contract 2 gives id in {1,2} and entry id in {11,12,21}, which
				// returns those three entries.
				QFilter qtr = q1.and(q2);
				// Filling starts at the grid's current row, so the first result overwrites
				// whatever that row holds.
				int row = model.getEntryCurrentRowIndex("cqhf_relatedentry");
				//查询字段
				String  selectFiles = "billno," + entryEntityKey + ".id as entryid";
				DynamicObjectCollection query = QueryServiceHelper.query("conm_purcontract", selectFiles, new QFilter[] { qtr },
						entryEntityKey+".id asc");
				if (query != null) {
					// All writes sit between beginInit and endInit, which must stay paired.
					model.beginInit();
					for (int i = 0; i < query.size(); i++) {
						// The first result uses the current row, and each later one asks for a new
						// row and moves to its index. If no index comes back, row keeps its old
						// value and the next result writes over the previous row.
						if (i != 0) {
							int[] rows = model.appendEntryRow("cqhf_relatedentry", row, 1);
		                    if (rows != null && rows.length > 0) {
		                        row = rows[0];
		                    }
						}
						DynamicObject srcData = query.get(i);
						if (srcData != null) {
							// The bill number goes into the cqhf_contract field, which
							// hyperLinkClick reads back to find the contract.
							model.setValue("cqhf_contract", srcData.get("billno"), row);
							// A second load per entry fetches the amounts by bill number and entry
							// id; the code then reads only the first billentry row as the picked
							// entry.
							DynamicObject purcontract = BusinessDataServiceHelper.loadSingle(
								    "conm_purcontract",
								    "billentry.qty,billentry.amountandtax,billentry.payablepriceqty,billentry.payableamount,billentry.payablepriceqty,billentry.payableamount,billentry.qty,billentry.amountandtax,billentry.orderqty,billentry.priceandtax,billentry.materialname,billentry.cqhf_caigouding",
								    new QFilter("billno", "=", srcData.get("billno")).and(new QFilter("billentry.id", "=", srcData.get("entryid"))).toArray());
							DynamicObjectCollection billentry = purcontract.getDynamicObjectCollection("billentry");
							model.setValue("cqhf_contractqty", billentry.get(0).get("qty"), row); // 合同数量
							model.setValue("cqhf_contractamount", billentry.get(0).get("amountandtax"), row); // 合同金额
							// The executed and invoiced fields below are both filled from
							// payablepriceqty and payableamount.
							model.setValue("cqhf_executeqty", billentry.get(0).get("payablepriceqty"), row); // 执行数量
							model.setValue("cqhf_executeamount", billentry.get(0).getBigDecimal("payableamount"), row); // 执行金额
							model.setValue("cqhf_invoicqty", billentry.get(0).getBigDecimal("payablepriceqty"), row); // 已开票数量
							model.setValue("cqhf_invoicamount", billentry.get(0).getBigDecimal("payableamount"), row); // 已开票金额
							// Unexecuted values are the contract values minus the payable ones,
							// e.g. qty 100 and payablepriceqty 30 give 70. The getBigDecimal
							// results must be non-null for subtract to run.
							model.setValue("cqhf_unexecutedqty", billentry.get(0).getBigDecimal("qty").subtract(billentry.get(0).getBigDecimal("payablepriceqty")), row); // 未执行数量
							model.setValue("cqhf_unexecutedamou", billentry.get(0).getBigDecimal("amountandtax").subtract(billentry.get(0).getBigDecimal("payableamount")), row); // 未执行金额
							model.setValue("cqhf_orderqty",billentry.get(0).getBigDecimal("orderqty"),row); // 订货数量
							// Order amount is orderqty times priceandtax, e.g. 20 × 5.50 gives
							// 110.00.
							model.setValue("cqhf_orderamount", billentry.get(0).getBigDecimal("orderqty").multiply(billentry.get(0).getBigDecimal("priceandtax")), row); // 订货金额
							model.setValue("cqhf_material",  billentry.get(0).getString("materialname"), row); // 物料
							model.setValue("cqhf_caigouding",  billentry.get(0).getString("cqhf_caigouding"), row); // 采购定
						}
					}
					model.endInit();
				}
			}
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
			// Any field whose key contains cqhf_contract, ignoring case, is treated as holding the
			// bill number of the contract to open.
			String fieldName = hyperLinkClickEvent.getFieldName();
	        int rowIndex = hyperLinkClickEvent.getRowIndex();
	        if (StringUtils.containsIgnoreCase(fieldName, "cqhf_contract")) {
	            Object billno = this.getModel().getValue(fieldName, rowIndex);
	            // Only the id is loaded, found by bill number, so that number should identify
	            // exactly one contract for getPkValue below.
	            DynamicObject purcontract = BusinessDataServiceHelper.loadSingle(
	                    "conm_purcontract",
	                    "id",
	                    new QFilter("billno", "=", billno).toArray());
	            BillShowParameter billShowParameter = new BillShowParameter();
	            billShowParameter.setFormId("conm_purcontract");
	            billShowParameter.setPkId(purcontract.getPkValue());
	            // The contract opens as a modal form.
	            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
	            this.getView().showForm(billShowParameter);
	        }
	}

}
