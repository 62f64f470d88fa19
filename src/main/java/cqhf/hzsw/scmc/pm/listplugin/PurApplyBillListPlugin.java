/*
 * Lets a user set an inquiry status on the purchase-application entry rows selected in a list. A
 * toolbar click opens a modal form. When that form closes with a non-blank string, the plugin
 * writes the string into each matching bill entry and saves the bill. itemClick and closedCallBack
 * share only the list's current selection, which closedCallBack reads again when the modal closes.
 */
package cqhf.hzsw.scmc.pm.listplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 修改询价状态状态功能
 *
 */
public class PurApplyBillListPlugin  extends AbstractListPlugin {
    /**
     * Item key compared with the clicked item in itemClick.
     */
    private static final String btn_inqstatus = "cqhf_inqstatus";
    /**
     * Action id attached to the modal's close callback.
     */
    private static final String cqhf_deptmodify = "cqhf_deptmodify";
    /**
         * regist all listener in this method
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // itemClick is only raised for items of controls registered here, keyed by the literal
        // "btn_org".
        this.addItemClickListeners("btn_org");

    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 修改询价状态
        if (StringUtils.equals(btn_inqstatus, evt.getItemKey())) {
            // Each selected row carries both the bill primary key and the entry primary key, and
            // closedCallBack uses both.
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            if (selectedRows != null && selectedRows.size() > 0) {
                FormShowParameter formShowParameter=new FormShowParameter();
                formShowParameter.setFormId("cqhf_updateinquirystatus");
                formShowParameter.setCaption("询价状态");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // Routes the modal's return value back to closedCallBack of this plugin once the
                // form closes.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, cqhf_deptmodify));
                getView().showForm(formShowParameter);

            }else {
                this.getView().showTipNotification("请选择数据进行处理", 5000);
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Cast to String; a null or blank result skips every update and the success tip.
        String returnData = (String)e.getReturnData();
        List<DynamicObject> list=new ArrayList<>();
        if (StringUtils.isNotBlank(returnData)) {
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            String formId = ((IListView) this.getView()).getBillFormId();
            if (selectedRows != null&&selectedRows.size()>0){
                DynamicObject tempRowData = null;
                for (ListSelectedRow selectedRow:selectedRows){
                    // Each selected row loads its whole bill, so two selected entries of one bill
                    // load and save that bill twice, each pass changing only its own entry.
                    tempRowData = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), formId);
                    DynamicObjectCollection billentrys = tempRowData.getDynamicObjectCollection("billentry");
                    Long entryPrimaryKeyValue = (Long)selectedRow.getEntryPrimaryKeyValue();
                    for (DynamicObject billentry : billentrys) {
                        Long pkValue =(Long) billentry.getPkValue();
                        // Long.equals compares values; if the row's entry key matches no entry,
                        // the bill is still saved unchanged.
                        if (pkValue.equals(entryPrimaryKeyValue)){
                            billentry.set("cqhf_xjzt", returnData);
                        }
                    }
                    SaveServiceHelper.save(new DynamicObject[]{tempRowData});
                }
            }
            // The count is of selected rows, not distinct bills: three entries of one bill report
            // 3.
            this.getView().showTipNotification("操作成功，共修改" + selectedRows.size() + "张单据", 5000);
        }
    }
}
