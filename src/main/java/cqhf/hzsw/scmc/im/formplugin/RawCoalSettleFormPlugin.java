/*
 * Adds purchase inbound entries to a raw coal settlement bill and averages their raw coal cost.
 * Clicking the purchase bill number field opens a multi-select list of inbound entries from the
 * bill's inventory organization. That list leaves out entries already referenced by other
 * settlement bills and bills whose raw coal price is not above zero. When the list closes, the
 * selected entries are queried again and copied into the entry grid, each with a raw coal total of
 * price times quantity. The rawcoal operation then writes the quantity-weighted average of those
 * totals into every row.
 */
package cqhf.hzsw.scmc.im.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RawCoalSettleFormPlugin extends AbstractBillPlugIn {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 添加输入框事件
		addClickListeners("cqhf_purbillno");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// The inventory organization must be chosen first because it scopes both the popup list's
		// filter and its use-organization settings.
		if (c.getKey().equalsIgnoreCase("cqhf_purbillno")) {
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (org == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择库存组织。", "PurOrderBatChangeBillPlugin_0",
						"scmc-pm-formplugin", new Object[0]));
				return;
			}

			// 查询已经生成过
			Long orgId = (Long) org.getPkValue();
			List<Long> entryPks = new ArrayList<Long>(8);
			this.getModel().getEntryEntity("entryentity");
			// 排除当前单据头主键id
			QFilter q1 = new QFilter("id", "!=", this.getModel().getDataEntity().getPkValue());
			// 创建并初始化Dataset
			DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cqhf_rawcoalsettle",
					"entryentity.cqhf_purbillentryid xsbillid", new QFilter[] { q1 }, null);
			// Collects the purchase entry ids already stored on every other settlement bill; since
			// the current bill is excluded, its own entries are still offered. The data set is
			// closed in finally even if reading a row fails.
			try {
				if (ds != null) {
					Iterator<Row> iterator = ds.iterator();
					while (iterator.hasNext()) {
						Row row = iterator.next();
						entryPks.add(row.getLong("xsbillid"));
					}
				}
			} finally {
				if (ds != null) {
					ds.close();
				}
			}

			// 弹出动态列表供选择
			ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cqhf_pursettlelayout", true);
			// 修改 originalQFilters 的值
			List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();

			listShowParameter.setUseOrgId(orgId);
			listShowParameter.setUseOrgIds(Collections.singletonList(orgId));
			filters.add(new QFilter("org", "=", orgId));
			// Hides entries that another settlement bill has already taken.
			filters.add(new QFilter("billentry.id", "not in", entryPks));
			// Only inbound bills with a positive raw coal price can be chosen.
			filters.add(new QFilter("cqhf_decimalfield14",">",BigDecimal.ZERO));
			// This action id must match the one tested in closedCallBack, or the returned
			// selection is not applied.
			CloseCallBack closeCallBack = new CloseCallBack(this, "batchange_callback");
			listShowParameter.setCloseCallBack(closeCallBack);
			listShowParameter.setCustomParam("ismergerows", Boolean.FALSE);
			this.getView().showForm(listShowParameter);

		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// 平均原煤款计算：sum（原煤/千克（|KG|）*数量/吨 |T|）/sum（数量|T|）
		if ("rawcoal".equals(afterDoOperationEventArgs.getOperateKey())) {
			DynamicObjectCollection entryentitys = (DynamicObjectCollection) this.getModel().getValue("entryentity");
			BigDecimal rawqtys = BigDecimal.ZERO;
			BigDecimal sumrawcoals = BigDecimal.ZERO;
			// sum（原煤/千克（|KG|）*数量/吨 |T|）与 sum（数量|T|）
			for (DynamicObject entryentity : entryentitys) {
				rawqtys = rawqtys.add(entryentity.getBigDecimal("cqhf_qty"));
				sumrawcoals = sumrawcoals.add(entryentity.getBigDecimal("cqhf_sumrawcoal"));
			}
			// 计算平均原煤款并写入每行
			for (DynamicObject entryentity : entryentitys) {
				// Every row gets the same average, rounded half up to six decimals. For quantities
				// 10 and 30 with totals 1000 and 6000, the result is 7000 / 40 = 175.000000. A
				// zero quantity sum gives zero instead of a division error.
				BigDecimal avgrowcoal = rawqtys.signum() == 0 ? BigDecimal.ZERO : sumrawcoals.divide(rawqtys, 6, BigDecimal.ROUND_HALF_UP);
				entryentity.set("cqhf_avgrowcoal", avgrowcoal);
			}
			// Refreshes the grid so that values set directly on the entry objects become visible.
			this.getView().updateView("entryentity");
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// 获取动态列表返回值
		if ("batchange_callback".equals(actionId)) {
			// 获取指定结构数据
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
			// Closing the list without choosing rows returns null and leaves the grid unchanged.
			if (returnData != null) {
				addEntrysByReturnData(this.getModel(), returnData);
				this.getView().updateView("entryentity");
			}
		}

	}

	/**
	 * 通过动态列表返回数据就收数据，增加数据
	 */
	public static void addEntrysByReturnData(IDataModel model, ListSelectedRowCollection returnData) {
		// Works only through the given model. The entry entity key comes from the first selected
		// row and prefixes the entry id filter below.
		if (returnData != null) {
			String entryEntityKey = "";
			if (StringUtils.isNotBlank(returnData.get(0).getEntryEntityKey())) {
				entryEntityKey = returnData.get(0).getEntryEntityKey();
			}
			// Sets drop repeated bill ids when several entries of one bill are selected.
			Set<Object> pks = new HashSet<Object>(8);
			Set<Object> entrypks = new HashSet<Object>(8);
			// 获取选中行的主键ID
			Iterator<ListSelectedRow> iterator = returnData.iterator();
			while (iterator.hasNext()) {
				ListSelectedRow row = iterator.next();
				pks.add(row.getPrimaryKeyValue());
				entrypks.add(row.getEntryPrimaryKeyValue());
			}
			// 查询采购入库单并新增数据，添加不能重复，不能为空的限制；
			if (pks.size() > 0 && entrypks.size() > 0) {
				QFilter q1 = new QFilter("id", "in", pks);
				QFilter q2 = new QFilter(entryEntityKey + ".id", "in", entrypks);
				// Combining both filters narrows the query to the chosen entries of the chosen
				// bills.
				QFilter qtr = q1.and(q2);
				// The first result fills the grid's current row. Each later result is appended
				// directly after the row filled before it, so rows follow the query's entry id
				// order.
				int row = model.getEntryCurrentRowIndex("entryentity");

				// The raw coal price is read from the bill header and multiplied by the entry
				// quantity inside the query. This gives each row the raw coal total that the
				// average calculation later sums.
				String selectFiles = "billno,billentry.id as entryid,billentry.seq as seq,id as billid,"
						+ "billentry.material.masterid.id as material,billentry.providersupplier.id as supplier,billentry.unit.id as unit,"
						+ "billentry.price as price,billentry.priceandtax as priceandtax,"
						+ "billentry.taxrate as taxrate,billentry.taxrateid.id as taxrateid,"
						+ "billentry.qty as qty,"
						+ "billentry.amount as amount,"
						+ "billentry.amountandtax as amountandtax,cqhf_decimalfield14 as coal, cqhf_decimalfield14 * billentry.qty as sumrawcoal ";
				DynamicObjectCollection query = QueryServiceHelper.query("im_purinbill", selectFiles,
						new QFilter[] { qtr }, entryEntityKey + ".id asc");
				if (query != null) {
					// All the setValue calls below run between beginInit and endInit as a single
					// initialization block.
					model.beginInit();
					for (int i = 0; i < query.size(); i++) {
						// 单据体行加1
						if (i != 0) {
							int[] rows = model.appendEntryRow("entryentity", row, 1);
							if (rows != null && rows.length > 0) {
								row = rows[0];
							}
						}

						DynamicObject srcData = query.get(i);
						if (srcData != null) {
							model.setValue("cqhf_purbillentryid", srcData.get("entryid"), row);
							model.setValue("cqhf_purbillseq", srcData.get("seq"), row);
							model.setValue("cqhf_purbillno", srcData.get("billno"), row);
							model.setValue("cqhf_purbillid", srcData.get("billid"), row);

							model.setValue("cqhf_material", srcData.get("material"), row);
							model.setValue("cqhf_unit", srcData.get("unit"), row);

							model.setValue("cqhf_price", srcData.get("price"), row);
							model.setValue("cqhf_taxprice", srcData.get("priceandtax"), row);
							model.setValue("cqhf_taxrate", srcData.get("taxrate"), row);
							model.setValue("cqhf_taxrateid", srcData.get("taxrateid"), row);

							model.setValue("cqhf_amount", srcData.get("amount"), row);
							model.setValue("cqhf_amountandtax", srcData.get("amountandtax"), row);
							model.setValue("cqhf_qty", srcData.get("qty"), row);
							model.setValue("cqhf_supplier", srcData.get("supplier"), row);

							model.setValue("cqhf_rawcoal", srcData.get("coal"), row);
							model.setValue("cqhf_sumrawcoal", srcData.get("sumrawcoal"), row);
						}
					}
					model.endInit();
				}
			}
		}
	}
}
