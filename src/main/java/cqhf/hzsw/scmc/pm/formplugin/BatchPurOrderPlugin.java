/*
 * Lets a bill pick purchase order lines into its entryentity grid. Clicking cqhf_xsbillno first
 * checks that an org is set. It then gathers the entry ids to keep out of the picker, opens a list
 * scoped to that org and registers a close callback. closedCallBack passes the returned selection
 * to addEntrysByReturnData, which reads the matching pm_purorderbill fields and writes one grid
 * row per line. The action id batchange_callback is what ties the callback to the list opened in
 * click.
 */
package cqhf.hzsw.scmc.pm.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.enums.BizCancelStatusEnum;
import kd.scmc.pm.enums.BizCloseStatusEnum;
import kd.scmc.pm.enums.RowCloseStatusEnum;
import kd.scmc.pm.enums.StatusEnum;

public class BatchPurOrderPlugin extends AbstractBillPlugIn{
	
	@Override
	public void registerListener(EventObject e){
		super.registerListener(e);
		//销售订单号
		this.addClickListeners("cqhf_xsbillno");
	}
	
	@Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
		if (c.getKey().equalsIgnoreCase("cqhf_xsbillno")) {
			
			DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            // Without a purchasing org there is nothing to scope the list to, so the user gets a
            // tip and no list opens.
            if (org == null) {
            	
                getView().showTipNotification(
                		ResManager.loadKDString("请先选择采购组织。", "PurOrderBatChangeBillPlugin_0", "scmc-pm-formplugin"));
                return;
            }
			
            Long orgId = (Long)org.getPkValue();
            List<Long> entryPks = new ArrayList<Long>(8);
            Long supplierId = null;
            
            // The current rows are read from the in-memory model, so rows added but not yet saved
            // are also excluded.
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
            Iterator<DynamicObject> entryIterator = entrys.iterator();
            
            //整单排除已存在单据体ID、排除第一条供应商
            while (entryIterator.hasNext()){
            	DynamicObject entry = entryIterator.next();
            	entryPks.add(entry.getLong("cqhf_purentryid"));
            	DynamicObject supplier = entry.getDynamicObject("cqhf_supplier");
            	if (supplier != null && supplierId == null){
                    supplierId = (Long)supplier.getPkValue();
                }
            }
            
            //排除其他且有效的单据中已使用的明细单体
            QFilter q1 = new QFilter("id", "!=", this.getModel().getDataEntity().getPkValue());
            // Only other cqhf_batchangepurorder bills whose cqhf_valid is false contribute entry
            // ids here.
            QFilter q2 = new QFilter("cqhf_valid", "=", false);
            // The alias xsbillentryid is the name the Row lookup below reads the value by.
            DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cqhf_batchangepurorder",
					"entryentity.cqhf_purentryid xsbillentryid", new QFilter[] { q1 , q2},
					null);
            try {
				if (ds != null) {
					Iterator<Row> dsIterator = ds.iterator();
					while (dsIterator.hasNext()) {
						Row row = dsIterator.next();
						entryPks.add(row.getLong("xsbillentryid"));
					}
				}
			} catch (Throwable e2) {
				throw e2;
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
            
            //排除不是当前采购组织的采购单
            
        	ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pm_purorderbill_bclayout", true);
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            listShowParameter.setUseOrgId(orgId);
			listShowParameter.setUseOrgIds(Collections.singletonList(orgId));
            //@1. 单据状态：代表单据是否提交审核。2. 状态：代表单据是否可以继续执行。
            filters.add(new QFilter("billstatus", "=", StatusEnum.AUDIT.getValue()));
            filters.add(new QFilter("changestatus", "not in", Arrays.asList("B", "B1")));
            filters.add(new QFilter("closestatus", "!=", BizCloseStatusEnum.CLOSE.getValue()));
            filters.add(new QFilter("cancelstatus", "!=", BizCancelStatusEnum.CANCEL.getValue()));
            filters.add(new QFilter("org", "=", orgId));
            //排除虚拟单据
            filters.add(new QFilter("isvirtualbill", "=", Boolean.FALSE));
            //排除费用单
            filters.add(new QFilter("inputamount", "=", Boolean.FALSE));
            //排除已关闭的单据体行
            filters.add(new QFilter("billentry.rowclosestatus", "!=", RowCloseStatusEnum.ROWCLOSE.getValue()));
            //排除已有的采购订单单据体
            filters.add(new QFilter("billentry.id", "not in", entryPks));
            
            // The action id must equal the string tested in closedCallBack, or the selection is
            // ignored there.
            CloseCallBack closeCallBack = new CloseCallBack(this, "batchange_callback");
            listShowParameter.setCloseCallBack(closeCallBack);
            listShowParameter.setCustomParam("ismergerows", Boolean.FALSE);
            getView().showForm(listShowParameter);
		}
	
	}

	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
        // Callbacks with another action id, or with a null return, change nothing.
        if ("batchange_callback".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)e.getReturnData();
            if (returnData != null) {
                addEntrysByReturnData(getModel(), returnData);
                // The grid is refreshed after the model was filled so the new rows appear.
                getView().updateView("entryentity");
            }
        }
	}
	
	/**
	 * Turns a list selection into grid rows. The header and entry keys of the selected rows are
	 * collected, and pm_purorderbill is queried for records matching both sets in ascending entry
	 * id order. For three selected lines with the cursor on row 2, row 2 is overwritten by the
	 * first result, and a row is appended for each of the other two, with row moved to the index
	 * appendEntryRow returns.
	 */
	public static void addEntrysByReturnData(IDataModel model, ListSelectedRowCollection returnData) {
		if (returnData != null) {
			// The entry key of the first selected row is used in the filter and the sort for all
			// rows; if it is blank, the empty default stays.
			String entryEntityKey = "";
			if (StringUtils.isNotBlank(returnData.get(0).getEntryEntityKey()))
				entryEntityKey = returnData.get(0).getEntryEntityKey();
			// Sets drop repeated ids, so two lines of one order give one header id and two entry
			// ids.
			Set<Object> pks = new HashSet<>(8);
			Set<Object> entrypks = new HashSet<>(8);
			for (Iterator<ListSelectedRow> rowIterator = returnData.iterator(); rowIterator.hasNext();) {
				ListSelectedRow row = rowIterator.next();
				pks.add(row.getPrimaryKeyValue());
				entrypks.add(row.getEntryPrimaryKeyValue());
			}
			if (pks.size() > 0 && entrypks.size() > 0) {
				QFilter q1 = new QFilter("id", "in", pks);
				QFilter q2 = new QFilter(entryEntityKey + ".id", "in", entrypks);
				QFilter qtr = q1.and(q2);
				int row = model.getEntryCurrentRowIndex("entryentity");
				// Each alias here must match a key read by srcData.get below; plan comes from
				// cqhf_basedatafield on the order header.
				String selectFiles = "billno,billentry.seq as seq,id as billid,billentry.id as entryid,supplier.id as supplierid,billentry.material.masterid.id as material,billentry.unit.id as unit," +
						"billentry.price as price,billentry.priceandtax as priceandtax,cqhf_basedatafield.id as plan,billentry.taxrate as taxrate,billentry.taxrateid.id as taxrateid,billentry.qty as qty";
						
				DynamicObjectCollection query = QueryServiceHelper.query("pm_purorderbill", selectFiles, new QFilter[] {qtr}, entryEntityKey + ".id asc");
				if (query != null) {
					// All writes sit between beginInit and endInit, and endInit must follow so the
					// model leaves init mode.
					model.beginInit();
					for (int i = 0; i < query.size(); i++) {
						if (i != 0) {
							int[] rows = model.appendEntryRow("entryentity", row, 1);
							if (rows != null && rows.length > 0)
								row = rows[0];
						}
						DynamicObject srcData = query.get(i);
						// A null result leaves the row appended for it unfilled.
						if (srcData != null) {
							model.setValue("cqhf_xsbillno", srcData.get("billno"), row);
							model.setValue("cqhf_xsbillentryseq", srcData.get("seq"), row);
							model.setValue("cqhf_purbillid", srcData.get("billid"), row);
							model.setValue("cqhf_purentryid", srcData.get("entryid"), row);
							model.setValue("cqhf_supplier", srcData.get("supplierid"), row);
							model.setValue("cqhf_material", srcData.get("material"), row);
							model.setValue("cqhf_unit", srcData.get("unit"), row);
							model.setValue("cqhf_price", srcData.get("price"), row);
							model.setValue("cqhf_taxprice", srcData.get("priceandtax"), row);
							model.setValue("cqhf_beforeplan", srcData.get("plan"), row);
							model.setValue("cqhf_taxrate", srcData.get("taxrate"), row);
							model.setValue("cqhf_taxrateid", srcData.get("taxrateid"), row);
							model.setValue("cqhf_qty", srcData.get("qty"), row);

						}
					}
					model.endInit();
				}
			}
		}
	}
}
