/*
 * Fills an org-change bill's entryentity grid from purchase order lines and opens the bills it
 * lists. Clicking cqhf_xsbillno opens a picker of pm_purorderbill lines for the header org. The
 * picker leaves out lines already in this bill or in any other cqhf_purchangeorg bill, and shows
 * only lines whose receivebaseqtyup exceeds cqhf_qtyfield1. The close callback, matched by
 * batchange_callback, writes each chosen line with its remaining quantity and the amounts computed
 * from it. Separately, the tradown operation opens a modal list of the bills named in the rows'
 * cqhf_newbill fields, scoped to the org in cqhf_changeorg.
 */
package cqhf.hzsw.scmc.pm.formplugin;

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
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PurChangeOrgPlugin extends AbstractBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //销售订单号
        this.addClickListeners("cqhf_xsbillno");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operation = (AbstractOperate)args.getSource();
        // Only the tradown operation is handled; any other operation key passes through unchanged.
        if (StringUtils.equals(operation.getOperateKey(),"tradown")){
            List<String> billnos = new ArrayList<>();
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
            //获取变更组织
            DynamicObject org = (DynamicObject)this.getModel().getValue("cqhf_changeorg");
            // With no change org, the operation itself is cancelled, not just the list, and the
            // user is told why.
            if (org == null) {
                getView().showTipNotification("请先选择变更组织。");
                args.setCancel(true);
                return;
            }
            Long orgId = (Long)org.getPkValue();
            //遍历单据体
            for (DynamicObject entry:entrys){
                // Every row adds its cqhf_newbill text, repeats included; the in filter treats
                // repeats as one match.
                billnos.add(entry.getString("cqhf_newbill"));
            }
            // The operation is not cancelled on this path, so it goes on after the list is shown.
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setUseOrgId(orgId);
            listShowParameter.setUseOrgIds(Collections.singletonList(orgId));
            // The bos_list shell shows records of cqhf_purbilllayout, limited by the bill number
            // filter set below.
            listShowParameter.setFormId("bos_list");
            listShowParameter.setBillFormId("cqhf_purbilllayout");
            //设置过滤
            listShowParameter.getListFilterParameter().setFilter(new QFilter("billno","in",billnos.toArray()));
            // The filter panels are switched off, leaving the preset bill number filter in place.
            listShowParameter.setShowFilter(false);
            listShowParameter.setShowQuickFilter(false);
            listShowParameter.setF7ClickByFilter(false);
            //形态为模态窗
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            //显示表单
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key match ignores case; other controls get no handling here.
        if (c.getKey().equalsIgnoreCase("cqhf_xsbillno")) {

            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            // No purchasing org means nothing to scope the picker to, so a tip is shown and
            // nothing opens.
            if (org == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("请先选择采购组织。", "PurOrderBatChangeBillPlugin_0", "scmc-pm-formplugin"));
                return;
            }
            Long orgId = (Long)org.getPkValue();
            List<Long> entryPks = new ArrayList<Long>(8);
            Long supplierId = null;
            //获单据体
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
            Iterator<DynamicObject> entryIterator = entrys.iterator();
            //整单排除已存在单据体ID、排除第一条供应商
            while (entryIterator.hasNext()){
                DynamicObject entry = entryIterator.next();
                // Ids come from the in-memory model, so lines added but not yet saved are excluded
                // too.
                entryPks.add(entry.getLong("cqhf_purentryid"));
                DynamicObject supplier = entry.getDynamicObject("cqhf_supplier");
                if (supplier != null && supplierId == null){
                    supplierId = (Long)supplier.getPkValue();
                }
            }
            //排除其他单据中已使用的明细单体
            QFilter q1 = new QFilter("id", "!=", this.getModel().getDataEntity().getPkValue());
            DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cqhf_purchangeorg",
                    "entryentity.cqhf_purentryid xsbillentryid", new QFilter[] { q1},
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
                // The DataSet is closed in finally on both normal and exceptional exit.
                if (ds != null) {
                    ds.close();
                }
            }

            //显示列表表单
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cqhf_purchangeorglayout", true);
            //设置过滤与查询
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            // The use org and the org filter both point at orgId, so only that org's orders are
            // listed.
            listShowParameter.setUseOrgId(orgId);
            listShowParameter.setUseOrgIds(Collections.singletonList(orgId));
            filters.add(new QFilter("org", "=", orgId));
            //排除其他单据中的单据体
            filters.add(new QFilter("billentry.id", "not in", entryPks));

            // Keeps lines where receivebaseqtyup is strictly greater than cqhf_qtyfield1: 10
            // against 4 is listed, 4 against 4 is not.
            filters.add(QFilter.of("billentry.receivebaseqtyup > billentry.cqhf_qtyfield1"));

            // The action id must match the string tested in closedCallBack.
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
        // Other action ids and a null return leave the grid unchanged.
        if ("batchange_callback".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)e.getReturnData();
            if (returnData != null) {
                addEntrysByReturnData(getModel(), returnData);
                // The grid is redrawn after the model is filled so the new rows appear.
                getView().updateView("entryentity");
            }
        }
    }

    /**
     * Collects header and entry keys from the selection, then queries pm_purorderbill for records
     * in both sets, in ascending entry id order. Each result is written into the grid from the
     * current row on, and one row is appended per result after the first. Quantity and amounts
     * come from the remaining quantity rather than the ordered one.
     */
    public static void addEntrysByReturnData(IDataModel model, ListSelectedRowCollection returnData) {
        if (returnData != null) {
            String entryEntityKey = "";
            if (StringUtils.isNotBlank(returnData.get(0).getEntryEntityKey()))
                entryEntityKey = returnData.get(0).getEntryEntityKey();
            // Sets remove repeated ids, so two lines of one order yield one header id and two
            // entry ids.
            Set<Object> pks = new HashSet<>(8);
            Set<Object> entrypks = new HashSet<>(8);
            for (Iterator<ListSelectedRow> rowIterator = returnData.iterator(); rowIterator.hasNext();) {
                ListSelectedRow row = rowIterator.next();
                //订单ID
                pks.add(row.getPrimaryKeyValue());
                //订单单据体ID
                entrypks.add(row.getEntryPrimaryKeyValue());

            }
            if (pks.size() > 0 && entrypks.size() > 0) {
                QFilter q1 = new QFilter("id", "in", pks);
                QFilter q2 = new QFilter(entryEntityKey + ".id", "in", entrypks);
                QFilter qtr = q1.and(q2);
                int row = model.getEntryCurrentRowIndex("entryentity");

                // The query computes qty as billentry.qty minus cqhf_qtyfield1, so cqhf_qty gets
                // the remainder: ordered 10 with 4 recorded gives 6. The picker filter compares
                // receivebaseqtyup instead.
                String selectFiles = "billno,billentry.seq as seq,id as billid,billentry.id as entryid,supplier.id as supplierid,billentry.material.masterid.id as material,billentry.unit.id as unit," +
                        "billentry.price as price,billentry.priceandtax as priceandtax,billentry.taxrate as taxrate,billentry.taxrateid.id as taxrateid,billentry.qty - billentry.cqhf_qtyfield1 as qty";

                DynamicObjectCollection query = QueryServiceHelper.query("pm_purorderbill", selectFiles, new QFilter[] {qtr}, entryEntityKey + ".id asc");
                if (query != null) {
                    // Writes happen between beginInit and endInit; endInit must run for the model
                    // to leave init mode.
                    model.beginInit();
                    for (int i = 0; i < query.size(); i++) {
                        // The first result reuses the current row; each later one appends a row
                        // and moves row to the returned index.
                        if (i != 0) {
                            int[] rows = model.appendEntryRow("entryentity", row, 1);
                            if (rows != null && rows.length > 0)
                                row = rows[0];
                        }
                        DynamicObject srcData = query.get(i);
                        if (srcData != null) {
                            BigDecimal qty = srcData.getBigDecimal("qty");//数量
                            BigDecimal price = srcData.getBigDecimal("price");//单价
                            BigDecimal priceandtax = srcData.getBigDecimal("priceandtax");//含税单价
                            // Amounts use the remaining qty: qty 6, price 5 and priceandtax 5.65
                            // give amount 30 and amountandtax 33.90.
                            BigDecimal amount = qty.multiply(price);//不含税金额
                            BigDecimal amountandtax = qty.multiply(priceandtax);//含税金额
                            //税额 = 含税金额 - 不含税金额
                            model.setValue("cqhf_xsbillno", srcData.get("billno"), row);
                            model.setValue("cqhf_xsbillentryseq", srcData.get("seq"), row);
                            model.setValue("cqhf_purbillid", srcData.get("billid"), row);
                            model.setValue("cqhf_purentryid", srcData.get("entryid"), row);
                            model.setValue("cqhf_supplier", srcData.get("supplierid"), row);
                            model.setValue("cqhf_material", srcData.get("material"), row);
                            model.setValue("cqhf_unit", srcData.get("unit"), row);
                            model.setValue("cqhf_price", srcData.get("price"), row);
                            model.setValue("cqhf_taxprice", srcData.get("priceandtax"), row);
                            model.setValue("cqhf_taxrate", srcData.get("taxrate"), row);
                            model.setValue("cqhf_taxrateid", srcData.get("taxrateid"), row);
                            model.setValue("cqhf_qty", srcData.get("qty"), row);
                            model.setValue("cqhf_amount", amount, row);
                            model.setValue("cqhf_amountandtax", amountandtax, row);
                            // The tax is the difference of the two amounts above, 33.90 minus 30
                            // giving 3.90, not a rate applied to amount.
                            model.setValue("cqhf_taxamount", amountandtax.subtract(amount), row);
                        }
                    }
                    model.endInit();
                }
            }
        }
    }
}
