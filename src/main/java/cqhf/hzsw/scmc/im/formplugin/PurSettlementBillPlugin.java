/*
 * Drives a purchase settlement bill. Clicking the cqhf_purbillno field opens a multi-select
 * cqhf_pursettlelayout list for the bill's org, hiding entries already used on other
 * cqhf_pursettlement bills. closedCallBack, keyed by the action id "batchange_callback", then
 * copies the picked im_purinbill entries into entryentity rows. Choosing cqhf_plan on a row looks
 * up the sd_jyfa price band that holds the row's cqhf_water, and recomputes cqhf_weightamount and
 * cqhf_afterpriceandtax from the row's weight, load amount and quantity. beforeF7Select limits the
 * cqhf_plan picker to plans for the bill's org and the row's material, or to none when no org is
 * set.
 */
package cqhf.hzsw.scmc.im.formplugin;

import java.math.BigDecimal;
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
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.utils.FormUtils;
import kd.scmc.sm.util.CommonUtils;

/**
 * Implements BeforeF7SelectListener so that the F7 listener registered for cqhf_plan in
 * registerListener sends those lookups to beforeF7Select.
 */
public class PurSettlementBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("cqhf_purbillno");
        FormUtils.addF7Listener(this, "cqhf_plan");

    }

    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();

        // Only the cqhf_purbillno control opens the list; any other click gets only the base class
        // handling.
        if (c.getKey().equalsIgnoreCase("cqhf_purbillno")) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // The org is needed because both the list's use org and its filter are built from it;
            // without one, a tip is shown and nothing opens.
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择库存组织。",
                        "PurOrderBatChangeBillPlugin_0", "scmc-pm-formplugin", new Object[0]));
                return;
            }

            Long orgId = (Long) org.getPkValue();

            List<Long> entryPks = new ArrayList(8);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // The current bill is left out of this query, so entries it already references are not
            // added to the exclusion list and stay selectable.
            QFilter q1 = new QFilter("id", "!=", this.getModel().getDataEntity().getPkValue());
            // Collects cqhf_purbillentryid from the entries of every other settlement bill, read
            // below under the alias xsbillentryid.
            DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cqhf_pursettlement",
                    "entryentity.cqhf_purbillentryid xsbillentryid", (new QFilter[]{q1}), null);
            // This try/catch/finally works like try-with-resources: the dataset is always closed,
            // and a failure on close during an earlier exception is attached as suppressed so it
            // does not hide the first one.
            Throwable primaryException = null;

            try {
                if (ds != null) {
                    Iterator<Row> rowIterator = ds.iterator();

                    while (rowIterator.hasNext()) {
                        Row row = rowIterator.next();
                        entryPks.add(row.getLong("xsbillentryid"));
                    }
                }
            } catch (Throwable ex) {
                primaryException = ex;
                throw ex;
            } finally {
                if (ds != null) {
                    if (primaryException != null) {
                        try {
                            ds.close();
                        } catch (Throwable closeException) {
                            primaryException.addSuppressed(closeException);
                        }
                    } else {
                        ds.close();
                    }
                }

            }

            // The second argument makes the list multi-select, so several entries can come back in
            // one ListSelectedRowCollection.
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cqhf_pursettlelayout", true);
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            listShowParameter.setUseOrgId(orgId);
            listShowParameter.setUseOrgIds(Collections.singletonList(orgId));
            filters.add(new QFilter("org", "=", orgId));
            // When no other settlement bill exists, entryPks is empty and the list is limited only
            // by org.
            filters.add(new QFilter("billentry.id", "not in", entryPks));
            // The action id must match the string checked in closedCallBack, or the selection is
            // never copied into the grid.
            CloseCallBack closeCallBack = new CloseCallBack(this, "batchange_callback");
            listShowParameter.setCloseCallBack(closeCallBack);
            listShowParameter.setCustomParam("ismergerows", Boolean.valueOf(false));
            getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("batchange_callback".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
            // A null return, as when the list closes without returning rows, adds nothing and
            // skips the refresh.
            if (returnData != null) {
                addEntrysByReturnData(this.getModel(), returnData);
                // The grid is refreshed explicitly because the rows were written inside the
                // model's init mode.
                this.getView().updateView("entryentity");
            }
        }
    }

    /**
     * Static so that it works on any model with an entryentity grid. It fills the current row
     * first and then new rows, one per matching im_purinbill entry.
     */
    public static void addEntrysByReturnData(IDataModel model, ListSelectedRowCollection returnData) {
        if (returnData != null) {
            String entryEntityKey = "";
            // The entry key of the first selected row is used as the prefix for both the entry id
            // filter and the sort field.
            if (StringUtils.isNotBlank(returnData.get(0).getEntryEntityKey())) {
                entryEntityKey = returnData.get(0).getEntryEntityKey();
            }
            // The sets drop duplicates: three entries picked from one bill give one bill id and
            // three entry ids.
            Set<Object> pks = new HashSet(8);
            Set<Object> entrypks = new HashSet(8);
            Iterator<ListSelectedRow> selectedIterator = returnData.iterator();
            while (selectedIterator.hasNext()) {
                ListSelectedRow row = selectedIterator.next();
                pks.add(row.getPrimaryKeyValue());
                entrypks.add(row.getEntryPrimaryKeyValue());
            }

            if (pks.size() > 0 && entrypks.size() > 0) {

                QFilter q1 = new QFilter("id", "in", pks);
                QFilter q2 = new QFilter(entryEntityKey + ".id", "in", entrypks);
                // Both conditions must hold, so only the picked entries of the picked bills are
                // returned, not every entry of those bills.
                QFilter qtr = q1.and(q2);
                // The first result overwrites the row that is current now, and the rows that
                // follow are appended after it.
                int rowIndex = model.getEntryCurrentRowIndex("entryentity");
                // These aliases are the keys that srcData.get reads below; renaming one here needs
                // the same change there.
                String selectFiles = "billno,cqhf_decimalfield as water,billentry.seq as seq,cqhf_basedatafield1.id as planid,id as billid,billentry.id as entryid,billentry.material.masterid.id as material,billentry.providersupplier.id as supplier," +
                        "billentry.unit.id as unit,billentry.price as price,billentry.priceandtax as priceandtax,billentry.taxrate as taxrate,billentry.taxrateid.id as taxrateid,billentry.qty as qty," +
                        "billentry.amount as amount,billentry.amountandtax as amountandtax," +
                        "billentry.cqhf_qtyfield2 as weight," +
                        "billentry.cqhf_amountfield as loadamount,cqhf_textfield4 as contract,billentry.conbillnumber as conbillnumber";
                DynamicObjectCollection query = QueryServiceHelper.query("im_purinbill", selectFiles,
                        new QFilter[]{qtr},
                        entryEntityKey + ".id asc");
                if (query != null) {

                    // Init mode wraps the bulk setValue calls so they are handled as loading data
                    // rather than as edits, and endInit closes it after the loop.
                    model.beginInit();
                    for (int i = 0; i < query.size(); ++i) {
                        // With three results and current row 2: result 0 goes into row 2, and
                        // results 1 and 2 each go into the row index returned by appendEntryRow.
                        if (i != 0) {
                            int[] rows = model.appendEntryRow("entryentity", rowIndex, 1);
                            if (rows != null && rows.length > 0) {
                                // If appendEntryRow returns no index, rowIndex is unchanged and
                                // the next record overwrites the same row.
                                rowIndex = rows[0];
                            }
                        }
                        DynamicObject srcData = query.get(i);

                        if (srcData != null) {
                            // Header values feed every row: cqhf_plan takes the bill's
                            // cqhf_basedatafield1 id, cqhf_water takes cqhf_decimalfield and
                            // cqhf_contract takes cqhf_textfield4.
                            model.setValue("cqhf_purbillno", srcData.get("billno"), rowIndex);
                            model.setValue("cqhf_purbillseq", srcData.get("seq"), rowIndex);
                            model.setValue("cqhf_purbillid", srcData.get("billid"), rowIndex);
                            model.setValue("cqhf_purbillentryid", srcData.get("entryid"), rowIndex);
                            model.setValue("cqhf_material", srcData.get("material"), rowIndex);
                            model.setValue("cqhf_unit", srcData.get("unit"), rowIndex);
                            model.setValue("cqhf_price", srcData.get("price"), rowIndex);
                            model.setValue("cqhf_taxprice", srcData.get("priceandtax"), rowIndex);
                            model.setValue("cqhf_taxrate", srcData.get("taxrate"), rowIndex);
                            model.setValue("cqhf_taxrateid", srcData.get("taxrateid"), rowIndex);
                            model.setValue("cqhf_amount", srcData.get("amount"), rowIndex);
                            model.setValue("cqhf_amountandtax", srcData.get("amountandtax"), rowIndex);
                            model.setValue("cqhf_qty", srcData.get("qty"), rowIndex);
                            model.setValue("cqhf_supplier", srcData.get("supplier"), rowIndex);
                            model.setValue("cqhf_plan", srcData.get("planid"), rowIndex);
                            model.setValue("cqhf_water", srcData.get("water"), rowIndex);
                            model.setValue("cqhf_loadamount", srcData.get("loadamount"), rowIndex);
                            model.setValue("cqhf_weight", srcData.get("weight"), rowIndex);
                            model.setValue("cqhf_contract", srcData.get("contract"), rowIndex);
                            model.setValue("cqhf_conbillnumber", srcData.get("conbillnumber"), rowIndex);
                        }
                    }
                    model.endInit();
                }
            }

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        String propName = e.getProperty().getName();
        switch (propName) {
            case "cqhf_plan":
                for (int i = 0; i < changeSet.length; i++) {
                    // Entries that CommonUtils.isRealChanged rejects are skipped, so those rows
                    // are not repriced.
                    if (CommonUtils.isRealChanged(changeSet[i])) {
                        int row = changeSet[i].getRowIndex();
                        DynamicObject plan = (DynamicObject) changeSet[i].getNewValue();
                        // Clearing the plan leaves the earlier cqhf_weightamount and
                        // cqhf_afterpriceandtax values as they are.
                        if (plan != null) {
                            DynamicObject material = (DynamicObject) this.getModel().getValue("cqhf_material", row);
                            BigDecimal water = (BigDecimal) this.getModel().getValue("cqhf_water", row);
                            BigDecimal weight = (BigDecimal) this.getModel().getValue("cqhf_weight", row);
                            BigDecimal loadamount = (BigDecimal) this.getModel().getValue("cqhf_loadamount", row);
                            BigDecimal qty = (BigDecimal) this.getModel().getValue("cqhf_qty", row);

                            //获取交易方案中的定价
                            QFilter numQtr = new QFilter("number", "=", plan.getString("number"));
                            QFilter jynumberQtr = new QFilter("sd_jyfaentity.jynumber.name", "=", "水分");

                            QFilter jylxQtr = new QFilter("sd_jyfaentity.jylx", "=", "dingjia");

                            // The band is half-open: with xxz 10 and sxz 15, a water of 10 or 12.5
                            // matches, but 15 does not.
                            QFilter filterjyfa = QFilter.of("id = ?  and sd_jyfaentity.xxz <= ? and sd_jyfaentity.sxz > ? ", plan.getPkValue(), water, water);

                            // The plan must match by number and by id, with an entry of type
                            // dingjia whose item name equals the fixed literal and whose band
                            // holds the water value.
                            QFilter qtr = numQtr.and(jynumberQtr).and(jylxQtr).and(filterjyfa);
                            DynamicObject resultObj = QueryServiceHelper.queryOne("sd_jyfa",
                                    "sd_jyfaentity.jyjg as price"
                                    , qtr.toArray());
                            // When no band matches, neither computed field is changed.
                            if (resultObj != null) {
                                String price = resultObj.getString("price");
                                BigDecimal newprice = new BigDecimal(price);
                                // For example, price 50 and weight 10 give a weight amount of 500.
                                this.getModel().setValue("cqhf_weightamount", newprice.multiply(weight), row);
                                // A zero quantity skips the division, so cqhf_afterpriceandtax
                                // keeps its old value while cqhf_weightamount is still updated.
                                if (qty.signum() != 0) {
                                    // (weight × price − load amount) ÷ qty, rounded half-up to 6
                                    // places: (10 × 50 − 100) ÷ 4 = 100.000000.
                                    BigDecimal settlePrice = (weight.multiply(newprice)).subtract(loadamount).divide(qty, 6, BigDecimal.ROUND_HALF_UP);
                                    this.getModel().setValue("cqhf_afterpriceandtax", settlePrice, row);
                                }
                            }
                        }
                    }
                }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        switch (key) {
            case "cqhf_plan":
                DynamicObject orgObj = (DynamicObject) this.getModel().getValue("org");
                // The picker opens from the current row, so that row's material is the one the
                // plans are matched against.
                int index = getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject material = (DynamicObject) this.getModel().getValue("cqhf_material", index);

                List<Long> orgIds = new ArrayList<>();
                if (orgObj != null) {
                    List<Long> longList = new ArrayList<>();
                    longList.add((Long) orgObj.get("id"));
                    // The base-data control filter for sd_jyfa limits the plans to those the org
                    // may use.
                    QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("sd_jyfa", (Long) orgObj.get("id"));
                    //未录物料的行没有可选方案
                    QFilter materialqtr = new QFilter("entrymaterial.wlnumber.masterid", "=", material == null ? 0L : material.getPkValue());
                    QFilter[] filters = {qFilter, materialqtr};

                    // These two filters replace any QFilters the list parameter already had.
                    showParameter.getListFilterParameter().setQFilters(Arrays.asList(filters));
                } else {
                    // An id equal to null matches no record, so the picker opens empty when no org
                    // is set.
                    QFilter qFilter = new QFilter("id", "=", null);
                    showParameter.getListFilterParameter().setFilter(qFilter);
                    break;
                }

        }
    }
}
