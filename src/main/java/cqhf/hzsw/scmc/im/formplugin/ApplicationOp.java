/*
 * Lets a bill pick entries from a cqhf_subpurinbill list and copies the matching im_purinbill
 * entry data into its own "entryentity". Clicking cqhf_purbillno first checks that an org is set.
 * It then gathers the entry ids already referenced by other cqhf_subsidyapp records and opens a
 * list filtered to that org that leaves those ids out. When the list closes with the
 * "batchange_callback" action, closedCallBack hands the selected rows to addEntrysByReturnData.
 * That method queries the matching entries and writes one grid row per result, starting at the
 * current row. The callback id set on the list and the one checked in closedCallBack must stay
 * identical.
 */
package cqhf.hzsw.scmc.im.formplugin;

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
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ApplicationOp extends AbstractBillPlugIn {
   
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only cqhf_purbillno gets a click listener, which is the one key the click handler
        // checks.
        addClickListeners(new String[]{"cqhf_purbillno"});
    }
	
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        if (c.getKey().equalsIgnoreCase("cqhf_purbillno")) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // Without an org the list cannot be scoped, so a tip is shown and no list opens.
            if (org == null) {
            	this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择库存组织。", "PurOrderBatChangeBillPlugin_0", "scmc-pm-formplugin", new Object[0]));
                return;
            }
            Long orgId = (Long) org.getPkValue();
            //id集合是采购入库单分录的id
            List<Long> entryPks = new ArrayList(8);
            this.getModel().getEntryEntity("entryentity");
            // 排除当前补贴单自身，收集其他补贴单已引用的采购入库单分录
            QFilter q1 = new QFilter("id", "!=", this.getModel().getDataEntity().getPkValue());
            // The current record is excluded, so entries it already holds are not filtered out of
            // the list; ids found on every other record feed the "not in" filter below.
            DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cqhf_subsidyapp", "entryentity.cqhf_purbillentryid xsbillentryid", new QFilter[]{q1}, null);
            // The try/catch/finally does what try-with-resources does: the DataSet is always
            // closed, and if reading failed, an error while closing is attached as suppressed
            // instead of replacing the first one.
            Throwable primaryException = null;
            try {
            	 if (ds != null) {
                     Iterator<Row> dsIterator = ds.iterator();
                     while(dsIterator.hasNext()) {
                    	 Row row = dsIterator.next();
                         entryPks.add(row.getLong("xsbillentryid"));
                     }
                 }
            }catch (Throwable throwable) {
            	primaryException = throwable;
            	throw throwable;
            }finally {
            	if (ds != null) {
            		if (primaryException != null) {
                        try {
                            ds.close();
                        } catch (Throwable suppressedException) {
                            primaryException.addSuppressed(suppressedException);
                        }
            		}else {
            			ds.close();
            		}
            	}
            }
            // The true argument opens the list for multiple selection.
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cqhf_subpurinbill", true);
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            // The use-org settings and the org filter both keep the list to the bill's org.
            listShowParameter.setUseOrgId(orgId);
            listShowParameter.setUseOrgIds(Collections.singletonList(orgId));
            filters.add(new QFilter("org", "=", orgId));
            filters.add(new QFilter("billentry.id", "not in", entryPks));
            // This action id is what closedCallBack matches to recognise the list's return.
            CloseCallBack closeCallBack = new CloseCallBack(this, "batchange_callback");
            listShowParameter.setCloseCallBack(closeCallBack);
            listShowParameter.setCustomParam("ismergerows", Boolean.FALSE);
            this.getView().showForm(listShowParameter);
        }

    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("batchange_callback".equals(actionId)) {
            // The return data is the rows chosen in the list; a null result leaves the grid
            // unchanged.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)e.getReturnData();
            if (returnData != null) {
                addEntrysByReturnData(this.getModel(), returnData);
                // Redraws entryentity so the rows written by addEntrysByReturnData appear.
                this.getView().updateView("entryentity");
            }
        }
    }
    
    /**
     * Static and driven only by its arguments, so it fills the given model's entryentity from any
     * selected-row collection.
     */
    public static void addEntrysByReturnData(IDataModel model, ListSelectedRowCollection returnData) {
        if (returnData != null) {
            String entryEntityKey = "";
            // The entry entity key is read from the first selected row only and serves every row
            // as the prefix of the entry id filter.
            if (StringUtils.isNotBlank(returnData.get(0).getEntryEntityKey())) {
                entryEntityKey = returnData.get(0).getEntryEntityKey();
            }

            // Sets drop duplicate keys; e.g. two entries selected from one bill give one header id
            // and two entry ids.
            Set<Object> pks = new HashSet(8);
            Set<Object> entrypks = new HashSet(8);
            Iterator<ListSelectedRow> selectedRowIterator = returnData.iterator();

            while(selectedRowIterator.hasNext()) {
                ListSelectedRow row = selectedRowIterator.next();
                pks.add(row.getPrimaryKeyValue());
                entrypks.add(row.getEntryPrimaryKeyValue());
            }

            // The two filters are ANDed, so only selected entries of selected bills are fetched;
            // if either set is empty nothing is queried or written.
            if (pks.size() > 0 && entrypks.size() > 0) {
                QFilter q1 = new QFilter("id", "in", pks);
                QFilter q2 = new QFilter(entryEntityKey + ".id", "in", entrypks);
                QFilter qtr = q1.and(q2);
                // The first result is written into the row that is current when the method runs,
                // overwriting what it held.
                int row = model.getEntryCurrentRowIndex("entryentity");
                //查询采购入库单单号、id，物料及分录id，价格（单价、含税单价），数量等
                String selectFiles = "billno,billentry.seq as seq,id as billid,billentry.id as entryid,billentry.material.masterid.id as material,billentry.providersupplier.id as supplier,billentry.unit.id as unit,billentry.price as price,"
                		+ "billentry.priceandtax as priceandtax,billentry.taxrate as taxrate,billentry.taxrateid.id as taxrateid,billentry.qty as qty,billentry.amount as amount,billentry.amountandtax as amountandtax,"
                		+ "billentry.cqhf_qtyfield2 as purqty,billentry.cqhf_czbhsdj as purprice,billentry.cqhf_czhsdj as purtaxprice";
                // Ordering by entry id ascending fixes the order rows are filled in, whatever
                // order they were selected in.
                DynamicObjectCollection query = QueryServiceHelper.query("im_purinbill", selectFiles, new QFilter[]{qtr}, entryEntityKey + ".id asc");
                if (query != null) {
                    // All setValue calls run between beginInit and endInit on the model.
                    model.beginInit();

                    for(int i = 0; i < query.size(); ++i) {
                        // Each result after the first gets one appended row, and the returned
                        // index becomes the write target; e.g. three results fill the current row
                        // plus two appended rows.
                        if (i != 0) {
                            int[] rows = model.appendEntryRow("entryentity", row, 1);
                            if (rows != null && rows.length > 0) {
                                row = rows[0];
                            }
                        }
                        
                        DynamicObject srcData = query.get(i);
                        if (srcData != null) {
                            // Each alias in selectFiles feeds exactly one cqhf_ field of the row,
                            // so a new column needs both an alias and a setValue here.
                            model.setValue("cqhf_purbillno", srcData.get("billno"), row);
                            model.setValue("cqhf_purbillseq", srcData.get("seq"), row);
                            model.setValue("cqhf_purbillid", srcData.get("billid"), row);
                            model.setValue("cqhf_purbillentryid", srcData.get("entryid"), row);
                            model.setValue("cqhf_material", srcData.get("material"), row);
                            model.setValue("cqhf_unit", srcData.get("unit"), row);
                            model.setValue("cqhf_price", srcData.get("price"), row);
                            model.setValue("cqhf_taxprice", srcData.get("priceandtax"), row);
                            model.setValue("cqhf_taxrate", srcData.get("taxrate"), row);
                            model.setValue("cqhf_taxrateid", srcData.get("taxrateid"), row);
                            model.setValue("cqhf_amount", srcData.get("amount"), row);
                            model.setValue("cqhf_amountandtax", srcData.get("amountandtax"), row);
                            model.setValue("cqhf_qty", srcData.get("qty"), row);
                            model.setValue("cqhf_supplier" , srcData.get("supplier"), row);
                            model.setValue("cqhf_purqty" , srcData.get("purqty"), row);
                            model.setValue("cqhf_purprice" , srcData.get("purprice"), row);
                            model.setValue("cqhf_purtaxprice" , srcData.get("purtaxprice"), row);
                        }
                    }

                    model.endInit();
                }
            }
        }
    }
    
}
